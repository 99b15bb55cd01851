/*
 * Checks that DetectionRecord equality and hashing depend only on the drone id and the detection
 * time.
 */
package com.dravitra.plugin;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class DetectionRecordTest {

    @Test
    public void detectionsAreEqualByDroneIdAndTime() {
        Date time = new Date(1_000_000_000_000L);
        DetectionRecord first = new DetectionRecord("drone-1", "dev-A", "quad", -60, 2400, 51.5, -0.1, time);
        // Every other field differs, and the time is equal but held in a separate Date object.
        DetectionRecord sameAgain = new DetectionRecord("drone-1", "dev-B", "wing", -80, 5800, 40.7, -74.0, new Date(time.getTime()));

        assertEquals(first, sameAgain);
        Set<DetectionRecord> seen = new HashSet<>();
        seen.add(first);
        seen.add(sameAgain);
        // The set keeps one entry, so hashCode agrees with equals.
        assertEquals(1, seen.size());
        assertNotEquals(first, new DetectionRecord("drone-2", "dev-A", "quad", -60, 2400, 51.5, -0.1, time));
        assertNotEquals(first, new DetectionRecord("drone-1", "dev-A", "quad", -60, 2400, 51.5, -0.1, new Date(0)));
    }
}
