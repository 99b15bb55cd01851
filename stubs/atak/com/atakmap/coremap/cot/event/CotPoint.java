/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.coremap.cot.event;

import java.util.Locale;

/** The point of a CoT event: latitude, longitude, height above ellipsoid, circular and linear error. */
public class CotPoint {
    private final double lat;
    private final double lon;
    private final double hae;
    private final double ce;
    private final double le;

    public CotPoint(double lat, double lon, double hae, double ce, double le) {
        this.lat = lat;
        this.lon = lon;
        this.hae = hae;
        this.ce = ce;
        this.le = le;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<point lat=\"%s\" lon=\"%s\" hae=\"%s\" ce=\"%s\" le=\"%s\"/>",
                lat, lon, hae, ce, le);
    }
}
