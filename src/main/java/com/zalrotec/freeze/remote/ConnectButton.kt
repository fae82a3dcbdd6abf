/*
 * Draws a round connect toggle whose accent colour and idle animation follow a three-value state,
 * and adds a rotating aurora rim and an expanding shockwave while a boost flag or boost deadline
 * read from VpnUiPulse is live. setState picks the accent, replaces the looping animator and
 * rebuilds the gradient shaders. Every animator update writes a plain float field and invalidates,
 * and onDraw reads those fields to paint layers from the outside in. Touch input runs separate
 * press-scale and tap-ripple animators and fires the click on release. Detach cancels every
 * animator, and attach re-applies the stored state so its looping animator starts again.
 */
package com.zalrotec.freeze.remote

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

class ConnectButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class State { OFF, CONNECTING, ON }

    /** Build marker identifying this renderer. */
    companion object {
        const val RENDER_BUILD_MARKER =
            "APK-INNER-DISC-V2|APK-VPN-UI-INSTANT-V1"

        // Geometry — shell radius as a fraction of the half-size.
        private const val SHELL_FRAC = 0.41f
        /**
         * Length of the boost burst window in milliseconds. It is kept as a Float so that dividing
         * the remaining Long time by it gives a fraction.
         */
        private const val BOOST_BURST_MS = 2500f
    }

    private val colOff    = Color.parseColor("#EF4444")
    private val colConn   = Color.parseColor("#EAB308")
    private val colOn     = Color.parseColor("#22C55E")

    // Aurora palette for Smart Boost Rim
    private val colBoostTeal   = Color.parseColor("#58BAC8")
    private val colBoostIndigo = Color.parseColor("#6677D8")
    private val colBoostViolet = Color.parseColor("#8A7AE6")

    // Well (floating recess around disc)
    private val bgWellLift   = Color.parseColor("#16161E")
    private val bgWell       = Color.parseColor("#0C0C12")
    private val bgWellShadow = Color.parseColor("#050508")

    // Shell bezel — faceted gradient
    private val bgBezelHi    = Color.parseColor("#2A2E3A")
    private val bgBezel      = Color.parseColor("#1E212C")
    private val bgBezelLo    = Color.parseColor("#12131A")

    /**
     * Set only in setState, so it always matches state. It is also one of the cache keys compared
     * in onDraw.
     */
    private var accent: Int = colOff
    private var state = State.OFF

    private var pulse = 0.5f  // 0‥1 used by CONNECTING glow
    private var glow  = 0.59f // 0‥1
    /**
     * Scales only the shell, well and disc radii. The outer ring is placed from the unpressed
     * radius, so it stays still while the button shrinks.
     */
    private var press = 1f   // 1 idle, <1 when pressed
    /**
     * Drops from 1 to 0 after each touch-down. At 0, drawTapPulse draws nothing.
     */
    private var tapPulse = 0f
    /**
     * True only between a DOWN this view accepted and the matching UP or CANCEL. It gates the
     * click and the return value for other actions.
     */
    private var trackingTouch = false

    /**
     * At most one of pulseAnim and glowAnim runs at a time: setState cancels both and then starts
     * only the one its branch needs.
     */
    private var pulseAnim: ValueAnimator? = null
    private var glowAnim:  ValueAnimator? = null
    private var pressAnim: ValueAnimator? = null
    private var tapPulseAnim: ValueAnimator? = null

    /**
     * Both paints are shared by every draw helper. Each helper calls clearFx first, because the
     * previous helper may have left a shader, colour or alpha on the paint.
     */
    private val fillPaint   = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // Shaders rebuilt when size, accent or state change.
    private var bezelShader: RadialGradient? = null
    private var wellShader: RadialGradient? = null
    private var wellShadowShader: RadialGradient? = null
    private var discShader: RadialGradient? = null
    private var specularShader: RadialGradient? = null
    private var auroraShader: SweepGradient? = null
    private val shaderMatrix = Matrix()

    /**
     * Size, accent and state the cached shaders were built for. shadersState starts null, so the
     * first onDraw with a non-zero size always rebuilds.
     */
    private var shadersW = 0
    private var shadersH = 0
    private var shadersAccent = 0
    private var shadersState: State? = null

    /**
     * Without setWillNotDraw(false) a plain View may skip onDraw entirely. Clickable and focusable
     * let it receive taps and keyboard focus.
     */
    init {
        isClickable = true
        isFocusable = true
        // The view paints its own content, so make sure onDraw runs.
        setWillNotDraw(false)
    }

    fun setState(newState: State) {
        // Re-setting the same state returns here with no animator restart. onAttachedToWindow
        // depends on this check by flipping state first.
        if (newState == state) return
        state = newState
        accent = when (newState) { State.OFF -> colOff; State.CONNECTING -> colConn; State.ON -> colOn }

        // Cancelling before starting a new animator stops two listeners writing the same field.
        // The old instances are dropped once cancelled.
        pulseAnim?.cancel(); glowAnim?.cancel()
        pulseAnim = null; glowAnim = null

        when (newState) {
            State.OFF -> {
                pulse = 0f; glow = 0.59f
                // With REVERSE mode, each half-swing between 0.46 and 0.74 takes 2.8 s. Because
                // every state starts an INFINITE animator, the view redraws continuously while
                // attached, and that redraw also advances the aurora rotation.
                glowAnim = ValueAnimator.ofFloat(0.46f, 0.74f).apply {
                    duration = 2800L; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { glow = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
            State.CONNECTING -> {
                pulse = 0.5f; glow = 0f
                // Only CONNECTING animates pulse. Glow is zeroed here because drawSoftGlow uses
                // pulse instead of glow in this state.
                pulseAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 2400L; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
            State.ON -> {
                pulse = 0f; glow = 0.81f
                glowAnim = ValueAnimator.ofFloat(0.68f, 1.0f).apply {
                    duration = 2200L; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { glow = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
        }
        // Rebuild the state-dependent shaders before requesting a redraw.
        if (width > 0 && height > 0) rebuildCachedShaders(width, height)
        // Requested even when the view has no size yet, so the first real layout and draw pick up
        // the new state.
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        // ACTION_DOWN always consumes the event. Later actions other than UP and CANCEL are kept
        // only while a DOWN is being tracked.
        return when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                trackingTouch = true
                animateTapPulse()
                animatePress(0.965f)
                true
            }
            MotionEvent.ACTION_UP -> {
                // The click fires only if this view saw the DOWN, so a stray UP never counts as a
                // tap.
                if (trackingTouch) {
                    trackingTouch = false
                    animatePress(1f)
                    performClick()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                trackingTouch = false
                animatePress(1f)
                true
            }
            else -> trackingTouch
        }
    }

    /**
     * Only delegates to View.performClick, which calls the click listener and sends the
     * accessibility click event.
     */
    override fun performClick(): Boolean = super.performClick()

    /**
     * Starting from the current press value means that lifting mid-press reverses smoothly from
     * wherever the shrink had reached. For example, from 0.98 it animates back to 1 over 120 ms.
     */
    private fun animatePress(to: Float) {
        pressAnim?.cancel()
        pressAnim = ValueAnimator.ofFloat(press, to).apply {
            duration = 120L
            addUpdateListener { press = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun animateTapPulse() {
        tapPulseAnim?.cancel()
        // Linear fade from 1 to 0 over 220 ms. Each new DOWN restarts the fade from 1.
        tapPulseAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 220L
            interpolator = LinearInterpolator()
            addUpdateListener { tapPulse = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildCachedShaders(w, h)
    }

    /**
     * Shader centres depend on the absolute view size, so they must be rebuilt after every resize
     * as well as after a state change.
     */
    private fun rebuildCachedShaders(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        val cx = w / 2f
        val cy = h / 2f
        val unit = Math.min(w, h) / 2f

        // Example: a 400×300 px view gives unit 150, shellR 61.5, wellR 47.97 and discBaseR 38.13.
        // The drawn values shrink further by the press factor.
        val shellR = unit * SHELL_FRAC
        val wellR = shellR * 0.78f
        val discBaseR = shellR * 0.62f

        // ── Facet bezel — offset highlight so it reads as cut glass ──
        bezelShader = RadialGradient(
            cx - shellR * 0.22f,
            cy - shellR * 0.28f,
            shellR * 1.12f,
            intArrayOf(bgBezelHi, bgBezel, bgBezelLo),
            floatArrayOf(0f, 0.46f, 1f),
            Shader.TileMode.CLAMP,
        )

        // ── Recessed well: deep bowl + soft inner lip shadow (embedded in shell) ──
        wellShader = RadialGradient(
            cx,
            cy - wellR * 0.10f,
            wellR,
            intArrayOf(bgWellLift, bgWell, bgWellShadow),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP,
        )
        // Inner lip shadow
        wellShadowShader = RadialGradient(
            cx,
            cy + wellR * 0.12f,
            wellR,
            intArrayOf(0x00000000, 0x00000000, Color.argb(88, 0, 0, 0)),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP,
        )

        // Brighter states get a stronger white highlight at the gradient centre. For example, ON
        // lifts the accent 20% toward white.
        val coreHi = when (state) {
            State.OFF -> 0.11f
            State.CONNECTING -> 0.16f
            State.ON -> 0.20f
        }
        // OFF darkens the edge most, 46% toward black, so the red disc reads deeper than the green
        // one.
        val coreRim = when (state) {
            State.OFF -> 0.46f
            State.CONNECTING -> 0.36f
            State.ON -> 0.30f
        }
        // Centred up and to the left of the disc, so the lit spot sits at the top-left and the rim
        // falls into shadow.
        discShader = RadialGradient(
            cx - discBaseR * 0.20f,
            cy - discBaseR * 0.26f,
            discBaseR * 1.08f,
            intArrayOf(lift(accent, coreHi), accent, sink(accent, coreRim)),
            floatArrayOf(0f, 0.38f, 1f),
            Shader.TileMode.CLAMP,
        )
        specularShader = RadialGradient(
            cx - discBaseR * 0.28f,
            cy - discBaseR * 0.34f,
            discBaseR * 0.36f,
            intArrayOf(Color.argb(38, 255, 255, 255), 0x00000000),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )

        // The colour list ends on the same teal it starts with, so the 0° and 360° ends of the
        // sweep meet without a visible seam.
        auroraShader = SweepGradient(
            cx,
            cy,
            intArrayOf(colBoostTeal, colBoostIndigo, colBoostViolet, colBoostTeal),
            floatArrayOf(0f, 0.34f, 0.68f, 1f),
        )

        // Recording these keys stops onDraw from rebuilding again on the next frame.
        shadersW = w
        shadersH = h
        shadersAccent = accent
        shadersState = state
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val unit = Math.min(width, height) / 2f
        // A view smaller than 2 px on its short side draws nothing. This also avoids building
        // zero-radius gradients.
        if (unit < 1f) return

        // Safety net for size or state changes that happened while the view had zero size, when
        // setState skipped the rebuild.
        if (width != shadersW || height != shadersH ||
            accent != shadersAccent || state != shadersState) {
            rebuildCachedShaders(width, height)
        }

        val nowUptime = SystemClock.uptimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        // Read once per frame from VpnUiPulse, so one frame uses one consistent boost state.
        // drawSoftGlow reads the flag again on its own.
        val boostActive = VpnUiPulse.bypassActive
        // Progress is -1 when no burst is running, which makes burstEnergy 0 and skips both burst
        // layers.
        val burstProgress = boostBurstProgress(nowElapsed)
        val burstEnergy = boostBurstEnergy(burstProgress)

        val shellR = unit * SHELL_FRAC * press
        val wellR = shellR * 0.78f

        // ── Outer rim ring radius ──
        val ringR = unit * SHELL_FRAC + dp(7f)

        // Layers are painted back to front: glow, aurora, tap ripple, ring, bezel, well, disc,
        // shockwave. Each later layer covers the earlier ones.
        drawSoftGlow(canvas, cx, cy, ringR)
        // Smart Boost aurora rim while boost is active or the burst is still running.
        if (boostActive || burstEnergy > 0f) {
            // Shown while the flag is set or while a burst is still fading, so the rim lingers
            // after the flag clears until energy reaches 0.
            drawBoostRim(canvas, cx, cy, ringR, nowUptime, burstEnergy, boostActive)
        }
        drawTapPulse(canvas, cx, cy, ringR)

        // Ring body
        clearFx(fillPaint)
        fillPaint.color = withAlpha(bgBezel, 0.34f)
        canvas.drawCircle(cx, cy, ringR + dp(5f), fillPaint)

        clearFx(strokePaint)
        strokePaint.strokeWidth = dp(2.6f)
        // The OFF ring is slightly translucent, 0.80, while the other states are nearly opaque.
        strokePaint.color = withAlpha(accent, if (state == State.OFF) 0.80f else 0.98f)
        canvas.drawCircle(cx, cy, ringR, strokePaint)
        // ON adds a faint halo whose alpha follows glow: 0.12 to 0.22, which is 0.188 to 0.22
        // across ON's glow range.
        if (state == State.ON) {
            strokePaint.strokeWidth = dp(1.2f)
            strokePaint.color = withAlpha(accent, 0.12f + glow * 0.10f)
            canvas.drawCircle(cx, cy, ringR + dp(4f), strokePaint)
        } else if (state == State.CONNECTING) {
            strokePaint.strokeWidth = dp(1.5f)
            strokePaint.color = withAlpha(accent, 0.16f + pulse * 0.18f)
            canvas.drawCircle(cx, cy, ringR + dp(3f), strokePaint)
        }

        // ── Glass facet bezel + recessed well ───────────────────────────
        clearFx(fillPaint)
        // The bezel, well and lip-shadow layers are drawn as filled circles. The lip shadow is
        // transparent inside 58% of its radius, so it darkens only the well's edge.
        fillPaint.shader = bezelShader
        canvas.drawCircle(cx, cy, shellR, fillPaint)

        fillPaint.shader = wellShader
        canvas.drawCircle(cx, cy, wellR, fillPaint)
        fillPaint.shader = wellShadowShader
        canvas.drawCircle(cx, cy, wellR, fillPaint)
        fillPaint.shader = null

        clearFx(strokePaint)
        strokePaint.strokeWidth = dp(1.15f)
        strokePaint.color = Color.argb(72, 0, 0, 0)
        // A dark stroke just inside the well edge and a faint light stroke on it make a bevelled
        // lip.
        canvas.drawCircle(cx, cy, wellR * 0.985f, strokePaint)
        strokePaint.strokeWidth = dp(0.9f)
        strokePaint.color = Color.argb(28, 255, 255, 255)
        canvas.drawCircle(cx, cy, wellR, strokePaint)

        // ── Recessed lit disc ──
        drawInnerDisc(canvas, cx, cy, shellR)

        // ── Reaction shockwave after Smart Boost burst ──────────────────────────
        if (burstEnergy > 0f) {
            drawBurstShockwave(canvas, cx, cy, ringR, burstProgress, burstEnergy)
        }
    }

    /** Ambient bloom around the rim. */
    private fun drawSoftGlow(canvas: Canvas, cx: Float, cy: Float, ringR: Float) {
        // CONNECTING maps pulse from 0–1 into 0.38–1 so the bloom never fully vanishes. The other
        // states use the glow animator directly.
        val breathe = when (state) {
            State.CONNECTING -> 0.38f + pulse * 0.62f
            else -> glow
        }
        // Base glow strength per state.
        val baseGlow = when (state) {
            State.OFF -> 0.085f * breathe
            State.CONNECTING -> 0.15f * breathe
            State.ON -> 0.20f * breathe
        }
        // Example: in ON with glow 1 and the boost flag set, alpha is 0.23. The three circles then
        // use 0.097, 0.166 and 0.23, from the outermost inward.
        val diffuseAlpha = baseGlow + if (VpnUiPulse.bypassActive) 0.03f else 0f

        clearFx(fillPaint)
        fillPaint.color = withAlpha(accent, diffuseAlpha * 0.42f)
        canvas.drawCircle(cx, cy, ringR + dp(18f), fillPaint)
        fillPaint.color = withAlpha(accent, diffuseAlpha * 0.72f)
        canvas.drawCircle(cx, cy, ringR + dp(11f), fillPaint)
        fillPaint.color = withAlpha(accent, diffuseAlpha)
        canvas.drawCircle(cx, cy, ringR + dp(5.5f), fillPaint)
    }

    /** One soft ripple after a tap. */
    private fun drawTapPulse(canvas: Canvas, cx: Float, cy: Float, ringR: Float) {
        if (tapPulse <= 0f) return
        val t = tapPulse.coerceIn(0f, 1f)
        // As t falls from 1 to 0, the ripple grows outward by up to 10 dp while its stroke thins
        // and fades. At t 0.5 it sits 7 dp outside the ring with alpha 0.29.
        val rr = ringR + dp(2f) + (1f - t) * dp(10f)
        clearFx(strokePaint)
        strokePaint.strokeWidth = dp(1.8f + 1.2f * t)
        strokePaint.color = withAlpha(accent, 0.18f + 0.22f * t)
        canvas.drawCircle(cx, cy, rr, strokePaint)
    }

    /**
     * Primary lit disc in the accent color (red OFF, yellow CONNECTING, green ON).
     * Slight breathe while CONNECTING.
     */
    private fun drawInnerDisc(canvas: Canvas, cx: Float, cy: Float, shellR: Float) {
        val breathe = if (state == State.CONNECTING) pulse else 1f
        val baseR = shellR * 0.62f
        // While CONNECTING, the disc radius breathes between 97% and 100% of its base, following
        // pulse.
        val discR = if (state == State.CONNECTING) baseR * (0.97f + 0.03f * breathe) else baseR
        val discAlpha = when (state) {
            State.OFF -> 0.92f
            State.CONNECTING -> 0.82f + 0.14f * breathe
            State.ON -> 0.97f
        }

        clearFx(fillPaint)
        fillPaint.shader = discShader
        // Paint alpha scales the shader output, so a single alpha dims the whole gradient. It is
        // reset to 255 right after the draw.
        fillPaint.alpha = (255f * discAlpha).toInt().coerceIn(0, 255)
        canvas.drawCircle(cx, cy, discR, fillPaint)
        fillPaint.alpha = 255
        fillPaint.shader = null

        // Thin deep rim around the lit disc
        clearFx(strokePaint)
        strokePaint.strokeWidth = dp(1.05f)
        // The rim colour is the accent darkened 55% toward black, and its opacity follows the
        // disc's own alpha.
        strokePaint.color = withAlpha(sink(accent, 0.55f), 0.42f * discAlpha)
        canvas.drawCircle(cx, cy, discR * 0.985f, strokePaint)

        // Specular glint
        clearFx(fillPaint)
        fillPaint.shader = specularShader
        canvas.drawCircle(cx, cy, discR, fillPaint)
        fillPaint.shader = null
    }

    /**
     * Smart Boost — iridescent Aurora band (teal→indigo→violet) with a slow rotation.
     */
    private fun drawBoostRim(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        ringR: Float,
        nowUptime: Long,
        burstEnergy: Float,
        boostActive: Boolean,
    ) {
        // Does nothing until rebuildCachedShaders has run with a non-zero size.
        val baseShader = auroraShader ?: return
        // Slow rotation driven by uptime.
        val angle = (nowUptime * 0.028f) % 360f
        shaderMatrix.reset()
        shaderMatrix.preRotate(angle, cx, cy)
        // This changes the one shared aurora shader, so the shockwave drawn later in the same
        // frame uses the same rotation.
        baseShader.setLocalMatrix(shaderMatrix)

        clearFx(strokePaint)
        strokePaint.shader = baseShader
        // Example: boost active with energy 0 gives 0.26. Inactive with energy 1 gives 0.30.
        // Active with energy 1 gives 0.40.
        val arcAlpha = (if (boostActive) 0.1f else 0f) + 0.16f + 0.14f * burstEnergy
        strokePaint.alpha = (arcAlpha * 255f).toInt().coerceIn(0, 255)
        strokePaint.strokeWidth = dp(3.2f)
        canvas.drawCircle(cx, cy, ringR + dp(3f), strokePaint)
        strokePaint.alpha = 255
        strokePaint.shader = null
    }

    /**
     * Expanding shockwave ring during the Smart Boost burst.
     */
    private fun drawBurstShockwave(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        ringR: Float,
        burstProgress: Float,
        burstEnergy: Float,
    ) {
        val p = burstProgress.coerceIn(0f, 1f)
        // Example: at p 0.5 the ring sits 17 dp outside ringR, and the stroke is 0.89 × 2.2 dp.
        val radius = ringR + dp(6f) + dp(22f) * p
        clearFx(strokePaint)
        strokePaint.strokeWidth = dp(2.2f) * (1.08f - 0.38f * p)

        // The else branch gives a plain teal ring when the aurora shader has not been built yet.
        val burstShader = auroraShader
        if (burstShader != null) {
            strokePaint.shader = burstShader
            strokePaint.alpha = ((0.22f + burstEnergy * 0.22f) * 255f).toInt().coerceIn(0, 255)
        } else {
            strokePaint.color = withAlpha(colBoostTeal, 0.28f + 0.16f * burstEnergy)
        }
        canvas.drawCircle(cx, cy, radius, strokePaint)
        strokePaint.alpha = 255
        strokePaint.shader = null
    }

    private fun boostBurstProgress(nowElapsed: Long): Float {
        val endsAt = VpnUiPulse.smartBoostUntilElapsed
        // A deadline at or before now means no burst is running, and the sentinel -1 is returned.
        if (endsAt <= nowElapsed) return -1f
        // Example: 1000 ms left gives remain 0.4 and progress 0.6. With more than 2500 ms left,
        // remain is clamped to 1, so progress stays 0 until the last 2.5 s.
        val remain = ((endsAt - nowElapsed) / BOOST_BURST_MS).coerceIn(0f, 1f)
        return 1f - remain // 0 at activation, -> 1 near expiration
    }

    private fun boostBurstEnergy(progress: Float): Float {
        if (progress < 0f) return 0f
        // Fades linearly from 1 at progress 0 to 0 at progress 0.18, giving a sharp opening flash.
        val introFlash = ((0.18f - progress) / 0.18f).coerceIn(0f, 1f)
        // A sine hump over the window, tapered by up to 42% toward the end. At progress 0.6 it is
        // 0.951 × 0.748, about 0.71.
        val elegantSurge = sin(PI.toFloat() * progress).coerceAtLeast(0f) * (1f - 0.42f * progress)
        // Whichever curve is higher wins. At progress 0.05 the flash gives 0.72, against 0.15 from
        // the surge.
        return max(introFlash, elegantSurge).coerceIn(0f, 1f)
    }

    /** Resets shader, effects and alpha on a cached Paint. */
    private fun clearFx(p: Paint) {
        // Clears shader, path effect and mask filter, and makes the paint opaque. Colour and
        // stroke width are left for the caller to set.
        p.shader = null
        p.pathEffect = null
        p.maskFilter = null
        p.alpha = 0xFF
    }

    /**
     * Example: lift with t 0.2 turns a channel value of 100 into 100 × 0.8 + 255 × 0.2 = 131.
     */
    private fun lift(c: Int, t: Float): Int = mixRgb(c, Color.WHITE, t)
    private fun sink(c: Int, t: Float): Int = mixRgb(c, Color.BLACK, t)

    /**
     * Blends each RGB channel linearly with t clamped to 0–1. The result is always opaque, because
     * the alpha of both inputs is ignored.
     */
    private fun mixRgb(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        val ik = 1f - k
        return Color.rgb(
            (Color.red(a) * ik + Color.red(b) * k).toInt().coerceIn(0, 255),
            (Color.green(a) * ik + Color.green(b) * k).toInt().coerceIn(0, 255),
            (Color.blue(a) * ik + Color.blue(b) * k).toInt().coerceIn(0, 255),
        )
    }

    /**
     * Replaces the colour's alpha with a clamped fraction. For example, 0.5 becomes 127 because
     * the conversion truncates.
     */
    private fun withAlpha(c: Int, a: Float) = Color.argb((a.coerceIn(0f,1f)*255).toInt(), Color.red(c), Color.green(c), Color.blue(c))
    /**
     * Converts dp to pixels using the current display density. For example, at density 2, dp(7f)
     * is 14 px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the infinite animators from writing fields and invalidating a detached view.
        pulseAnim?.cancel(); glowAnim?.cancel()
        pressAnim?.cancel(); tapPulseAnim?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Flip the stored state so setState re-applies the current one,
        // restarting the animators cancelled on detach and rebuilding shaders.
        val snap = state
        // Swapping to a different value defeats setState's same-state early return, so
        // setState(snap) runs fully and starts the animator for snap again.
        state = if (snap == State.OFF) State.ON else State.OFF
        setState(snap)
    }
}
