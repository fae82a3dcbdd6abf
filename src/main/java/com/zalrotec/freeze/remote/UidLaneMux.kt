/*
 * Accepts SOCKS5 connections on a local listener, finds which app opened each flow and forwards
 * the flow to one of several downstream SOCKS lane ports. For each client it completes the SOCKS
 * greeting and reads the request. It then maps the destination to a UID through the /proc/net
 * tables and, on Android Q and later, ConnectivityManager.getConnectionOwnerUid. It turns that
 * UID's packages and route policy into a lane, opens an upstream SOCKS session to it, and either
 * splices bytes or relays UDP. appCtx is set only by start, so package lookups fall back to
 * defaults until then, and stop clears it and closes every listener. The lane port set sits in an
 * AtomicReference that retargetLanePorts and restoreLiveLanePorts swap while flows run, and
 * promotion aliases are extra listeners whose flows always take the proxy lane.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Per-flow UID → Xray-lane SOCKS mux on 127.0.0.1:[PORT].
 */
object UidLaneMux {
    private const val TAG = "UidLaneMux"
    /**
     * Port of the main listener; start retries binding it for about 450 ms.
     */
    const val PORT = 10812
    private const val TUN_IP = ""
    private const val TUN_IPV6_LOCAL_PREFIX = ""

    /**
     * One SOCKS port per downstream lane. lanePortForFlags returns one of these fields, and
     * pickUid ranks UIDs by comparing ports against them, so two lanes sharing a port could not be
     * told apart, which isValid forbids.
     */
    data class LanePorts(
        val proxy: Int,
        val direct: Int,
        val dnsDirect: Int,
        val dnsVps: Int,
        val warp: Int,
        val warpDns: Int,
    ) {
        fun all(): List<Int> =
            listOf(proxy, direct, dnsDirect, dnsVps, warp, warpDns)

        /**
         * Each port must be in 1..65535 and none may repeat; for example proxy=10818 with
         * warp=10818 gives 5 distinct values against 6 entries and fails.
         */
        fun isValid(): Boolean =
            all().all { it in 1..65535 } && all().distinct().size == all().size

        override fun toString(): String =
            "LanePorts(proxy=$proxy, direct=$direct, dnsDirect=$dnsDirect" +
                "" +
                "$dnsVps, warp=$warp, warpDns=$warpDns)"
    }

    /**
     * Fixed default lane ports; start and restoreLiveLanePorts put a fresh instance of these into
     * downstreamPorts.
     */
    private fun liveLanePorts(): LanePorts = LanePorts(
        proxy = 10818,
        direct = 10814,
        dnsDirect = 10815,
        dnsVps = 10817,
        warp = 10813,
        warpDns = 10816,
    )

    /**
     * A parsed SOCKS5 request. raw holds the request bytes rebuilt from the parsed fields so they
     * can be replayed to the chosen lane, and dstIp is null when the address was a domain name.
     */
    private data class SocksReq(
        val cmd: Int,
        val dstHost: String,
        val dstPort: Int,
        val dstIp: ByteArray?,
        val raw: ByteArray,
    )

    /**
     * The main listener; it is replaced on each start and closed by stop.
     */
    @Volatile private var server: ServerSocket? = null
    private val promotionAliasLock = Any()
    /**
     * Alias listeners that are currently open; read and changed only under promotionAliasLock.
     */
    private val promotionAliasServers = ArrayList<ServerSocket>(2)
    /**
     * Set by start and cleared by stop; portForRequest, connectionOwnerUid and pickUid fall back
     * to defaults while it is null.
     */
    @Volatile private var appCtx: Context? = null
    /**
     * isRunning gates the lane controls, while alive is what the accept loops poll; start sets
     * both to true only after the bind succeeds.
     */
    @Volatile var isRunning = false
        private set
    /**
     * Summary of the most recent UID lookup, reported by muxDiagLine.
     */
    @Volatile var lastLookup: String = ""
        private set
    /**
     * missCount counts lookups whose UID stayed at 0 or below, ownerHits counts uidForRemote
     * results backed by a connection-owner candidate, and lookups counts every portForRequest
     * call.
     */
    private val missCount = AtomicInteger(0)
    private val ownerHits = AtomicInteger(0)
    private val lookups = AtomicLong(0)
    private val alive = AtomicBoolean(false)
    /**
     * A cached daemon pool runs the accept loops, the client handlers, both splice directions and
     * the UDP readers, so each open TCP relay holds three threads: the handler and two copiers.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "uid-lane-mux").apply { isDaemon = true } }

    fun muxDiagLine(): String =
        "lookups=${lookups.get()} ownerHits=${ownerHits.get()} " +
            "uidMiss=${missCount.get()} last=$lastLookup"

    // Downstream lane SOCKS ports currently in use.
    private val downstreamPorts = AtomicReference(liveLanePorts())

    /**
     * Read once per flow, so a retarget affects only flows that connect after it.
     */
    internal fun currentLanePorts(): LanePorts = downstreamPorts.get()

