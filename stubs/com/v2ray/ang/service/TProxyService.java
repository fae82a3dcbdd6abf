/*
 * Only checks that the SOCKS port named under the config's socks5 section accepts a connection,
 * then drains the TUN descriptor on a daemon thread. Nothing it reads is forwarded, unlike the
 * native tunnel, which relays the packets through that SOCKS server.
 */
package com.v2ray.ang.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native tun2socks (hev-socks5-tunnel), a device library that cannot run here.
 * TunBridge finds it by this class name. It reads the YAML config it is given, checks that the
 * SOCKS upstream named there accepts connections, and counts what arrives on the TUN descriptor
 * as its stats {tx packets, tx bytes, rx packets, rx bytes}.
 */
public final class TProxyService {
    private static final AtomicLong rxPackets = new AtomicLong();
    private static final AtomicLong rxBytes = new AtomicLong();
    private static volatile Thread reader;

    private TProxyService() {
    }

    public static boolean loadLibrary() {
        return true;
    }

    public static synchronized void TProxyStartService(String configPath, int fd) throws IOException {
        String address = "127.0.0.1";
        int port = -1;
        boolean inSocks = false;
        for (String raw : Files.readAllLines(new File(configPath).toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (!raw.startsWith(" ")) inSocks = line.startsWith("socks5:");
            else if (inSocks && line.startsWith("port:")) port = Integer.parseInt(line.substring(5).trim());
            else if (inSocks && line.startsWith("address:")) address = line.substring(8).trim();
        }
        if (port <= 0) throw new IOException("tun2socks: no socks5 port in " + configPath);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address, port), 1000);
        }
        File tun = new File("/proc/self/fd/" + fd);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream(tun)) {
                int n;
                while (!Thread.currentThread().isInterrupted() && (n = in.read(buf)) >= 0) {
                    if (n == 0) continue;
                    rxPackets.incrementAndGet();
                    rxBytes.addAndGet(n);
                }
            } catch (IOException ignored) {
            }
        }, "tun2socks-standin");
        t.setDaemon(true);
        t.start();
        reader = t;
    }

    public static synchronized void TProxyStopService() {
        Thread t = reader;
        if (t != null) t.interrupt();
        reader = null;
    }

    public static long[] TProxyGetStats() {
        return new long[] {0L, 0L, rxPackets.get(), rxBytes.get()};
    }
}
