/*
 * A drawing canvas view that also runs the inline text editor, the selection toolbar and a
 * draggable dropper panel. A TextWatcher keeps the text editor's layout params in step with its
 * content. Before each edit it stores the text, the caret position and the measured height in
 * shared fields. After the edit it compares the new height with the stored one to decide whether
 * to grow the box, shift it up, or undo an edit that no longer fits. Clicks on the selection
 * toolbar go to the select mode and stage, post a history event, and return to the previous mode
 * once nothing is selected. A Handler sets flags from message codes, and all constructors store
 * the context and call initialize().
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import java.util.LinkedList;

/**
 * Acts as both the text box host and its callback target, so the text editor and its resize job
 * report back to this view.
 */
public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {

    int currentMode;
    private SettingView settingView;
    ModeContext modeContext2;
    private CursorEditText textEditor;
    private TextJobFinisher resizeHandler;
    private ImageButton deleteButton;
    private ImageButton kidsDeleteButton;
    /**
     * Upper limit for the editor's height; content taller than this is grown, shifted up or
     * reverted in afterTextChanged.
     */
    private float maxTextHeight;
    /**
     * Snapshot of the editor text taken before an edit, used to restore it on overflow; it is
     * reset to null once each edit is handled.
     */
    private Editable editableText;
    private View dropperView;
    TextSettingInfo textSettingInfo3;
    InitializeFinishListener initializeFinishListener;
    OnInitializeFinishListener onInitializeFinishListener;
    OnSettingViewShowListener settingViewShowListener;
    LinkedList<ObjectInfo> objectList;
    /**
     * Holds the last raw X coordinate of a dropper drag, not a zoom value; dragTouchListener reads
     * and updates it.
     */
    float currentZoom;
    /**
     * Last raw Y coordinate of a dropper drag, paired with currentZoom.
     */
    float lastTouchY;
    /**
     * Mode restored by the selection toolbar once no sprite remains selected; it starts at 1.
     */
    int previousMode = 1;
    boolean isMoving = false;
    boolean dropperActive = false;
    boolean isEditing = false;
    private boolean isDirty = false;
    /**
     * Editor content height measured just before the latest edit, compared with the post-edit
     * height in afterTextChanged.
     */
    private int gridSize = 0;
    private boolean creatingTextBox = false;
    /**
     * Caret position captured before a text edit and restored after a revert; -1 means none is
     * pending.
     */
    private int activePointerId = -1;
    private boolean dropperEnabled = true;
    private boolean isHoverScrolling = false;
    private boolean isRotatable = false;
    private int currentSubMode = SubMode.DEFAULT;
    private boolean isDropperOpen = false;
    private boolean isFixedHeight = false;

    /**
     * Resize handles.
     */
    private enum ResizeHandle {
        NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * Lets one listener object stay registered on a view while the real target is swapped with
     * setHoverListener.
     */
    static class HoverListenerHolder {
        public View.OnHoverListener hoverListener;
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {

            @Override
            public boolean onHover(View v, MotionEvent event) {
                // With no target set, hover events are reported as not consumed, so the view's
                // default handling still runs.
                if (hoverListener != null) {
                    return hoverListener.onHover(v, event);
                } else {
                    return false;
                }
            }
        };

        public void setHoverListener(View.OnHoverListener hoverListener) {
            this.hoverListener = hoverListener;
        }
    }

    /**
     * Callbacks for canvas transform changes, with a separate call for changes made by scrollbar
     * dragging.
     */
    public interface OnCanvasMatrixChangeListener {

        void onMatrixChangeEnd();

        void onMatrixChanged(Matrix matrix);

        void onMatrixChangedByScrollbar(Matrix matrix);

    }

    /**
     * Receives the direction of hover-driven scrolling and a call when it stops.
     */
    public interface OnHoverScrollListener {

        void onHoverScrollChange(int direction);

        void onHoverScrollEnd();

    }

    public interface OnSelectChangeListener {

        void onSelectChanged();

    }

    /**
     * Resizes the text box as its text changes.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        // Intentionally empty: all work is split between the before and after callbacks so the
        // pre-edit state can be captured.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the pre-edit text only if no snapshot exists yet, so an earlier, unconsumed
            // snapshot is not overwritten.
            if (editableText == null) {
                editableText = new SpannableStringBuilder(textEditor.getText());
            }
            // The caret end before the edit, reused to place the cursor if afterTextChanged puts
            // the old text back.
            activePointerId = textEditor.getSelectionEnd();
            SpannableStringBuilder mBuilder = new SpannableStringBuilder(textEditor.getText());
            // An empty editor is measured with its placeholder text at 40px, so an empty box keeps
            // the placeholder's height rather than collapsing.
            if (mBuilder.length() <= 0) {
                if (settingView != null) {
                    mBuilder.append(settingView.getDefaultText());
                } else {
                    mBuilder.append("Insert Text");
                }
                mBuilder.setSpan(new AbsoluteSizeSpan(40), 0,
                        mBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // The measuring width is the editor width minus horizontal padding, kept at least 1 so
            // the layout never gets a zero or negative width before the editor is laid out.
            DynamicLayout mlayout = new DynamicLayout(mBuilder,
                    textEditor.getPaint(), Math.max(1,
                    textEditor.getWidth()
                            - (textEditor.getPaddingLeft() + textEditor
                            .getPaddingRight())),
                    textEditor.getLayout() != null ? textEditor.getLayout()
                            .getAlignment() : null, 1, 0, false);
            // This height is the baseline; if the edit leaves the height unchanged,
            // afterTextChanged skips resizing.
            gridSize = mlayout.getHeight();
        }

        @Override
        public void afterTextChanged(Editable s) {
            int getCursorPosition;
            // Only non-empty text can hold composing spans, and the cursor-minus-one lookup needs
            // at least one character.
            if (textEditor.getText().length() > 0) {
                SpannableStringBuilder mImageBuilder = (SpannableStringBuilder) textEditor
                        .getText();
                getCursorPosition = textEditor.getSelectionEnd();
                // Finds underline spans touching the character just before the cursor; with the
                // cursor at 5 this searches the range 4 to 5.
                UnderlineSpan underLineSpansTest[] = mImageBuilder.getSpans(getCursorPosition - 1, getCursorPosition,
                        UnderlineSpan.class);

                // remove composing underlines just before the cursor
                for (int i1 = 0; i1 < underLineSpansTest.length; i1++) {
                    int flags = mImageBuilder.getSpanFlags(underLineSpansTest[i1]);
                    // Only spans whose flags are exactly exclusive-exclusive plus composing are
                    // removed; underlines with other flags stay.
                    if (flags == (Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | Spanned.SPAN_COMPOSING))
                        mImageBuilder.removeSpan(underLineSpansTest[i1]);
                }
            }
            // A zero width means the editor has not been laid out, so the snapshot is dropped and
            // no resize is attempted.
            if (textEditor.getWidth() <= 0) {
                editableText = null;
            } else {
                RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
                int height = LP.height;

                // The minimum box width is four times the text size plus horizontal padding; 10 is
                // used when no text settings exist. For example, size 20 with 8px padding on each
                // side gives 96px.
                int selectedTypeOffset = 10;
                if (textSettingInfo3 != null) {
                    selectedTypeOffset = textSettingInfo3.getTextSize();
                }

                DynamicLayout mlayout = null;
                int lineCount = 0;
                int mEditorWidth = 0;

                if (textEditor.getText() != null) {
                    SpannableStringBuilder mBuilder = new SpannableStringBuilder(s);
                    if (mBuilder.length() <= 0) {
                        // For empty text the editor typeface follows the current font setting. It
                        // comes from the FontSpan cache, or is loaded from its file path, and any
                        // failure falls back to plain sans serif.
                        if (!FontSpan.typefaces.containsKey(modeContext2.mSetting.getTextFont())) {
                            try {
                                Typeface font = Typeface.createFromFile(FontSpan.fontPaths.get(modeContext2.mSetting.getTextFont()));
                                textEditor.setTypeface(font);
                            } catch (Exception e) {
                                Typeface tf = Typeface.SANS_SERIF;
                                textEditor.setTypeface(Typeface.create(tf, Typeface.NORMAL));
                            }
                        } else {
                            Typeface font = FontSpan.typefaces.get(modeContext2.mSetting.getTextFont());
                            textEditor.setTypeface(font);
                        }

                        if (settingView != null) {
                            mBuilder.append(settingView.getDefaultText());
                        } else {
                            mBuilder.append("Insert Text");
                        }
                        mBuilder.setSpan(new AbsoluteSizeSpan(40), 0, mBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    int i = textEditor.getPaddingLeft();
                    int j = textEditor.getPaddingRight();
                    mEditorWidth = i + j;

                    // Widens the layout params to that minimum before measuring, so the measured
                    // line breaks match the width being applied.
                    if (LP.width < selectedTypeOffset * 4 + mEditorWidth) {
                        LP.width = selectedTypeOffset * 4 + mEditorWidth;
                        textEditor.setLayoutParams(LP);
                    }

                    // When the params width is no larger than the padding, the measured view width
                    // is used instead, so the layout width is not zero or negative.
                    if (textEditor.getLayoutParams().width <= mEditorWidth) {
                        mlayout = new DynamicLayout(mBuilder,
                                textEditor.getPaint(), textEditor.getWidth() - mEditorWidth,
                                textEditor.getLayout() != null ? textEditor.getLayout()
                                        .getAlignment() : null, 1, 0, false);
                    } else {
                        mlayout = new DynamicLayout(mBuilder,
                                textEditor.getPaint(), textEditor.getLayoutParams().width
                                - mEditorWidth,
                                textEditor.getLayout() != null ? textEditor.getLayout()
                                        .getAlignment() : null, 1, 0, false);
                    }
                    lineCount = mlayout.getLineCount();
                    height = mlayout.getHeight();
                }

                // No resize is needed when the dropper is closed and the height has not changed or
                // a box is being created; fixed-height mode still forces the editor to full view
                // height.
                if ((!isDropperOpen && (height == gridSize || creatingTextBox))) {
                    editableText = null;
                    if (isFixedHeight) {
                        LP = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
                        LP.height = getHeight();
                        // Keeps at least 100px of the editor on screen: with height 800 and
                        // topMargin -750, the margin is clamped to -700.
                        if (LP.topMargin < 0 && Math.abs(LP.topMargin) > LP.height - 100) {
                            LP.topMargin = -LP.height + 100;
                        }
                        // The bottom margin is recomputed so that top margin plus height plus
                        // bottom margin equals the view height.
                        LP.bottomMargin = getHeight() - (LP.topMargin + LP.height);
                        textEditor.setLayoutParams(LP);
                    }
                } else {
                    if (lineCount > 0 && mlayout != null) {
                        Rect lineBounds = new Rect();
                        // Vertical padding, added to content heights to get the editor's outer
                        // height.
                        int draft = textEditor.getPaddingBottom() + textEditor.getPaddingTop();
                        mlayout.getLineBounds(lineCount - 1, lineBounds);

                        // Three cases follow. Content below maxTextHeight simply sets the box
                        // height. Content above it that still fits the canvas, while the editor is
                        // shorter, moves the box up. Content above maxTextHeight is handled by the
                        // last branch.
                        if (lineBounds.bottom + draft < maxTextHeight) {
                            LP.height = mlayout.getHeight() + draft;
                            // If padding pushes the box past the limit, it is capped 10px under
                            // maxTextHeight.
                            if (LP.height > maxTextHeight) {
                                LP.height = (int) (maxTextHeight - 10);
                            }

                            // The box is never taller than this view.
                            if (getHeight() < LP.height) {
                                LP.height = getHeight();
                            }
                            LP.bottomMargin = getHeight()
                                    - (LP.topMargin + LP.height);

                            textEditor.setLayoutParams(LP);
                            // The resize target keeps its current width and takes the new content
                            // height.
                            if (resizeHandler.target != null) {
                                resizeHandler.target.resize(resizeHandler.target.getCurrentWidth(), mlayout.getHeight());
                            }
                        } else if (lineBounds.bottom + draft < modeContext2.mSetting.getReadOnlyCanvasRect().height()
                                && textEditor.getHeight() < lineBounds.bottom + draft) {
                            Rect rect2 = new Rect();
                            int getEditNumber = textEditor.getSelectionEnd();
                            int resultGetLine = mlayout.getLineForOffset(getEditNumber);
                            textEditor.getLineBounds(resultGetLine, rect2);
                            // Moves the box up by the height of the line holding the caret, so the
                            // new line gains room above rather than below.
                            LP.topMargin = LP.topMargin - rect2.height();
                            // The box is not moved above the screen rect's top. When it is clamped
                            // there, the whole screen height becomes the new limit; otherwise the
                            // limit is the screen height minus the scene Y of the new top.
                            if (LP.topMargin < modeContext2.mSetting.getReadOnlyScreenRect().top) {
                                LP.topMargin = modeContext2.mSetting.getReadOnlyScreenRect().top;
                                maxTextHeight = modeContext2.mSetting.getScreenHeight();
                            } else {
                                PointF mOffset = modeContext2.mStage.mapToScene(new PointF(0, LP.topMargin));
                                maxTextHeight = modeContext2.mSetting.getScreenHeight() - mOffset.y;
                            }

                            LP.height = mlayout.getHeight() + draft;

                            if (getHeight() < LP.height) {
                                LP.height = getHeight();
                            }
                            LP.bottomMargin = getHeight()
                                    - (LP.topMargin + LP.height);

                            textEditor.setLayoutParams(LP);
                            if (resizeHandler.target != null) {
                                resizeHandler.target.resize(resizeHandler.target.getCurrentWidth(), mlayout.getHeight());
                            }
                        } else if (lineBounds.bottom + draft > maxTextHeight) {
                            if (editableText == null) {
                                editableText = new SpannableStringBuilder(textEditor.getText());
                            }
                            int length = editableText.length();
                            // The old text is put back only when the edit did not shorten the
                            // text, so deletions that still overflow are kept.
                            if (textEditor.getText().length() >= length) {
                                // the text no longer fits: restore the text from before the change
                                textEditor.removeTextChangedListener(textWatcher);
                                textEditor.setText(editableText);
                                // The saved caret is clamped to the restored length; out-of-range
                                // values go to the end of the text.
                                if (activePointerId < 0 || activePointerId > length) {
                                    activePointerId = length;
                                }
                                textEditor.setSelection(activePointerId);
                                // Reset to the none marker so a later revert does not reuse this
                                // caret.
                                activePointerId = -1;
                                textEditor.addTextChangedListener(textWatcher);
                            }

                            if (editableText == null) {
                                editableText = new SpannableStringBuilder(textEditor.getText());
                            }

                            int textPaddingLength = textEditor.getPaddingLeft() + textEditor.getPaddingRight();
                            // The kept text is measured again at the params width, so the box can
                            // be sized to its last line.
                            mlayout = new DynamicLayout(editableText,
                                    textEditor.getPaint(), textEditor.getLayoutParams().width - textPaddingLength,
                                    textEditor.getLayout() != null ? textEditor.getLayout()
                                            .getAlignment() : null, 1, 0, false);

                            mlayout.getLineBounds(mlayout.getLineCount() - 1, lineBounds);

                            LP.height = lineBounds.bottom + textEditor.getPaddingBottom() + textEditor.getPaddingTop();

                            if (getHeight() < LP.height) {
                                LP.height = getHeight();
                            }
                            // In this branch the bottom margin is measured from the canvas rect
                            // bottom rather than this view's height.
                            LP.bottomMargin = modeContext2.mSetting.getCanvasRect().bottom - (LP.topMargin + LP.height);
                            textEditor.setLayoutParams(LP);
                            editableText = null;

                            if (resizeHandler.target != null) {
                                resizeHandler.target.resize(resizeHandler.target.getCurrentWidth(), lineBounds.top);
                            }
                        }
                        // Any resize branch may move or grow the editor, so the popup position is
                        // refreshed after all of them.
                        updatePopupPosition(false);
                    }
                    if (isFixedHeight) {
                        LP = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
                        LP.height = getHeight();
                        if (LP.topMargin < 0 && Math.abs(LP.topMargin) > LP.height - 100) {
                            LP.topMargin = -LP.height + 100;
                        }
                        LP.bottomMargin = getHeight() - (LP.topMargin + LP.height);
                        textEditor.setLayoutParams(LP);
                    }
                    // Clears the snapshot so the next edit takes a fresh one in beforeTextChanged.
                    editableText = null;
                }
            }
        }
    };

    View.OnClickListener selectModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            // Both delete buttons go straight to deleteSelectedObject without consulting the
            // select mode.
            if (arg0.equals(deleteButton) || arg0.equals(kidsDeleteButton)) {
                deleteSelectedObject();
                return;
            }

            if (modeContext2.getSelectMode() != null) {
                SelectMode mode = modeContext2.getSelectMode();
                AbstractSprite sprite = mode.getSelectedSprite();

                boolean isAdjustableSprite = false;
                if (sprite != null) {
                    // The flag passed to the stage is true in compatible mode, or while the sprite
                    // count does not exceed the object limit.
                    if (modeContext2.mSetting.isCompatibleMode()
                            || modeContext2.mSetting.getObjectLimit() >= modeContext2.mStage.spriteList.size())
                        isAdjustableSprite = true;

                    if (arg0.equals(mode.removeButton)
                            || arg0.equals(mode.removeItem)
                            || arg0.equals(mode.removeIcon)) {
                        // After a delete the select mode ends its job and rebuilds its selection
                        // from the stage.
                        modeContext2.mStage.deleteSprite(sprite, isAdjustableSprite);
                        mode.onFinishJob(modeContext2);
                        mode.refreshSelection(modeContext2);
                    } else if (arg0.equals(mode.rotateLeftButton)) {
                        // The angle is read before rotateBy, so the stage receives both the
                        // previous and the new angle for all selected sprites.
                        int angleOld = sprite.angle;
                        LinkedList<AbstractSprite> v = mode.getSelectedSprites();
                        sprite.rotateBy(-90);
                        modeContext2.mStage.rotateSprite(v, sprite.angle, angleOld, isAdjustableSprite);
                        mode.refreshSelection(modeContext2);
                    } else if (arg0.equals(mode.rotateRightButton)) {
                        int angleOld = sprite.angle;
                        LinkedList<AbstractSprite> v = mode.getSelectedSprites();
                        sprite.rotateBy(90);
                        modeContext2.mStage.rotateSprite(v, sprite.angle, angleOld, isAdjustableSprite);
                        mode.refreshSelection(modeContext2);
                    } else if (arg0.equals(mode.playButton)) {
                        mode.onFinishJob(modeContext2);
                        modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new onVideoObjectPlay(sprite.getObjectInfo(false)));
                    }

                    // Undo and redo availability is posted after every click that had a selected
                    // sprite, whichever button it was.
                    modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));

                    // With nothing selected, the view goes back to previousMode unless
                    // multi-select is on; play always goes back.
                    if (modeContext2.mStage.selectedSprite() == null
                            && (!getMultiSelectMode() || arg0.equals(mode.playButton))) {
                        changeModeTo(previousMode);
                    }
                }
            }
        }
    };

    private OnSelectChangeListener selectChangeListener = null;
    OnCanvasMatrixChangeListener matrixChangeListener = null;

    /**
     * Message 1 sets isRotatable only while the dropper is disabled. Message 2 marks hover
     * scrolling and a dirty state, then redraws. Other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (dropperEnabled == false) {
                        isRotatable = true;
                    }
                    break;
                case 2:
                    isHoverScrolling = true;
                    isDirty = true;
                    CanvasView.this.invalidate();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private DrawingSession drawingSession = null;

    /**
     * Image button sources pass false as the last setModeColor argument and other views pass true;
     * the dropper is switched off in both cases.
     */
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ImageButton) {
                setModeColor(currentMode, currentSubMode, false);
            } else {
                setModeColor(currentMode, currentSubMode, true);
            }
            setDropperMode(false);
        }
    };

    /**
     * Drags the dropper panel by changing its margins. Raw screen coordinates are used so moving
     * the panel does not shift the coordinates of later events.
     */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int i = event.getAction();
            switch (i) {
                case MotionEvent.ACTION_DOWN:

                    currentZoom = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Deltas are taken from the previous event, not from the press, because the
                    // stored position is updated after every move.
                    float _deltaX = event.getRawX() - currentZoom;
                    float _deltaY = event.getRawY() - lastTouchY;

                    if (dropperView.getParent() instanceof FrameLayout) {
                        FrameLayout parentLayout = (FrameLayout) dropperView.getParent();
                        int parentWidth = parentLayout.getWidth();
                        int parentHeight = parentLayout.getHeight();
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dropperView
                                .getLayoutParams();

                        // A move past the left or top edge snaps the margin to 0. A move that
                        // would push the far edge past the parent's size is ignored: with parent
                        // width 500, panel width 100 and left margin 390, a +20 move gives 510 and
                        // the margin stays at 390.
                        if (layoutParams.leftMargin + _deltaX < 0)
                            layoutParams.leftMargin = 0;
                        else if (layoutParams.leftMargin
                                + dropperView.getWidth() + _deltaX < parentWidth) {
                            layoutParams.leftMargin += _deltaX;
                        }

                        if (layoutParams.topMargin + _deltaY < 0)
                            layoutParams.topMargin = 0;
                        else if (layoutParams.topMargin
                                + dropperView.getHeight() + _deltaY < parentHeight) {
                            layoutParams.topMargin += _deltaY;
                        }
                        dropperView.setLayoutParams(layoutParams);
                    } else if (dropperView.getParent() instanceof RelativeLayout) {
                        RelativeLayout parentLayout = (RelativeLayout) dropperView.getParent();
                        int parentWidth = parentLayout.getWidth();
                        int parentHeight = parentLayout.getHeight();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dropperView
                                .getLayoutParams();

                        if (layoutParams.leftMargin + _deltaX < 0)
                            layoutParams.leftMargin = 0;
                        else if (layoutParams.leftMargin + dropperView.getWidth() + _deltaX < parentWidth) {
                            layoutParams.leftMargin += _deltaX;
                        }

                        if (layoutParams.topMargin + _deltaY < 0)
                            layoutParams.topMargin = 0;
                        else if (layoutParams.topMargin + dropperView.getHeight() + _deltaY < parentHeight) {
                            layoutParams.topMargin += _deltaY;
                        }
                        dropperView.setLayoutParams(layoutParams);
                    }
                    // The stored position is advanced even when a clamp blocked the move, so the
                    // next delta is measured from here.
                    currentZoom = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                default:
                    // Other actions are not consumed, so views underneath can still receive them.
                    return false;
            }
            return true;
        }
    };

    private boolean isEnabled = true;
    private boolean bindSettings = true;
    private long hoverScrollDelay = 300;
    private int handleSize = 36;
    private int hoverDirection = 0;
    private int hoverScrollOffset = 0;
    private boolean hoverScrollEdgeEnabled = true;
    private boolean edgeOffsetEnabled = false;

    private float dragThreshold = 10f;

    private Matrix scrollMatrix = new Matrix();
    private int boundsLeft = 0;
    private int boundsTop = 0;
    private int boundsRight = 0;
    private int bottomGlowSize = 0;
    private float leftGlowSpeed = 0;
    private float offsetTop = 0;
    private float offsetRight = 0;
    private float bottomGlowSpeed = 0;
    private int hoverScrollStep = 100;
    private int hoverScrollMargin = 10;

    private boolean isMultiSelect = false;
    private Drawable cornerDrawableTopLeft = null;
    private Drawable cornerDrawableTopRight = null;
    private Drawable cornerDrawableBottomLeft = null;
    private Drawable cornerDrawableBottomRight = null;
    private boolean isHovering = false;
    private boolean isHoverScrollEnabled = false;
    private boolean bottomEdgeHit = false;
    private boolean topEdgeHit = false;
    /**
     * Null until a listener is set, so hover scroll notifications are optional.
     */
    private OnHoverScrollListener hoverScrollListener = null;
    private Context context;

    /**
     * Every constructor stores the context before initialize() runs, because initialization may
     * need it.
     */
    public CanvasView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
        // Only the three-argument constructor also attaches the event bus.
        attachEventBus();
    }

}
