/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.android.util;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.maps.coords.GeoPoint;

public class ATAKUtilities {
    /** Moves the map so that the points stand in its middle. */
    public static boolean scaleToFit(MapView mapView, GeoPoint[] points, int width, int height) {
        if (points == null || points.length == 0) {
            return false;
        }
        double lat = 0, lon = 0;
        for (GeoPoint p : points) {
            lat += p.getLatitude();
            lon += p.getLongitude();
        }
        mapView.panTo(new GeoPoint(lat / points.length, lon / points.length));
        return true;
    }
}
