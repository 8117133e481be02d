/*
 * Keeps the view's drawing of the current mode in step with changes. It either posts view
 * invalidations directly or, while the worker thread group runs in non-blocking mode, paints
 * changed areas into a cached screen-sized bitmap and queues them. invalidateRect paints into the
 * cache under the bitmapAvailable spin lock and adds the area to dirtyRects. process, run by the
 * worker, takes one area per call and asks the view to redraw it. drawScreen then copies the cache
 * onto the view's canvas under the same lock, or, with no cache, waits on the ready flag and draws
 * the mode straight onto that canvas.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class ScreenUpdater implements SystemThreadUnit {
    private AbstractModeContext context;

    /**
     * Gate for direct drawing in drawScreen; it starts true, so drawing is allowed until switched
     * off.
     */
    private AtomicBoolean ready;
    /**
     * Areas already painted into the cache that still need a view invalidation; invalidateRect
     * fills it and process drains it.
     */
    private ConcurrentLinkedQueue<Rect> dirtyRects;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint clearPaint;
    /**
     * True when the cache bitmap is free; false while a thread holds it for reading or painting.
     */
    private AtomicBoolean bitmapAvailable;

    public ScreenUpdater(AbstractModeContext modeContext) {
        super();
        this.context = modeContext;
        this.ready = new AtomicBoolean(true);
        this.dirtyRects = new ConcurrentLinkedQueue<Rect>();
        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setStyle(Style.FILL);
        this.clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        this.bitmapAvailable = new AtomicBoolean(true);
    }

    /** While off, drawing to the screen waits, so no half-written layer shows. */
    public void setEnabled(boolean ready) {
        this.ready.set(ready);
    }

    void setRenderEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    void setRunning(boolean running) {
        setEnabled(running);
    }

    /** Whether the screen bitmap is being drawn. */
    boolean isRendering() {
        return !this.bitmapAvailable.get();
    }

    /** Whether areas are still waiting to be shown. */
    boolean isBusy() {
        return isRendering() || !this.dirtyRects.isEmpty();
    }

    public void drawScreen(Canvas cv) {
        if (this.context.mMode != null) {
            // A recycled bitmap counts as no cache, so the fallback path draws directly.
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                lockBitmap();
                cv.drawBitmap(this.bitmap, 0, 0, null);
                unlockBitmap();
            } else {
                // wait until drawing is allowed, then draw directly onto the given canvas
                try {
                    while (ready.get() == false) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    DebugLog.log("ScreenUpdater onDraw(Canvas) InterruptedException");
                }
                drawContent(cv, null, this.context.viewMatrix);
            }
        }
    }

    private void lockBitmap() {
        // lock
        try {
            // Spin-wait guard shared by the screen draw and the worker's redraw, so the cached
            // bitmap is never read while half-painted. The check and the set are one atomic swap.
            while (!this.bitmapAvailable.compareAndSet(true, false)) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            DebugLog.log("ScreenUpdater lock() InterruptedException");
            this.bitmapAvailable.set(false);
        }
    }

    private void unlockBitmap() {
        // unlock
        this.bitmapAvailable.set(true);
    }

    public void invalidateScreen() {
        // Draw Screen
        if ((this.context.mThreadGroup.isRunning()) && !this.context.mSetting.isBlockingMode()) {
            Rect r = this.context.mSetting.getReadOnlyScreenRect();
            invalidateRect(new RectF(r));
        } else {
            this.context.mView.postInvalidate();
        }
    }

    public void invalidateRect(RectF updateRect) {
        // Draw Canvas
        Rect rect = new Rect((int) updateRect.left, (int) updateRect.top, (int) updateRect.right, (int) updateRect.bottom);
        // Casting truncates, then the one-pixel outset covers fractional edges: (10.7, 20.2, 30.9,
        // 40.5) becomes (10, 20, 30, 40) and then (9, 19, 31, 41); with a canvas rect at (5, 8),
        // the offset gives (14, 27, 36, 49).
        rect.inset(-1, -1);
        Rect r = this.context.mSetting.getReadOnlyCanvasRect();
        rect.offset(r.left, r.top);
        if (this.context.mSetting.isBlockingMode() || !this.context.mThreadGroup.isRunning()) {
            if (this.context.isUpdateScreen()) {
                this.context.mView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
            }
        } else {
            // If the cache can't be allocated, the area is still queued, so the view is
            // invalidated and drawScreen takes its direct-draw path.
            Canvas cv = getScreenCanvas();
            if (cv != null) {
                lockBitmap();
                drawContent(cv, rect, this.context.viewMatrix);
                unlockBitmap();
            }

            this.dirtyRects.add(rect);
        }
    }

    @Override
    public void process() {
        // One area per call; when screen updates are off, the polled area is dropped rather than
        // requeued.
        Rect rect = this.dirtyRects.poll();
        if (rect != null && this.context.isUpdateScreen()) {
            this.context.mView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public void cleanUp() {
        this.dirtyRects.clear();
        BitmapUtils.recycleBitmap(this.bitmap);
        // Nulling lets the next worker paint allocate a fresh cache.
        this.bitmap = null;
    }

    private Canvas getScreenCanvas() {
        Rect rect = this.context.mSetting.getReadOnlyScreenRect();
        // The cache only grows: a smaller screen rect reuses the bigger bitmap, and a new one is
        // made only when either side is exceeded.
        if (this.bitmap == null || rect.width() > this.bitmap.getWidth() || rect.height() > this.bitmap.getHeight()) {
            BitmapUtils.recycleBitmap(bitmap);
            try {
                this.bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Config.ARGB_8888);
                this.canvas = new Canvas(this.bitmap);
            } catch (OutOfMemoryError ex) {
                BitmapUtils.recycleBitmap(bitmap);
                this.bitmap = null;
                this.canvas = null;
            }
        }

        return this.canvas;
    }

    private void drawContent(Canvas cv, Rect clip, Matrix matrix) {
        cv.save();
        if (clip != null) {
            // The CLEAR transfer mode wipes the area to transparent first, so pixels from earlier
            // drawing don't show through the redraw; save and restore undo the clip and matrix
            // afterwards.
            cv.drawRect(clip, clearPaint);
            cv.clipRect(clip);
        }

        if (!matrix.equals(AbstractModeContext.IDENTITY_MATRIX)) {
            cv.concat(matrix);
        }

        this.context.mMode.onDraw(this.context, cv);

        cv.restore();
    }
}
