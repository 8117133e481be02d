/*
 * Rebuilds saved drawing records (strokes, text, images, fills and nested groups) as sprites on
 * the stage held by modeContext2, and loads stored pen, text and fill settings into the setting
 * view. Strokes are rebuilt by switching modes, applying the saved stroke's settings and sending
 * synthetic down, move and up pointer events through the pen or stroke mode; afterwards the
 * previous pen settings and mode are restored. Text and group drawing first poll until the draw
 * thread is idle and turn input off. They then either select the new sprite or render it straight
 * into a stage layer and invalidate the mapped area. Zoom is handled by a ZoomPanController that
 * setMinZoom creates on first use.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    private static int[] alignmentOrdinals;
    /**
     * Created on the first stroke replay and reused afterwards; set() rewrites its action,
     * position and pressure for each replayed point.
     */
    PointerInput inputHandler;
    PenSettingsStore settingProvider;
    private Rect canvasRect;
    private SettingView settingView;
    ModeContext modeContext2;
    private ZoomPanController zoomController;
    /**
     * Meta-state mask used when a saved stroke has meta_state 2; createStrokeSprite compares it
     * against memoryReserve to choose the input method.
     */
    private int eraserMask;
    /**
     * Meta-state mask used when a saved stroke has meta_state 1; a computed mask that contains all
     * of its bits makes the replay use the tablet input method.
     */
    private int memoryReserve;
    private StrokeMode strokeMode;
    private int hoverWidth;
    private int hoverHeight;
    private Drawable backgroundDrawable;
    PenSettingInfo penSettingInfo2;
    private SystemResourceMonitor.MainResource mainResource;
    private SystemResourceMonitor resourceMonitor;
    TextSettingInfo textSettingInfo3;
    FillingSettingInfo fillingSettingInfo;
    InitializeFinishListener initializeFinishListener;
    OnInitializeFinishListener onInitializeFinishListener;
    OnObjectListener objectListener;
    OutOfMemoryListener outOfMemoryListener;
    OnSettingViewShowListener settingViewShowListener;
    LinkedList<ObjectInfo> objectList;
    /**
     * ID of the last TextInfo turned into a sprite; -1 until createTextSprite has run once.
     */
    private int lastTextObjectId = -1;
    /**
     * Mode to return to after a selection; drawTextObject and drawGroupObject overwrite it only
     * when the current mode is not 3.
     */
    int previousMode = 1;
    private boolean isInitialized = false;
    boolean dropperActive = false;
    /**
     * Size used for a new editable text box when the saved rectangle has zero or negative width or
     * height.
     */
    private int defaultTextBoxWidth = 300;
    private int defaultTextBoxHeight = 200;
    private boolean customCanvasSize = false;
    /**
     * Set once initTextBox has run, so later drawTextObject calls skip it.
     */
    private boolean attachPending = false;
    private boolean zoomEnabled = true;
    OnDropperColorChangeListener dropperColorChangeListener = null;
    private boolean isMenuOpen = false;
    /**
     * Incremented once per replayed stroke in createStrokeSprite.
     */
    private int blockingCounter = 0;
    private RectF dirtyRect = null;
    private OnSelectChangeListener onSelectChangeListener = null;
    OnCanvasMatrixChangeListener matrixChangeListener = null;
    /**
     * Filled from the current pen settings the first time applyPenSettings2 runs and never
     * replaced after that.
     */
    private PenPreset customPenBundle = null;
    private boolean bindSettings = true;
    private Context context;

    private enum ResizeHandle {
        NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * Forwards hover events to the listener currently set on this holder.
     */
    static class HoverListenerHolder {
        /**
         * Target for forwarded hover events; may be null.
         */
        public View.OnHoverListener hoverListener;

        /**
         * Returns false when no target is set, so the hover event is not consumed.
         */
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(View view, MotionEvent motionevent) {
                if (hoverListener != null) {
                    return hoverListener.onHover(view,
                            motionevent);
                }
                return false;
            }
        };

        public void setHoverListener(View.OnHoverListener onhoverlistener) {
            hoverListener = onhoverlistener;
        }
    }

    public interface OnCanvasMatrixChangeListener {
        void onMatrixChangeEnd();

        void onMatrixChanged(Matrix matrix);

        void onMatrixChangedByScrollbar(Matrix matrix);
    }

    public interface OnSelectChangeListener {
        public void onSelectChanged();
    }

    /**
     * Returns whether the stroke object was resized or rotated.
     */
    private boolean applyStrokeTransform(StrokeInfo info, StrokeObject
            strokeObject) {
        // Starts as true, the result whenever a rotation is applied; with zero angle the result
        // falls back to whether a resize happened. Example: isScaled false and angle 30 returns
        // true; isScaled true with angle 0 returns true; neither returns false.
        boolean flag = true;
        boolean flag1 = false;
        // A resize happens only when a target rectangle exists and the record is marked as scaled.
        if (info.rectf != null && info.isScaled) {
            strokeObject.resizeTo(info.rectf);
            flag1 = true;
        }
        if (info.angle != 0) {
            strokeObject.rotateTo(info.angle);
        } else {
            flag = flag1;
        }
        return flag;
    }

    /**
     * Returns true only when a sprite was built. With flag set the text is placed as a selectable
     * or editable box; with flag clear it is rendered into the cached layer.
     */
    protected boolean drawTextObject(TextInfo textInfo, boolean flag) {
        // Nothing is drawn while drawing is locked or before the mode context exists.
        if (modeContext2 != null
                && modeContext2.mSetting.isDrawingLocked() == false) {
            // Wait until the drawing thread is idle
            for (; modeContext2.mThreadGroup.drawThread.isBusy(); ) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException interruptedexception) {
                    DebugLog.log("CanvasView drawTextObject(TextInfo, boolean) InterruptedException");
                }
            }
            if (!attachPending) {
                initTextBox();
                attachPending = true;
            }
            // Input is switched off while the sprite is built; only the success path below turns
            // it back on.
            modeContext2.mSetting.setInputEnabled(false);
            if (textInfo != null
                    && textInfo.text.length() != 0) {
                if (modeContext2 == null
                        || modeContext2.mFactory == null) {
                    return false;
                }
                // Saved before createTextSprite, which replaces the text size with the record's
                // own size; the non-selecting path restores it.
                int textSize = textSettingInfo3.getTextSize();
                // The new sprite is cached when in compatible mode or when the stage still has
                // fewer layers than the limit.
                boolean cacheable = modeContext2.mSetting.isCompatibleMode()
                        || modeContext2.mSetting.getLayerLimit() > modeContext2.mStage.layers
                        .size();
                // With room for another layer, the current mode is remembered (unless it is 3) and
                // its job finished before the selection starts.
                if (flag
                        && modeContext2.mSetting
                        .getLayerLimit() > modeContext2.mStage.layers.size()) {
                    if (modeContext2.getMode() != 3)
                        previousMode = modeContext2.getMode();
                    modeContext2.onFinishJob();
                }
                TextSprite sprite = createTextSprite(textInfo, flag, cacheable);
                if (sprite != null) {
                    if (flag) {
                        // At or above the layer limit outside compatible mode, the text is made
                        // editable and mode 4 is entered; otherwise it is selected as a fixed
                        // sprite.
                        if (!modeContext2.mSetting.isCompatibleMode()
                                && modeContext2.mSetting.getLayerLimit() <= modeContext2.mStage.layers
                                .size()) {
                            modeContext2.mSetting.setTextEditable(true);
                            changeModeTo(4);
                        } else {
                            modeContext2.mSetting.setTextEditable(false);
                            enterSpriteSelection(sprite);
                        }
                        modeContext2.mSetting.setIsTextSelected(false);
                        // Makes the new sprite the text mode's current sprite, so later text-mode
                        // operations apply to it.
                        modeContext2.getTextMode().currentSprite = sprite;
                        renderAndInvalidate(sprite);
                    } else {
                        textSettingInfo3.setTextSize(textSize);
                        applyTextSize2(textSize);
                        renderSpriteWithCache(sprite);
                    }
                    modeContext2.mSetting.setInputEnabled(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Renders a selected sprite into layer 1 and shows its select box. The render thread is paused
     * during the render so it does not run against the stage at the same time; the scene rectangle
     * is mapped to view coordinates before invalidating.
     */
    private void renderAndInvalidate(AbstractSprite sprite) {
        RectF rectf = sprite.getBounds();
        modeContext2.mThreadGroup.renderThread.setEnabled(false);
        modeContext2.mStage.renderSprite(1, sprite, rectf);
        modeContext2.mThreadGroup.renderThread.setEnabled(true);
        showSelectBox(sprite);
        modeContext2.invalidate(modeContext2.mStage.mapFromScene(rectf));
    }

    /**
     * Renders a committed sprite: layer 2 in compatible mode, otherwise layer 0. When the stage
     * holds more layers than the limit, a snapshot is queued first. The snapshot holds an
     * offscreen image of the sprite and a copy of the layer-0 pixels under its bounds.
     */
    private void renderSpriteWithCache(AbstractSprite sprite) {
        RectF rectf;
        rectf = sprite.computeBounds();
        if (modeContext2.mSetting.isCompatibleMode()) {
            modeContext2.mThreadGroup.renderThread.setEnabled(false);
            modeContext2.mStage.renderSprite(2, sprite, rectf);
            modeContext2.mThreadGroup.renderThread.setEnabled(true);
            modeContext2.invalidate(modeContext2.mStage.mapFromScene(rectf));
        } else {
            if (!modeContext2.mSetting.isCompatibleMode()
                    && modeContext2.mSetting.getLayerLimit() < modeContext2.mStage.layers
                    .size()) {
                // Both bitmaps cover the same rectangle from calculateSpriteBounds, so the sprite
                // image and the pixels it covers line up.
                Bitmap bitmap = modeContext2.mStage.getLayerBitmap(0);
                Rect rect = modeContext2.mStage.calculateSpriteBounds(modeContext2, rectf);
                try {
                    Bitmap bitmap1 = sprite.createOffscreen(rect, null, false);
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, rect.left, rect.top,
                            rect.width(), rect.height());
                    SpriteSnapshot spritesnapshot = new SpriteSnapshot(sprite,
                            bitmap1, bitmap2);
                    modeContext2.mThreadGroup.historyThread.enqueue(spritesnapshot);
                } catch (OutOfMemoryError outofmemoryerror) {
                    handleOutOfMemory();
                }
            }
            modeContext2.mThreadGroup.renderThread.setEnabled(false);
            if (modeContext2.mSetting.isCompatibleMode()) {
                modeContext2.mStage.renderSprite(2, sprite, rectf);
            } else {
                modeContext2.mStage.renderSprite(0, sprite, rectf);
            }
            modeContext2.mThreadGroup.renderThread.setEnabled(true);
            modeContext2.invalidate(modeContext2.mStage.mapFromScene(rectf));
        }
    }

    /**
     * Returns false without drawing in compatible mode, before the mode context exists, or when
     * the resource monitor reports too few resources. On success, input is turned back on and true
     * is returned.
     */
    protected boolean drawGroupObject(GroupInfo groupInfo, boolean flag) {
        RectF rectf;
        if (modeContext2 == null
                || (modeContext2 != null && modeContext2.mSetting
                .isCompatibleMode()) || resourceMonitor.hasEnoughResources() == false)
            return false;
        // Wait until the drawing thread is idle
        for (; modeContext2.mThreadGroup.drawThread.isBusy(); ) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interruptedexception) {
                DebugLog.log("CanvasView drawGroupObject(GroupInfo, boolean) InterruptedException");
            }
        }
        modeContext2.mSetting.setInputEnabled(false);
        // The pen mode is deactivated while the group's sprites are created, then reactivated.
        PenMode penmode = modeContext2.getPenMode();
        penmode.setActive(false);
        boolean flag1 = false;
        // Blocking mode is switched on only if it was off, and flag1 records that, so only a mode
        // this method turned on is turned off again.
        if (!modeContext2.mSetting.isBlockingMode()) {
            applyBlockingMode(true);
            flag1 = true;
        }
        // Collects the union of all rebuilt bounds and serves as the dirty area for the render and
        // invalidate below.
        rectf = new RectF();
        GroupSprite groupsprite = createGroupSprite(groupInfo, rectf);
        penmode.setActive(true);
        if (groupsprite != null) {
            if (flag) {
                // Only a mode other than 3 is saved and finished before the group is selected.
                if (modeContext2.getMode() != 3) {
                    previousMode = modeContext2.getMode();
                    modeContext2.onFinishJob();
                }
                enterSpriteSelection(groupsprite);
                renderAndInvalidate(groupsprite);
            } else {
                // Without selection, all sprites inside the collected area are rendered, and the
                // view is invalidated unless invalidation is deferred.
                modeContext2.mStage.renderAllSprites(null, rectf);
                if (!modeContext2.mSetting.isInvalidateDeferred())
                    modeContext2.invalidate(rectf);
            }
            if (flag1 == true)
                applyBlockingMode(false);
            modeContext2.mSetting.setInputEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Builds each child sprite in order and skips records that yield no sprite, then wraps them in
     * a group that gets the record's ID. rectf is widened both before and after any rotation, so
     * it covers the unrotated and the rotated area.
     */
    private GroupSprite createGroupSprite(GroupInfo groupInfo, RectF rectf) {
        List<AbstractSprite> list = new ArrayList<AbstractSprite>();
        for (int i = 0; i < groupInfo.size(); i++) {
            AbstractSprite abstractsprite = createObjectSprite(groupInfo.get(i), rectf);
            if (abstractsprite != null) {
                list.add(abstractsprite);
                abstractsprite.setVisible(true);
            }
        }
        GroupSprite groupsprite = modeContext2.mFactory.createGroup(list,
                modeContext2.mStage);
        rectf.union(groupsprite.getBounds());
        groupsprite.mObjectID = groupInfo.getID();
        // Rotation needs both a non-zero angle and a saved rectangle. The rectangle's corners are
        // rotated through a float array, converted back to points, and the bounds recomputed.
        if (groupInfo.getAngle() != 0) {
            if (groupInfo.getRect() != null) {
                groupsprite.corners = GeometryUtil.toCorners(groupInfo.getRect());
                Matrix matrix = GeometryUtil.createRotationMatrix(groupsprite.corners,
                        groupInfo.getAngle());
                groupsprite.meshVertices = GeometryUtil.toFloatArray(groupsprite.corners);
                matrix.mapPoints(groupsprite.meshVertices);
                groupsprite.corners = GeometryUtil.toPointArray(groupsprite.meshVertices);
                groupsprite.angle = groupInfo.getAngle();
                groupsprite.computeBounds();
            }
        }
        rectf.union(groupsprite.getBounds());
        // The group is added with the stage's current cache mode, not a caller-chosen flag.
        modeContext2.mStage.addSprite(groupsprite,
                modeContext2.mStage.isCacheMode());
        return groupsprite;
    }

    /**
     * Dispatches on the record's runtime type; nested GroupInfo records recurse through
     * createGroupSprite. An unknown type or a failed build returns null. Only stroke and group
     * paths widen rectf; text, image and fill bounds reach the dirty area through the group's
     * bounds.
     */
    private AbstractSprite createObjectSprite(ObjectInfo objectInfo, RectF rectf) {
        AbstractSprite s = null;
        StrokeObject strokeObject;
        StrokeInfo strokeInfo;

        if (objectInfo instanceof StrokeInfo) {
            strokeInfo = (StrokeInfo) objectInfo;
            strokeObject = createStrokeSprite(strokeInfo);
            if (strokeObject != null) {
                rectf.union(strokeObject.getBounds());
                // The replayed stroke is resized only when its bounds differ from the saved
                // rectangle; rectf is widened before and after, so both extents are covered.
                if (strokeInfo.rectf != null && !isSameRect(strokeInfo.rectf, strokeObject.getBounds()))
                    strokeObject.resizeTo(strokeInfo.rectf);
                if (strokeInfo.angle != 0)
                    strokeObject.rotateTo(strokeInfo.angle);
                rectf.union(strokeObject.getBounds());
                return strokeObject;
            }
        } else if (objectInfo instanceof TextInfo) {
            s = createTextSprite((TextInfo) objectInfo, false, false);
        } else if (objectInfo instanceof ImageInfo) {
            s = createImageSprite((ImageInfo) objectInfo, false);
        } else if (objectInfo instanceof FillColorInfo) {
            s = createFillSprite((FillColorInfo) objectInfo);
        } else if (objectInfo instanceof GroupInfo) {
            s = createGroupSprite((GroupInfo) objectInfo, rectf);
        }

        return s;
    }

    /**
     * Replays a saved stroke through the pen mode and returns the resulting sprite.
     */
    private StrokeObject createStrokeSprite(StrokeInfo strokeInfo) {
        // Precondition: points holds at least one entry and pressure has an entry for each point.
        StrokeObject strokeObject = null;
        StrokeInfo previousInfo = null;

        // Out-of-range types become 0. Width is clamped to 1..69 for type 4 and 1..72 otherwise,
        // and alpha to 0..255. Example: type 9 with width 80 becomes type 0 with width 72; type 4
        // with width 0.5 becomes width 1.
        if (strokeInfo.type >= 8 || strokeInfo.type < 0)
            strokeInfo.type = 0;
        if (strokeInfo.type == 4)
            strokeInfo.width = Math.min(Math.max(1.0F,
                    strokeInfo.width), 69.0F);
        else
            strokeInfo.width = Math.min(Math.max(1.0F,
                    strokeInfo.width), 72.0F);
        strokeInfo.alpha = Math.max(0,
                strokeInfo.alpha);
        strokeInfo.alpha = Math.min(strokeInfo.alpha,
                255);
        // Current pen settings, restored once the stroke has been replayed
        if (penSettingInfo2 != null)
            if (penSettingInfo2.getPenType() != 7) {
                previousInfo = new StrokeInfo(penSettingInfo2.getPenType(), penSettingInfo2.getPenColor(),
                        penSettingInfo2.getPenAlpha(), penSettingInfo2.getPenWidth(),
                        strokeInfo.pressure, strokeInfo.points, strokeInfo.meta_state,
                        strokeInfo.event_time);
            } else {
                previousInfo = new BeautifyInfo(penSettingInfo2.getPenColor(),
                        penSettingInfo2.getPenAlpha(), penSettingInfo2.getPenWidth(),
                        strokeInfo.pressure, strokeInfo.points, strokeInfo.meta_state,
                        strokeInfo.event_time, penSettingInfo2.getBeautifyId(),
                        penSettingInfo2.getBeautifyStyleParams(), penSettingInfo2
                        .getBeautifyLineFillStyleIndex(), penSettingInfo2.getBeautifySlantIndex());
            }
        // Saved so the mode can be restored at the end. Type 4 replays in mode 2, type 7 in mode 1
        // with the flag set, and the rest in mode 1.
        int mode = modeContext2.getMode();
        if (strokeInfo.type == 4)
            applyModeChange(2, false);
        else if (strokeInfo.type == 7)
            applyModeChange(1, true);
        else
            applyModeChange(1, false);
        applyStrokeSettings(strokeInfo);
        PenMode penMode = modeContext2.getPenMode();
        // History is turned off for the replay and back on once the up event has been sent.
        penMode.setHistoryEnabled(false);

        // Maps meta_state 0 to 0, 1 to memoryReserve, 2 to eraserMask and anything else to 0. The
        // tablet input method is chosen when the result contains every bit of memoryReserve.
        int i = strokeInfo.meta_state ==
                0 ? 0 : strokeInfo.meta_state == 1 ? memoryReserve : strokeInfo.meta_state != 2 ? 0 :
                eraserMask;

        if ((i & memoryReserve) == memoryReserve)
            modeContext2.setInputMethod(StrokeSprite.InputMethod.Tablet);
        else
            modeContext2.setInputMethod(StrokeSprite.InputMethod.Hand);

        // The first point becomes action 0 (down). Middle points are sent as action 2 (move) and
        // the last as action 1 (up). Example: four points give down at 0, moves at 1 and 2, and up
        // at 3. A single point gives a down and an up at the same spot with no moves.
        if (inputHandler == null)
            inputHandler = new PointerInput(0, strokeInfo.points[0].x,
                    strokeInfo.points[0].y, 0L, 0L, strokeInfo.pressure[0], strokeInfo.meta_state);
        else
            inputHandler.set(0, strokeInfo.points[0].x,
                    strokeInfo.points[0].y, 0L, 0L, strokeInfo.pressure[0]);

        dispatchStrokeEvent(strokeInfo.type, modeContext2, inputHandler);

        // The sprite is read right after the down event from whichever mode is active, then tagged
        // with the record's ID.
        if (modeContext2.mMode instanceof PenMode) {
            strokeObject = ((PenMode) modeContext2.mMode).getSprite();
        } else if (modeContext2.mMode instanceof StrokeMode) {
            strokeObject = ((StrokeMode) modeContext2.mMode).getSprite();
        }
        if (strokeObject != null)
            strokeObject.mObjectID = strokeInfo.getID();
        for (i = 1; i < strokeInfo.points.length - 1; i++) {
            inputHandler.set(2, strokeInfo.points[i].x,
                    strokeInfo.points[i].y, 0L, 0L, strokeInfo.pressure[i]);
            dispatchStrokeEvent(strokeInfo.type, modeContext2, inputHandler);
        }

        i = strokeInfo.points.length - 1;
        inputHandler.set(1, strokeInfo.points[i].x,
                strokeInfo.points[i].y, 0L, 0L, strokeInfo.pressure[i]);
        dispatchStrokeEvent(strokeInfo.type, modeContext2, inputHandler);

        blockingCounter = 1 + blockingCounter;
        penMode.setHistoryEnabled(true);
        applyStrokeSettings(previousInfo);
        // A saved mode 7 is restored through mode 1 with the flag set, matching how type-7 strokes
        // are entered; any other saved mode is restored directly.
        if (mode == 7)
            applyModeChange(1, true);
        else
            applyModeChange(mode, false);
        return strokeObject;
    }

    /**
     * Type 7 events go to the stroke mode's start, continue and end calls. Every other type goes
     * to the current mode's touch handlers, which relies on applyModeChange having made a PenMode
     * current. Actions other than 0, 1 and 2 are ignored.
     */
    private void dispatchStrokeEvent(int type, ModeContext context, PointerInput inputHandler) {
        if (type == 7) {
            StrokeMode strokeMode = modeContext2.getStrokeMode();
            switch (inputHandler.getAction()) {
                default:
                    break;

                case 0:
                    strokeMode.startStroke(modeContext2, inputHandler);
                    break;

                case 2:
                    strokeMode.continueStroke(modeContext2, inputHandler);
                    break;

                case 1:
                    strokeMode.endStroke(modeContext2, inputHandler);
                    break;
            }
        } else {
            PenMode mMode = (PenMode) modeContext2.mMode;
            switch (inputHandler.getAction()) {
                default:
                    break;

                case 0:
                    mMode.onTouchDownEvent(modeContext2, inputHandler);
                    break;

                case 1:
                    mMode.onTouchUpEvent(modeContext2, inputHandler);
                    break;

                case 2:
                    mMode.onTouchMoveEvent(modeContext2, inputHandler);
                    break;
            }
        }
    }

    /**
     * Side effect: the shared text setting size is overwritten with the record's size. flag builds
     * an editable box and flag1 is passed on as addSprite's second argument.
     */
    private TextSprite createTextSprite(TextInfo textInfo, boolean flag,
                                        boolean flag1) {
        TextSprite textsprite;
        textSettingInfo3.setTextSize(textInfo.size);
        RectF rectf = new RectF(textInfo.rectf);
        PointF pointf = new PointF(rectf.left, rectf.top);
        String s = textInfo.textFont;
        FontSpan fontspan = new FontSpan(context, textInfo.textFont);
        SpannableStringBuilder spannablestringbuilder = new SpannableStringBuilder(
                textInfo.text);
        spannablestringbuilder.setSpan(new ForegroundColorSpan(
                textInfo.color), 0, spannablestringbuilder.length(), 18);
        // The span size is four times the setting's text size; a saved size of 10 gives a 40-pixel
        // span.
        spannablestringbuilder.setSpan(new AbsoluteSizeSpan(
                textSettingInfo3.getTextSize() * 4), 0,
                spannablestringbuilder.length(), 18);
        spannablestringbuilder.setSpan(fontspan, 0,
                spannablestringbuilder.length(), 18);

        // This first sprite is used to measure the laid-out text. When its layout exists, the
        // rectangle's bottom is moved to top plus the layout height.
        textsprite = modeContext2.mFactory.createText(rectf.left,
                rectf.top, (int) rectf.width(), (int) rectf.height(),
                textInfo.alignment, spannablestringbuilder, s);
        lastTextObjectId = textInfo.getID();
        textsprite.mObjectID = textInfo.getID();
        if (textsprite.textBounds != null
                && textsprite.getLayout() != null) {
            textsprite.textBounds.bottom = rectf.top
                    + textsprite.getLayout().getHeight();
            rectf.bottom = rectf.top
                    + textsprite.getLayout().getHeight();
        }
        applyTextSize2(textInfo.size);
        // The editable path builds a fresh sprite instead of the measuring one. The corner is
        // clamped to at least 0 and shifted by the view's left and top offsets. Example: rect (-5,
        // 40, -5, 40) in a view at left 10, top 20 gives origin (-10, 20) and the 300 by 200
        // default size.
        if (flag) {
            PointF pointf1 = new PointF();
            pointf1.x = Math.max(rectf.left, 0.0F);
            pointf1.y = Math.max(rectf.top, 0.0F);
            pointf1.x -= (float) modeContext2.mView.getLeft();
            pointf1.y -= (float) modeContext2.mView.getTop();
            int i = (int) (rectf.width() > 0.0F ? rectf.width()
                    : defaultTextBoxWidth);
            int j = (int) (rectf.height() > 0.0F ? rectf.height()
                    : defaultTextBoxHeight);

            textsprite = modeContext2.mFactory.createText(pointf1.x,
                    pointf1.y, i, j, textInfo.alignment,
                    spannablestringbuilder, s);

            textsprite.mObjectID = textInfo.getID();
            setObjectID(textInfo.getID());
            // The setting view is closed unless the mode is 4.
            if (settingView != null
                    && modeContext2.getMode() != 4)
                settingView.closeView();

            modeContext2.mStage.addSprite(
                    textsprite, flag1);
        } else {
            // The display path adds style spans and the record's alignment over the whole text,
            // then sets the text into the measuring sprite with the adjusted rectangle.
            int k = spannablestringbuilder.length();
            applyTextStyles(textInfo, spannablestringbuilder, k);
            spannablestringbuilder.setSpan(textInfo.alignment,
                    0, k, 18);
            textsprite.setText(spannablestringbuilder, pointf,
                    (int) rectf.width(), (int) rectf.height(),
                    textInfo.alignment);
            textsprite.setVisible(true);

            modeContext2.mStage.addSprite(
                    textsprite, flag1);
        }

        return textsprite;
    }

    /**
     * Reads textStyle as bit flags over the span range 0..i. Bit 1 adds StyleSpan(1), bit 2 adds
     * StyleSpan(2) and bit 4 adds an underline. Example: textStyle 5 gives StyleSpan(1) plus
     * underline.
     */
    private void applyTextStyles(TextInfo textinfo,
                                 SpannableStringBuilder spannablestringbuilder, int i) {
        if ((textinfo.textStyle & 1) == 1)
            spannablestringbuilder.setSpan(new StyleSpan(1),
                    0, i, 18);
        if ((textinfo.textStyle & 2) == 2)
            spannablestringbuilder.setSpan(new StyleSpan(2),
                    0, i, 18);
        if ((textinfo.textStyle & 4) == 4)
            spannablestringbuilder.setSpan(new UnderlineSpan(),
                    0, i, 18);
    }

    /**
     * Returns null without a sprite when resources are short or a bitmap allocation fails. On
     * those failure paths the record's bitmap is recycled, and the halving step also replaces it,
     * so callers must not reuse the old bitmap reference.
     */
    private BitmapSprite createImageSprite(ImageInfo imageInfo, boolean flag) {
        BitmapSprite bitmapsprite;

        if (mainResource == SystemResourceMonitor.MainResource.NotEnoughResources
                || mainResource == SystemResourceMonitor.MainResource.NotEnoughMemory) {
            handleOutOfMemory();
            bitmapsprite = null;
            return bitmapsprite;
        } else {
            // Unless the main resource is plain memory, the image is halved with filtering, for
            // example 800x600 to 400x300. The original is recycled and the scaled copy stored back
            // in the record.
            if (mainResource != SystemResourceMonitor.MainResource.Memory) {
                // Halve the image size to save memory
                try {
                    Bitmap bitmap = Bitmap.createScaledBitmap(imageInfo
                            .getImg(), imageInfo.getImg().getWidth() /
                            2, imageInfo.getImg().getHeight()
                            / 2, true);
                    BitmapUtils.recycleBitmap(imageInfo.img);
                    imageInfo.img = bitmap;
                } catch (OutOfMemoryError outofmemoryerror) {
                    handleOutOfMemory();
                    BitmapUtils.recycleBitmap(imageInfo.img);
                    return null;
                }
            }
            Canvas canvas = new Canvas();
            Bitmap.Config config;
            Bitmap bitmap1;
            // Images without alpha are copied as RGB_565, which uses two bytes per pixel instead
            // of four.
            if (imageInfo.getImg().hasAlpha())
                config = Bitmap.Config.ARGB_8888;
            else
                config = Bitmap.Config.RGB_565;
            try {
                bitmap1 = Bitmap.createBitmap(imageInfo.getImg()
                        .getWidth(), imageInfo.getImg().getHeight(),
                        config);
            } catch (OutOfMemoryError outofmemoryerror1) {
                handleOutOfMemory();
                BitmapUtils.recycleBitmap(imageInfo.img);
                return null;
            }
            // Refreshed after the large allocation so later resource checks see the new usage.
            resourceMonitor.refresh();
            canvas.setBitmap(bitmap1);
            canvas.drawBitmap(imageInfo.getImg(), 0.0F, 0.0F,
                    new Paint());
            RectF rectf = imageInfo.getRect();
            float f = imageInfo.getAngle();
            int i = imageInfo.getStyle();
            // The sprite takes the saved rectangle's position and size, truncated to int, not the
            // bitmap's pixel size.
            PointF pointf = new PointF(rectf.width(), rectf.height());
            PointF pointf2 = new PointF(rectf.left, rectf.top);

            bitmapsprite = modeContext2.mFactory.createBitmap((int) pointf2.x, (int)
                    pointf2.y, (int) pointf.x, (int) pointf.y, i);

            bitmapsprite.mObjectID = imageInfo.getID();

            bitmapsprite.setBitmap(bitmap1);
            bitmapsprite.rotateTo(f);
            bitmapsprite.setStyle(i);

            modeContext2.mStage.addSprite(
                    bitmapsprite, flag);

            return bitmapsprite;
        }
    }

    /**
     * Builds a fill tool from the record's seed point, bounds and cached path, tags it with the
     * record's ID and applies its angle. Unlike the other builders, it does not add the result to
     * the stage.
     */
    private FillColorTool createFillSprite(FillColorInfo fillColorInfo) {
        // Force the fill color to be fully opaque
        int i = 0xffffff & fillColorInfo.color;
        i = 0xff000000 | i;
        FillColorTool fillcolortool = modeContext2.mFactory
                .createFill(
                        modeContext2, fillColorInfo.x, fillColorInfo.y,
                        i, fillColorInfo.fillingBound,
                        fillColorInfo.cachePath);

        fillcolortool.mObjectID = fillColorInfo.getID();
        fillcolortool.rotateTo(fillColorInfo.angle);
        return fillcolortool;
    }

    /**
     * Does nothing until the mode context and its event bus exist. Otherwise it re-enters the
     * current mode, marks the canvas size as custom and registers this view with the bus.
     */
    private void attachEventBus() {
        if (modeContext2 == null || modeContext2.mEventBusManager == null)
            return;

        changeModeTo(modeContext2.getMode());
        customCanvasSize = true;
        modeContext2.mEventBusManager.setCanvasView(this);
    }

    /**
     * Copies stored presets into the pen settings, creating them from the context if needed. Slot
     * 4 only supplies the eraser width; other slots give color, alpha and width, plus beautify
     * values when the preset type is 7.
     */
    private void applyPenSettings2() {
        PenPreset apenpreset[] = settingProvider.loadPens();
        if (penSettingInfo2 == null && getContext() != null)
            penSettingInfo2 = new PenSettingInfo(getContext());
        if (penSettingInfo2 != null) {
            for (int i = 0; i < apenpreset.length; i++)
                if (apenpreset[i] != null)
                    if (i == 4) {
                        penSettingInfo2.setEraserWidth(apenpreset[i].getWidth());
                    } else {
                        penSettingInfo2.setPenColor(i, apenpreset[i].getColor());
                        penSettingInfo2.setPenAlpha(i, apenpreset[i].getAlpha());
                        penSettingInfo2.setPenWidth(i, apenpreset[i].getWidth());
                        if (apenpreset[i].getType() == 7) {
                            int[] ai = apenpreset[i].getBeautifyStyleParams();
                            for (int j = 0; j < ai.length; j++)
                                penSettingInfo2.setBeautifyStyleParams(j, ai[j]);
                            penSettingInfo2.setBeautifyId(apenpreset[i].getBeautifyId());
                            penSettingInfo2.setBeautifyEffectParams(apenpreset[i].getLineFillStyle(),
                                    apenpreset[i].getSlantIndex());
                        }
                    }
            // The stored pen type is replaced by 4 when the store says to return to the eraser.
            int penType = settingProvider.getPenType();
            if (settingProvider.loadReturnEraserType(true))
                penType = 4;
            penSettingInfo2.setPenType(penType);
            setPenSettingInfo(penSettingInfo2);
            if (customPenBundle == null) {
                customPenBundle = new PenPreset();
                storePenSetting(penSettingInfo2,
                        customPenBundle);
            }
        }
        // Size option and expansion state go to the setting view even if the pen settings could
        // not be created.
        int i = settingProvider.loadPenSizeOption(true);
        boolean flag = settingProvider.loadPenExpand(true);
        settingView.setPenSizeOption(i);
        settingView.setPenExpanded(flag);
    }

    /**
     * Does nothing without a setting view. Otherwise it resets the view's text settings first, so
     * missing stored settings leave the view in its reset state.
     */
    private void applyTextSettings() {
        TextSettings textsettings = settingProvider.loadTextSettings();
        if (settingView != null) {
            settingView.resetTextSettings();
            if (textsettings != null) {
                if (textSettingInfo3 == null && getContext() != null)
                    textSettingInfo3 = new TextSettingInfo(getContext());
                if (textSettingInfo3 != null) {
                    textSettingInfo3.setTextFont(textsettings.getFont());
                    // Alignment is stored as the enum's name; anything other than the center or
                    // opposite names falls back to ALIGN_NORMAL.
                    String s = textsettings.getAlignment();
                    if (s.equals(Layout.Alignment.ALIGN_CENTER
                            .toString()))
                        textSettingInfo3
                                .setTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    else if (s
                            .equals(Layout.Alignment.ALIGN_OPPOSITE
                                    .toString()))
                        textSettingInfo3
                                .setTextAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    else
                        textSettingInfo3
                                .setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    textSettingInfo3.setTextColor(textsettings
                            .getColor());
                    textSettingInfo3.setTextType(textsettings
                            .getType());
                    textSettingInfo3.setTextSize(textsettings
                            .getSize());
                    setTextSettingInfo(textSettingInfo3);
                }
                // The tab index is restored only when stored text settings exist.
                int i = settingProvider.loadTextTabIndex(true);
                settingView.setTextTabIndex(i);
            }
        }
    }

    private void applyFillingSettings() {
        // With no stored fill settings, the current fill settings stay as they are.
        FillingSettings fillingsettings = settingProvider.loadFillingColor();
        if (fillingsettings != null) {
            if (fillingSettingInfo == null && getContext() != null)
                fillingSettingInfo = new FillingSettingInfo(getContext());
            if (fillingSettingInfo != null) {
                fillingSettingInfo.setFillingColor(fillingsettings.getFillingColor());
                setFillingSettingInfo(fillingSettingInfo);
            }
        }
    }

    /**
     * Takes a snapshot of the current objects into objectList before the mode context is cleared,
     * so getReObjectInfos still returns them afterwards.
     */
    public void NewClearView() {
        setReObjectInfos(objectList);
        if (modeContext2 != null)
            modeContext2.clear();
    }

    public void setReObjectInfos(LinkedList<ObjectInfo> ObjectInfos) {
        // Stores the current getObjectInfos() result; the argument is not read.
        objectList = getObjectInfos();
    }

    public LinkedList<ObjectInfo> getReObjectInfos() {
        return objectList;
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        onSelectChangeListener = listener;
    }

    public void setOnCanvasMatrixChangeListener(OnCanvasMatrixChangeListener listener) {
        matrixChangeListener = listener;
    }

    public void setMinZoom(float zoom) {
        // Zero or negative values are ignored. The controller is created on first use with the
        // canvas rectangle, the menu-open state and the parent view.
        if (!(zoom <= 0.0F)) {
            if (zoomController == null) {
                zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
                zoomController.menuOpen = isMenuOpen;
                zoomController.parentView = (View) getParent();
            }
            zoomController.setMinZoom(zoom);
        }
    }

    public void setMaxZoom(float zoom) {
        // Uses the controller that setMinZoom creates, so setMinZoom with a positive value has to
        // run first.
        zoomController.setMaxZoom(zoom);
    }

    void serializeContext() {
        // Delegates with false; deserializeContext passes the same flag, so the two calls work as
        // a pair.
        modeContext2.serializeContext(false);
    }

    boolean deserializeContext() {
        return modeContext2.deserializeContext(false);
    }

    public void setEnableZoom(boolean set) {
        // Stored even when there is no controller yet; an existing controller is updated
        // immediately.
        zoomEnabled = set;
        if (zoomController != null) {
            zoomController.setZoomEnabled(set);
        }
    }
}
