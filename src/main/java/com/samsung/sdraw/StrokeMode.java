/*
 * Runs freehand stroke drawing. Touch events from one tracked pointer start, extend, end or abort
 * a BeautifySprite, and each accepted point is rendered into the stroke layer. Ending a stroke
 * renders a quick pass and then a final pass. It then records the stroke for history, queues a
 * cache save and merges the stroke layer into the drawing layer. The fields sprite, pointerId,
 * renderTime and hasPendingStroke carry one stroke's state from startStroke through endStroke or
 * abortStroke; both of those set sprite back to null. onDraw composites the stage layers from
 * bottom to top.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bst.HwBeautify.BeautifyDef;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Vector;

/**
 * As a ResourceListener it receives the resource policy and monitor that queueSave uses to choose
 * how each finished stroke is cached.
 */
class StrokeMode implements ModeState, ResourceListener {
    protected Paint paint;

    /**
     * -1 means no pointer is tracked. ACTION_DOWN sets it to the first pointer's id, and ending or
     * aborting a stroke resets it.
     */
    protected int pointerId;
    protected BeautifySprite sprite;
    /**
     * Milliseconds spent rendering the current stroke, summed over renderStroke and both passes in
     * endStroke. queueSave compares it with the render time limit.
     */
    protected long renderTime;
    
    /**
     * True from startStroke until the stroke is committed or discarded. While it is true, ending a
     * stroke posts a HistoryChangeEvent.
     */
    private boolean hasPendingStroke;
    /**
     * continueStroke ignores move events while this is true. startStroke and endStroke both clear
     * it.
     */
    private boolean pendingDraw;
    /**
     * While true, onDraw leaves out the stroke layer.
     */
    private boolean animating;
    private ByteBuffer buffer;
    /**
     * Read only in queueSave. A null policy there reaches the out-of-memory branches unless the
     * stroke rendered within the time limit.
     */
    SystemResourceMonitor.MainResource resourcePolicy;
    SystemResourceMonitor resourceMonitor;
    
    public StrokeMode() {
        pointerId = -1;
        hasPendingStroke = false;
        pendingDraw = false;
        animating = false;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // This holds seven 4-byte values. It is reused by writeBeautifyCache when saving each stroke.
        buffer = ByteBuffer.allocate(7 * 4);
    }
    
    @Override
    public void onActivate(AbstractModeContext context, boolean on) {
        // Activation re-renders every sprite and repaints the whole view. Deactivation commits any
        // stroke still in progress through onFinishJob.
        if(on) {
            context.mStage.renderAllSprites(null);
            context.invalidate();
        } else
            onFinishJob(context);
    }

    @Override
    public void onLayout(AbstractModeContext context, Rect rect) {
        context.invalidate();
    }

    @Override
    public void onDraw(AbstractModeContext context, Canvas canvas) {
        
        if (context.mStage != null) {
            // Layers are drawn bottom to top: the background underlay, then the object layer in
            // compatible mode only, then the drawing layer, then the live stroke layer. Recycled
            // or missing bitmaps are skipped.
            Bitmap bgUnderlayBitmap =  context.mStage.getLayerBitmap(context.mStage.getBackgroundId());
            Bitmap bgLayerBitmap =  context.mStage.getLayerBitmap(AbstractStage.LAYER_DRAWING);
            Bitmap strokeLayerBitmap = context.mStage.getLayerBitmap(AbstractStage.LAYER_STROKE);

            if (bgUnderlayBitmap != null && bgUnderlayBitmap.isRecycled() == false)
                canvas.drawBitmap(bgUnderlayBitmap, 0, 0, paint);

            if (context.mSetting.isCompatibleMode()) {
                Bitmap transparentLayerBitmap =  context.mStage.getLayerBitmap(AbstractStage.LAYER_OBJECT);
                if (transparentLayerBitmap != null) {
                    canvas.drawBitmap(transparentLayerBitmap, 0, 0, paint);
                }
            } 
            
            if (bgLayerBitmap != null && bgLayerBitmap.isRecycled() == false)
                canvas.drawBitmap(bgLayerBitmap, 0, 0, paint);

            if (animating == false && strokeLayerBitmap != null && strokeLayerBitmap.isRecycled() == false)
                canvas.drawBitmap(strokeLayerBitmap, 0, 0, paint);


        }

    }

