/*
 * Implements a drawing canvas view on top of a ModeContext (modeContext2), which holds the stage
 * of sprites, the current editing mode, the settings and an event bus, plus an optional
 * ZoomPanController for zoom and pan. Public calls such as selectObject, deleteObject and
 * changeObject find sprites on the stage by object ID and act on them through the stage or the
 * select mode. They then post events (mode change, history change, matrix change) on the event bus
 * so other parts can react. An open text box is finished first, through hideImm or the resize
 * handler, before the canvas size or objects change. Most methods do nothing while modeContext2 is
 * null, and the invalidate overrides drop redraws while the mode context has screen updates turned
 * off.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;
import java.util.Iterator;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    private static int[] alignmentOrdinals;

    /**
     * Mode captured when the dropper is enabled; it is passed back to setModeColor, together with
     * currentSub, when the dropper is switched off.
     */
    int currentMode;

    // For Canvas
    private Rect canvasRect;
    /**
     * Central drawing state: the stage of sprites, the current mode, the settings and the event
     * bus. Most methods here check it for null and return early or do nothing until it is set.
     */
    ModeContext modeContext2;
    /**
     * Handler whose onFinishJob is called by both changeObject methods to finish an open text box
     * before an object is changed.
     */
    private TextBoxHandler resizeHandler;
    /**
     * Performs zoom and pan; while it is null, zoomTo and panTo do nothing and getScale returns 0.
     */
    private ZoomPanController zoomController;
    /**
     * Meta state values that drawStrokePoint puts into its synthetic events: this one for tool 2,
     * penMetaState for tool 1.
     */
    private int eraserMetaState;
    private int penMetaState;
    private Drawable drawable;
    /**
     * Its pen type decides which mode drawStrokePoint switches to when a point arrives in mode 7.
     */
    PenSettingInfo penSettingInfo2;
    /**
     * Created lazily by setOnSelectedTextViewHoverListener; once present it receives hover
     * listeners instead of selectedTextHoverListener.
     */
    private HoverListenerHolder hoverListenerHolder;
    private View.OnTouchListener selectedTextTouchListener;
    /**
     * Its visibility decides whether turning the dropper off reapplies the mode colour; it is
     * hidden when the dropper is switched off.
     */
    View spoidImgView;

    InitializeFinishListener initializeFinishListener;
    OnInitializeFinishListener onInitializeFinishListener;
    OnObjectListener objectListener;
    OnLongPressListener longPressListener;

    /**
     * The listener invoked when the pen/eraser/text style settings are changed.
     */
    OnSettingViewShowListener settingViewShowListener;

    /**
     * Object ID stored through the TextBoxHost setter; -1 until one is set.
     */
    private int lastTextObjectId = -1;
    /**
     * Mode to return to when fill mode ends or a single-select deletion leaves select mode; it
     * starts at 1, the pen mode.
     */
    int previousMode = 1;
    private boolean isInitialized = false;
    boolean dropperActive = false;
    /**
     * When false, selecting a text sprite resets zoom to 1, pins the minimum zoom at 1 and turns
     * zooming off.
     */
    private boolean applyTransform = true;
    /**
     * applyImageInfo rejects an image rectangle that does not lie inside these bounds, e.g. a
     * rectangle reaching x=900 fails against the 800 wide bounds.
     */
    private RectF canvasBounds = new RectF(0, 0, 800, 480);
    /**
     * Set by setScrollDrawing and cleared by setBaseScale.
     */
    private boolean isVisibleOnScreen = true;
    /**
     * Cleared by setMatrix, so later zoomTo calls are ignored until setZoomEnable(true) is called.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with pendingWidth and pendingHeight, records a canvas size that was set while no
     * zoom controller existed.
     */
    private boolean hasPendingSize = false;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    /**
     * True while the dropper is on; selecting an object switches it off first.
     */
    private boolean dropperMode = false;
    private boolean panningMode = false;
    private boolean multiTouchCancel = true;
    private boolean panEnabled = true;

    /**
     * The listener invoked when the dropper color state is changed.
     */
    OnDropperColorChangeListener dropperColorChangeListener = null;

    private View.OnHoverListener selectedTextHoverListener = null;
    /**
     * Sub index passed with currentMode to setModeColor; reset to SubViewIndex.FIRST whenever the
     * dropper is turned off.
     */
    private int currentSub = SubViewIndex.FIRST;
    /**
     * Cleared every time the dropper is turned off.
     */
    private boolean dropperColorSet = false;
    /**
     * Last value given to setFillColorMode.
     */
    boolean boolFilling = false;
    /**
     * Scrollbar alpha in the range 0 to 255; zoomTo and panTo make it fully opaque again once it
     * has dropped to 0.
     */
    private int horizontalScrollAlpha = 255;
    private int verticalScrollAlpha = 255;
    private boolean isActive = true;
    /**
     * Passed to each FontSpan that applyTextInfo builds.
     */
    private Context context;

    /**
     * Names the four sides and four corners of a rectangle, plus NONE.
     */
    private enum Edge {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Holds a hover listener and forwards hover events to it.
     */
    static class HoverListenerHolder {
        // Object hold the listener which will be delegated to
        public View.OnHoverListener hoverListener;

        // Forwards to the held listener; returns false when none is set
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Starts as false, so hover events are reported as unhandled when no listener is
                // held.
                boolean result = false;

                if (hoverListener != null) {
                    result = hoverListener.onHover(v, event);
                }

                return result;
            }
        };

        /**
         * Set the listener that will be delegated to.
         * @param listener
         */
        public void setHoverListener(View.OnHoverListener listener) {
            this.hoverListener = listener;
        }
    }

    /**
     * The listener interface for receiving initialize finishing events.
     *
     */
    static public interface InitializeFinishListener {
        /**
         * Called when initializing is finished.
         */
        public void onFinish();
    }

    /**
     * The type of the selected object
     */
    public enum ObjectType {
        /**
         * Indicates that no object is selected.
         */
        None,
        /**
         * Indicates the canvas has a stroke object selected.
         */
        Stroke,
        /**
         * Indicates the canvas has a image object selected.
         */
        Image,
        /**
         * Indicates the canvas has a text object selected.
         */
        Text,
    }

    /**
     * The listener invoked when the dropper color state is changed.
     */
    static public interface OnDropperColorChangeListener {
        /**
         * Called when color from dropper is changed.
         *
         * @param color
         *            Changed color value.
         */
        public void onDropperColorChanged(int color);
    }

    /**
     * The listener interface for receiving initialize finishing events.
     *
     */
    static public interface OnInitializeFinishListener {
        /**
         * Called when initializing is finished.
         */
        public void onFinish();
    }

    /**
     * Receives selection, change, insert, delete and clear notifications for canvas objects. The
     * overloads of onObjectInserted and onObjectDeleted differ only in the extra boolean flags
     * they carry.
     */
    static public interface OnObjectListener {

        /**
         * Called when the selected object changed.
         *
         * @param objectInfo
         *            the new selected objectInfo
         * @param isSelectedObjectChanged
         *            whether the selected object is changed or not.
         */
        public void onObjectSelected(ObjectInfo objectInfo, boolean isSelectedObjectChanged);

        /**
         * Called when the object is changed
         *
         * @param objectInfo
         *            the changed object info
         */
        public void onObjectChanged(ObjectInfo objectInfo, boolean isUndo, boolean isAll);

        /**
         * Called when the object is inserted
         *
         * @param objectInfo
         *            the inserted object info
         */
        public void onObjectInserted(ObjectInfo objectInfo, boolean isUndo, boolean isAll);

        /**
         * Called when the object is deleted
         *
         * @param objectInfo
         *            the deleted object info
         */
        public void onObjectDeleted(ObjectInfo objectInfo, boolean isUndo, boolean isAll, boolean boolAction);

        /**
         * Called when the stroke is inserting
         *
         * @param strkInfo
         *            the information of stroke
         */
        public boolean onStrokeInserting(StrokeInfo strkInfo);

        /**
         * Called when all objects are cleared
         */
        public void onObjectClearAll(boolean boolAction);

        /**
         * Called when the object is inserted
         *
         * @param objectInfo
         *            the inserted object info
         */
        public void onObjectInserted(ObjectInfo objectInfo, boolean isUndo, boolean isAll, boolean boolAction);

        /**
         * Called when the object is deleted
         *
         * @param objectInfo
         *            the deleted object info
         */
        public void onObjectDeleted(ObjectInfo objectInfo, boolean isUndo, boolean isAll, boolean boolAction, boolean isundo);
    }

    /**
     * The listener interface for receiving onSettingViewShow events.
     *
     */
    static public interface OnSettingViewShowListener {
        /**
         * Called when the pen setting view is shown or hidden
         *
         */
        public void onPenSettingViewShow(boolean show);

        /**
         * Called when the eraser setting view is shown or hidden
         *
         */
        public void onEraserSettingViewShow(boolean show);

        /**
         * Called when the text setting view is shown or hidden
         *
         */
        public void onTextSettingViewShow(boolean show);

        /**
         * Called when the filling setting view is shown or hidden
         *
         */
        public void onFillingSettingViewShow(boolean show);
    }

    /**
     * Applies an external view matrix directly to the mode context, redraws, and posts
     * OnMatrixChanged so listeners see the new matrix. Zooming is disabled first, even when
     * modeContext2 is null, so later zoomTo calls are ignored until setZoomEnable(true).
     */
    public void setMatrix(Matrix srcMatrix) {
        zoomEnabled = false;

        if (modeContext2 != null) {
            modeContext2.applyMatrix(srcMatrix);
            modeContext2.invalidate();
            modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnMatrixChanged(srcMatrix));
        }
    }

    /**
     * Pans through the zoom controller and does nothing without one. Scrollbars whose alpha had
     * faded to 0 are made fully opaque again so they show after the move.
     */
    public void panTo(float x, float y) {
        if (zoomController != null) {
            zoomController.panTo(x, y);
            if (horizontalScrollAlpha == 0) {
                horizontalScrollAlpha = 255;
            }
            if (verticalScrollAlpha == 0) {
                verticalScrollAlpha = 255;
            }
        }
    }

    /**
     * Resizes the canvas and screen buffers to w by h at the origin, then resets zoom to 1 and pan
     * to 0,0. An open text box is finished first, while the old size is still in place. Calling
     * twice with the same size, e.g. (800,480), only does work on the first call.
     */
    public void setCanvasSize(int w, int h) {
        if (isShowTextBox()) {
            hideImm();
        }
        Rect rect = new Rect(0, 0, w, h);
        // Rect.equals compares all four edges; a null canvasRect never matches, so the first call
        // always goes ahead.
        if (!rect.equals(canvasRect)) {
            canvasRect = rect;
            if (modeContext2 != null) {
                // If allocating at the new size runs out of memory, an OutOfMemoryEvent is posted
                // and zoom, pan and the controller are left unchanged; canvasRect already holds
                // the new size at that point.
                try {
                    modeContext2.changeCanvasSize(canvasRect);
                    modeContext2.changeScreenSize(canvasRect);
                } catch (OutOfMemoryError e) {
                    modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OutOfMemoryEvent());
                    return;
                }
                // Zoom and pan are reset so the new canvas starts from unit scale with no offset.
                modeContext2.setZoom(1.0f);
                modeContext2.setPanning(0, 0);
                // Without a zoom controller, the size is kept in the pending fields so it can be
                // applied to a controller later.
                if (zoomController != null) {
                    zoomController.setCanvasRect(canvasRect);
                } else {
                    // keep the size for later
                    hasPendingSize = true;
                    pendingWidth = w;
                    pendingHeight = h;
                }
            }
        }
    }

    public void setInitializeFinishListener(InitializeFinishListener listener) {
        this.initializeFinishListener = listener;
    }

    /**
     * modeContext2 must already be set, since it is redrawn here without a null check.
     */
    public void setScrollDrawing(boolean visible) {
        isVisibleOnScreen = visible;
        modeContext2.invalidate();
    }

    /**
     * Zooms to scale around (cx, cy) only while zooming is enabled and a controller exists, so
     * setMatrix or setZoomEnable(false) blocks it. Faded scrollbars get full alpha again, as in
     * panTo.
     */
    public void zoomTo(float scale, float cx, float cy) {
        if (zoomEnabled && zoomController != null) {
            zoomController.zoomTo(scale, cx, cy);
            if (horizontalScrollAlpha == 0) {
                horizontalScrollAlpha = 255;
            }
            if (verticalScrollAlpha == 0) {
                verticalScrollAlpha = 255;
            }
        }
    }

    /**
     * Replaces the controller's base matrix with a uniform scale and no offset, then zooms to
     * relative scale 1 at (0,0) so the view is rebuilt from the new base. A zoom controller must
     * exist. Clears isVisibleOnScreen afterwards.
     */
    public void setBaseScale(float scale) {
        // offset is 0
        zoomController.baseMatrix.setScale(scale, scale);
        float x = 0;
        float y = 0;
        float relativeScale = 1;
        zoomController.zoomTo(relativeScale, x, y);
        isVisibleOnScreen = false;
    }

    @Override
    public void setObjectID(int iObjectID) {
        this.lastTextObjectId = iObjectID;
    }

    @Override
    public int getObjectID() {
        return this.lastTextObjectId;
    }

    /**
     * Get the bound of selected object.
     *
     * @return
     *            The rectangle of the object selected
     */
    public RectF getSelectedObjectBounds() {
        // Returns an empty RectF when nothing is selected and no text box is open.
        RectF rc = new RectF();
        ArrayList<AbstractSprite> sprtLst = null;
        sprtLst = modeContext2.mStage.getSelectedSprites();
        if (sprtLst.size() != 0) {
            // Only the first selected sprite counts when several are selected.
            AbstractSprite sp = sprtLst.get(0);
            rc = sp.getBounds();
        } else if (isShowTextBox()) {
            // With no selected sprite, an open text box supplies the bounds: a 200x50 box at
            // (30,40) gives (30,40,230,90).
            Point p = getTextBoxPosition();
            rc = new RectF(0, 0, getTextBoxWidth(), getTextBoxHeight());
            rc.offset(p.x, p.y);
        }
        return rc;
    }

    /**
     * The object selected type, could be stroke, image or text.
     * When several objects are selected, the type of the first one is returned.
     *
     * @return
     *            The object selected type, could be stroke, image or text.
     */
    public ObjectType getSelectedObjectType() {
        // Stays None when nothing is selected and no text box is open, and also when the first
        // selected sprite is of some other sprite class.
        ObjectType retType = ObjectType.None;
        ArrayList<AbstractSprite> sprtLst = null;
        sprtLst = modeContext2.mStage.getSelectedSprites();
        if (sprtLst.size() != 0) {
            AbstractSprite sp = sprtLst.get(0);
            if (sp instanceof StrokeSprite) {
                retType = ObjectType.Stroke;
            } else if (sp instanceof BitmapSprite) {
                retType = ObjectType.Image;
            } else if (sp instanceof TextSprite) {
                retType = ObjectType.Text;
            }
        } else if (isShowTextBox()) {
            retType = ObjectType.Text;
        }
        return retType;
    }

    /**
     * Return if a current orientation is portrait or landscape.
     *
     * @return Return true if the current orientation is portrait.
     */
    private boolean isPortrait() {
        // Rotations 0 and 180 count as portrait, 90 and 270 as landscape; the rotation is measured
        // against the display's natural orientation, not its current width and height.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int ori = wm.getDefaultDisplay().getRotation();
        if (ori == Surface.ROTATION_0 || ori == Surface.ROTATION_180) {
            return true;
        }
        return false;
    }

    /**
     * Register a listener, when initialization process is finished.
     *
     * @param eventHandler
     *            OnInitializeFinishListener
     */
    public void setOnInitializeFinishListener(OnInitializeFinishListener eventHandler) {
        onInitializeFinishListener = eventHandler;
    }

    public void setOnObjectListener(OnObjectListener listener) {
        this.objectListener = listener;
    }

    /**
     * Delete the object with the given id
     *
     * @param nObjectID
     *            Deletes the visible object corresponding to the object id
     * @param bAction
     *            bAction means whether the deletion can be undone.
     *
     * @return <code>true</code> if the remove is successful; <code>false</code> otherwise.
     */
    public boolean deleteObject(int nObjectID, boolean bAction) {
        boolean ret = false;
        if (modeContext2 != null) {
            if (isShowTextBox())
                hideImm();
            // Only the first visible sprite with a matching ID is removed. Hidden sprites with
            // that ID are skipped, and the loop stops after one deletion, so later sprites with a
            // duplicate ID stay in place.
            for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
                if (sprite.mObjectID == nObjectID && sprite.isVisible()) {
                    // 3: select mode
                    if (modeContext2.getMode() == 3) {
                        // In select mode the sprite is deselected before it is deleted, so the
                        // selection no longer includes it.
                        modeContext2.getSelectMode().deselectSprite(modeContext2, sprite);
                    }
                    modeContext2.mStage.deleteSprite(sprite, bAction);
                    ret = true;
                    // In select mode, with multi-select on, the remaining selection is refreshed
                    // and redrawn; otherwise the view changes back to previousMode.
                    if (modeContext2.getMode() == 3) {
                        if (getMultiSelectMode() == true) {
                            modeContext2.getSelectMode().refreshSelection(modeContext2);
                            modeContext2.invalidate();
                        } else {
                            changeModeTo(previousMode);
                        }
                    } else {
                        // Outside select mode the whole stage is re-rendered so the removed sprite
                        // disappears from the screen.
                        modeContext2.mStage.renderAllSprites(null);
                        modeContext2.invalidate();
                    }
                    // Every deletion can change whether undo and redo are possible, so the new
                    // state is posted to listeners.
                    modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Delete the given object
     *
     * @param objectInfo
     *            the information of the object to delete
     * @param bAction
     *            bAction means whether the deletion can be undone.
     *
     * @return <code>true</code> if the object delete is successful; <code>false</code> otherwise.
     */
    public boolean deleteObject(ObjectInfo objectInfo, boolean bAction) {
        // objectInfo must not be null; only its ID is used.
        return deleteObject(objectInfo.getID(), bAction);
    }

    /**
     * Select the object with the given objectID
     *
     * @param objectId
     *            This is the object ID of the object you want to select.
     *
     * @return <code>true</code> if the select object is successful; <code>false</code> otherwise.
     */
    public boolean selectObject(int objectId) {
        boolean ret = false;
        if (modeContext2 != null) {
            // Scans all sprites, visible or hidden, and selects the first one whose ID matches.
            // Returns false if none matches or modeContext2 is null.
            for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
                if (sprite.mObjectID == objectId) {
                    if (dropperMode == true) {
                        setDropperMode(false);
                    }
                    modeContext2.getSelectMode().selectSprite(modeContext2, sprite);
                    if (sprite instanceof TextSprite) {
                        // With transforms disabled, selecting text forces zoom back to 1, pins the
                        // minimum zoom at 1 and then turns zooming off, so the view stays at unit
                        // scale.
                        if (!applyTransform) {
                            float scale = 1;
                            setMinZoom(scale);
                            zoomTo(scale);
                            setZoomEnable(false);
                        }
                        modeContext2.mSetting.setIsTextSelected(true);
                    }
                    // Switches to select mode (3) and posts ModeChangedEvent so listeners follow
                    // the mode change.
                    modeContext2.changeModeTo(3);
                    modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(3));

                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Select the topmost object at the given position <br>
     *
     * @param x
     *            The x coordinate
     * @param y
     *            The y coordinate
     *
     * @return
     *         the information of the selected object, or null if none was hit
     */
    public ObjectInfo selectObject(int x, int y) {
        ObjectInfo ret = null;
        // The view position is mapped into scene coordinates before the hit test, so hits stay
        // correct under any zoom or pan.
        PointF pointScene = modeContext2.mStage.mapToScene(new PointF(x, y));
        AbstractSprite sprite = null;
        sprite = modeContext2.mStage.selectHittedSprite(pointScene);
        if (sprite != null) {
            if (dropperMode == true) {
                setDropperMode(false);
            }
            modeContext2.getSelectMode().selectSprite(modeContext2, sprite);
            if (sprite instanceof TextSprite) {
                if (!applyTransform) {
                    float scale = 1;
                    setMinZoom(scale);
                    zoomTo(scale);
                    setZoomEnable(false);
                }
                modeContext2.mSetting.setIsTextSelected(true);
            }
            modeContext2.changeModeTo(3);
            modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(3));
            // The info is built with getObjectInfo(false); null is returned when no sprite is hit.
            ret = sprite.getObjectInfo(false);
        }
        return ret;
    }

    /**
     * Register a listener, when setting view is start showing, or settings are confirmed.
     *
     * @param eventHandler
     *            OnSettingViewShowListener
     */
    public void setOnSettingViewShowListener(OnSettingViewShowListener eventHandler) {
        settingViewShowListener = eventHandler;
    }

    /**
     * Specifies if stroke generator uses the framework's historical event.<br>
     *
     * @param enable
     */
    public void setUsingHistoricalEventForStroke(boolean enable) {
        if (modeContext2 != null) {
            modeContext2.mSetting.setUseHistoricalEvents(enable);
        }
    }

    /**
     * Hide the input method and finish text editing if the text box is shown.
     */
    public void hideImm() {
        // Hides the soft keyboard for this view's window. When a text box is open in text mode
        // (4), the text mode's onFinishJob also ends the editing.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // 4: text mode
        if (isShowTextBox() && modeContext2 != null && modeContext2.getMode() == 4) {
            modeContext2.getTextMode().onFinishJob(modeContext2);
        }
    }

    /**
     * Get color form location on window.
     *
     * @param widgetX
     *            The x coordinates relative to the widget drawn on.
     * @param widgetY
     *            The y coordinates relative to the widget drawn on.
     * @return Selected color.
     */
    public int getDropperColor(float widgetX, float widgetY) {
        // The coordinates are passed on unchanged as view coordinates; sampleColorAt reads the
        // colour using the mode context and the canvas rectangle.
        float x = widgetX;
        float y = widgetY;

        int color = sampleColorAt(x, y, modeContext2, canvasRect);
        return color;
    }

    /**
     * Enable or disable the dropper function.
     *
     * @param boolFlag
     *            <code>true</code> to enable the dropper; <code>false</code> otherwise.
     */
    public void setDropperMode(boolean boolFlag) {
        // Enabling remembers the current mode and refreshes the dropper view for it, and needs
        // modeContext2 to be set. Disabling reapplies the colour for the remembered mode and sub
        // index only if the dropper image is visible, then hides the image and resets the sub
        // index. In both cases setCanvasInteractive receives the flag and an onDropperModeEnabled
        // event is posted.
        dropperMode = boolFlag;
        if (dropperMode) {
            currentMode = modeContext2.getMode();
            refreshDropperView(currentMode);
        } else {
            if (spoidImgView != null && spoidImgView.getVisibility() == View.VISIBLE) {
                setModeColor(currentMode, currentSub, false);
                spoidImgView.setVisibility(View.INVISIBLE);
            }
            dropperColorSet = false;
            currentSub = SubViewIndex.FIRST;
        }
        setCanvasInteractive(dropperMode);
        if (modeContext2 != null) {
            modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new onDropperModeEnabled(dropperMode));
        }
    }

    /**
     * Set listener when color changes by dropper.
     *
     * @param listener
     *            OnDropperColorChangeListener
     */
    public void setOnDropperColorChangeListener(OnDropperColorChangeListener listener) {
        dropperColorChangeListener = listener;
    }

    /**
     * Set fill color mode.
     *
     * @param boolFlag
     *            <code>true</code> Set filling mode.
     */
    protected void setFillColorMode(boolean boolFlag) {
        // Passing true while not already in mode 5 saves the current mode in previousMode and
        // switches to 5. Any other call, including true while already in mode 5, switches back to
        // previousMode. From pen (1): true moves to 5 and false returns to 1; a second true while
        // in 5 also returns to 1.
        boolFilling = boolFlag;
        // 5: fill color mode
        if (boolFilling == true && modeContext2.getMode() != 5) {
            previousMode = modeContext2.getMode();
            changeModeTo(5);
        } else {
            changeModeTo(previousMode);
        }
    }

    /**
     * Fills missing fields of textInfo from the matching TextSprite and builds a spanned string
     * with colour, size, font and style over the whole text. The result is stored on textInfo and,
     * when apply is true, written to the sprite. Returns true once a TextSprite with the ID is
     * found, whether or not it is applied. textInfo is changed in place, including the clamped
     * size and any font fallback.
     */
    private boolean applyTextInfo(TextInfo textInfo, boolean apply) {
        boolean ret = false;
        if (textInfo != null) {
            // Size is clamped to 5..20, e.g. 3 becomes 5 and 25 becomes 20.
            if (textInfo.size < 5)
                textInfo.size = 5;
            else if (textInfo.size > 20)
                textInfo.size = 20;
            /* find TextSprite via textInfo's objectID */
            for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
                if (sprite instanceof TextSprite && sprite.mObjectID == textInfo.getID()) {
                    ret = true;

                    // A missing rectangle is taken from the sprite's computed centred rectangle.
                    if (textInfo.rectf == null) {
                        textInfo.rectf = sprite.computeCenteredRect();
                    }

                    PointF pointF = new PointF(textInfo.rectf.left, textInfo.rectf.top);
                    // Width and height are truncated to int, e.g. 120.7 becomes 120.
                    int w = (int) textInfo.rectf.width();
                    int h = (int) textInfo.rectf.height();
                    if (textInfo.alignment == null) {
                        textInfo.alignment = ((TextSprite) sprite).getAlignment();
                    }
                    Layout.Alignment alignment = textInfo.alignment;
                    if (textInfo.text == null) {
                        textInfo.text = ((TextSprite) sprite).getText().toString();
                    }
                    // Every span covers 0..length with inclusive flags, so text added at either
                    // end takes on the same formatting.
                    Editable text = new SpannableStringBuilder(textInfo.text);
                    text.setSpan(new ForegroundColorSpan(textInfo.color), 0, text.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // The span size is four times the stored size, so the clamped range 5..20
                    // becomes 20..80 pixels.
                    text.setSpan(new AbsoluteSizeSpan(textInfo.size * 4), 0, text.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    if (textInfo.textFont != null) {
                        // fall back to the default font when the font is unknown
                        boolean fontFlag = false;
                        // The known font names are scanned with exact, case-sensitive matching, so
                        // a name that differs only in case is not found and takes the default.
                        Iterator<String> iterator = FontSpan.fontNames.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().equals(textInfo.textFont)) {
                                fontFlag = true;
                                break;
                            }
                        }

                        if (fontFlag == false)
                            textInfo.textFont = Setting.defaultFont;
                    } else {
                        textInfo.textFont = ((TextSprite) sprite).getFontFamily();
                    }

                    text.setSpan(new FontSpan(context, textInfo.textFont), 0, text.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    // text style bits: 1 bold, 2 italic, 4 underline
                    if ((textInfo.textStyle & 1) == 1) {
                        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if ((textInfo.textStyle & 2) == 2) {
                        text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, text.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if ((textInfo.textStyle & 4) == 4) {
                        text.setSpan(new UnderlineSpan(), 0, text.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    // The built text is stored on textInfo even when apply is false, so a caller
                    // can read it without the sprite being changed.
                    textInfo.setSpannedText(text);
                    if (apply) {
                        // The sprite takes the position, size, alignment and text, then front and
                        // back sprites are relocated, as in the other apply methods.
                        modeContext2.mStage.modifyTextSprite((TextSprite) sprite, pointF, w, h, alignment, text, true);
                        modeContext2.mStage.relocateFrontAndBackSprites();
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Finds the BitmapSprite with the info's ID. A missing rectangle is filled in from the sprite,
     * while a given one must pass the bounds check, otherwise false is returned and nothing is
     * changed. The bitmap-changed flag is recorded on the info and passed to the stage when apply
     * is true.
     */
    private boolean applyImageInfo(ImageInfo imageInfo, boolean isBitmapResourceChanged, boolean apply) {
        boolean ret = false;
        if (imageInfo != null) {
            /* find BitmapSprite via imageInfo's objectID */
            for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
                if (sprite instanceof BitmapSprite && sprite.mObjectID == imageInfo.getID()) {
                    ret = true;

                    if (imageInfo.rectf == null) {
                        imageInfo.rectf = sprite.computeCenteredRect();
                    } else {
                        // verify image
                        boolean inRect = canvasBounds.contains(imageInfo.rectf);
                        // The rectangle must lie inside canvasBounds and have positive width and
                        // height: (10,10,200,100) passes, (200,10,10,100) fails because left is
                        // not below right, and (700,10,900,100) fails because it leaves the 800
                        // wide bounds.
                        if (!(inRect && (imageInfo.rectf.left < imageInfo.rectf.right) && ((imageInfo.rectf.top < imageInfo.rectf.bottom)))) {
                            ret = false;
                            break;
                        }
                    }

                    imageInfo.setBitmapChanged(isBitmapResourceChanged);
                    if (apply) {
                        modeContext2.mStage.modifyImageSprite((BitmapSprite) sprite, imageInfo, isBitmapResourceChanged);
                        modeContext2.mStage.relocateFrontAndBackSprites();
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Handles stroke, fill and group infos: a BaseObjectSprite accepts StrokeInfo or
     * FillColorInfo, and a GroupSprite accepts GroupInfo. A missing rectangle is filled in from
     * the sprite; a given one must have positive width and height, so (10,10,10,50) is rejected
     * for zero width. Returns true at the first sprite whose ID and info type both match; a
     * matching ID with an unsupported type keeps the scan going.
     */
    private boolean applyObjectInfo(ObjectInfo objectInfo, boolean boolModify) {
        if (objectInfo != null) {
            for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
                if (sprite.mObjectID == objectInfo.getID()) {
                    boolean bFindInFile = false;
                    if (sprite instanceof BaseObjectSprite) {
                        if (objectInfo instanceof StrokeInfo) {
                            if (((StrokeInfo) objectInfo).rectf == null) {
                                ((StrokeInfo) objectInfo).rectf = sprite.computeCenteredRect();
                            } else {
                                // Only edge order is checked here, not the canvas bounds used for
                                // images.
                                RectF rc = new RectF((((StrokeInfo) objectInfo).rectf));
                                if (rc.left >= rc.right || rc.top >= rc.bottom) {
                                    return false;
                                }
                            }
                            bFindInFile = true;
                        }
                        else if ( objectInfo instanceof FillColorInfo){
                            if (((FillColorInfo) objectInfo).fillingBound == null) {
                                ((FillColorInfo) objectInfo).fillingBound = sprite.computeCenteredRect();
                            } else {
                                RectF rc = new RectF((((FillColorInfo) objectInfo).fillingBound));
                                if (rc.left >= rc.right || rc.top >= rc.bottom) {
                                    return false;
                                }
                            }
                            bFindInFile = true;
                        }
                    }
                    else if (sprite instanceof GroupSprite) {
                        if (objectInfo instanceof GroupInfo) {
                            if (((GroupInfo) objectInfo).getRect() == null) {
                                ((GroupInfo) objectInfo).setRect(sprite.computeCenteredRect());
                            } else {
                                RectF rc = new RectF((((GroupInfo) objectInfo).getRect()));
                                if (rc.left >= rc.right || rc.top >= rc.bottom) {
                                    return false;
                                }
                            }
                            bFindInFile = true;
                        }
                    }
                    if (bFindInFile == true) {
                        if (boolModify) {
                            modeContext2.mStage.modifySprite(sprite, objectInfo);
                            modeContext2.mStage.relocateFrontAndBackSprites();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Change the object with the given object information.
     *
     * @param objectInfo
     *            the object information you want to change.
     *
     * @return <code>true</code> if the object is changed successfully; <code>false</code> otherwise.
     */
    public boolean changeObject(ObjectInfo objectInfo) {
        // Finishes any open text box, dispatches by info type and posts a HistoryChangeEvent only
        // when the change was applied; null returns false. Any ObjectInfo that is neither
        // ImageInfo nor TextInfo goes to applyObjectInfo.
        boolean bRet = false;
        if (objectInfo != null) {
            if (isShowTextBox()) {
                // resizeHandler must be set whenever a text box can be open.
                resizeHandler.onFinishJob(modeContext2);
            }
            if (objectInfo instanceof ImageInfo) {
                bRet = applyImageInfo((ImageInfo) objectInfo, false, true);
            } else if (objectInfo instanceof TextInfo) {
                bRet = applyTextInfo((TextInfo) objectInfo, true);
            } else {
                bRet = applyObjectInfo(objectInfo, true);
            }

            if (bRet && modeContext2 != null) {
                modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
            }
        }
        return bRet;
    }

    /*
    * Change the object with the given object information,
    * optionally updating the bitmap resource of an image.
    */
    protected boolean changeObject(ObjectInfo objectInfo, boolean boolUpdateBitmap) {
        // With boolUpdateBitmap false this is the same as changeObject(objectInfo). With true only
        // an ImageInfo is handled, passing the bitmap-changed flag on; other types return false.
        // Here the history event is posted for an ImageInfo even when applying it failed.
        boolean bRet = false;
        if (!boolUpdateBitmap) {
            bRet = changeObject(objectInfo);
        } else if (objectInfo != null) {
            if (isShowTextBox()) {
                resizeHandler.onFinishJob(modeContext2);
            }
            if (objectInfo instanceof ImageInfo) {
                bRet = applyImageInfo((ImageInfo) objectInfo, boolUpdateBitmap, true);
                if (modeContext2 != null) {
                    modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
                }
            }
        }
        return bRet;
    }

    public void setPanningMode(boolean boolMove) {
        panningMode = boolMove;
    }

    public boolean getPanningMode() {
        return panningMode;
    }

    /**
     * True while a pen stroke is in progress (mode 1 with a current stroke) or a text box is open
     * in text mode (4). Every other mode, or a missing mode context, gives false.
     */
    public boolean isDrawing() {
        boolean ret = false;
        if (modeContext2 == null) {
            return ret;
        }
        // 1: pen mode, 4: text mode
        if (modeContext2.getMode() == 1) {
            // In mode 1 the current mode object is a PenMode, so the cast holds.
            PenMode pen = (PenMode) modeContext2.mMode;
            ret = pen.mStroke != null;
        } else if (modeContext2.getMode() == 4) {
            ret = isShowTextBox();
        }
        return ret;
    }

    /**
     * cancelDrawing
     *            If there is an unfinished drawing, cancel it
     */
    public void cancelDrawing() {
        // Sends a synthetic ACTION_CANCEL at (0,0) through onTouchEvent so the active mode handles
        // it like a cancelled gesture; the event is recycled after use.
        if (isDrawing()) {
            MotionEvent mev = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
            onTouchEvent(mev);
            mev.recycle();
        }
    }

    public void setMultiTouchCancel(boolean boolFlag) {
        multiTouchCancel = boolFlag;
    }

    @Override
    public void invalidate(Rect dirty) {
        // All three invalidate overloads drop redraw requests while there is no mode context or
        // its update flag is off. setDrawingUpdatable(false) therefore holds off repaints, and
        // turning it back on does not redraw by itself.
        if (modeContext2 == null) {
            return;
        } else if (!modeContext2.isBUpdateScreen()) {
            return;
        } else {
            super.invalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (modeContext2 == null) {
            return;
        } else if (!modeContext2.isBUpdateScreen()) {
            return;
        } else {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate() {
        if (modeContext2 == null) {
            return;
        } else if (!modeContext2.isBUpdateScreen()) {
            return;
        } else {
            super.invalidate();
        }
    }

    protected void setDrawingUpdatable(boolean bSet) {
        if (modeContext2 != null) {
            modeContext2.setBUpdateScreen(bSet);
        }
    }

    /**
     * Copies a StrokeInfo into the current settings: a BeautifyInfo sets the beautify style, its
     * parameters and line fill, and any other info sets the stroke type. Width, colour and
     * thickness parameter are set in both cases.
     */
    private void applyStrokeSettings(StrokeInfo info) {
        if (modeContext2 == null || info == null) {
            return;
        }
        StrokeSprite.ThicknessParameter parameter = AbstractSettingView.toThicknessParameter(info.type);
        if (info instanceof BeautifyInfo) {
            BeautifyInfo beautifyInfo = (BeautifyInfo) info;
            modeContext2.mSetting.setBeautifyId(((BeautifyInfo) info).styleId);
            modeContext2.mSetting.setStyleParams(beautifyInfo.styleValues);
            modeContext2.mSetting.setLineFillStyle(beautifyInfo.lineFillStyle);
        } else {
            StrokeSprite.Type type = PenSettingInfo.toStrokeType(info.type);
            modeContext2.mSetting.setStrokeType(type);
        }

        modeContext2.mSetting.setStrokeWidth(info.width);
        // The colour keeps its low 24 bits and alpha replaces the top byte, e.g. alpha 0x80 with
        // colour 0xFF112233 gives 0x80112233.
        modeContext2.mSetting.setStrokeColor(info.alpha << 24 | (0x00FF_FFFF & info.color));
        modeContext2.mSetting.setStrokeParameter(parameter);
    }

    /**
     * Returns 0 when no zoom controller exists, marking that no scale is available.
     */
    public float getScale() {
       float scale=0;
        if(zoomController == null){
            return scale;
        }
        scale = zoomController.getScale();
        return scale;
    }

    /**
     * The flag is kept even without a controller, so zoomTo is blocked or allowed as set once a
     * controller exists.
     */
    public void setZoomEnable(boolean flag  ) {
        zoomEnabled = flag;
        if (zoomController != null) {
            zoomController.setScalingEnabled(flag);
        }
    }

    protected boolean getZoomEnable() {
        return zoomEnabled;
    }

    protected void setPanEnable(boolean flag) {
        panEnabled = flag;
        if (zoomController != null) {
            zoomController.setTranslatingEnabled(flag);
        }
    }

    protected boolean getPanEnable() {
        return panEnabled;
    }

    /**
     * Replays one stroke point given in scene coordinates. In pen (1) or eraser (2) mode the point
     * is mapped to view coordinates and sent as a synthetic event that carries the pressure and a
     * meta state chosen by tool. In mode 7 the mode is first switched by pen type, and the point
     * is sent at the given x and y with pressure 1.0 and meta state 1. Other modes ignore the
     * point, and any ACTION_UP clears stroke-animation mode.
     */
    public void drawStrokePoint(int action, float x, float y, float pressure, int tool, long downTime, long eventTime) {

        if (modeContext2.mStage != null) {
            PointF posOfScene = new PointF(x, y);
            PointF posOfView = modeContext2.mStage.mapFromScene(posOfScene);
            // meta state passed to the generated event
            int toolType = 0;
            if (tool == 0) {
                toolType = 0;
            } else if (tool == 1) {
                toolType = penMetaState;
            } else if (tool == 2) {
                toolType = eraserMetaState;
            }
            int modeID = modeContext2.getMode();
            // 1: pen mode, 2: eraser mode, 7: stroke animation mode
            if (modeID == 1 || modeID == 2) {
                // The meta state goes into the metaState argument of MotionEvent.obtain. The event
                // is recycled right after handling, so handleTouchEvent must not keep it.
                MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, posOfView.x, posOfView.y, pressure, 1.0f, toolType, 0, 0, 0, 0);

                handleTouchEvent(event);
                event.recycle();

            } else if (modeID == 7) {
                // Pen type 4 switches to mode 2 and any other type except 7 switches to mode 1,
                // both through applyModeChange with false; type 7 leaves the mode unchanged.
                if (penSettingInfo2.getPenType() != 7) {
                    if (penSettingInfo2.getPenType() == 4) {
                        applyModeChange(2, false);
                    } else {
                        applyModeChange(1, false);
                    }
                }
                MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 1.0f, 1.0f, 1, 0, 0, 0, 0);
                handleTouchEvent(event);
                event.recycle();
            }
            if (action == MotionEvent.ACTION_UP) {
                if (modeContext2.mSetting.isStrokeAnimationMode()) {
                    modeContext2.mSetting.setStrokeAnimationMode(false);
                }
            }
        }
    }

    public void setOnSelectedTextViewTouchListener(View.OnTouchListener textTouchlistener) {
        selectedTextTouchListener = textTouchlistener;
    }

    /**
     * A HoverListenerHolder is built only when the platform release string starts with "4", so
     * releases such as 10 or 14 do not match. Once a holder exists, every later listener goes to
     * it; otherwise the listener is kept in selectedTextHoverListener.
     */
    public void setOnSelectedTextViewHoverListener(View.OnHoverListener textHoverlistener) {
        String release = Build.VERSION.RELEASE;
        if (hoverListenerHolder == null && release.startsWith("4")) {
            hoverListenerHolder = new HoverListenerHolder();
        }
        if (hoverListenerHolder != null) {
            hoverListenerHolder.setHoverListener(textHoverlistener);
        } else {
            selectedTextHoverListener = textHoverlistener;
        }
    }
}
