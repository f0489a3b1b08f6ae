/*
 * A LinearLayout that hosts an AMap 2D MapView and draws a TrafficInfo on it. The constructors
 * inflate the layout and obtain the AMap. showTraffic clears the map and zooms to 15.5. If the
 * type contains "road", it draws one coloured polyline per segment and centres on it. If the type
 * contains "position", it drops a marker and turns on the live traffic layer. Coordinates arrive
 * as "longitude,latitude" strings, so index 1 becomes latitude and index 0 longitude.
 */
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
import com.amap.api.maps2d.AMap.OnMapTouchListener;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.maps2d.CameraUpdateFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders TrafficInfo; every callback it implements except onCameraChange publishes
 * "data.ontouch.trafficUI".
 */
public class TrafficMapView extends LinearLayout implements com.amap.api.maps2d.AMap.OnMapClickListener, com.amap.api.maps2d.AMap.OnCameraChangeListener, OnMapTouchListener {

    private Context mContext;
    private MapView mapView;
    private com.amap.api.maps2d.AMap mMap;
    /**
     * Scratch array that showTraffic overwrites for each parsed point.
     */
    private String[]           latLongArrs;

    public TrafficMapView(Context context) {
        this(context, null);
    }

    public TrafficMapView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0x0);
    }

    /**
     * Every constructor ends here, so the map is set up before showTraffic can be called.
     */
    public TrafficMapView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.mContext = context;
        this.initMap();
    }

    private void initMap() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.mContext);
        View view = layoutInflater.inflate(R.layout.daemon_traffic_layout, this);
        this.mapView = (MapView) view.findViewById(R.id.traffic_map_view);
        Bundle bundle = new Bundle();
        // MapView needs its onCreate lifecycle call before getMap is used; an empty Bundle is
        // passed because there is no saved state here.
        this.mapView.onCreate(bundle);
        this.mMap = this.mapView.getMap();
        this.mMap.setMapType(com.amap.api.maps2d.AMap.MAP_TYPE_NORMAL);
    }

    public int getColorForLevel(int level) {
        // Levels 0 to 3 map to unknown, smooth, slow and jam colours; any other level returns 0,
        // which as an ARGB value is fully transparent.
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
    public void onTouch(MotionEvent motionEvent) {
        DataNode.getInstance().getConnection().publish("data.ontouch.trafficUI");
    }

    public void showTraffic(TrafficInfo trafficInfo){
        // Removes earlier polylines and markers, so each call shows only this TrafficInfo.
        mMap.clear();
        mMap.moveCamera(CameraUpdateFactory.zoomTo(15.5f));
        List<com.amap.api.maps2d.model.LatLng> latLngs = null;
        if (trafficInfo.getType() != null) {
            // A type containing both words takes the "road" branch because it is tested first.
            if (trafficInfo.getType().contains("road")) {
                AILog.infoText("TrafficLayout", "指定路名显示" + trafficInfo.getValue());
                List<RoadSegment> list = trafficInfo.getSegments();
                for (RoadSegment item : list) {
                    // For example, "116.39,39.90;116.40,39.91" yields two points: latitude 39.90,
                    // longitude 116.39, then latitude 39.91, longitude 116.40.
                    String[] points = item.getCoordinates().split(";");
                    latLngs = new ArrayList<com.amap.api.maps2d.model.LatLng>();
                    for (String point : points) {
                        latLongArrs = point.split(",");
                        com.amap.api.maps2d.model.LatLng centerLatLng = new com.amap.api.maps2d.model.LatLng(
                                Double.valueOf(latLongArrs[1]), Double.valueOf(latLongArrs[0]));
                        latLngs.add(centerLatLng);
                    }

                    String  color = item.getColor();
                    // Keeps the live traffic layer off in road mode, so only the drawn segments
                    // carry colour.
                    mMap.setTrafficEnabled(false);
                    // The segment colour string is a level, e.g. "2" draws the line in the
                    // traffic_slow colour.
                    mMap.addPolyline(new PolylineOptions().addAll(latLngs).width(4.0F).zIndex(2.0F).geodesic(true).color(getColorForLevel(Integer.parseInt(color))));

                    // Integer division picks the middle point, e.g. five points give index 2. Each
                    // segment recentres the camera, so the last segment's middle point is the
                    // final view.
                    int middleIndex = (int) Math.floor(latLngs.size() / 2);

                    mMap.moveCamera(CameraUpdateFactory.changeLatLng(latLngs.get(middleIndex)));
                }
            } else if (trafficInfo.getType().contains("position")) {
                AILog.infoText("TrafficLayout", "周边显示" + trafficInfo.getValue());
                String position = trafficInfo.getValue();
                // value is expected as "longitude,latitude", the same order as the segment points.
                String[] strArr = position.split(",");
                mMap.addMarker(new com.amap.api.maps2d.model.MarkerOptions().position(new com.amap.api.maps2d.model.LatLng(
                        Double.valueOf(strArr[1]), Double.valueOf(strArr[0])))
                        .icon(com.amap.api.maps2d.model.BitmapDescriptorFactory.defaultMarker(0.0F)));

                mMap.moveCamera(CameraUpdateFactory.changeLatLng(new com.amap.api.maps2d.model.LatLng(Double.valueOf(strArr[1]), Double.valueOf(strArr[0]))));
                mMap.setTrafficEnabled(true);

            }
            // The listeners are set on each call that has a non-null type. A null type leaves the
            // cleared map with no drawing.
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMapClickListener(this);
            mMap.setOnMapTouchListener(this);
        }
    }


    @Override
    public void onCameraChange(com.amap.api.maps2d.model.CameraPosition c) {
    }

    @Override
    public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
        DataNode.getInstance().getConnection().publish("data.ontouch.trafficUI");
    }

    @Override
    public void onCameraChangeFinish(com.amap.api.maps2d.model.CameraPosition c) {
        DataNode.getInstance().getConnection().publish("data.ontouch.trafficUI");
    }
}