    /**
     * Points all downstream lanes at [next] once every one of its ports accepts connections.
     */
    internal fun retargetLanePorts(next: LanePorts, reason: String): Boolean {
        // Refuses while stopped or for an invalid set. Each port is probed with a 180 ms connect,
        // and the first refused or timed-out probe leaves the current ports untouched.
        if (!isRunning || !next.isValid()) return false
        for (port in next.all()) {
            if (!try {
                Socket().use { it.connect(InetSocketAddress(TUN_IP, port), 180) }
                true
            } catch (_: Exception) {
                false
            }
        ) {
                Log.w(TAG, "lane retarget rejected: :$port not listening ($reason)")
                return false
            }
        }
        // Set only after every probe has succeeded, so flows never see a partly applied set.
        downstreamPorts.set(next)
        Log.i(TAG, "lane ports retargeted proxy=:${next.proxy} ($reason)")
        return true
    }

    /**
     * Alias listeners are closed before the default ports come back.
     */
    internal fun restoreLiveLanePorts(reason: String) {
        stopPromotionAliases("restore live lanes: $reason")
        val live = liveLanePorts()
        downstreamPorts.set(live)
        Log.i(TAG, "lane ports restored proxy=:${live.proxy} ($reason)")
    }

    /**
     * Closes any previous aliases first, so a second call replaces them instead of adding more. It
     * returns false without binding while the mux is stopped.
     */
    internal fun startPromotionAliases(reason: String): Boolean = synchronized(promotionAliasLock) {
        closePromotionAliasesLocked()
        if (!isRunning || !alive.get()) return false

        // Every alias port must bind in the same attempt; a partial set is closed and the whole
        // list is tried again.
        val ports = listOf<Int>(
            10818,
        )
        // Binds are retried about every 30 ms until 450 ms have passed or the thread is
        // interrupted, because a port that was just released can stay taken for a moment.
        val deadline = SystemClock.elapsedRealtime() + 450L
        var lastFailure = "unknown"
        while (!Thread.currentThread().isInterrupted &&
            SystemClock.elapsedRealtime() <= deadline
        ) {
            val bound = mutableListOf<ServerSocket>()
            try {
                for (port in ports) {
                    val server = ServerSocket()
                    server.reuseAddress = true
                    server.bind(InetSocketAddress(TUN_IP, port))
                    bound += server
                }
                // Only a fully bound set is recorded. Each alias gets its own accept loop with
                // forceProxyLane set, so its flows skip the UID lookup.
                promotionAliasServers += bound
                bound.forEach { alias ->
                    pool.execute { acceptLoop(alias, forceProxyLane = true) }
                }
                Log.i(TAG, "promotion SOCKS aliases ${ports.joinToString()} ($reason)")
                return@synchronized true
            } catch (e: Exception) {
                lastFailure = e.javaClass.simpleName
                bound.forEach { runCatching { it.close() } }
                // Sleeps only while time remains; an interrupt restores the flag, which ends the
                // loop at the next check.
                if (SystemClock.elapsedRealtime() < deadline) {
                    try {
                        Thread.sleep(30L)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
        Log.w(TAG, "promotion SOCKS aliases failed ($reason): $lastFailure")
        false
    }

    internal fun stopPromotionAliases(reason: String) {
        synchronized(promotionAliasLock) {
            if (promotionAliasServers.isNotEmpty()) {
                Log.i(TAG, "promotion SOCKS aliases stopped ($reason)")
            }
            closePromotionAliasesLocked()
        }
    }

    /**
     * True only when exactly one alias is open, which matches the single-port list; a closed
     * socket left in the list reads as not running.
     */
    internal fun promotionAliasesRunning(): Boolean = synchronized(promotionAliasLock) {
        promotionAliasServers.size == 1 &&
            promotionAliasServers.all { !it.isClosed }
    }

    /**
     * The caller must hold promotionAliasLock.
     */
    private fun closePromotionAliasesLocked() {
        promotionAliasServers.forEach { server ->
            runCatching { server.close() }
        }
        promotionAliasServers.clear()
    }

    /**
     * Always stops any previous instance first, so a second call restarts with the default lane
     * ports and the new context.
     */
    fun start(ctx: Context): Boolean {
        stop()
        downstreamPorts.set(liveLanePorts())
        appCtx = ctx.applicationContext
        return try {
            // The old listener's port can stay taken a moment after stop() (its accept thread, a core
            // started meanwhile with an inherited copy): try again every 30 ms for 450 ms, as the aliases do.
            var s: ServerSocket
            var tries = 0
            while (true) {
                s = ServerSocket()
                s.reuseAddress = true
                try {
                    s.bind(InetSocketAddress(TUN_IP, PORT))
                    break
                } catch (e: BindException) {
                    // tries*30 first exceeds 450 when tries reaches 16, so 15 sleeps of 30 ms pass
                    // before the BindException reaches the outer catch.
                    if (++tries * 30L > 450L) throw e
                    Thread.sleep(30L)
                }
            }
            server = s
            // alive must be true before the accept loop starts, or acceptLoop would exit at once.
            alive.set(true)
            isRunning = true
            pool.execute { acceptLoop(s, forceProxyLane = false) }
            Log.i(TAG, "listening 127.0.0.1:$PORT [APK-DNS-DIRECT-V1/APK-NO-LOCAL-WARP-PICKER-V1/APK-ROUTE-HOTAPPLY-V1]")
            true
        } catch (e: Exception) {
            Log.w(TAG, "start failed: ${e.javaClass.simpleName}")
            isRunning = false
            false
        }
    }

    /**
     * alive is cleared before the close so that the accept loops treat the resulting exception as
     * shutdown. Relays already open are not tracked here and run until their own sockets close.
     */
    fun stop() {
        alive.set(false)
        isRunning = false
        try { server?.close() } catch (_: Exception) {}
        server = null
        stopPromotionAliases("")
        appCtx = null
    }

    private fun acceptLoop(ss: ServerSocket, forceProxyLane: Boolean) {
        // An accept failure while the mux is alive and the socket is still open is ignored and the
        // loop goes on; each client runs as its own pool task.
        while (alive.get() && !ss.isClosed) {
            try {
                val client = ss.accept()
                pool.execute { handleClient(client, forceProxyLane) }
            } catch (_: Exception) {
                if (!alive.get() || ss.isClosed) break
            }
        }
    }

    /**
     * Runs one flow from start to end: greeting, request parse, lane choice, upstream greeting,
     * replay of the request, and one read of the lane's reply passed to the client. It then
     * splices TCP or relays UDP until one side finishes. Any failure just closes both sockets and
     * sends the client no SOCKS error reply.
     */
    private fun handleClient(client: Socket, forceProxyLane: Boolean) {
        var upstream: Socket? = null
        try {
            client.soTimeout = 20_000
            val cin = client.getInputStream()
            val cout = client.getOutputStream()
            if (!socksHandshake(cin, cout)) return
            val req = readSocksRequest(cin) ?: return
            // Alias listeners bypass portForRequest and always use the current proxy lane.
            val lanePort = if (forceProxyLane) {
                currentLanePorts().proxy
            } else {
                portForRequest(req)
            }

            val up = Socket().also { upstream = it }
            up.connect(InetSocketAddress(TUN_IP, lanePort), 2500)
            up.soTimeout = 20_000
            val uin = up.getInputStream()
            val uout = up.getOutputStream()
            // The upstream lane must accept no-auth, or the flow is dropped.
            if (!clientHandshake(uin, uout)) return

            uout.write(req.raw)
            uout.flush()
            val reply = ByteArray(256)
            // A single read of up to 256 bytes is treated as the whole reply; a read of zero or
            // less ends the flow.
            val n = uin.read(reply).takeIf { it > 0 } ?: return
            cout.write(reply, 0, n)
            cout.flush()
            // The 20 s timeouts cover the handshake only: an idle TCP relay or a UDP association
            // stays open until either side closes it.
            client.soTimeout = 0
            up.soTimeout = 0

            // Command 3 is UDP ASSOCIATE, and the client's TCP connection then only keeps the
            // association open.
            if (req.cmd == 3) {
                relayUdp(client, lanePort)
            } else {
                // Waits for both directions. Each splice counts down when its copy ends, so a
                // half-closed flow holds the handler until the other direction ends too, and only
                // then does finally close both sockets.
                val done = CountDownLatch(2)
                splice(cin, uout, done)
                splice(uin, cout, done)
                done.await()
            }
        } catch (_: Exception) {
        } finally {
            silentClose(upstream)
            silentClose(client)
        }
    }

    /**
     * Accepts only version 5. It reads the offered method list but does not check it, and a count
     * of 0 skips that read.
     */
    private fun socksHandshake(input: InputStream, output: OutputStream): Boolean {
        val head = ByteArray(2)
        if (readFully(input, head) != 2 || head[0].toInt() != 5) return false
        val n = head[1].toInt() and 0xFF
        val methods = ByteArray(n)
        if (n > 0 && readFully(input, methods) != n) return false
        output.write(byteArrayOf())
        output.flush()
        return true
    }

    /**
     * Succeeds only on a two-byte reply of version 5 and method 0.
     */
    private fun clientHandshake(input: InputStream, output: OutputStream): Boolean {
        output.write(byteArrayOf())
        output.flush()
        val resp = ByteArray(2)
        return readFully(input, resp) == 2 && resp[0].toInt() == 5 && resp[1].toInt() == 0
    }

    /**
     * Parses VER, CMD, RSV and ATYP. The address that follows is 4 bytes for type 1, 16 for type
     * 4, or a length-prefixed name for type 3, and a big-endian port comes last. Any short read or
     * other address type returns null.
     */
    private fun readSocksRequest(input: InputStream): SocksReq? {
        val hdr = ByteArray(4)
        if (readFully(input, hdr) != 4 || hdr[0].toInt() != 5) return null
        val cmd = hdr[1].toInt() and 0xFF
        val atyp = hdr[3].toInt() and 0xFF
        val host: String
        var dstIp: ByteArray?
        val addr: ByteArray
        when (atyp) {
            1 -> {
                addr = ByteArray(4)
                if (readFully(input, addr) != 4) return null
                dstIp = addr
                host = InetAddress.getByAddress(addr).hostAddress ?: return null
            }
            4 -> {
                addr = ByteArray(16)
                if (readFully(input, addr) != 16) return null
                dstIp = addr
                host = InetAddress.getByAddress(addr).hostAddress ?: return null
            }
            3 -> {
                val ln = ByteArray(1)
                if (readFully(input, ln) != 1) return null
                addr = ByteArray(ln[0].toInt() and 0xFF)
                // A zero-length name is rejected.
                if (addr.isEmpty() || readFully(input, addr) != addr.size) return null
                dstIp = null
                host = String(addr, Charsets.US_ASCII)
            }
            else -> return null
        }
        val portBytes = ByteArray(2)
        if (readFully(input, portBytes) != 2) return null
        // Example: the bytes 0x01 0xBB give (1 shl 8) or 187 = 443.
        val port = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
        // Rebuilt from the header, the address (with its length byte for names) and the port, so
        // the reserved byte is passed on as received.
        val raw = hdr + (if (atyp == 3) byteArrayOf(addr.size.toByte()) + addr else addr) + portBytes
        return SocksReq(cmd, host, port, dstIp, raw)
    }

    /**
     * Without a context it returns the proxy lane at once. A domain request is resolved locally to
     * get an address to look up. If every lookup gives 0 or less, that value still goes to
     * lanePortForUid, where it counts as an unknown UID.
     */
    private fun portForRequest(req: SocksReq): Int {
        val fallback = currentLanePorts().proxy
        val ctx = appCtx ?: return fallback
        val ip: ByteArray? = req.dstIp ?: try {
            val resolved = InetAddress.getByName(req.dstHost).address
            if (resolved?.size == 4 || resolved?.size == 16) resolved else null
        } catch (_: Exception) { null }

        // Attempts run in this order, stopping at the first positive UID: tcp, tcp6, then udp and
        // udp6 for port 53 only, then tcp and tcp6 again after an 8 ms pause.
        var uid: Int = if (ip != null) uidForRemote("tcp", ip, req.dstPort) else -1
        if (uid <= 0 && ip != null) uid = uidForRemote("tcp6", ip, req.dstPort)
        // DNS destinations are also looked up in the UDP tables.
        if (uid <= 0 && ip != null && req.dstPort == 53) {
            uid = uidForRemote("udp", ip, req.dstPort)
            if (uid <= 0) uid = uidForRemote("udp6", ip, req.dstPort)
        }
        // The second tcp/tcp6 pass covers a socket that was not yet listed on the first pass.
        if (uid <= 0 && ip != null) {
            try {
                Thread.sleep(8)
            } catch (_: InterruptedException) {}
            uid = uidForRemote("tcp", ip, req.dstPort)
            if (uid <= 0) uid = uidForRemote("tcp6", ip, req.dstPort)
        }

        val lane = lanePortForUid(ctx, uid)
        lookups.incrementAndGet()
        if (uid <= 0) missCount.incrementAndGet()
        lastLookup = "uid=$uid port=$lane dest=${req.dstHost}:${req.dstPort}"
        return lane
    }

    /**
     * A package sets a flag only if it is selected and also in that policy set. Packages are never
     * looked up for a UID of 0 or less or for this app's own UID, so such UIDs start with every
     * flag false.
     */
    internal fun lanePortForUid(ctx: Context, uid: Int): Int {
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        val dns = VpnAppRoutePolicy.dnsPackages(ctx)
        val warp = VpnAppRoutePolicy.warpPackages(ctx)
        val vps = VpnAppRoutePolicy.vpsPackages(ctx)
        val pkgs = packagesForUid(ctx, uid)

        var useDns = false
        var useWarp = false
        var useVps = false
        for (pkg in pkgs) {
            if (pkg !in selected) continue
            if (pkg in dns) useDns = true
            if (pkg in warp) useWarp = true
            if (pkg in vps) useVps = true
        }

        // Shared helper packages cannot choose WARP by themselves. A UID made up of
        // helpers or unselected packages, or one containing a helper, takes WARP when
        // any selected non-helper app uses WARP; its DNS dimension follows such an app.
        val shared = VpnAppRoutePolicy.SHARED_HELPER_PACKAGES
        // Example: a UID whose only package is a shared helper, while some selected non-helper app
        // is in the WARP set, gets useWarp, and it gets useDns as well if one such app is also in
        // the DNS set.
        val onlyHelpers = pkgs.isNotEmpty() && pkgs.all { it in shared || it !in selected }
        if (!useWarp && (onlyHelpers || pkgs.any { it in shared })) {
            val realSelected = selected.filter { it !in shared }
            if (realSelected.any { it in warp }) {
                useWarp = true
                if (!useDns) {
                    useDns = realSelected.any { it in warp && it in dns }
                }
            }
        }

        // The uniform lane decides only when the UID is unknown and no flag is set. Any other
        // uniform result leaves every flag false, which gives the proxy lane.
        val unknownRealUid = uid <= 0
        if (unknownRealUid && !useWarp && !useDns && !useVps) {
            val uniform = VpnAppRoutePolicy.uniformLaneOrNull(ctx)
            when (uniform) {
                VpnAppRoutePolicy.Lane.WARP_DNS -> { useWarp = true; useDns = true }
                VpnAppRoutePolicy.Lane.WARP -> { useWarp = true }
                VpnAppRoutePolicy.Lane.PROXY_DNS -> { useDns = true; useVps = true }
                VpnAppRoutePolicy.Lane.DIRECT_DNS -> { useDns = true }
                VpnAppRoutePolicy.Lane.PROXY -> { useVps = true }
                else -> {}
            }
        }

        return lanePortForFlags(
            useDns = useDns,
            useWarp = useWarp,
            useVps = useVps,
            remoteServerExit = WarpRemoteRoute.isSelected() || VlessEngine.isDirectProxyMode(),
            uidUnknown = unknownRealUid,
        )
    }

    /**
     * WARP outranks DNS. dnsDirect is chosen only when DNS is set, VPS is clear, there is no
     * remote server exit and the UID is known. For example, useDns with uidUnknown=true falls to
     * proxy, while useDns with useVps gives dnsVps either way.
     */
    internal fun lanePortForFlags(
        useDns: Boolean,
        useWarp: Boolean,
        useVps: Boolean,
        remoteServerExit: Boolean,
        uidUnknown: Boolean = false,
    ): Int {
        val p = currentLanePorts()
        return when {
            useWarp && useDns -> p.warpDns
            useWarp -> p.warp
            useDns && useVps -> p.dnsVps
            useDns && !remoteServerExit && !uidUnknown -> p.dnsDirect
            else -> p.proxy
        }
    }

    /**
     * Returns no packages for an unknown UID or this app's own UID, and an empty list if the
     * package manager throws.
     */
    private fun packagesForUid(ctx: Context, uid: Int): List<String> {
        if (uid <= 0 || uid == Process.myUid()) return emptyList()
        return runCatching { ctx.packageManager.getPackagesForUid(uid)?.toList().orEmpty() }
            .getOrDefault(emptyList())
    }

    /**
     * Scans the named /proc/net table for rows whose remote column matches the encoded
     * destination. Each such row gives two candidates: the owner ConnectivityManager reports for
     * that local/remote pair, and the row's UID column. Owner candidates beat UID-column
     * candidates, and within each kind, rows whose local address starts with the prefix from
     * tunLocalPrefixFor beat the rest. pickUid chooses within the winning group, non-positive UIDs
     * and this app's UID are dropped, and any read error gives -1.
     */
    private fun uidForRemote(table: String, ip: ByteArray, port: Int): Int {
        if (ip.size != 4 && ip.size != 16) return -1
        val hexRemote = remoteHexFor(ip, port, table)
        if (hexRemote.isEmpty()) return -1
        val remoteAddr = InetSocketAddress(InetAddress.getByAddress(ip), port)
        val protocol = if (table.startsWith("udp")) OsConstants.IPPROTO_UDP else OsConstants.IPPROTO_TCP

        return try {
            val ownerPref = ArrayList<Int>()
            val ownerAny = ArrayList<Int>()
            val procPref = ArrayList<Int>()
            val procAny = ArrayList<Int>()
            val tunLocalPrefix = tunLocalPrefixFor(table)
            File("/proc/net/$table").bufferedReader().useLines { lines ->
                for (line in lines.drop(1)) {
                    val cols = line.trim().split(Regex(""))
                    // Rows with fewer than eight columns are skipped; column 1 is the local
                    // address, column 2 the remote address and column 7 the UID.
                    if (cols.size <= 7 || !cols[2].equals(hexRemote, ignoreCase = true)) continue
                    val procUid = cols[7].toIntOrNull() ?: 0
                    val fromTun = cols[1].startsWith(tunLocalPrefix, ignoreCase = true)
                    val localAddr = parseProcAddr(cols[1])
                    val ownerUid = localAddr?.let { connectionOwnerUid(protocol, it, remoteAddr) } ?: -1
                    if (ownerUid > 0 && ownerUid != Process.myUid()) {
                        if (fromTun) ownerPref.add(ownerUid) else ownerAny.add(ownerUid)
                    }
                    if (procUid > 0 && procUid != Process.myUid()) {
                        if (fromTun) procPref.add(procUid) else procAny.add(procUid)
                    }
                }
            }
            val chosen = when {
                ownerPref.isNotEmpty() -> pickUid(ownerPref)
                ownerAny.isNotEmpty() -> pickUid(ownerAny)
                procPref.isNotEmpty() -> pickUid(procPref)
                else -> pickUid(procAny)
            }
            // ownerHits counts only results where some owner-based candidate existed.
            if (chosen > 0 && (ownerPref.isNotEmpty() || ownerAny.isNotEmpty())) {
                ownerHits.incrementAndGet()
            }
            chosen
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Accepts an address of 8 hex digits (IPv4) or 32 (IPv6) plus a hex port, so a port of "01BB"
     * gives 443; any other form returns null.
     */
    private fun parseProcAddr(hex: String): InetSocketAddress? {
        val parts = hex.split(*charArrayOf())
        if (parts.size != 2) return null
        val p = parts[1].toIntOrNull(16) ?: return null
        return try {
            val ipBytes = when (parts[0].length) {
                8 -> leDwordToBytes(parts[0])
                32 -> ipv6FromProcHex(parts[0])
                else -> return null
            }
            InetSocketAddress(InetAddress.getByAddress(ipBytes), p)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Works only from Android Q on. It returns -1 on older versions, without a context, or when
     * the platform reports no owner.
     */
    private fun connectionOwnerUid(
        protocol: Int,
        local: InetSocketAddress,
        remote: InetSocketAddress,
    ): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        val ctx = appCtx ?: return -1
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return -1
            val uid = cm.getConnectionOwnerUid(protocol, local, remote)
            if (uid > 0) uid else -1
        } catch (_: Exception) {
            -1
        }
    }

    private fun tunLocalPrefixFor(table: String): String =
        if (table.endsWith("6")) TUN_IPV6_LOCAL_PREFIX else TUN_IP

    /**
     * Builds the remote column text for the table, with IPv4 bytes passed in reverse order and
     * IPv6 encoded by ipv6ToProcHex, each followed by the port. An IPv4 address checked against a
     * v6 table has its own branch.
     */
    private fun remoteHexFor(ip: ByteArray, port: Int, table: String): String {
        val portHex = "".format(port)
        return when {
            ip.size == 4 && table.endsWith("6") -> {
                "".format(
                    ip[3].toInt() and 0xFF, ip[2].toInt() and 0xFF,
                    ip[1].toInt() and 0xFF, ip[0].toInt() and 0xFF, portHex,
                )
            }
            ip.size == 4 -> {
                "".format(
                    ip[3].toInt() and 0xFF, ip[2].toInt() and 0xFF,
                    ip[1].toInt() and 0xFF, ip[0].toInt() and 0xFF, portHex,
                )
            }
            ip.size == 16 -> ipv6ToProcHex(ip) + ":$portHex"
            else -> ""
        }
    }

    /**
     * Reads four hex byte pairs and reverses them, so "0100007F" becomes 127, 0, 0, 1.
     */
    private fun leDwordToBytes(raw: String): ByteArray {
        val b3 = raw.substring(6, 8).toInt(16).toByte()
        val b2 = raw.substring(4, 6).toInt(16).toByte()
        val b1 = raw.substring(2, 4).toInt(16).toByte()
        val b0 = raw.substring(0, 2).toInt(16).toByte()
        return byteArrayOf(b3, b2, b1, b0)
    }

    /**
     * Byte-reverses each of the four 8-digit words on its own, which inverts ipv6ToProcHex.
     */
    private fun ipv6FromProcHex(raw: String): ByteArray {
        val out = ByteArray(16)
        var o = 0
        for (i in 0 until 32 step 8) {
            val block = raw.substring(i, i + 8)
            System.arraycopy(leDwordToBytes(block), 0, out, o, 4)
            o += 4
        }
        return out
    }

    /**
     * Passes each 4-byte group to the formatter in reverse byte order, which is the per-word
     * layout that ipv6FromProcHex reads.
     */
    private fun ipv6ToProcHex(ip: ByteArray): String {
        val sb = StringBuilder(32)
        for (i in 0 until 16 step 4) {
            sb.append(
                "".format(
                    ip[i + 3].toInt() and 0xFF, ip[i + 2].toInt() and 0xFF,
                    ip[i + 1].toInt() and 0xFF, ip[i].toInt() and 0xFF,
                )
            )
        }
        return sb.toString()
    }

    /**
     * Opens a separate control connection to the lane and asks it for a UDP association. On a
     * reply of at least 10 bytes with status 0, bytes 8 and 9 give the port that datagrams go to,
     * so 0x27 0x10 means 10000. Each datagram received on localUdp is sent to that port from a
     * fresh socket.
     */
    private fun relayUdp(client: Socket, lanePort: Int) {
        var control: Socket? = null
        var localUdp: DatagramSocket? = null
        var dstPort = 0
        try {
            control = Socket()
            control.connect(InetSocketAddress(TUN_IP, lanePort), 2500)
            val cin = control.getInputStream()
            val cout = control.getOutputStream()
            if (!clientHandshake(cin, cout)) return
            cout.write(byteArrayOf())
            cout.flush()
            val rep = ByteArray(32)
            val n = cin.read(rep)
            if (n < 10 || rep[1].toInt() != 0) return
            dstPort = ((rep[8].toInt() and 0xFF) shl 8) or (rep[9].toInt() and 0xFF)
            val xrayUdp = InetSocketAddress(TUN_IP, dstPort)
            localUdp = DatagramSocket()
            val stop = AtomicBoolean(false)
            pool.execute {
                val buf = ByteArray(2048)
                while (!stop.get()) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        localUdp!!.receive(pkt)
                        DatagramSocket().use { out ->
                            out.send(DatagramPacket(pkt.data, pkt.length, xrayUdp))
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            // Blocks on one read of the client's TCP stream; a byte, end of stream or an error
            // ends the association.
            try { client.getInputStream().read() } catch (_: Exception) {}
            // The receiver task checks this flag only between receives; closing localUdp in
            // finally is what unblocks it.
            stop.set(true)
        } catch (_: Exception) {
        } finally {
            silentClose(control)
            runCatching { localUdp?.close() }
        }
    }

    /**
     * The candidate whose lane ranks highest wins: warpDns 4, warp 3, dnsVps 2, dnsDirect 1,
     * anything else 0. maxByOrNull keeps the first of equal ranks, so row order breaks ties, and
     * without a context the first candidate is taken.
     */
    private fun pickUid(found: List<Int>): Int {
        if (found.isEmpty()) return -1
        val ctx = appCtx ?: return found.first()
        val p = currentLanePorts()
        fun rank(uid: Int): Int = when (lanePortForUid(ctx, uid)) {
            p.warpDns -> 4
            p.warp -> 3
            p.dnsVps -> 2
            p.dnsDirect -> 1
            else -> 0
        }
        return found.maxByOrNull { rank(it) } ?: found.first()
    }

    /**
     * Copies on a pool thread until end of stream or an error, then flushes and counts down; it
     * closes neither stream.
     */
    private fun splice(input: InputStream, output: OutputStream, done: CountDownLatch) {
        pool.execute {
            try {
                input.copyTo(output)
            } catch (_: Exception) {
            } finally {
                runCatching { output.flush() }
                done.countDown()
            }
        }
    }

    /**
     * Returns the number of bytes read. This is less than buf.size when a read returns 0 or less,
     * and callers compare it with the length they expect.
     */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n <= 0) return off
            off += n
        }
        return off
    }

    private fun silentClose(c: Closeable?) {
        try { c?.close() } catch (_: Exception) {}
    }
}
