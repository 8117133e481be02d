package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * The pen (mode 1) and the eraser (mode 2): a touch draws a stroke sprite of the pen settings,
 * shown on the stroke layer while it is drawn (the eraser erases the drawing layer at once) and
 * put into the drawing layer when the touch ends.
 */
class PenMode extends DefaultModeState implements ResourceListener {
    /** The stroke being drawn, null between strokes. */
    StrokeSprite mStroke;
    private boolean historyEnabled = true;
    private boolean active = true;
    /** Whether the eraser shows its size around the point it is at. */
    private boolean cursorVisible;
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SystemResourceMonitor.MainResource resourcePolicy;

    @Override
    public void onDraw(AbstractModeContext context, Canvas canvas) {
        super.onDraw(context, canvas);
        Bitmap stroke = context.mStage == null ? null : context.mStage.getLayerBitmap(AbstractStage.LAYER_STROKE);
        if (!isAnimating() && stroke != null && !stroke.isRecycled()) {
            canvas.drawBitmap(stroke, 0, 0, paint);
        }
        if (cursorVisible && mStroke != null && mStroke.getType() == StrokeSprite.Type.Eraser && !mStroke.getPathPoints().isEmpty()) {
            PathPoint p = mStroke.getPathPoints().lastElement();
            cursorPaint.setStyle(Paint.Style.STROKE);
            cursorPaint.setColor(Color.GRAY);
            canvas.drawCircle(p.x, p.y, mStroke.getPaint().getStrokeWidth() / 2, cursorPaint);
        }
    }

