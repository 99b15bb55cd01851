/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

import com.atakmap.coremap.maps.coords.GeoPoint;

/** The map view that the host creates in its window; getMapView() hands it to plug-ins. */
public class MapView extends FrameLayout {
    private static MapView mapView;
    private static String deviceUid;
    private final String deviceCallsign;
    private final Marker selfMarker = new Marker("a-f-G-U-C");
    private GeoPoint centerPoint = new GeoPoint(0, 0);

    public MapView(Context context, String uid, String callsign) {
        super(context);
        deviceUid = uid;
        deviceCallsign = callsign;
        mapView = this;
    }

    public static MapView getMapView() {
        return mapView;
    }

    public static String getDeviceUid() {
        return deviceUid;
    }

    public String getDeviceCallsign() {
        return deviceCallsign;
    }

    public Marker getSelfMarker() {
        return selfMarker;
    }

    public GeoPoint getCenterPoint() {
        return centerPoint;
    }

    public void panTo(GeoPoint point) {
        centerPoint = point;
    }
}
