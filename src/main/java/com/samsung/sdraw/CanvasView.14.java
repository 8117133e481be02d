/*
 * A custom View that works as the public front of a drawing canvas and hands most work to
 * modeContext2, reaching its settings (mSetting), sprite stage (mStage) and worker threads
 * (mThreadGroup). It turns rotated, resized stroke geometry back into plain points and adds fill
 * sprites to the stage. It also selects or deletes sprites by object info, by area or all at once,
 * and builds and places a floating delete popup next to the text editor. Nearly every method needs
 * modeContext2, and most return a default when it is null. Selection calls need mode 3, and the
 * list, area and delete calls also need multi-select mode.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.LinkedList;
import java.util.List;

public class CanvasView extends View implements ResourceListener, CanvasListener {
    private Context context;

    /**
     * Shared by almost every method. Most callers guard against null, but setHistorySize,
     * prepareSelectMode, the selection calls and updatePopupPosition dereference it directly, so
     * it must be set before they run.
     */
    ModeContext modeContext2;
    private LongPressHandler eventHandler;
    private TextBoxEditor textEditor;

    /**
     * Used as both minimum and target zoom by setZoomFitToView once isDrawingStarted is true.
     */
    private float defaultMinZoom = 1.0F;
    private View popupView;
    private View bottomHandleView;

    /**
     * setZoomFitToView divides the view size by landscapeBounds when isInitialized is true, and by
     * portraitBounds otherwise.
     */
    private Rect landscapeBounds = new Rect();
    private Rect portraitBounds = new Rect();
    private boolean isInitialized = false;
    boolean flag = false;

    private ImageButton deleteButton;
    private ImageView dropperPreviewImage;
    /**
     * hoverX and hoverY hold the standard popup's width and stacked height, measured from its
     * bitmaps in makeTextDeletePopup. hoverWidth and hoverHeight hold the kids popup's layout
     * size; updatePopupPosition reads one pair or the other.
     */
    private int hoverX;
    private int hoverY;
    private int hoverWidth;
    private int hoverHeight;

    int layerIndex;

    boolean dropperActive = false;
    private SettingView settingView;
    /**
     * Created lazily by whichever popup builder runs first and shared by both, so fontDirectory
     * must be set before that first build.
     */
    private PresetBitmapLoader dropperResources;
    private SystemResourceMonitor resourceMonitor;

    /**
     * When true, popup placement follows the editor's scale, pivot and rotation; when false the
     * editor's layout margins are used as they stand.
     */
    private boolean applyTransform = true;

    String fontDirectory = "";
    private boolean enabledFlag = true;
    /**
     * Used as the content description of both delete buttons.
     */
    private String deleteButtonText = "Delete";

    PenSettingInfo penSettings;
    LinkedList<ObjectInfo> objectInfos;

    InitializeFinishListener initializeFinishListener;
    OnOrientationChangedListener orientationListener;
    private boolean dualLayerMode;

    /**
     * Bakes the stroke's move, scale and rotation into its points. Every point goes through the
     * matrix from buildRectMatrix, and the pen width is scaled by the same width ratio. Example:
     * originalRect at (0,0) 100 wide, rectf at (50,50) 200 wide, angle 0: the ratio is 2, point
     * (10,10) becomes (70,70) and width 3 becomes 6.
     */
    protected StrokeInfo transfromStrokeInfo(StrokeInfo strokeInfo) {
        Matrix transformMatrix = buildRectMatrix(strokeInfo.originalRect, strokeInfo.rectf, strokeInfo.angle);
        Matrix matrix = transformMatrix;

        float[] tinyValues = new float[9];
        matrix.getValues(tinyValues);

        // Only the width ratio is used, so scaling stays uniform; a zero-width originalRect makes
        // this Infinity or NaN under float division.
        float widthRatio = strokeInfo.rectf.width() / strokeInfo.originalRect.width();

        PointF[] newPoints = new PointF[strokeInfo.points.length];
        // A single two-float buffer is reused, since mapPoints overwrites it in place for each
        // point.
        float[] pts = new float[2];
        for (int i = 0; i < newPoints.length; i++) {
            pts[0] = strokeInfo.points[i].x;
            pts[1] = strokeInfo.points[i].y;
            matrix.mapPoints(pts);
            newPoints[i] = new PointF();
            newPoints[i].x = pts[0];
            newPoints[i].y = pts[1];
        }

        StrokeInfo strokeInfoUtil = new StrokeInfo(strokeInfo.type, strokeInfo.color,
                strokeInfo.alpha, strokeInfo.width * widthRatio, strokeInfo.pressure,
                newPoints, strokeInfo.meta_state, strokeInfo.event_time);

        // The rotation is already in the mapped points, so the result carries angle 0 to avoid
        // rotating twice.
        strokeInfoUtil.angle = 0;

        return strokeInfoUtil;
    }

    /**
     * Does nothing until modeContext2 exists. When on, layer 2 is resized to the screen size,
     * select mode is set up again and history is capped at 30. When off, layer 2 shrinks to 1x1
     * and history grows to 100.
     */
    protected void setCompatibleMode(boolean value) {
        if (modeContext2 == null) {
            return;
        }

        modeContext2.mSetting.setCompatibleMode(value);
        if (value) {

            ((Layer) modeContext2.mStage.getLayers().get(
                    2)).resize(modeContext2.mSetting
                    .getScreenWidth(),
                    modeContext2.mSetting.getScreenHeight());
            modeContext2.getSelectMode().setup(modeContext2, false);
            modeContext2.mSetting.setHistorySize(30);

        } else {
            ((Layer) modeContext2.mStage.getLayers().get(
                    2)).resize(1, 1);
            modeContext2.mSetting.setHistorySize(100);

        }

        // All sprites are rendered again so the resized layer shows the current content.
        modeContext2.mStage.renderAllSprites(null);

        // If the canvas is in mode 3, it switches back to the mode saved in previousMode.
        if (modeContext2.getMode() == 3) {
            applyModeChange(previousMode, false);
        }

        modeContext2.invalidate();
    }

    /**
     * Reports false while there is no modeContext2.
     */
    protected boolean getCompatibleMode() {
        boolean mode = false;
        if (modeContext2 != null) {
            mode = modeContext2.mSetting.isCompatibleMode();
        }
        return mode;
    }
    
    /**
     * Empty body; the argument has no effect.
     */
    protected void setDrawingFront(boolean zorder) {
    }
    
    protected void setSelectLayer(int id){
        layerIndex = id;
    }

    protected int getSelectLayer(){
        return layerIndex;
    }

    protected void setDualLayerMode(boolean dualMode){
        dualLayerMode = dualMode;
    }
    protected boolean getDualLayerMode(){
        return dualLayerMode;
    }

    /**
     * There is no null guard here, so modeContext2 must already exist.
     */
    protected void setHistorySize(int size) {
        modeContext2.mSetting.setHistorySize(size);
    }

    protected void setStrokeLongClickSelectOption(boolean bStrokeLongClickSelectable) {
        if (null != modeContext2 && null != modeContext2.mSetting) {
            modeContext2.mSetting.setStrokeLongClickSelectOption(bStrokeLongClickSelectable);
        }
    }

    /**
     * Defaults to true while there is no modeContext2 or settings object.
     */
    protected boolean getStrokeLongClickSelectOption() {
        boolean bStrokeLongClickSelectable = true;
        if (null != modeContext2 && null != modeContext2.mSetting) {
            bStrokeLongClickSelectable = modeContext2.mSetting.getStrokeLongClickSelectOption();
        }
        return bStrokeLongClickSelectable;
    }

    protected void setPatentMode(boolean value) {
        if (modeContext2 != null) {
            modeContext2.mSetting.setPatentMode(value);
        }
    }

    /**
     * Reports false while there is no modeContext2.
     */
    protected boolean getPatentMode() {
        if (modeContext2 != null) {
            return modeContext2.mSetting.isPatentMode();
        } else {
            return false;
        }
    }

    /**
     * Only a RelativeLayout is accepted; any other parent logs a warning, returns false and leaves
     * dropperParent unchanged.
     */
    protected boolean addDropperSettingView(ViewGroup frameLayout) {

        if (!(frameLayout instanceof RelativeLayout)) {
            DebugLog.warn("addDropperSettingView, DropperView of the parents should be the RelativeLayout.");
            return false;
        }

        dropperParent = frameLayout;

        return true;
    }


    private ViewGroup dropperParent = null;

    /**
     * Loading on resets the draw thread before blocking. Loading off only lifts the blocking.
     * Without modeContext2 the call does nothing.
     */
    protected void setLoadState(boolean value) {
        if (modeContext2 != null) {
            modeContext2.mSetting.setLoading(value);

            if (value) {
                modeContext2.mThreadGroup.drawThread.reset();

                applyBlockingMode(true);
            } else {
                applyBlockingMode(false);
            }
        }
    }

    /**
     * Set after the first initTextBox call so the text box is built only once, on the first
     * predictive-text change.
     */
    private boolean attachPending = false;

    /**
     * initTextBox runs on the first call so textEditor exists before its raw input type and
     * private IME options are set. The two numeric input types are passed as given.
     */
    protected void setKeyboardPredictiveTextDisable(boolean value) {
        if (!attachPending) {
            initTextBox();
            attachPending = true;
        }

        if (value) {
            textEditor.setRawInputType(212993);
            textEditor.setPrivateImeOptions("inputType=PredictionOff;disablePrediction=true;XT9disable");
        } else {
            textEditor.setRawInputType(147457);
            textEditor.setPrivateImeOptions("inputType=PredictionOn;disablePrediction=false;XT9enable");
        }
    }

    /**
     * Returns source unchanged; resizeRatio is ignored.
     */
    protected String getResizedTextSize(String source, float resizeRatio) {
        return source;
    }

    private boolean fixedZoom = false;

    /**
     * Only stored here; getMaintainScaleOnResize returns it.
     */
    protected void setMaintainScaleOnResize(boolean value) {
        fixedZoom = value;
    }

    protected boolean getMaintainScaleOnResize() {
        return fixedZoom;
    }

    private ImageButton kidsDeleteButton;

    /**
     * Builds the standard popup once, a vertical stack of the delete button and a preview image.
     * Each child is created only if it does not exist yet. Without a RelativeLayout parent it logs
     * a warning and returns, so popupView stays null.
     */
    private void makeTextDeletePopup() {

        if (!(getParent() instanceof RelativeLayout)) {
            DebugLog.warn("makeTextDeletePopup, CanvasView must set on RelativeLayout");
            return;
        }

        if (popupView == null) {
            if (dropperResources == null) {
                dropperResources = new PresetBitmapLoader(context, fontDirectory);

            }
            RelativeLayout layout = (RelativeLayout) getParent();
            LinearLayout popupView2 = new LinearLayout(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            popupView2.setLayoutParams(params);
            popupView2.setOrientation(LinearLayout.VERTICAL);
            popupView2.setGravity(Gravity.CENTER_HORIZONTAL);
            popupView2.setPadding(0, 0, 0, 0);


            if(deleteButton == null) {
            deleteButton = new ImageButton(context);
            deleteButton.setFocusable(true);
            deleteButton.setContentDescription(deleteButtonText);
            deleteButton.setBackgroundDrawable(dropperResources.createStateDrawable("/ploating_popup_text_n.png",
                    "/ploating_popup_text_p.png",
                    "/ploating_popup_text_p.png"));

                StateListDrawable deleteButtonDrawable = dropperResources.createStateDrawable("/ploating_popup_icon_delete_n.png",
                        "/ploating_popup_icon_delete_d.png",
                        "/ploating_popup_icon_delete_d.png");
            // If the icon fails to load, the button is still added, but without its icon, layout
            // params or zero padding.
            if ( deleteButtonDrawable != null) {
                deleteButton.setImageDrawable(deleteButtonDrawable);
                deleteButton.setLayoutParams(params);
                deleteButton.setPadding(0, 0, 0, 0);
            }
            popupView2.addView(deleteButton);
            // Clicks on the delete button go to the listener E.
            deleteButton.setOnClickListener(E);
            }

            if(dropperPreviewImage == null)
            {
                dropperPreviewImage = new ImageView(context);
                dropperPreviewImage.setFocusable(false);

                Drawable dropperDrawable = dropperResources.loadDrawable("/ploating_popup_picker_down.png");
                if ( dropperDrawable != null) {
                    dropperPreviewImage.setImageDrawable(dropperDrawable);
                    dropperPreviewImage.setLayoutParams(params);
                    dropperPreviewImage.setPadding(0, 0, 0, 0);
                }

                popupView2.addView(dropperPreviewImage);

            }


            // These bitmaps are loaded only to measure the popup; if either is null, hoverX and
            // hoverY keep their earlier values, which start at 0.
            Bitmap bmDeleteButton = dropperResources.loadBitmap("/ploating_popup_text_n.png");
            Bitmap bmDropperPreviewImage = dropperResources.loadBitmap("/ploating_popup_picker_down.png");

            popupView = popupView2;

            // The popup goes in at settingView's index, so settingView draws above it. If
            // settingView is not a child, indexOfChild returns -1 and addView appends at the end.
            // The parent turns the LinearLayout params into RelativeLayout params, and
            // updatePopupPosition relies on that when it casts.
            if (layout != null) {
                int index = layout.indexOfChild(settingView);
                layout.addView(popupView, index, params);
            }
            // Stays hidden until updatePopupPosition is asked to show it.
            popupView.setVisibility(View.INVISIBLE);

            if (bmDeleteButton != null && bmDropperPreviewImage != null) {
                hoverX = bmDeleteButton.getWidth();
                hoverY = bmDeleteButton.getHeight()
                        + bmDropperPreviewImage.getHeight();
            }
        }
    }

    /**
     * Builds the kids popup once: a 56x54 dp box holding one 28 dp delete button with a 6 dp top
     * and 21 dp bottom margin. updatePopupPosition swaps these margins when the popup sits below
     * the text.
     */
    private void makeTextDeletePopupKids() {
        if (!(getParent() instanceof RelativeLayout)) {
            DebugLog.warn("makeTextDeletePopupKids, CanvasView must set on RelativeLayout");
            return;
        }

        if (bottomHandleView == null) {

            if (dropperResources == null) {
                dropperResources = new PresetBitmapLoader(context, fontDirectory);
            }

            RelativeLayout layout = (RelativeLayout) getParent();

            LinearLayout popupView2 = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dropperResources.dpToPx(56),
                    dropperResources.dpToPx(54));
            popupView2.setLayoutParams(params);
            popupView2.setGravity(Gravity.CENTER_HORIZONTAL);
            popupView2.setPadding(0, 0, 0, 0);
            popupView2.setBackgroundDrawable(dropperResources.loadDrawable("/kids_color_it_popup_bg1.png"));


            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    dropperResources.dpToPx(28),
                    dropperResources.dpToPx(28));

            params2.topMargin = dropperResources.dpToPx(6);
            params2.bottomMargin = dropperResources.dpToPx(21);


            // The button is reused if it already exists, but it is always added to the new
            // container.
            if(kidsDeleteButton == null)
            {
                kidsDeleteButton = new ImageButton(context);
                kidsDeleteButton.setFocusable(true);
                kidsDeleteButton.setContentDescription(deleteButtonText);
                kidsDeleteButton.setBackgroundDrawable(dropperResources.createSelectorDrawable("/kids_color_it_popup_delete.png",
                        "/kids_color_it_popup_delete_press.png",
                        "/kids_color_it_popup_delete_focus.png",
                        "/kids_color_it_popup_delete_select.png"));
                kidsDeleteButton.setLayoutParams(params2);
                kidsDeleteButton.setPadding(0, 0, 0, 0);
                kidsDeleteButton.setOnClickListener(E);
            }
            popupView2.addView(kidsDeleteButton);

            bottomHandleView = popupView2;

            // if parent exist
            if (layout != null) {
                int index = layout.indexOfChild(settingView);
                layout.addView(bottomHandleView, index, params);
            }
            bottomHandleView.setVisibility(View.INVISIBLE);
            // The cast works because the RelativeLayout parent replaced the LinearLayout params on
            // addView. The stored size is the pixel value of 56 by 54 dp.
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) bottomHandleView.getLayoutParams();
            hoverWidth = params3.width;
            hoverHeight = params3.height;
        }
    }

    // Places the delete popup above the text box, or below it when there is no room above.
    private void updatePopupPosition(boolean isVisible) {

        // Without an editor there is nothing to place the popup against.
        if(textEditor == null)  {
            return;
        }

        // Builds whichever popup the kids setting asks for, the first time it is needed.
        if (modeContext2.mSetting.isKidsPopup() == true && bottomHandleView == null) {
            makeTextDeletePopupKids();
        }
        else if (popupView == null) {
            makeTextDeletePopup();
        }

        // Assumes the editor sits in a RelativeLayout, because its margins give its unscaled
        // position.
        RelativeLayout.LayoutParams textBoxParams = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

        // The popup is kept inside the canvas view's own area, from (0,0) to its width and height.
        Rect safeContainer = new Rect(0, 0,
                getWidth(),
                getHeight());


        float scaleX = 1.f;
        float scaleY = 1.f;
        float offsetX = 0;
        float offsetY = 0;

        if (applyTransform) {

            scaleX = textEditor.getScaleX();
            scaleY = textEditor.getScaleY();

            // Scaling about a pivot moves the drawn top-left by pivot*(1-scale). Example: pivotX
            // 100 with scaleX 0.5 gives offsetX 50.
            offsetX = (textEditor.getPivotX() - (textEditor.getPivotX() * scaleX));
            offsetY = (textEditor.getPivotY() - (textEditor.getPivotY() * scaleY));

        }

        float left = offsetX + textBoxParams.leftMargin;
        float top = offsetY + textBoxParams.topMargin;
        // The text area is the scaled box less the scaled padding on each side. Example:
        // leftMargin 10, width 200, no padding and scale 1 give left 10 and right 210.
        RectF textBounds = new RectF(
                // left
                left
                        + ((float) textEditor.getPaddingLeft())
                        * scaleX, top
                + ((float) textEditor.getPaddingTop())
                * scaleY,
                // right
                left + (textBoxParams.width)
                        * scaleX
                        - ((float) textEditor.getPaddingRight()) * scaleX,
                // bottom
                top + (textBoxParams.height)
                        * scaleY
                        - ((float) textEditor.getPaddingBottom()) * scaleY);

        if (applyTransform) {
            // For a rotated editor, the four corners are rotated about the scaled pivot, and
            // textBounds becomes their axis-aligned bounding box.
            if (textEditor.getRotation() != 0.0f) {
                Matrix matrix = new Matrix();
                PointF centerPivot = new PointF(
                        left + scaleX * textEditor.getPivotX(),
                        top + scaleY * textEditor.getPivotY());
                matrix.preRotate(textEditor.getRotation(),
                        centerPivot.x, centerPivot.y);
                float[] cornerValues = GeometryUtil.toFloatArray(GeometryUtil.toCorners(textBounds));
                matrix.mapPoints(cornerValues);
                PointF[] tinyCorners = GeometryUtil.toPointArray(cornerValues);
                // Starts the box at the first corner, then widens it to include each of the four.
                textBounds.set(tinyCorners[0].x, tinyCorners[0].y, tinyCorners[0].x, tinyCorners[0].y);
                for (int i = 0; i < 4; ++i) {
                    if (tinyCorners[i].x < textBounds.left) {
                        textBounds.left = tinyCorners[i].x;
                    }
                    if (tinyCorners[i].x > textBounds.right) {
                        textBounds.right = tinyCorners[i].x;
                    }
                    if (tinyCorners[i].y > textBounds.bottom) {
                        textBounds.bottom = tinyCorners[i].y;
                    }
                    if (tinyCorners[i].y < textBounds.top) {
                        textBounds.top = tinyCorners[i].y;
                    }
                }
            }
        }

        int localX;
        float localY;

        int popupX;
        int popupY;
        int popupGap;

        // The kids popup uses its layout size and a 22-pixel gap; the standard popup uses its
        // bitmap size and a 44-pixel gap.
        if (modeContext2.mSetting.isKidsPopup() == true) {
            popupX = hoverWidth;
            popupY = hoverHeight;
            popupGap = 22;
        } else{
            popupX = hoverX;
            popupY = hoverY;
            popupGap = 44;
        }

        boolean isDownSide = false;

        // Tries above the text first. Example: top 100, popup height 80 and gap 44 give -24, which
        // is above the view, so the popup moves below to bottom plus 44.
        localY = textBounds.top - popupY - popupGap;
        if (localY < safeContainer.top) {
            localY = textBounds.bottom + popupGap;
            isDownSide = true;
        }
        // If it still runs past the bottom, it is pinned a gap above the view's bottom when the
        // text itself overflows, or a gap above the text's bottom otherwise; both count as above.
        if (localY + popupY > safeContainer.bottom) {
            if (textBounds.bottom > safeContainer.bottom) {
                localY = safeContainer.bottom - popupY - popupGap;
                isDownSide = false;
            } else {
                localY = textBounds.bottom - popupY - popupGap;
                isDownSide = false;
            }
        }

        // Centers on the text, then clamps to the edges. Example: centerX 30 with width 100 gives
        // -20, which is clamped to 0. The left clamp is checked first, so a popup wider than the
        // view sticks to the left edge.
        localX = (int) (textBounds.centerX() - ((float) (popupX)) / 2);

        int rightPos = localX + popupX;

        if (localX < safeContainer.left) {
            localX = safeContainer.left;
        } else if (rightPos > safeContainer.right) {
            localX = safeContainer.right - popupX;
        }

        if (modeContext2.mSetting.isKidsPopup() == true) {
            RelativeLayout.LayoutParams hp = (RelativeLayout.LayoutParams) bottomHandleView.getLayoutParams();
            hp.leftMargin = localX;
            hp.topMargin = (int) localY;

            // Below the text the kids popup takes the second background, and the button margins
            // flip to 17 dp top and 10 dp bottom.
            if (isDownSide) {
                bottomHandleView.setBackgroundDrawable(dropperResources.loadDrawable("/kids_color_it_popup_bg2.png"));
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) kidsDeleteButton.getLayoutParams();
                params2.topMargin = dropperResources.dpToPx(17);
                params2.bottomMargin = dropperResources.dpToPx(10);
            } else {
                bottomHandleView.setBackgroundDrawable(dropperResources.loadDrawable("/kids_color_it_popup_bg1.png"));
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) kidsDeleteButton.getLayoutParams();
                params2.topMargin = dropperResources.dpToPx(6);
                params2.bottomMargin = dropperResources.dpToPx(21);
            }
            // A failure applying the new params is printed and ignored, so the popup keeps its old
            // position.
            try {
                bottomHandleView.setLayoutParams(hp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This only ever shows the popup; isVisible false leaves its visibility as it is.
            if (isVisible == true && bottomHandleView.isShown() == false) {
                bottomHandleView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            RelativeLayout.LayoutParams hp = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
            hp.leftMargin = localX;
            hp.topMargin = (int) localY;


            LinearLayout layout =  (LinearLayout)popupView;
            // The children are removed and added again so their order follows the side. Below the
            // text the image comes first, with the up image; above, the button comes first, with
            // the down image. If either child is missing, the popup is left empty.
            layout.removeAllViews();

            if (isDownSide) {

                if (deleteButton != null && dropperPreviewImage != null) {
                    dropperPreviewImage.setImageDrawable(dropperResources.loadDrawable("/ploating_popup_picker_up.png"));
                    layout.addView(dropperPreviewImage);
                    layout.addView(deleteButton);
                }

            } else {
                if (deleteButton != null && dropperPreviewImage != null) {
                    dropperPreviewImage.setImageDrawable(dropperResources.loadDrawable("/ploating_popup_picker_down.png"));
                    layout.addView(deleteButton);
                    layout.addView(dropperPreviewImage);
                }
            }

            try {
                popupView.setLayoutParams(hp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isVisible == true && popupView.isShown() == false) {
                popupView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        // Only stored here.
        orientationListener = listener;
    }

    /**
     * Stops scroll drawing, deletes the serialized file, tells the worker thread to stop and then
     * disposes modeContext2. It blocks the caller until the worker reports it has stopped.
     */
    protected void closeCanvasView() {
        if (modeContext2 != null) {
            setScrollDrawing(false);

            modeContext2.deleteSerializedFile();
            if (modeContext2.mThreadGroup != null) {
                modeContext2.mThreadGroup.workerThread.setRunning(false);

                // wait until the worker thread has stopped
                while (modeContext2.mThreadGroup.workerThread.isRunning()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        DebugLog.error("CanvasView closeCanvasView() InterruptedException");
                    }
                }
            }
            modeContext2.dispose();
        }
    }

    /**
     * The mode to return to after mode 3 is left. It starts at 1 and is saved by
     * drawFillColorObject before it switches modes.
     */
    int previousMode = 1;

    /**
     * When true, setZoomFitToView uses defaultMinZoom instead of the fitted value.
     */
    private boolean isDrawingStarted = false;

    /**
     * Adds a fill sprite at the point in sprite. It returns false with no context, with resources
     * unavailable, while busy, or for a point off the canvas. It marks the settings not ready
     * while the stage changes and ready again on success.
     */
    protected boolean drawFillColorObject(FillColorInfo sprite, boolean selected) {
        if (modeContext2 == null || !resourceMonitor.isAvailable()
                || (modeContext2 != null && modeContext2.mSetting.isBusy())) {
            return false;
        }

        // wait until the worker thread is idle
        while (modeContext2.mThreadGroup.workerThread.isRunning()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                DebugLog.error("CanvasView drawFillColorObject(FillColorInfo, boolean) InterruptedException");
            }
        }
        modeContext2.mSetting.setReady(false);

    if (modeContext2 == null
            || modeContext2.mFactory == null) {
        return false;
    }

        Rect canvasRect = modeContext2.mSetting.getReadOnlyCanvasRect();
        // The edges count as inside. With a canvas 800 wide, x 0 and x 800 are accepted, but -1
        // and 801 are rejected.
        if (sprite.x < 0 || sprite.x > canvasRect.width() || sprite.y < 0
                || sprite.y > canvasRect.height()) {
            return false;
        }

        FillColorTool sprite2;
        if (selected == true) {
            // previousMode is saved only when leaving another mode, so a second selected fill
            // keeps the first saved mode.
            if (modeContext2.getMode() != 3) {
                previousMode = modeContext2.getMode();
                modeContext2.onFinishJob();
            }

            sprite2 = createFillSprite(sprite);

            if (sprite2 == null) {
                return false;
            }

            modeContext2.mStage.addSprite(sprite2, true);

            if (sprite2 != null) {
                enterSpriteSelection(sprite2);
                renderAndInvalidate(sprite2);
            }
        } else {

            // Not selected: the sprite is added, rendered at once into its computed bounds, and
            // only that area is invalidated.
            sprite2 = createFillSprite(sprite);
            if (sprite2 == null) {
                return false;
            }

            modeContext2.mStage.addSprite(sprite2, true);
            modeContext2.mStage.renderSprite(
                    0, sprite2,
                    sprite2.computeBounds());

            modeContext2.invalidate(modeContext2.mStage
                    .mapFromScene(sprite2.getBounds()));
        }

        modeContext2.mSetting.setReady(true);
        return true;
    }

    /**
     * Fits the content to the view by taking the larger of the two size ratios. Example: a
     * 1080x1920 view over 540x1280 bounds gives 2.0 and 1.5, so the zoom is 2.0. Zero-sized bounds
     * give Infinity.
     */
    protected void setZoomFitToView() {

        if(modeContext2 == null) {
            return;
        }

        int tempWidth = getWidth();
        int tempHeight = getHeight();

        float rateWidth = (float) tempWidth /
                (isInitialized ? landscapeBounds.width() : portraitBounds.width());
        float rateHeight = (float) tempHeight /
                (isInitialized ? landscapeBounds.height() : portraitBounds.height());

        float zoomValue = Math.max(rateWidth, rateHeight);
        if (isDrawingStarted) {
            setMinZoom(defaultMinZoom);
            zoomTo(defaultMinZoom);
        } else {
            setMinZoom(zoomValue);
            zoomTo(zoomValue);
        }
    }

    /**
     * Each post call is applied after the last one: move the original corner to the origin, scale
     * by the width ratio, move to the new corner, then rotate about the new center. Changing this
     * order would rotate or scale about the wrong point.
     */
    private Matrix buildRectMatrix(RectF original, RectF now, float angle) {
        Matrix trans = new Matrix();
        float widthRatio = now.width() / original.width();

        trans.postTranslate(-original.left, -original.top);
        trans.postScale(widthRatio, widthRatio);
        trans.postTranslate(now.left, now.top);
        trans.postRotate(angle, now.centerX(), now.centerY());

        return trans;
    }

    /**
     * Prepare for select mode and check multiselection mode Return selectMode's
     * instance if it's ready, else null;
     *
     * @param checkmutilist true : do check multiselect mode
     * @param reset         true : if already in selectMode, reset selected list
     * @return selectMode's instance
     */
    private SelectMode prepareSelectMode(boolean checkmutilist, boolean reset) {
        SelectMode selectMode = modeContext2.getSelectMode();

        if (getMode() != 3
                || selectMode == null
                || (checkmutilist && !selectMode.isMultiSelectMode())) {
            DebugLog.debug("multiObjectAPI", "This is not multiselection mode");
            selectMode = null;
        } else if (reset) {
            selectMode.clearSelection(modeContext2);
        }

        return selectMode;
    }

    /**
     * Needs mode 3. It finds the sprite by ID and returns true at once if it is already selected.
     * In single-select mode the old selection is cleared first. It returns false for null input or
     * an unknown ID.
     */
    protected boolean selectObject(ObjectInfo sInfo) {
        boolean result = false;
        if (sInfo == null) {
            return result;
        }

        if (getMode() != 3) {
            DebugLog.debug("multiObjectAPI", "This is not a SELECT MODE");
            return result;
        }

        AbstractSprite sr = modeContext2.mStage.findSprite(sInfo.getID());
        if (sr != null) {
            if (sr.isSelected()) {
                result = true;
            } else {
                SelectMode selectMode = prepareSelectMode(false, false);
                if (selectMode != null) {

                    if (!selectMode.isMultiSelectMode()) {
                        selectMode.clearSelection(modeContext2);
                    }
                    selectMode.addToSelection(modeContext2, sr);

                    showSelectBox(sr);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Needs multi-select mode. Every sprite collectSprites finds is added to the selection, and
     * the result is only what collectSprites returned.
     */
    protected boolean selectObject(LinkedList<ObjectInfo> sInfoList, boolean reset) {

        if (sInfoList == null || sInfoList.isEmpty()) {
            return false;
        }

        boolean result = false;

        SelectMode selectMode = prepareSelectMode(true, reset);
        if (selectMode != null) {
            LinkedList<AbstractSprite> spriteList = new LinkedList<>();
            result = modeContext2.mStage.collectSprites(sInfoList, spriteList);
            selectMode.addAllToSelection(modeContext2, spriteList);
        }

        return result;
    }

    /**
     * Adds only visible sprites, skipping those already selected. It returns true if any visible
     * sprite was given, even one already selected. The select box is shown only when exactly one
     * sprite is selected in total.
     */
    private boolean selectSprites(List<AbstractSprite> srList, boolean reset) {
        boolean result = false;

        if (srList != null && !srList.isEmpty()) {
            SelectMode selectMode = prepareSelectMode(true, reset);
            if (selectMode != null) {
                result = false;

                for (final AbstractSprite sr : srList) {
                    if (sr.isVisible()) {
                        if (!sr.isSelected()) {
                            selectMode.addToSelection(modeContext2, sr);
                        }
                        result = true;
                    }

                }

                LinkedList<AbstractSprite> arr = selectMode.getSelectedSprites();
                if (arr.size() == 1)
                    showSelectBox(arr.get(0));
                // Front and back ordering of sprites is recomputed after the selection changes.
                modeContext2.mStage.relocateFrontAndBackSprites();
            }
        }
        return result;
    }

    /**
     * Needs mode 3 with multi-select. It selects the sprites the stage reports in rectf.
     */
    protected boolean selectObject(RectF rectf, boolean reset) {
        boolean result = false;

        if (getMode() == 3
                && getMultiSelectMode()) {
            List<AbstractSprite> spriteList = modeContext2.mStage.getSpritesFromArea(rectf);
            result = selectSprites(spriteList, reset);
        } else {
            DebugLog.debug("multiObjectAPI", "This is not multiselection mode");
        }
        return result;

    }

    /**
     * Adds every stage sprite to the current selection without clearing it first; invisible
     * sprites are still skipped.
     */
    protected boolean selectAll() {
        boolean result = false;

        if (getMode() == 3
                && getMultiSelectMode()) {
            List<AbstractSprite> spriteList = modeContext2.mStage.getSprites();
            result = selectSprites(spriteList, false);
        } else {
            DebugLog.debug("multiObjectAPI", "This is not multiselection mode");
        }

        return result;
    }

    /**
     * Needs mode 3 with multi-select. If collectSprites reports false, nothing is deleted and
     * false is returned.
     */
    protected boolean deleteObject(LinkedList<ObjectInfo> sInfoList, boolean transaction) {
        if (sInfoList == null || sInfoList.isEmpty()) {
            return false;
        }

        boolean result = false;

        if (getMode() == 3
                && getMultiSelectMode()) {
            LinkedList<AbstractSprite> spriteList = new LinkedList<>();
            if (modeContext2.mStage.collectSprites(sInfoList, spriteList)) {

                // With transaction true, one deleteSprites call covers the whole list in history;
                // otherwise each sprite gets its own deleteSprite call with history.
                if (transaction) {
                    modeContext2.mStage.deleteSprites(spriteList,
                            modeContext2.mStage.getHistory(), false);
                } else {
                    for (final AbstractSprite sr : spriteList) {
                        modeContext2.mStage.deleteSprite(sr,
                                modeContext2.mStage.getHistory());
                    }
                }

                modeContext2.mStage.relocateFrontAndBackSprites();
                result = true;
            }
        } else {
            DebugLog.debug("multiObjectAPI", "This is not multiselection mode");
        }

        return result;
    }

    private enum ResizeHandle {
        NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private static int[] alignmentOrdinals;

    /**
     * Registered through setOnOrientationChangedListener; the flag is true for landscape.
     */
    public interface OnOrientationChangedListener {
        public void onOrientationChanged(boolean isLandscape);
    }
}
