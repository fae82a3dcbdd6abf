/*
 * Draws an animated wireframe emblem: a rotating latitude/longitude sphere, a 4D hypercube and an
 * icosahedron fade into one another over time, while particles rise through the view and nearby
 * ones are joined by a capped mesh. A separate login style draws a hypercube with distinct inner
 * and outer cells, a rotating octahedron and its own particles. A Choreographer callback only
 * invalidates the view and reposts itself; onDraw advances the time counter t, so all motion is
 * counted per frame. The tint is read from colorRef[0] each frame and eased toward; a change of
 * tint starts a flash or dim overlay. Boost visuals follow the flags read from VpnUiPulse, and
 * gradient shaders are cached in fields that onSizeChanged clears.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * colorRef is read at index 0 on every frame, so a caller can recolour the view by writing into
 * that array with no other call. centerYFrac is a fraction of the view height and radiusFrac a
 * fraction of the smaller side. particleCount particles are created again on each size change. Any
 * style other than STYLE_LOGIN takes the main drawing path.
 */
class GlobeAnimView(
    ctx: Context,
    private val colorRef: IntArray,
    private val centerYFrac: Float = 0.35f,
    private val radiusFrac: Float = 0.28f,
    private val particleCount: Int = 30,
    private val style: Int = STYLE_MAIN,
) : View(ctx) {

    companion object {
        const val ANIM_BUILD = "20260815-TESSERACT-POS-V5|APK-TESSERACT-BYPASS-BOOST-V1"
        const val BOOST_BUILD = "APK-TESSERACT-BYPASS-BOOST-V1"
        const val MAIN_CENTER_Y_FRAC = 0.72f
        const val LOGIN_CENTER_Y_FRAC = 0.75f
        /**
         * Every style check compares with STYLE_LOGIN only, so this value and any other non-login
         * value select the same main path.
         */
        const val STYLE_MAIN = 0
        /** Tesserakt stils (login). */
        const val STYLE_LOGIN = 1
        const val LOGIN_STYLE_BUILD = "LOGIN-TESSERA-V1"

        // Max mesh links per particle
        private const val MESH_K = 4

        /**
         * RadialGradient rejects a radius that is not positive, so NaN, infinite and sub-pixel
         * radii all become 1; for example 0.3 becomes 1 and 250.5 stays 250.5.
         */
        private fun clampRadius(r: Float): Float {
            val rr = r
            return when {
                rr.isNaN() -> 1f
                rr.isInfinite() -> 1f
                rr < 1f -> 1f
                else -> rr
            }
        }

        /**
         * With positions left null the colours are spaced evenly from centre to edge; CLAMP
         * repeats the edge colour beyond the radius, so a circle drawn larger than the radius
         * shows the edge colour in the outer band.
         */
        private fun safeRadial(
            cx: Float,
            cy: Float,
            radius: Float,
            colors: IntArray,
            positions: FloatArray? = null,
        ): RadialGradient = RadialGradient(
            cx,
            cy,
            clampRadius(radius),
            colors,
            positions,
            Shader.TileMode.CLAMP,
        )

        /**
         * Gives the weight of one shape at morph phase pos, where pos and peak lie in [0, 1). The
         * result is 1 at the peak, falls to 0 once the wrapped distance reaches 0.25, and is the
         * mean of a cosine lobe and a linear ramp. Example: a distance of 0.1 gives cos(0.25π)·0.5
         * ≈ 0.354 plus 0.6·0.5 = 0.3, about 0.654.
         */
        private fun wt(pos: Float, peak: Float): Float {
            var d = abs(pos - peak)
            // Phase is circular, so pos 0.95 is 0.05 from a peak at 0, not 0.95.
            if (d > 0.5f) d = 1f - d
            // The cosine lobe reaches zero at d = 0.2 and the ramp at d = 0.25, so midway between
            // the peaks at 0.33 and 0.67 both shapes still show with a weight of about 0.31.
            val s = (maxOf(0f, cos(PI.toFloat() * d * 2.5f)) * 0.5f +
                maxOf(0f, 1f - 4f * d) * 0.5f).coerceIn(0f, 1f)
            return s
        }
    }

    /**
     * Frame counter added to once per onDraw: by 1 on the main style, by less during login or
     * boost. Every angle, pulse and morph phase is a multiple of it.
     */
    private var t = 0f
    private var w = 0
    private var h = 0
    /**
     * Eased tint that moves 8% of the way toward colorRef[0] per frame; 0 is taken to mean it has
     * not been set yet.
     */
    private var curColor = 0
    /**
     * Target seen on the previous main frame, used to detect a change of tint; 0 means none has
     * been seen yet, so the first frame never starts a flash or dim.
     */
    private var lastColor = 0
    /**
     * flashT and dimT count down the frames left for each overlay in drawFlashDim; a trigger only
     * resets the count, it does not stack.
     */
    private var flashT = 0
    private var dimT = 0
    private var animRunning = false

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Fixed palette for the boost glow, aurora sweep, node and spark colours.
     */
    private val boostCyan = Color.parseColor("#67AFA9")
    private val boostMagenta = Color.parseColor("#8E7BAE")
    private val boostGold = Color.parseColor("#D4C09A")
    private val boostViolet = Color.parseColor("#6E7FB2")
    private val boostHot = Color.parseColor("#E7EBF2")
    /**
     * Reused each frame to rotate, scale and shift the aurora sweep, so no matrix is allocated
     * while drawing.
     */
    private val shaderMatrix = Matrix()
    /**
     * The aurora shader is cached by centre only; its motion comes from the matrix, so a change of
     * radius or energy does not rebuild it.
     */
    private var auroraShader: SweepGradient? = null
    /**
     * NaN never compares equal, so the first cache check always fails and builds the shader.
     */
    private var auroraCx = Float.NaN
    private var auroraCy = Float.NaN

    /**
     * Screen X/Y, a depth value and a size factor for the 16 hypercube vertices, filled by
     * updateBoostProjection and read by drawBoostTesseractOverlay in the same frame.
     */
    private val boostProjX = FloatArray(16)
    private val boostProjY = FloatArray(16)
    private val boostProjDepth = FloatArray(16)
    private val boostProjScale = FloatArray(16)
    /**
     * Blended 4D coordinates of each vertex before rotation, written by updateBoostProjection.
     */
    private val morphX = FloatArray(16)
    private val morphY = FloatArray(16)
    private val morphZ = FloatArray(16)
    private val morphW = FloatArray(16)
    private val boostSparkPos = FloatArray(2)
    /**
     * Scratch vectors shared by the projection helpers. The rotate and project helpers write into
     * a separate out array, so callers must never pass the input array as the output.
     */
    private val rot4a = FloatArray(4)
    private val rot4b = FloatArray(4)
    private val rot3a = FloatArray(3)
    private val rot3b = FloatArray(3)
    private val projA = FloatArray(2)
    private val projB = FloatArray(2)
    private val screenA = FloatArray(2)
    private val screenB = FloatArray(2)
    /**
     * Cache for the main glow. It is rebuilt only when centre, radius or tint differ from the
     * values stored beside it.
     */
    private var glowShader: RadialGradient? = null
    private var glowCx = Float.NaN
    private var glowCy = Float.NaN
    private var glowRadius = Float.NaN
    private var glowColor = 0
    /**
     * Index 1 is never written, so the main glow always fades to fully transparent at its edge.
     */
    private val glowColors = intArrayOf(0, 0)
    private var boostGlowShader: RadialGradient? = null
    private var boostGlowCx = Float.NaN
    private var boostGlowCy = Float.NaN
    private var boostGlowRadius = Float.NaN
    private var boostGlowKey = 0
    /**
     * Only the first two entries are written; the last stays 0, so the gradient ends transparent.
     * boostBdColors and loginGlowColors work the same way.
     */
    private val boostGlowColors = intArrayOf(0, 0, 0)
    private val boostGlowPos = floatArrayOf(0f, 0.46f, 1f)
    private var boostBackdropShader: RadialGradient? = null
    private var boostBdCx = Float.NaN
    private var boostBdCy = Float.NaN
    private var boostBdRadius = Float.NaN
    private var boostBdKey = 0
    private val boostBdColors = intArrayOf(0, 0, 0)
    private val boostBdPos = floatArrayOf(0f, 0.42f, 1f)
    private var loginGlowShader: RadialGradient? = null
    private var loginGlowCx = Float.NaN
    private var loginGlowCy = Float.NaN
    private var loginGlowRadius = Float.NaN
    private var loginGlowKey = 0
    private val loginGlowColors = intArrayOf(0, 0, 0)
    private val loginGlowPos = floatArrayOf(0f, 0.42f, 1f)
    private var flashShader: RadialGradient? = null
    private var flashCx = Float.NaN
    private var flashCy = Float.NaN
    private var flashRadius = Float.NaN
    private var flashColor = 0
    /**
     * The second entry stays 0, so the flash fades from its tinted centre to transparent.
     */
    private val flashColors = intArrayOf(0, 0)
    private var dimShader: RadialGradient? = null
    private var dimCx = Float.NaN
    private var dimCy = Float.NaN
    private var dimRadius = Float.NaN
    /**
     * -1 lies outside the 0..255 alpha range, so it never matches a real alpha before the first
     * build.
     */
    private var dimOuterA = -1
    /**
     * Index 0 stays transparent, so the dim overlay leaves the centre clear and darkens only
     * toward its edge.
     */
    private val dimColors = intArrayOf(0, 0)

    /**
     * Per-particle scratch list for drawCappedMesh: squared distances kept in ascending order,
     * with the matching particle indices.
     */
    private val meshNearDist = FloatArray(MESH_K)
    private val meshNearIdx = IntArray(MESH_K)

    /**
     * Choreographer.getInstance belongs to the calling thread's Looper, so the view must be built
     * on a thread that has one, normally the UI thread.
     */
    private val choreographer = Choreographer.getInstance()
    /**
     * The callback only calls invalidate; the drawing and the advance of t happen in onDraw. Each
     * repost waits getFrameDelayMs and then the next vsync, so frames come at most about every 28
     * ms, or every 40 ms on the login style.
     */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!animRunning) return
            invalidate()
            // The chain stops once stopAnim has cleared the flag, because a callback that is
            // already posted returns without reposting.
            if (animRunning) choreographer.postFrameCallbackDelayed(this, getFrameDelayMs())
        }
    }

    // 4D
    private val TV = Array(16) { i ->
        floatArrayOf(
            if (i and 1 != 0) 1f else -1f,
            if (i and 2 != 0) 1f else -1f,
            if (i and 4 != 0) 1f else -1f,
            if (i and 8 != 0) 1f else -1f,
        )
    }
    /**
     * Joins every pair of hypercube vertices whose coordinates differ in exactly one axis, which
     * is the same as their indices differing in one bit: 16 vertices with 4 neighbours each give
     * 32 edges. An edge whose bit 8 (the w axis) differs links the w = −1 cell to the w = +1 cell.
     */
    private val TE: Array<IntArray> = run {
        val list = mutableListOf<IntArray>()
        for (i in 0 until 16) for (j in i + 1 until 16) {
            // Counts the axes on which vertices i and j differ; only a count of 1 is an edge.
            var d = 0; for (k in 0 until 4) if (TV[i][k] != TV[j][k]) d++
            if (d == 1) list.add(intArrayOf(i, j))
        }
        list.toTypedArray()
    }
    /**
     * Rotates in the XW plane by angle a and in the YZ plane by angle b at once. out must be a
     * different array from v, because out[0] is written before v[0] is read again for out[3].
     */
    private fun rot4dInto(v: FloatArray, a: Float, b: Float, out: FloatArray) {
        val ca = cos(a); val sa = sin(a)
        val cb = cos(b); val sb = sin(b)
        out[0] = v[0]*ca - v[3]*sa
        out[1] = v[1]*cb - v[2]*sb
        out[2] = v[1]*sb + v[2]*cb
        out[3] = v[0]*sa + v[3]*ca
    }
    /**
     * Perspective divide on w, then z is dropped. After the XW rotation |w| ≤ √2, so d stays
     * within about 3.08..3.92 and cannot reach zero. Example: the unrotated vertex (1,1,1,1) gives
     * d = 3.2 and a screen x of sc/3.2.
     */
    private fun proj4to2Into(v: FloatArray, sc: Float, out: FloatArray) {
        val d = 3.5f - v[3] * 0.3f
        out[0] = v[0] / d * sc; out[1] = v[1] / d * sc
    }
    // 3D
    private val phi = (1f + sqrt(5f)) / 2f
    /**
     * Twelve points made from the coordinate pattern (0, ±1, ±phi) and its cyclic shifts; each has
     * length √(1+phi²) ≈ 1.902, so drawGlobe divides by that length to put them on the unit
     * sphere.
     */
    private val IV = arrayOf(
        floatArrayOf(-1f, phi, 0f), floatArrayOf(1f, phi, 0f),
        floatArrayOf(-1f, -phi, 0f), floatArrayOf(1f, -phi, 0f),
        floatArrayOf(0f, -1f, phi), floatArrayOf(0f, 1f, phi),
        floatArrayOf(0f, -1f, -phi), floatArrayOf(0f, 1f, -phi),
        floatArrayOf(phi, 0f, -1f), floatArrayOf(phi, 0f, 1f),
        floatArrayOf(-phi, 0f, -1f), floatArrayOf(-phi, 0f, 1f),
    )
    /**
     * Pairs of IV indices drawn as icosahedron edges.
     */
    private val IE = arrayOf(
        intArrayOf(0,11),intArrayOf(0,5),intArrayOf(0,1),intArrayOf(0,7),intArrayOf(0,10),
        intArrayOf(1,5),intArrayOf(5,11),intArrayOf(11,10),intArrayOf(10,7),intArrayOf(7,1),
        intArrayOf(3,9),intArrayOf(3,4),intArrayOf(3,2),intArrayOf(3,6),intArrayOf(3,8),
        intArrayOf(4,9),intArrayOf(2,4),intArrayOf(11,2),intArrayOf(6,10),intArrayOf(8,7),
        intArrayOf(9,8),intArrayOf(1,9),intArrayOf(5,4),intArrayOf(6,2),intArrayOf(8,6),
    )
    /**
     * Same perspective as proj4to2Into but on z. For unit vectors d stays in 2.7..3.3; at z = 0 a
     * point at x = 1 lands at sc/3.
     */
    private fun proj3to2Into(v: FloatArray, sc: Float, out: FloatArray) {
        val d = 3f - v[2] * 0.3f
        out[0] = v[0] / d * sc; out[1] = v[1] / d * sc
    }
    /**
     * Unit sphere points and the index pairs joining them, both filled once in init and never
     * changed after.
     */
    private val SP = mutableListOf<FloatArray>()
    private val SE = mutableListOf<IntArray>()

    // Login colours and octahedron
    private val loginCyan = Color.parseColor("#22D3EE")
    private val loginMagenta = Color.parseColor("#E879F9")
    private val loginViolet = Color.parseColor("#818CF8")
    private val loginPink = Color.parseColor("#F472B6")
    /**
     * Six unit points on the ± axes; loginOctaE joins every pair except opposite ones (0–1, 2–3,
     * 4–5), giving 12 edges.
     */
    private val loginOcta = arrayOf(
        floatArrayOf(1f, 0f, 0f), floatArrayOf(-1f, 0f, 0f),
        floatArrayOf(0f, 1f, 0f), floatArrayOf(0f, -1f, 0f),
        floatArrayOf(0f, 0f, 1f), floatArrayOf(0f, 0f, -1f),
    )
    private val loginOctaE = arrayOf(
        intArrayOf(0, 2), intArrayOf(0, 3), intArrayOf(0, 4), intArrayOf(0, 5),
        intArrayOf(1, 2), intArrayOf(1, 3), intArrayOf(1, 4), intArrayOf(1, 5),
        intArrayOf(2, 4), intArrayOf(2, 5), intArrayOf(3, 4), intArrayOf(3, 5),
    )

    // Particles: [x, y, speed, size, fade, phase]
    private val pts = mutableListOf<FloatArray>()
    private val rng = Random()

    /**
     * Builds the sphere grid: latitudes from −80° to 80° in steps of 180/7 = 25 (seven rows: −80,
     * −55, −30, −5, 20, 45, 70) and 15 longitudes per row, for 105 points.
     */
    init {
        // Sphere surface points
        val la_steps = 7; val lo_steps = 14
        val lons = 0 until 360 step (360/lo_steps)
        // The latitude range is re-stepped for each row, but the longitude range lons is shared,
        // so every row has the same perLow count and index layout.
        for (la in -80..80 step (180/la_steps)) for (lo in lons) {
            val rl=la*PI.toFloat()/180f; val ol=lo*PI.toFloat()/180f
            // z = sin(latitude), so rows are rings around the z axis; x and y carry the longitude.
            SP.add(floatArrayOf(cos(rl)*cos(ol), cos(rl)*sin(ol), sin(rl)))
        }
        // 360/14 rounds down to 25°, so a row holds 15 points, not 14.
        val perRow = lons.count()
        val rows = SP.size / perRow
        // Point i sits at row la and column lo, so i + 1 is the next longitude and i + perRow the
        // same longitude one row up.
        for (la in 0 until rows) for (lo in 0 until perRow) {
            val i=la*perRow+lo
            // Links within a row stop at the last column, so the point at 350° is not joined back
            // to the one at 0°.
            if (lo<perRow-1) SE.add(intArrayOf(i,i+1))
            // Links to the next row skip the top row; the size check keeps i + perRow inside SP.
            if (la<rows-1 && i+perRow<SP.size) SE.add(intArrayOf(i,i+perRow))
        }
        // Puts the view on a software layer, so all drawing here runs on the CPU.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Pads left, right and bottom by the navigation bar and cutout insets, leaving the top at
        // 0. paddingBottom then limits how low the centre can sit in onDraw and attachCenterY. The
        // insets are returned as they came, not consumed.
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val n = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout(),
            )
            // The top padding is set to 0 whatever the insets say.
            v.setPadding(n.left, 0, n.right, n.bottom)
            insets
        }
    }

    /**
     * Login frames are spaced 40 ms apart, main frames 28 ms, so the same t step moves the login
     * style more slowly in real time.
     */
    private fun getFrameDelayMs(): Long = if (style == STYLE_LOGIN) 40L else 28L

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for insets again so the padding listener runs with the current bars before the
        // first drawn frame.
        ViewCompat.requestApplyInsets(this)
        startAnimIfNeeded()
    }

    override fun onDetachedFromWindow() {
        // Removes the callback before the view detaches so no queued frame invalidates a detached
        // view.
        stopAnim()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) startAnimIfNeeded() else stopAnim()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) startAnimIfNeeded() else stopAnim()
    }

    private fun startAnimIfNeeded() {
        if (animRunning) return
        // Starting needs the view attached and both its own and its window's visibility VISIBLE;
        // the running flag stops a second callback being posted.
        if (!isAttachedToWindow || visibility != VISIBLE || windowVisibility != VISIBLE) return
        animRunning = true
        choreographer.postFrameCallback(frameCallback)
    }

    private fun stopAnim() {
        if (!animRunning) return
        animRunning = false
        choreographer.removeFrameCallback(frameCallback)
    }

    /**
     * Public triggers for the overlays in drawFlashDim: the flash lasts 52 drawn frames and the
     * dim 48. A call during a running overlay restarts it from full.
     */
    fun triggerFlash() { flashT = 52 }
    fun triggerDim() { dimT = 48 }

    /**
     * Particle positions are absolute pixels, so all particles are created again across the whole
     * new area (init = true) instead of being rescaled. Each cached shader is dropped so the next
     * frame rebuilds it for the new geometry.
     */
    override fun onSizeChanged(newW: Int, newH: Int, oldW: Int, oldH: Int) {
        w = newW; h = newH
        pts.clear()
        repeat(particleCount) { pts.add(spawnPt(true)) }
        glowShader = null
        boostGlowShader = null
        boostBackdropShader = null
        loginGlowShader = null
        flashShader = null
        dimShader = null
        auroraShader = null
    }

    /**
     * Blends RGB only and always returns an opaque colour; the alpha of both inputs is ignored.
     * With f = 0.08, mix(100, 110) = 100.8, rounded up to 101, and mix(110, 100) = 109.2, cut down
     * to 109, so repeated easing always ends exactly on the target.
     */
    private fun lerpColor(a: Int, b: Int, f: Float): Int {
        // A rising channel rounds up (truncation would stop it short of b); a falling one truncates down.
        fun mix(x: Int, y: Int): Int = (x + (y - x) * f).let { if (y > x) ceil(it) else it }.toInt().coerceIn(0, 255)
        val r = mix(Color.red(a), Color.red(b))
        val g = mix(Color.green(a), Color.green(b))
        val bl = mix(Color.blue(a), Color.blue(b))
        // Color.rgb sets alpha to 255, so callers who want transparency apply it after this.
        return Color.rgb(r, g, bl)
    }

    /**
     * Returns the cached glow when all four inputs match; otherwise it builds a new gradient from
     * the tint at a fixed alpha of 0x55 at the centre down to transparent at the edge.
     */
    private fun ensureMainGlow(cx: Float, cy: Float, radius: Float, col: Int): RadialGradient {
        val current = glowShader
        if (current != null &&
            glowCx == cx && glowCy == cy && glowRadius == radius && glowColor == col
        ) return current
        // Keeps the tint's RGB and replaces its alpha with 0x55.
        glowColors[0] = (col and 0xFFFFFF) or 0x55000000
        glowShader = safeRadial(cx, cy, radius, glowColors)
        glowCx = cx; glowCy = cy; glowRadius = radius; glowColor = col
        return glowShader!!
    }

    /**
     * The colours here never change, so the constant key only follows the same cache-check pattern
     * as the other builders; geometry alone decides a rebuild.
     */
    private fun ensureBoostSteadyGlow(cx: Float, cy: Float, radius: Float): RadialGradient {
        val key = 1
        val current = boostGlowShader
        if (current == null || boostGlowCx != cx || boostGlowCy != cy ||
            boostGlowRadius != radius || boostGlowKey != key
        ) {
            boostGlowColors[0] = withAlpha(boostCyan, 0.07f)
            boostGlowColors[1] = withAlpha(boostViolet, 0.04f)
            boostGlowShader = safeRadial(cx, cy, radius, boostGlowColors, boostGlowPos)
            boostGlowCx = cx; boostGlowCy = cy; boostGlowRadius = radius; boostGlowKey = key
        }
        return boostGlowShader!!
    }

    /**
     * Backdrop gradient cache; both colours are folded into one Int key with a shift, so swapping
     * c0 and c1 yields a different key.
     */
    private fun ensureBoostBackdrop(cx: Float, cy: Float, radius: Float, c0: Int, c1: Int): RadialGradient {
        // Same key scheme as ensureLoginGlow: c0 XOR (c1 shifted left by one bit).
        val key = c0 xor (c1 shl 1)
        val current = boostBackdropShader
        if (current == null || boostBdCx != cx || boostBdCy != cy ||
            boostBdRadius != radius || boostBdKey != key
        ) {
            boostBdColors[0] = c0
            boostBdColors[1] = c1
            boostBackdropShader = safeRadial(cx, cy, radius, boostBdColors, boostBdPos)
            boostBdCx = cx; boostBdCy = cy; boostBdRadius = radius; boostBdKey = key
        }
        return boostBackdropShader!!
    }

    private fun ensureLoginGlow(cx: Float, cy: Float, radius: Float, c0: Int, c1: Int): RadialGradient {
        val key = c0 xor (c1 shl 1)
        val current = loginGlowShader
        if (current == null || loginGlowCx != cx || loginGlowCy != cy ||
            loginGlowRadius != radius || loginGlowKey != key
        ) {
            loginGlowColors[0] = c0
            loginGlowColors[1] = c1
            loginGlowShader = safeRadial(cx, cy, radius, loginGlowColors, loginGlowPos)
            loginGlowCx = cx; loginGlowCy = cy; loginGlowRadius = radius; loginGlowKey = key
        }
        return loginGlowShader!!
    }

    private fun ensureFlashShader(cx: Float, cy: Float, radius: Float, col: Int): RadialGradient {
        val current = flashShader
        if (current != null &&
            flashCx == cx && flashCy == cy && flashRadius == radius && flashColor == col
        ) return current
        // The centre gets alpha 0x60 with the tint's RGB; the edge entry stays transparent.
        flashColors[0] = (col and 0xFFFFFF) or 0x60000000
        flashShader = safeRadial(cx, cy, radius, flashColors)
        flashCx = cx; flashCy = cy; flashRadius = radius; flashColor = col
        return flashShader!!
    }

    /**
     * Rebuilt whenever the outer darkness changes, which happens on most dim frames because outerA
     * rises as dimT counts down.
     */
    private fun ensureDimShader(cx: Float, cy: Float, radius: Float, outerA: Int): RadialGradient {
        val current = dimShader
        if (current == null || dimCx != cx || dimCy != cy || dimRadius != radius || dimOuterA != outerA) {
            // Only the edge colour is set: black at alpha outerA.
            dimColors[1] = Color.argb(outerA, 0, 0, 0)
            dimShader = safeRadial(cx, cy, radius, dimColors)
            dimCx = cx; dimCy = cy; dimRadius = radius; dimOuterA = outerA
        }
        return dimShader!!
    }

    /**
     * For each particle, keeps up to MESH_K nearest others closer than maxDistSq, then draws a
     * line to each kept one with a higher index. A pair is thus drawn only when the lower-indexed
     * particle keeps the higher one, and never twice. Alpha is the smaller fade of the two ×
     * alphaScale × (1 − d/maxDistSq), capped at alphaCap; for example, fades of 1, alphaScale 0.08
     * and d at a quarter of the limit give 255·0.08·0.75 ≈ 15. Stroke width comes from the caller.
     */
    private fun drawCappedMesh(
        c: Canvas,
        maxDistSq: Float,
        colorForPair: (Int, Int) -> Int,
        alphaScale: Float,
        alphaCap: Int,
    ) {
        val n = pts.size
        if (n < 2 || maxDistSq <= 0f) return
        for (i in 0 until n) {
            for (k in 0 until MESH_K) {
                // Filling empty slots with the limit itself means any accepted distance, which is
                // always below the limit, wins an empty slot; index −1 marks a slot as empty.
                meshNearDist[k] = maxDistSq
                meshNearIdx[k] = -1
            }
            val pi = pts[i]
            for (j in 0 until n) {
                if (j == i) continue
                val dx = pi[0] - pts[j][0]
                val dy = pi[1] - pts[j][1]
                val d = dx * dx + dy * dy
                // Out-of-range particles are dropped before the slot search.
                if (d >= maxDistSq) continue
                var slot = -1
                // Finds the first slot holding a larger distance; ties go after the entries
                // already stored because the test is strict.
                for (k in 0 until MESH_K) {
                    if (d < meshNearDist[k]) {
                        slot = k
                        break
                    }
                }
                if (slot < 0) continue
                // Shifts the later entries down by one, dropping the farthest, so the list stays
                // sorted.
                var kk = MESH_K - 1
                while (kk > slot) {
                    meshNearDist[kk] = meshNearDist[kk - 1]
                    meshNearIdx[kk] = meshNearIdx[kk - 1]
                    kk--
                }
                meshNearDist[slot] = d
                meshNearIdx[slot] = j
            }
            for (k in 0 until MESH_K) {
                val j = meshNearIdx[k]
                // Filled slots always sit at the front, so the first empty one ends the list.
                if (j < 0) break
                // Pairs where j ≤ i are skipped here; if drawn at all, they are drawn from the
                // lower index's list.
                if (j <= i) continue
                val d = meshNearDist[k]
                stroke.color = colorForPair(i, j)
                val alpha = min(pts[i][4], pts[j][4]) * alphaScale
                // Alpha set after the colour, because setting a Paint colour also sets its alpha.
                stroke.alpha = (255f * alpha * (1f - d / maxDistSq)).toInt().coerceIn(0, alphaCap)
                c.drawLine(pts[i][0], pts[i][1], pts[j][0], pts[j][1], stroke)
            }
        }
    }

    /**
     * Works out the same vertical centre as onDraw but with currentOuterRadiusPx, so outside code
     * can place things over the emblem. It falls back to the laid-out height before onSizeChanged
     * has run and returns 0 while there is no size.
     */
    private fun attachCenterY(): Float {
        val r = currentOuterRadiusPx()
        val hh = (if (h > 0) h else height).coerceAtLeast(0)
        if (hh <= 0 || r <= 0f) return 0f
        val bottomSafe = hh - paddingBottom
        // Keeps 1.05 r of room above the bottom padding, and never below r. Example: h = 1000,
        // paddingBottom = 100, r = 200 and centerYFrac 0.72 give 720, clamped down to 900 − 210 =
        // 690.
        val maxCy = (bottomSafe - r * 1.05f).coerceAtLeast(r)
        return (hh * centerYFrac).coerceIn(r, maxCy)
    }

    fun attachCenterYLocal(): Float = attachCenterY()

    /**
     * 0.7 × the outer radius is the same scale drawGlobe passes to proj4to2Into for the hypercube.
     */
    fun attachRadiusPx(): Float {
        val outer = currentOuterRadiusPx()
        return outer * 0.7f
    }

    fun attachCenterXLocal(): Float =
        (if (w > 0) w else width).coerceAtLeast(0) * 0.5f

    /**
     * Repeats onDraw's breathing radius for the current t, with the same per-style amplitude and
     * rate, so its result matches the last frame drawn. Example: 1080 × 2000 at radiusFrac 0.28
     * and a pulse peak of 1.045 gives 1080·0.28·1.045 ≈ 316 px. It returns 0 while there is no
     * size and at least 1 otherwise.
     */
    private fun currentOuterRadiusPx(): Float {
        val ww = (if (w > 0) w else width).coerceAtLeast(0)
        val hh = (if (h > 0) h else height).coerceAtLeast(0)
        if (ww <= 0 || hh <= 0) return 0f
        val pulseAmp = if (style == STYLE_LOGIN) 0.03f else 0.045f
        val pulseFreq = if (style == STYLE_LOGIN) 0.004f else 0.006f
        val morph = 1f + sin(t * pulseFreq) * pulseAmp
        return (min(ww, hh) * radiusFrac * morph).coerceAtLeast(1f)
    }

    /**
     * Builds [x, y, speed, size, fade, phase]. A first spawn lands anywhere in the view; a respawn
     * starts 0–50 px below the bottom edge so it rises into view. Speed is 0.12–0.82 px per frame
     * before any multiplier, size 1–3.2 dp, fade starts at 0 and phase lies in [0, 1). Width and
     * height are floored at 1 so a zero size still gives valid numbers.
     */
    private fun spawnPt(init: Boolean): FloatArray {
        return floatArrayOf(
            rng.nextFloat() * w.coerceAtLeast(1),
            if (init) rng.nextFloat() * h.coerceAtLeast(1) else h + rng.nextFloat() * 50f,
            rng.nextFloat() * 0.7f + 0.12f,
            (rng.nextFloat() * 2.2f + 1f) * resources.displayMetrics.density,
            0f,
            rng.nextFloat(),
        )
    }

    /**
     * The frame order is boost state, time step, geometry, then either the login drawing or tint
     * handling plus globe, particles and overlays. Nothing is drawn and t does not advance until
     * onSizeChanged has stored a non-zero size.
     */
    override fun onDraw(c: Canvas) {
        if (w == 0 || h == 0) return
        // Any Exception thrown while drawing ends the rest of this frame without leaving onDraw; t
        // and the particle moves already made are kept, and the next callback draws again.
        try {
        val login = style == STYLE_LOGIN
        val nowElapsed = SystemClock.elapsedRealtime()
        // −1 means no burst is running; the login style never shows bursts.
        val burstProgress = if (login) -1f else boostBurstProgress(nowElapsed)
        val burstEnergy = if (login) 0f else boostBurstEnergy(burstProgress)
        val boostActive = !login && VpnUiPulse.bypassActive
        // The transition blend is non-zero only during a burst while bypass is inactive: (1 −
        // 0.42·progress) × energy. At progress 0.5 the energy is sin(π/2)·0.75·0.72 = 0.54, giving
        // (1 − 0.21)·0.54 ≈ 0.43.
        val boostBlend = if (login || boostActive) {
            0f
        } else {
            ((1f - max(0f, burstProgress) * 0.42f) * burstEnergy).coerceIn(0f, 1f)
        }

        // The per-frame step sets the speed of every t-based motion, so login and boost run at
        // 0.42 and 0.36 of the normal pace.
        t += if (login) 0.42f else if (boostActive) 0.36f else 1.00f
        val target = colorRef[0]
        // On the first frame the eased tint jumps straight to the target instead of fading in from
        // 0.
        if (curColor == 0) curColor = target

        // Must stay in step with currentOuterRadiusPx and attachCenterY, which repeat this radius
        // and centre for outside callers.
        val breath = 1f + (if (login) 0.03f else 0.045f) * sin(t * if (login) 0.004f else 0.006f)
        val r = (min(w, h) * radiusFrac * breath).coerceAtLeast(1f)
        val cx = w / 2f
        val maxCy = (h - paddingBottom - r * 1.05f).coerceAtLeast(r)
        val cy = (h * centerYFrac).coerceIn(r, maxCy)

        if (login) {
            drawLoginGlobe(c, cx, cy, r)
            drawLoginParticles(c)
        } else {
        // Triggers on color change
        if (lastColor != 0 && lastColor != target) {
            // Changing to either of these two exact colour values fires the flash; any other
            // change fires the dim.
            val goingPositive = target == Color.parseColor("#00D47B") || target == Color.parseColor("#22C55E")
            if (goingPositive) triggerFlash() else triggerDim()
        }
        lastColor = target
        // Easing 8% per frame; lerpColor's rounding makes it land exactly on the target.
        curColor = lerpColor(curColor, target, 0.08f)
        // While bypass is active the tint ignores colorRef and drifts between boostCyan and
        // boostViolet over mix fractions 0.3–0.7.
        val col = if (boostActive) {
            val drift = 0.5f + 0.5f * sin(t * 0.0021f)
            lerpColor(boostCyan, boostViolet, 0.3f + 0.4f * drift)
        } else {
            curColor
        }

        drawGlobe(c, cx, cy, r, col, boostActive, burstProgress, burstEnergy, boostBlend)
        drawParticles(c, col, if (boostActive) 0f else boostBlend)
        // Drawn last so the flash and dim cover both the globe and the particles.
        drawFlashDim(c, cx, cy, r, col)
        }
        } catch (e: IllegalArgumentException) {
            // Skip this frame
        } catch (e: Exception) {
            // Skip this frame
        }
    }

    /**
     * Draws a glow, then hypercube edges and vertices with the w = −1 cell scaled to 0.42 r and
     * the w = +1 cell to 0.78 r, then an octahedron rotating about the vertical axis, then three
     * outline rings. Core, outer and strut colours cycle with t on separate sine and cosine rates.
     */
    private fun drawLoginGlobe(c: Canvas, cx: Float, cy: Float, r: Float) {
        val dens = resources.displayMetrics.density
        val axCol = 0.5f + 0.5f * sin(t * 0.007f)
        val ayCol = 0.5f + 0.5f * cos(t * 0.005f)
        val colCore = lerpColor(loginCyan, loginMagenta, axCol)
        val colOuter = lerpColor(loginViolet, loginPink, 1f - axCol)
        val colStrut = lerpColor(loginMagenta, loginViolet, ayCol)

        // The gradient reaches 1.85 r but the circle is only 1.72 r, so the outermost part of the
        // fade is never drawn.
        fill.shader = ensureLoginGlow(
            cx, cy, r * 1.85f,
            0x4c000000 or (colCore and 0xFFFFFF),
            0x28000000 or (colOuter and 0xFFFFFF),
        )
        fill.alpha = 255
        // Uses the gradient at full paint alpha; the see-through look comes from the alpha built
        // into the gradient colours.
        c.drawCircle(cx, cy, r * 1.72f, fill)
        fill.shader = null

        val a4 = t * 0.00215f
        val b4 = t * 0.00155f
        val scInner = r * 0.42f
        val scOuter = r * 0.78f

        // Šķautnes
        stroke.style = Paint.Style.STROKE
        for (e in TE) {
            // Non-zero when the edge's ends lie in different cells; those connecting edges are
            // drawn thin and faint in the strut colour.
            val bitChanged = (e[0] xor e[1]) and 8
            tessPtInto(a4, b4, cx, cy, e[0],
                if (e[0] and 8 != 0) scOuter else scInner, screenA)
            tessPtInto(a4, b4, cx, cy, e[1],
                if (e[1] and 8 != 0) scOuter else scInner, screenB)
            when {
                bitChanged != 0 -> {
                    // Alpha is set after each colour, since setting a Paint colour also replaces
                    // its alpha.
                    stroke.color = colStrut
                    stroke.strokeWidth = 0.85f * dens
                    stroke.alpha = 95
                }
                e[0] and 8 != 0 -> {
                    stroke.color = colOuter
                    stroke.strokeWidth = 1.35f * dens
                    stroke.alpha = 200
                }
                else -> {
                    stroke.color = colCore
                    stroke.strokeWidth = 1.55f * dens
                    stroke.alpha = 220
                }
            }
            c.drawLine(screenA[0], screenA[1], screenB[0], screenB[1], stroke)
        }

        // Virsotnes
        fill.style = Paint.Style.FILL
        // Each vertex gets a solid dot and then a wider dot at alpha 40 as a soft halo; inner-cell
        // dots are larger and brighter.
        for (i in TV.indices) {
            val outer = i and 8 != 0
            tessPtInto(a4, b4, cx, cy, i, if (outer) scOuter else scInner, screenA)
            fill.color = if (outer) colOuter else colCore
            fill.alpha = if (outer) 210 else 240
            c.drawCircle(screenA[0], screenA[1], if (outer) 2.4f * dens else 3.2f * dens, fill)
            fill.alpha = 40
            c.drawCircle(screenA[0], screenA[1], if (outer) 7f * dens else 9f * dens, fill)
        }

        // Plakans oktaedrs starp iekšējo un ārējo kubu (3D projekcija)
        val rv = t * 0.0018f
        // Cosine and sine of the octahedron angle are worked out once and shared by every edge.
        val ca = cos(rv); val sa = sin(rv)
        stroke.color = colStrut
        stroke.strokeWidth = 1.05f * dens
        stroke.alpha = 150
        val octSc = 0.55f * r
        // Each edge projects both end points again; the six points are not cached between edges.
        for (e in loginOctaE) {
            octPtInto(ca, sa, octSc, cx, cy, loginOcta[e[0]], screenA)
            octPtInto(ca, sa, octSc, cx, cy, loginOcta[e[1]], screenB)
            c.drawLine(screenA[0], screenA[1], screenB[0], screenB[1], stroke)
        }

        // Āra loki
        stroke.color = colCore
        stroke.strokeWidth = 1.15f * dens
        stroke.alpha = 70
        c.drawCircle(cx, cy, r, stroke)

        stroke.color = colOuter
        stroke.alpha = 45
        // The middle ring pulses between 0.62 r and 0.94 r.
        val pr = 0.78f + sin(t * 0.01f) * 0.16f
        c.drawCircle(cx, cy, r * pr, stroke)
        stroke.alpha = 28
        c.drawCircle(cx, cy, r * 1.18f, stroke)
    }

    /**
     * Rotates hypercube vertex i, projects it at scale sc and shifts it to the centre. It uses
     * rot4a and projA as scratch, so out must be another array.
     */
    private fun tessPtInto(
        a4: Float, b4: Float, cx: Float, cy: Float, i: Int, sc: Float, out: FloatArray,
    ) {
        rot4dInto(TV[i], a4, b4, rot4a)
        proj4to2Into(rot4a, sc, projA)
        out[0] = projA[0] + cx
        out[1] = projA[1] + cy
    }

    /**
     * Normalises the point (with a floor against dividing by zero), rotates it about the Y axis by
     * the given cosine and sine, then projects it. Example: (1, 0, 0) with no rotation lands at
     * octSc/3 ≈ 0.18 r right of centre.
     */
    private fun octPtInto(
        ca: Float, sa: Float, octSc: Float, cx: Float, cy: Float, v: FloatArray, out: FloatArray,
    ) {
        // The octahedron points are already unit length, so this leaves them unchanged.
        val n = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).coerceAtLeast(1e-3f)
        rot3a[0] = (v[0] / n) * ca - (v[2] / n) * sa
        rot3a[1] = v[1] / n
        rot3a[2] = (v[0] / n) * sa + (v[2] / n) * ca
        proj3to2Into(rot3a, octSc, projA)
        out[0] = projA[0] + cx
        out[1] = projA[1] + cy
    }

    /**
     * Moves particles up at 0.45× speed and draws them with a cyan-to-magenta hue set by their
     * phase. They get an occasional sparkle, then violet mesh links up to 18% of the width apart.
     */
    private fun drawLoginParticles(c: Canvas) {
        val dens = resources.displayMetrics.density
        for (p in pts) {
            // y falls toward the top edge.
            p[1] -= p[2] * 0.45f
            // A respawn replaces position, speed and fade but keeps size and phase.
            if (p[1] < -10f) {
                val s = spawnPt(false)
                p[0] = s[0]; p[1] = s[1]; p[2] = s[2]; p[4] = 0f
            }
            // pr is the share of the height above the particle. Fade rises over the bottom 8% and
            // falls over the top 8%. Example: h = 1000 and y = 960 give pr 0.04 and fade 0.5.
            // Below the bottom edge pr is negative, so the clamped alpha is 0.
            val pr = 1f - p[1] / h.coerceAtLeast(1)
            p[4] = if (pr < 0.08f) pr / 0.08f else if (pr > 0.92f) (1f - pr) / 0.08f else 1f
            val hue = 0.5f + 0.5f * sin(t * 0.01f + p[5] * 6.28f)
            fill.color = lerpColor(loginCyan, loginMagenta, hue)
            // sin above 0.9 marks a brief sparkle, which brightens and enlarges the dot and adds a
            // faint halo of alpha 0.38·0.14·255 ≈ 13.
            val sparkle = if (sin(t * 0.012f + p[5] * 80f) > 0.9f) 0.38f else 0f
            fill.alpha = ((p[4] * 0.42f + sparkle) * 255f).toInt().coerceIn(0, 200)
            val sz = p[3] * (1f + sparkle * 0.8f)
            c.drawCircle(p[0], p[1], sz, fill)
            if (sparkle > 0.1f) {
                fill.alpha = (sparkle * 0.14f * 255f).toInt()
                c.drawCircle(p[0], p[1], sz * 4.2f, fill)
            }
        }
        // drawCappedMesh draws with the current stroke width, so the width is set before the call.
        stroke.strokeWidth = 0.35f * dens
        val link = w * 0.18f
        val linkSq = link * link
        drawCappedMesh(
            c, linkSq,
            { _, _ -> loginViolet },
            alphaScale = 0.10f,
            alphaCap = 28,
        )
    }

    /**
     * Layers, in order: glow, boost backdrop or steady boost glow, sphere, hypercube and
     * icosahedron each faded by its morph weight, outline rings, and the boost overlay during a
     * burst.
     */
    private fun drawGlobe(
        c: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        col: Int,
        boostActive: Boolean,
        burstProgress: Float,
        burstEnergy: Float,
        boostBlend: Float,
    ) {
        // Glow
        fill.shader = ensureMainGlow(cx, cy, r * 1.55f, col)
        fill.alpha = 255
        c.drawCircle(cx, cy, r * 1.45f, fill)
        fill.shader = null

        // The backdrop shows only during a burst transition; the steady glow only while bypass is
        // active. boostBlend is 0 whenever bypass is active, so the two never both draw.
        if (boostBlend > 0.01f) {
            drawBoostBackdrop(c, cx, cy, r, col, boostBlend, burstEnergy)
        } else if (boostActive) {
            fill.shader = ensureBoostSteadyGlow(cx, cy, r * 1.72f)
            fill.alpha = 255
            c.drawCircle(cx, cy, r * 1.58f, fill)
            fill.shader = null
        }

        // Formu morfinga svari
        val morphSpeed = if (boostActive) 0.0055f else 0.012f
        val morphPeriod = if (boostActive) 26f else 18f
        // pos is the morph phase in [0, 1). Normally one cycle takes 18/0.012 = 1500 t units, 1500
        // frames; under boost it takes 26/0.0055 ≈ 4727 t units, about 13100 frames at 0.36 per
        // frame.
        val pos = (t * morphSpeed % morphPeriod) / morphPeriod
        var wS = wt(pos, 0.00f)
        var wT = wt(pos, 0.33f)
        var wI = wt(pos, 0.67f)

        // Boost shifts emphasis toward the tesseract.
        var wTEff = wT
        // Under boost the hypercube weight never drops below 0.58. During a burst its floor rises
        // to 0.56 + 0.36·blend while the sphere dims and the icosahedron keeps a floor of 0.12 +
        // 0.20·blend.
        if (boostActive) {
            wS *= 0.62f
            wTEff = max(wT, 0.58f)
            wI *= 0.82f
        } else if (boostBlend > 0.01f) {
            wS *= 1f - 0.44f * boostBlend
            wI = max(wI * (1f - 0.46f * boostBlend), 0.12f + 0.20f * boostBlend)
            wTEff = max(wT, 0.56f + 0.36f * boostBlend)
        }

        // All rotation angles slow to 0.42× while boost is active.
        val rotSpin = if (boostActive) 0.42f else 1f
        val a4=t*0.0055f*rotSpin; val b4=t*0.0040f*rotSpin
        val ax=t*0.0024f*rotSpin; val az=t*0.0032f*rotSpin
        stroke.color = col

        // Sfēra
        if (wS > 0.01f) {
            stroke.strokeWidth = 1.0f * resources.displayMetrics.density
            stroke.alpha = (150 * wS).toInt()
            // The sphere spins about the Y axis; the icosahedron spins the same way but at a
            // different rate.
            val cax = cos(ax); val sax = sin(ax)
            for (e in SE) {
                if (e[0] >= SP.size || e[1] >= SP.size) continue
                val va=SP[e[0]]; val vb=SP[e[1]]
                rot3a[0] = va[0]*cax - va[2]*sax; rot3a[1] = va[1]; rot3a[2] = va[0]*sax + va[2]*cax
                rot3b[0] = vb[0]*cax - vb[2]*sax; rot3b[1] = vb[1]; rot3b[2] = vb[0]*sax + vb[2]*cax
                proj3to2Into(rot3a, r, projA); proj3to2Into(rot3b, r, projB)
                c.drawLine(cx+projA[0], cy+projA[1], cx+projB[0], cy+projB[1], stroke)
            }
        }

        // Hiperkubs
        if (wTEff > 0.01f) {
            // Vertex dots reuse the tint and are scaled by the same hypercube weight as the edges.
            stroke.strokeWidth = 1.1f * resources.displayMetrics.density
            stroke.alpha = (170 * wTEff).toInt()
            for (e in TE) {
                rot4dInto(TV[e[0]],a4,b4,rot4a); rot4dInto(TV[e[1]],a4,b4,rot4b)
                proj4to2Into(rot4a,r*0.7f,projA); proj4to2Into(rot4b,r*0.7f,projB)
                c.drawLine(cx+projA[0], cy+projA[1], cx+projB[0], cy+projB[1], stroke)
            }
            fill.color = col
            fill.alpha = (230 * wTEff).toInt()
            for (v in TV) {
                rot4dInto(v,a4,b4,rot4a); proj4to2Into(rot4a,r*0.7f,projA)
                c.drawCircle(cx+projA[0], cy+projA[1], 2.7f * resources.displayMetrics.density, fill)
            }
        }

        // Ikosaedrs
        if (wI > 0.01f) {
            stroke.strokeWidth = 1.1f * resources.displayMetrics.density
            stroke.alpha = (175 * wI).toInt()
            // Each icosahedron vertex is divided by its length, putting it on the same unit sphere
            // as the sphere grid.
            val cax=cos(az); val sax=sin(az)
            for (e in IE) {
                val va=IV[e[0]]; val vb=IV[e[1]]
                val ra=sqrt(va[0]*va[0]+va[1]*va[1]+va[2]*va[2]); val rb=sqrt(vb[0]*vb[0]+vb[1]*vb[1]+vb[2]*vb[2])
                rot3a[0]=va[0]/ra*cax - va[2]/ra*sax; rot3a[1]=va[1]/ra; rot3a[2]=va[0]/ra*sax + va[2]/ra*cax
                rot3b[0]=vb[0]/rb*cax - vb[2]/rb*sax; rot3b[1]=vb[1]/rb; rot3b[2]=vb[0]/rb*sax + vb[2]/rb*cax
                proj3to2Into(rot3a,r,projA); proj3to2Into(rot3b,r,projB)
                c.drawLine(cx+projA[0], cy+projA[1], cx+projB[0], cy+projB[1], stroke)
            }
            fill.color=col
            fill.alpha=(230*wI).toInt()
            for (v in IV) {
                val rr=sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2])
                rot3a[0]=v[0]/rr*cax - v[2]/rr*sax; rot3a[1]=v[1]/rr; rot3a[2]=v[0]/rr*sax + v[2]/rr*cax
                proj3to2Into(rot3a,r,projA)
                c.drawCircle(cx+projA[0], cy+projA[1], 3.1f * resources.displayMetrics.density, fill)
            }
        }

        // Kontūrs
        stroke.color = col; stroke.strokeWidth = 1.0f * resources.displayMetrics.density
        stroke.alpha = 90; c.drawCircle(cx, cy, r, stroke)
        val pr = 0.82f + sin(t*0.015f)*0.18f
        stroke.alpha = 55; c.drawCircle(cx, cy, r*pr, stroke)

        // The overlay comes last so its edges and sparks sit above the wireframes and rings.
        if (boostBlend > 0.01f) {
            drawBoostTesseractOverlay(c, cx, cy, r, col, boostActive, burstProgress, burstEnergy, boostBlend)
        }
    }

    /**
     * Moves particles up, respawns any that leave the top and fades them near the edges. During a
     * burst it speeds them up, makes flares more frequent and pulls their colours toward the
     * aurora palette. It ends with mesh links up to a quarter of the width apart.
     */
    private fun drawParticles(c: Canvas, col: Int, boostBlend: Float) {
        for (p in pts) {
            // At the largest burst blend of 0.72, particles rise about 1.24× faster.
            val speedBoost = 1f + boostBlend * 0.34f
            p[1] -= p[2] * speedBoost
            if (p[1] < -10f) {
                // Unlike the login particles, a main-style respawn also takes a new phase, which
                // changes its flare timing and aurora hue.
                val s=spawnPt(false); p[0]=s[0]; p[1]=s[1]; p[2]=s[2]; p[4]=0f; p[5]=s[5]
            }
            val pr=1f-p[1]/h.coerceAtLeast(1)
            p[4]=if(pr<0.08f) pr/0.08f else if(pr>0.92f) (1f-pr)/0.08f else 1f
            // The flare threshold drops with blend, so flares last longer during a burst.
            val flareThreshold = 0.91f - boostBlend * 0.05f
            val flare = if (sin(t*(0.018f + boostBlend * 0.006f)+p[5]*100f) > flareThreshold) 0.24f + boostBlend*0.10f else 0f
            // Particle colour is the tint moved 30–54% toward an aurora hue picked by the
            // particle's phase.
            val particleCol = if (boostBlend > 0.01f) {
                auroraColor(p[5], boostBlend).let { lerpColor(col, it, 0.30f + boostBlend * 0.24f) }
            } else col
            fill.color=particleCol
            fill.alpha=((p[4]*(0.44f + boostBlend * 0.08f)+flare)*255f).toInt().coerceIn(0,210)
            val sz=p[3]*(1f+flare*0.9f); c.drawCircle(p[0],p[1],sz,fill)
            if(flare>0.1f){
                fill.alpha=((0.10f + boostBlend * 0.06f)*flare*255f).toInt().coerceIn(0,255)
                c.drawCircle(p[0],p[1],sz*(3.4f + boostBlend),fill)
            }
        }
        stroke.strokeWidth = 0.4f * resources.displayMetrics.density
        // The link colour mixes toward the aurora hue at the mean phase of the two particles.
        val link = w * 0.25f; val linkSq = link * link
        drawCappedMesh(
            c, linkSq,
            { i, j ->
                if (boostBlend > 0.01f) {
                    auroraColor((pts[i][5] + pts[j][5]) * 0.5f, boostBlend)
                        .let { lerpColor(col, it, 0.38f + boostBlend * 0.24f) }
                } else col
            },
            alphaScale = 0.08f + boostBlend * 0.04f,
            alphaCap = 42,
        )
    }

    /**
     * Draws a tinted radial backdrop (gradient radius about 2.05 r, circle 1.74 r), then a faint
     * disc filled with the turning aurora sweep. Example: blend 0.5 and energy 0.54 give disc
     * alpha (0.05 + 0.03 + 0.0216)·255 ≈ 25.
     */
    private fun drawBoostBackdrop(
        c: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        col: Int,
        boostBlend: Float,
        burstEnergy: Float,
    ) {
        val baseA = lerpColor(col, boostCyan, 0.20f + boostBlend * 0.12f)
        val i0 = withAlpha(baseA, 0.10f + boostBlend * 0.05f)
        val i1 = withAlpha(boostViolet, 0.06f + boostBlend * 0.04f)
        // Both the gradient and the circle grow slightly with burst energy.
        fill.shader = ensureBoostBackdrop(cx, cy, r * (2.05f + burstEnergy * 0.22f), i0, i1)
        fill.alpha = 255
        c.drawCircle(cx, cy, r * (1.74f + burstEnergy * 0.08f), fill)
        fill.shader = null

        // Its alpha comes from the paint, because a shader ignores the paint colour but still uses
        // its alpha.
        val aur = ensureAuroraShader(cx, cy, r, burstEnergy)
        fill.shader = aur
        fill.alpha = ((0.05f + boostBlend * 0.06f + burstEnergy * 0.04f) * 255f).toInt().coerceIn(0, 255)
        c.drawCircle(cx, cy, r * (1.18f + burstEnergy * 0.05f), fill)
        fill.alpha = 255
        fill.shader = null
    }

    /**
     * Projects the morphing hypercube, then draws aurora halo rings, each edge twice, each vertex
     * as a node with a halo, four orbiting sparks and, while energy is above zero, an expanding
     * ring. It leaves both paints without a shader.
     */
    private fun drawBoostTesseractOverlay(
        c: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        col: Int,
        boostActive: Boolean,
        burstProgress: Float,
        burstEnergy: Float,
        boostBlend: Float,
    ) {
        // The hypercube scale grows from 0.86 r with blend.
        val tesserakt = r * (0.86f + boostBlend * 0.08f)
        updateBoostProjection(cx, cy, tesserakt, boostActive, burstEnergy, boostBlend)

        // Shares the same aurora shader and matrix as the backdrop drawn earlier in the frame.
        val aur = ensureAuroraShader(cx, cy, r, burstEnergy)
        val dens = resources.displayMetrics.density

        // Halo
        stroke.style = Paint.Style.STROKE
        // With a shader set, lines take their colour from the aurora sweep and only alpha and
        // width from the paint.
        stroke.shader = aur
        stroke.strokeWidth = (1.1f + boostBlend * 0.42f + burstEnergy * 0.18f) * dens
        val haloAlpha = (0.08f + boostBlend * 0.10f + burstEnergy * 0.04f).coerceIn(0f, 0.24f)
        stroke.alpha = (haloAlpha * 255f).toInt().coerceIn(0, 255)
        c.drawCircle(cx, cy, r * (1.06f + burstEnergy * 0.04f), stroke)
        stroke.alpha = ((0.06f + boostBlend * 0.06f) * 255f).toInt().coerceIn(0, 255)
        c.drawCircle(cx, cy, r * (0.84f + sin(t * 0.018f) * 0.05f), stroke)

        stroke.alpha = 255

        // Malas (tesserakt)
        for (e in TE) {
            // Edges that change bit 8 link the two cells and are drawn thinner.
            val isPrismEdge = ((e[0] xor e[1]) and 0x8) != 0
            val avgDepth = (boostProjDepth[e[0]] + boostProjDepth[e[1]]) * 0.5f
            // Maps a depth of −1.4..1.4 to 0..1; nearer edges are drawn more opaque.
            val depth01 = ((avgDepth + 1.4f) / 2.8f).coerceIn(0f, 1f)
            // The blend term belongs only to the else branch: connecting edges stay at 0.92 dp.
            val edgeWidth = if (isPrismEdge) 0.92f else 1.28f + boostBlend * 0.14f
            val hotAlpha = (0.14f + depth01 * 0.11f + boostBlend * 0.07f).coerceIn(0f, 0.32f)

            stroke.strokeWidth = edgeWidth * dens
            stroke.shader = aur
            stroke.alpha = ((0.24f + depth01 * 0.18f + boostBlend * 0.10f) * 255f).toInt().coerceIn(0, 255)
            c.drawLine(boostProjX[e[0]], boostProjY[e[0]], boostProjX[e[1]], boostProjY[e[1]], stroke)
            stroke.shader = null

            stroke.color = withAlpha(boostHot, hotAlpha)
            stroke.alpha = 255
            stroke.strokeWidth = (if (isPrismEdge) 0.55f else 0.85f) * dens
            c.drawLine(boostProjX[e[0]], boostProjY[e[0]], boostProjX[e[1]], boostProjY[e[1]], stroke)
        }

        // Virsotnes
        fill.style = Paint.Style.FILL
        fill.shader = null
        // Node colours step through the aurora palette by vertex index and drift with t; size
        // grows with the projection size factor.
        for (i in 0 until 16) {
            val depth01 = ((boostProjDepth[i] + 1.4f) / 2.8f).coerceIn(0f, 1f)
            // i/16 spaces the 16 nodes evenly along the palette.
            val nodeGlow = auroraColor((i / 16f + t * 0.0025f) % 1f, boostBlend)
            val nodeRadius = (boostProjScale[i] * 2.5f + 2.1f + boostBlend * 0.55f) * dens
            fill.color = nodeGlow
            fill.alpha = ((0.60f + depth01 * 0.12f) * 255f).toInt().coerceIn(0, 255)
            c.drawCircle(boostProjX[i], boostProjY[i], nodeRadius, fill)
            fill.color = withAlpha(boostHot, 0.08f + depth01 * 0.05f + boostBlend * 0.06f)
            c.drawCircle(boostProjX[i], boostProjY[i], nodeRadius * 1.7f, fill)
        }

        // Burzas blikšķi
        val sparkCount = 4
        // Four sparks evenly spaced in phase orbit slightly outside the globe.
        val sparkOrbit = r * (1.08f + burstEnergy * 0.05f)
        // Each spark's phase advances with t, so the ring of sparks turns as a group.
        for (i in 0 until sparkCount) {
            val speed = 0.0085f + boostBlend * 0.004f
            val phase = (i.toFloat() / sparkCount + t * speed) % 1f
            val ang = 2f * PI.toFloat() * phase
            boostSparkPos[0] = cx + cos(ang) * sparkOrbit
            // The vertical radius is squeezed to 0.87–0.97 of the horizontal, so the orbit is a
            // slightly wobbling ellipse.
            boostSparkPos[1] = cy + sin(ang) * sparkOrbit * (0.92f + 0.05f * sin(t * 0.01f + i.toFloat()))
            val sparkCol = auroraColor((phase + burstEnergy * 0.18f) % 1f, boostBlend)
            fill.color = withAlpha(sparkCol, 0.24f + boostBlend * 0.10f)
            c.drawCircle(boostSparkPos[0], boostSparkPos[1], (2.2f + burstEnergy * 0.4f) * dens, fill)
            fill.color = withAlpha(boostHot, 0.34f + burstEnergy * 0.08f)
            c.drawCircle(boostSparkPos[0], boostSparkPos[1], (1.1f + burstEnergy * 0.2f) * dens, fill)
        }

        // Burzas vēlākais trieciens
        if (burstEnergy > 0f) {
            // The ring grows from 1.02 r to 1.50 r and thins from 1.7 to 1.2 dp as progress goes
            // from 0 to 1.
            stroke.style = Paint.Style.STROKE
            stroke.shader = aur
            // progress is floored at 0 so a −1 value would not shrink the ring.
            stroke.strokeWidth = (1.7f - burstProgress.coerceAtLeast(0f) * 0.5f) * dens
            val ringAlpha = (0.20f + burstEnergy * 0.12f).coerceIn(0f, 1f)
            stroke.alpha = (ringAlpha * 255f).toInt().coerceIn(0, 255)
            c.drawCircle(cx, cy, r * (1.02f + burstProgress.coerceAtLeast(0f) * 0.48f), stroke)
            stroke.alpha = 255
            stroke.shader = null
        }

        // The paints are shared by every draw method, so a leftover shader would recolour later
        // plain draws.
        fill.shader = null
        stroke.shader = null
    }

    /**
     * Blends each hypercube vertex between the plain cube and three deformed shapes, turns it
     * through five plane rotations, then projects it 4D to 3D and 3D to 2D. It stores screen
     * position, depth and a size factor for each of the 16 vertices.
     */
    private fun updateBoostProjection(
        cx: Float,
        cy: Float,
        scale: Float,
        boostActive: Boolean,
        burstEnergy: Float,
        boostBlend: Float,
    ) {
        // Bypass makes three of the angles turn 30% faster.
        val transitionSpin = 1f + if (boostActive) 0.30f else 0f
        val a4 = t * (0.0078f * transitionSpin + 0.0009f * burstEnergy)
        val b4 = t * (0.0012f * transitionSpin + 0.0046f)
        val ayw = t * (0.0055f * transitionSpin)
        val ax4 = t * (0.0028f + 0.0006f * burstEnergy)
        val azw = t * (0.0032f + if (boostActive) 0.0010f else 0f)

        val c1 = cos(a4); val s1 = sin(a4)
        val c2 = cos(b4); val s2 = sin(b4)
        val c3 = cos(ayw); val s3 = sin(ayw)
        val c4 = cos(ax4); val s4 = sin(ax4)
        val c5 = cos(azw); val s5 = sin(azw)

        val focalBoost = 1f + if (boostActive) 0.04f else 0f
        // With morph 0 the deformed weights are 0, base is 1 and the plain hypercube results.
        val morph = boostBlend.coerceIn(0f, 1f)
        val phaseA = 0.5f + 0.5f * sin(t * 0.0062f)
        val phaseB = 0.5f + 0.5f * sin(t * 0.0046f + 1.4f)
        val phaseC = 0.5f + 0.5f * sin(t * 0.0037f + 2.2f)
        // Blend weights of the base tesseract and three deformed shapes
        val nestedW = morph * (0.24f + 0.24f * phaseA)
        // Each shape weight rises with burst blend and breathes on its own phase.
        val starW = morph * (0.18f + 0.20f * phaseB)
        val octaW = morph * (0.14f + 0.16f * phaseC)
        // Base never drops below 0.28. Example: morph 1 and all phases 1 give 0.48 + 0.38 + 0.30 =
        // 1.16, so base becomes 0.28.
        val base = (1f - nestedW - starW - octaW).coerceAtLeast(0.28f)
        // Dividing by the total keeps the result a true weighted mean; in the example above the
        // total is 1.44.
        val wTotal = (base + nestedW + starW + octaW).coerceAtLeast(0.001f)

        // Index bit 3 decides the cell, and bits 0–1 pick which axis the third shape stretches.
        for (i in 0 until 16) {
            val x0 = TV[i][0]
            val y0 = TV[i][1]
            val z0 = TV[i][2]
            val w0 = TV[i][3]
            // sgn is +1 for the w = +1 cell and −1 for the w = −1 cell, so the two cells are
            // sheared in opposite directions.
            val isOuter = (i and 8) != 0
            val sgn = if (isOuter) 1f else -1f

            // Nested shells: outer cell shrinks, inner cell grows
            val outerScale = if (sgn > 0f) 1.18f - phaseA * 0.10f else 0.72f + phaseA * 0.18f
            val cubeX = x0 * outerScale
            val cubeY = y0 * (0.92f + sgn * phaseA * 0.08f)
            val cubeZ = z0 * outerScale
            val cubeW = w0 * (0.66f + phaseA * 0.38f)

            // Star-like shear
            val starX = (1.06f + phaseB * 0.26f) * x0 + 0.18f * y0 * morph - 0.14f * w0 * phaseB
            val starY = (0.88f + phaseB * 0.12f) * y0 + 0.24f * z0 * morph + 0.08f * x0 * phaseB
            val starZ = (0.82f + phaseB * 0.20f) * z0 + 0.28f * w0 * morph - 0.10f * y0 * phaseB
            val starW4 = (0.76f + phaseB * 0.24f) * w0 + 0.20f * x0 * morph + 0.06f * z0 * phaseB

            // One dominant axis per vertex is stretched, the others shrink
            val dominantAxis = i and 3
            val minor = 0.52f + phaseC * 0.20f
            val ax = if (dominantAxis == 0) 1.34f else minor
            val ay = if (dominantAxis == 1) 1.34f else minor
            val az2 = if (dominantAxis == 2) 1.34f else minor
            val aw2 = if (dominantAxis == 3) 1.34f else minor
            val octX = x0 * ax + sgn * z0 * 0.10f * phaseC
            val octY = y0 * ay - sgn * x0 * 0.08f * phaseC
            val octZ = z0 * az2 + sgn * w0 * 0.12f * phaseC
            val octW = w0 * aw2 - sgn * y0 * 0.08f * phaseC

            // Weighted mean of the plain vertex and the three deformed positions.
            val px = (base * x0 + nestedW * cubeX + starW * starX + octaW * octX) / wTotal
            val py = (base * y0 + nestedW * cubeY + starW * starY + octaW * octY) / wTotal
            val pz = (base * z0 + nestedW * cubeZ + starW * starZ + octaW * octZ) / wTotal
            val pw = (base * w0 + nestedW * cubeW + starW * starW4 + octaW * octW) / wTotal

            morphX[i] = px
            morphY[i] = py
            morphZ[i] = pz
            morphW[i] = pw

            var x = px
            var y = py
            var z = pz
            var w = pw
            // XW
            var rx = x * c1 - w * s1
            var rw = x * s1 + w * c1
            x = rx; w = rw

            // YZ
            val ry = y * c2 - z * s2
            val rz = y * s2 + z * c2
            y = ry; z = rz

            // YW
            val ry2 = y * c3 - w * s3
            rw = y * s3 + w * c3
            y = ry2; w = rw

            // XZ
            val rx2 = x * c4 - z * s4
            val rz2 = x * s4 + z * c4
            x = rx2; z = rz2

            // ZW
            rx = z * c5 - w * s5
            rw = z * s5 + w * c5
            z = rx; w = rw

            // The w divide is floored at 1.35 so a large w cannot blow up the projection. Example:
            // the unrotated (1,1,1,1) gives d4 = 2.74 and x3 ≈ 0.365.
            val d4 = (3.4f - w * 0.66f).coerceAtLeast(1.35f)
            val x3 = x / d4
            val y3 = y / d4
            val z3 = z / d4
            // The second divide is floored at 1.18. For the same vertex d3 ≈ 2.85 − 0.263 = 2.587,
            // so its screen x is about 0.141 × scale.
            val d3 = (2.85f - z3 * 0.72f).coerceAtLeast(1.18f)
            val projX = (x3 / d3) * scale * focalBoost
            val projY = (y3 / d3) * scale * focalBoost

            boostProjX[i] = cx + projX
            boostProjY[i] = cy + projY
            // Depth mixes projected z with some of the rotated w, so edge and node alpha follow
            // both.
            boostProjDepth[i] = z3 + 0.34f * w
            // The product of both divides says how close the vertex is, clamped to 0.12–0.84, and
            // sets node size.
            boostProjScale[i] = (1f / (d4 * d3)).coerceIn(0.12f, 0.84f)
        }

    }

    /**
     * Returns the sweep gradient around the centre, with its matrix set for this frame: turned
     * t·(1.6 + 0.9·energy) degrees, stretched a little unevenly about the centre, and shifted by a
     * small sine wobble in proportion to r.
     */
    private fun ensureAuroraShader(cx: Float, cy: Float, r: Float, burstEnergy: Float): SweepGradient {
        // The gradient begins and ends at boostCyan, so there is no seam where 360° meets 0°.
        if (auroraShader == null || auroraCx != cx || auroraCy != cy) {
            auroraShader = SweepGradient(
                cx,
                cy,
                intArrayOf(boostCyan, boostMagenta, boostGold, boostViolet, boostCyan),
                floatArrayOf(0f, 0.22f, 0.50f, 0.78f, 1f),
            )
            auroraCx = cx
            auroraCy = cy
        }

        // Reset first so this frame's turn, stretch and shift do not stack on the last frame's.
        shaderMatrix.reset()
        shaderMatrix.preRotate((t * (1.6f + 0.9f * burstEnergy)) % 360f, cx, cy)
        shaderMatrix.postScale(1.02f + 0.05f * burstEnergy, 0.95f + 0.04f * burstEnergy, cx, cy)
        shaderMatrix.postTranslate(sin(t * 0.01f) * r * 0.035f, cos(t * 0.0074f) * r * 0.028f)
        auroraShader?.setLocalMatrix(shaderMatrix)
        return auroraShader!!
    }

    /**
     * Maps a seed and the current time onto a loop of four segments: boostCyan to boostMagenta,
     * boostMagenta to boostGold, boostGold to boostViolet and back to boostCyan. Example: seed 0.3
     * at t = 0 gives p ≈ 0.339, which is 36% of the way from boostMagenta to boostGold.
     */
    private fun auroraColor(seed: Float, boostBlend: Float): Int {
        // Taking the remainder twice with +1 keeps p in [0, 1) even if the sum were negative.
        val p = ((1.13f * seed + t * (0.0009f + boostBlend * 0.0008f)) % 1f + 1f) % 1f
        return when {
            p < 0.25f -> lerpColor(boostCyan, boostMagenta, p / 0.25f)
            p < 0.50f -> lerpColor(boostMagenta, boostGold, (p - 0.25f) / 0.25f)
            p < 0.75f -> lerpColor(boostGold, boostViolet, (p - 0.50f) / 0.25f)
            else -> lerpColor(boostViolet, boostCyan, (p - 0.75f) / 0.25f)
        }
    }

    /**
     * smartBoostUntilElapsed is an end time on the elapsedRealtime clock. Progress runs from 0
     * when the end is 2500 ms or more away to 1 at the end. Example: 1000 ms left gives remaining
     * 0.4 and progress 0.6. It is −1 once the end has passed.
     */
    private fun boostBurstProgress(nowElapsed: Long): Float {
        val endElapsed = VpnUiPulse.smartBoostUntilElapsed
        if (endElapsed <= nowElapsed) return -1f
        val duration = 2500f
        // More than 2500 ms away clamps to 1, so a long boost holds progress at 0 until its final
        // 2.5 s.
        val remaining = ((endElapsed - nowElapsed) / duration).coerceIn(0f, 1f)
        return 1f - remaining
    }

    /**
     * Energy is the larger of an opening flash and a release hump, capped at 0.72. It is 0 when no
     * burst is running.
     */
    private fun boostBurstEnergy(progress: Float): Float {
        if (progress < 0f) return 0f
        // The opening flash starts at 0.55 and falls in a straight line to 0 at progress 0.1.
        // Example: at 0.05 it is 0.275, above a release of about 0.11.
        val startFlash = ((0.10f - progress) / 0.10f).coerceIn(0f, 1f) * 0.55f
        // The release follows sin(π·progress), scaled down toward the end, so it peaks near the
        // middle at 0.54 and returns to about 0 at progress 1.
        val release = max(sin(PI.toFloat() * progress), 0f) * (1f - 0.50f * progress) * 0.72f
        return max(startFlash, release).coerceIn(0f, 0.72f)
    }

    /**
     * Scales a 0..1 fraction to 0..255 and cuts off the remainder; for example, 0.07 gives 17.
     * Values outside 0..1 are clamped first.
     */
    private fun withAlpha(c: Int, a: Float): Int {
        val alpha = (a.coerceIn(0f, 1f) * 255f).toInt()
        return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c))
    }

    /**
     * Each call uses one frame of a running flash and of a running dim. The flash is a tinted disc
     * that grows from the centre as it fades. The dim darkens the area around the globe more on
     * each frame up to alpha 120.
     */
    private fun drawFlashDim(c: Canvas, cx: Float, cy: Float, r: Float, col: Int) {
        if (flashT > 0) {
            // The count drops before p is taken, so the first flash frame uses 51/52 and the last
            // uses 0.
            flashT--
            val p = (flashT / 52f).coerceIn(0f, 1f)
            // Radius grows as p falls, floored at 0.02 of 2 r. On the first frame (1 − p) ≈ 0.019,
            // so the floor gives 0.04 r, with paint alpha 180·0.981 ≈ 176.
            val fr = (r * 2.0f * (1f - p).coerceAtLeast(0.02f)).coerceAtLeast(1f)
            fill.shader = ensureFlashShader(cx, cy, fr, col)
            fill.alpha = (180f * p).toInt().coerceIn(0, 255)
            c.drawCircle(cx, cy, r * 2.0f, fill)
            fill.shader = null
        }
        if (dimT > 0) {
            dimT--
            val p = (dimT / 48f).coerceIn(0f, 1f)
            val dr = (r * 3f).coerceAtLeast(1f)
            // The darkness grows as the count falls. Example: dimT 24 gives p 0.5 and outer alpha
            // 60.
            val outerA = ((1f - p) * 120f).toInt().coerceIn(0, 255)
            fill.shader = ensureDimShader(cx, cy, dr, outerA)
            fill.alpha = 255
            c.drawCircle(cx, cy, dr, fill)
            fill.shader = null
        }
    }
}
