/*
 * Every Network resolves names the same way, through the JVM's default resolver, whereas a device
 * resolves each name on the given network.
 */
package com.zalrotec.freeze.stubs;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for the per-network resolver of the device: Network.getAllByName asks netd for the
 * addresses on that network, which the JVM lacks (Robolectric's android-all calls a libcore method
 * the JVM does not have, so Network.openConnection throws NoSuchMethodError). Here every network
 * resolves through the JVM's own resolver; the rest of Robolectric's ShadowNetwork stays.
 */
@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
