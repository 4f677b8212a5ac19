/*
 * Keeps each uid's received and sent byte counts in a static map. When a test's config installs
 * this shadow, TrafficStats.getUidRxBytes and getUidTxBytes answer from that map. reset empties
 * the map and zeroes the inherited mobile counters.
 */
package com.telvitro;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/**
 * TrafficStats with per-uid byte counts that a test sets (Robolectric's own shadow has setters for
 * the mobile counts only). Use with @Config(shadows = ShadowUidTrafficStats.class).
 */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {

    /**
     * Maps uid to {rx, tx}. It is static, so values stay set until reset is called.
     */
    private static final Map<Integer, long[]> uidBytes = new HashMap<>();

    /** Bytes the uid has received and sent since boot. */
    public static void setUidBytes(int uid, long rx, long tx) {
        uidBytes.put(uid, new long[] {rx, tx});
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        // A uid that was never set reports -1, the value TrafficStats uses for unsupported.
        return uidBytes.containsKey(uid) ? uidBytes.get(uid)[0] : -1;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uidBytes.containsKey(uid) ? uidBytes.get(uid)[1] : -1;
    }

    /**
     * Clears every uid pair and sets the mobile receive and send counts back to 0.
     */
    public static void reset() {
        uidBytes.clear();
        setMobileRxBytes(0);
        setMobileTxBytes(0);
    }
}
