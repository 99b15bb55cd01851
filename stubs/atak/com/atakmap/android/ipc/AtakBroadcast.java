/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.android.ipc;

import android.content.Intent;

import com.atakmap.android.maps.MapView;

/** ATAK's broadcast bus: delivers the intent through the host's context. */
public class AtakBroadcast {
    private static final AtakBroadcast INSTANCE = new AtakBroadcast();

    public static AtakBroadcast getInstance() {
        return INSTANCE;
    }

    public void sendBroadcast(Intent intent) {
        MapView.getMapView().getContext().sendBroadcast(intent);
    }
}
