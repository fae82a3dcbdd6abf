/*
 * Opens HTTP(S) connections to a host's resolved IP address, IPv4 first, while keeping the
 * original hostname for the Host header, SNI and certificate checks. openIPv4 resolves the host
 * and passes the chosen literal to buildConnectionForLiteral. For HTTPS, that calls fixHttpsSNI,
 * which installs a verifier bound to the original name and wraps the socket factory in
 * IPv4SSLSocketFactory. The wrapped factory is the extra-CA factory when one exists, built once
 * from assets/extra_ca plus the system CAs after bind has stored a context. openIPv4WithRedirects
 * adds manual redirect handling, reopening every hop through openIPv4.
 */
package com.zalrotec.freeze

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object NetHelper {
    private const val TAG = "NetHelper"

    /**
     * Null until bind is called; while null, ensureExtraCaLoaded returns early without marking the
     * load as attempted, so a later call after bind still loads the assets.
     */
    @Volatile private var appCtx: Context? = null

    // Lazily build an SSLSocketFactory that includes every cert under
    // assets/extra_ca/.
    @Volatile private var extraCaFactory: SSLSocketFactory? = null
    /**
     * Becomes true only after one full pass inside the lock, whether or not any cert was found, so
     * the assets are scanned at most once per process.
     */
    @Volatile private var extraCaLoadAttempted: Boolean = false
    private val extraCaLock = Any()

    // Stash the application context so bundled extra-CA assets can be
    // found later without binding a context per call.
    fun bind(ctx: Context) { appCtx = ctx.applicationContext }

    // Public accessor for callers that build their own HttpsURLConnection
    // and want the same extra-CA-aware socket factory NetHelper itself
    // uses.
    fun extraCaSocketFactory(): SSLSocketFactory? {
        // Can still return null when no context is bound, no usable certs were found or building
        // the factory failed.
        ensureExtraCaLoaded()
        return extraCaFactory
    }

    // Installs the given CA certs at runtime and builds the extra-CA
    // socket factory from them.
    fun installExtraCaCerts(certs: List<X509Certificate>) {
        // An empty list leaves any factory built earlier in place.
        if (certs.isEmpty()) return
        try {
            // AndroidCAStore is read-only, so a store of our own holds the system's CAs beside the
            // bundled ones.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with null creates an empty in-memory store.
            ks.load(null)
            val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null keystore makes this factory use the platform's default trust store.
            system.init(null as KeyStore?)
            // Copies every system-accepted issuer under indexed aliases, so trusting the combined
            // store keeps the system CAs trusted too.
            system.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
                .forEachIndexed { i, c -> ks.setCertificateEntry("system_ca_$i", c) }
            // Distinct alias prefixes stop bundled certs from overwriting system entries with the
            // same index.
            certs.forEachIndexed { i, c -> ks.setCertificateEntry("extra_ca_$i", c) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(ks)
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, tmf.trustManagers, java.security.SecureRandom())
            // Published through the volatile field; HTTPS connections set up later by fixHttpsSNI
            // pick it up.
            extraCaFactory = sc.socketFactory
            Log.i(TAG, "Installed ${certs.size} extra CA cert(s)")
        } catch (e: Exception) {
            // On failure the factory is left as it was, and callers fall back to the connection's
            // own factory.
            Log.w(TAG, "installExtraCaCerts failed: ${e.message}")
        }
    }

    private fun ensureExtraCaLoaded() {
        // Fast path without locking; the second check inside the lock stops two threads that both
        // passed this one from loading twice.
        if (extraCaLoadAttempted) return
        val ctx = appCtx ?: return
        synchronized(extraCaLock) {
            if (extraCaLoadAttempted) return
            runCatching {
                val cf = CertificateFactory.getInstance("X.509")
                val certExtensions = setOf("cer", "crt", "pem")
                // A missing folder gives an empty list, so installExtraCaCerts returns at once.
                val names = ctx.assets.list("extra_ca") ?: emptyArray()
                val certs = names
                    .filter { it.substringAfterLast('.', "").lowercase() in certExtensions }
                    .flatMap { name ->
                        runCatching {
                            // One file may hold several certificates, as in a PEM bundle; a file
                            // that fails to parse is logged and adds nothing instead of aborting
                            // the whole load.
                            ctx.assets.open("extra_ca/$name").use { stream ->
                                cf.generateCertificates(stream).map { it as X509Certificate }
                            }
                        }.onFailure { error ->
                            Log.w(TAG, "extra_ca/$name ignored: ${error.javaClass.simpleName}")
                        }.getOrDefault(emptyList())
                    }
                installExtraCaCerts(certs)
            }.onFailure { Log.w(TAG, "extra_ca load: ${it.message}") }
            // Sits outside runCatching, so a thrown failure still marks the attempt as done.
            extraCaLoadAttempted = true
        }
    }

    // Open an HTTP/HTTPS connection to the first resolved IPv4 address,
    // falling back to IPv6 and then to the default connection.
    fun openIPv4(urlStr: String): HttpURLConnection {
        val url = URL(urlStr)
        val host = url.host

        // A literal IP needs no rewriting, since the default connection already targets that
        // address.
        if (isNumericIp(host)) return url.openConnection() as HttpURLConnection

        // A DNS failure gives an empty list, which falls through to the default connection at the
        // end.
        val addrs = try {
            InetAddress.getAllByName(host).toList()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "DNS resolve failed for $host: ${e.message}"); emptyList()
        }

        // Only the first IPv4 result is used; no other address is tried if this one fails to
        // connect.
        val v4 = addrs.filterIsInstance<Inet4Address>().firstOrNull()
        if (v4 != null) {
            android.util.Log.d(TAG, "Resolved $host → ${v4.hostAddress} (v4)")
            return buildConnectionForLiteral(url, host, v4.hostAddress ?: host, wrapV6 = false)
        }

        val v6 = addrs.filterIsInstance<Inet6Address>().firstOrNull()
        if (v6 != null) {
            val v6Addr = v6.hostAddress ?: return url.openConnection() as HttpURLConnection
            // A zone suffix is not valid in a URL host, so "fe80::1%wlan0" becomes "fe80::1".
            val clean = v6Addr.substringBefore('%') // strip zone-id
            android.util.Log.d(TAG, "Resolved $host → $clean (v6)")
            return buildConnectionForLiteral(url, host, clean, wrapV6 = true)
        }

        android.util.Log.d(TAG, "No A/AAAA for $host, using default")
        return url.openConnection() as HttpURLConnection
    }

    /**
     * True for dotted-quad IPv4 and, when the host contains a colon, for numeric IPv6, with or
     * without surrounding brackets.
     */
    private fun isNumericIp(host: String): Boolean {
        if (host.isEmpty()) return false
        // Strip [ ] in case a caller hands us a host with brackets already
        // wrapped.
        val stripped = if (host.startsWith("[") && host.endsWith("]"))
            host.substring(1, host.length - 1) else host
        // IPv4: simple dotted quad with each octet 0-255.
        val v4 = Regex("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$")
        if (v4.matches(stripped)) return true
        // IPv6: Android's [InetAddresses.isNumericAddress] on API 29+,
        // InetAddress.getByName + Inet6Address check on older runtimes.
        if (host.contains(':')) {
            return try {
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    android.net.InetAddresses.isNumericAddress(stripped)
                } else {
                    InetAddress.getByName(stripped) is Inet6Address
                }
            } catch (e: Exception) { false }
        }
        return false
    }

    private fun buildConnectionForLiteral(
        url: URL,
        originalHost: String,
        ipLiteral: String,
        wrapV6: Boolean,
    ): HttpURLConnection {
        val port = if (url.port != -1) url.port
                   else if (url.protocol == "https") 443 else 80
        // An IPv6 literal must be bracketed inside a URL authority.
        val authorityHost = if (wrapV6) "[$ipLiteral]" else ipLiteral
        val ipUrl = URL(url.protocol, authorityHost, port, url.file)
        val conn = ipUrl.openConnection() as HttpURLConnection
        // The server sees the original name, so virtual hosting still works when the URL carries
        // only an IP.
        conn.setRequestProperty("Host", originalHost)
        // Plain HTTP needs only the Host header; HTTPS also needs SNI and the hostname check done
        // against the original name.
        if (conn is HttpsURLConnection) fixHttpsSNI(conn, originalHost)
        return conn
    }

    // openIPv4 uses the resolved IP as URL host, so redirects are followed
    // manually, each hop on a fresh connection so DNS is re-resolved for
    // every host.
    fun openIPv4WithRedirects(urlStr: String, maxRedirects: Int = 5): HttpURLConnection {
        var currentUrl = urlStr
        repeat(maxRedirects) {
            val conn = openIPv4(currentUrl)
            // Redirects are handled by this loop, so each hop is resolved again through openIPv4.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            // Reading the response code performs the connect and the request, so the timeouts have
            // to be set before it.
            val code = conn.responseCode
            // Any non-3xx code, errors included, is returned to the caller with the connection
            // still open.
            if (code !in 300..399) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            currentUrl = location?.let { if (it.startsWith("http")) it else URL(URL(currentUrl), it).toString() }
                ?: throw Exception("Redirect without Location")
            android.util.Log.d(TAG, "Redirect #${it+1} → $currentUrl")
        }
        // Reached when all maxRedirects requests were redirects; with the default of 5, a fifth
        // consecutive 3xx ends here.
        throw Exception("Too many redirects ($maxRedirects)")
    }

    private fun fixHttpsSNI(conn: HttpsURLConnection, originalHost: String) {
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        // The URL host is an IP, so the default check would compare the certificate with the IP;
        // this compares it with originalHost instead.
        conn.hostnameVerifier = HostnameVerifier { _, session ->
            // Delegate to the default verifier but with the original hostname
            defaultVerifier.verify(originalHost, session)
        }
        // Force SNI to the original host, preferring the extra-CA factory
        // when one has been loaded.
        val defaultSf = extraCaSocketFactory() ?: conn.sslSocketFactory
        // Each connection gets its own wrapper, because each carries its own SNI name.
        conn.sslSocketFactory = IPv4SSLSocketFactory(defaultSf, originalHost)
    }

    // Same as openIPv4: HTTPS connections are checked against the system's
    // and the bundled CAs and the original hostname (fixHttpsSNI).
    fun openIPv4TrustAll(urlStr: String): HttpURLConnection = openIPv4(urlStr)

    // Same as openIPv4WithRedirects, since openIPv4TrustAll is openIPv4.
    fun openIPv4WithRedirectsTrustAll(urlStr: String, maxRedirects: Int = 5): HttpURLConnection =
        openIPv4WithRedirects(urlStr, maxRedirects)

    // Delegating factory that sets the SNI server name to the original
    // host on every socket it creates, so a connection to an IP literal
    // still presents the hostname the certificate was issued for.
    private class IPv4SSLSocketFactory(
        private val delegate: SSLSocketFactory,
        private val sniHost: String,
    ) : SSLSocketFactory() {
        // Cipher suite queries pass straight through to the delegate.
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
            // In the layered-socket case the delegate receives sniHost in place of the passed
            // host.
            val socket = delegate.createSocket(s, sniHost, port, autoClose) as SSLSocket
            setSNI(socket); return socket
        }
        override fun createSocket(host: String?, port: Int): Socket {
            val socket = delegate.createSocket(host, port) as SSLSocket
            setSNI(socket); return socket
        }
        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
            val socket = delegate.createSocket(host, port, localHost, localPort) as SSLSocket
            setSNI(socket); return socket
        }
        override fun createSocket(host: InetAddress?, port: Int): Socket {
            val socket = delegate.createSocket(host, port) as SSLSocket
            setSNI(socket); return socket
        }
        override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
            val socket = delegate.createSocket(address, port, localAddress, localPort) as SSLSocket
            setSNI(socket); return socket
        }
        // Failures are logged and ignored, leaving the socket's default server names in place.
        private fun setSNI(socket: SSLSocket) {
            try {
                val params = socket.sslParameters
                // Replaces any existing server names with the single original host.
                params.serverNames = listOf<SNIServerName>(SNIHostName(sniHost))
                socket.sslParameters = params
            } catch (e: Exception) {
                android.util.Log.w(TAG, "SNI set failed: ${e.message}")
            }
        }
    }
}
