package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.bst.HwBeautify.BeautifyManager;

/**
 * The context of a canvas view: it builds the settings, stage, event bus, sprite factory, touch
 * queue and threads for the view, and switches between the modes: pen 1, eraser 2, select 3,
 * text 4, fill 5, view only 6 and beautify pen 7.
 */
class ModeContext extends AbstractModeContext {
    CanvasView.OnHistoryChangeListener mHistoryChangeListener;
    /** The parts that follow the resource policy (besides the view and the cache builder). */
    ResourceListener firstMonitoredComponent;
    ResourceListener secondMonitoredComponent;
    ResourceListener thirdMonitoredComponent;
    /** Builds the pen previews (hover pointers). */
    final PenSpriteBuilder strokeFactory;

    private final PenMode penMode = new PenMode();
    private final StrokeMode strokeMode = new StrokeMode();
    private final SelectMode selectMode = new SelectMode(this);
    private final TextJobFinisher textMode = new TextJobFinisher();
    private final ModeState[] modes = {null, penMode, penMode, selectMode, textMode, new FillMode(), new DefaultModeState(), strokeMode};
    private int mode = CanvasView.PEN_MODE;
    private int previousMode = CanvasView.PEN_MODE;
    private float zoom = 1.0F;
    private float panX;
    private float panY;

    /** The view must be a ResourceListener, as a CanvasView is; the threads start at once. */
    ModeContext(View view) {
        Context context = view.getContext();
        mView = view;
        mSetting = new Setting(context);
        mEventBusManager = new EventBusManager(this);
        mFactory = new DefaultSpriteFactory(context);
        mStage = new Stage(this);
        beautifyManager = new BeautifyManager();
        strokeFactory = new PenSpriteBuilder(context, beautifyManager);
        mMotionEventQueue = new MotionEventQueue(this);
        firstMonitoredComponent = penMode;
        secondMonitoredComponent = strokeMode;
        thirdMonitoredComponent = mStage;
        mThreadGroup = new JobThreadManager(this);
        mMode = penMode;
        mThreadGroup.beginJobs(true);
    }

    int getMode() {
        return mode;
    }

    int getPreviousMode() {
        return previousMode;
    }

    /** The mode itself when there is such a mode, else -1. */
    int getModeIndex(int mode) {
        return mode > 0 && mode < modes.length ? mode : -1;
    }

    PenMode getPenMode() {
        return penMode;
    }

    StrokeMode getStrokeMode() {
        return strokeMode;
    }

    SelectMode getSelectMode() {
        return selectMode;
    }

    TextJobFinisher getTextMode() {
        return textMode;
    }

    /** The mode left finishes its job; the new one renders the layers afresh. */
    @Override
    void changeModeTo(int newMode) {
        if (getModeIndex(newMode) < 0 || newMode == mode) {
            return;
        }
        mMode.onActivate(this, false);
        previousMode = mode;
        mode = newMode;
        mMode = modes[newMode];
        mMode.onActivate(this, true);
    }

    boolean onTouchEvent(MotionEvent event) {
        return mMotionEventQueue.dispatchEvent(event);
    }

    void onDraw(Canvas canvas) {
        mThreadGroup.screenUpdater.drawScreen(canvas);
    }

    void onLayout(Rect rect) {
        mMode.onLayout(this, rect);
    }

    void onActivate(boolean on) {
        mMode.onActivate(this, on);
    }

    void onFinishJob() {
        mMode.onFinishJob(this);
    }

    /** New layers at the size of the rectangle; the sprites are drawn into them again. */
    void changeCanvasSize(Rect rect) throws OutOfMemoryError {
        mSetting.setCanvasRect(rect);
        mStage.resize(rect.width(), rect.height());
    }

    void changeScreenSize(Rect rect) {
        mSetting.setScreenRect(rect);
    }

    /** Drawing and filling keep within the rectangle (canvas coordinates). */
    void useLimitedScreen(Rect rect) {
        mSetting.drawingRect.set(rect);
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
        updateMatrix();
    }

    void setPanning(float x, float y) {
        panX = x;
        panY = y;
        updateMatrix();
    }

    private void updateMatrix() {
        Matrix m = new Matrix();
        m.setScale(zoom, zoom);
        m.postTranslate(-panX, -panY);
        setMatrix(m);
    }

    void setInputMethod(StrokeSprite.InputMethod method) {
        mSetting.setStrokeInput(method);
    }

    /** While drawing into an offscreen bitmap the view is not asked to redraw. */
    void setOffscreenMode(boolean offscreen) {
        setUpdateScreen(!offscreen);
    }

    void drawBackgroundTheme() {
        mStage.drawBackgroundTheme();
        invalidate();
    }

    /** Whether the eraser shows its size where it erases. */
    void setCursorVisible(boolean visible) {
        penMode.setCursorVisible(visible);
    }

    /** Drops the stroke being drawn, in the pen or the beautify pen. */
    void removeCurrentStrokeSpriteForce() {
        penMode.cancelStroke(this);
        strokeMode.cancelStroke(this);
    }

    void dispose() {
        mMode.onFinishJob(this);
        mThreadGroup.endJobs(true);
        mStage.dispose();
    }
}
