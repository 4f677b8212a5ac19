// Stand-in for the native packet-router engine (library VpnRouter), which can't be had here:
// shadows the natives of VpnRouterService that start and stop it.
package com.standin;

import android.content.Context;

import com.services.VpnRouterService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnRouterService.class)
public class ShadowVpnRouterService extends ShadowVpnService {
    @RealObject
    private VpnRouterService realService;

    /** The engine reports that it started, as the native one does once ready, and returns. */
    @Implementation
    protected void startTunnel(int fd, int maxUid, Context context) {
        // The descriptor, maxUid and context go unused; onInitComplete runs at once on the
        // caller's thread.
        realService.onInitComplete();
    }

    /** Stops the engine. */
    @Implementation
    protected int stopTunnel() {
        return 0;
    }
}
