/*
 * Loads the hev-socks5-tunnel native library once per process and declares its native entry points
 * for starting and stopping the tunnel and reading statistics.
 */
package hev.sockstun;

public class TProxyService {
    private static boolean loaded = false;

    public static boolean loadLibrary() {
        // The class lock makes concurrent first calls load only once; a failed load leaves loaded
        // false, so a later call retries.
        synchronized (TProxyService.class) {
            if (!loaded) {
                try {
                    System.loadLibrary("hev-socks5-tunnel");
                    loaded = true;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    public native static void TProxyStartService(String config_path, int fd);
    public native static void TProxyStopService();
    public native static long[] TProxyGetStats();
}
