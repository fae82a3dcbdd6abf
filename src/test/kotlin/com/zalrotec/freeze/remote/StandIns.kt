/*
 * Sets up what the remote tests run against: a script installed as the native core, accounts
 * registered through AuthHelper against a ControlPlaneStandIn, VPN consent, a validated network,
 * local TCP servers and signed update APKs built with command-line tools. waitUntil links
 * Robolectric's main looper with work on other threads, running due looper tasks while it polls a
 * condition in real time. A test that connects calls vpnReady and online first, lets
 * AntiblockVpnService.start queue the service, then calls runStartedService to run it, and stopAll
 * to end what is left.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Test helpers: the stand-in core where VlessEngine looks for it, and a local echo server. */
object StandIns {
    /** Installs stubs/xray-core.py as the app's native core. */
    fun installCore(ctx: Context) {
        // A fixed folder in the system temp directory, created if missing and reused across runs.
        val dir = File(System.getProperty("java.io.tmpdir"), "standin-native-lib").apply { mkdirs() }
        val core = File(dir, "libxray.so")
        // Any earlier copy is overwritten, and the file is marked executable.
        File("stubs/xray-core.py").copyTo(core, overwrite = true)
        core.setExecutable(true)
        // Pointing nativeLibraryDir at the folder is what makes this copy the app's core.
        ctx.applicationInfo.nativeLibraryDir = dir.absolutePath
    }

    /** Registers [login], confirms its code, marks it paid if [paid] and logs in, as the user would. */
    fun signUp(ctx: Context, cp: com.zalrotec.freeze.stubs.ControlPlaneStandIn, login: String, password: String, paid: Boolean = false) {
        // The result's text is the failure message, so a failed registration shows why.
        AuthHelper.doRegister(ctx, login, password, "$login@mail.example").let { org.junit.Assert.assertTrue(it.toString(), it.ok) }
        // The code is taken from the ControlPlaneStandIn; !! fails the test when none was issued
        // for this login.
        org.junit.Assert.assertTrue(AuthHelper.doVerifyEmail(ctx, login, cp.codeFor(login)!!).ok)
        if (paid) cp.markPaid(login)
        org.junit.Assert.assertTrue(AuthHelper.doLogin(ctx, login, password).ok)
    }