    void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    @Override
    public boolean onTouchEvent(AbstractModeContext context, MotionEvent event) {
        PointerInput input = new PointerInput(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDownEvent(context, input);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMoveEvent(context, input);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUpEvent(context, input);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A pen stroke is kept as it is; a finger stroke is dropped.
                if (mStroke != null && mStroke.getInputMethod() == StrokeSprite.InputMethod.Tablet) {
                    onTouchUpEvent(context, input);
                } else {
                    cancelStroke(context);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onFinishJob(AbstractModeContext context) {
        // A stroke left open is kept as drawn so far.
        if (mStroke != null) {
            finishStroke(context, null);
        }
    }

    /** Starts a stroke of the pen settings (an eraser stroke in mode 2) at the point. */
    void onTouchDownEvent(AbstractModeContext context, PointerInput input) {
        if (mStroke != null) {
            finishStroke(context, null);
        }
        Setting setting = context.mSetting;
        boolean eraser = context instanceof ModeContext && ((ModeContext) context).getMode() == CanvasView.ERASER_MODE;
        StrokeSprite.InputMethod method = setting.getStrokeInput();
        mStroke = context.mFactory.createStrokeSprite(eraser ? StrokeSprite.Type.Eraser : setting.getStrokeType(),
                setting.getStrokeParameter(), method, setting.getStrokeWidth(), setting.getStrokeColor());
        boolean tablet = method == StrokeSprite.InputMethod.Tablet;
        mStroke.setPressureBounds(tablet ? setting.getTabletPressureBounds() : setting.getHandPressureBounds());
        mStroke.setSpeedBounds(tablet ? setting.getTabletSpeedBounds() : setting.getHandSpeedBounds());
        mStroke.mObjectID = -1;
        mStroke.setVisible(true);
        context.mStage.clearLayer(AbstractStage.LAYER_STROKE);
        addPoint(context, input.getX(), input.getY(), input.getPressure(), input.getEventTime());
    }

    /** Adds the event's points, the ones it gathered since the last event too when so set. */
    void onTouchMoveEvent(AbstractModeContext context, PointerInput input) {
        MotionEvent event = input.getEvent();
        if (mStroke == null) {
            return;
        }
        if (context.mSetting.isUseHistoricalEvents() && event != null) {
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(context, event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i),
                        event.getHistoricalEventTime(i));
            }
        }
        addPoint(context, input.getX(), input.getY(), input.getPressure(), input.getEventTime());
    }

    void onTouchUpEvent(AbstractModeContext context, PointerInput input) {
        if (mStroke != null) {
            finishStroke(context, input);
        }
    }

    private void addPoint(AbstractModeContext context, float x, float y, float pressure, long time) {
        android.graphics.PointF correction = context.mSetting.getStrokeInput() == StrokeSprite.InputMethod.Tablet
                ? context.mSetting.getCorrectionPoint() : new android.graphics.PointF();
        PointF point = context.mStage.mapToScene(new PointF(x + correction.x - context.mSetting.getReadOnlyCanvasRect().left,
                y + correction.y - context.mSetting.getReadOnlyCanvasRect().top));
        if (mStroke.addPoint(point.x, point.y, 255.0F * pressure, time, false)) {
            draw(context, mStroke.updatePath(false));
        }
    }

    /**
     * The points added since the last call (a renderer draws only those while the stroke is drawn):
     * the eraser straight into the drawing layer, a pen over the stroke so far in the stroke layer.
     */
    private void draw(AbstractModeContext context, RectF dirty) {
        if (!active) {
            return;
        }
        context.mThreadGroup.renderThread.setEnabled(false);
        if (mStroke.getType() == StrokeSprite.Type.Eraser) {
            context.mStage.renderSprite(AbstractStage.LAYER_DRAWING, mStroke, dirty);
        } else {
            context.mStage.renderSprite(AbstractStage.LAYER_STROKE, mStroke, new RectF(mStroke.getBounds()));
        }
        context.mThreadGroup.renderThread.setEnabled(true);
        invalidate(context, dirty);
    }

    private void invalidate(AbstractModeContext context, RectF dirty) {
        RectF rect = context.mStage.mapFromScene(dirty);
        float pad = Math.max(5, mStroke.getPaint().getStrokeWidth());
        rect.inset(-pad, -pad);
        context.invalidate(rect);
    }

    /**
     * Ends the stroke: unless the application refuses it, it goes on the stage (with an undo step
     * while history is on) and into the drawing layer, and is reported as inserted.
     */
    private void finishStroke(AbstractModeContext context, PointerInput input) {
        StrokeSprite stroke = mStroke;
        if (input != null && stroke.getPathPoints().size() > 0) {
            addPoint(context, input.getX(), input.getY(), input.getPressure(), input.getEventTime());
        }
        RectF dirty = stroke.finishPath();
        stroke.setFinished(true);
        if (!active) {
            mStroke = null;
            return;
        }
        if (context.mEventBusManager.onStrokeInserting(stroke.getStrokeInfo(true))) {
            cancelStroke(context);
            return;
        }
        context.mThreadGroup.renderThread.setEnabled(false);
        context.mStage.clearLayer(AbstractStage.LAYER_STROKE);
        context.mStage.addSprite(stroke, historyEnabled && context.mStage.getHistory());
        context.mStage.renderSprite(AbstractStage.LAYER_DRAWING, stroke, new RectF(stroke.getBounds()));
        context.mThreadGroup.renderThread.setEnabled(true);
        dirty.union(stroke.getBounds());
        invalidate(context, dirty);
        mStroke = null;
        if (!context.mSetting.isStrokeInserting()) {
            ObjectInfo info = stroke.getObjectInfo(true);
            context.mEventBusManager.onObjectInserted(info, false, false, false);
            stroke.mObjectID = info.getID();
        }
        if (resourcePolicy != SystemResourceMonitor.MainResource.NotEnoughResources) {
            context.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot(stroke, null, false));
        }
        context.mEventBusManager.post(context.mEventBusManager.new HistoryChangeEvent(context.mStage.isUndoable(), context.mStage.isRedoable()));
    }

    /** Drops the stroke being drawn. */
    void cancelStroke(AbstractModeContext context) {
        if (mStroke != null) {
            RectF dirty = new RectF(mStroke.getBounds());
            mStroke.dispose();
            mStroke = null;
            context.mStage.clearLayer(AbstractStage.LAYER_STROKE);
            context.mStage.renderAllSprites(null, dirty);
            context.invalidate();
        }
    }

    StrokeSprite getSprite() {
        return mStroke;
    }

    /** The number of input points of the stroke being drawn. */
    int getStrokeVectorSize() {
        return mStroke == null ? 0 : mStroke.getPathPoints().size();
    }

    /** While off, strokes are undone by no undo step (a program draws them). */
    void setHistoryEnabled(boolean enabled) {
        historyEnabled = enabled;
    }

    /** While off, strokes are only built (for a group being made), not put on the canvas. */
    void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setResourcePolicy(SystemResourceMonitor.MainResource policy) {
        resourcePolicy = policy;
    }

    @Override
    public void setResourceMonitor(SystemResourceMonitor monitor) {
    }
}
