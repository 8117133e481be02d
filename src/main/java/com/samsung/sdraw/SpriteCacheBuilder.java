/*
 * Background worker that turns queued sprite snapshots into cache files and clip regions.
 * enqueueSprite puts a snapshot at the head of a blocking deque while the worker runs; otherwise
 * it discards the sprite's caches and recycles the snapshot's bitmaps at once. run takes snapshots
 * one at a time. A snapshot with a preview bitmap has both bitmaps saved to temp files; any other
 * is rendered into pixels that become a raw cache file and a Region of non-empty pixels.
 * Afterwards stroke and beautify sprites write their own header or point caches, and the resource
 * policy decides how, or whether, each cache is built.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

class SpriteCacheBuilder implements ResourceListener, Runnable {
    /**
     * New snapshots go to the head and take reads from the head, so the most recent snapshot is
     * handled first.
     */
    protected LinkedBlockingDeque<SpriteSnapshot> spriteQueue = new LinkedBlockingDeque<>();
    private SystemResourceMonitor.MainResource resourcePolicy;
    private AbstractModeContext modeContext;
    /**
     * Both buffers are reused for every header, point and beautify cache write made from run.
     */
    private ByteBuffer pointBuffer;
    private ByteBuffer headerBuffer;
    private Paint clearPaint;
    /**
     * start() must set this before the thread enters run, or the loop exits at once. enqueueSprite
     * also reads it to choose between queueing and discarding.
     */
    private AtomicBoolean running = new AtomicBoolean();

    public SpriteCacheBuilder(AbstractModeContext modeContext) {
        this.modeContext = modeContext;

        this.pointBuffer = ByteBuffer.allocate(44);

        this.headerBuffer = ByteBuffer.allocate(28);

        this.clearPaint = new Paint(Color.argb(0, 0, 0, 0));
        this.clearPaint.setStyle(Paint.Style.FILL);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void    run() {
        // The flag is checked only between snapshots, and take blocks until one arrives.
        while (this.running.get()) {
            try {
                SpriteSnapshot snapshot = this.spriteQueue.take();
                File dir = null;
                String path = null;

                // Without a cache directory, nothing is built or written for this snapshot.
                if (this.modeContext != null && this.modeContext.mSetting != null) {
                    path = this.modeContext.mSetting.getCacheDirectory();
                }

                if (path != null) {
                    dir = new File(path);

                    FileUtils.ensureDirectory(dir);

                    DebugLog
                            .log(("SpriteCacheBuilder : buildStrokeCache"));

                    try {
                        // A preview bitmap selects the save path. Without one, the sprite is
                        // rendered and cached in bands or whole.
                        if (snapshot.previewBitmap == null) {
                            this.buildStrokeCache(snapshot, dir);
                        } else {
                            this.saveCaches(snapshot, dir);
                        }
                    } catch (OutOfMemoryError e) {
                        if (this.modeContext != null && this.modeContext.mEventBusManager != null) {
                            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OutOfMemoryEvent());
                        }
                    }

                    if (snapshot.sprite instanceof StrokeSprite) {
                        StrokeSprite sprite = (StrokeSprite) snapshot.sprite;

                        sprite.writeHeaderCache(dir, this.headerBuffer);

                        // Uncached stroke tools write no point cache; their tool is released once
                        // the header is written.
                        if(!(sprite.getStrokeTool() instanceof UncachedStrokeTool)) {
                            sprite.writePointCache(dir, this.pointBuffer);
                        } else {
                            sprite.releaseStrokeTool();
                        }
                    } else if (snapshot.sprite instanceof BeautifySprite) {
                        BeautifySprite sprite = (BeautifySprite) snapshot.sprite;
                        sprite.writeBeautifyCache(dir, this.headerBuffer);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop goes on while running is set.
                DebugLog
                        .log(("SpriteCacheBuilder run() InterruptedException"));
            } catch (IOException e) {
                // An IOException from any cache write ends the worker loop for good. Nothing in
                // this method restarts it; running is cleared, so later snapshots are released at
                // once rather than queued for no one.
                this.running.set(false);
                break;
            }
        }
    }

    public void        enqueueSprite(SpriteSnapshot snapshot) {
        // A snapshot with no sprite is ignored entirely, and its bitmaps are left untouched.
        if (snapshot.sprite != null) {
            boolean recycle = true;

            // A snapshot is queued only while the worker runs and the sprite is not a discarded
            // BaseObjectSprite. Queued snapshots keep their bitmaps for the worker to use and
            // recycle.
            if (this.running.get() && (!(snapshot.sprite instanceof BaseObjectSprite) || !((BaseObjectSprite)snapshot.sprite).isDiscarded())) {
                this.spriteQueue.offerFirst(snapshot);
                recycle = false;
            } else {
                // Any non-stroke BaseObjectSprite that reaches this branch is cast to
                // BeautifySprite.
                if(snapshot.sprite instanceof BaseObjectSprite) {
                    BaseObjectSprite sprite = (BaseObjectSprite) snapshot.sprite;
                    sprite.releaseCache();

                    if(sprite instanceof StrokeSprite) {
                        StrokeSprite stroke = (StrokeSprite) snapshot.sprite;
                        stroke.discardCache();

                        if(stroke.strokeTool instanceof UncachedStrokeTool) {
                            stroke.releaseStrokeTool();
                        }
                    } else {
                        ((BeautifySprite) snapshot.sprite).discardBeautifyCache();
                    }
                }
            }

            if(recycle) {
                BitmapUtils.recycleBitmap(snapshot.previewBitmap);
                snapshot.previewBitmap = null;

                BitmapUtils.recycleBitmap(snapshot.bitmap);
                snapshot.bitmap = null;
            }
        }
    }

    void    enqueue(SpriteSnapshot snapshot) {
        enqueueSprite(snapshot);
    }

    public void        start() {
        this.running.set(true);
    }

    public void        stop() {
        // After the flag is cleared, later enqueues discard instead of queueing, and the whole
        // cache directory is emptied. modeContext and its setting must not be null here.
        this.running.set(false);

        if (this.modeContext.mSetting.getCacheDirectory() != null) {
            FileUtils.clearDirectory(this.modeContext.mSetting.getCacheDirectory(), false);
        }
    }

    void    clearQueue() {
        this.spriteQueue.clear();
    }

    @Override
    public void        setResourceMonitor(SystemResourceMonitor monitor) {
        // Do nothing.
    }

    /**
     * Builds a region over the whole snapshot bitmap starting at row 0, or returns null when there
     * is no bitmap.
     */
    private Region        createRegion(SpriteSnapshot snapshot, ByteBuffer pixels) {
        Region region = null;

        if (snapshot.bitmap != null) {
            region = new Region();
            region = this.buildRegion((BaseObjectSprite) snapshot.sprite, pixels, snapshot.bitmap.getWidth(), snapshot.bitmap.getHeight(), 0, region);
        }

        return region;
    }

    @Override
    public void        setResourcePolicy(SystemResourceMonitor.MainResource policy) {
        this.resourcePolicy = policy;
    }

    /**
     * Floors the top-left and ceils the bottom-right to whole pixels, then aligns only top and
     * bottom. Example with alignment 4: top 3.2 becomes 3, then 3 - 3 = 0. Bottom 17.5 becomes 18,
     * and 18 % 4 = 2 adds 2 to reach 20, while a bottom already at 20 would gain a full 4.
     */
    private Rect    alignBounds(int alignment, RectF bounds) {
        Rect rect = new Rect();

        rect.left = (int)Math.floor((double)bounds.left);
        rect.top = (int)Math.floor((double)bounds.top);
        rect.right = (int)Math.ceil((double)bounds.right);
        rect.bottom = (int)Math.ceil((double)bounds.bottom);

        rect.top -= rect.top % alignment;

        rect.bottom += Math.min(alignment - (rect.bottom % alignment), alignment);
        return rect;
    }

    /**
     * The first call (rect null) aligns the bounds and splits their height into numChunks equal
     * bands. Later calls slide the same rect down one band. Continuing alignBounds' example, 0..20
     * with 4 chunks gives height 5 and bands 0..5, 5..10, 10..15, 15..20.
     */
    private Rect    nextChunkRect(int numChunks, RectF bounds, Rect rect) {
        int height;

        if(rect == null) {
            rect = alignBounds(numChunks, bounds);
            height = (int) Math.ceil((rect.bottom - rect.top) / (double)numChunks);
        } else {
            height = rect.height();
            rect.top = rect.bottom;
        }

        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Allocates only when no buffer is given, at 4 bytes per pixel for ARGB_8888 and 2 for other
     * configs. A reused buffer is cleared so the copy starts at position 0, and it must be large
     * enough or copyPixelsToBuffer throws.
     */
    private ByteBuffer    readPixels(Bitmap bitmap, ByteBuffer buffer) throws OutOfMemoryError {
        ByteBuffer pixels = buffer;

        if(buffer == null) {
            pixels =  ByteBuffer.allocate((bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 2) * (bitmap.getWidth() * bitmap.getHeight()));
        }

        ((Buffer) pixels).clear();
        bitmap.copyPixelsToBuffer(pixels);

        return pixels;
    }

    // Adds each horizontal run of non-empty pixels to the region, row by row
    private Region        buildRegion(BaseObjectSprite sprite, ByteBuffer buffer, int width, int height, int top, Region region) {
        Region inRegion = region;

        if (inRegion == null) {
            inRegion = new Region();
        }

        ((Buffer) buffer).rewind();

        // The rewind above makes the int view start at the first pixel byte.
        IntBuffer iBuffer = buffer.asIntBuffer();
        // Pixels equal to empty never start a run. For eraser strokes, -1 counts as empty instead
        // of 0.
        int empty = 0;

        if (sprite instanceof StrokeSprite && ((StrokeSprite) sprite).getType() == StrokeSprite.Type.Eraser) {
            empty = -1;
        }

        // r is a one-pixel-high run on the current row; left and right give its columns.
        Rect        r = new Rect(0, top, 1, top + 1);
        int[]       pixelData = new int[width];

        // Each row reads the next width ints from the shared IntBuffer, so pixels must hold
        // exactly height rows of width 32-bit pixels. The first row lands at top, the band's first
        // row within the sprite's cache.
        for (int i = 0; i < height; ++i) {
            iBuffer.get(pixelData);
            int prev = pixelData[0];
            int curr;

            r.left = 0;
            r.right = 1;

            // A run closes where the value changes and is added only if its pixels are not empty.
            // Example: the row 0,0,5,5,0 adds one rect covering columns 2 and 3 (left 2, right 4).
            for (int j = 1; j < width; ++j, prev = curr) {
                curr = pixelData[j];

                if (prev != curr) {
                    if (prev != empty) {
                        inRegion.op(r, Region.Op.UNION);
                    }

                    r.left = r.right++;
                } else {
                    ++r.right;
                }
            }

            // The last run of the row is closed after the inner loop.
            if (prev != empty) {
                inRegion.op(r, Region.Op.UNION);
            }

            // Moves r down one row: top takes the old bottom, and bottom grows by one.
            r.top = r.bottom++;
        }

        return inRegion;
    }

    private void    saveCaches(SpriteSnapshot snapshot, File dir)
            throws IOException, OutOfMemoryError {
        try {
            // Under NotEnoughResources nothing is saved; the finally block still recycles the
            // bitmaps.
            if (this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughResources) {
                return;
            }

            if (snapshot.previewBitmap != null
                    && !snapshot.previewBitmap.isRecycled()) {
                // The preview becomes the sprite's temp path and the main bitmap its main path,
                // each set only if its file was saved.
                File temp = File.createTempFile("backgroundSprite", ".raw",
                        dir);

                if (temp != null
                        && BitmapUtils.saveBitmap(snapshot.previewBitmap,
                        temp.getAbsolutePath())) {
                    snapshot.sprite.setTempPath(temp.getAbsolutePath());
                }
            }

            if (snapshot.bitmap != null && !snapshot.bitmap.isRecycled()) {
                File temp = File.createTempFile("foregroundSprite", ".raw",
                        dir);

                if (temp != null
                        && BitmapUtils.saveBitmap(snapshot.bitmap,
                        temp.getAbsolutePath())) {
                    snapshot.sprite.setMainPath(temp.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            // The new IOException carries only the cause, and run stops the worker when it catches
            // it.
            DebugLog.error("CacheBuilder", "I/O Exception");
            throw new IOException(e.getCause());
        } finally {
            BitmapUtils.recycleBitmap(snapshot.previewBitmap);
            snapshot.previewBitmap = null;

            BitmapUtils.recycleBitmap(snapshot.bitmap);
            snapshot.bitmap = null;
        }
    }

    private void    buildStrokeCache(SpriteSnapshot snapshot, File dir)
            throws IOException, OutOfMemoryError {
        File cacheFile = null;
        ByteBuffer pixels = null;
        Region region = null;
        Rect parts      = null;
        Bitmap offscreen = null;

        // Bounds are read once, before the policy check, and reused for every band.
        RectF bounds = snapshot.sprite.computeBounds();
        BaseObjectSprite sprite = (BaseObjectSprite)snapshot.sprite;

        try {
            if (this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughResources) {
                return;
            }

            // lastAccessTime holds the building thread's id while this runs and returns to -1 in
            // finally.
            sprite.lastAccessTime.set(Thread.currentThread().getId());

            // Under NotEnoughMemory or Storage the sprite is drawn in 4 horizontal bands through a
            // reused offscreen bitmap and pixel buffer. Each band is appended to one cache file
            // and added to the region at row i * height.
            if (this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughMemory
                    || this.resourcePolicy == SystemResourceMonitor.MainResource.Storage) {
                for (int i = 0; i < 4; ++i) {
                    parts = nextChunkRect(4, bounds, parts);
                    offscreen = sprite.createOffscreen(parts, offscreen, false);
                    pixels = readPixels(offscreen, pixels);

                    if(pixels != null) {
                        int width = offscreen.getWidth();
                        int height = offscreen.getHeight();

                        // Disabled snapshots still get a clip region but no cache file.
                        if (snapshot.enabled) {
                            if(cacheFile == null) {
                                cacheFile = File.createTempFile("cachedSprite", ".raw", dir);
                            }

                            BitmapUtils.appendPixels(pixels, width, height, cacheFile.getAbsolutePath());
                        }

                        region = buildRegion(sprite, pixels, width, height, i * height, region);
                    }

                    // Erased so the next band starts from transparent pixels if the bitmap is
                    // reused.
                    offscreen.eraseColor(0);
                }

                BitmapUtils.recycleBitmap(offscreen);
                alignBounds(4, snapshot.sprite.computeBounds());
            } else if(this.resourcePolicy == SystemResourceMonitor.MainResource.Memory){
                if(snapshot.bitmap == null || snapshot.bitmap.isRecycled()) {
                    snapshot.bitmap = sprite.createOffscreen(nextChunkRect(1, bounds, null), null, false);
                }

                if(snapshot.bitmap != null && !snapshot.bitmap.isRecycled()) {
                    pixels = readPixels(snapshot.bitmap, null);
                }

                if(snapshot.enabled && snapshot.bitmap != null && !snapshot.bitmap.isRecycled()) {
                    cacheFile = File.createTempFile("cachedSprite", ".raw", dir);

                    if(cacheFile != null) {
                        BitmapUtils.saveBitmap(snapshot.bitmap, cacheFile.getAbsolutePath());
                    }
                }

                if (pixels != null) {
                    region = createRegion(snapshot, pixels);
                }
            }

            // Policies other than those above leave region null, so the clip region is cleared.
            sprite.setClipRegion(region);

            if (snapshot.sprite instanceof StrokeSprite) {
                StrokeSprite stroke = (StrokeSprite) snapshot.sprite;

                // The main path is set only for a cache file that exists.
                if (snapshot.enabled && cacheFile != null && cacheFile.exists()) {
                    stroke.setMainPath(cacheFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            DebugLog.error("CacheBuilder", "I/O Exception");
            throw new IOException(e.getCause());
        } catch (OutOfMemoryError e) {
            DebugLog.error("CacheBuilder", "OutOfMemory Exception");
            throw e;
        } finally {
            // A selected sprite keeps snapshot.bitmap. For any other sprite the bitmap is recycled
            // and its cache released.
            if (snapshot != null) {
                if (!snapshot.sprite.isSelected()) {
                    if (snapshot.bitmap != null) {
                        BitmapUtils.recycleBitmap(snapshot.bitmap);
                        snapshot.bitmap = null;
                        sprite.releaseCache();
                    }
                }
            }

            sprite.lastAccessTime.set(-1L);
        }
    }
}
