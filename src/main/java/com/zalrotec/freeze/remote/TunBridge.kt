/*
 * Decides once per process whether the TV TProxyService class can be loaded, and caches that
 * class. Each of the four tunnel calls then either calls the hev.sockstun TProxyService statically
 * or looks up a static method of the same name on the cached class by reflection and invokes it
 * with a null receiver. Errors are handled differently: getStats and loadLibrary swallow
 * reflection failures, while startService and stopService let them reach the caller.
 */
package com.zalrotec.freeze.remote

import android.util.Log

import hev.sockstun.TProxyService

import java.lang.reflect.InvocationTargetException

/**
 * Routes the tun2socks calls to the TV build's TProxyService when that class
 * is present, otherwise to hev.sockstun.TProxyService.
 */
object TunBridge {

    private const val TAG = "TunBridge"
    private const val TV_CLASS = "com.v2ray.ang.service.TProxyService"

    /**
     * Lazy, so the class lookup runs once. Catching Throwable also covers linkage errors, not only
     * ClassNotFoundException.
     */
    val isTv: Boolean by lazy {
        try {
            Class.forName(TV_CLASS)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * A null value here selects the hev path in every method below.
     */
    private val tvCls: Class<*>? by lazy {
        if (!isTv) null
        else try { Class.forName(TV_CLASS) } catch (_: Throwable) { null }
    }

    fun getStats(): LongArray? {
        val cls = tvCls
        if (cls == null) {
            return TProxyService.TProxyGetStats()
        }
        // A result that is not a LongArray, or any reflective failure, gives null, whereas the hev
        // path returns its result directly.
        return try { cls.getMethod("TProxyGetStats").invoke(null) as? LongArray }
        catch (_: Throwable) { null }
    }

    fun loadLibrary(): Boolean {
        val cls = tvCls
        if (cls == null) {
            return TProxyService.loadLibrary()
        }
        // A failed cast to Boolean is also caught, logged and reported as false.
        return try { cls.getMethod("loadLibrary").invoke(null) as Boolean }
        catch (t: Throwable) {
            Log.e(TAG, "TV loadLibrary failed", t)
            false
        }
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun startService(configPath: String, fd: Int) {
        val cls = tvCls
        if (cls == null) {
            TProxyService.TProxyStartService(configPath, fd)
            return
        }
        // Int::class.javaPrimitiveType matches a primitive int parameter. A lookup with the boxed
        // Integer type would throw NoSuchMethodException.
        cls.getMethod("TProxyStartService", String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, configPath, fd)
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun stopService() {
        val cls = tvCls
        if (cls == null) {
            TProxyService.TProxyStopService()
            return
        }
        cls.getMethod("TProxyStopService").invoke(null)
    }
}
