/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.android.cot;

import com.atakmap.comms.CotDispatcher;

/** The map's CoT dispatchers: internal (this device's map) and external (the network). */
public class CotMapComponent {
    private static final CotDispatcher INTERNAL = new CotDispatcher("internal");
    private static final CotDispatcher EXTERNAL = new CotDispatcher("external");

    public static CotDispatcher getInternalDispatcher() {
        return INTERNAL;
    }

    public static CotDispatcher getExternalDispatcher() {
        return EXTERNAL;
    }
}
