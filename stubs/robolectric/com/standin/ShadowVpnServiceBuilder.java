// Stand-in for the VPN device behind VpnService.Builder: the addresses and routes the code gives are
// taken, and establish() hands out a descriptor over a temp file in place of the tunnel interface.
package com.standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * Nothing is checked or kept; Android's Builder throws IllegalArgumentException for a bad
     * address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }
}
