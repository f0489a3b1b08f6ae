package com.quavador.aios.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quavador.aios.R;
import com.quavador.aios.nodes.DataNode;
import com.quavador.log.AILog;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.j;
import com.amap.api.maps2d.model.m;
import com.amap.api.maps2d.p;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders TrafficInfo; every callback it implements except a(c) publishes
 * "data.ontouch.trafficUI".
 */
public class TrafficMapView extends LinearLayout implements com.amap.api.maps2d.d, com.amap.api.maps2d.f, j {

    private Context mContext;
    private MapView mapView;
    private com.amap.api.maps2d.a mMap;
    private String[]           latLongArrs;

    public TrafficMapView(Context context) {
        this(context, null);
    }

    public TrafficMapView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0x0);
    }

    public TrafficMapView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.mContext = context;
        this.initMap();
    }

    private void initMap() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.mContext);
        // Inflated with this as parent, so the map view becomes a child of this layout.
        View view = layoutInflater.inflate(R.layout.daemon_traffic_layout, this);
        this.mapView = (MapView) view.findViewById(R.id.traffic_map_view);
        Bundle bundle = new Bundle();
        this.mapView.a(bundle);
        this.mMap = this.mapView.getMap();
        this.mMap.a(1);
    }

    /**
     * Levels 0 to 3 map to color resources; any other level yields 0, a fully transparent color.
     */
    public int getColorForLevel(int level) {
        int color = 0x0;
        switch (level) {
            case 0: {
                color = getResources().getColor(R.color.traffic_unknow);
                break;
            }
            case 1: {
                color = getResources().getColor(R.color.traffic_smoothly);
                break;
            }
            case 2: {
                color = getResources().getColor(R.color.traffic_slow);
                break;
            }
            case 3: {
                color = getResources().getColor(R.color.traffic_jam);
                break;
            }
            default: {
                break;
            }
        }
        return color;
    }

    @Override
    public void a(MotionEvent motionEvent) {
        DataNode.getInstance().getMessager().publish("data.ontouch.trafficUI");
    }

    public void showTraffic(TrafficInfo trafficInfo){
        mMap.a();
        mMap.a(p.a(15.5f));
        List<com.amap.api.maps2d.model.f> latLngs = null;
        // A null type skips drawing and listener registration; "road" is checked before
        // "position".
        if (trafficInfo.getType() != null) {
            if (trafficInfo.getType().contains("road")) {
                AILog.infoText("TrafficLayout", "指定路名显示" + trafficInfo.getValue());
                List<RoadSegment> list = trafficInfo.getSegments();
                for (RoadSegment item : list) {
                    // Points split on ';', each point on ','; element 1 is passed first, so
                    // "120.5,31.2" gives (31.2, 120.5).
                    String[] points = item.getCoordinates().split(";");
                    latLngs = new ArrayList<com.amap.api.maps2d.model.f>();
                    for (String point : points) {
                        latLongArrs = point.split(",");
                        com.amap.api.maps2d.model.f centerLatLng = new com.amap.api.maps2d.model.f(
                                Double.valueOf(latLongArrs[1]), Double.valueOf(latLongArrs[0]));
                        latLngs.add(centerLatLng);
                    }

                    String  color = item.getColor();
                    mMap.a(false);
                    // color is the level as text; non-numeric text makes Integer.parseInt throw
                    // NumberFormatException.
                    mMap.a(new m().a(latLngs).a(4.0F).b(2.0F).b(true).a(getColorForLevel(Integer.parseInt(color))));

                    // Integer division picks the middle point: 5 points give index 2, and 4 points
                    // also give 2. Math.floor changes nothing.
                    int cameraUpdateByLngLat = (int) Math.floor(latLngs.size() / 2);

                    mMap.a(p.a(latLngs.get(cameraUpdateByLngLat)));
                }
            } else if (trafficInfo.getType().contains("position")) {
                AILog.infoText("TrafficLayout", "周边显示" + trafficInfo.getValue());
                String latidute = trafficInfo.getValue();
                // Same order as segment points: element 1 is passed first, element 0 second.
                String[] strArr = latidute.split(",");
                mMap.a(new com.amap.api.maps2d.model.j().a(new com.amap.api.maps2d.model.f(
                        Double.valueOf(strArr[1]), Double.valueOf(strArr[0])))
                        .a(com.amap.api.maps2d.model.b.a(0.0F)));

                mMap.a(p.a(new com.amap.api.maps2d.model.f(Double.valueOf(strArr[1]), Double.valueOf(strArr[0]))));
                mMap.a(true);

            }
            // Registered again on every call with a non-null type.
            mMap.a((com.amap.api.maps2d.f) this);
            mMap.a((com.amap.api.maps2d.d) this);
            mMap.a((j) this);
        }
    }


    /**
     * Left empty, unlike the other callbacks, which publish the touch topic.
     */
    @Override
    public void a(com.amap.api.maps2d.model.c c) {
    }

    @Override
    public void a(com.amap.api.maps2d.model.f f) {
        DataNode.getInstance().getMessager().publish("data.ontouch.trafficUI");
    }

    @Override
    public void b(com.amap.api.maps2d.model.c c) {
        DataNode.getInstance().getMessager().publish("data.ontouch.trafficUI");
    }
}
