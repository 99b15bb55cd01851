/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.android.maps;

/** A map item with a CoT type, such as the self marker. */
public class Marker {
    private final String type;

    public Marker(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