    @Override
    public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
        // getAction keeps the pointer index bits, so secondary-pointer down and up events that are
        // not rewritten below fall to the default case.
        int action = event.getAction();
        //Last Pointer handled in MotionEvent.ACTION_POINTER_UP 
        if (event.getActionIndex() == pointerId
                && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            action = MotionEvent.ACTION_UP;
        }
        // The wrapper is built from the whole event. Stroke methods read the position, pressure
        // and time of index 0 from it.
        PointerInput pointerInput = new PointerInput(event); 
        RectF rectf = null;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Each down starts a fresh sprite for the first pointer. startStroke records the same
            // id again from the input.
            pointerId = event.getPointerId(0);
            rectf = startStroke(context, pointerInput);
            break;
        case MotionEvent.ACTION_UP:
            // Up and move take effect only when the tracked pointer is at index 0. Otherwise rectf
            // stays null and the event is reported as not handled.
            if (pointerId == event.getPointerId(0)) {
                rectf = endStroke(context, pointerInput);
                pointerId = -1;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (pointerId == event.getPointerId(0)) {
                rectf = continueStroke(context, pointerInput);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel is handled whatever pointer it names.
            rectf = abortStroke(context, pointerInput); 
            break;
        default:
            // An empty rect marks the event as consumed without repainting anything.
            rectf = new RectF();
            break;
        }
        
        // null arises only from an untracked pointer on up or move.
        if (rectf == null)
            return false;
        else if (!rectf.isEmpty()) {
            // The dirty rect is in scene coordinates and is mapped back to view coordinates before
            // invalidation.
            RectF normalizedRectF = context.mStage.mapFromScene(rectf);
            if (this.sprite != null) {
                // The dirty area is padded by half of at least 5, or of the sprite's stroke width, so
                // anti-aliased edges repaint. A width of 12 gives a 6-pixel inset.
                float padding = Math.max(5, this.sprite.getStrokeWidth());
                normalizedRectF.inset(-padding * 0.5F, -padding * 0.5F);
            }

            context.invalidate(normalizedRectF);
        }
        return true;
    }

    @Override
    public void onFinishJob(AbstractModeContext context) {

        // A stroke left unfinished, for example when the mode is turned off, is closed by a
        // synthetic ACTION_UP. That event is built from the last recorded path point's position,
        // time and height, so it is committed like a lift.
        if (this.sprite != null && !this.sprite.isDrawingFinished()) {
            Vector<PathPoint> pathVector = this.sprite.getPathPoints();
            if (!pathVector.isEmpty()) {
                PathPoint lastEventPoint = pathVector.lastElement();
                if (lastEventPoint != null) {
                    PointerInput pointerInput = new PointerInput(MotionEvent.ACTION_UP, lastEventPoint.x,
                            lastEventPoint.y, lastEventPoint.time, lastEventPoint.time,
                            lastEventPoint.height, 0);
                    endStroke(context, pointerInput);
                    pointerInput.release();
                }
            }
        }
    }

