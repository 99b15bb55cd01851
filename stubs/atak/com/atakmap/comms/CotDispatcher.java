/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.comms;

import android.util.Log;

import com.atakmap.coremap.cot.event.CotEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps each CoT event dispatched to it and logs its XML, so a run can see the markers. */
public class CotDispatcher {
    private final String name;
    private final List<CotEvent> dispatched = new CopyOnWriteArrayList<>();

    public CotDispatcher(String name) {
        this.name = name;
    }

    public void dispatch(CotEvent event) {
        dispatched.add(event);
        Log.i("CotDispatcher", name + ": " + event);
    }

    /** What the host's map received so far. */
    public List<CotEvent> getDispatched() {
        return dispatched;
    }
}
