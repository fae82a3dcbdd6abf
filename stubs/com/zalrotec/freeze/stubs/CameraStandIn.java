/*
 * All state is static. setAnalyzer on any ImageAnalysis stores the executor and analyzer that
 * deliver later uses, and binding only records use cases in a list that unbindAll empties.
 */
package com.zalrotec.freeze.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's camera, a device that is not here (CameraX's own test camera is not
 * served). Robolectric shadows, installed by robolectric.properties: ProcessCameraProvider hands
 * out its provider at once, binding use cases needs no camera, and the analyzer a screen sets on
 * its ImageAnalysis is kept, so that {@link #deliver} hands it the luma frames a run gives (with
 * their row stride, as a camera's planes have) on the executor the screen gave.
 */
public final class CameraStandIn {
    private static volatile Executor executor;
    private static volatile ImageAnalysis.Analyzer analyzer;
    private static final List<UseCase> bound = new CopyOnWriteArrayList<>();

    private CameraStandIn() {}

    /** The use cases bound now. */
    public static List<UseCase> bound() {
        return bound;
    }

    /** Hands the analyzer one frame of [width] x [height] luma, [rowStride] bytes a row; false when none is set. */
    public static boolean deliver(byte[] luma, int width, int height, int rowStride) {
        ImageAnalysis.Analyzer a = analyzer;
        Executor e = executor;
        if (a == null || e == null) return false;
        e.execute(() -> a.analyze(new Frame(luma, width, height, rowStride)));
        return true;
    }

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion", isInAndroidSdk = false)
    public static class ShadowProviderCompanion {
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
        }
    }

    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class ShadowProvider {
        @Implementation
        protected void unbindAll() {
            bound.clear();
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            bound.addAll(Arrays.asList(useCases));
            // Returns null, unlike CameraX, which returns the bound Camera.
            return null;
        }
    }

    @Implements(value = ImageAnalysis.class, isInAndroidSdk = false)
    public static class ShadowImageAnalysis {
        @Implementation
        protected void setAnalyzer(Executor e, ImageAnalysis.Analyzer a) {
            executor = e;
            analyzer = a;
        }

        @Implementation
        protected void clearAnalyzer() {
            analyzer = null;
        }
    }

    /** One camera frame: its luma plane only, as the analyzer reads it. */
    private static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;
        private Rect crop;

        Frame(byte[] luma, int width, int height, int rowStride) {
            this.width = width;
            this.height = height;
            this.crop = new Rect(0, 0, width, height);
            this.planes = new PlaneProxy[] {new PlaneProxy() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(luma); }
            }};
        }

        @Override public void close() {}
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        /**
         * Reports YUV_420_888 but has only the luma plane, unlike a real frame of that format,
         * which has three planes.
         */
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        /**
         * Null here, while CameraX gives every frame its ImageInfo.
         */
        @Override public ImageInfo getImageInfo() { return null; }
        @Override public Image getImage() { return null; }
    }
}