    protected RectF startStroke(AbstractModeContext context, PointerInput pointerInput) {
        pendingDraw = false;
        
        //Send a cancel event if the previous stroke was not finished
        if(sprite != null && !sprite.getPathPoints().isEmpty()) {
            PathPoint point = sprite.getPathPoints().lastElement();
            MotionEvent event = MotionEvent.obtain(point.time, point.time, MotionEvent.ACTION_CANCEL, point.x, point.y, 0);
            onTouchEvent(context, event);
            event.recycle();
        }

        // Render time is counted per stroke, so queueSave judges only this stroke's cost.
        renderTime = 0L;

        
        pointerId = pointerInput.getPointerId(0);

        StrokeSprite.InputMethod inputMethod = context.mSetting.getStrokeInput();

        int beautifyId = context.mSetting.getBeautifyId();
        int[] styleParams = context.mSetting.getStyleParams();
        // The setting's line fill style is an index into BeautifyDef.LINEFILLSTYLES. The slant is
        // always the table's first entry.
        int fillType = BeautifyDef.LINEFILLSTYLES[context.mSetting.getLineFillStyle()];
        int slantIndex = BeautifyDef.SLANTS[0];

        //1. Define Beautify sprite
        styleParams[4] = (int) context.mSetting.getStrokeWidth();
        sprite = context.mFactory.createBeautifySprite(
                context, 
                (int) context.mSetting.getStrokeWidth(),
                context.mSetting.getStrokeColor(),
                255, fillType, context.beautifyManager,
                beautifyId, styleParams, slantIndex);
        
        // -1 means the stroke has no history object yet. endStroke replaces it with the inserted
        // object's id.
        sprite.mObjectID = -1;
        
        // Hand input uses drawing option 0 with the hand pressure and speed bounds. Every other
        // input method uses option 1 with the tablet bounds.
        if (inputMethod == StrokeSprite.InputMethod.Hand) {
            sprite.setDrawingOption(0);
            sprite.setPressureBounds(context.mSetting.getHandPressureBounds());
            sprite.setSpeedBounds(context.mSetting.getHandSpeedBounds());
        } else {
            sprite.setDrawingOption(1);
            sprite.setPressureBounds(context.mSetting.getTabletPressureBounds());
            sprite.setSpeedBounds(context.mSetting.getTabletSpeedBounds());
        }
        
        sprite.setInputMethod(inputMethod);
        sprite.setThicknessParameter(context.mSetting.getStrokeParameter());
        
        //2. Add Sprite
        context.mStage.addSprite(sprite, true);

        hasPendingStroke = true;

        // The down position becomes the stroke's first point, and the returned rect covers what it
        // rendered.
        return computeRect(context, pointerInput);
    }

    protected RectF continueStroke(AbstractModeContext context, PointerInput pointerInput) {
        // Moves that arrive before any stroke exists, or after it ended, change nothing.
        if(pendingDraw || sprite == null)
            return new RectF();
        else
            return computeRect(context, pointerInput);
    }
    
    /**
     * Does nothing when there is no context or event bus to post to.
     */
    private void postOutOfMemory(AbstractModeContext context) {
        if(context != null && context.mEventBusManager != null) {
            context.mEventBusManager.post(context.mEventBusManager.new OutOfMemoryEvent());
        }
    }
    
    protected RectF endStroke(AbstractModeContext context, PointerInput pointerInput) {
        pendingDraw = false;
        if (sprite == null || context == null)
            return new RectF();
        
        // When the bus's onStrokeInserting returns true, the stroke is discarded instead of
        // committed. Its bounds are copied first because cancelStroke sets sprite to null.
        if (context.mEventBusManager.onStrokeInserting(sprite.getStrokeInfo(true))) {
            RectF rectf = new RectF(sprite.getBounds());
            cancelStroke(context);
            pointerId = -1;
            if (hasPendingStroke)
                context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(context.mStage.isUndoable(), context.mStage.isRedoable()));
            hasPendingStroke = false;
            return rectf;
        }

        // The pointer index sits in bits 8 to 15 of the action, so a plain ACTION_UP gives 0. The
        // stroke ends only when that index is where the tracked pointer id appears, so lifting a
        // different finger returns an empty rect and the stroke goes on.
        int index = (pointerInput.getAction() & 0xff00) >> 8;
        int trackedIndex = -1;
        int count = pointerInput.getPointerCount();
        for (int i = 0; i < count; ++i) {
            if (pointerId == pointerInput.getPointerId(i)) {
                trackedIndex = i;
                break;
            }
        }

        if (trackedIndex == -1 || index != trackedIndex)
            return new RectF();

        pointerId = -1;
        // The lift position is added as the final point, and the rect it dirtied starts the area
        // to redraw.
        RectF dirtyRect = new RectF(computeRect(context, pointerInput));

        // Each stage layer write is bracketed by renderThread.setEnabled(false) and (true).
        context.mThreadGroup.renderThread.setEnabled(false);
        context.mStage.clearLayer(AbstractStage.LAYER_STROKE, dirtyRect);

