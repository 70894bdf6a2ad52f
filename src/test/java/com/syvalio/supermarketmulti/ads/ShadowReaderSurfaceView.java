/*
 * Robolectric shadow that gives each SurfaceView a holder whose surface comes from an ImageReader
 * sized to the view. The reader is created on the first getSurface call after layout. Frames drawn
 * into it are drained on the main looper so its buffers keep coming free, and the surface frame
 * always reports the view's current size.
 */
package com.syvalio.supermarketmulti.ads;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test shadow: Robolectric's SurfaceView holder has no surface, so this one hands out a valid
 * ImageReader-backed surface (drained on the main looper) and a frame of the view's size.
 */
@Implements(SurfaceView.class)
public class ShadowReaderSurfaceView extends ShadowSurfaceView {
    private final ReaderHolder holder = new ReaderHolder();

    @Implementation protected SurfaceHolder getHolder() { return holder; }

    private final class ReaderHolder extends FakeSurfaceHolder {
        private ImageReader reader;

        @Override public Surface getSurface() {
            // Before layout the view is 0x0, so no reader is made and null is returned. Once
            // created, the reader keeps its first size even if the view is resized later.
            if (reader == null && realView.getWidth() > 0 && realView.getHeight() > 0) {
                // Two buffers let one frame be drawn while the other is being acquired and closed.
                reader = ImageReader.newInstance(realView.getWidth(), realView.getHeight(),
                        PixelFormat.RGBA_8888, 2);
                // acquireLatestImage returns null when no frame is ready, and try-with-resources
                // skips a null resource. Closing the image at once hands its buffer back to the
                // producer.
                reader.setOnImageAvailableListener(r -> {
                    try (Image ignored = r.acquireLatestImage()) { /* drained */ }
                }, new Handler(Looper.getMainLooper()));
            }
            return reader == null ? null : reader.getSurface();
        }

        /**
         * This rect follows the view's current size even if it differs from the reader's.
         */
        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
