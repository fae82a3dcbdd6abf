package com.zalrotec.freeze

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Общий кэш иконок по package-name + async-loader.
 *
 * Singleton-кэш (LruCache) + ограниченный ThreadPool гарантируют, что:
 * (1) Повторный показ строки — синхронный LruCache hit, никакого IPC.
 * (2) Cache-miss уходит в фиксированный пул (3 потока) — UI-thread остаётся
 *     чистым независимо от числа видимых viewHolder'ов.
 * (3) Кэш переживает пересоздание Activity.
 *
 * View-holder'ы проверяют tag view, чтобы не показать иконку устаревшей
 * строки после переиспользования holder'а.
 */
object IconCache {

    // Метка сборки кэша иконок.
    const val LAG_BUILD = "APPS-PICKER-LAG-V2"

    // Бюджет памяти в КБ: 1/8 максимальной памяти процесса, в пределах 4–64 МБ.
    private val budgetKb: Int = (
        (Runtime.getRuntime().maxMemory() / 1024 / 8)
            .coerceIn(4 * 1024L, 64 * 1024L)
        ).toInt()

    /**
     * Entry sizes are in KiB to match budgetKb. For example, a 192×192 ARGB bitmap is 147456
     * bytes, which counts as 144 KiB.
     */
    private val cache = object : LruCache<String, Drawable>(budgetKb) {
        override fun sizeOf(key: String, d: Drawable): Int {
            val bmp: Bitmap? = (d as? BitmapDrawable)?.bitmap
            val bytes = bmp?.byteCount
                ?: (Math.max(1, d.intrinsicWidth) * Math.max(1, d.intrinsicHeight) * 4)
            // Размер в КБ, минимум 1, чтобы запись никогда не весила ноль.
            return Math.max(1, bytes / 1024)
        }
    }

    /**
     * Daemon threads do not keep the process alive. Three threads bound the concurrent
     * PackageManager calls.
     */
    private val decodePool: ExecutorService = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "icon-cache").apply { isDaemon = true }
    }

    private fun deliverMain(block: () -> Unit) {
        val mainLooper = Looper.getMainLooper()
        // Уже на main thread (или main looper недоступен) — вызываем сразу.
        if (mainLooper == null || Looper.myLooper() == mainLooper) {
            block()
        } else {
            Handler(mainLooper).post { block() }
        }
    }

    // Возвращает отдельный экземпляр drawable, чтобы два view с одной иконкой
    // pkg не делили мутабельное состояние (color-filter / alpha).
    private fun wrap(d: Drawable): Drawable =
        d.constantState?.newDrawable() ?: d

    /**
     * Быстрый путь для onBindViewHolder: вернуть иконку прямо сейчас, если
     * она уже в кэше, иначе null.
     */
    fun peek(pkg: String): Drawable? = cache.get(pkg)?.let(::wrap)

    /**
     * Синхронно возвращает иконку, загружая её через PackageManager при промахе
     * кэша. Не вызывать из main thread; null, если иконку получить не удалось.
     */
    fun get(pm: PackageManager, pkg: String): Drawable? {
        // The cache holds unwrapped drawables, and callers always receive a wrapped instance.
        cache.get(pkg)?.let { return it.let(::wrap) }
        val d = try {
            // Any exception returns null without caching, so a later call retries the lookup.
            pm.getApplicationIcon(pkg)
        } catch (_: Exception) { return null }
        // Two concurrent misses for one pkg may both load the icon. The later put replaces the
        // earlier one.
        cache.put(pkg, d)
        return d.let(::wrap)
    }

    /**
     * Загружает иконку в фоновом пуле и вызывает [onReady] на main thread.
     * При попадании в кэш загрузки не происходит. Колбэк получает null для pkg,
     * иконку которых PackageManager не вернул.
     */
    fun loadAsync(pm: PackageManager, pkg: String, onReady: (String, Drawable?) -> Unit) {
        // A cache hit still goes through deliverMain, so the callback always runs on the main
        // thread.
        peek(pkg)?.let { d ->
            deliverMain { onReady(pkg, d) }
            return
        }

        decodePool.execute {
            val d = get(pm, pkg)
            deliverMain { onReady(pkg, d) }
        }
    }

    /** Очищает кэш иконок. */
    fun clear() {
        // Only cached entries are dropped. Loads already queued still finish and refill the cache.
        cache.evictAll()
    }
}