    /** The stand-in core installed, VPN consent granted and Telegram installed and chosen for the VPN. */
    fun vpnReady(ctx: Context) {
        installCore(ctx)
        // With a null result, VpnService.prepare reports consent as already given, so no consent
        // screen is asked for.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        // Installed so the selected package exists on the device.
        org.robolectric.Shadows.shadowOf(ctx.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "org.telegram.messenger" })
        AntiblockVpnService.setSelectedApps(ctx, setOf("org.telegram.messenger"))
    }

    /** A white carrier's link as the mirror lists them: host and sni an address, reality with a key. */
    fun carrier(port: Int, name: String) =
        "vless://66666666-2222-3333-4444-$port@127.0.0.1:$port?type=tcp&security=reality&sni=127.0.0.1&fp=chrome&pbk=${"k".repeat(43)}&sid=ab#$name"

    /** Makes the active network a validated one of [transport] with internet, as on a phone that is online. */
    fun online(ctx: Context, transport: Int = android.net.NetworkCapabilities.TRANSPORT_WIFI) {
        // Only the active network's capabilities change; the transport defaults to Wi-Fi.
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).apply {
            addTransportType(transport)
            addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A TCP server on [port] (any free one by default) that echoes each connection; closed by the caller. It also plays a server or carrier that is up. */
    fun echoServer(port: Int = 0): ServerSocket {
        // Bound to loopback with a backlog of 50; port 0 picks a free port, which the caller reads
        // from the returned socket.
        val server = ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the server is closed, and the null then ends the loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Each connection echoes on its own daemon thread until the client shuts its
                // output, then the socket is closed.
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        return server
    }

    /** The public hosts on 443 (stubs/hosts): the probe targets and the update source; closed by the caller. */
    fun probeTargets() = com.zalrotec.freeze.stubs.PublicHostsStandIn(File("target/stubs/standin.p12"))

    /**
     * An update APK of the app's package at [versionCode], JAR-signed with the key [alias] of a key
     * store made here (Debian's aapt, the JDK's keytool and jarsigner). Returns the file and the key's certificate.
     */
    fun updateApk(versionCode: Int, alias: String): Pair<File, java.security.cert.Certificate> {
        // The key store, manifest and APKs persist in this folder between calls.
        val dir = File("target/stubs/update").apply { mkdirs() }
        val keys = File(dir, "keys.p12")
        val tool = { name: String -> File(System.getProperty("java.home"), "bin/$name").path }
        // Reloaded from disk on each call, so it sees a key keytool has just added; an empty store
        // while the file does not exist yet.
        val store = { java.security.KeyStore.getInstance("PKCS12").apply { if (keys.exists()) keys.inputStream().use { load(it, "changeit".toCharArray()) } else load(null) } }
        // A key is made only when the alias is missing, so calls with the same alias sign with the
        // same certificate and a new alias gives a different signer.
        if (!store().containsAlias(alias)) run(tool("keytool"), "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=$alias", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
        val manifest = File(dir, "AndroidManifest.xml")
        // The package is the app's own; versionCode and versionName are both the given number.
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.zalrotec.freeze"
            | android:versionCode="$versionCode" android:versionName="$versionCode"><application android:label="update"/></manifest>""".trimMargin())
        // Any earlier APK of that name is deleted first.
        val apk = File(dir, "freeze-$versionCode-$alias.apk").apply { delete() }
        // aapt is found on the PATH, with the framework resources from a fixed system path.
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        run(tool("jarsigner"), "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "changeit", apk.path, alias)
        return apk to store().getCertificate(alias)
    }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a chatty process cannot stall on a full
        // pipe; it also serves as the failure message when the exit code is not 0.
        val out = p.inputStream.readBytes().decodeToString()
        org.junit.Assert.assertEquals(out, 0, p.waitFor())
    }

    /** Sends [text] to 127.0.0.1:[port] through the SOCKS5 port [socksPort]; returns the reply. */
    fun throughSocks(socksPort: Int, port: Int, text: String): String {
        Socket(java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).use { s ->
            s.soTimeout = 5000
            // An unresolved address passes the host name to the SOCKS proxy instead of resolving
            // it here.
            s.connect(InetSocketAddress.createUnresolved("127.0.0.1", port), 5000)
            s.getOutputStream().write(text.toByteArray())
            // Shutting output tells the far side the text is complete; the reply is read until the
            // peer closes.
            s.shutdownOutput()
            return s.getInputStream().readBytes().decodeToString()
        }
    }

    /** Stops what a test may leave running: the VPN service, the core, the failover monitor and the heartbeat. */
    fun stopAll(ctx: Context) {
        AntiblockVpnService.stop(ctx)
        VlessEngine.stop()
        AutoFailoverMonitor.disarm()
        AuthHelper.stopHeartbeat()
    }

    /** Runs the service that AntiblockVpnService.start asked for, the way the system would, until it is up. */
    fun runStartedService(ctx: Context): AntiblockVpnService {
        // Takes the next queued start request; the test fails if none was queued.
        val started = org.robolectric.Shadows.shadowOf(ctx as android.app.Application).nextStartedService
        org.junit.Assert.assertEquals(AntiblockVpnService::class.java.name, started.component?.className)
        // Built with that intent, created and given one start command with flags 0 and start id 1.
        val service = org.robolectric.Robolectric.buildService(AntiblockVpnService::class.java, started).create().startCommand(0, 1).get()
        org.junit.Assert.assertTrue(waitUntil(30_000) { AntiblockVpnService.isRunning() })
        return service
    }

    /** Runs the main looper's due work, moving the clock on by [advanceMs] a step, until [cond] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 10_000, advanceMs: Long = 0, cond: () -> Boolean): Boolean {
        // Real time, not Robolectric's clock.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // With advanceMs 0 this only runs what is already due; a positive value moves the
            // looper's clock that far each round, so delayed posts come due.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(advanceMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (cond()) return true
            // A short real pause lets background threads make progress.
            Thread.sleep(25)
        }
        // After the deadline the looper runs once more and the condition gets a last check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        return cond()
    }

    /**
     * True when a TCP connect to the loopback port succeeds within 300 ms; the socket is closed at
     * once.
     */
    fun portOpen(port: Int): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) } }.isSuccess
}
