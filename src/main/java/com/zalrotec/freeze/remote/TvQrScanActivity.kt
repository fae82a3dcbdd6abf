/*
 * Shows a full-screen camera preview with a hint, asks for camera permission if needed, and then
 * binds a CameraX preview and image-analysis use case to this activity. Each analysed frame is
 * copied into a luma-only LumaFrame and decoded by a QR-only ZXing reader, first upright and then
 * turned by 180 degrees. The first text decoded is returned as the "qr" extra with RESULT_OK, and
 * the activity finishes. The isScanning flag makes later frames close unread, and onDestroy
 * detaches the analyzer, unbinds the camera and stops the analysis thread.
 */
package com.zalrotec.freeze.remote

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

import core.LumaFrame

import java.util.concurrent.Executors

class TvQrScanActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before startCamera can run, because the preview use case reads its
     * surfaceProvider.
     */
    lateinit var preview: PreviewView
    var cameraProvider: ProcessCameraProvider? = null
    var imageAnalysis: ImageAnalysis? = null
    /**
     * A single thread runs analyzeImage one frame at a time, so the shared qrReader is never used
     * by two decodes at once.
     */
    val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * The hints limit decoding to QR codes and enable TRY_HARDER, which trades speed for more
     * thorough searching.
     */
    val qrReader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            ),
        )
    }

    /**
     * Set once a code decodes, and never cleared. After that, every incoming frame is closed
     * without decoding while finish is pending.
     */
    @Volatile var isScanning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = PreviewView(this)

        val hint = TextView(this).apply {
            text = "Наведите на QR-код на экране телевизора"
            setTextColor(Color.WHITE)
            textSize = 15f
            setPadding(32, 32, 32, 32)
            setBackgroundColor(0x88000000.toInt())
        }

        val root = FrameLayout(this).apply {
            addView(preview, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            addView(hint, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply { gravity = Gravity.TOP })
        }
        setContentView(root)

        // Without the permission, startCamera waits for onRequestPermissionsResult. With it, the
        // camera starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), RC_CAMERA)
        } else {
            startCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(requestCode, perms, res)
        // An empty result array, as from a cancelled request, counts as a denial: a toast is shown
        // and the activity finishes.
        if (requestCode == RC_CAMERA && res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, "Для сканирования QR нужен доступ к камере", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // Binds the preview and the QR analysis to this activity once CameraX is ready.
    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            {
                // The listener runs after the future completes, so get() here returns without
                // blocking the main thread.
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                val previewUseCase = Preview.Builder()
                    .build()
                    .also { it.setSurfaceProvider(preview.surfaceProvider) }
                // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while a decode is running, so
                // a slow decode does not build a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(analysisExecutor, ::analyzeImage) }
                imageAnalysis = analysis
                // Unbinding first keeps a repeated startCamera call from adding a second set of
                // use cases.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysis)
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    override fun onDestroy() {
        // Each teardown step is wrapped separately, so a failure in one does not skip the others.
        runCatching { imageAnalysis?.clearAnalyzer() }
        runCatching { cameraProvider?.unbindAll() }
        runCatching { analysisExecutor.shutdownNow() }
        super.onDestroy()
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun analyzeImage(image: ImageProxy) {
        if (isScanning) {
            // Every path closes the ImageProxy, because ImageAnalysis delivers no further frames
            // until the current one is closed.
            image.close()
            return
        }

        val frame = imageToFrame(image)

        // If the upright frame does not decode, try it turned by 180 degrees.
        try {
            val decoded = decodeQr(frame) ?: decodeQr(rotateFrame(frame, 180))
            if (decoded != null) {
                // The flag is set before the UI post, so frames analysed before finish runs are
                // skipped.
                isScanning = true
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra("qr", decoded))
                    finish()
                }
            }
        } finally {
            image.close()
        }
    }

    fun decodeQr(frame: LumaFrame): String? {
        return try {
            // The whole width by height array is read as a luminance plane with no crop offset and
            // no horizontal mirroring.
            val src = PlanarYUVLuminanceSource(frame.data, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
            val bmp = BinaryBitmap(HybridBinarizer(src))
            // When no code is found ZXing throws, and the catch below turns that into null.
            qrReader.decodeWithState(bmp)?.text
        } catch (_: Exception) {
            null
        } finally {
            // reset runs on success and on failure, so the reader starts each decode from a clean
            // state.
            qrReader.reset()
        }
    }

    fun rotateFrame(frame: LumaFrame, rotation: Int): LumaFrame {
        // Normalising maps any angle into 0..359, for example -90 to 270 and 450 to 90. An angle
        // that is not a multiple of 90 falls to the else branch and returns the frame unchanged.
        val normalized = ((rotation % 360) + 360) % 360
        if (normalized == 0) return frame
        val src = frame.data
        val w = frame.width
        val h = frame.height
        return when (normalized) {
            90 -> {
                val out = ByteArray(src.size)
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        // This is a clockwise quarter turn: source (x, y) lands at row x, column
                        // h-1-y of an image h wide. With w=4 and h=2, pixel (3, 0) goes to index
                        // 3*2+1 = 7.
                        out[x * h + (h - 1 - y)] = src[y * w + x]
                    }
                }
                LumaFrame(out, h, w)
            }
            180 -> {
                val out = ByteArray(src.size)
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        // Both axes are mirrored and the size is kept. With w=4 and h=2, index 0
                        // (x=0, y=0) moves to 1*4+3 = 7, the last pixel.
                        out[(h - 1 - y) * w + (w - 1 - x)] = src[y * w + x]
                    }
                }
                LumaFrame(out, w, h)
            }
            270 -> {
                val out = ByteArray(src.size)
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        // This is a counter-clockwise quarter turn: source (x, y) lands at row
                        // w-1-x, column y, so width and height swap as in the 90-degree case.
                        out[(w - 1 - x) * h + y] = src[y * w + x]
                    }
                }
                LumaFrame(out, h, w)
            }
            else -> frame
        }
    }

    companion object {
        /**
         * This request code ties the permission request in onCreate to the check in
         * onRequestPermissionsResult.
         */
        private const val RC_CAMERA = 42

        // Copies the luma plane, honouring row padding (rowStride) and pixelStride.
        @JvmStatic
        fun imageToFrame(image: ImageProxy): LumaFrame {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            // Both strides are forced to at least 1, so the row offsets and the x step below never
            // become zero.
            val rowStride = plane.rowStride.coerceAtLeast(1)
            val pixelStride = plane.pixelStride.coerceAtLeast(1)
            // duplicate gives an independent position and limit, so the reads below leave the
            // plane's own buffer position untouched. rewind starts reading at byte 0.
            val buffer = plane.buffer.duplicate()
            buffer.rewind()
            val data = ByteArray(w * h)

            // Быстрый путь: буфер плотный (pixelStride = 1, rowStride равен ширине).
            if (pixelStride == 1 && rowStride == w && buffer.remaining() >= data.size) {
                buffer.get(data, 0, data.size)
                return LumaFrame(data, w, h)
            }

            // Slow path: each row is read from offset y*rowStride, and every pixelStride-th byte
            // is taken. With w=3 and pixelStride=2, bytes 0, 2 and 4 of each row are kept.
            val rowBuffer = ByteArray(rowStride)
            var out = 0
            for (y in 0 until h) {
                val rowStart = y * rowStride
                // A row that starts past the buffer's limit ends the copy. The remaining rows stay
                // zero because the new array starts filled with zeros.
                if (rowStart >= buffer.limit()) break
                buffer.position(rowStart)
                val available = minOf(rowStride, buffer.remaining())
                buffer.get(rowBuffer, 0, available)
                var inX = 0
                var x = 0
                while (x < w) {
                    // Pixels beyond the bytes actually read from a short last row are written as
                    // 0.
                    data[out++] = if (inX < available) rowBuffer[inX] else 0
                    inX += pixelStride
                    x += 1
                }
            }
            return LumaFrame(data, w, h)
        }
    }
}