        //1. Render to display offscreen layer
        long start = System.currentTimeMillis();
        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }

        // First pass: the sprite is rendered over the dirty area before its path is finalized.
        context.mStage.renderSprite(AbstractStage.LAYER_STROKE, sprite, dirtyRect);
        renderTime += (System.currentTimeMillis() - start);

        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }
        // The dirty area grows by the finished path's bounds before the high-quality render, so
        // that render's wider extent is also cleared.
        dirtyRect.union(sprite.finishPath());
        // The enlarged area is cleared so the final pass does not draw over the first pass's
        // pixels.
        context.mStage.clearLayer(AbstractStage.LAYER_STROKE, dirtyRect);

        //2. Render again with perfect resolution bitmap
        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }
        
        // setFinished(true) switches the sprite to the final render that replaces the fast preview.
        sprite.setFinished(true);

        start = System.currentTimeMillis();

        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }
        
        context.mStage.renderSprite(AbstractStage.LAYER_STROKE, sprite, dirtyRect);
        renderTime += (System.currentTimeMillis() - start);
        
        context.mThreadGroup.renderThread.setEnabled(true);

        //3. Save sprite as object for histroy
        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }

        // The history object is built here. The bus is told about the insertion only when the
        // setting is not in stroke-inserting mode.
        ObjectInfo info = sprite.getObjectInfo(true);
        if (!context.mSetting.isStrokeInserting())
            context.mEventBusManager.onObjectInserted(info, false, false, false);

        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }
        
        sprite.mObjectID = info.getID();
        
        //4. Save sprite as stroke bitmap for core save
        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }

        // queueSave runs before commitLayer because it reads the stroke layer bitmap, which
        // commitLayer clears.
        queueSave(context);

        //5. Render to background bitmap
        if (sprite == null) {
            hasPendingStroke = false;
            return dirtyRect;
        }
        commitLayer(context);
        
        if (hasPendingStroke)
            context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(context.mStage.isUndoable(), context.mStage.isRedoable()));
        hasPendingStroke = false;
        // A null sprite marks that no stroke is in progress, so later moves return empty rects.
        sprite = null;

        return dirtyRect;
    }

    /**
     * Copies the stroke layer into the drawing layer, clipped to the stage's bounds for the
     * sprite, and then empties the stroke layer. Render thread work is disabled while both layers
     * are written. It reads sprite, so it needs a live stroke.
     */
    protected void commitLayer(AbstractModeContext context) {
        Bitmap strokeBitmap = context.mStage
                .getLayerBitmap(AbstractStage.LAYER_STROKE);
        if (strokeBitmap != null) {
            Rect spriteBound = context.mStage.calculateSpriteBounds(context, sprite.originalBounds);
            
            context.mThreadGroup.renderThread.setEnabled(false);
            
            Canvas canvas = context.mStage.getLayerCanvas(AbstractStage.LAYER_DRAWING);
            if (canvas != null) {
                canvas.save();
                canvas.clipRect(spriteBound); 
                canvas.drawBitmap(strokeBitmap, 0, 0, null);
                canvas.restore();
            }

            context.mStage.clearLayer(AbstractStage.LAYER_STROKE);
            
            context.mThreadGroup.renderThread.setEnabled(true);
        }
    }
    
    /**
     * Saves the finished stroke for later persistence. It writes the sprite's beautify cache file
     * through the shared buffer, sets sprite.cacheBounds and hands the cache builder a
     * SpriteSnapshot whose content depends on the render time and the resource policy.
     */
    protected void queueSave(AbstractModeContext context) {
        
        Bitmap strokeBitmap = context.mStage.getLayerBitmap(AbstractStage.LAYER_STROKE);
        if(strokeBitmap != null) {
            //Set persistence bound as the rect where object has been drawn.
            Rect spriteBound = context.mStage.calculateSpriteBounds(context, sprite.originalBounds);
            Rect rect = new Rect();
            if(sprite.shapeBounds != null) {
                sprite.shapeBounds.roundOut(rect);
            } else {
                sprite.getBounds().roundOut(rect);
            }
            // The sprite's own rounded bounds are kept only when they go past the stage bounds and
            // the layer limit is above the stage's layer count. Otherwise the stage bounds are used.
            if(!spriteBound.contains(rect) && context.mSetting.getLayerLimit() > context.mStage.layers.size()) {
                sprite.cacheBounds = new Rect(rect);
            } else {
                sprite.cacheBounds = new Rect(spriteBound);
            }
            // Nothing is cached when the sprite bounds start beyond the right or bottom edge of
            // the stroke bitmap.
            if (spriteBound.left <= strokeBitmap.getWidth() && spriteBound.top <= strokeBitmap.getHeight()) {
                
                int limit = context.mSetting.getRenderTimeLimit();
                File destinationFile = new File(context.mSetting.getCacheDirectory());
                sprite.writeBeautifyCache(destinationFile, buffer);
                
                // In compatible mode, or while layers are below the limit, a cheap stroke is
                // queued with no bitmap. With a limit of 50 and a renderTime of 30, no bitmap is
                // copied. A costlier one gets a crop of the stroke layer under the Memory or
                // Storage policy, or no bitmap under NotEnoughMemory. Any other policy posts
                // out-of-memory.
                if(context.mSetting.isCompatibleMode() || context.mSetting.getLayerLimit() > context.mStage.layers.size()) {
                    if(limit >= renderTime) {
                        context.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot(sprite, null, false));
                    } else if(resourcePolicy == SystemResourceMonitor.MainResource.Memory || resourcePolicy == SystemResourceMonitor.MainResource.Storage) {
                        try {
                            // The crop uses spriteBound directly. An OutOfMemoryError while
                            // copying is turned into an event instead of being thrown.
                            Bitmap strokeBitmapSrc = Bitmap.createBitmap(strokeBitmap, spriteBound.left, spriteBound.top, spriteBound.width(), spriteBound.height());
                            context.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot(sprite, strokeBitmapSrc, true));
                            if(resourceMonitor != null)
                                resourceMonitor.updateUsage();
                        } catch(OutOfMemoryError e) {
                            postOutOfMemory(context);
                        }
                    } else if(resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughMemory) {
                        context.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot(sprite, null, true));
                    } else {
                        postOutOfMemory(context);
                    }
                } else if (resourcePolicy == SystemResourceMonitor.MainResource.Memory) {
                    try {
                        Bitmap strokeBitmapSrc = Bitmap.createBitmap(strokeBitmap, spriteBound.left, spriteBound.top, spriteBound.width(), spriteBound.height());
                        Bitmap backBitmapSrc = Bitmap.createBitmap(context.mStage.getLayerBitmap(AbstractStage.LAYER_DRAWING), spriteBound.left, spriteBound.top, spriteBound.width(), spriteBound.height());
                        context.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot(sprite, strokeBitmapSrc, backBitmapSrc));
                    } catch (OutOfMemoryError e) {
                        postOutOfMemory(context);
                    }
                } else {
                    postOutOfMemory(context);
                }
            }
        }
    }
    
    protected RectF abortStroke(AbstractModeContext context, PointerInput pointerInput) {
        RectF dirtyRect = null;
        
        if (sprite != null && context != null) {
            //1. Tablet: Same as actionUp
            if (sprite.getInputMethod() == StrokeSprite.InputMethod.Tablet) {
                dirtyRect = endStroke(context, pointerInput);
            //2. Hand Input: Remove and clear
            } else {
                // A cancelled hand stroke is removed. Its bounds are copied first so that area can
                // be re-rendered from the remaining sprites.
                dirtyRect = new RectF(sprite.getBounds());
                cancelStroke(context);
                sprite = null;
                pointerId = -1;
                hasPendingStroke = false;
                context.mStage.renderAllSprites(sprite, dirtyRect);
                context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(context.mStage.isUndoable(), context.mStage.isRedoable()));
            }
        } else {
            dirtyRect = new RectF();
        }

        return dirtyRect;
    }

    /**
     * Discards the current stroke. It removes the last sprite in the stage list and pops the head
     * of the stage's undo list, then clears the stroke layer and repaints. It does nothing when no
     * stroke is active.
     */
    public void cancelStroke(AbstractModeContext context) {
        if (sprite != null) {
            // The path is finalized and marked finished before the sprite is dropped from the
            // stage.
            sprite.finishPath();
            sprite.setFinished(true);
            LinkedList<AbstractSprite> spriteList = context.mStage.getSprites();
            if (!spriteList.isEmpty()) {
                spriteList.removeLast();
            }
            context.mThreadGroup.renderThread.setEnabled(false);
            context.mStage.clearLayer(AbstractStage.LAYER_STROKE);
            context.mThreadGroup.renderThread.setEnabled(true);
            context.invalidate();
            LinkedList<SpriteCommand> undoList = context.mStage.getUndoList();
            if(undoList != null && !undoList.isEmpty()) {
                context.mStage.getUndoList().pop();
            }
            sprite = null;
        }
    }
    
    /**
     * Only tablet input gets the configured correction offset; other input uses a zero offset. The
     * returned rect is empty unless the sprite accepted the point.
     */
    protected RectF computeRect(AbstractModeContext context, PointerInput pointerInput) {
        PointF pointf = new PointF();
        android.graphics.PointF correctionPoint;
        
        if (context.mSetting.getStrokeInput() == StrokeSprite.InputMethod.Tablet)
            correctionPoint = context.mSetting.getCorrectionPoint(); 
        else
            correctionPoint = new PointF();
        
        RectF rectf = new RectF();

        pointf.set(pointerInput.getX(), pointerInput.getY());
        addPoint(context, rectf, pointf, correctionPoint, pointerInput.getPressure(), pointerInput.getEventTime());

        return rectf;
    }

    /**
     * The point is shifted by the offset, then by the read-only canvas origin, then mapped to
     * scene coordinates. Touch (120, 80) with offset (2, -3) and a rect origin of (20, 10) becomes
     * (102, 67) before mapToScene. Pressure is scaled by 255, so 0.5 gives 127.5.
     */
    protected void addPoint(AbstractModeContext context, RectF rectf, PointF pointf, android.graphics.PointF offset, float pressure,
            long time) {
        if (sprite != null) {
            pointf.offset(offset.x, offset.y);

            Rect readCanvasRect = context.mSetting.getReadOnlyCanvasRect();
            pointf.offset(-readCanvasRect.left, -readCanvasRect.top);
            pointf = context.mStage.mapToScene(pointf);

            // Only when the sprite accepts the point is its path extended, the dirty area grown
            // and the stroke re-rendered.
            if (sprite.addPoint(pointf.x, pointf.y, 255.0F * pressure, time)) {
                RectF dirty = sprite.updatePath();
                rectf.union(dirty);

                renderStroke(context, dirty);
            }
        }
    }
    
    /**
     * Renders the current sprite into the stroke layer for the given area, with render thread work
     * disabled, and adds the elapsed time to renderTime.
     */
    protected void renderStroke(AbstractModeContext context, RectF rectf) {
        
        if(sprite != null) {
            context.mThreadGroup.renderThread.setEnabled(false);
            context.mStage.clearLayer(AbstractStage.LAYER_STROKE, rectf); 
    
            long start = System.currentTimeMillis();
            // The whole stroke layer is emptied before the sprite renders into the area.
            context.mStage.clearLayer(AbstractStage.LAYER_STROKE);
            context.mStage.renderSprite(AbstractStage.LAYER_STROKE, sprite, rectf);
            renderTime += (System.currentTimeMillis() - start);
            context.mThreadGroup.renderThread.setEnabled(true);
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }
    
    @Override
    public void setAnimating(boolean animate) {
        animating = animate;
    }
    
    @Override
    public void setResourcePolicy(SystemResourceMonitor.MainResource resource) {
        // Stored for queueSave, which reads it only when a stroke finishes.
        resourcePolicy = resource;
    }
    
    @Override
    public void setResourceMonitor(SystemResourceMonitor resourceMonitor) {
        this.resourceMonitor = resourceMonitor;     
    }
    
    public BeautifySprite getSprite() {
        return sprite;
    }
}
