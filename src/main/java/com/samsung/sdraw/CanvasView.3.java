/*
 * Hosts a drawing canvas in an Android view. It builds a ModeContext with pen, text and filling
 * settings and tears it down again, saving and restoring the drawing as the view is detached and
 * re-attached. It keeps the zoom matched to the view size through layout and orientation changes.
 * onAttachedToWindow runs initialize, then setupCanvas, then restoreContext, but only when
 * isHandleVisible is set. onSizeChanged builds canvasRect once and calls setupCanvas, and onLayout
 * sizes the canvas and sets the reference bounds and zoom. handleScrollbarTouch turns touches on
 * the bottom and right edge strips into translation changes on the shared ZoomPanController.
 */
package com.samsung.sdraw;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    private static int[] switchTable;
    private TextSettingInfo textSettingInfo;
    ModeContext modeContext2;
    private TextEditor textEditor;
    private TextMode resizeHandler;
    private ZoomPanController zoomController;
    private LongPressHandler eventHandler;
    private int countValue;
    PenSettingInfo penSettingInfo2;
    TextSettingInfo textSettingInfo3;
    private Drawable horizontalScrollDrawable;
    private Drawable horizontalScrollbar;
    private Drawable horizontalScrollPressedDrawable;
    private Drawable iconDrawable4;
    private Drawable activeScrollDrawable;
    private Drawable activeScrollPressedDrawable;
    FillingSettingInfo fillingSettingInfo;
    OnLongPressListener onLongPressListener;
    OnOrientationChangedListener onOrientationChangedListener;
    /**
     * When true, updateZoomForSize returns before changing the zoom, so rotations and resizes keep
     * the current scale.
     */
    private boolean fixedZoom = false;
    private boolean backgroundPending = false;
    int stateValue = 1;
    /**
     * Reference size taken at the first layout. It is stored here when the view was portrait at
     * that time; updateZoomForSize reads this rect whenever initialPortrait is true.
     */
    private Rect landscapeBounds = new Rect();
    /**
     * Reference size from the first layout when the view was not portrait; updateZoomForSize reads
     * it when initialPortrait is false.
     */
    private Rect portraitBounds = new Rect();
    private boolean initialPortrait = false;
    boolean statusFlag = false;
    boolean pendingFlag = false;
    boolean readyFlag = false;
    /**
     * Placeholder bounds; setupCanvas replaces them with a copy of the setting's read-only canvas
     * rect.
     */
    private RectF canvasBounds = new RectF(0.0f, 0.0f, 800.0f, 480.0f);
    private boolean customCanvasSize = false;
    private boolean attachPending = false;
    /**
     * Set together with pendingWidth and pendingHeight; the next changed layout uses that size for
     * setCanvasSize instead of the view size, and clears the flag.
     */
    private boolean hasPendingSize = false;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    private float defaultMinZoom = 1.0f;
    private boolean isDrawingStarted = false;
    private boolean audoSave = true;
    private boolean isMenuOpen = false;
    private boolean isMoving = false;
    /**
     * One-shot zoom consumed by updateZoomForSize on the next resize, then reset to 1.0 so later
     * resizes fall back to the computed minimum.
     */
    private float pendingZoom = 1.0f;
    private int orientation = 0;
    private Matrix scrollMatrix = new Matrix();

    @Override
    protected void onDetachedFromWindow() {
        // Cache files are removed first, whatever the free space turns out to be.
        modeContext2.mSetting.removeCacheFiles();
        StatFs stat = new StatFs("/mnt/sdcard");
        long nAvailBlock = stat.getAvailableBlocks();
        long nBlockSize = stat.getBlockSize();
        // free space on external storage in MB
        long availableMemory = nAvailBlock * nBlockSize / 1024 / 1024;
        if (availableMemory > 30 && audoSave) {
            // Saving needs both more than 30 MB free and audoSave; with less space the drawing is
            // disposed without being saved.
            this.saveContext();
        }
        this.dispose();
        textEditor = null;
        if (availableMemory > 30) {
            // Marks the view for rebuilding, so the next onAttachedToWindow re-initializes and
            // restores the saved context. When space was short the flag stays false and the next
            // attach does nothing.
            isHandleVisible = true;
        }

        if (settingView != null)
            settingView.release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // All setup is gated by the flag that onDetachedFromWindow raises;
        // super.onAttachedToWindow is reached only on this path.
        if (isHandleVisible) {
            this.initialize();
            this.setupCanvas();
            if (audoSave) {
                restoreContext();
            }
            // Posting the current undo and redo availability lets listeners refresh their buttons
            // after a restore has changed the history.
            if (modeContext2 != null) {
                modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(
                        modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
            }
            // Cleared so a repeated attach does not rebuild the context twice.
            isHandleVisible = false;
            attachPending = false;
            super.onAttachedToWindow();
        }
    }

    /**
     * Picks eraserMask, memoryReserve, applyTransform and the text zoom-rotate mode from the
     * prefix of the OS release string. A release matching none of the prefixes leaves the fields
     * at their current values, and applyTransform keeps its default of true.
     */
    private void applyOsSpecificSettings() {
        String androidVersion = Build.VERSION.RELEASE;

        if (androidVersion.startsWith("2.3")) {
            eraserMask = 1 << 10;
            memoryReserve = 512;
            applyTransform = false; // exclude the transform setting for Gingerbread.
            modeContext2.mSetting.setTextZoomRotateMode(false);
        } else if (androidVersion.startsWith("3")) {
            eraserMask = 1 << 26;
            memoryReserve = 1 << 25;
            applyTransform = true;
            modeContext2.mSetting.setTextZoomRotateMode(true);
        } else if (androidVersion.startsWith("4")) {
            eraserMask = 1 << 2;
            memoryReserve = 1 << 1;
            applyTransform = true;
            modeContext2.mSetting.setTextZoomRotateMode(true);
        }

    }

    private void initialize() {
        // Cleared so the next onSizeChanged with a new size rebuilds canvasRect-dependent state
        // through setupCanvas.
        canvasCreated = false;
        // The view's hash code serves as the canvas id handed to the setting object.
        lastTouchAction = this.hashCode();

        modeContext2 = new ModeContext(this);
        modeContext2.mSetting.setCanvasId(lastTouchAction);
        // Pen Setting Information Initialize
        penSettingInfo2 = new PenSettingInfo(getContext());
        if (penSettingInfo2 != null) {
            penSettingInfo2.setModeContext(modeContext2);
        }

        // Text Setting Information Initialize
        textSettingInfo3 = new TextSettingInfo(getContext());
        // A second TextSettingInfo that, unlike textSettingInfo3, is never bound to modeContext2
        // here.
        textSettingInfo = new TextSettingInfo(getContext());
        if (textSettingInfo3 != null) {
            textSettingInfo3.setModeContext(modeContext2);
        }
        // Filling Setting Information Initialize
        fillingSettingInfo = new FillingSettingInfo(getContext());
        if (fillingSettingInfo != null) {
            fillingSettingInfo.setModeContext(modeContext2);
        }
        eventHandler = new LongPressHandler();
        // The listener returns false, so long clicks are reported as not consumed.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Must run after modeContext2 exists, because it writes the text zoom-rotate mode into
        // modeContext2.mSetting.
        applyOsSpecificSettings();
        String androidVersion = Build.VERSION.RELEASE;
        // The hover delegate is created only once, and only on releases starting with "4";
        // onLayout later hands it hoverListener.
        if (hoverDelegate == null && (androidVersion.startsWith("4"))) {
            hoverDelegate = new HoverListenerHolder();
        }
    }

    /**
     * Requires canvasRect to be set, which onSizeChanged does before calling here. The same rect
     * is used as both the canvas size and the screen size. Zoom is reset to 1 and panning to the
     * origin before the mode is activated.
     */
    private void setupCanvas() {
        try {
            modeContext2.changeCanvasSize(canvasRect);
            modeContext2.changeScreenSize(canvasRect);
        } catch (OutOfMemoryError ex) {
            // On out-of-memory an event is posted and the method stops. canvasBounds,
            // zoomController and resizeHandler then keep whatever values they had before.
            modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OutOfMemoryEvent());
            return;
        }
        canvasBounds = new RectF(modeContext2.mSetting.getReadOnlyCanvasRect());
        // Zoom and Canvas Initialize
        modeContext2.setZoom(1.0f);
        modeContext2.setPanning(0f, 0f);
        modeContext2.onActivate(true);
        zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
        if (zoomController != null) {
            zoomController.setContext(modeContext2);
            // The controller copies isMenuOpen and the parent view here, at creation; later
            // changes to isMenuOpen are not passed on by this method.
            zoomController.forwardTouch = (isMenuOpen);
            zoomController.forwardedView = (View) (getParent());
        }
        modeContext2.drawBackgroundTheme();
        resizeHandler = modeContext2.getTextMode();

    }

    void setMeasuredSize(int w, int h) {

        this.setMeasuredDimension(w, h);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // orientation starts at 0, so the first configuration with a defined orientation also
        // counts as a change and finishes the active mode's job.
        if (orientation != newConfig.orientation)
        {
            if (modeContext2 != null && modeContext2.mMode != null)
            {
                modeContext2.mMode.onFinishJob(modeContext2);
            }
        }
        
        orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }

    /******************** ANDROID EVENT HANDLER ********************/

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        // A zero or negative width or height means nothing is laid out yet; returning early avoids
        // setCanvasSize and zoom ratios with a zero size.
        if (right - left <= 0 || bottom - top <= 0)
            return;

        if (changed) {
            if (customCanvasSize == true && wasLandscape != isPortrait()) {
                // In mode 4 the soft keyboard is hidden when the orientation flag no longer
                // matches the last stored one.
                if (modeContext2 != null && modeContext2.getMode() == 4)
                    hideImm();
            }

            // The controller gets the bounds reduced by the padding on each side.
            if (zoomController != null)
                zoomController.onLayout(changed, left - getPaddingLeft(), top - getPaddingTop(),
                        right - getPaddingRight(), bottom - getPaddingBottom());
            if (modeContext2 != null) {
                Rect rc = new Rect(left, top, right, bottom);
                modeContext2.onLayout(rc);
            }
            // First-layout path: set the canvas size, record the reference bounds, reset the zoom,
            // and wire up the event bus and hover listener.
            if (!customCanvasSize) {
                if (hasPendingSize) {
                    hasPendingSize = false;
                    setCanvasSize(pendingWidth, pendingHeight);
                } else
                    setCanvasSize(right - left, bottom - top);
                initialPortrait = isPortrait();
                if (initialPortrait)
                    landscapeBounds = new Rect(0, 0, right - left, bottom - top);
                else
                    portraitBounds = new Rect(0, 0, right - left, bottom - top);
                if (isDrawingStarted) {
                    // Once drawing has started the zoom is pinned to defaultMinZoom; before that
                    // the canvas shows at scale 1.
                    setMinZoom(defaultMinZoom);
                    zoomTo(defaultMinZoom);
                } else {
                    setMinZoom(1.0f);
                    zoomTo(1.0f);
                }

                // Stores the current isPortrait() result, so later layouts can detect a rotation
                // by comparing against it.
                wasLandscape = isPortrait();
                attachEventBus();
                if (modeContext2 != null && modeContext2.mEventBusManager != null)
                    modeContext2.mEventBusManager.initializeFinishEvent();
                if (hoverDelegate != null && hoverListener != null)
                    hoverDelegate.setHoverListener(hoverListener);
            } else {
                if (modeContext2 != null) {
                    if (wasLandscape != isPortrait()) {
                        // In mode 4 the zoom is recomputed only when applyTransform is true.
                        // Otherwise only the stored orientation flag is updated, so the text keeps
                        // its scale.
                        if (modeContext2.getMode() == 4) {

                            if (applyTransform)
                                updateZoomForSize(right - left, bottom - top);
                            else
                                wasLandscape = isPortrait();
                        } else {
                            updateZoomForSize(right - left, bottom - top);
                            if (modeContext2.getMode() == 3
                                    && modeContext2.getSelectMode() != null) {
                                // Posted with a 100 ms delay, so the selection is refreshed after
                                // this layout pass and the zoom change are done.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        modeContext2.getSelectMode().refreshSelection(modeContext2);
                                    }
                                }, 100);

                            }
                        }

                    } else
                    {
                        // Same orientation but a new size, such as a resized window: the zoom
                        // follows the size unless fixedZoom is set.
                        if (!fixedZoom)
                            updateZoomForSize(right - left, bottom - top);
                    }

                    // If color dropper is on and its visible.
                    if (getDropperMode() && dropperView != null && dropperView.getVisibility() == View.VISIBLE) {
                        // The clamp runs later on the dropper view's queue, after the new layout
                        // has been applied.
                        dropperView.post(new Runnable() {

                            @Override
                            public void run() {
                                clampColorDropperView();
                                dropperView.requestLayout();
                                dropperView.invalidate();
                            }
                        });
                    }

                    if (modeContext2.mEventBusManager != null)
                        modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnOrientationChanged(
                                isPortrait()));
                    modeContext2.invalidate();
                }
            }
            if (settingView != null)
                settingView.updateLayout(isPortrait(), true);
        } else {
            // Unchanged layouts only re-sync the dropper after a rotation; wasLandscape is updated
            // here so the dropper is clamped once per rotation.
            if (getDropperMode() && wasLandscape != isPortrait()) {
                wasLandscape = isPortrait();
                if (dropperView != null && dropperView.getVisibility() == View.VISIBLE) {
                    dropperView.post(new Runnable() {

                        @Override
                        public void run() {
                            clampColorDropperView();
                            dropperView.requestLayout();
                            dropperView.invalidate();
                        }
                    });
                }

            }
        }
    }

    private void updateZoomForSize(int w, int h) {
        // The orientation flag is updated before the early returns, so a skipped update still
        // counts as having handled the rotation.
        wasLandscape = isPortrait();
        if (fixedZoom)
            return;
        // isMoving suppresses exactly one zoom update and is then cleared.
        if (isMoving) {
            isMoving = false;
            return;
        }
        float pw;
        float ph;
        float minZoom;
        if (initialPortrait) {
            pw = (float) w / landscapeBounds.width();
            ph = (float) h / landscapeBounds.height();
        } else {
            pw = (float) w / portraitBounds.width();
            ph = (float) h / portraitBounds.height();
        }

        // The larger ratio wins, so the canvas covers the view in both directions. Example:
        // reference 800x480 and new size 480x800 give pw 0.6 and ph about 1.667, so minZoom is
        // about 1.667.
        minZoom = Math.max(pw, ph);
        if (isDrawingStarted) {
            setMinZoom(defaultMinZoom);
            zoomTo(defaultMinZoom);
        } else {
            setMinZoom(minZoom);
            if (pendingZoom != 1.0f) {
                zoomTo(pendingZoom);
                pendingZoom = 1.0f;
            } else
                zoomTo(minZoom);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (w <= 0 || h <= 0)
            return;
        // Runs once per initialize cycle; canvasCreated stops later size changes from rebuilding
        // the canvas.
        if (canvasCreated == false) {

            if ((w != oldw || h != oldh)) {
                // Built only when missing. Example: zero padding, left and top 0, and w 800 by h
                // 480 give Rect(0,0,800,480).
                if (canvasRect == null)
                    canvasRect = new Rect(getPaddingLeft(), getPaddingTop(), getLeft() + w - getPaddingRight(),
                            getTop() + h - getPaddingBottom());
                canvasCreated = true;
                setupCanvas();
                // Replays a background draw that was requested while the canvas did not yet exist.
                if (backgroundPending) {
                    backgroundPending = false;
                    if (modeContext2 != null)
                        modeContext2.drawBackgroundTheme();
                }
            }

        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private enum ResizeHandle {
        /**
         * Edges and corners a resize grab can target, with NONE for no handle.
         */
        NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private void setParentInterceptDisabled(boolean disallowIntercept) {
        // Looks two levels up the hierarchy, to the view that scrolls this canvas; the instanceof
        // test also rejects a null grandparent.
        ViewParent parent = this.getParent().getParent();
        if (parent != null && parent instanceof CanvasScrollContainer) {
            ((CanvasScrollContainer) parent).requestDisallowInterceptTouchEvent(disallowIntercept);
        }

    }
    /**
     * Set when a tap lands on the bottom track outside the thumb; later MOVE events are consumed
     * without scrolling, until UP.
     */
    private boolean horizontalTrackDragging = false;
   
    private boolean verticalTrackDragging = false;

    /**
     * True while the horizontal thumb is being dragged; MOVE events then translate the content in
     * proportion to the finger's travel.
     */
    private boolean horizontalScrollDragging = false;

  
    private boolean verticalScrollDragging = false;
    private boolean cornerScrollDragging = false;
    
    /**
     * Finger position at the start of a thumb drag; MOVE deltas are measured from here.
     */
    private float dragStartX = 0;
    private float dragStartY = 0;
    /**
     * Translation of the zoom controller when the gesture began; each scroll step applies an
     * offset to this origin, not to the current translation.
     */
    private float dragOriginX=0, dragOriginY=0;
    /**
     * Width of the edge strip. It extends the thumb hit areas and sizes the tracks and the corner
     * square.
     */
    private int gestureState=0;
    /**
     * Marks that a gesture is in progress inside handleScrollbarTouch; DOWN sets it and UP or
     * CANCEL clears it.
     */
    private boolean isDropperEnabled=false;
    

  
    /**
     * Opacity for the vertical bar; a value of 0 is raised back to 255 on any touch, and scrolling
     * sets it to 255.
     */
    private int alphaMin = 255;
    private int alphaMax = 255;

    /**
     * Used as the horizontal thumb rectangle; dirtyRect is used as the vertical one. With either
     * one null, no scrollbar touch is handled.
     */
    private RectF clipRect = null;
    private RectF dirtyRect = null;

   
    /**
     * Time of the last horizontal scroll activity; lastReleaseTime holds the same for the vertical
     * bar.
     */
    private long horizontalScrollTime = 0;

    private long lastReleaseTime = 0;
    OnCanvasMatrixChangeListener matrixChangeListener = null;

    /* package */static class HoverListenerHolder {
        /**
         * The registered default listener forwards to this field, so a listener can be swapped in
         * later without re-registering; with none set, hover events go unconsumed.
         */
        public OnHoverListener hoverListener = null;

        public OnHoverListener defaultHoverListener = new OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return hoverListener == null ? false : hoverListener.onHover(v, event);
            }
        };

        public void setHoverListener(OnHoverListener onHoverListener) {
            hoverListener = onHoverListener;
        }
    }
/**
 * Returns true when the touch was taken by a scrollbar and false to let other handling proceed.
 * Nothing is taken when the scaled canvas fits inside the view both ways, for example an 800x480
 * canvas at scale 1 in an 800x480 view.
 */
private boolean handleScrollbarTouch(MotionEvent ev) {
        int action = ev.getAction();
        if (canvasRect.height() * zoomController.getScale() <= this.getHeight()
                && canvasRect.width() * zoomController.getScale() <= this.getWidth())
            return false;

        if (alphaMin == 0)
            alphaMin = 255;
        if (alphaMax == 0)
            alphaMax = 255;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isDropperEnabled = true;
           
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            isDropperEnabled = false;
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(false);
            // Redraws so pressed drawables revert once a drag ends.
            if (horizontalScrollDragging || verticalScrollDragging || (verticalTrackDragging) || (horizontalTrackDragging) || (cornerScrollDragging))
                this.invalidate();
        }
        // a move without a preceding down is treated as a down
        if (!isDropperEnabled && action == MotionEvent.ACTION_MOVE) {
            action = MotionEvent.ACTION_DOWN;
            isDropperEnabled = true;
        }

        if (clipRect == null || dirtyRect == null)
            return false;

        RectF rcHorizontal = new RectF(clipRect);
        RectF rcVertical = new RectF(dirtyRect);
        // Grows the horizontal thumb's hit area upward by gestureState, and the next line grows
        // the vertical one leftward, so the thumbs are easier to grab.
        rcHorizontal.union(clipRect.right, clipRect.top - gestureState);
        rcVertical.union(dirtyRect.left - gestureState, dirtyRect.bottom);
        // A thumb drag starts only when the content is larger than the view along that axis.
        if(action == MotionEvent.ACTION_DOWN && rcHorizontal.contains(ev.getX(), ev.getY()) && !(canvasRect.width() * zoomController.getScale() <= this.getWidth())){
            if (getParent() != null){
                this.getParent().requestDisallowInterceptTouchEvent(true);
                setParentInterceptDisabled(true);
            }
            horizontalScrollDragging = true;
            dragStartX = ev.getX();
            dragStartY = ev.getY();

            dragOriginX = zoomController.getTranslateX();
            dragOriginY = zoomController.getTranslateY();

            activeScrollDrawable = horizontalScrollbar;
            activeScrollPressedDrawable = horizontalScrollPressedDrawable;
            // Only the thumb area is redrawn, to show the pressed drawable.
            invalidate(new Rect((int) rcHorizontal.left, (int) rcHorizontal.top, (int) rcHorizontal.right,
                    (int) rcHorizontal.bottom));
            return true;
        }


        if(action == MotionEvent.ACTION_DOWN && rcVertical.contains(ev.getX(), ev.getY()) && !(canvasRect.height() * zoomController.getScale() <= this.getHeight())){
            if (getParent() != null){
                this.getParent().requestDisallowInterceptTouchEvent(true);
                setParentInterceptDisabled(true);
            }
            verticalScrollDragging = true;
            dragStartX = ev.getX();
            dragStartY = ev.getY();

            dragOriginX = zoomController.getTranslateX();
            dragOriginY = zoomController.getTranslateY();

            activeScrollDrawable = horizontalScrollDrawable;
            activeScrollPressedDrawable = iconDrawable4;
            invalidate(new Rect((int) rcVertical.left, (int) rcVertical.top, (int) rcVertical.right,
                    (int) rcVertical.bottom));
            return true;
        }

        // Because this reset runs first, an UP ends a thumb drag here, and the later UP branches
        // for the thumbs are not reached for it.
        if(action == MotionEvent.ACTION_UP){
            horizontalScrollDragging = false;
            verticalScrollDragging = false;
            activeScrollDrawable = horizontalScrollDrawable;
            activeScrollPressedDrawable = horizontalScrollPressedDrawable;
        }

        RectF rcTrack, rcTrack2, rcGesture;

        if(action == MotionEvent.ACTION_DOWN) {
            // Bottom track, right track and the corner square where they meet, each gestureState
            // thick.
            rcTrack = new RectF(0, this.getHeight() - gestureState, this.getWidth() - gestureState, this.getHeight());
            rcTrack2 = new RectF(this.getWidth() - gestureState, 0, this.getWidth(), this.getHeight() - gestureState);
            rcGesture = new RectF(this.getWidth() - gestureState, this.getHeight() - gestureState, this.getWidth(), this.getHeight());

            if (rcGesture.contains(ev.getX(), ev.getY())) {
                if (getParent() != null){
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    setParentInterceptDisabled(true);
                }
                cornerScrollDragging = true;
                dragOriginX = zoomController.getTranslateX();
                dragOriginY = zoomController.getTranslateY();

                // A corner tap moves both axes by one page: width times scale divided by (view
                // width / thumb width). Example: canvas 800, scale 2, view 800, thumb 400 give
                // 1600 / 2 = 800 pixels.
                dragOriginX -= canvasRect.width() * zoomController.getScale()
                        / (this.getWidth() / rcHorizontal.width());
                dragOriginY -= canvasRect.height() * zoomController.getScale()
                        / (this.getHeight() / rcVertical.height());

                // The controller takes the negated origin, so subtracting from dragOriginX moves
                // the visible area toward the right and bottom.
                zoomController.clampTranslation(-dragOriginX, -dragOriginY);
                if (this.matrixChangeListener != null) {
                    this.matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                }
                alphaMax = 255;
                horizontalScrollTime = System.currentTimeMillis();
                alphaMin = 255;
                lastReleaseTime = System.currentTimeMillis();

                return true;

            } else if(rcTrack.contains(ev.getX(), ev.getY())) {
                if (!rcHorizontal.contains(ev.getX(), ev.getY())) {
                    if (getParent() != null){
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        setParentInterceptDisabled(true);
                    }
                    horizontalTrackDragging = true;
                    dragOriginX = zoomController.getTranslateX();
                    dragOriginY = zoomController.getTranslateY();

                    // A tap right of the thumb pages forward and a tap left of it pages back, by
                    // the same page size as the corner tap.
                    if(ev.getX() > rcHorizontal.right) {
                        dragOriginX -= canvasRect.width() * zoomController.getScale() / (this.getWidth() / rcHorizontal.width());
                    }
                    else{
                        dragOriginX += canvasRect.width() * zoomController.getScale() / (this.getWidth() / rcHorizontal.width());
                    }
                    zoomController.clampTranslation(-dragOriginX, -dragOriginY);

                    if (this.matrixChangeListener != null) {
                        this.matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                    }
                    alphaMax = 255;
                    horizontalScrollTime = System.currentTimeMillis();
                    return true;
                }
            } else if(rcTrack2.contains(ev.getX(), ev.getY()) && !rcVertical.contains(ev.getX(), ev.getY())) {
                if (getParent() != null){
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    setParentInterceptDisabled(true);
                }
                verticalTrackDragging = true;
                dragOriginX = zoomController.getTranslateX();
                dragOriginY = zoomController.getTranslateY();


                // A tap below the thumb's top pages down; otherwise the view pages up.
                if(ev.getY() > rcVertical.top) {
                    dragOriginY -= canvasRect.height() * zoomController.getScale() / (this.getHeight() / rcVertical.height());
                }
                else{
                    dragOriginY += canvasRect.height() * zoomController.getScale() / (this.getHeight() / rcVertical.height());
                }
                zoomController.clampTranslation(-dragOriginX, -dragOriginY);
                if (this.matrixChangeListener != null) {
                    this.matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                }
                alphaMin = 255;
                lastReleaseTime = System.currentTimeMillis();

                return true;
            }
        }
        if (horizontalScrollDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Maps thumb travel to content travel: the hidden width divided by the thumb's
                // travel range, less 36 pixels. Example: dx 50, scale 2, canvas 800, view 800,
                // thumb 364 give 50 * 800 / 400 = 100.
                float pixelsToScroll = (ev.getX() - dragStartX)
                        * (zoomController.getScale() * canvasRect.width() - this.getWidth())
                        / (this.getWidth() - clipRect.width() - 36.0f);
                zoomController.clampTranslation(pixelsToScroll + -dragOriginX, -dragOriginY);
                if (this.matrixChangeListener != null) {
                    this.matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                }
                alphaMax = 255;
                horizontalScrollTime = System.currentTimeMillis();

                // In select mode the selection box is redrawn so it follows the moved content.
                if (getMode() == 3 && modeContext2.getSelectMode() != null) {
                    showSelectBox(modeContext2.getSelectMode().getSelectRect());
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                horizontalScrollDragging = false;
                return true;
            }
        }
       
        else if (verticalScrollDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                float pixelsToScroll = (ev.getY() - dragStartY)
                        * (zoomController.getScale() * canvasRect.height() - this.getHeight())
                        / (this.getHeight() - dirtyRect.height() - 36.0f);
                zoomController.clampTranslation(-dragOriginX, pixelsToScroll + -dragOriginY);
                if (this.matrixChangeListener != null) {
                    this.matrixChangeListener.onMatrixChangedByScrollbar(scrollMatrix);
                }
                alphaMin = 255;
                lastReleaseTime = System.currentTimeMillis();

                if (getMode() == 3 && modeContext2.getSelectMode() != null) {
                    showSelectBox(modeContext2.getSelectMode().getSelectRect());
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                verticalScrollDragging = false;
                return true;
            }
        }

        else if (cornerScrollDragging) {
            // Corner and track gestures scroll once on DOWN; later moves are consumed so they
            // neither scroll again nor reach other handlers.
            if (action == MotionEvent.ACTION_MOVE) {
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                cornerScrollDragging = false;
                return true;
            }
        }
        
        else if (horizontalTrackDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                horizontalTrackDragging = false;
                return true;
            }
        }
        
        else if (verticalTrackDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                verticalTrackDragging = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Set by applyOsSpecificSettings from the OS release, as is memoryReserve.
     */
    private int eraserMask;
    private int memoryReserve;
    private View dropperView;
    private View.OnHoverListener hoverListener = null;
    private HoverListenerHolder hoverDelegate;
    /**
     * Raised by onDetachedFromWindow when enough storage is free; onAttachedToWindow rebuilds the
     * context only while it is true, then clears it.
     */
    boolean isHandleVisible = false;

 
    private SettingView settingView;
 
    /* package */OnInitializeFinishListener onInitializeFinishListener;

    /**
     * Guards onSizeChanged so setupCanvas runs once after each initialize.
     */
    private boolean canvasCreated;
    /**
     * Padded canvas bounds built in onSizeChanged. They drive setupCanvas, the zoom controller and
     * all the scrollbar page and drag math.
     */
    private Rect canvasRect;
    /**
     * Holds the isPortrait() result from the last orientation sync; layouts compare it with
     * isPortrait() to detect a rotation.
     */
    private boolean wasLandscape;
    private int lastTouchAction;

    /**
     * When false, a rotation in mode 4 updates only the orientation flag and leaves the zoom
     * unchanged.
     */
    private boolean applyTransform = true;

}
