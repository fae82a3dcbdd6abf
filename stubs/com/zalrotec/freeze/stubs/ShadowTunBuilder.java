/*
 * The descriptor handed out is a plain temporary file, so no packets pass through it to or from
 * the network, unlike a device's TUN interface.
 */
package com.zalrotec.freeze.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the TUN device: under Robolectric VpnService.Builder has no system VPN and no
 * system package service behind it, so establish() returns null and the app filters throw. This
 * shadow keeps the app filters (an app that is not installed is refused, as on a device) and
 * hands out a descriptor of a file that plays the TUN interface. Addresses and routes run as
 * they are.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    private static volatile File device;

    @RealObject private VpnService.Builder realBuilder;

    /** The file behind the last descriptor handed out. */
    public static File device() {
        return device;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    /**
     * A descriptor is always returned, even when the app was never prepared; on a device,
     * establish() returns null in that case.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File f = File.createTempFile("tun", ".dev");
        f.deleteOnExit();
        device = f;
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
