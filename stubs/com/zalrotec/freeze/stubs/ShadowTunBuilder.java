package com.zalrotec.freeze.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() has no system VPN
 * to ask and returns null. This shadow hands out a descriptor of a file that plays the TUN
 * interface. The rest of the Builder (addresses, routes, allowed apps) runs as it is.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    private static volatile File device;

    /** The file behind the last descriptor handed out. */
    public static File device() {
        return device;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File f = File.createTempFile("tun", ".dev");
        f.deleteOnExit();
        device = f;
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
