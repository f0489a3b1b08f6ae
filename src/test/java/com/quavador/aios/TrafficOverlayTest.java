package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.quavador.aios.ui.FloatingWindowManager;
import com.quavador.aios.ui.RoadSegment;
import com.quavador.aios.ui.TrafficInfo;
import com.quavador.aios.ui.TrafficMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows traffic data in the floating window through FloatingWindowManager and checks the map it
 * draws. A road becomes one polyline per segment, coloured by status, and a position becomes one
 * marker; hide then removes the view from the window manager. RecordingAMap shadows AMap so that
 * each polyline and marker the real map adds is also kept in the static drawn list, in drawing
 * order. The test reads that list and clears it between shows.
 */
@RunWith(AiosTestRunner.class)
@Config(shadows = TrafficOverlayTest.RecordingAMap.class)
public class TrafficOverlayTest {

    /** The real AMap, keeping what it drew. */
    @Implements(AMap.class)
    public static class RecordingAMap {
        /**
         * Static, so it is shared by every map instance and is not reset between tests; the test
         * clears it by hand.
         */
        static final List<Object> drawn = new ArrayList<>();
        /**
         * Robolectric injects the AMap instance being shadowed here.
         */
        @RealObject AMap map;

        @Implementation
        protected final Polyline addPolyline(PolylineOptions options) {
            // The Direct call runs AMap's real method instead of this shadow, so the line is
            // really drawn and the call does not come back here.
            Polyline line = reflector(Real.class, map).addPolyline(options);
            drawn.add(line);
            return line;
        }

        @Implementation
        protected final Marker addMarker(MarkerOptions options) {
            Marker marker = reflector(Real.class, map).addMarker(options);
            drawn.add(marker);
            return marker;
        }

        @ForType(AMap.class)
        interface Real {
            @Direct Polyline addPolyline(PolylineOptions options);

            @Direct Marker addMarker(MarkerOptions options);
        }
    }

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    /**
     * Coordinates are "lon,lat" pairs joined by ";"; the status goes in through setColor.
     */
    private static RoadSegment segment(String coordinates, String status) {
        RoadSegment segment = new RoadSegment();
        segment.setCoordinates(coordinates);
        segment.setColor(status);
        return segment;
    }

    @Test
    public void drawsRoadsByStatusOrAPositionAndHides() {
        final DaemonService service = AiosHost.startDaemonService();
        // Waits for the daemon service to come up before its window service is used.
        AiosHost.runUntil(() -> service.label != null, 10000);
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        TrafficInfo road = new TrafficInfo();
        road.setType("road");
        road.setSegments(Arrays.asList(segment("120.1,31.1;120.2,31.2", "3"), segment("120.2,31.2;120.3,31.3;120.4,31.4", "1")));
        assertTrue(FloatingWindowManager.getInstance().show(road, 0, 0, 400, 300));
        // The overlay is the view most recently added.
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(overlay instanceof TrafficMapView);

        Resources res = service.getResources();
        // Drawing order follows segment order, so index 0 is the status "3" segment and index 1 is
        // the status "1" segment.
        Polyline jam = (Polyline) RecordingAMap.drawn.get(0);
        Polyline smooth = (Polyline) RecordingAMap.drawn.get(1);
        assertEquals(2, RecordingAMap.drawn.size());
        assertEquals(res.getColor(R.color.traffic_jam), jam.getColor());
        // "120.1,31.1" becomes LatLng(31.1, 120.1): the string lists longitude first, while LatLng
        // takes latitude first.
        assertEquals(Arrays.asList(new LatLng(31.1, 120.1), new LatLng(31.2, 120.2)), jam.getPoints());
        assertEquals(res.getColor(R.color.traffic_smoothly), smooth.getColor());
        assertEquals(3, smooth.getPoints().size());

        TrafficInfo position = new TrafficInfo();
        position.setType("position");
        position.setValue("120.5,31.5");
        // Cleared so that only the position show is counted.
        RecordingAMap.drawn.clear();
        FloatingWindowManager.getInstance().show(position, 0, 0, 400, 300);
        assertEquals(1, RecordingAMap.drawn.size());
        assertEquals(new LatLng(31.5, 120.5), ((Marker) RecordingAMap.drawn.get(0)).getPosition());

        FloatingWindowManager.getInstance().hide();
        assertFalse(windows.getViews().contains(overlay));
    }
}
