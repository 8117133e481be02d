/*
 * CanvasView is a drawing view that also hosts a floating text box, and its code defines mode and
 * hover-scroll constants, the listener interfaces its clients implement, and the view's state.
 * Most of the logic shown is in the text box's touch listener. On ACTION_DOWN it picks an edge or
 * corner as a resize handle. On ACTION_MOVE it resizes and moves the box by rewriting its
 * RelativeLayout params and keeps it inside canvasRect. On ACTION_UP it fits the box and reports
 * the height change. The handle chosen on down is kept in resizeHandle and read by later move
 * events, so a gesture must start with a down on the box. A focus listener shows the soft keyboard
 * while the box has focus and hides it when focus leaves.
 */
package com.samsung.sdraw;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.common.io.Closeables;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Canvas view class
 *
 * Acts as both the text box host and its callback target, so the text editor and its resize job
 * report back to this view.
 *
 * Several methods, such as deleteSelectedObject and changeModeTo, dereference modeContext without
 * a null check, so the context must be set before they are called.
 *
 * A View that also receives resource and canvas callbacks; most of its work goes through
 * modeContext, which owns the current mode, the setting object and the stage.
 */
public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks, ResourceListener, CanvasListener {

   /**
    * Which edge or corner of the text box a drag resizes; NONE means the down landed away from
    * every edge, so move events leave the box's size alone.
    *
    * Resize handles.
    *
    * Edges and corners a resize grab can target, with NONE for no handle.
    *
    * Edge and corner identifiers for a resizable box, with NONE for no handle.
    *
    * Edges and corners of the text box used for resizing, with NONE meaning no handle.
    */
   private enum ResizeHandle {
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
    * Wraps a replaceable hover listener: defaultHoverListener stays registered and forwards to
    * whatever hoverListener currently holds, so swapping listeners needs no re-registration.
    *
    * Lets one listener object stay registered on a view while the real target is swapped with
    * setHoverListener.
    *
    * Keeps a replaceable listener behind the fixed defaultHoverListener, so hoverListener can
    * change without the default being registered again.
    *
    * Lets the hover target be swapped later: defaultHoverListener is handed out once and forwards
    * to whatever hoverListener currently holds.
    *
    * Forwards hover events to the listener currently set on this holder.
    *
    * Holds a hover listener and forwards hover events to it.
    *
    * The lambda reads hoverListener each time an event arrives, so registering defaultHoverListener
    * once is enough: a later setHoverListener call takes effect at once, and a null listener makes
    * hover events go unconsumed.
    *
    * Lets one fixed listener object be installed once while the real handler behind it is
    * swapped; with no handler set, hover events are reported as not consumed.
    *
    * Wraps a swappable hover listener: defaultHoverListener reads hoverListener on every event,
    * so calling setHoverListener after the default is installed still takes effect.
    */
   static class HoverListenerHolder {
      /**
       * The registered default listener forwards to this field, so a listener can be swapped in
       * later without re-registering; with none set, hover events go unconsumed.
       *
       * Target for forwarded hover events; may be null.
       */
      // Object hold the listener which will be delegated to
      public View.OnHoverListener hoverListener;
      /**
       * Returns false when no target is set, so the hover event is not consumed.
       */
      // Forwards hover events to hoverListener when one is set
      // Forwards to the held listener; returns false when none is set
      // Forwards hover events to the listener currently set, if any.
      public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
         // With no target set, hover events are reported as not consumed, so the view's
         // default handling still runs.
         // No listener set means the hover event is reported as not consumed.
         // With no listener installed the hover event is reported as not consumed.
         // Starts as false, so hover events are reported as unhandled when no listener is
         // held.
         // Returns false, meaning the hover event is not consumed, when no listener is set.
         @Override
         public boolean onHover(View view, MotionEvent event) {
            boolean handled;
            // With no listener set the event is reported as unhandled, which lets the hovered
            // view's normal hover handling run.
            if (HoverListenerHolder.this.hoverListener != null) {
               handled = HoverListenerHolder.this.hoverListener.onHover(view, event);
            } else {
               handled = false;
            }

            return handled;
         }
      };

      /**
       * Replacing the listener takes effect on the next hover event without re-registering
       * defaultHoverListener.
       *
       * Set the listener that will be delegated to.
       * @param listener
       */
      public void setHoverListener(View.OnHoverListener listener) {
         this.hoverListener = listener;
      }
   }

   /**
    * Mode ids run from PEN_MODE = 1 to IMAGE_FILLING_MODE = 6; currentMode starts at 1, so a new
    * view is in pen mode.
    */
   public static final int ERASER_MODE = 2;
   public static final int FILLING_MODE = 5;
   public static final int IMAGE_FILLING_MODE = 6;
   protected static final int LAYER1 = 0;
   protected static final int LAYER2 = 1;
   public static final int METASTATE_ERASER = 2;
   public static final int METASTATE_HAND = 0;
   /**
    * METASTATE_MAX is one past the highest metastate, so valid metastates are 0 to 2.
    */
   public static final int METASTATE_MAX = 3;
   public static final int METASTATE_PEN = 1;
   public static final int PEN_MODE = 1;
   /**
    * Hover-scroll directions are separate bits (1, 2, 4, 8) that can be OR-ed together, e.g.
    * top-left is 2 | 1 = 3; NONE is 0, which is also the initial hoverScrollDirection.
    */
   protected static final int SCROLL_ON_HOVER_BOTTOM = 8;
   protected static final int SCROLL_ON_HOVER_LEFT = 1;
   protected static final int SCROLL_ON_HOVER_NONE = 0;
   protected static final int SCROLL_ON_HOVER_RIGHT = 4;
   protected static final int SCROLL_ON_HOVER_TOP = 2;
   public static final int SELECT_MODE = 3;
   public static final int TEXT_MODE = 4;
   /**
    * Lookup table indexed by Layout.Alignment ordinal, read through getAlignmentOrdinals in
    * setTextAlignment to pick a gravity case.
    */
   private static int[] alignmentOrdinals;

   private static int[] getAlignmentOrdinals() {
      if (alignmentOrdinals == null) {
         int[] table = new int[Layout.Alignment.values().length];
         table[Layout.Alignment.ALIGN_NORMAL.ordinal()] = 1;
         table[Layout.Alignment.ALIGN_OPPOSITE.ordinal()] = 2;
         table[Layout.Alignment.ALIGN_CENTER.ordinal()] = 3;
         alignmentOrdinals = table;
      }
      return alignmentOrdinals;
   }
   /**
    * Both timeouts are read once, when the class loads, from the platform's ViewConfiguration
    * defaults.
    *
    * Read once from the platform; the long-press message below is timed from the down time plus
    * both timeouts.
    */
   private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
   private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
   OnModeChangedListener modeChangedListener;
   OnVideoObjectListener videoObjectListener;
   int pendingAction;
   /**
    * Padded canvas bounds built in onSizeChanged. They drive setupCanvas, the zoom controller and
    * all the scrollbar page and drag math.
    *
    * Built once in createCanvasView from the padding and first layout size; onLayout receives
    * copies, and updateDropperView compares touch bounds against it.
    */
   // For Canvas
   private Rect canvasRect;
   /**
    * Supplies the hint text used to measure an empty text box when it is resized from the top.
    *
    * The setting view.
    */
   SettingView settingView;
   private TextSettingInfo textSetting;
   private float lastScale;
   private boolean layoutReady;
   private boolean sizeChanged;
   private int orientation;
   private CursorEditText textBox;
   private TextJobFinisher textJobFinisher;
   private int textBoxWidth;
   private int textBoxHeight;
   private boolean textBoxShown;
   private int canvasWidth;
   private int canvasHeight;
   private ImageButton deleteButton;
   private ImageButton closeButton;
   /**
    * Floating dropper panel; non-null once makeDropperSettingView has run, which then refuses to
    * build a second one.
    */
   private View dropperView;
   private int dropperX;
   private int dropperY;
   private int dropperWidth;
   private int dropperHeight;
   private Drawable dropperDrawable;
   private Drawable dropperBackground;
   private float zoomValue;
   private Editable textEditable;
   /**
    * Set on every ACTION_DOWN on the text box and read on later ACTION_MOVE events; ACTION_UP does
    * not clear it.
    */
   private ResizeHandle resizeHandle;
   /**
    * The contextMenu
    */
   private ContextMenu contextMenu;
   private HoverListenerHolder hoverListenerHolder;
   private View.OnTouchListener externalTouchListener;
   private SystemResourceMonitor.MainResource mainResource;
   /**
    * Read by clearAll with no null check, so it must be assigned before clearAll runs with a
    * non-null modeContext.
    *
    * System resource monitor
    *
    * The long-press handler drops its message whenever this reports that resources are
    * unavailable.
    */
   private SystemResourceMonitor resourceMonitor;
   private View settingContainer;
   private ImageButton settingButton;
   private View settingAnchor;
   private Drawable leftHandleDrawable;
   private Drawable topHandleDrawable;
   private Drawable rightHandleDrawable;
   private Drawable bottomHandleDrawable;
   private Drawable cornerHandleDrawable;
   private Drawable oppositeCornerHandleDrawable;
   /**
    * Created only by getFillingSettingInfo. Both filling setters copy into this instance and
    * return early while it is null.
    *
    * Fill color setting class
    *
    * Fill settings that the dropper reads and writes when the working mode is 5.
    */
   FillingSettingInfo fillingSettingInfo;
   /**
    * The initialize finish listener.
    */
   InitializeFinishListener initializeFinishListener;
   /**
    * Interface definition for a callback to be invoked after object is completely initialized.
    */
   OnInitializeFinishListener onInitializeFinishListener;
   OnObjectListener objectListener;
   OutOfMemoryListener outOfMemoryListener;
   /**
    * Interface definition for a callback to be invoked when the canvas is longpressed.
    */
   OnLongPressListener longPressListener;
   ObjectDepthChangeListener depthChangeListener;
   /**
    * The listener invoked when the pen/eraser/text style settings are changed.
    */
   OnSettingViewShowListener settingViewShowListener;
   OnDropperModeEnabledListener dropperModeListener;
   OnOrientationChangedListener orientationListener;
   LinkedList<ObjectInfo> objectList;
   PenSettingInfo defaultPenSetting;
   float lastTouchX;
   /**
    * Last raw Y coordinate of a dropper drag, paired with currentZoom.
    */
   float lastTouchY;
   /**
    * Starts at -1, which lies outside every list index.
    */
   private int selectedIndex = -1;
   private boolean settingShown = false;
   private boolean settingLocked = false;
   private boolean zoomLocked = false;
   /**
    * Mode captured when the dropper is enabled; it is passed back to setModeColor, together with
    * currentSubMode, when the dropper is switched off.
    */
   int currentMode = PEN_MODE;
   boolean attached = false;
   private Rect invalidRect = new Rect();
   private boolean invalidatePending = false;
   boolean drawing = false;
   boolean scrolling = false;
   boolean zooming = false;
   private boolean scrollEnabled = true;
   private boolean hoverScrolling = false;
   /**
    * Default text box size in pixels, 300 wide by 200 high.
    */
   private int textBoxDefaultWidth = 300;
   private int textBoxDefaultHeight = 200;
   /**
    * Initial bounds of 800 by 480; its top is the lowest topMargin allowed when the text box grows
    * upwards.
    *
    * Placeholder bounds; setupCanvas replaces them with a copy of the setting's read-only canvas
    * rect.
    *
    * Scene-space area that point-based creation keeps the box inside; it is mapped to view
    * coordinates with mapFromScene before clamping.
    *
    * applyImageInfo rejects an image rectangle that does not lie inside these bounds, e.g. a
    * rectangle reaching x=900 fails against the 800 wide bounds.
    *
    * Drawing area, compared against touch points in scene coordinates.
    */
   private RectF canvasBounds = new RectF(0.0F, 0.0F, 800.0F, 480.0F);
   private boolean panning = false;
   private boolean textBoxCreating = false;
   String fontPath = "";
   private boolean backgroundSet = false;
   private boolean backgroundDirty = false;
   private boolean dualLayer = false;
   private int layerIndex = 0;
   private boolean drawingEnabled = true;
   private boolean eraserActive = false;
   private boolean fillActive = false;
   private boolean undoEnabled = true;
   private int undoCount = 0;
   private boolean redoPending = false;
   private int selectedObjectId = -1;
   private boolean selectionEnabled = true;
   private boolean multiSelect = false;
   private int hoverScrollDirection = 0;
   private int hoverScrollCount = 0;
   /**
    * onHoverScrollEnd is only sent to the listener while this is true.
    */
   private boolean hoverScrollActive = false;
   private boolean hoverEnabled = true;
   private boolean hoverInside = false;
   private boolean longPressEnabled = true;
   private boolean longPressTriggered = false;
   private float zoomScale = 1.0F;
   private boolean contextMenuShown = false;
   private boolean textEditing = false;
   private boolean textChanged = false;
   private boolean textBoxMoving = false;
   private boolean textBoxResizable = true;
   private boolean textBoxFocused = false;
   OnDropperColorChangeListener dropperColorListener = null;
   private View.OnHoverListener hoverListener = null;
   boolean objectSelected = false;
   private boolean autoSave = true;
   private boolean fingerDrawing = false;
   private boolean penOnly = false;
   boolean penDetected = false;
   private boolean eraserButtonPressed = false;
   private int sideButtonState = 0;
   private boolean stylusHovering = false;
   private boolean stylusTouching = false;
   private float minZoom = 1.0F;
   private int canvasRotation = 0;
   private ViewGroup parentLayout = null;
   private boolean parentAttached = false;
   private boolean settingViewEnabled = true;
   private String deleteText = "Delete";
   private String closeText = "Close";
   private String dropperText = "DropperView Color";
   /**
    * As an ARGB int, -1 is 0xFFFFFFFF, opaque white.
    */
   private int dropperColor = -1;
   private int previousDropperColor = -1;
   private boolean zoomable = false;
   private float textScale = 1.0F;
   private boolean textBoxTouched = false;
   private boolean textBoxDragged = false;
   private int textBoxDragCount = 0;
   private boolean cursorVisible = false;
   private boolean selectionChanged = false;
   private boolean layoutChanged = false;
   private boolean firstLayout = false;
   private boolean measured = false;
   private float moveX = 0.0F;
   private float moveY = 0.0F;
   private int moveCount = 0;
   private boolean moved = false;
   private boolean antiAlias = true;
   private int penAlpha = 255;
   private int eraserAlpha = 255;
   private RectF selectionBounds = null;
   private RectF previousSelectionBounds = null;
   private long lastDownTime = 0L;
   private long lastUpTime = 0L;
   /**
    * Milliseconds allowed between taps for them to count as a double tap.
    */
   private long doubleTapTimeout = 500L;
   private boolean doubleTapped = false;
   int touchCount = 0;
   /**
    * Handles touches on the text box: the external listener sees each event first, dropper mode
    * takes every event, and otherwise the box is resized only when editable and the down landed on
    * an edge. Returning true stops the text box from also processing the event.
    */
   private View.OnTouchListener textBoxTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
         if (CanvasView.this.selectedTextTouchListener != null) {
            CanvasView.this.selectedTextTouchListener.onTouch(view, event);
         }
         boolean handled;
         // In dropper mode every event goes to updateDropperView and is consumed, so the text box
         // neither edits nor resizes.
         if (CanvasView.this.getDropperMode()) {
            event.setLocation(event.getX(), event.getY());
            CanvasView.this.updateDropperView(event, CanvasView.this.modeContext, CanvasView.this.canvasRect);
            handled = true;
         } else {
            // Compares raw getAction() against 0 (ACTION_DOWN), 1 (ACTION_UP) and 2 (ACTION_MOVE);
            // secondary-pointer actions carry pointer-index bits, fall into default and are not
            // consumed.
            switch (event.getAction()) {
            case 0:
               if (CanvasView.this.modeContext.mSetting.isTextEditable()) {
                  int nearLeft = 0;
                  int nearRight = 0;
                  int nearTop = 0;
                  int nearBottom = 0;
                  // Both inner edges subtract the top or left padding. For example, with height
                  // 200 and paddingTop 20, bottomEdge becomes 175 after the 5px shift below, and
                  // nearBottom holds when y > 170; with width 300 and paddingLeft 20, nearRight
                  // holds when x > 270.
                  int bottomEdge = view.getHeight() - view.getPaddingTop();
                  int rightEdge = view.getWidth() - view.getPaddingLeft();
                  // A touch within 5px of an edge selects that edge as the resize handle
                  if (view.getPaddingTop() + 5 > event.getY()) {
                     nearTop = 1;
                  }
                  if (view.getPaddingLeft() + 5 > event.getX()) {
                     nearLeft = 1;
                  }
                  bottomEdge -= 5;
                  if (bottomEdge < event.getY() + 5.0F) {
                     nearBottom = 1;
                  }
                  if (rightEdge - 5 < event.getX() + 5.0F) {
                     nearRight = 1;
                  }
                  CanvasView.this.textBoxTouched = true;
                  CanvasView.this.textEditor.setVisibility(0);
                  // The handle is reset before each choice. Left is tested before right and top
                  // before bottom, so in a box narrow enough to be near both sides, the left
                  // handle wins.
                  CanvasView.this.resizeHandle = ResizeHandle.NONE;
                  if (nearLeft != 0) {
                     if (nearTop != 0) {
                        CanvasView.this.resizeHandle = ResizeHandle.TOP_LEFT;
                     } else if (nearBottom != 0) {
                        CanvasView.this.resizeHandle = ResizeHandle.BOTTOM_LEFT;
                     } else {
                        CanvasView.this.resizeHandle = ResizeHandle.LEFT;
                     }
                  } else if (nearRight != 0) {
                     if (nearTop != 0) {
                        CanvasView.this.resizeHandle = ResizeHandle.TOP_RIGHT;
                     } else if (nearBottom != 0) {
                        CanvasView.this.resizeHandle = ResizeHandle.BOTTOM_RIGHT;
                     } else {
                        CanvasView.this.resizeHandle = ResizeHandle.RIGHT;
                     }
                  } else if (nearTop != 0) {
                     CanvasView.this.resizeHandle = ResizeHandle.TOP;
                  } else if (nearBottom != 0) {
                     CanvasView.this.resizeHandle = ResizeHandle.BOTTOM;
                  }
                  // Cancelling the long press and consuming the down keeps the text box from
                  // placing a cursor or starting a long-press selection when the user grabs an
                  // edge.
                  if (CanvasView.this.resizeHandle != ResizeHandle.NONE) {
                     view.cancelLongPress();
                     return true;
                  }
                  break;
               }
               // A box that is not editable is still shown and marked touched, but the event is
               // returned unconsumed so the text box handles it itself.
               CanvasView.this.textBoxTouched = true;
               CanvasView.this.textEditor.setVisibility(0);
               break;
            // Runs on every up, whatever the handle or editability. The Rect packs leftMargin,
            // topMargin, width and height into left, top, right and bottom; fitTextBoxToRect gets
            // it with true, and onResize receives the height from before the fit and the height
            // read back after it.
            case 1: {
               RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CanvasView.this.textEditor.getLayoutParams();
               int oldHeight = layoutParams.height;
               Rect rect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
               PointF scenePoint = CanvasView.this.modeContext.mStage.mapToScene(new PointF(rect.left + CanvasView.this.textEditor.getPaddingLeft(), rect.top + CanvasView.this.textEditor.getPaddingTop()));
               scenePoint.x = (float)Math.round(scenePoint.x - CanvasView.this.textEditor.getPaddingLeft());
               scenePoint.y = (float)Math.round(scenePoint.y - CanvasView.this.textEditor.getPaddingTop());
               CanvasView.this.fitTextBoxToRect(rect, true);
               if (CanvasView.this.resizeHandler.currentSprite != null) {
                  CanvasView.this.resizeHandler.currentSprite.setStart(layoutParams.height, oldHeight);
               }
               break;
            }
            // Resizing happens only if the down chose a handle and the box is still editable; any
            // other move falls through and is returned unconsumed.
            case 2:
               if (CanvasView.this.resizeHandle != ResizeHandle.NONE && CanvasView.this.modeContext.mSetting.isTextEditable()) {
                  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CanvasView.this.textEditor.getLayoutParams();
                  // The rect holds left, top, width and height of the text box
                  Rect rect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
                  // newLeft is the touch in parent coordinates, because event x is relative to the
                  // box. delta is positive when dragging outwards and is divided by getScale().
                  // The minimum width is 4 × text size plus horizontal padding, e.g. size 20 and
                  // paddings 10 + 10 give 100. Dragging from leftMargin 100 to x = -20 at scale 1
                  // gives delta 20, so the width grows from 300 to 320 and leftMargin moves to 80.
                  if (CanvasView.this.resizeHandle == ResizeHandle.LEFT || CanvasView.this.resizeHandle == ResizeHandle.TOP_LEFT || CanvasView.this.resizeHandle == ResizeHandle.BOTTOM_LEFT) {
                     int newLeft = (int)(event.getX() + (float)layoutParams.leftMargin);
                     int delta = Math.round((rect.left - newLeft) / CanvasView.this.getScale());
                     int horizontalPadding = CanvasView.this.textEditor.getPaddingLeft() + CanvasView.this.textEditor.getPaddingRight();
                     rect.right = rect.right + delta;
                     if (rect.right > 4 * CanvasView.this.savedTextSettingInfo.getTextSize() + horizontalPadding) {
                        rect.left = layoutParams.leftMargin;
                        layoutParams.leftMargin = newLeft;
                        layoutParams.width = layoutParams.width + delta;
                        rect.right = rect.right + delta;
                     }
                     // Removes the second addition of delta made in the commit branch, or the only
                     // one when the width was too small, then clamps the width to the minimum.
                     rect.right = rect.right - delta;
                     if (rect.right < horizontalPadding + 4 * CanvasView.this.savedTextSettingInfo.getTextSize()) {
                        rect.right = horizontalPadding + 4 * CanvasView.this.savedTextSettingInfo.getTextSize();
                     }
                  }
                  // Event x is measured from the box's left edge, so it becomes the new width
                  // directly, clamped to the same minimum as the left handle.
                  if (CanvasView.this.resizeHandle == ResizeHandle.RIGHT || CanvasView.this.resizeHandle == ResizeHandle.TOP_RIGHT || CanvasView.this.resizeHandle == ResizeHandle.BOTTOM_RIGHT) {
                     rect.right = (int)event.getX();
                     int horizontalPadding = CanvasView.this.textEditor.getPaddingLeft() + CanvasView.this.textEditor.getPaddingRight();
                     if (rect.right < horizontalPadding + 4 * CanvasView.this.savedTextSettingInfo.getTextSize()) {
                        rect.right = horizontalPadding + 4 * CanvasView.this.savedTextSettingInfo.getTextSize();
                     }
                  }
                  // Before the top edge moves down, the current text (or the hint, or "Insert
                  // Text" when there is no settingView) is laid out at the box's content width to
                  // measure how tall the text is.
                  if (CanvasView.this.resizeHandle == ResizeHandle.TOP || CanvasView.this.resizeHandle == ResizeHandle.TOP_LEFT || CanvasView.this.resizeHandle == ResizeHandle.TOP_RIGHT) {
                     int newTop = (int)(event.getY() + (float)layoutParams.topMargin);
                     int delta = Math.round((rect.top - newTop) / CanvasView.this.getScale());
                     TextPaint paint = new TextPaint();
                     SpannableStringBuilder builder = new SpannableStringBuilder(CanvasView.this.textEditor.getText());
                     if (builder.length() <= 0) {
                        if (CanvasView.this.settingView != null) {
                           builder.append(CanvasView.this.settingView.getTextHint());
                        } else {
                           builder.append("Insert Text");
                        }
                     }
                     int paddingLeft = CanvasView.this.textEditor.getPaddingLeft();
                     int paddingRight = CanvasView.this.textEditor.getPaddingRight();
                     DynamicLayout layout = new DynamicLayout(builder, paint, rect.right - (paddingLeft + paddingRight),
                           CanvasView.this.textEditor.getLayout() == null ? null : CanvasView.this.textEditor.getLayout().getAlignment(),
                           1.0F, 0.0F, false);
                     int paddingTop = CanvasView.this.textEditor.getPaddingTop();
                     int paddingBottom = CanvasView.this.textEditor.getPaddingBottom();
                     int height = layoutParams.height;
                     // Only grow upwards while the text still fits
                     if (height + delta - (paddingTop + paddingBottom) > layout.getHeight()) {
                        layoutParams.topMargin = newTop;
                        rect.top = newTop;
                        rect.bottom = rect.bottom + delta;
                        layoutParams.height = layoutParams.height + delta;
                        // If the new top passes canvasBounds.top, the overshoot is divided by the
                        // scale and taken off the height, and the top snaps to the bound. For
                        // example, topMargin -10 with bounds top 0 at scale 1 removes 10 from the
                        // height and sets the top to 0.
                        if (layoutParams.topMargin < CanvasView.this.canvasBounds.top) {
                           rect.bottom = rect.bottom - Math.round((CanvasView.this.canvasBounds.top - layoutParams.topMargin) / CanvasView.this.getScale());
                           layoutParams.height = layoutParams.height - Math.round((CanvasView.this.canvasBounds.top - layoutParams.topMargin) / CanvasView.this.getScale());
                           layoutParams.topMargin = (int)CanvasView.this.canvasBounds.top;
                           rect.top = (int)CanvasView.this.canvasBounds.top;
                        }
                     }
                  }
                  // The bottom handle sets the height to the touch y, with a fixed floor of 100px
                  // that does not depend on the text size.
                  if (CanvasView.this.resizeHandle == ResizeHandle.BOTTOM || CanvasView.this.resizeHandle == ResizeHandle.BOTTOM_LEFT || CanvasView.this.resizeHandle == ResizeHandle.BOTTOM_RIGHT) {
                     rect.bottom = (int)event.getY();
                     if (rect.bottom < 100) {
                        rect.bottom = 100;
                     }
                  }
                  // Only a true result from fitTextBoxToRect copies the rect into the layout
                  // params; otherwise the params keep the changes made above.
                  if (CanvasView.this.fitTextBoxToRect(rect, false)) {
                     layoutParams.width = rect.right;
                     layoutParams.height = rect.bottom;
                     layoutParams.leftMargin = rect.left;
                     layoutParams.topMargin = rect.top;
                  }
                  // Maps the content's top-left corner to scene coordinates and then removes the
                  // padding and rounds, giving the box's origin in the scene for the canvasRect
                  // checks below.
                  PointF scenePoint = CanvasView.this.modeContext.mStage.mapToScene(new PointF(rect.left + CanvasView.this.textEditor.getPaddingLeft(), rect.top + CanvasView.this.textEditor.getPaddingTop()));
                  scenePoint.x = (float)Math.round(scenePoint.x - CanvasView.this.textEditor.getPaddingLeft());
                  scenePoint.y = (float)Math.round(scenePoint.y - CanvasView.this.textEditor.getPaddingTop());
                  // Keep the text box inside the canvas
                  if (scenePoint.x < CanvasView.this.canvasRect.left) {
                     layoutParams.width = rect.right;
                     layoutParams.leftMargin = CanvasView.this.canvasRect.left;
                  }
                  if (scenePoint.y < CanvasView.this.canvasRect.top) {
                     layoutParams.height = rect.bottom;
                     layoutParams.topMargin = CanvasView.this.canvasRect.top;
                  }
                  // Trims the size so the box ends at the canvas edge. For example, with
                  // canvasRect.right 800, a scene x of 600 and a width of 300, the width becomes
                  // 200; the bottom works the same way.
                  if (scenePoint.x + (float)layoutParams.width > CanvasView.this.canvasRect.right) {
                     layoutParams.width = (int)(CanvasView.this.canvasRect.right - scenePoint.x);
                  }
                  if (scenePoint.y + (float)layoutParams.height > CanvasView.this.canvasRect.bottom) {
                     layoutParams.height = (int)(CanvasView.this.canvasRect.bottom - scenePoint.y);
                  }

                  // Right and bottom margins are recomputed on every move so that margin, size and
                  // opposite margin add up to this view's width and height.
                  layoutParams.rightMargin = CanvasView.this.getWidth() - (layoutParams.leftMargin + layoutParams.width);
                  layoutParams.bottomMargin = CanvasView.this.getHeight() - (layoutParams.topMargin + layoutParams.height);

                  // The new params are applied before updatePopupPosition runs, and the move is
                  // consumed so the text box does not scroll or select text during a resize.
                  CanvasView.this.textEditor.setLayoutParams(layoutParams);
                  CanvasView.this.updatePopupPosition(false);
                  return true;
               }
               break;
            default:
               break;
            }
            // Reached for downs without a handle, every up, moves that are not resizes and all
            // other actions; returning false lets the text box handle them normally.
            handled = false;
         }
         return handled;
      }
   };
   /**
    * "input_method" is the platform's input method service name. Focus shows the keyboard for the
    * text box; losing focus hides it through CanvasView's window token.
    */
   private View.OnFocusChangeListener textBoxFocusListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
         InputMethodManager inputMethodManager = (InputMethodManager)CanvasView.this.getContext().getSystemService("input_method");
         if (hasFocus) {
            inputMethodManager.showSoftInput(view, 0);
         } else {
            inputMethodManager.hideSoftInputFromWindow(CanvasView.this.getWindowToken(), 0);
         }
      }
   };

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

    /**
     * Shared context holding the mode, stage, settings, render thread and event bus; almost every
     * method returns early or does nothing while it is null.
     *
     * Canvas view modeContext
     *
     * Central drawing state: the stage of sprites, the current mode, the settings and the event
     * bus. Most methods here check it for null and return early or do nothing until it is set.
     *
     * mode context
     *
     * Shared by almost every method. Most callers guard against null, but setHistorySize,
     * prepareSelectMode, the selection calls and updatePopupPosition dereference it directly, so
     * it must be set before they run.
     *
     * Shared context that every method here dereferences for mSetting, mStage and
     * mEventBusManager; only setSelectBoxTolerance, showSelectBox and the long-press handler check
     * it for null first.
     *
     * Its mSetting says whether the text box is editable, and its mStage maps view points to scene
     * points while the box is being resized.
     */
    ModeContext modeContext;
    /**
     * The text box editor
     */
    private CursorEditText textEditor;
    /**
     * Handler whose onFinishJob is called by both changeObject methods to finish an open text box
     * before an object is changed.
     *
     * updateSprites calls onFinishJob on this before applying each ObjectInfo while a text box is
     * shown.
     *
     * Its listener, when set, gets the text box's old and new height after each ACTION_UP on the
     * box.
     */
    private TextJobFinisher resizeHandler;
    private ImageButton kidsDeleteButton;
    /**
     * Upper limit for the editor's height; content taller than this is grown, shifted up or
     * reverted in afterTextChanged.
     *
     * Vertical room from the text box's top to the screen height in scene units, computed by
     * fitTextBoxToRect and used as the limit in getMaxTextSize.
     *
     * The text Max Height
     */
    private float maxTextHeight;
    /**
     * Snapshot of the editor text taken before an edit, used to restore it on overflow; it is
     * reset to null once each edit is handled.
     *
     * Holds a copy of the editor text only while a formatting method rewrites the spans; it is set
     * back to null once setText has run.
     *
     * Copy of the text a box was created with, taken before the editor's own text is set.
     */
    private Editable editableText;
    /**
     * Created only by getTextSettingInfo. Both text setters copy into this instance and do nothing
     * while it is null.
     *
     * Pending text settings (color, size, type, font, alignment), created lazily by
     * setTextAlignment and read by the getters below, which fall back to defaults while it is
     * null.
     *
     * The textSettingInfo
     *
     * Text settings whose color the dropper reads in refreshDropperView and overwrites in
     * setModeColor when the working mode is 4.
     */
    TextSettingInfo textSettingInfo;
    /**
     * Holds the last raw X coordinate of a dropper drag, not a zoom value; dragTouchListener reads
     * and updates it.
     */
    float currentZoom;
    /**
     * Mode restored by the selection toolbar once no sprite remains selected; it starts at 1.
     *
     * Mode to return to when selection mode 3 ends; it is recorded on entering mode 3 or when an
     * image is inserted with selection.
     *
     * Mode to return to after a selection; drawTextObject and drawGroupObject overwrite it only
     * when the current mode is not 3.
     *
     * Mode to return to when fill mode ends or a single-select deletion leaves select mode; it
     * starts at 1, the pen mode.
     *
     * Mode that readyToFileLoad returns to when the canvas is in mode 3.
     *
     * Mode that refreshDropperView and setModeColor substitute whenever the current mode is 3.
     *
     * Mode restored once a selection ends; it is saved before switching into select mode (3).
     *
     * The mode to return to after mode 3 is left. It starts at 1 and is saved by
     * drawFillColorObject before it switches modes.
     *
     * Set by the long-press handler to the mode (1, 2 or 7) that was active before it switches the
     * context to mode 3.
     */
    int previousMode = PEN_MODE;
    /**
     * Flag for moving
     */
    boolean isMoving = false;
    boolean dropperActive = false;
    /**
     * True once a multi-finger gesture has changed the view, so the end of the gesture is reported
     * only when something changed.
     *
     * True after a non-scrolling pan or zoom; cleared by scrolling pan or zoom and when hover
     * scrolling ends.
     */
    private boolean isDirty = false;
    /**
     * Editor content height measured just before the latest edit, compared with the post-edit
     * height in afterTextChanged.
     */
    private int heightBeforeEdit = 0;
    /**
     * The creating text box.
     */
    private boolean creatingTextBox = false;
    /**
     * Caret position captured before a text edit and restored after a revert; -1 means none is
     * pending.
     *
     * While this is -1, the text formatting methods skip restoring the caller's selection and
     * instead write the previous attribute back into textSettingInfo and put the caret at the
     * end.
     */
    private int savedCaretPosition = -1;
    private boolean dropperEnabled = true;
    private boolean isHoverScrolling = false;
    private boolean isRotatable = false;
    /**
     * When true, the next applyText* call also pushes its value through the second helper and then
     * clears the flag, so only one property is pushed per call. The setting view raises it
     * (setSelectionDirty) before each text change, which so reaches the open text box or the
     * selected text.
     */
    private boolean selectionDirty = false;
    /**
     * Set to true only between setLayoutParams and setText in the TextInfo-based createTextBox,
     * and only when this view is shorter than the box. Only code that runs during that setText
     * call can see it as true.
     */
    private boolean isFixedHeight = false;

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
            savedCaretPosition = textEditor.getSelectionEnd();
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
            heightBeforeEdit = mlayout.getHeight();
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
                if (textSettingInfo != null) {
                    selectedTypeOffset = textSettingInfo.getTextSize();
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
                        if (!FontSpan.typefaceCache.containsKey(modeContext.mSetting.getTextFont())) {
                            try {
                                Typeface font = Typeface.createFromFile(FontSpan.fontPaths.get(modeContext.mSetting.getTextFont()));
                                textEditor.setTypeface(font);
                            } catch (Exception e) {
                                Typeface tf = Typeface.SANS_SERIF;
                                textEditor.setTypeface(Typeface.create(tf, Typeface.NORMAL));
                            }
                        } else {
                            Typeface font = FontSpan.typefaceCache.get(modeContext.mSetting.getTextFont());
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
                if ((!selectionDirty && (height == heightBeforeEdit || creatingTextBox))) {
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
                            if (resizeHandler.currentSprite != null) {
                                resizeHandler.currentSprite.resize(resizeHandler.currentSprite.getCurrentWidth(), mlayout.getHeight());
                            }
                        } else if (lineBounds.bottom + draft < modeContext.mSetting.getReadOnlyCanvasRect().height()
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
                            if (LP.topMargin < modeContext.mSetting.getReadOnlyScreenRect().top) {
                                LP.topMargin = modeContext.mSetting.getReadOnlyScreenRect().top;
                                maxTextHeight = modeContext.mSetting.getScreenHeight();
                            } else {
                                PointF mOffset = modeContext.mStage.mapToScene(new PointF(0, LP.topMargin));
                                maxTextHeight = modeContext.mSetting.getScreenHeight() - mOffset.y;
                            }

                            LP.height = mlayout.getHeight() + draft;

                            if (getHeight() < LP.height) {
                                LP.height = getHeight();
                            }
                            LP.bottomMargin = getHeight()
                                    - (LP.topMargin + LP.height);

                            textEditor.setLayoutParams(LP);
                            if (resizeHandler.currentSprite != null) {
                                resizeHandler.currentSprite.resize(resizeHandler.currentSprite.getCurrentWidth(), mlayout.getHeight());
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
                                if (savedCaretPosition < 0 || savedCaretPosition > length) {
                                    savedCaretPosition = length;
                                }
                                textEditor.setSelection(savedCaretPosition);
                                // Reset to the none marker so a later revert does not reuse this
                                // caret.
                                savedCaretPosition = -1;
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
                            LP.bottomMargin = modeContext.mSetting.getCanvasRect().bottom - (LP.topMargin + LP.height);
                            textEditor.setLayoutParams(LP);
                            editableText = null;

                            if (resizeHandler.currentSprite != null) {
                                resizeHandler.currentSprite.resize(resizeHandler.currentSprite.getCurrentWidth(), mlayout.getHeight());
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
        public void onClick(View view) {

            // Both delete buttons go straight to deleteSelectedObject without consulting the
            // select mode.
            if (view.equals(deleteButton) || view.equals(kidsDeleteButton)) {
                deleteSelectedObject();
                return;
            }

            if (modeContext.getSelectMode() != null) {
                SelectMode mode = modeContext.getSelectMode();
                AbstractSprite sprite = mode.getSelectedSprite();

                boolean isAdjustableSprite = false;
                if (sprite != null) {
                    // The flag passed to the stage is true in compatible mode, or while the sprite
                    // count does not exceed the object limit.
                    if (modeContext.mSetting.isCompatibleMode()
                            || modeContext.mSetting.getObjectLimit() >= modeContext.mStage.spriteList.size())
                        isAdjustableSprite = true;

                    if (view.equals(mode.removeButton)
                            || view.equals(mode.removeItem)
                            || view.equals(mode.removeIcon)) {
                        // After a delete the select mode ends its job and rebuilds its selection
                        // from the stage.
                        modeContext.mStage.deleteSprite(sprite, isAdjustableSprite);
                        mode.onFinishJob(modeContext);
                        mode.refreshSelection(modeContext);
                    } else if (view.equals(mode.rotateLeftButton)) {
                        // The angle is read before rotateBy, so the stage receives both the
                        // previous and the new angle for all selected sprites.
                        int angleOld = sprite.angle;
                        LinkedList<AbstractSprite> v = mode.getSelectedSprites();
                        sprite.rotateBy(-90);
                        modeContext.mStage.rotateSprite(v, sprite.angle, angleOld, isAdjustableSprite);
                        mode.refreshSelection(modeContext);
                    } else if (view.equals(mode.rotateRightButton)) {
                        int angleOld = sprite.angle;
                        LinkedList<AbstractSprite> v = mode.getSelectedSprites();
                        sprite.rotateBy(90);
                        modeContext.mStage.rotateSprite(v, sprite.angle, angleOld, isAdjustableSprite);
                        mode.refreshSelection(modeContext);
                    } else if (view.equals(mode.playButton)) {
                        mode.onFinishJob(modeContext);
                        modeContext.mEventBusManager.post(modeContext.mEventBusManager.new onVideoObjectPlay(sprite.getObjectInfo(false)));
                    }

                    // Undo and redo availability is posted after every click that had a selected
                    // sprite, whichever button it was.
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));

                    // With nothing selected, the view goes back to previousMode unless
                    // multi-select is on; play always goes back.
                    if (modeContext.mStage.selectedSprite() == null
                            && (!getMultiSelectMode() || view.equals(mode.playButton))) {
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
                    hoverScrollActive = true;
                    isDirty = true;
                    CanvasView.this.invalidate();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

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

    /**
     * Exposed through the remove-long-press-stroke getter and setter.
     */
    private boolean isEnabled = true;
    /**
     * Exposed through the restore-enable getter and setter.
     */
    private boolean bindSettings = true;
    /**
     * Delay in milliseconds before the hover scroll message is delivered.
     */
    private long hoverScrollDelay = 300;
    /**
     * Bitmask of the edges under the hovering pen, laid out as described in onHoverEvent.
     */
    private int hoverDirection = 0;
    private int hoverScrollOffset = 0;
    /**
     * Returned by getScrollEdgeOnHover.
     */
    private boolean hoverScrollEdgeEnabled = true;
    /**
     * Gates setEdgeOffset; while false, edge offsets are ignored entirely.
     */
    private boolean edgeOffsetEnabled = false;

    /**
     * Hover scroll step before zoom scaling: each update moves the view by this value times the
     * current scale, so 10 at scale 2 scrolls 20 pixels.
     */
    private float dragThreshold = 10f;

    /**
     * Holds the same Matrix object last passed to applyScaleMatrix.
     */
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
    /**
     * The context.
     *
     * Passed to each FontSpan that applyTextInfo builds.
     */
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
    }

    /*
     * Hosts a drawing canvas in an Android view. It builds a ModeContext with pen, text and filling
     * settings and tears it down again, saving and restoring the drawing as the view is detached and
     * re-attached. It keeps the zoom matched to the view size through layout and orientation changes.
     * onAttachedToWindow runs initialize, then setupCanvas, then deserializeContext, but only when
     * isHandleVisible is set. onSizeChanged builds canvasRect once and calls setupCanvas, and onLayout
     * sizes the canvas and sets the reference bounds and zoom. handleScrollbarTouch turns touches on
     * the bottom and right edge strips into translation changes on the shared ZoomPanController.
     */

    private static int[] switchTable;
    /**
     * Target of the one-time copy from textSettingInfo performed when a selected text sprite is
     * first formatted.
     *
     * The textsetting info.
     */
    private TextSettingInfo savedTextSettingInfo;
    /**
     * Performs zoom and pan; while it is null, zoomTo and panTo do nothing and getScale returns 0.
     */
    private ZoomPanController zoomController;
    private LongPressHandler eventHandler;
    private int countValue;
    /**
     * Created only by getPenSettingInfo. setPenSettingInfo and setPenSettingViewInfo copy values
     * into this instance instead of replacing it, so they return without effect until it exists.
     *
     * Its pen type decides which mode drawStrokePoint switches to when a point arrives in mode 7.
     *
     * current pen setting
     */
    PenSettingInfo penSettingInfo;
    private Drawable horizontalScrollDrawable;
    private Drawable horizontalScrollbar;
    private Drawable horizontalScrollPressedDrawable;
    private Drawable iconDrawable4;
    /**
     * Horizontal scroll bar image, loaded on first draw; the vertical one is held in
     * activeScrollPressedDrawable.
     */
    private Drawable activeScrollDrawable;
    private Drawable activeScrollPressedDrawable;
    OnLongPressListener onLongPressListener;
    OnOrientationChangedListener onOrientationChangedListener;
    /**
     * When true, updateZoomForSize returns before changing the zoom, so rotations and resizes keep
     * the current scale.
     */
    private boolean fixedZoom = false;
    /**
     * Defers drawing the background theme until the first createCanvasView has set up the canvas.
     */
    private boolean backgroundPending = false;
    int stateValue = 1;
    /**
     * Reference size taken at the first layout. It is stored here when the view was portrait at
     * that time; updateZoomForSize reads this rect whenever initialPortrait is true.
     *
     * createCanvasView replaces landscapeBounds with the full view size when isPortrait() returns
     * true, and portraitBounds when it returns false.
     *
     * setZoomFitToView divides the view size by landscapeBounds when isInitialized is true, and by
     * portraitBounds otherwise.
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
     * False makes every createCanvasView resize the canvas to the view and fire the finish
     * listeners; true keeps the canvas and only re-zooms on orientation change.
     */
    private boolean customCanvasSize = false;
    /**
     * Ensures initTextBox runs only on the first switch to mode 4.
     *
     * Ensures initTextBox runs only on the first call to setTextAlignment or applyFontFamily.
     *
     * Once true, createTextBox no longer calls initTextBox; getTextBoxPosition can still call
     * initTextBox directly without setting this flag.
     *
     * Set once initTextBox has run, so later drawTextObject calls skip it.
     *
     * False until the first setTextBoxDefaultSize builds the text box; later calls only resize it.
     *
     * Set after the first initTextBox call so the text box is built only once, on the first
     * predictive-text change.
     */
    private boolean attachPending = false;
    /**
     * Set together with pendingWidth and pendingHeight; the next changed layout uses that size for
     * setCanvasSize instead of the view size, and clears the flag.
     *
     * Together with pendingWidth and pendingHeight, records a canvas size that was set while no
     * zoom controller existed.
     *
     * When hasPendingSize is set, the next uncustomized createCanvasView uses pendingWidth and
     * pendingHeight once instead of the view size, then clears the flag.
     */
    private boolean hasPendingSize = false;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    /**
     * Used as both the minimum and the initial zoom on layout once isDrawingStarted is true;
     * otherwise 1.0 is used.
     *
     * Used as both minimum and target zoom by setZoomFitToView once isDrawingStarted is true.
     */
    private float defaultMinZoom = 1.0f;
    /**
     * When true, setZoomFitToView uses defaultMinZoom instead of the fitted value.
     */
    private boolean isDrawingStarted = false;
    private boolean audoSave = true;
    private boolean isMenuOpen = false;
    /**
     * One-shot zoom consumed by updateZoomForSize on the next resize, then reset to 1.0 so later
     * resizes fall back to the computed minimum.
     *
     * Only stored here; defaults to 1.
     */
    private float pendingZoom = 1.0f;

    @Override
    protected void onDetachedFromWindow() {
        // Cache files are removed first, whatever the free space turns out to be.
        modeContext.mSetting.removeCacheFiles();
        StatFs stat = new StatFs("/mnt/sdcard");
        long nAvailBlock = stat.getAvailableBlocks();
        long nBlockSize = stat.getBlockSize();
        // free space on external storage in MB
        long availableMemory = nAvailBlock * nBlockSize / 1024 / 1024;
        if (availableMemory > 30 && autoSave) {
            // Saving needs both more than 30 MB free and autoSave; with less space the drawing is
            // disposed without being saved.
            this.serializeContext();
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
        // super.onAttachedToWindow runs on every attach.
        if (isHandleVisible) {
            // The new context keeps the history listener and tells this view its events.
            OnHistoryChangeListener historyListener = modeContext.mHistoryChangeListener;
            this.initialize();
            modeContext.mHistoryChangeListener = historyListener;
            this.setupCanvas();
            attachEventBus();
            if (autoSave) {
                deserializeContext();
            }
            // Posting the current undo and redo availability lets listeners refresh their buttons
            // after a restore has changed the history.
            if (modeContext != null) {
                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
                        modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
            }
            // Cleared so a repeated attach does not rebuild the context twice.
            isHandleVisible = false;
            attachPending = false;
        }
        super.onAttachedToWindow();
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
            modeContext.mSetting.setTextZoomRotateMode(false);
        } else if (androidVersion.startsWith("3")) {
            eraserMask = 1 << 26;
            memoryReserve = 1 << 25;
            applyTransform = true;
            modeContext.mSetting.setTextZoomRotateMode(true);
        } else if (androidVersion.startsWith("4")) {
            eraserMask = 1 << 2;
            memoryReserve = 1 << 1;
            applyTransform = true;
            modeContext.mSetting.setTextZoomRotateMode(true);
        }

    }

    private void initialize() {
        // Cleared so the next onSizeChanged with a new size rebuilds canvasRect-dependent state
        // through setupCanvas.
        canvasCreated = false;
        // The view's hash code serves as the canvas id handed to the setting object.
        lastTouchAction = this.hashCode();

        modeContext = new ModeContext(this);
        modeContext.mSetting.setCanvasId(lastTouchAction);
        drawingAreaManager = new DrawingAreaManager();
        // Pen Setting Information Initialize
        penSettingInfo = new PenSettingInfo(getContext());
        if (penSettingInfo != null) {
            penSettingInfo.setModeContext(modeContext);
        }

        // Text Setting Information Initialize
        textSettingInfo = new TextSettingInfo(getContext());
        // A second TextSettingInfo that, unlike textSettingInfo, is never bound to modeContext
        // here.
        savedTextSettingInfo = new TextSettingInfo(getContext());
        if (textSettingInfo != null) {
            textSettingInfo.setModeContext(modeContext);
        }
        // Filling Setting Information Initialize
        fillingSettingInfo = new FillingSettingInfo(getContext());
        if (fillingSettingInfo != null) {
            fillingSettingInfo.setModeContext(modeContext);
        }
        eventHandler = new LongPressHandler();
        // The listener returns false, so long clicks are reported as not consumed.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Must run after modeContext exists, because it writes the text zoom-rotate mode into
        // modeContext.mSetting.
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
            modeContext.changeCanvasSize(canvasRect);
            modeContext.changeScreenSize(canvasRect);
        } catch (OutOfMemoryError ex) {
            // On out-of-memory an event is posted and the method stops. canvasBounds,
            // zoomController and resizeHandler then keep whatever values they had before.
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OutOfMemoryEvent());
            return;
        }
        canvasBounds = new RectF(modeContext.mSetting.getReadOnlyCanvasRect());
        // Zoom and Canvas Initialize
        modeContext.setZoom(1.0f);
        modeContext.setPanning(0f, 0f);
        modeContext.onActivate(true);
        zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
        if (zoomController != null) {
            zoomController.setContext(modeContext);
            // The controller copies isMenuOpen and the parent view here, at creation; later
            // changes to isMenuOpen are not passed on by this method.
            zoomController.forwardTouch = (isMenuOpen);
            zoomController.forwardedView = (View) (getParent());
            zoomController.setZoomEnabled(zoomEnabled);
        }
        modeContext.drawBackgroundTheme();
        resizeHandler = modeContext.getTextMode();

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
            if (modeContext != null && modeContext.mMode != null)
            {
                modeContext.mMode.onFinishJob(modeContext);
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
                if (modeContext != null && modeContext.getMode() == TEXT_MODE)
                    hideImm();
            }

            // The controller gets the bounds reduced by the padding on each side.
            if (zoomController != null)
                zoomController.onLayout(changed, left - getPaddingLeft(), top - getPaddingTop(),
                        right - getPaddingRight(), bottom - getPaddingBottom());
            if (modeContext != null) {
                Rect rc = new Rect(left, top, right, bottom);
                modeContext.onLayout(rc);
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
                if (modeContext != null && modeContext.mEventBusManager != null)
                    modeContext.mEventBusManager.initializeFinishEvent();
                if (hoverDelegate != null && hoverListener != null)
                    hoverDelegate.setHoverListener(hoverListener);
            } else {
                if (modeContext != null) {
                    if (wasLandscape != isPortrait()) {
                        // In mode 4 the zoom is recomputed only when applyTransform is true.
                        // Otherwise only the stored orientation flag is updated, so the text keeps
                        // its scale.
                        if (modeContext.getMode() == TEXT_MODE) {

                            if (applyTransform)
                                updateZoomForSize(right - left, bottom - top);
                            else
                                wasLandscape = isPortrait();
                        } else {
                            updateZoomForSize(right - left, bottom - top);
                            if (modeContext.getMode() == SELECT_MODE
                                    && modeContext.getSelectMode() != null) {
                                // Posted with a 100 ms delay, so the selection is refreshed after
                                // this layout pass and the zoom change are done.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        modeContext.getSelectMode().refreshSelection(modeContext);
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

                    if (modeContext.mEventBusManager != null)
                        modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnOrientationChanged(
                                isPortrait()));
                    modeContext.invalidate();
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
                    if (modeContext != null)
                        modeContext.drawBackgroundTheme();
                }
            }

        }

        super.onSizeChanged(w, h, oldw, oldh);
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
     *
     * Alpha used for the vertical (alphaMin) and horizontal (alphaMax) scroll bars when the zoomed
     * canvas exceeds the view; both start fully opaque.
     *
     * zoomTo and panBy raise either value back to 255 when it is 0.
     *
     * alphaMin and alphaMax are set to 255 by non-scrolling pan or zoom and to 0 by scrolling pan
     * or zoom.
     */
    private int alphaMin = 255;
    private int alphaMax = 255;

    /**
     * Used as the horizontal thumb rectangle; dirtyRect is used as the vertical one. With either
     * one null, no scrollbar touch is handled.
     */
    // X Scroll Bar
    private RectF clipRect = null;
    // Y Scroll Bar
    private RectF dirtyRect = null;

   
    /**
     * Time of the last horizontal scroll activity; lastReleaseTime holds the same for the vertical
     * bar.
     *
     * horizontalScrollTime and lastReleaseTime are both stamped with the current time by every
     * scrolling pan or zoom.
     */
    private long horizontalScrollTime = 0;

    private long lastReleaseTime = 0;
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
                if (getMode() == SELECT_MODE && modeContext.getSelectMode() != null) {
                    showSelectBox(modeContext.getSelectMode().getSelectRect());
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

                if (getMode() == SELECT_MODE && modeContext.getSelectMode() != null) {
                    showSelectBox(modeContext.getSelectMode().getSelectRect());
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
     *
     * Bit masks tested against the tool type or meta state of touch events: eraserMask switches to
     * mode 2, and memoryReserve selects tablet instead of hand input when all its bits are set.
     *
     * Meta-state bit set on synthesized events when addTouchEvent is given tool 2.
     *
     * Meta-state mask used when a saved stroke has meta_state 2; createStrokeSprite compares it
     * against memoryReserve to choose the input method.
     *
     * Used as the MotionEvent meta state for synthetic down events when onScreen is 2;
     * memoryReserve plays the same role when onScreen is 1.
     */
    private int eraserMask;
    /**
     * Meta-state bit set for tool 1; handleTouchEvent treats any event whose meta state contains
     * all of these bits as tablet input.
     *
     * Meta-state mask used when a saved stroke has meta_state 1; a computed mask that contains all
     * of its bits makes the replay use the tablet input method.
     */
    private int memoryReserve;
    /**
     * hover delegate
     *
     * Created lazily by setOnSelectedTextViewHoverListener; once present it receives hover
     * listeners instead of hoverListener.
     */
    private HoverListenerHolder hoverDelegate;
    /**
     * Raised by onDetachedFromWindow when enough storage is free; onAttachedToWindow rebuilds the
     * context only while it is true, then clears it.
     */
    boolean isHandleVisible = false;

    /**
     * Guards onSizeChanged so setupCanvas runs once after each initialize.
     *
     * Guards the one-time canvasRect creation and setupCanvas call.
     */
    private boolean canvasCreated;
    /**
     * Holds the isPortrait() result from the last orientation sync; layouts compare it with
     * isPortrait() to detect a rotation.
     *
     * isPortrait() value recorded at layout; a mismatch with the current value is treated as a
     * rotation.
     */
    private boolean wasLandscape;
    private int lastTouchAction;

    /**
     * When false, a rotation in mode 4 updates only the orientation flag and leaves the zoom
     * unchanged.
     *
     * When false, entering mode 4 forces zoom to 1.0, and leaving mode 4 recomputes zoom for the
     * current view size.
     *
     * When true, every createTextBox variant sets the editor's pivot and scales it by getScale().
     *
     * When false, selecting a text sprite resets zoom to 1, pins the minimum zoom at 1 and turns
     * zooming off.
     *
     * On an orientation change in mode 4 with a custom canvas size, true recomputes zoom; false
     * only records the new orientation.
     *
     * When true, popup placement follows the editor's scale, pivot and rotation; when false the
     * editor's layout margins are used as they stand.
     *
     * When false, a long press on a text sprite resets the minimum zoom and the zoom to 1 before
     * selecting it.
     */
    private boolean applyTransform = true;

	/*
	 * Renders a drawing stage inside a zoomable view and routes touch input between stroke drawing,
	 * pinch zoom, text boxes and a color dropper. onDraw draws the mode context through a
	 * ZoomPanController built on first draw, then overlays horizontal and vertical scroll bars sized
	 * from the zoom scale and translation. getBitmap waits for the drawing thread, then composites
	 * stage layers into a new bitmap. onTouchEvent filters events (ignore flags, scroll bar hits,
	 * downs outside the canvas, dropper mode), sends multi-finger gestures to the zoom controller
	 * after cancelling the stroke in progress, and passes the rest to the mode context; dispatchTouch
	 * repeats only the zoom part. Flags such as isDirty, longPressed and isHoverEnabled carry state
	 * between events of one gesture.
	 */

	/**
	 * Set true once the long-press handler has acted; while it is true the handler ignores further
	 * long-press messages.
	 */
	boolean longPressed = false;
	/**
	 * Position of the last ACTION_DOWN, used to tell a drag of more than 15 pixels from a
	 * stationary press.
	 */
	private int downX, downY;

	/**
	 * True while the dropper is on; selecting an object switches it off first.
	 *
	 * Set true when refreshDropperView leaves mode 3 for previousMode, and false when previousMode
	 * is 2 and the dropper is not shown.
	 */
	private boolean dropperMode = false;
	/**
	 * Set through setDrawable; nothing in this code reads it.
	 *
	 * Drawable Flag
	 */
	private boolean drawable = true;
	/**
	 * Set on ACTION_DOWN over a text box edge and cleared on ACTION_UP; while not NONE, moves
	 * resize the text editor instead of reaching the mode context.
	 */
	private ResizeHandle activeResizeHandle;
	/**
	 * Stroke width saved before the eraser toggle forces width 40, restored on the next ACTION_UP.
	 *
	 * Stroke width restored on the ACTION_UP that ends a hover session in handleTouchEvent, just
	 * before the mode is switched back to 1.
	 */
	private float savedStrokeWidth;
	private boolean isTextDragging;
	/**
	 * Makes the global text settings in textSettingInfo get copied into savedTextSettingInfo only on
	 * the first text sprite hit.
	 */
	private boolean textSettingApplied = false;
	private int hoverHeight;
	private boolean hoverFlag = false;
	OnDropperModeEnabledListener dropperModeEnabledListener;
	/**
	 * Checked and cleared on ACTION_UP in handleTouchEvent.
	 */
	private boolean isHoverEnabled = false;
	private boolean gestureEnded = false;
	/**
	 * Set by setScrollDrawing and cleared by setBaseScale.
	 */
	private boolean isVisibleOnScreen = true;
	private boolean isHighlighted = false;
	private boolean ignoreTouch = false;
	/**
	 * Guards stroke splitting so it happens once per over-long stroke and re-arms only when the
	 * stroke vector size drops back to 0.
	 */
	private boolean isSelected = false;
	private boolean ignoreMultiTouch = false;
	/**
	 * Set once parent interception is disabled on down or move, so later moves do not repeat the
	 * cancel sent to the parent; cleared on ACTION_UP.
	 */
	private boolean isDropperVisible = false;
	private boolean canvasBoundaryScroll = true;
	private boolean canvasInteractive = true;

	/**
	 * Renders the stage offscreen into a caller-supplied bitmap; the canvas size is set from the
	 * bitmap before drawing so the mode context fills it exactly, and the view then stays in
	 * offscreen mode.
	 */
	protected void onDraw(final Bitmap b) {
		if(modeContext==null || b==null)
			return;

		setCanvasSize(b.getWidth(), b.getHeight());

		changeModeTo(PEN_MODE);

		Canvas c = new Canvas(b);

		modeContext.onDraw(c);

		setOffscreenMode(true);
	}

	@Override
	public void onDraw(final Canvas _c) {
		if (modeContext == null)
			return;
		// Skips the whole frame, scroll bars included, while the mode context reports that no
		// screen update is wanted.
		if (!modeContext.isUpdateScreen())
			return;

		// Switches the stage to blocking mode the first time a hardware-accelerated canvas is seen
		// while applyTransform is set.
		if (!modeContext.mSetting.isBlockingMode() && applyTransform &&
				_c.isHardwareAccelerated()) {
			applyBlockingMode(true);
		}

		_c.save();
		// Stage content is drawn inside the padding; the scroll bars are drawn after restore, in
		// plain view coordinates.
		_c.translate(getPaddingLeft(), getPaddingTop());

		if (zoomController == null) {
			// Created on first draw, so touch handling that needs zoomController stays inactive
			// until the view has drawn once.
			zoomController = new ZoomPanController(getContext(), canvasRect, new Rect());
			zoomController.forwardTouch = isMenuOpen;
			zoomController.forwardedView = (View) getParent();
			if(zoomController == null) {
				_c.restore();
				return;
			}
		}

		if (modeContext == null) {
			_c.restore();
			throw new NullPointerException();
		}

		if (modeContext.mMode == null) {
			modeContext.mMode = new PenMode();
		}

		// Tells the current mode whether a pinch is in progress before it draws.
		modeContext.mMode.setAnimating(zoomController.isPinching());
		modeContext.onDraw(_c);
		drawGlows(_c);
		_c.restore();


		drawScrollBars(_c);	
		updateHoverScroll();
	}

	/**
	 * Each bar is 36 pixels thick along the bottom or right edge. Its length is the visible
	 * fraction of the zoomed canvas, shortened by the other bar's thickness when that bar shows,
	 * but never below the drawable's intrinsic size. Its offset is the scroll fraction times the
	 * free track length.
	 */
	private void drawScrollBars(final Canvas _c) {
		if(isVisibleOnScreen == false || modeContext == null)
			return;

		_c.save();
		Paint paintVertical = new Paint();
		Paint paintHorizontal = new Paint();

		paintVertical.setColor(Color.DKGRAY);
		paintHorizontal.setColor(Color.DKGRAY);

		// A bar is hidden (alpha 0) when the zoomed canvas fits in the view along that axis.
		if ((int) (canvasRect.height()*zoomController.getScale()) <= getHeight())
			paintVertical.setAlpha(0);
		else
			paintVertical.setAlpha(alphaMin);

		if ((int) (canvasRect.width()*zoomController.getScale()) <= getWidth())
			paintHorizontal.setAlpha(0);
		else
			paintHorizontal.setAlpha(alphaMax);

		final float canvasScale = zoomController.getScale();
		// get rect size and position
		int correctionY = (paintHorizontal.getAlpha() == 0? 0  : 36);
		int correctionX = (paintVertical.getAlpha()   == 0 ? 0  : 36);


		int realWidth_X = 0;

		if( canvasScale != 0 && activeScrollDrawable != null ) {
			// Example: view width 1000, vertical bar shown (correctionX 36), canvas width 2000 at
			// scale 1: length is 964*1000/2000 = 482 pixels.
			realWidth_X = Math.max(
					(int) ((getWidth() - correctionX) * getWidth() / (canvasRect.width() * canvasScale)) ,
					activeScrollDrawable.getIntrinsicWidth() );
		}

		clipRect = new RectF( 0, getHeight() - 36, realWidth_X, getHeight());

		float tx = -zoomController.getTranslateX();
		// Continuing the example with translateX -500: (1000-482-36)*500/(2000-1000) = 241; at
		// translateX -1000 the offset is 482 and the bar ends at 964, where the vertical bar
		// begins.
		int space = (int) ( (getWidth() - realWidth_X - correctionX) * tx / (zoomController.getScale() * canvasRect.width() - getWidth()) ) ;
		clipRect.offset(space, 0);

		// X Scroll Bar Adjust
		if( clipRect.width() % 2 != 0 )
			clipRect.right--;

		if( activeScrollDrawable != null ) {
			activeScrollDrawable.setAlpha(paintHorizontal.getAlpha());
			activeScrollDrawable.setBounds(
					(int) clipRect.left, (int) clipRect.top,
					(int) clipRect.right, (int) clipRect.bottom);
			if( Rect.intersects(activeScrollDrawable.getBounds(), _c.getClipBounds() ))
				activeScrollDrawable.draw(_c);	
		} else if( context != null ) {
			activeScrollDrawable = loadGlowDrawable( context, "/snote_scroll_h.9.png", 0);
			if( activeScrollDrawable != null ) {
				activeScrollDrawable.setAlpha(paintHorizontal.getAlpha());
				activeScrollDrawable.setBounds(
						(int) clipRect.left, (int) clipRect.top,
						(int) clipRect.right, (int) clipRect.bottom);
				if( Rect.intersects(activeScrollDrawable.getBounds(), _c.getClipBounds() ))
					activeScrollDrawable.draw(_c);	
			}
		}

		int realHeight_Y = 0;
		// Same sizing as the horizontal bar, using heights, the vertical bar image and
		// correctionY.
		if( canvasScale != 0 && activeScrollPressedDrawable != null )
			realHeight_Y = Math.max(
					(int) ((getHeight() - correctionY) * getHeight() / (canvasRect.height() * canvasScale)),
					activeScrollPressedDrawable.getIntrinsicHeight());

		dirtyRect = new RectF(getWidth() - 36, 0, getWidth(), realHeight_Y );

		float ty = -zoomController.getTranslateY();
		int vspace = (int) ( (getHeight() - realHeight_Y - correctionY) * ty / (zoomController.getScale() * canvasRect.height() - getHeight()) ) ;
		dirtyRect.offset(0, vspace);

		// Y Scroll Bar Adjust
		if( dirtyRect.height() % 2 != 0 )
			dirtyRect.bottom--;

		if( activeScrollPressedDrawable != null ) {
			activeScrollPressedDrawable.setAlpha(paintVertical.getAlpha());
			activeScrollPressedDrawable.setBounds ((int) dirtyRect.left, (int) dirtyRect.top,(int) dirtyRect.right, (int) dirtyRect.bottom);
			if( Rect.intersects(activeScrollPressedDrawable.getBounds(), _c.getClipBounds()) )
				activeScrollPressedDrawable.draw(_c);
		} else if( context != null ) {
			activeScrollPressedDrawable = loadGlowDrawable( context, "/snote_scroll_v.9.png", 0);
			if( activeScrollPressedDrawable != null ) {
				activeScrollPressedDrawable.setAlpha(paintVertical.getAlpha());
				activeScrollPressedDrawable.setBounds ((int) dirtyRect.left, (int) dirtyRect.top,(int) dirtyRect.right, (int) dirtyRect.bottom);
				if( Rect.intersects(activeScrollPressedDrawable.getBounds(), _c.getClipBounds()) )
					activeScrollPressedDrawable.draw(_c);
			}
		}
		_c.restore();
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of layer 0 holding the stage, with the background
	 * underneath unless only the foreground is asked for; returns null when allocation runs out of
	 * memory or the mode context is not ready.
	 */
	public Bitmap getBitmap( final boolean bOnlyIncludeForegroud ) {
		Bitmap bitmap = null;
		if (modeContext != null && modeContext.mStage != null && modeContext.mSetting != null) {
			if (modeContext.mThreadGroup != null) {
				// wait until the drawing thread has finished its pending work
				while (modeContext.mThreadGroup.drawThread.isBusy()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						DebugLog.log("CanvasView getBitmap(boolean) InterruptedException");
					}
				}
			}
			try {
				Bitmap temp = modeContext.mStage.getLayerBitmap(0);
				if (temp != null) {
					bitmap = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
				} else {
					return null;
				}
				Canvas canvas = new Canvas(bitmap);
				if (modeContext.mThreadGroup != null) {
					// The render thread is paused while layers are read and re-rendered, and
					// restarted after compositing.
					modeContext.mThreadGroup.renderThread.setRunning(false);
				}

				if (bOnlyIncludeForegroud == false) {
					canvas.drawBitmap(getBackgroundImage(), 0, 0, null);
				}

				LinkedList<AbstractSprite> sprites = modeContext.mStage.getSprites();
				ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
				AbstractSprite selectedSprite = null;

				if ( modeContext.mSetting.isCompatibleMode() )
				{
					// A selected sprite is made visible and all sprites are re-rendered so the
					// selection appears in the copy; afterwards the sprites are rendered again
					// with the selected sprite passed in.
					if ( selectedSprites.size() != 0 ) {
						selectedSprite = selectedSprites.get(0);
						selectedSprite.setVisible(true);
						modeContext.mStage.renderAllSprites( null );
					}

					// In compatible mode the output stacks layer 2 under layer 0.
					canvas.drawBitmap( modeContext.mStage.getLayerBitmap(2), 0, 0, null );
					canvas.drawBitmap( modeContext.mStage.getLayerBitmap(0), 0, 0, null );

					if ( selectedSprites.size() != 0 ) {
						modeContext.mStage.renderAllSprites( selectedSprite );
					}
				}
				else 
				{
					if ( selectedSprites.size() != 0 ) {
						selectedSprite = selectedSprites.get(0);
						selectedSprite.setVisible(true);
						// Outside compatible mode layer 0 is cleared and every sprite redrawn into
						// it before copying, then redrawn again with the selected sprite passed
						// in.
						modeContext.mStage.clearLayer( 0 );					
						modeContext.mStage.drawSprites(0, sprites );
					}

					Bitmap temp2 = modeContext.mStage.getLayerBitmap(0);
					canvas.drawBitmap( temp2, 0, 0, null );

					if ( selectedSprites.size() != 0 ) {
						modeContext.mStage.clearLayer( 0 );
						modeContext.mStage.drawSprites(0, sprites, selectedSprite );
					}
				}

				if (modeContext.mThreadGroup != null) {
					modeContext.mThreadGroup.renderThread.setRunning(true);
				}
			} catch(OutOfMemoryError ex) {
				notifyOutOfMemory();
				BitmapUtils.recycleBitmap( bitmap );
				if (modeContext.mThreadGroup != null) {
					modeContext.mThreadGroup.renderThread.setRunning(true);
				}
				return null;
			}
		}
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false; 
		// Returning false lets the event go to other views; a missing mode context or setting
		// still consumes the event.
		if (ignoreTouch) {
			return false;
		}

		if (modeContext == null) {
			return true;
		}	
		if (modeContext.mSetting == null) {
			return true;
		}	

		if (canvasInteractive && canvasBoundaryScroll && handleScrollbarTouch(event)) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final PointF point = new PointF(event.getX(), event.getY());
			final PointF target = modeContext.mStage.mapToScene(point);
			// A down outside the canvas in scene coordinates returns false, so the platform sends
			// no more events of that gesture to this view.
			if(canvasRect.contains((int)target.x, (int)target.y) == false) {
				return false;
			}
		}
		if(ignoreMultiTouch==true && event.getPointerCount()>1)
			return true;

		// In dropper mode single-finger downs and moves only move the dropper; a release or a
		// second finger goes to dispatchTouch, which handles only zoom and pan.
		if(dropperMode == true && drawable == true && modeContext.getMode() != SELECT_MODE) {
			if(event.getPointerCount()>1 || event.getAction()==MotionEvent.ACTION_UP) {
				if(dropperView!=null)
					dropperView.invalidate();
				return dispatchTouch(event);
			} else {
				updateDropperView(event, modeContext, canvasRect);
				return true;
			}
		}

		final int action = event.getAction();
		if(isHighlighted) {
			if (isTextDragging) {
				if (zoomController != null) {
					result = zoomController.onTouch(this, event);
				}else{
					result = true;
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext.getMode() != SELECT_MODE)) {
				longPressed = true;
				isDirty = true;
				// When a second finger lands, the mode context gets a copy of the event marked
				// ACTION_CANCEL so the stroke begun by the first finger is dropped before zooming
				// starts.
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					modeContext.onTouchEvent(e);
					e.recycle();
				}
				result = zoomController.onTouch(this, event);
			} else {
				if(action==MotionEvent.ACTION_DOWN) {
					final ViewParent parent = getParent();
					if(parent != null && parent instanceof ViewGroup) {
						// Stops the parent from stealing the gesture and sends it a synthetic
						// cancel so any gesture it had started is reset.
						parent.requestDisallowInterceptTouchEvent(true);
						setParentInterceptDisabled(true);
						final MotionEvent e = MotionEvent.obtain(0, 0,MotionEvent.ACTION_CANCEL, 0, 0, 0);
						((ViewGroup) parent).onTouchEvent(e);
						e.recycle();
					}
				} else if(zoomController != null && action == MotionEvent.ACTION_UP) {
					gestureEnded = true;
					if (zoomController != null) {
						zoomController.onTouch(this, event);
					}
					// Listeners hear of a matrix change end only when a multi-finger gesture
					// actually moved the view.
					if (isDirty && matrixChangeListener != null) {
						matrixChangeListener.onMatrixChangeEnd();
					}
					isDirty = false;
				}
				result = true;
			}
		} else {
			if(action==MotionEvent.ACTION_DOWN) {
				final ViewParent parent = getParent();
				if(parent != null && parent instanceof ViewGroup) {
					parent.requestDisallowInterceptTouchEvent(true);
					setParentInterceptDisabled(true);
					isDropperVisible = true;
					final MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
					((ViewGroup) parent).onTouchEvent(e);
					e.recycle();					
				}
				messageHandler.removeMessages(1);
				// Message 1 fires 300 ms after the tap timeout unless a second finger arrives
				// first and removes it.
				messageHandler.sendEmptyMessageAtTime(1, event.getDownTime() + TAP_TIMEOUT + 300);
			} else if(!isDropperVisible && action == MotionEvent.ACTION_MOVE){
				ViewParent parent = getParent();
				if(parent != null && parent instanceof ViewGroup) {
					parent.requestDisallowInterceptTouchEvent(true);
					setParentInterceptDisabled(true);
					isDropperVisible = true;
					final MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
					((ViewGroup) parent).onTouchEvent(e);
					e.recycle();
				}
			} else if(action == MotionEvent.ACTION_UP) {
				isRotatable = false;
				hoverFlag = true;
				final ViewParent parent = getParent();
				if(parent != null && parent instanceof ViewGroup) {
					parent.requestDisallowInterceptTouchEvent(false);
					isDropperVisible = false;
				}
			} else if(action == MotionEvent.ACTION_CANCEL) {
				isRotatable = false;
				hoverFlag = true;
			}
			if (isTextDragging) {
				if (zoomController != null) {
					result = zoomController.onTouch(this, event);
				}else{
					result = true;
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext.getMode() != SELECT_MODE && !isRotatable)) {
				messageHandler.removeMessages(1);
				longPressed = true;
				isDirty = true;
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					if (getDrawable()) {
						modeContext.onTouchEvent(e);
					}
					e.recycle();
				}
				result = zoomController.onTouch(this, event);
			} else {
				// Ending a zoom gesture posts OnMatrixChangeEnd on the event bus and redraws, only
				// when isDirty was set.
				if(zoomController != null && action == MotionEvent.ACTION_UP) {
					gestureEnded = true;
					if (zoomController != null) {
						zoomController.onTouch(this, event);
					}
					if (isDirty) {
						modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnMatrixChangeEnd());
						invalidate();
					}
					isDirty = false;
				}

				// With drawing disabled the event is consumed after zoom handling but never
				// reaches the mode context.
				if (drawable == false) {
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					longPressed = false;
				}

				// Resize of the text editor: its right and bottom edges are compared against the
				// touch position with a 30-pixel band to pick the handle.
				if (modeContext.getMode() == TEXT_MODE && isEventOutsideRect(event) == false && isShowTextBox()) {
					final int r = textEditor.getRight() - 1; 
					final int b = textEditor.getBottom() - 1;
					switch (action) { 
					case MotionEvent.ACTION_DOWN:
						boolean onRight = false;
						boolean onBottom = false;
						if (event.getX() > r-30 && event.getX() < r+30) {
							onRight = true;
						}
						if (event.getY() > b-30 && event.getY() < b+30) {
							onBottom = true;
						}
						if (onRight && onBottom) {
							activeResizeHandle = ResizeHandle.BOTTOM_RIGHT;
						} else if (onRight) {
							activeResizeHandle = ResizeHandle.RIGHT;
						} else if (onBottom) {
							activeResizeHandle = ResizeHandle.BOTTOM;
						} else {
							activeResizeHandle = ResizeHandle.NONE;
						}
						if(activeResizeHandle != ResizeHandle.NONE) {
							textEditor.cancelLongPress();
							return true;
						}
						break;
					case MotionEvent.ACTION_UP:
						activeResizeHandle = ResizeHandle.NONE;
						textEditor.setLongClickable(true);
						break;
					case MotionEvent.ACTION_MOVE:
						if(activeResizeHandle != ResizeHandle.NONE) {
							final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();
							// Here rect.right and rect.bottom hold width and height, not edges;
							// the new size is applied only when fitTextBoxToRect accepts it, but
							// the layout params are set either way.
							final Rect rect = new Rect(p.leftMargin, p.topMargin, p.width, p.height);
							if (activeResizeHandle == ResizeHandle.RIGHT || activeResizeHandle == ResizeHandle.BOTTOM_RIGHT) {
								rect.right = (int) event.getX() - textEditor.getLeft();
							}
							if (activeResizeHandle == ResizeHandle.BOTTOM || activeResizeHandle == ResizeHandle.BOTTOM_RIGHT) {
								rect.bottom = (int) event.getY() - textEditor.getTop();
							}
							if (fitTextBoxToRect(rect, false)) {
								p.width = rect.right;
								p.height = rect.bottom;
							}
							textEditor.setLayoutParams(p);
							return true;
						}
						break;
					}
				}

				// Example: down at (100,100), move to (110,120): dy is 20, over 15, so longPressed
				// is set; downX and downY are recorded further below, on the down itself.
				if (event.getAction() == MotionEvent.ACTION_MOVE && modeContext.getMode() != SELECT_MODE &&
						(Math.abs((int)event.getX() - downX) > 15 || Math.abs((int)event.getY() - downY) > 15)) {
					longPressed = true;
				}

				// Toggle pen mode and eraser mode using Hover Pen.
				if(Build.VERSION.RELEASE.startsWith("4")){
					// The eraser bit on a pen in mode 1 or 7 switches to mode 2 with width 40 once
					// per gesture; ACTION_UP restores the saved width and always returns to mode
					// 1.
					if((modeContext.getMode() == PEN_MODE || modeContext.getMode() == 7) &&
							(event.getToolType(0) & eraserMask) != 0
							&& isHoverEnabled == false) {
						changeModeTo(ERASER_MODE);
						savedStrokeWidth = modeContext.mSetting.getStrokeWidth();
						modeContext.mSetting.setStrokeWidth(40);
						isHoverEnabled = true;
					}

					if((event.getToolType(0) & memoryReserve) == memoryReserve) {
						modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
					} else {
						modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
					}
				}
				else
				{
					if((modeContext.getMode() == PEN_MODE || modeContext.getMode() == 7) &&
							(event.getMetaState() & eraserMask) != 0
							&& isHoverEnabled == false) {
						changeModeTo(ERASER_MODE);
						savedStrokeWidth = modeContext.mSetting.getStrokeWidth();
						modeContext.mSetting.setStrokeWidth(40);
						isHoverEnabled = true;
					}

					if((event.getMetaState() & memoryReserve) == memoryReserve) {
						modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
					} else {
						modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
					}
				}

				// A down in mode 4 hit-tests text sprites only in compatible mode or while the
				// text sprite count is below the limit.
				if(modeContext.getMode() == TEXT_MODE && event.getAction() == MotionEvent.ACTION_DOWN &&
						( modeContext.mSetting.isCompatibleMode() == true || modeContext.mSetting.getTextSpriteLimit() > modeContext.mStage.textSprites.size() )) {

					final PointF point = new PointF(event.getX(), event.getY());
					final PointF target = modeContext.mStage.mapToScene(point);
					final AbstractSprite sprite = modeContext.mStage.getHittedSprite(new Class[]{TextSprite.class}, target);

					if (sprite != null && (sprite instanceof TextSprite)) {
						final TextSprite bullet = (TextSprite) sprite;
						previousMode = modeContext.getMode();

						// The current job is finished before selecting, so the hit text sprite is
						// selected in mode 3 and listeners are told of the mode change.
						modeContext.onFinishJob();
						modeContext.getSelectMode().selectSprite(modeContext, sprite);

						modeContext.changeModeTo(SELECT_MODE);
						modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));

						if(textSettingApplied==false && settingView != null && textSettingInfo!=null) {
							// push global text setting info to UI
							savedTextSettingInfo.setTextColor(textSettingInfo.getTextColor());
							savedTextSettingInfo.setTextSize(textSettingInfo.getTextSize());
							savedTextSettingInfo.setTextType(textSettingInfo.getTextType());
							savedTextSettingInfo.setTextFont(textSettingInfo.getTextFont());
							savedTextSettingInfo.setTextAlignment(textSettingInfo.getTextAlignment());
							this.textSettingApplied=true;
						}

						// push local bullet setting info to UI
						final TextInfo r = ((TextInfo)(bullet.getObjectInfo(true)));
						final TextSettingInfo tsi = new TextSettingInfo();
						tsi.setTextColor(r.color);
						tsi.setTextSize(r.size);
						tsi.setTextType(r.textStyle);
						tsi.setTextFont(r.textFont);
						tsi.setTextAlignment(r.alignment);
						setTextSettingViewInfo(tsi);
						modeContext.onTouchEvent(event);		

						modeContext.mSetting.setIsTextSelected(true);
					} else {
						modeContext.onTouchEvent(event);		
					}
				} else {
					modeContext.onTouchEvent(event);		
				}

				// For pen type 3 in mode 1 (the mode is cast to PenMode), a stroke longer than the
				// allowed vector size is split: a synthetic up at the current point commits it and
				// a synthetic down starts a new stroke there.
				if (modeContext.getMode() == PEN_MODE && getPenSettingInfo().getPenType() == 3 && action == MotionEvent.ACTION_MOVE) {
					final int size = ((PenMode)modeContext.mMode).getStrokeVectorSize();
					// split an overly long brush stroke by ending it and starting a new one
					if (size > modeContext.mSetting.getMaxStrokeVectorSize() && isSelected == false) {
						isSelected = true;
						MotionEvent dummyUp = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
						modeContext.onTouchEvent(dummyUp);
						dummyUp.recycle();
						MotionEvent dummyDown = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
						modeContext.onTouchEvent(dummyDown);
						dummyDown.recycle();

					}
					if (size == 0) {
						isSelected = false;
					}
				}

				// Every event reposts message 2 with the current position, but its time is fixed
				// from the down time; with a tap timeout of 100 ms and long press timeout of 500
				// ms it fires 600 ms after the down unless ACTION_UP removes it.
				eventHandler.removeMessages(2);
				final Message firstMsg = Message.obtain(eventHandler, 2);
				Bundle data = new Bundle();
				data.putFloat("pos_x", event.getX());
				data.putFloat("pos_y", event.getY());
				firstMsg.setData(data);

				if (action == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					downY = (int) event.getY();
				}
				eventHandler.sendMessageAtTime(firstMsg, event.getDownTime() + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					eventHandler.removeMessages(2);
				}
				if( action == MotionEvent.ACTION_UP && isHoverEnabled ) {
					isHoverEnabled = false;
					modeContext.mSetting.setStrokeWidth(savedStrokeWidth);
					changeModeTo(PEN_MODE);
				}
				result = true;
			}
		} //isHighlighted

		return result;
	}

	/**
	 * Handles only the zoom and pan part of onTouchEvent for dropper mode and returns true unless
	 * the zoom controller says otherwise. Unlike onTouchEvent, ending a gesture clears isDirty
	 * without notifying listeners or the event bus.
	 */
	private boolean dispatchTouch(final MotionEvent event) {
		boolean result = true;
		final int action = event.getAction();
		if(isHighlighted) {
			if (isTextDragging) {
				if (zoomController != null) {
					result = zoomController.onTouch(this, event);
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext.getMode() != SELECT_MODE)) {
				longPressed = true;
				isDirty = true;
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					modeContext.onTouchEvent(e);
					e.recycle();
				}
				result = zoomController.onTouch(this, event);
			} else if(zoomController != null && action == MotionEvent.ACTION_UP) {
				gestureEnded = true;
				this.isDirty = false;
				if (zoomController != null) {
					zoomController.onTouch(this, event);
				}
			}
		} else {
			if (isTextDragging) {
				if (zoomController != null) {
					result = zoomController.onTouch(this, event);
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext.getMode() != SELECT_MODE && !isRotatable)) {
				messageHandler.removeMessages(1);
				longPressed = true;
				isDirty = true;
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					modeContext.onTouchEvent(e);
					e.recycle();
				}
				result = zoomController.onTouch(this, event);
			} else {
				if(zoomController != null && action == MotionEvent.ACTION_UP) {
					gestureEnded = true;
					this.isDirty = false;
					if (zoomController != null) {
						zoomController.onTouch(this, event);
					}
				}
			}
		}
		return result;
	}

	/*
	 * Hosts a drawing canvas on top of a shared ModeContext, which holds the stage, settings, threads
	 * and event bus. The view loads a Bitmap or PNG bytes into the stage's base bitmap and first
	 * layer, exports the canvas as PNG bytes, switches between numbered input modes, deletes or
	 * rotates selected sprites and forwards undo and redo. Most operations first pause the draw thread
	 * or poll the worker thread until it is idle, then change the stage. Afterwards they post events
	 * on the context's event bus so listeners hear about history, mode, object or matrix changes.
	 * setSettingView creates or reattaches the pen and text setting objects, and the update methods
	 * then copy their values into the context's settings.
	 */

	PenSettingsStore settingProvider;

	/**
	 * backgroundColor is the last color painted by setBackgroundColor. backgroundColorDirty is set
	 * whenever an image or template replaces the background, so the same color is painted again:
	 * paint red, set an image, then red again, and the dirty flag forces the repaint even though
	 * the colors match.
	 */
	private Drawable backgroundDrawable;
	/**
	 * Swatch view that displays the dropper color.
	 */
	private View dropperColorView;
	
	/**
	 * Set when entering mode 4 disables zoom; any later mode change sees it, turns zoom back on
	 * once and clears it.
	 *
	 * Set true by the long-press handler when it turns zoom off for text editing, so callers can
	 * tell zoom was disabled there.
	 */
	private boolean isEditing = false;
	/**
	 * Gates zoomTo only; panBy does not check it.
	 *
	 * Cleared by setMatrix, so later zoomTo calls are ignored until setZoomEnable(true) is called.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Pen type saved while leaving mode 1 for another mode; the switch to the eraser skips pen
	 * type 4.
	 *
	 * Previous Pen Type
	 */
	int lastPenType = 0;
	private int backgroundColor = 0;
	
	/**
	 * Preferred parent for the dropper panel; when null, the panel is attached to settingView's
	 * parent instead.
	 */
	// parent of the dropper setting view
	private ViewGroup dropperParent = null;

	private int handleSize = 10;
	private boolean textSizeSet = false;

	boolean flagG = false;
	/**
	 * Flag for whether fill color is drawn.
	 */
	boolean fillColorMode = false;
	
	/**
	 * Base path used when loading the hover pointer images.
	 */
	String fontDirectory = "";
	/**
	 * Used as the content description of both delete buttons.
	 */
	private String deleteButtonText = "Delete";
	private String closeButtonText = "Close";
	private String dropperColorLabel = "DropperView Color";
	/**
	 * The listener invoked when the dropper color state is changed.
	 */
	OnDropperColorChangeListener dropperColorChangeListener = null;

	/**
	 * Created on the first stroke replay and reused afterwards; set() rewrites its action,
	 * position and pressure for each replayed point.
	 */
	PointerInput inputHandler;

	// Forwards hover events to a listener that can be replaced later.
	static class HoverListenerProxy {
		/**
		 * May be null, in which case the proxy returns false and the hover event is not consumed.
		 */
		public View.OnHoverListener listener;
		/**
		 * The proxy can be registered once; setListener then swaps the behaviour without
		 * registering again.
		 */
		public View.OnHoverListener proxy = new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				return HoverListenerProxy.this.listener != null ? HoverListenerProxy.this.listener.onHover(v, event) : false;
			}
		};

		public void setListener(View.OnHoverListener newListener) {
			listener = newListener;
		}
	}
	private Drawable bottomGlow = null;

	/**
	 * Returns early for a null bitmap, or for an immutable one when copyFlag is false. With
	 * copyFlag the pixels are drawn into a fresh bitmap of the same size and config, and only that
	 * copy is recycled at the end.
	 */
	public void setBitmap(Bitmap bm, boolean copyFlag) {
		if (bm == null || (!bm.isMutable() && copyFlag == false))
			return;

		if (copyFlag) {
			Bitmap bitmapCopy = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
			Canvas tempCanvas = new Canvas(bitmapCopy);
			tempCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
			bm = bitmapCopy;
		}

		// The draw thread is stopped while the stage is cleared and repainted, and restarted only
		// after both target bitmaps hold the new image.
		this.modeContext.mThreadGroup.drawThread.setRunning(false);
		// Selection mode is left first, returning to previousMode, because the stage's sprites are
		// about to be cleared.
		if (this.modeContext.getMode() == SELECT_MODE) {
			this.changeModeTo(this.previousMode);
		}

		this.modeContext.mStage.clearStage(false);
		// The base bitmap is created lazily at the canvas size from the settings, as ARGB_8888.
		if (this.modeContext.mStage.baseBitmap == null) {
			try {
				this.modeContext.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError exceptionOOM) {
				notifyOutOfMemory();
				BitmapUtils.recycleBitmap(this.modeContext.mStage.baseBitmap);
				this.modeContext.mStage.baseBitmap = null;
			}
		}

		// The image is drawn at 0,0 without scaling, so parts beyond the canvas size are cut off
		// at the right and bottom. Without a base bitmap only layer 0 takes it.
		Canvas tempCanvas = this.modeContext.mStage.baseBitmap == null ? null : new Canvas(this.modeContext.mStage.baseBitmap);
		if (tempCanvas != null)
			tempCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
		tempCanvas = this.modeContext.mStage.getLayerCanvas(0);
		if (tempCanvas != null) {
			tempCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
		}

		this.modeContext.mThreadGroup.drawThread.setRunning(true);
		// Listeners learn that all objects are gone, and the (false, false) history event reports
		// nothing to undo or redo.
		this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnObjectClearAll(true));
		this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
		this.modeContext.invalidate();
		if (copyFlag) {
			BitmapUtils.recycleBitmap(bm);
		}
	}

	/**
	 * Returns null only when there is no context; if getBitmap(false) yields null, the result is
	 * an empty array. PNG is lossless, so the quality value 0 has no effect.
	 */
	public byte[] getData() {
		byte[] result = null;
		if (this.modeContext == null)
			return result;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap cm = this.getBitmap(false);
		if (cm != null)
			cm.compress(Bitmap.CompressFormat.PNG, 0, stream);
		result = stream.toByteArray();
		return result;
	}

	/**
	 * Mirrors setBitmap for encoded image bytes, but does not leave selection mode or post
	 * OnObjectClearAll. Undecodable data returns before the draw thread is touched.
	 */
	public void setData(byte[] data) {
		if (data == null || this.modeContext == null) {
			return;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bm == null)
			return;

		this.modeContext.mThreadGroup.drawThread.setRunning(false);

		this.modeContext.mStage.clearStage(false);
		if (this.modeContext.mStage.baseBitmap == null) {
			try {
				this.modeContext.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext.mSetting.getCanvasWidth(), this.modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError exceptionOOM) {
				notifyOutOfMemory();
				BitmapUtils.recycleBitmap(this.modeContext.mStage.baseBitmap);
				this.modeContext.mStage.baseBitmap = null;
			}
		}

		Canvas cm = new Canvas(this.modeContext.mStage.baseBitmap);
		cm.drawBitmap(bm, 0.0F, 0.0F, null);
		cm = this.modeContext.mStage.getLayerCanvas(0);
		if (cm != null) {
			cm.drawBitmap(bm, 0.0F, 0.0F, null);
		}

		this.modeContext.mThreadGroup.drawThread.setRunning(true);
		this.modeContext.invalidate();
		this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
	}

	/**
	 * Acts only in mode 3. It rotates the first selected BitmapSprite by -90 degrees when
	 * rotate270 is true and by +90 otherwise, then stops. An angle of 0 with rotate270 true
	 * becomes whatever rotateBy(-90) yields, and rotateSprite receives that new angle and the old
	 * 0.
	 */
	public void rotateImageSprite(boolean rotate270) {
		if (modeContext == null || modeContext.getMode() != SELECT_MODE) {
			return;
		}

		LinkedList<AbstractSprite> sprites =  modeContext.mStage.getSprites();
		int length = sprites.size();
		for (int i = 0; i < length; ++i) {
			AbstractSprite sprite1 = sprites.get(i);
			// rotateSprite takes a list, so the one sprite is wrapped in a single-element list.
			ArrayList<AbstractSprite> spritesCopy = new ArrayList<AbstractSprite>();
			spritesCopy.add(sprite1);
			if (sprite1 instanceof BitmapSprite) {
				if (!sprite1.isSelected())
					continue;
				BitmapSprite sprite = (BitmapSprite)sprite1;
				int oldAngle = sprite.angle;
				sprite.rotateBy(rotate270 ? -90 : 90);
				modeContext.mStage.rotateSprite(spritesCopy, sprite.angle, oldAngle, true);
				break;
			}
		}

		((SelectMode)modeContext.mMode).refresh(modeContext);
		modeContext.mEventBusManager.post(
				modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
	}

	/**
	 * Deletes only the first selected sprite that is a BitmapSprite or a TextSprite and returns
	 * true right after. Selected sprites of other types are skipped. If nothing qualifies but the
	 * text box is showing, the box is hidden and emptied, and true is still returned.
	 */
	public boolean deleteSelectedObject() {
		boolean deleted = false;
		Iterator<AbstractSprite> objectIterator = modeContext.mStage.getSprites().iterator();
		for (; objectIterator.hasNext();) {
			AbstractSprite sprite = objectIterator.next();
			if (!sprite.isSelected())
				continue;
			if (sprite instanceof BitmapSprite) {
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
				// Bounds are taken before deleteSprite so the area it covered can be re-rendered
				// and invalidated; mapFromScene turns scene coordinates into view coordinates.
				RectF rectF = sprite.computeBounds();
				modeContext.mStage.deleteSprite(sprite, true);
				changeModeTo(previousMode);
				modeContext.mStage.renderAllSprites(sprite, rectF);
				modeContext.invalidate(modeContext.mStage.mapFromScene(rectF));
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
				deleted = true;
				return deleted;
			} else {
				if (!(sprite instanceof TextSprite)) {
					continue;
				}
				// Any text editing in progress is finished before the text sprite is removed.
				modeContext.getTextMode().onFinishJob(modeContext);
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
				modeContext.mStage.deleteSprite(sprite, true);
				sprite.deselect();
				showTextBox(false);
				restoreTextSettingInfo();
				if (textEditor != null) {
					textEditor.setText("");
				}
				modeContext.onActivate(true);
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
				deleted = true;
				return deleted;
			}
		}
		if (isShowTextBox()) {
			deleted = true;
			showTextBox(false);
			restoreTextSettingInfo();
			if (textEditor != null) {
				textEditor.setText("");
			}
		}
		return deleted;
	}

	/**
	 * Inserts an image as a BitmapSprite. Settings are non-editable during the insertion. With
	 * flag true the current job is finished and the new sprite becomes selected in mode 3; with
	 * flag false it is only rendered through the cache. Returns true once a sprite creation was
	 * attempted.
	 */
	protected boolean drawImageObject(ImageInfo imageInfo, boolean flag) {
		boolean successful = false;
		if (!resourceMonitor.isAvailable() || this.modeContext == null || this.modeContext.mSetting.isEditLocked()) {
			return successful;
		}
		
		// Polls every millisecond until the worker thread is idle, so the stage is not changed
		// while the worker is using it.
		while (this.modeContext.mThreadGroup.workerThread.isBusy()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException exceptionCaught) {
				DebugLog.log("CanvasView drawImageObject(ImageInfo, boolean) InterruptedException");
			}
		}

		this.modeContext.mSetting.setEditable(false);
		
		if (imageInfo == null || imageInfo.getImg() == null || imageInfo.getImg().isRecycled() || 
				this.modeContext == null || modeContext.mFactory == null) {
			this.modeContext.mSetting.setEditable(true);
			return successful;
		}
			BitmapSprite imageSprite = null;
			boolean compatibleMode = true;
			// compatibleMode ends up false only when the settings are not in compatible mode and
			// the object count has reached the maximum. For example, a maximum of 10 with 10
			// objects gives false, and with 9 objects gives true.
			if (!(this.modeContext.mSetting.isCompatibleMode()
					|| this.modeContext.mSetting.getMaxObjectCount() > this.modeContext.mStage.objectList.size())) {
				compatibleMode = false;
			}
			if (flag) {
				// previousMode is saved only when not already selecting, so ending the selection
				// returns to the drawing mode rather than to mode 3.
				if (this.modeContext.getMode() != SELECT_MODE) {
					this.previousMode = this.modeContext.getMode();
					this.modeContext.onFinishJob();
				}
				imageSprite = this.createImageSprite(imageInfo, compatibleMode);
				if (imageSprite != null) {
					enterSpriteSelection(imageSprite);
					renderAndInvalidate(imageSprite);
				}
			} else {
				imageSprite = this.createImageSprite(imageInfo, compatibleMode);
				if (imageSprite != null) {
					renderSpriteWithCache(imageSprite);
				}
			}

			this.modeContext.mSetting.setEditable(true);
			successful = true;
		return successful;
	}

	/**
	 * If mode 3 is already active the sprite joins the current selection. Otherwise a new
	 * selection starts, and the switch to mode 3 is posted as a ModeChangedEvent.
	 */
	private void enterSpriteSelection(AbstractSprite selectedSprite) {
		if (dropperMode) {
			setDropperMode(false);
		}
		if (modeContext.getMode() == SELECT_MODE) {
			modeContext.getSelectMode().addToSelection(modeContext, selectedSprite);
			return;
		}
		modeContext.getSelectMode().startSelection(modeContext, selectedSprite);
		modeContext.changeModeTo(SELECT_MODE);
		modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));
	}

	/**
	 * The worker is stopped and awaited before the input handler and the context are released, so
	 * the context is not disposed while a job is still running.
	 */
	protected void dispose() {
		if (modeContext.mThreadGroup != null) {
			modeContext.mThreadGroup.workerThread.setRunning(false);
			while (modeContext.mThreadGroup.workerThread.isBusy()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException exceptionCaught) {
					DebugLog.log("CanvasView dispose() InterruptedException");
				}
			}
		}
		if (inputHandler != null)
			inputHandler.release();
		modeContext.dispose();
	}

	/**
	 * Waits for the worker, then does nothing if there is no mode, if the mode is unchanged or if
	 * resources are unavailable. Every real change turns the dropper off and resets fillColorMode
	 * before the case runs.
	 */
	public void changeModeTo(int newMode) {
		while (modeContext.mThreadGroup.workerThread.isBusy()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException exceptionCaught) {
				DebugLog.log("CanvasView changeModeTo(int) InterruptedException");
			}
		}

		if (modeContext.mMode == null || modeContext.getMode() == newMode || !resourceMonitor.isAvailable()) {
			return;
		}
		
		if (getDropperMode())
			setDropperMode(false);
		fillColorMode = false;
		
		switch (newMode) {
		// Pen type 7 picks context mode 7 and any other pen type picks mode 1, but the event
		// posted at the end always reports mode 1.
		case PEN_MODE:
		case 7:
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			setEraserEnabled(false);
			int oldMode = modeContext.getMode();
			if (penSettingInfo.getPenType() == 7) {
				modeContext.changeModeTo(7);
			} else {
				modeContext.changeModeTo(PEN_MODE);
			}
			// Only a change out of mode 4 with applyTransform off restores the zoom that mode 4
			// pinned at 1.0.
			if (oldMode == TEXT_MODE && !applyTransform) {
				updateZoomForSize(getWidth(), getHeight());
			}
			newMode = PEN_MODE;
			break;

		case ERASER_MODE:
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			// The pen type is remembered before switching to the eraser, unless it is type 4.
			if (modeContext.getMode() == PEN_MODE && penSettingInfo != null && penSettingInfo.getPenType() != 4) {
				lastPenType = penSettingInfo.getPenType();
			}
			setEraserEnabled(true);
			if (!applyTransform) {
				oldMode = modeContext.getMode();
				modeContext.changeModeTo(ERASER_MODE);
				if (oldMode == TEXT_MODE && !applyTransform) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext.changeModeTo(ERASER_MODE);
			}
			
			if (settingView != null) {
				PenHistory penHistoryInst = settingView.getPenHistory();
				// The settings view's pen history count is lowered by one, but never below zero.
				if (penHistoryInst != null && penHistoryInst.getCount() > 0) {
					penHistoryInst.setCount(penHistoryInst.getCount() - 1);
				}
			}
			
			break;
		
		case SELECT_MODE:
			// Selection is refused, with no event posted, only when the object count exceeds the
			// maximum outside compatible mode. A maximum of 10 allows selection with 10 objects
			// and refuses it with 11.
			if (!modeContext.mSetting.isCompatibleMode()
					&& modeContext.mSetting.getMaxObjectCount() < modeContext.mStage.objectList.size()) {
				return;
			}
			
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
				applyPenSettings();
			}
			// Recorded so that deleting the selected object or replacing the bitmap can return to
			// this mode.
			previousMode = modeContext.getMode();
			
			oldMode = modeContext.getMode();
			
			if (!applyTransform) {
				modeContext.changeModeTo(SELECT_MODE);
				if (oldMode == TEXT_MODE) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext.changeModeTo(SELECT_MODE);
			}
			break;
		
		case TEXT_MODE:
			if (modeContext.mSetting.isEditLocked()) 
				return;
			
			// The text box is initialised on the first switch into mode 4 only.
			if (!attachPending) {
				initTextBox();
				attachPending = true;
			}
			
			if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
				applyPenSettings();
			}
			
			modeContext.changeModeTo(newMode);
			
			// Zoom is pinned to 1.0 for text editing; when zoom was enabled, isEditing remembers
			// to re-enable it on the next mode change.
			if (!applyTransform) {
				setMinZoom(1.0F);
				zoomTo(1.0F);
				if (zoomEnabled) {
					isEditing = true;
					setZoomEnable(false);
				}
			}
			
			break;

		case FILLING_MODE:
			// This is set after the reset at the top of the method, so it stays true only while
			// mode 5 is active.
			fillColorMode = true;
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
				applyPenSettings();
			}
			oldMode = modeContext.getMode();
			if (!applyTransform) {
				modeContext.changeModeTo(FILLING_MODE);
				if (oldMode == TEXT_MODE && !applyTransform) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext.changeModeTo(FILLING_MODE);
			}
			break;
		case IMAGE_FILLING_MODE:
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
				lastPenType = penSettingInfo.getPenType();
			}
			if (!applyTransform) {
				oldMode = modeContext.getMode();
				modeContext.changeModeTo(6);
				if (oldMode == TEXT_MODE) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext.changeModeTo(6);
			}
			break;
		}

		// Reached for any newMode that passes the early checks, including values no case handles,
		// which post the event without changing anything else. The early returns in cases 3 and 4
		// skip this event.
		modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(newMode));
	}
	
	/**
	 * With toDraw true the switch is forced even if the mode is unchanged, and mode 1 becomes
	 * context mode 7. Unlike changeModeTo, it neither waits for the worker nor posts a
	 * ModeChangedEvent.
	 */
	private void applyModeChange(int mode, boolean toDraw) {
		if ((toDraw || (modeContext != null && modeContext.mMode != null && modeContext.getMode() != mode))) {
			if (getDropperMode()) {
				setDropperMode(false);
			}
			
			if (mode == PEN_MODE) {
				setEraserEnabled(false);
				if (toDraw) {
					modeContext.changeModeTo(7);
				} else {
					modeContext.changeModeTo(PEN_MODE);
				}
			}
			else if (mode == ERASER_MODE) {
				if (modeContext.getMode() == PEN_MODE && penSettingInfo != null && penSettingInfo.getPenType() != 4) {
					lastPenType = penSettingInfo.getPenType();
				}
				setEraserEnabled(true);
				modeContext.changeModeTo(ERASER_MODE);
			}
			else if (mode == SELECT_MODE) {
				if (!modeContext.mSetting.isEditLocked()) {
					if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
						applyPenSettings();
					}
					modeContext.changeModeTo(SELECT_MODE);
				}
			}
			else if (mode == TEXT_MODE) {
				if (!modeContext.mSetting.isEditLocked()) {
					if (settingView != null) {
						settingView.closeView();
					}
					if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
						lastPenType = penSettingInfo.getPenType();
					}
					modeContext.changeModeTo(TEXT_MODE);
				}
			}
			else if (mode == FILLING_MODE) {
				if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
					lastPenType = penSettingInfo.getPenType();
				}
				modeContext.changeModeTo(FILLING_MODE);
			}
			else if (mode == 6) {
				if (modeContext.getMode() == PEN_MODE && penSettingInfo != null) {
					lastPenType = penSettingInfo.getPenType();
				}
				modeContext.changeModeTo(6);
			}
		}
	}
	
	ModeContext getModeContext() {
		return modeContext;
	}

	/**
	 * The matrix is applied to the context, announced with OnMatrixChanged and the view redrawn.
	 * The same object is kept as scrollMatrix.
	 */
	void applyScaleMatrix(Matrix newMatrix) {
		modeContext.setMatrix(newMatrix);
		modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnMatrixChanged(newMatrix));
		invalidate();
		scrollMatrix = newMatrix;
	}

	/**
	 * Directions 1 to 4 set their own flag and offset, and any other direction is ignored.
	 * Directions 3 and 4 store the negated offset, so direction 3 with offset 12 leaves
	 * offsetRight at -12. This method only ever sets the flags to true.
	 */
	void setEdgeOffset(int direction, float offset) {
		if(edgeOffsetEnabled) {
			if (direction == 1) {
				isHovering = true;
				leftGlowSpeed = offset;
			} else if (direction == 2) {
				isHoverScrolling = true;
				offsetTop = offset;
			} else if (direction == 3) {
				isMultiSelect = true;
				offsetRight = -offset;
			} else if (direction == 4) {
				bottomEdgeHit = true;
				bottomGlowSpeed = -offset;
			}
		} 
	}

	public void setOnHistoryChangeListener(OnHistoryChangeListener historyListener) {
		// The listener is kept on the context, so setOnHistoryChangeListener needs modeContext to
		// be set.
		modeContext.mHistoryChangeListener = historyListener;
	}

	public boolean isUndoable() {
		return modeContext.isUndoable();
	}

	public boolean isRedoable() {
		return modeContext.isRedoable();
	}

	/**
	 * Requires a context, history support (or no settings) and something to undo. With active
	 * threads outside blocking mode the undo is queued on the worker, so true is returned before
	 * it is applied; otherwise it runs right away. A visible text box then gets its text settings
	 * restored.
	 */
	public boolean undo() {
		boolean success = false;
		if (modeContext != null &&
				(modeContext.mSetting == null || modeContext.mSetting.mHistoricalOperationSupport) &&
				modeContext.isUndoable()) {
			if (modeContext.mThreadGroup.isActive() && modeContext.mSetting != null && !modeContext.mSetting.isBlockingMode()) {
				modeContext.mThreadGroup.workerThread.requestUndo();
			} else {
				modeContext.undo();
			}

			if (isShowTextBox()) {
				restoreTextSettingInfo();
			}
			success = true;
		}
		return success;
	}

	/**
	 * Follows the same rules as undo: it is queued on the worker when threads are active outside
	 * blocking mode, and runs synchronously otherwise.
	 */
	public boolean redo() {
		boolean success = false;
		if (modeContext != null &&
				(modeContext.mSetting == null || modeContext.mSetting.mHistoricalOperationSupport) &&
				modeContext.isRedoable()) {
			if (modeContext.mThreadGroup.isActive() && modeContext.mSetting != null && !modeContext.mSetting.isBlockingMode()) {
				modeContext.mThreadGroup.workerThread.requestRedo();
			} else {
				modeContext.redo();
			}
			if (isShowTextBox()) {
				restoreTextSettingInfo();
			}
			success = true;
		}
		return success;
	}

	/**
	 * A null view is ignored. The view's labels and font directory are copied, the dropper view is
	 * added once, the pen and text settings are created or reattached to the context, and this
	 * canvas registers itself with the view.
	 */
	public void setSettingView(SettingView newSettingView) {
		if (newSettingView == null) {
			return;
		}

		this.settingView = newSettingView;
		this.fontDirectory = settingView.fontDirectory;
		this.closeButtonText = settingView.getCloseText();
		this.dropperColorLabel = settingView.getDropperColorText();
		
		if (dropperView == null) {
			makeDropperSettingView(dropperParent);
		}

		settingView.applyOrientation(isPortrait(), true);

		if (penSettingInfo == null) {
			penSettingInfo = new PenSettingInfo(getContext());
			if (penSettingInfo != null) {
				penSettingInfo.attach(modeContext);
			}
		} else {
			penSettingInfo.attach(modeContext);
		}

		if (textSettingInfo == null) {
			textSettingInfo = new TextSettingInfo(getContext());
			if (textSettingInfo != null) {
				textSettingInfo.attach(modeContext);
			}
		} else {
			textSettingInfo.attach(modeContext);
		}

		// Applies a text size chosen earlier, stored in handleSize, once the text settings exist.
		if(textSizeSet) {
			textSettingInfo.setTextSize(handleSize);
		}

		settingView.setCanvasView(this);
		
		if (textEditor != null) {
			textEditor.setHint(settingView.getTextHint());
		}
		
		deleteButtonText = settingView.getDeleteText();

		SelectMode selectMode = modeContext.getSelectMode();
		if (selectMode != null) {
			selectMode.setLabel(settingView.getSelectLabel());
			selectMode.setHint(settingView.getSelectHint());
			selectMode.setDescription(settingView.getSelectDescription());
		}
		// These three flags are cleared every time a setting view is attached.
		penSettingApplied = false;
		isMoving = false;
		dropperActive = false;
		
		// With bindSettings the stored pen, filling and text settings are applied. The pen type
		// selector is then synced: type 5 gives (true, false), type 7 gives (false, true), and any
		// other type gives (false, false).
		if (bindSettings) {
			settingProvider = new PenSettingsStore(settingView.getSettingStore());
			applyStoredPenSettings();
			applyFillingSettings();
			if (!getObjectSupportPenOnly()) {
				applyTextSettings();
			}
			
			if (settingView.settingPanel != null) {
				if (settingView.penTypeSelector != null) {
					if (penSettingInfo.getPenType() == 5) {
						settingView.penTypeSelector.setPenTypeState(true, false);
					}
					else if (penSettingInfo.getPenType() == 7) {
						settingView.penTypeSelector.setPenTypeState(false, true);
					}
					else {
						settingView.penTypeSelector.setPenTypeState(false, false);
					}
				}
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnPenTypeChanged(penSettingInfo.getPenType()));
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnPenColorChanged(penSettingInfo.getPenColor()));
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnPenWidthChanged(penSettingInfo.getPenWidth()));
				modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnPenAlphaChanged(penSettingInfo.getPenAlpha()));
			}
		} else {
			settingView.activePanel = settingView.settingPanel;
		}
		
		// Each drawable is loaded only while null, so repeated calls reuse the first load. The
		// same image is loaded at rotations of 270, 0, 90 and 180 degrees.
		if (cornerDrawableTopLeft == null) {
			cornerDrawableTopLeft = loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 270.0F);
		}
		
		if (cornerDrawableTopRight == null) {
			cornerDrawableTopRight = loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 0.0F);
		}

		if (cornerDrawableBottomLeft == null) {
			cornerDrawableBottomLeft = loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 90.0F);
		}

		if (bottomGlow == null) {
			bottomGlow = loadGlowDrawable(this.context, "/tw_overscroll_glow_holo.png", 180.0F);
		}
		
		if (horizontalScrollbar == null) {
			horizontalScrollbar = loadGlowDrawable(this.context, "/snote_scroll_h.9.png", 0.0F);
		}

		if (horizontalScrollDrawable == null) {
			horizontalScrollDrawable = loadGlowDrawable(this.context, "/snote_scroll_press_h.9.png", 0.0F);
		}
		
		if (horizontalScrollPressedDrawable == null) {
			horizontalScrollPressedDrawable = loadGlowDrawable(this.context, "/snote_scroll_v.9.png", 0.0F);
		}
		if (iconDrawable4 == null) {
			iconDrawable4 = loadGlowDrawable(this.context, "/snote_scroll_press_v.9.png", 0.0F);
		}
		
		// The horizontal pair is always made the active scroll drawables here.
		activeScrollDrawable = horizontalScrollbar;
		activeScrollPressedDrawable = horizontalScrollPressedDrawable;
	}

	/**
	 * The width always comes from penSettingInfo, and the call is skipped if the context, its
	 * settings or the pen settings are missing.
	 */
	void updateStrokeWidth(int p1, int p2) {
		if (modeContext != null && modeContext.mSetting != null && penSettingInfo != null) {
			modeContext.mSetting.setStrokeWidth(penSettingInfo.getPenWidth());
		}
	}

	void setPenType(int penType) {
		applyStrokeType(penType);
	}

	void updateStrokeColor(int p1, int p2) {
		if (modeContext != null && modeContext.mSetting != null && penSettingInfo != null) {
			// Uses the pen colour combined with its alpha, not the plain colour.
			modeContext.mSetting.setStrokeColor(penSettingInfo.getPenAlphaColor());
		}
	}

	void updateStrokeColorFromPen(int p1, int p2) {
		if (modeContext != null && modeContext.mSetting != null && penSettingInfo != null) {
			modeContext.mSetting.setStrokeColor(penSettingInfo.getPenAlphaColor());
		}
	}

	/**
	 * The eraser width is applied only while mode 2 is active; in other modes the stroke width is
	 * left alone.
	 */
	void updateEraserWidth(int i) {
		if (modeContext != null && modeContext.mSetting != null && penSettingInfo != null && (modeContext.getMode() == ERASER_MODE)) {
			modeContext.mSetting.setStrokeWidth(penSettingInfo.getEraserWidth());
		}
	}

	/**
	 * The filling colour is read from fillingSettingInfo and skipped while that is null.
	 */
	void updateFillingColor(int i) {
		if (modeContext != null && modeContext.mSetting != null && fillingSettingInfo != null) {
			modeContext.mSetting.setFillingColor(fillingSettingInfo.getFillingColor());
		}
	}

	/**
	 * Creates the text box lazily. While the dropper is open the text style is also applied once,
	 * and the dropper flag is then cleared so later calls only update the setting.
	 */
	void updateTextType(int l) {
		if (modeContext != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext.mSetting != null && textSettingInfo != null) {
				modeContext.mSetting.setTextType(textSettingInfo.getTextType());
				if (selectionDirty) {
					applyTextStyle(textSettingInfo.getTextType());
					selectionDirty = false;
				}
			}
		}
	}
	/**
	 * Its getType() supplies the pen type that setEraserEnabled(false) restores after the eraser;
	 * while it is null, lastPenType does.
	 *
	 * Last non-eraser pen setting saved by storePenSetting. While it is null, getNextPenSetting
	 * first stores the current setting, which also creates both bundles.
	 */
	PenPreset defaultPenBundle;
	private boolean backgroundColorDirty = false;

	/**
	 * Snapshot written by saveLatestPenInfo during getObjectInfos and reapplied by
	 * setLatestPenInfo.
	 */
	PenSettingInfo penSettings;

	/**
	 * Edges and corners of a box.
	 */
	private enum HandlePosition {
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
	 * Applies the text color of the text settings.
	 */
	void applyTextColor(int color) {
		// Each applyText* method creates the text box first if needed, then pushes the value held
		// in textSettingInfo into the context settings.
		if (modeContext != null) {
			if (textEditor == null) {      // the text box has not been created yet
				initTextBox();
			}
			if (modeContext.mSetting != null && textSettingInfo != null) {
				modeContext.mSetting.setTextColor(textSettingInfo.getTextColor()); // applying font color to context
				// The value is forwarded to the second helper only while the dropper flag is set.
				if (selectionDirty) {
					applyTextColorSpan(textSettingInfo.getTextColor());
					selectionDirty = false;
				}
			}
		}
	}

	/**
	 * Applies the text size of the text settings.
	 */
	void applyTextSize(int size) {
		// Same order as applyTextColor: create the text box, apply the stored size, then forward
		// it once if the dropper flag is set.
		if (modeContext != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext.mSetting != null && textSettingInfo != null) {
				modeContext.mSetting
						.setTextSize(textSettingInfo.getTextSize());
				if (selectionDirty) {
					applyTextSizeSpan(textSettingInfo.getTextSize());
					selectionDirty = false;
				}
			}
		}
	}

	/**
	 * Applies the font of the text settings.
	 */
	void applyTextFont(String font) {
		// Same order as applyTextColor, using the stored font.
		if (modeContext != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext.mSetting != null && textSettingInfo != null) {
				modeContext.mSetting.setTextFont(textSettingInfo.getTextFont());
				if (selectionDirty) {
					applyFontFamily(textSettingInfo.getTextFont());
					selectionDirty = false;
				}
			}
		}
	}

	/**
	 * Applies the alignment of the text settings.
	 */
	void applyTextAlignment(Layout.Alignment alignment) {
		// Same order as applyTextColor, using the stored alignment.
		if (modeContext != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext.mSetting != null && textSettingInfo != null) {
				modeContext.mSetting.setTextAlignment(textSettingInfo
						.getTextAlignment());
				if (selectionDirty) {
					setTextAlignment(textSettingInfo.getTextAlignment());
					selectionDirty = false;
				}
			}
		}
	}

	/**
	 * Passes the id straight to the context settings and does nothing without them.
	 */
	void applyBeautifyId(int id) {
		if (modeContext != null && modeContext.mSetting != null) {
			modeContext.mSetting.setBeautifyId(id);
		}

	}

	/**
	 * Requires penSettingInfo to exist, even though the values come only from the arguments.
	 */
	void applyStyleParams(int type, int param) {
		if (modeContext != null && modeContext.mSetting != null
				&& penSettingInfo != null) {
			modeContext.mSetting.setStyleParams(type, param);
		}

	}

	/**
	 * Sets both the fill style and the slant together, and only while penSettingInfo exists.
	 */
	void applyLineFillStyle(int LineFillStyle, int Slant) {
		if (modeContext != null && modeContext.mSetting != null
				&& penSettingInfo != null) {
			modeContext.mSetting.setLineFillStyle(LineFillStyle);
			modeContext.mSetting.setSlantValue(Slant);
		}

	}

	/**
	 * Gets specifications of text.
	 */
	public TextSettingInfo getTextSettingInfo() {
		// Created lazily and bound to whatever modeContext holds at that moment, which may still
		// be null.
		if (textSettingInfo == null) {
			textSettingInfo = new TextSettingInfo(getContext());   
			textSettingInfo.setModeContext(modeContext);
		}

		return this.textSettingInfo;
	}

	/**
	 * Sets specifications of text.
	 * 
	 * @param setting
	 *            TextSettingInfo object
	 */
	public void setTextSettingInfo(TextSettingInfo setting) {
		// Values are copied into the existing instance, so callers still holding it see the
		// change. Nothing happens before getTextSettingInfo has created one.
		if (setting == null || textSettingInfo == null) {
			return;
		}

		textSettingInfo.setTextType(setting.getTextType());
		textSettingInfo.setTextColor(setting.getTextColor());
		textSettingInfo.setTextSize(setting.getTextSize());
		textSettingInfo.setTextFont(setting.getTextFont());
		textSettingInfo.setTextAlignment(setting.getTextAlignment());

		textSettingInfo.setModeContext(modeContext);

		// The type is applied first, then color, size, font and alignment, each through its
		// applyText* method.
		updateTextType(textSettingInfo.getTextType());
		applyTextColor(textSettingInfo.getTextColor());
		applyTextSize(textSettingInfo.getTextSize());
		applyTextFont(textSettingInfo.getTextFont());
		applyTextAlignment(textSettingInfo.getTextAlignment());
	}

	/**
	 * Unlike getTextSettingInfo, this never creates the object and returns null instead.
	 */
	protected TextSettingInfo getTextSettingViewInfo() {
		if (textSettingInfo == null) {
			return null;
		}
		return this.textSettingInfo;
	}

	/**
	 * Does the same copy as setTextSettingInfo, but also requires the context settings and then
	 * syncs the setting view so the panel matches.
	 */
	protected void setTextSettingViewInfo(TextSettingInfo setting) {
		if (setting == null)
			return;
		if (modeContext == null)
			return;
		if (modeContext.mSetting == null)
			return;
		if (textSettingInfo == null)
			return;

		textSettingInfo.setTextType(setting.getTextType());
		textSettingInfo.setTextColor(setting.getTextColor());
		textSettingInfo.setTextSize(setting.getTextSize());
		textSettingInfo.setTextFont(setting.getTextFont());
		textSettingInfo.setTextAlignment(setting.getTextAlignment());

		textSettingInfo.setModeContext(modeContext);

		updateTextType(textSettingInfo.getTextType());
		applyTextColor(textSettingInfo.getTextColor());
		applyTextSize(textSettingInfo.getTextSize());
		applyTextFont(textSettingInfo.getTextFont());
		applyTextAlignment(textSettingInfo.getTextAlignment());

		if (settingView != null) {
			settingView.syncTextSetting(textSettingInfo);
		}
	}

	public PenSettingInfo getPenSettingInfo() {
		// Created lazily and bound to the current modeContext, which may be null at that time.
		if (penSettingInfo == null) {
			penSettingInfo = new PenSettingInfo(getContext());
			penSettingInfo.setModeContext(modeContext);
		}
		return this.penSettingInfo;
	}

	/**
	 * Never creates the object; returns null until getPenSettingInfo has run.
	 */
	protected PenSettingInfo getPenSettingViewInfo() {
		if (penSettingInfo == null) {
			return null;
		}
		return this.penSettingInfo;
	}

	/**
	 * Type, color, width and alpha are always copied. Eraser width is copied only for type 4 and
	 * beautify data only for type 7, so switching types does not overwrite the other pen's extra
	 * values.
	 */
	public void setPenSettingInfo(PenSettingInfo setting) {
		if (setting == null || penSettingInfo == null) {
			return;
		}

		penSettingInfo.setPenType(setting.getPenType());
		penSettingInfo.setPenColor(setting.getPenColor());
		penSettingInfo.setPenWidth(setting.getPenWidth());
		penSettingInfo.setPenAlpha(setting.getPenAlpha());

		int penType = penSettingInfo.getPenType();
		if (penType == 4) { // eraser
			penSettingInfo.setEraserWidth(setting.getEraserWidth());
		} else if (penType == 7) { // beautify pen
			penSettingInfo.setBeautifyId(setting.getBeautifyId());
			penSettingInfo.setBeautifyEffectParams(
					setting.getBeautifyLineFillStyleIndex(),
					setting.getBeautifySlantIndex());
			// Each array index is used as the style type: params {3, 5} becomes
			// setBeautifyStyleParams(0, 3) and (1, 5).
			int[] params = setting.getBeautifyStyleParams();
			for (int index = 0; index < params.length; index++) {
				penSettingInfo.setBeautifyStyleParams(index, params[index]);
			}
		}

		penSettingInfo.setModeContext(modeContext);
		applyPenSettings();
	}

	/**
	 * Selects the stored pen type with setPenType, then applies that type's alpha, color and
	 * width. The eraser width is applied only for type 4, and the beautify id, fill style and
	 * style params only for type 7.
	 */
	private void applyPenSettings() {
		if (penSettingInfo != null) {
			int penType = penSettingInfo.getPenType();
			setPenType(penType);

			if (penSettingInfo.getPenType() == 4) {
				updateEraserWidth(penSettingInfo.getEraserWidth());
			}
			updateStrokeColorFromPen(penType,
					penSettingInfo.getPenAlpha(penType));
			updateStrokeColor(penType, penSettingInfo.getPenColor(penType));
			updateStrokeWidth(penType, penSettingInfo.getPenWidth(penType));
			if (penType == 7) {
				applyBeautifyId(penSettingInfo.getBeautifyId());
				applyLineFillStyle(
						penSettingInfo.getBeautifyLineFillStyleIndex(),
						penSettingInfo.getBeautifySlantIndex());
				// Indexes become style types here too: {3, 5} is applied as applyStyleParams(0, 3)
				// and (1, 5).
				int[] params = penSettingInfo.getBeautifyStyleParams();
				for (int index = 0; index < params.length; index++) {
					applyStyleParams(index, params[index]);
				}
			}
		}
	}

	/**
	 * Copies the values the way setPenSettingInfo does, applies them, syncs the setting view, and
	 * may then switch the mode.
	 */
	protected void setPenSettingViewInfo(PenSettingInfo setting) {
		if (setting == null || penSettingInfo == null) {
			return;
		}

		penSettingInfo.setPenType(setting.getPenType());
		penSettingInfo.setPenColor(setting.getPenColor());
		penSettingInfo.setPenWidth(setting.getPenWidth());
		penSettingInfo.setPenAlpha(setting.getPenAlpha());

		int penType = penSettingInfo.getPenType();
		if (penType == 4) {
			penSettingInfo.setEraserWidth(setting.getEraserWidth());
		} else if (penType == 7) {
			penSettingInfo.setBeautifyId(setting.getBeautifyId());
			penSettingInfo.setBeautifyEffectParams(
					setting.getBeautifyLineFillStyleIndex(),
					setting.getBeautifySlantIndex());
			int[] params = setting.getBeautifyStyleParams();
			for (int index = 0; index < params.length; index++) {
				penSettingInfo.setBeautifyStyleParams(index, params[index]);
			}
		}

		penSettingInfo.setModeContext(modeContext);
		applyPenSettings();

		if (settingView != null) {
			settingView.syncPenSetting(penSettingInfo);
		}

		// modeContext is read without a null check. Only in modes 1 and 7 does type 7 switch to 7
		// and any type other than 4 switch to 1. An eraser pen and all other modes leave the mode
		// unchanged.
		if (modeContext.getMode() == PEN_MODE
				|| modeContext.getMode() == 7) {
			if (penSettingInfo.getPenType() == 7) {
				modeContext.changeModeTo(7);
			} else if (penSettingInfo.getPenType() != 4) {
				modeContext.changeModeTo(PEN_MODE);
			}
		}
	}

	protected FillingSettingInfo getFillingSettingInfo() {
		// Created lazily with no context argument and bound to the current modeContext.
		if (fillingSettingInfo == null) {
			fillingSettingInfo = new FillingSettingInfo();
			fillingSettingInfo.setModeContext(modeContext);
		}

		return this.fillingSettingInfo;
	}

	/**
	 * Copies only the filling color into the existing instance, then pushes it through
	 * updateFillingColor; does nothing before getFillingSettingInfo has created it.
	 */
	protected void setFillingSettingInfo(FillingSettingInfo setting) {
		if (setting == null || fillingSettingInfo == null) {
			return;
		}

		fillingSettingInfo.setFillingColor(setting.getFillingColor());
		fillingSettingInfo.setModeContext(modeContext);
		updateFillingColor(fillingSettingInfo.getFillingColor());
	}

	protected FillingSettingInfo getFillingSettingViewInfo() {
		if (fillingSettingInfo == null)
			return null;

		return this.fillingSettingInfo;
	}

	/**
	 * Same as setFillingSettingInfo, plus syncing the setting view.
	 */
	protected void setFillingSettingViewInfo(FillingSettingInfo setting) {
		if (setting == null || fillingSettingInfo == null)
			return;

		fillingSettingInfo.setFillingColor(setting.getFillingColor());
		fillingSettingInfo.setModeContext(modeContext);
		updateFillingColor(fillingSettingInfo.getFillingColor());

		if (settingView != null) {
			settingView.syncFillingSetting(fillingSettingInfo);
		}
	}

	/**
	 * The stroke type and thickness parameter come from the argument, but the mode is chosen from
	 * the stored pen type. In modes 1, 2 or 7, type 7 selects mode 7, type 4 selects mode 2 and
	 * any other type selects mode 1; other modes are left alone.
	 */
	private void applyStrokeType(int type) {
		if (penSettingInfo == null || modeContext == null) {
			return;
		}

		StrokeSprite.Type strokeType = PenSettingInfo.toStrokeType(type);// pen type
													// conversion
		StrokeSprite.ThicknessParameter param = AbstractSettingView.toThicknessParameter(type);// pen
																// thickness
																// parameter

		if (modeContext.getMode() == PEN_MODE
				|| modeContext.getMode() == ERASER_MODE
				|| modeContext.getMode() == 7) {
			if (penSettingInfo.getPenType() == 7) {
				modeContext.changeModeTo(7);
			} else if (penSettingInfo.getPenType() != 4) {
				modeContext.changeModeTo(PEN_MODE);
			} else {
				modeContext.changeModeTo(ERASER_MODE);
			}
		}

		// The stroke color uses the pen's combined alpha color, not the plain pen color.
		if (modeContext.mSetting != null) {
			modeContext.mSetting.setStrokeType(strokeType);
			modeContext.mSetting.setStrokeColor(penSettingInfo
					.getPenAlphaColor());
			modeContext.mSetting.setStrokeParameter(param);
		}

	}

	/**
	 * Enabling applies the current pen first if it is not already the eraser, then stores type 4
	 * and uses the eraser width. Disabling restores defaultPenBundle's type (lastPenType, the pen
	 * left for the eraser, while there is no bundle) and the pen width, but only when the current
	 * type is 4.
	 */
	void setEraserEnabled(boolean enabled) {
		if (modeContext == null || modeContext.mSetting == null) {
			return;
		}

		if (enabled) {
			if (penSettingInfo != null) {
				if (penSettingInfo.getPenType() != 4) {
					applyPenSettings();
				}

				if (penSettingInfo.getPenType() != 4) {
					penSettingInfo.setPenType(4);
					modeContext.mSetting.setStrokeWidth(penSettingInfo
							.getEraserWidth());
				}
			}
		} else {
			if (penSettingInfo != null
					&& penSettingInfo.getPenType() == 4) {
				penSettingInfo.setPenType(defaultPenBundle != null ? defaultPenBundle.getType() : lastPenType);
				penSettingInfo.setPenWidth(penSettingInfo.getPenWidth());
				modeContext.mSetting.setStrokeWidth(penSettingInfo
						.getPenWidth());
			}
		}
	}

	/**
	 * Waits for any frame in progress, then keeps rendering off for the whole clear so no frame
	 * draws a half-cleared stage. It closes an open text box, deselects every selected sprite with
	 * an event for each, posts a clear-all event, and clears the stage.
	 */
	public void clearAll(boolean undoable) {
		if (modeContext == null) {
			return;
		}

		// wait until the current rendering is done
		while (modeContext.mThreadGroup.renderThread.isRendering()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				DebugLog.log("CanvasView clearAll(boolean) InterruptedException");
			}
		}

		modeContext.mThreadGroup.renderThread.setRenderEnabled(false);

		modeContext.getTextMode().activeText = null;
		if (isShowTextBox()) {
			textEditor.setText("");
			showTextBox(false);
			restoreTextSettingInfo();
		}

		// deselection
		for (AbstractSprite selected : modeContext.mStage.getSprites()) {
			if (selected.isSelected()) {
				selected.deselect();
				modeContext.mEventBusManager
						.post(modeContext.mEventBusManager.new OnObjectSelected(
								selected.getObjectInfo(false), false));
			}
		}
		modeContext.mEventBusManager
				.post(modeContext.mEventBusManager.new OnObjectClearAll(!undoable));

		// The undoable path is taken only when memory is available, undo was asked for and the
		// settings support history; otherwise the plain clear runs.
		if (resourceMonitor.isMemoryAvailable() && undoable
				&& modeContext.mSetting.mHistoricalOperationSupport) {           
			modeContext.mStage.prepareUndoableClear();
			modeContext.clearAll();
		} else {
			modeContext.clear();
		}

		modeContext.mThreadGroup.renderThread.setRenderEnabled(true);
	}

	/**
	 * @deprecated Use {@link #clearAll(boolean)} to specify whether 
	 * or not to support undo operations when clearing.
	 */
	@Deprecated
	public void clearAll() {
		clearAll(true);
	}

	/**
	 * Unlike clearAll, this does not wait for a frame in progress, does not close the text box and
	 * posts no events.
	 */
	public void clear() {
		if (modeContext != null) {
			modeContext.mThreadGroup.renderThread.setRenderEnabled(false);
			modeContext.clear();
			modeContext.mThreadGroup.renderThread.setRenderEnabled(true);
		}
	}

	/**
	 * Ignored when zoom is disabled or no controller exists.
	 */
	public void zoomTo(float level) {
		if (this.zoomEnabled && zoomController != null) {
			zoomController.zoomTo(level);
			if (alphaMin == 0) {
				alphaMin = 255;
			}
			if (alphaMax == 0) {
				alphaMax = 255;
			}
		}
	}

	public void panBy(float dx, float dy) {
		if (zoomController != null) {
			zoomController.panBy(dx, dy);

			if (alphaMin == 0) {
				alphaMin = 255;
			}

			if (alphaMax == 0) {
				alphaMax = 255;
			}
		}
	}

	/**
	 * Each non-null layer is scaled to the canvas; this marks the color dirty and resets
	 * backgroundColor so setBackgroundColor will repaint later. Null layers are passed through as
	 * null. Returns false only when there is no context or settings.
	 */
	private boolean applyBackgroundBitmaps(Bitmap top, Bitmap middle,
			Bitmap bottom) {
		if (modeContext == null || modeContext.mSetting == null) {
			return false;
		}

		int width = modeContext.mSetting.getCanvasWidth();
		int height = modeContext.mSetting.getCanvasHeight();

		if (top != null) {
			backgroundColorDirty = true;
			backgroundColor = 0; 
			top = scaleBitmap(top, width, height);
		}

		if (middle != null) {
			backgroundColorDirty = true;
			backgroundColor = 0;
			middle = scaleBitmap(middle, width, height);
		}

		if (bottom != null) {
			backgroundColorDirty = true;
			backgroundColor = 0;
			bottom = scaleBitmap(bottom, width, height);
		}

		modeContext.mStage.setBackgroundImages(top, middle, bottom);
		modeContext.drawBackgroundTheme();

		return true;
	}

	/**
	 * Only shrinks. Each side becomes the smaller of the canvas side and the bitmap side, except
	 * that a canvas side of 1 keeps the bitmap's own side. For example, canvas 800x1280 and bitmap
	 * 1000x600 give 800x600.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		int newWidth = bitmap.getWidth();
		int newHeight = bitmap.getHeight();

		if (width != 1) {
			newWidth = Math.min(width, bitmap.getWidth());
		}

		if (height != 1) {
			newHeight = Math.min(height, bitmap.getHeight());
		}

		Bitmap result = null;
		try {
			result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
					true);
		} catch (OutOfMemoryError e) {
			notifyOutOfMemory();
		}

		return result;
	}

	/**
	 * @param top
	 *            top layer image
	 * @param middle
	 *            middle layer image
	 * @param bottom
	 *            bottom layer image
	 */
	public boolean setBackgroundTemplate(Bitmap top, Bitmap middle,
			Bitmap bottom) {
		if (modeContext != null) {
			// mSetting is read without a null check. The image flag is turned off before the
			// template layers are installed.
			modeContext.mSetting.setUsingBackgroundImage(false);
		}

		return applyBackgroundBitmaps(top, middle, bottom);
	}

	/**
	 * @param background
	 *            background image
	 */
	public boolean setBackgroundImage(Bitmap background) {
		boolean r = false;

		// Refused when the background is locked or the bitmap is null or recycled.
		if (modeContext != null && !modeContext.mSetting.isBackgroundLocked()
				&& background != null && !background.isRecycled()) {

			Bitmap changed = null;

			int width = modeContext.mSetting.getCanvasWidth();
			int height = modeContext.mSetting.getCanvasHeight();

			int newWidth = background.getWidth();
			int newHeight = background.getHeight();

			try {
				// A different size is stretched to exactly the canvas size, which ignores aspect
				// ratio. An equal size is passed to createBitmap. The result becomes the middle
				// layer, and the top and bottom layers are set to null.
				if (width != newWidth || height != newHeight) {
					// scale the image to the canvas size
					changed = Bitmap.createScaledBitmap(background, width,
							height, true);
				} else {
					changed = Bitmap.createBitmap(background);
				}

				modeContext.mSetting.setUsingBackgroundImage(true);
				modeContext.mStage.setBackgroundImages(null, changed, null);
				modeContext.drawBackgroundTheme();
			} catch (OutOfMemoryError e) {
				notifyOutOfMemory();
				BitmapUtils.recycleBitmap(changed);
				return r;
			}

			backgroundColorDirty = true;
			backgroundColor = 0;
			r = true;
		}
		return r;
	}

	@Override
	public void setBackgroundColor(int color) {
		// Repaints only when the color differs from the last one painted or an image has replaced
		// it since then.
		if (modeContext != null && !modeContext.mSetting.isBackgroundLocked() && (backgroundColor != color || backgroundColorDirty)) {
			try {
				// A canvas-sized ARGB_8888 bitmap filled with the color becomes the middle layer;
				// top and bottom are cleared.
				Bitmap backgroundThemeImage = Bitmap.createBitmap(modeContext.mSetting.getCanvasWidth(), modeContext.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);  
				backgroundThemeImage.eraseColor(color);

				applyBackgroundBitmaps(null, backgroundThemeImage, null);
				backgroundColor = color;
				backgroundColorDirty = false;

				BitmapUtils.recycleBitmap(backgroundThemeImage);
			} catch (OutOfMemoryError e) {
				notifyOutOfMemory();
			}

		}
	}

	/**
	 * Gets background image.
	 * 
	 * @return background image Bitmap
	 */
	public Bitmap getBackgroundImage() {
		// Composes the theme layers onto a new canvas-sized bitmap: the top image at the top, the
		// middle image tiled downward from the header, and the bottom image anchored to the
		// bottom. Returns null when there is no context, the background is locked or the
		// allocation fails. The bitmap stays blank when layer 0 is missing.
		Bitmap backgroundBitmap = null;
		Canvas c = null;
		int width = 0;
		int height = 0;

		if (modeContext != null && modeContext.mStage != null && !modeContext.mSetting.isBackgroundLocked()) {

			try {
				backgroundBitmap = Bitmap
						.createBitmap(modeContext.mSetting.getCanvasWidth(),
								modeContext.mSetting.getCanvasHeight(),
								Bitmap.Config.ARGB_8888);
				c = new Canvas(backgroundBitmap);
			} catch (OutOfMemoryError e) {
				notifyOutOfMemory();
				backgroundBitmap = null;
			}

			Bitmap currentBackground = modeContext.mStage.getLayerBitmap(0);

			if (c != null && currentBackground != null) {
				// The layout uses layer 0's size, not the canvas size read above.
				width = currentBackground.getWidth();
				height = currentBackground.getHeight();

				// post top image on top 
				float headerHeight = 0;
				if (modeContext.mStage.topBackground != null) {
					int headerImageWidth = modeContext.mStage.topBackground
							.getIntrinsicWidth();
					int headerImageHeight = modeContext.mStage.topBackground
							.getIntrinsicHeight();
					// Each layer's height is its intrinsic height times the width ratio, rounded
					// up to one decimal. With width 800, an image 300 wide and 100 high gives
					// 800/300 = 2.667, rounded up to 2.7, so 270.
					headerHeight = (float) (Math.ceil((float) width / headerImageWidth * 10.0F) / 10.0)
							* headerImageHeight;
					modeContext.mStage.topBackground.setBounds(0, 0, width,
							(int) headerHeight);
					modeContext.mStage.topBackground.draw(c);
				}

				// post repeatable middle image on background
				if (modeContext.mStage.middleBackground != null) {
					int middleImageWidth = modeContext.mStage.middleBackground
							.getIntrinsicWidth();
					int middleImageHeight = modeContext.mStage.middleBackground
							.getIntrinsicHeight();
					float middleImageHeightRatio = (((float) width / (float) middleImageWidth) * 10);
					float middleImageHeight2 = (float) (Math.ceil(middleImageHeightRatio) / 10.0)
							* middleImageHeight;
					int middleBgMarginTop = (int) headerHeight;

					// The zero check stops an endless loop when the scaled tile height truncates
					// to 0. Tiling stops once the top edge passes the bitmap height.
					while (middleBgMarginTop <= height
							&& (int) middleImageHeight2 != 0) {
						modeContext.mStage.middleBackground.setBounds(0, middleBgMarginTop,
								width, (int) (middleBgMarginTop + middleImageHeight2));
						modeContext.mStage.middleBackground.draw(c);
						// The compound assignment truncates the running float sum to an int at
						// each step, so tiles 270.6 high advance by 270, then 541.
						middleBgMarginTop += middleImageHeight2;
					}
				}

				// post bottom image on background
				if (modeContext.mStage.bottomBackground != null) {
					int bottomImageWidth = modeContext.mStage.bottomBackground
							.getIntrinsicWidth();
					int bottomImageHeight = modeContext.mStage.bottomBackground
							.getIntrinsicHeight();
					float bottomImageHeight2 = (float) (Math.ceil((float) width
							/ bottomImageWidth * 10.0F) / 10.0) * bottomImageHeight;
					modeContext.mStage.bottomBackground.setBounds(0,
							(int) (height - bottomImageHeight2), width, height);
					modeContext.mStage.bottomBackground.draw(c);
				}
			}
		}
		return backgroundBitmap;
	}

	public float getZoomLevel() {
		if (zoomController != null) {
			// Returns 0 when there is no controller.
			return zoomController.getZoomLevel();
		}
		return 0;
	}

	/**
	 * Uses the stored eraser width when pen settings exist, switches to mode 2 and posts a
	 * mode-changed event for it.
	 */
	public void setEraserMode() {
		if (modeContext == null || modeContext.mSetting == null) {
			return;
		}

		modeContext.mSetting.setStrokeType(StrokeSprite.Type.Eraser);

		if (penSettingInfo != null) {
			modeContext.mSetting.setStrokeWidth(penSettingInfo
					.getEraserWidth());
		}

		modeContext.changeModeTo(ERASER_MODE);
		modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(2));
	}

	/**
	 * Sets to Pen mode.
	 */
	public void setPenMode() {
		if (modeContext == null || modeContext.mSetting == null) {
			return;
		}

		if (penSettingInfo != null) {
			modeContext.mSetting.setStrokeType(PenSettingInfo
					.toStrokeType(penSettingInfo.getPenType()));
			modeContext.mSetting.setStrokeWidth(penSettingInfo.getPenWidth());
		}

		modeContext.changeModeTo(PEN_MODE);

		modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(1));
	}

	/**
	 * Modes 1 and 7 are both reported as 1, modes 2 to 6 as themselves, and anything else or a
	 * missing context as -1.
	 */
	public int getMode() {
		int mode = -1;

		if (modeContext != null) {
			if (modeContext.getMode() == ERASER_MODE) {
				mode = ERASER_MODE;
			} else if (modeContext.getMode() == PEN_MODE
					|| modeContext.getMode() == 7) {
				mode = PEN_MODE;
			} else if (modeContext.getMode() == SELECT_MODE) {
				mode = SELECT_MODE;
			} else if (modeContext.getMode() == TEXT_MODE) {
				mode = TEXT_MODE;
			} else if (modeContext.getMode() == FILLING_MODE) {
				mode = FILLING_MODE;
			} else if (modeContext.getMode() == 6) {
				mode = 6;
			} else {
				mode = -1;
			}
		} else {
			mode = -1;
		}
		return mode;
	}

	/**
	 * getPenSettingInfo creates the settings if they are missing. Only type, width, color and
	 * alpha are copied into the snapshot.
	 */
	private void saveLatestPenInfo() {
		PenSettingInfo penInfo = getPenSettingInfo();
		penSettings = new PenSettingInfo();
		penSettings.setPenType(penInfo.getPenType());
		penSettings.setPenWidth(penInfo.getPenWidth());
		penSettings.setPenColor(penInfo.getPenColor());
		penSettings.setPenAlpha(penInfo.getPenAlpha());
	}

	/**
	 * Before any snapshot exists, penSettings is null and setPenSettingInfo returns without
	 * effect.
	 */
	protected void setLatestPenInfo() {
		setPenSettingInfo(penSettings);
	}

	/**
	 * Snapshots the pen settings first. It then collects visible sprites, plus BaseObjectSprites that
	 * report isHidden. modeContext is read without a null check, and an out-of-memory error
	 * returns the objects collected so far.
	 */
	public LinkedList<ObjectInfo> getObjectInfos() {

		saveLatestPenInfo();

		LinkedList<AbstractSprite> sprites = modeContext.mStage.getSprites();
		LinkedList<ObjectInfo> objectList = new LinkedList<ObjectInfo>();

		try {
			for (int i = 0; i < sprites.size(); i++) {
				AbstractSprite sprite = sprites.get(i);
				if (sprite.isVisible()
						|| ((sprite instanceof BaseObjectSprite) && ((BaseObjectSprite) sprite)
								.isHidden())) {
					objectList.add(sprites.get(i).getObjectInfo(true));
				}
			}
		} catch (OutOfMemoryError e) {
			notifyOutOfMemory();
		}

		return objectList;
	}

	public LinkedList<StrokeInfo> getStrokeInfos() {

		LinkedList<AbstractSprite> sprites = modeContext.mStage
				.getSpritesOf(StrokeSprite.class);
		LinkedList<StrokeInfo> strokes = new LinkedList<StrokeInfo>();

		for (int i = 0; i < sprites.size(); i++) {
			// Invisible strokes are still included when isKeptWhenInvisible is true.
			if (sprites.get(i).isVisible()
					|| ((StrokeSprite) sprites.get(i)).isHidden()) {
				StrokeSprite sprite = (StrokeSprite) sprites.get(i);
				strokes.add(sprite.getStrokeInfo(true));
			}
		}

		return strokes;
	}

	/**
	 * Only visible text sprites are included.
	 */
	public LinkedList<TextInfo> getTextInfos() {

		LinkedList<AbstractSprite> sprites = modeContext.mStage
				.getSpritesOf(TextSprite.class);
		LinkedList<TextInfo> texts = new LinkedList<TextInfo>();

		for (int i = 0; i < sprites.size(); i++) {
			if (sprites.get(i).isVisible()) {
				TextSprite sprite = (TextSprite) sprites.get(i);
				texts.add(sprite.toTextInfo(true));
			}
		}
		return texts;
	}

	/**
	 * Only visible bitmap sprites are included.
	 */
	public LinkedList<ImageInfo> getImageInfos() {

		LinkedList<AbstractSprite> sprites = modeContext.mStage
				.getSpritesOf(BitmapSprite.class);
		LinkedList<ImageInfo> bitmaps = new LinkedList<ImageInfo>();

		for (int i = 0; i < sprites.size(); i++) {
			if (sprites.get(i).isVisible()) {
				BitmapSprite sprite = (BitmapSprite) sprites.get(i);
				bitmaps.add(sprite.createImageInfo(true));
			}
		}

		return bitmaps;
	}

	/**
	 * Only visible fill sprites are included.
	 */
	protected LinkedList<FillColorInfo> getFillColorInfos() {

		LinkedList<AbstractSprite> sprites = modeContext.mStage
				.getSpritesOf(FillColorTool.class);
		LinkedList<FillColorInfo> fillColor = new LinkedList<FillColorInfo>();

		for (int i = 0; i < sprites.size(); i++) {
			if (sprites.get(i).isVisible()) {
				FillColorTool sprite = (FillColorTool) sprites.get(i);
				fillColor.add(sprite.buildFillColorInfo(true));
			}
		}
		return fillColor;
	}

    /*
     * Turns raw pointer input into events for a mode-driven drawing stage, and applies text formatting
     * either to a live text editor box or to a single selected text sprite. addTouchEvent builds a
     * MotionEvent in view or scene coordinates and passes it to handleTouchEvent, which coordinates
     * with the parent view and forwards the event to modeContext. The text methods share one pattern:
     * if the editor box is showing, they rewrite its spans in place; otherwise, in mode 3 with exactly
     * one TextSprite selected, they rebuild the sprite's text and hand it to the stage.
     * fitTextBoxToRect records maxTextHeight, which getMaxTextSize later reads, so fitting must run
     * before that query.
     */

    int state = 1;

	/**
	 * Display density divisor used to turn the span sizes (in pixels) into the units passed to the
	 * editor's setTextSize, e.g. a span of 48 at density 2 gives 24.
	 *
	 * Display density, refreshed on every initTextBox call; it stays at 1 until then. Point-based
	 * creation divides by it when setting the text size.
	 */
	private float density = 1f;

    /**
     * Guards the copy from textSettingInfo into savedTextSettingInfo so it happens once; it only
     * becomes true when settingView is non-null.
     */
    private boolean textSettingsApplied = false;

    /**
     * Set while a text box is being created from a rect.
     */
    private boolean creatingTextBoxFromRect = false;

	/**
	 * Synthesizes a single-pointer MotionEvent from raw input and runs it through
	 * handleTouchEvent; nothing happens without a stage or when the mode is not 1, 2 or 7.
	 */
	public void addTouchEvent(int action, float x, float y, float force, int tool, long downTime, long eventTime) {
		if(modeContext.mStage!=null) {
			PointF pt = modeContext.mStage.mapFromScene(new PointF(x, y));

			long downTime2 = downTime;
			long eventTime2 = eventTime;
			float pressure = force;

			// Tool codes map to meta-state bits: 0 gives none, 1 gives memoryReserve and 2 gives
			// eraserMask; any other code also gives 0. For example tool 1 sets memoryReserve, so
			// handleTouchEvent later selects tablet input.
			int metaState = 0;
			if(tool==0) {
				metaState = 0;
			} else if(tool==1) {
				metaState = memoryReserve;
			} else if(tool==2) {
				metaState = eraserMask;
			}

			int mode = modeContext.getMode();
			// Modes 1 and 2 get the point mapped through the stage and the real pressure, while
			// mode 7 keeps the given coordinates with pressure 1 and meta state 1; events in every
			// other mode are dropped.
			if (mode == PEN_MODE || mode == ERASER_MODE) {
				// Obtained events come from the MotionEvent pool, so each one is recycled right
				// after handling and must not be kept by handlers.
				MotionEvent event = MotionEvent.obtain(downTime2, eventTime2, action, pt.x, pt.y, pressure, 1, metaState, 0, 0, 0, 0);
				handleTouchEvent(event);
				event.recycle();
			} else if(mode == 7) {
				// this mode takes the raw view coordinates
				MotionEvent event = MotionEvent.obtain(downTime2, eventTime2, action, x, y, 1, 1, 1, 0, 0, 0, 0);
				handleTouchEvent(event);
				event.recycle();
			}
		}
	}

	/**
	 * Returns true whenever modeContext and its setting exist, whether or not the mode used the
	 * event; parent handling, input method choice and hover reset happen around the forward to
	 * modeContext.
	 */
	private boolean handleTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (modeContext != null && modeContext.mSetting != null) {
			final int action = event.getAction();

			// On ACTION_DOWN the parent is told not to steal the gesture, and a synthetic
			// ACTION_CANCEL is fed to its onTouchEvent so that any gesture the parent had already
			// begun is dropped.
			if (action == MotionEvent.ACTION_DOWN) {
                ViewParent parent = this.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    setParentInterceptDisabled(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    ((ViewGroup) parent).onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
			} else if (action == MotionEvent.ACTION_UP) {
                // Interception is allowed again once the finger lifts; other actions leave the
                // parent's state unchanged.
                ViewParent parent = this.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
			}

			// The input method must be set before modeContext.onTouchEvent so the stroke is built
			// with the right type.
			if ((event.getMetaState() & memoryReserve) == memoryReserve) {
				modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
			}
			else {
				modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
			}

			modeContext.onTouchEvent(event);
			// A hover session ends on ACTION_UP after the event was processed: the saved stroke
			// width comes back and the mode returns to 1.
			if (action == MotionEvent.ACTION_UP) {
				if(isHoverEnabled) {
					isHoverEnabled = false;
					modeContext.mSetting.setStrokeWidth(savedStrokeWidth);
					changeModeTo(PEN_MODE);
				}
			}
			ret = true;
		}
		return ret;
	}

    public void setDrawable(boolean bool) {
		this.drawable = bool;
    }

	public void setEraserCursorVisible(boolean visible) {
		modeContext.setCursorVisible(visible);
	}

	/**
	 * Resizes curRect in place to fit the editor text, using curRect.right as a width and
	 * curRect.bottom as a height; returns false only when that width minus horizontal padding is
	 * negative, leaving curRect and maxTextHeight as updated before that check.
	 */
	private boolean fitTextBoxToRect(Rect curRect, boolean doFit) {
        final int DEFAULT_HEIGHT = 40;
        boolean ret = false;
        SpannableStringBuilder myString = new SpannableStringBuilder(textEditor.getText());
        TextPaint myTextPaint = new TextPaint();

        // The editor's content corner, after padding, is mapped into scene space, and the padding
        // is subtracted and rounded again to give the scene position of the box's outer corner.
        PointF topleftPt = modeContext.mStage.mapToScene(new PointF(curRect.left + textEditor.getPaddingLeft(), curRect.top + textEditor.getPaddingTop()));
        topleftPt.x = (float)Math.round(topleftPt.x - textEditor.getPaddingLeft());
        topleftPt.y = (float)Math.round(topleftPt.y - textEditor.getPaddingTop());

        // Room below the box's top edge, e.g. screen height 800 with the box at y 600 gives 200;
        // stored for getMaxTextSize.
        float topLinePt = modeContext.mSetting.getScreenHeight() - topleftPt.y;
        maxTextHeight = topLinePt;

        if (curRect.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()) >= 0) {
            // An empty editor is measured as the placeholder text at size 40, so an empty box
            // still gets a non-zero height.
            if (myString.length() <= 0) {
            	if(settingView!=null) {
            		myString.append(settingView.getDefaultText());
            	} else {
            		myString.append("Insert Text");
            	}
                myString.setSpan(new AbsoluteSizeSpan(DEFAULT_HEIGHT), 0, myString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            int marginTop = textEditor.getPaddingTop();
            int marginBottom = textEditor.getPaddingBottom();

            // A trailing newline would leave an empty last line; appending a character makes the
            // layout measure that line too.
            if (myString.charAt(myString.length() - 1) == '\n') {
                myString.append('0');
            }
            // Measured with a fresh, default TextPaint at the inner width and with the editor's
            // alignment, or null when the editor has no layout yet.
            DynamicLayout myStaticLayout = new DynamicLayout(myString, myTextPaint, curRect.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()), (textEditor.getLayout() == null ? null : textEditor.getLayout().getAlignment()), 1.0f, 0.0f, false);
            Rect bounds = new Rect();
            myStaticLayout.getLineBounds(myStaticLayout.getLineCount() - 1, bounds);

            // If the text plus padding is taller than topLinePt + topleftPt.y, which equals the
            // screen height, only the width is reset to the editor's width and the height is left
            // alone.
            if (myStaticLayout.getHeight() + (marginTop + marginBottom) > topLinePt + topleftPt.y) {
                curRect.right = textEditor.getWidth();
                ret = true;
            } else {
                // Left comes from the editor's layout margin, and the width is clipped so the box
                // ends at this view's right edge.
                curRect.left = ((RelativeLayout.LayoutParams) textEditor.getLayoutParams()).leftMargin;
                if (curRect.left + curRect.right > this.getRight()) {
                    curRect.right = this.getRight() - curRect.left;
                }
                // Example with padding 20: last line bottom 150 against a height of 120 exceeds
                // 100, and since 150 is below 200 - 20, the height becomes 170.
                if (bounds.bottom > curRect.bottom - (marginTop + marginBottom)) {
                    if (bounds.bottom < topLinePt - (marginTop + marginBottom)) {
                        curRect.bottom = bounds.bottom + (marginTop + marginBottom);
                    } else {

                    	// When growing would pass the screen limit, top moves up by the overflow
                    	// and the new height is computed from the original height kept in
                    	// tempHeight.
                    	int tempHeight = curRect.bottom;
                        curRect.top -= (myStaticLayout.getHeight() + (marginTop + marginBottom)) - curRect.bottom;
                        curRect.bottom = (int) topLinePt + (myStaticLayout.getHeight() + (marginTop + marginBottom)) - tempHeight;
                    }
                }
                else {
                    // Text already fits: the height is capped at topLinePt, and with doFit it is
                    // also shrunk to the last line bottom plus padding.
                    if (curRect.bottom > topLinePt) {
                        curRect.bottom = (int)topLinePt;
                    }
                    if (doFit) {
                        curRect.bottom = bounds.bottom + (marginTop + marginBottom);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

	/**
	 * Stores the alignment in textSettingInfo and then applies it either to the selected text
	 * sprite, when the box is hidden and creatingTextBoxFromRect is false, or to the showing editor as a
	 * gravity.
	 */
	public void setTextAlignment(Layout.Alignment nAlign) {
        if(!this.attachPending){
            this.initTextBox();
            this.attachPending = true;
        }
        // Lazily created here; the other formatting methods dereference textSettingInfo in their
        // editor branches, so this creation has to come first.
        if (this.textSettingInfo == null) this.textSettingInfo = new TextSettingInfo(getContext());
        this.textSettingInfo.setTextAlignment(nAlign);

        if (!this.creatingTextBoxFromRect && !this.isShowTextBox()) {
			
			// Sprite edits only apply in mode 3 with exactly one selected sprite that is a
			// TextSprite; zero or several selected sprites are ignored.
			if (modeContext.getMode() == SELECT_MODE) {
                ArrayList<AbstractSprite> lst = modeContext.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        // The same one-time copy appears in every formatting method so whichever
                        // runs first on a sprite moves the pending settings into savedTextSettingInfo.
                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo != null) {
                                savedTextSettingInfo.setTextColor(this.textSettingInfo.getTextColor());
                                savedTextSettingInfo.setTextSize(this.textSettingInfo.getTextSize());
                                savedTextSettingInfo.setTextType(this.textSettingInfo.getTextType());
                                savedTextSettingInfo.setTextFont(this.textSettingInfo.getTextFont());
                                savedTextSettingInfo.setTextAlignment(this.textSettingInfo.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
	            		// Only the alignment changes: origin, size and text are passed back
	            		// unchanged, and the selection is refreshed afterwards so its frame
	            		// matches the modified sprite.
	            		modeContext.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(), 
	            				nAlign, textSprite.getText(), true);
						modeContext.getSelectMode().updateSelection(modeContext, lst);
	            	}
	            }
			}
		} else if (isShowTextBox()) {
			// Table values 1, 2 and 3 give left, right and centered top gravity; any other value
			// leaves the editor's gravity as it is.
			switch (getAlignmentOrdinals()[nAlign.ordinal()]) {
			case 1: textEditor.setGravity(Gravity.TOP | Gravity.LEFT); break;
			case 2: textEditor.setGravity(Gravity.TOP | Gravity.RIGHT); break;
			case 3: textEditor.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); break;
			default: break;
			}
		}
    }


	/**
	 * Replaces every FontSpan with a single span for familyName covering the whole text, in the
	 * editor or in the selected sprite.
	 */
	private void applyFontFamily(String familyName) {
        if(!this.attachPending){
            this.initTextBox();
            this.attachPending = true;
        }

		if (isShowTextBox()) {
            int start = textEditor.getSelectionStart();
            int end = textEditor.getSelectionEnd();
            SpannableStringBuilder textText = (SpannableStringBuilder)textEditor.getText();
            // The editor's text is cast to SpannableStringBuilder, so its Editable must be that
            // class; editableText holds a copy only for the duration of the update.
            this.editableText = new SpannableStringBuilder(textText);
            String tmpFontFamily = this.textSettingInfo.getTextFont();

			// tmpFontFamily ends up as the family of the last span found, or the stored font if
			// the text had none.
			FontSpan[] fontSpanList = textText.getSpans(0, textText.length(), FontSpan.class);
			FontSpan fontSpan = null;
			for (int i = 0; i < fontSpanList.length; i++) {
				fontSpan = fontSpanList[i];
                tmpFontFamily = fontSpan.getFamily();
                textText.removeSpan(fontSpan);
			}
			// SPAN_INCLUSIVE_INCLUSIVE makes text typed at either end inherit the new font.
			fontSpan = new FontSpan(this.context, familyName);
			textText.setSpan(fontSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // setText can move the selection, which is why start and end were read beforehand.
            this.textEditor.setText(textText);

            this.editableText = null;
            // The saved selection is clamped to the new length before being set again, so
            // setSelection never gets an index beyond the text.
            if(savedCaretPosition != -1) {
                if (start > this.textEditor.getText().length()) {
                    start = this.textEditor.getText().length();
                }
                if (end > this.textEditor.getText().length()) {
                    end = this.textEditor.getText().length();
                }
                this.textEditor.setSelection(start, end);
            } else{
                // With no active pointer, textSettingInfo records the family the text had before
                // this call and settingView is refreshed from it.
                this.textSettingInfo.setTextFont(tmpFontFamily);

                if(this.settingView!= null) {
                    this.settingView.updateTextSetting(this.textSettingInfo);
                }

                textEditor.setSelection(textEditor.getText().length() );
            }
		} else {
			if (modeContext.getMode() == SELECT_MODE) {
                ArrayList<AbstractSprite> lst = modeContext.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo != null) {
                                savedTextSettingInfo.setTextColor(this.textSettingInfo.getTextColor());
                                savedTextSettingInfo.setTextSize(this.textSettingInfo.getTextSize());
                                savedTextSettingInfo.setTextType(this.textSettingInfo.getTextType());
                                savedTextSettingInfo.setTextFont(this.textSettingInfo.getTextFont());
                                savedTextSettingInfo.setTextAlignment(this.textSettingInfo.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
                        // The sprite's text is copied, so the spans are swapped on the copy and
                        // only modifyTextSprite changes the sprite itself.
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder((SpannableStringBuilder) textSprite.getText());
                        FontSpan fontSpan = new FontSpan(this.context, familyName);
                        FontSpan[] fontSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), FontSpan.class);
                        for (int i = 0; i < fontSpans.length; i++) {
                            spannableStringBuilder.removeSpan(fontSpans[i]);
                        }
                        spannableStringBuilder.setSpan(fontSpan, 0, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

	            		modeContext.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(), 
	            				textSprite.getAlignment(), spannableStringBuilder, true);
						modeContext.getSelectMode().updateSelection(modeContext, lst);
	            	}
	            }
			}
		}
	}

	/**
	 * Clamps the requested size to 5 through 20 and stores it as a span of four times that value,
	 * e.g. 3 becomes 5 and then a span of 20, while 12 becomes 48.
	 */
	private void applyTextSizeSpan(int size) {
        if (size < 5) {
            size = 5;
        } else if (size > 20) {
            size = 20;
        }

		if (isShowTextBox()) {
            int start = textEditor.getSelectionStart();
            int end = textEditor.getSelectionEnd();

            // Every AbsoluteSizeSpan is removed so exactly one size spans the whole text;
            // tmpFontSize keeps a quarter of the last removed size, or 0 if there was none.
            SpannableStringBuilder textText = (SpannableStringBuilder)textEditor.getText();

            this.editableText = new SpannableStringBuilder(textText);

            AbsoluteSizeSpan[] finishSpans = textText.getSpans(0, textText.length(), AbsoluteSizeSpan.class);
            AbsoluteSizeSpan absoluteSizeSpan = null;
            int tmpFontSize = 0;
            for (int i = 0; i < finishSpans.length; i++) {
                absoluteSizeSpan = finishSpans[i];
                tmpFontSize = absoluteSizeSpan.getSize()/4;
                textText.removeSpan(absoluteSizeSpan);
            }
            absoluteSizeSpan = new AbsoluteSizeSpan(size * 4);
			textText.setSpan(absoluteSizeSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            this.textEditor.setText(textText);
            // The editor's base text size follows the span so the cursor and empty lines match,
            // e.g. 48 at density 2 gives 24.
            this.textEditor.setTextSize((float)(size * 4) / this.density);
            this.editableText = null;
            // With a pointer id set, the earlier selection is restored after clamping to the new
            // length.
            if(savedCaretPosition != -1) {
                if (start > this.textEditor.getText().length()) {
                    start = this.textEditor.getText().length();
                }
                if (end > this.textEditor.getText().length()) {
                    end = this.textEditor.getText().length();
                }
                this.textEditor.setSelection(start, end);
            } else {
                // Without one, the editor size, textSettingInfo and settingView are set from
                // tmpFontSize, the size the text had before this call, and the caret moves to the
                // end.
                this.textEditor.setTextSize((float) (tmpFontSize * 4) / this.density);
                this.textSettingInfo.setTextSize(tmpFontSize);

                if(this.settingView!= null) {
                    this.settingView.updateTextSetting(this.textSettingInfo);
                }

                this.textEditor.setSelection(this.textEditor.getText().length());
            }

        } else {
			if (modeContext.getMode() == SELECT_MODE) {
                ArrayList<AbstractSprite> lst = modeContext.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo != null) {
                                savedTextSettingInfo.setTextColor(this.textSettingInfo.getTextColor());
                                savedTextSettingInfo.setTextSize(this.textSettingInfo.getTextSize());
                                savedTextSettingInfo.setTextType(this.textSettingInfo.getTextType());
                                savedTextSettingInfo.setTextFont(this.textSettingInfo.getTextFont());
                                savedTextSettingInfo.setTextAlignment(this.textSettingInfo.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
                        // The sprite path applies the clamped size the same way, as a single span
                        // of four times the value on a copy of the sprite text.
                        SpannableStringBuilder textTemp = new SpannableStringBuilder(textSprite.getText());
                        AbsoluteSizeSpan[] spans = textTemp.getSpans(0, textTemp.length(), AbsoluteSizeSpan.class);
                        for (int i = 0; i < spans.length; i++) {
                            textTemp.removeSpan(spans[i]);
                        }

						AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan(size * 4);
                        textTemp.setSpan(fontSize, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

	            		modeContext.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(),
	            				textSprite.getAlignment(), textTemp, true);
						modeContext.getSelectMode().updateSelection(modeContext, lst);
	            	}
	            }
			}
		}
	}

	/**
	 * Returns the style bit mask (1 bold, 2 italic, 4 underline), or 0 before textSettingInfo
	 * exists.
	 */
	public int getTextAttribute() {
	    if(this.textSettingInfo != null)
            return this.textSettingInfo.getTextType();
	    else return 0;
	}

	/**
	 * Defaults to 10 until textSettingInfo exists.
	 */
	public int getTextSize() {
        if(this.textSettingInfo != null)
            return this.textSettingInfo.getTextSize();
        else return 10;
	}

	/**
	 * Falls back to Setting.defaultTextColor until textSettingInfo exists.
	 */
	public int getTextColor() {

		if(this.textSettingInfo != null)
            return this.textSettingInfo.getTextColor();
		else return Setting.defaultTextColor;
	}

    /**
     * Finds the largest size whose layout keeps the last line above maxTextHeight minus padding;
     * returns 20 when the box is hidden or empty.
     */
    public int getMaxTextSize(){
        int MAX_TEXT_SIZE = 20;

        if(isShowTextBox() && this.textEditor.getText().length() > 0 && this.textEditor.getLineCount() > 0){
            SpannableStringBuilder textText = new SpannableStringBuilder(this.textEditor.getText());

            Canvas canvas = new Canvas();
            Rect rect = new Rect(0, 0, this.textEditor.getWidth() - this.textEditor.getPaddingLeft() - this.textEditor.getPaddingRight(), this.textEditor.getHeight());
            Rect bounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            // DynamicLayout follows span changes on textText, so one layout instance is remeasured
            // each pass instead of being rebuilt.
            DynamicLayout myStaticLayout = new DynamicLayout(textText, textPaint, rect.width(), (this.textEditor.getLayout() == null ? null : this.textEditor.getLayout().getAlignment()), 1.0f, 0.0f, false);

            int textviewPadding = this.textEditor.getPaddingTop() + this.textEditor.getPaddingBottom();
            // The search starts one above the current setting size, so the loop always runs at
            // least once and the result is never below that size.
            int checkTextSize = modeContext.mSetting.getTextSize();

            // grow the size until the last line no longer fits above the bottom edge
            Object[] spans = textText.getSpans(0, textText.length(), AbsoluteSizeSpan.class);
            if(spans.length>0) {
                AbsoluteSizeSpan absoluteSizeSpan = (AbsoluteSizeSpan) spans[0];
                // Each pass applies checkTextSize * 4 across the whole text and draws onto a
                // Canvas with no bitmap so the layout is brought up to date before reading the
                // last line's bottom.
                do {
                    checkTextSize++;
                    textText.removeSpan(absoluteSizeSpan);

                    absoluteSizeSpan = new AbsoluteSizeSpan(checkTextSize * 4);
                    textText.setSpan(absoluteSizeSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    myStaticLayout.draw(canvas);

                    myStaticLayout.getLineBounds(myStaticLayout.getLineCount() - 1, bounds);
                } while (bounds.bottom < this.maxTextHeight - textviewPadding);
            } else {
                // With no size span present, a new span is added on each pass; only the spans[0]
                // branch removes the previous one.
                do {
                    checkTextSize++;
                    textText.setSpan(new AbsoluteSizeSpan(checkTextSize * 4), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    myStaticLayout.draw(canvas);

                    myStaticLayout.getLineBounds(myStaticLayout.getLineCount() - 1, bounds);
                } while (bounds.bottom < this.maxTextHeight - textviewPadding);
            }
            // The loop exits on the first size that no longer fits, so the answer is one less:
            // starting at 10 with 15 the first to overflow gives 14.
            MAX_TEXT_SIZE = checkTextSize - 1;
        }
        return MAX_TEXT_SIZE;
	}

	/**
	 * Sets one color over the whole text: in the editor from the argument, and on the selected
	 * sprite from modeContext.mSetting.getTextColor().
	 */
	private void applyTextColorSpan(int color) {
		if (isShowTextBox()) {


            // Spans are changed directly on the editor's Editable without setText, so selection
            // and caret stay where they were.
            SpannableStringBuilder textText = (SpannableStringBuilder)this.textEditor.getText();
            ForegroundColorSpan foregroundColorSpan = null;

            ForegroundColorSpan[] spans = textText.getSpans(0, textText.length(), ForegroundColorSpan.class);
            for (int i = 0; i < spans.length; i++) {
                textText.removeSpan(spans[i]);
            }
            spans = null;
            foregroundColorSpan = new ForegroundColorSpan(color);


            // Inclusive flags make characters typed at either end take this color.
            textText.setSpan(foregroundColorSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		} else {
			
			// Same single-TextSprite rule as the other formatting methods: mode 3 with exactly one
			// selected sprite.
			if (modeContext.getMode() == SELECT_MODE) {
                ArrayList<AbstractSprite> lst = modeContext.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {


                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo != null) {
                                savedTextSettingInfo.setTextColor(this.textSettingInfo.getTextColor());
                                savedTextSettingInfo.setTextSize(this.textSettingInfo.getTextSize());
                                savedTextSettingInfo.setTextType(this.textSettingInfo.getTextType());
                                savedTextSettingInfo.setTextFont(this.textSettingInfo.getTextFont());
                                savedTextSettingInfo.setTextAlignment(this.textSettingInfo.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
	            		SpannableStringBuilder textTemp = new SpannableStringBuilder(textSprite.getText());
	            		ForegroundColorSpan[] spans = textTemp.getSpans(0, textTemp.length(), ForegroundColorSpan.class);
	            		for (int i = 0; i < spans.length; i++) {
	            			textTemp.removeSpan(spans[i]);
	            		}
	            		spans = null;
	            		// This value comes from the setting object, not from the color argument,
	            		// so the setting has to hold the wanted color before this path runs.
	            		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(modeContext.mSetting.getTextColor());
	            		textTemp.setSpan(foregroundColorSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);	            		

	            		modeContext.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(),
	            				textSprite.getAlignment(), textTemp, true);
						modeContext.getSelectMode().updateSelection(modeContext, lst);
	            	}
	            }
			}
		}
	}

	/**
	 * Applies a bit mask of styles to the whole text: 1 bold, 2 italic, 4 underline, e.g. 5 gives
	 * bold and underline with no italic.
	 */
	private void applyTextStyle(final int attrValue) {
		if (isShowTextBox()) {
            SpannableStringBuilder textText = (SpannableStringBuilder) this.textEditor.getText();

            this.editableText = new SpannableStringBuilder(textText);

            int start = this.textEditor.getSelectionStart();
            int end = this.textEditor.getSelectionEnd();

            // While removing existing styles, tmpFontAttr rebuilds the mask the text had, e.g. a
            // bold span plus an underline span yields 5.
            CharacterStyle[] characterSpans = textText.getSpans(0, textText.length(), StyleSpan.class);
            StyleSpan styleSpan = null;
            int tmpFontAttr = 0;

            for (int i = 0; i < characterSpans.length; i++) {
                styleSpan = (StyleSpan) characterSpans[i];
                if(styleSpan.getStyle() == Typeface.BOLD){
                    tmpFontAttr |= 1;
                }
                if(styleSpan.getStyle() == Typeface.ITALIC){
                    tmpFontAttr |= 2;
                }
                textText.removeSpan(styleSpan);
            }
            characterSpans = null;

            // Any underline span adds bit 4, however many there are.
            characterSpans = textText.getSpans(0, textText.length(), UnderlineSpan.class);
            UnderlineSpan underlineSpan = null;
            for (int i = 0; i < characterSpans.length; i++) {
                tmpFontAttr |= 4;
                underlineSpan = (UnderlineSpan) characterSpans[i];
                textText.removeSpan(underlineSpan);
                underlineSpan = null;
            }

            // Each requested bit adds one span over the full text; a mask of 0 leaves the text
            // unstyled.
            if ((attrValue & 1) == 1) {
                textText.setSpan(new StyleSpan(Typeface.BOLD), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if ((attrValue & 2) == 2) {
                textText.setSpan(new StyleSpan(Typeface.ITALIC), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if ((attrValue & 4) == 4) {
                textText.setSpan(new UnderlineSpan(), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            this.textEditor.setText(textText);
		
            this.editableText = null;
            // As in the font and size methods, a pointer id restores the clamped selection,
            // otherwise the previous mask goes to textSettingInfo and settingView and the caret
            // moves to the end.
            if(savedCaretPosition != -1) {
                if (start > this.textEditor.getText().length()) {
                    start = this.textEditor.getText().length();
                }
                if (end > this.textEditor.getText().length()) {
                    end = this.textEditor.getText().length();
                }
                this.textEditor.setSelection(start, end);
            } else {
                this.textSettingInfo.setTextType(tmpFontAttr);

                if(this.settingView!= null) {
                    this.settingView.updateTextSetting(this.textSettingInfo);
                }

                textEditor.setSelection(textEditor.getText().length());
            }

		} else {
			

			// The sprite path edits a copy of its text and replaces the whole text through
			// modifyTextSprite.
			if (modeContext.getMode() == SELECT_MODE) {
				
                ArrayList<AbstractSprite> lst = modeContext.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo != null) {
                                savedTextSettingInfo.setTextColor(this.textSettingInfo.getTextColor());
                                savedTextSettingInfo.setTextSize(this.textSettingInfo.getTextSize());
                                savedTextSettingInfo.setTextType(this.textSettingInfo.getTextType());
                                savedTextSettingInfo.setTextFont(this.textSettingInfo.getTextFont());
                                savedTextSettingInfo.setTextAlignment(this.textSettingInfo.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
	            		SpannableStringBuilder textTemp = new SpannableStringBuilder(textSprite.getText());
	            		// This span list is read once and used by both removal loops below, so the
	            		// bold span added between them is not in it and survives the italic pass.
	            		Object[] characterSpans = textTemp.getSpans(0, textTemp.length(), StyleSpan.class);
	            		StyleSpan characterSpan = null;

	            		// Only spans whose style equals BOLD are removed here; ITALIC is handled
	            		// by the next loop.
	            		for (int i = 0; i < characterSpans.length; i++) {
	            			characterSpan = (StyleSpan) characterSpans[i];
	            			if(characterSpan.getStyle() == Typeface.BOLD) {
	            				textTemp.removeSpan(characterSpan);
	            			}
	            		}
	            		
	            		if ((attrValue & 1) == 1) {
	            			characterSpan = new StyleSpan(Typeface.BOLD);
	            			textTemp.setSpan(characterSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            		}
	            		
	            		for (int i = 0; i < characterSpans.length; i++) {
	            			characterSpan = (StyleSpan) characterSpans[i];
	            			if(characterSpan.getStyle() == Typeface.ITALIC) {
	            				textTemp.removeSpan(characterSpan);
	            			}
	            		}
	            		if ((attrValue & 2) == 2) {
	            			characterSpan = new StyleSpan(Typeface.ITALIC);
	            			textTemp.setSpan(characterSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            		}
	            		
	            		// Underline spans are fetched fresh and all removed before bit 4 decides
	            		// whether to add one back.
	            		characterSpans = textTemp.getSpans(0, textTemp.length(), UnderlineSpan.class);
	            		UnderlineSpan underlineSpan = null;
	            		
	            		for (int i = 0; i < characterSpans.length; i++) {
	            			underlineSpan = (UnderlineSpan) characterSpans[i];
	            			textTemp.removeSpan(underlineSpan);
	            			underlineSpan = null;
	            		}
	            		
	            		if ((attrValue & 4) == 4) {
	            			underlineSpan = new UnderlineSpan();
	            			textTemp.setSpan(underlineSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            		}

	            		// Width, height, origin and alignment stay the same; the selection is then
	            		// refreshed for the modified sprite.
	            		modeContext.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(),
	            				textSprite.getAlignment(), textTemp, true);
						modeContext.getSelectMode().updateSelection(modeContext, lst);
	            	}	
	            }
			}
		}
	}

	/*
	 * Hosts an editable text box over the drawing canvas and inserts stroke objects into the scene.
	 * Each createTextBox variant builds the editor the first time it runs (initTextBox, guarded by
	 * attachPending). It then places the editor with RelativeLayout margins, scales it to the canvas,
	 * sets its typeface and spans from textSettingInfo, and shows and focuses it. The getter and
	 * showTextBox methods read or change that same editor, and return neutral values while it does not
	 * exist yet. drawStrokeObject waits for the render thread, turns rendering off, forces blocking
	 * mode, inserts and re-renders the stroke, then restores both settings.
	 */

	private static int[] resizeHandleSwitchMap;

	boolean isTouching = false;

	boolean isResizing = false;

	LinkedList<ObjectInfo> objectInfoList;

	/**
	 * Default editor size in pixels. The editor is created at this size, and boxes created from a
	 * touch point use it too.
	 *
	 * Size used for a new editable text box when the saved rectangle has zero or negative width or
	 * height.
	 */
	private int defaultTextBoxWidth = 300;

	private int defaultTextBoxHeight = 200;
	/** The view shown with the text box in kids popup mode */
	private View bottomHandleView;

	/** The popupView */
	private View popupView;

	private Drawable editableBackground;

	/**
	 * Set to true when a box is created or shown, follows the show argument in showTextBox, and is
	 * cleared when initTextBox builds a new editor.
	 */
	private boolean isTextTouched = false;

	/**
	 * One-shot guard: savedTextSettingInfo receives a copy of textSettingInfo only once, on the first
	 * rect-based creation that happens while settingView and textSettingInfo are both non-null.
	 */
	private boolean textSettingCopied = false;

	private boolean redrawEnabled = true;

	/**
	 * When true, initTextBox never creates the editor, so the create methods have no editor to
	 * work on.
	 */
	private boolean isTextLocked = false;

	/**
	 * Does nothing unless the parent is a RelativeLayout. A new drawable loader and a new delete
	 * popup are made on every call, but the editor itself is built only while textEditor is null.
	 */
	private void initTextBox() {
		if (getParent() instanceof RelativeLayout) {
			RelativeLayout parent = (RelativeLayout) getParent();
			dropperResources = new TextBoxDrawableLoader(context, fontDirectory);
			if (textEditor == null && !isTextLocked) {
				textEditor = new CursorEditText(context);
				try {
					// The runtime may lack this method; catching NoSuchMethodError means such a
					// runtime only logs a warning and keeps its default cursor.
					textEditor.setCursorColor(Color.BLACK);
				} catch (NoSuchMethodError e) {
					DebugLog.warn("makeEditText, EditText.setCursorColor, NoSuchMethodError");
				}

				textEditor.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						// The menu is kept so that showTextBox(false) can close it later.
						contextMenu = menu;
					}
				});

				if (settingView != null) {
					textEditor.setHint(settingView.getHintText());
				} else {
					textEditor.setHint("Insert Text");
				}

				textEditor.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

				textEditor.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

				textEditor.setGravity(Gravity.TOP);

				textEditor.addTextChangedListener(textWatcher);

				textEditor.setOnLongClickListener(new OnLongClickListener() {

					public boolean onLongClick(View v) {
						// A long press that has a selection moves the cursor to the start.
						// Returning false lets the default long-click handling go on.
						if (textEditor.hasSelection())
							textEditor.setSelection(0);
						return false;
					}
				});
				// Two backgrounds are loaded: editableBackground is used when the setting says
				// text is editable, backgroundDrawable otherwise. The create methods pick between
				// them on each call.
				editableBackground = dropperResources.loadDrawable("/textbox1.9.png");
				backgroundDrawable = dropperResources.loadDrawable("/textbox2.9.png");

				textEditor.setBackgroundDrawable(backgroundDrawable);

				textEditor.setPadding(40, 40, 40, 40);

				if (parent != null) {
					RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(defaultTextBoxWidth,
							defaultTextBoxHeight);
					// The editor is inserted at the settingView's index, so it is drawn beneath
					// that view. If settingView is not a child, the index is -1 and addView
					// appends the editor at the end.
					int index = parent.indexOfChild(settingView);
					parent.addView(textEditor, index, textParams);
				}
				textEditor.setOnTouchListener(textBoxTouchListener);

				// Only release strings that start with "4" get the hover listener; for example 4.4
				// matches, while 5.0 or 10 do not.
				if (Build.VERSION.RELEASE.startsWith("4")) {
					textEditor.setOnHoverListener(hoverDelegate.defaultHoverListener);
				}

				textEditor.setOnFocusChangeListener(textBoxFocusListener);
				isTextTouched = false;
				// The editor starts hidden; only a create method or showTextBox(true) makes it
				// visible.
				textEditor.setVisibility(INVISIBLE);
				textEditor.setIncludeFontPadding(false);
			}

			density = getContext().getResources().getDisplayMetrics().density;
			if (modeContext.mSetting.isKidsPopup()) {
				makeTextDeletePopupKids();
			} else {
				makeTextDeletePopup();
			}
		}
	}

	/**
	 * Loader for the text box drawables.
	 *
	 * Converts dp values to pixels and builds the state drawables for the dropper popup made by
	 * createSpoidLayout.
	 *
	 * Converts dips to pixels and loads the dropper drawables; it is created together with the
	 * dropper panel.
	 *
	 * Created lazily by whichever popup builder runs first and shared by both, so fontDirectory
	 * must be set before that first build.
	 */
	private TextBoxDrawableLoader dropperResources;

	/**
	 * Creates the text box.
	 *
	 * @param textRect
	 *            the text rect
	 * @param text
	 *            the editable text
	 * @param textInfo
	 *            the settings to apply
	 */
	@Override
	public void createTextBox(RectF textRect, Editable text, TextInfo textInfo) {

		// Builds a box from a TextInfo. It returns silently when modeContext or textInfo is
		// missing or text input is disabled. Otherwise it copies textInfo's style into the shared
		// textSettingInfo, aligns the editor's content area with textRect, and rebuilds the text
		// with spans covering all of it.
		if (modeContext == null) {
			return;
		}

		if (textInfo == null) {
			return;
		}

		if (modeContext.mSetting.isTextInputDisabled()) {
			return;
		}

		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}
		if (modeContext.mSetting.isTextEditable()) {
			textEditor.setBackgroundDrawable(editableBackground);
		} else {
			textEditor.setBackgroundDrawable(backgroundDrawable);
		}
		// A background drawable with its own padding replaces the view's padding, so the 40 px
		// padding is set again after each background swap.
		textEditor.setPadding(40, 40, 40, 40);

		if (!textSettingCopied) {
			if (settingView != null) {
				if (textSettingInfo != null) {
					savedTextSettingInfo.setTextColor(textSettingInfo.getTextColor());
					savedTextSettingInfo.setTextSize(textSettingInfo.getTextSize());
					savedTextSettingInfo.setTextType(textSettingInfo.getTextType());
					savedTextSettingInfo.setTextFont(textSettingInfo.getTextFont());
					savedTextSettingInfo.setTextAlignment(textSettingInfo.getTextAlignment());
					textSettingCopied = true;
				}
			}
		}

		if (textSettingInfo != null && textInfo != null) {

			// This overwrites the shared textSettingInfo, so later point-based boxes use this
			// TextInfo's color, size, style, font and alignment.
			textSettingInfo.setTextColor(textInfo.color);
			textSettingInfo.setTextSize(textInfo.size);
			textSettingInfo.setTextType(textInfo.textStyle);
			textSettingInfo.setTextFont(textInfo.textFont);
			textSettingInfo.setTextAlignment(textInfo.alignment);

			setTextSettingViewInfo(textSettingInfo);

		}
		modeContext.mSetting.setMaxTextSize(getMaxTextSize());

		RelativeLayout parent = (RelativeLayout) getParent();


		creatingTextBoxFromRect = true;

		if (parent != null) {

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

			// Padding is subtracted so that the text, not the background edge, lands at textRect.
			// For example, textRect.left 100 minus padding 40 gives leftMargin 60.
			p.leftMargin = (int) textRect.left - textEditor.getPaddingLeft();
			p.topMargin = (int) textRect.top - textEditor.getPaddingTop();

			// Size comes from textInfo.rectf plus both paddings; a rectf 200 px wide gives width
			// 280.
			p.width = (int) (textInfo.rectf.width() + textEditor.getPaddingLeft() + textEditor.getPaddingRight());
			p.height = (int) (textInfo.rectf.height() + textEditor.getPaddingTop() + textEditor
					.getPaddingBottom());

			// The right and bottom margins take up whatever space this view has left past the box;
			// they become negative when the box extends beyond the view.
			p.rightMargin = this.getWidth() - (p.leftMargin + p.width);
			p.bottomMargin = this.getHeight() - (p.topMargin + p.height);

			// The box corner is mapped into scene space and rounded after the padding is removed.
			PointF leftTop = modeContext.mStage.mapToScene(new PointF(textRect.left, textRect.top));
			leftTop.x = (float) Math.round(leftTop.x - textEditor.getPaddingLeft());
			leftTop.y = (float) Math
					.round(leftTop.y - textEditor.getPaddingTop());

			// The height left below the box in the canvas: for example, canvas height 1000, scene
			// top 300 and read-only rect top 50 give 650. A box starting above the scene gets the
			// full canvas height.
			if (leftTop.y < 0) {
				maxTextHeight = modeContext.mSetting.getCanvasHeight();
			} else {
				maxTextHeight = modeContext.mSetting.getCanvasHeight()
						- (leftTop.y + modeContext.mSetting.getReadOnlyCanvasRect().top);
			}
			if (applyTransform) {
				textEditor.setPivotX(39);
				textEditor.setPivotY(39);
				textEditor.setScaleX(getScale());
				textEditor.setScaleY(getScale());

			}
			isTextTouched = true;
			SpannableStringBuilder spannedText = null;

			if (textSettingInfo != null) {
				// Uses the cached typeface when there is one. Otherwise it loads the font file
				// listed in fontPaths, and any exception while loading falls back to sans-serif
				// normal.
				if (!FontSpan.typefaceCache.containsKey(textSettingInfo.getTextFont())) {
					try {
						Typeface tf = Typeface.createFromFile(FontSpan.fontPaths
								.get(textSettingInfo.getTextFont()));
						textEditor.setTypeface(tf);
					} catch (Exception e) {
						textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
					}

				} else {
					Typeface tf = FontSpan.typefaceCache.get(textSettingInfo.getTextFont());
					textEditor.setTypeface(tf);
				}

				FontSpan newFont = new FontSpan(context, textSettingInfo.getTextFont());

				textEditor.setText(text, TextView.BufferType.SPANNABLE);

				// The text is set, then read back as a plain string, so any spans the caller
				// passed are dropped. The new spans always cover the whole string.
				spannedText = new SpannableStringBuilder(textEditor.getText().toString());
				int len = spannedText.length();

				// INCLUSIVE_INCLUSIVE spans grow to take in characters typed at either end, so new
				// input keeps the same font, color and size.
				spannedText.setSpan(newFont, 0, spannedText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(textSettingInfo.getTextColor());

				spannedText.setSpan(foregroundSpan, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				// The span size is the setting size times 4 in pixels; for example, size 10 gives
				// 40 px.
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(textSettingInfo.getTextSize() * 4);
				spannedText.setSpan(sizeSpan, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				// textInfo.textStyle is changed in place by ORing in the setting's type, so the
				// caller's TextInfo keeps those bits. Bit 1 adds bold, 2 italic and 4 underline;
				// for example, 3 gives bold and italic spans.
				textInfo.textStyle |= textSettingInfo.getTextType();
				if ((textInfo.textStyle & 0x1) == 0x1) {
					spannedText.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				textInfo.textStyle |= textSettingInfo.getTextType();
				if ((textInfo.textStyle & 0x2) == 0x2) {
					spannedText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}

				textInfo.textStyle |= textSettingInfo.getTextType();
				if ((textInfo.textStyle & 0x4) == 0x4) {
					spannedText.setSpan(new UnderlineSpan(), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}

			}

			if (this.getHeight() < p.height) {
				isFixedHeight = true;
			}
			textEditor.setLayoutParams(p);

			editableText = new SpannableStringBuilder(spannedText);

			textEditor.setText(spannedText);
			isFixedHeight = false;
			textEditor.setVisibility(View.VISIBLE);
			// The cursor is placed after the last character so typing continues the existing text.
			textEditor.setSelection(textEditor.getText().length());
			if (textSettingInfo != null) {
				setTextAlignment(textSettingInfo.getTextAlignment());

			}

			// The delete popup is moved to follow the box before the editor takes focus.
			updatePopupPosition(true);

			textEditor.requestFocus();
			textEditor.invalidate();
		}
		creatingTextBoxFromRect = false;
	}

	/**
	 * Creates the text box.
	 * 
	 * @param textBoxRect
	 *            the text box rect
	 * @param text
	 *            the editable text
	 * @param align
	 *            the text alignment
	 */
	public void createTextBox(RectF textBoxRect, Editable text, Layout.Alignment align) {

		// Builds a box from text that already has styles, with the alignment given as an argument.
		// Unlike the TextInfo version, it does not change textSettingInfo's values: it reads the
		// style, color and strike flags back from the text's spans. It uses margins in parent
		// coordinates, clamps the box to this view, and resets rotation.
		if (modeContext == null) {
			return;
		}

		if (modeContext.mSetting.isTextInputDisabled()) {
			return;
		}

		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}
		if (modeContext.mSetting.isTextEditable()) {
			textEditor.setBackgroundDrawable(editableBackground);
		} else {
			textEditor.setBackgroundDrawable(backgroundDrawable);
		}
		textEditor.setPadding(40, 40, 40, 40);

		if (!textSettingCopied) {
			if (settingView != null) {
				if (textSettingInfo != null) {
					savedTextSettingInfo.setTextColor(textSettingInfo.getTextColor());
					savedTextSettingInfo.setTextSize(textSettingInfo.getTextSize());
					savedTextSettingInfo.setTextType(textSettingInfo.getTextType());
					savedTextSettingInfo.setTextFont(textSettingInfo.getTextFont());
					savedTextSettingInfo.setTextAlignment(textSettingInfo.getTextAlignment());
					textSettingCopied = true;
				}
			}
		}

		setTextSettingViewInfo(textSettingInfo);

		RelativeLayout parent = (RelativeLayout) getParent();

		creatingTextBoxFromRect = true;

		if (parent != null) {

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

			p.leftMargin = (int) textBoxRect.left - textEditor.getPaddingLeft();
			p.topMargin = (int) textBoxRect.top - textEditor.getPaddingTop();
			// Adding getLeft and getTop turns view coordinates into parent coordinates; for
			// example, textBoxRect.left 100, padding 40 and getLeft 20 give 80.
			p.leftMargin = p.leftMargin + getLeft();
			p.topMargin = p.topMargin + getTop();

			p.width = (int) (textBoxRect.width() + textEditor.getPaddingLeft() + textEditor.getPaddingRight());
			p.height = (int) (textBoxRect.height() + textEditor.getPaddingTop() + textEditor.getPaddingBottom());

			PointF leftTop = modeContext.mStage.mapToScene(new PointF(textBoxRect.left, textBoxRect.top));
			leftTop.x = (float) Math.round(leftTop.x - textEditor.getPaddingLeft());
			leftTop.y = (float) Math
					.round(leftTop.y - textEditor.getPaddingTop());

			/* Check text box rect to fit safe canvas area */
			if (leftTop.x + p.width > this.getRight()) {
				// A box that would pass this view's right or bottom edge is cut to end there; for
				// example, getRight 800 and leftMargin 600 give width 200.
				p.width = this.getRight() - p.leftMargin;
			}
			if (leftTop.y + p.height > this.getBottom()) {
				p.height = this.getBottom() - p.topMargin;
			}
			// The right and bottom margins stay 0 unless the box still overflows, in which case
			// they are set to the box's far edge. Note the right test uses >, while the bottom
			// test uses >=.
			if (p.leftMargin + p.width > this.getRight()) {
				p.rightMargin = p.leftMargin + p.width;
			} else {
				p.rightMargin = 0;
			}
			if (p.topMargin + p.height >= this.getBottom()) {
				p.bottomMargin = p.topMargin + p.height;
			} else {
				p.bottomMargin = 0;
			}

			if (leftTop.y < 0) {
				maxTextHeight = modeContext.mSetting.getCanvasHeight();
			} else {
				maxTextHeight = modeContext.mSetting.getCanvasHeight() - (leftTop.y + modeContext.mSetting
						.getReadOnlyCanvasRect().top);
			}
			if (applyTransform) {
				textEditor.setPivotX(39);
				textEditor.setPivotY(39);
				textEditor.setScaleX(getScale());
				textEditor.setScaleY(getScale());
				textEditor.setRotation(0);
			}

			isTextTouched = true;
			textEditor.setLayoutParams(p);

			// The snapshot and the editor both take the caller's text with its spans still in
			// place.
			editableText = new SpannableStringBuilder(text);
			textEditor.setText(text, TextView.BufferType.SPANNABLE);

			if (!FontSpan.typefaceCache.containsKey(textSettingInfo.getTextFont())) {
				try {
					Typeface tf = Typeface.createFromFile(FontSpan.fontPaths
							.get(textSettingInfo.getTextFont()));
					textEditor.setTypeface(tf);
				} catch (Exception e) {
					textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
				}
				DebugLog.debug("SAMPLECORP/DRAW", String.format("createTextBox(RectF,Editable,Alignment) => %s : not cached",
						"/system/fonts/" + textSettingInfo.getTextFont()), new Object[0]);
			} else {
				Typeface tf = FontSpan.typefaceCache.get(textSettingInfo.getTextFont());
				textEditor.setTypeface(tf);
			}

			// Rebuilds the style bitmask from the text's spans: bold 1, italic 2, underline 4,
			// strikethrough 8. For example, underline plus strikethrough gives 12, which
			// applyTextStyle then applies.
			int textStyle = 0;
			Object[] styleSpans = text.getSpans(0, text.length(), StyleSpan.class);

			for (int i = 0; i < styleSpans.length; i++) {
				if (((StyleSpan) styleSpans[i]).getStyle() == Typeface.BOLD) {
					textStyle |= 1;
				} else if (((StyleSpan) styleSpans[i]).getStyle() == Typeface.ITALIC) {
					textStyle |= 2;
				}
			}

			UnderlineSpan[] uSpans = text.getSpans(0, text.length(), UnderlineSpan.class);
			if (uSpans.length > 0) {
				textStyle |= 4;
			}

			StrikethroughSpan[] sSpans = text.getSpans(0, text.length(), StrikethroughSpan.class);
			if (sSpans.length > 0) {
				textStyle |= 8;
			}

			// The first color span sets the box color. The size is taken from the setting only
			// when such a span exists.
			ForegroundColorSpan[] fSpans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
			if (fSpans.length > 0) {
				int color = fSpans[0].getForegroundColor();
				applyTextColorSpan(color);
				applyTextSizeSpan(modeContext.mSetting.getTextSize());
			}
			textEditor.setVisibility(View.VISIBLE);
			// Alignment and popup position are set before the cursor moves to the end and the
			// rebuilt style is applied.
			setTextAlignment(align);
			updatePopupPosition(true);
			textEditor.setSelection(textEditor.getText().length());
			applyTextStyle(textStyle);
			textEditor.requestFocus();
			textEditor.invalidate();
		}
		creatingTextBoxFromRect = false;
	}


	/**
	 * Creates an empty box near a touch point and returns early for points outside the allowed
	 * area. The box is placed 30 px up and left of the point, pushed inside canvasBounds, and
	 * given zero-length spans that typed text will take on.
	 */
	@Override
	public void createTextBox(Point startPoint) {

		if (modeContext == null) {
			return;
		}

		if (modeContext.mSetting.isTextInputDisabled()) {
			return;
		}

		if (isPointOutsideRect(startPoint.x, startPoint.y)) {
			return;
		}

		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}

		if (modeContext.mSetting.isTextEditable()) {
			textEditor.setBackgroundDrawable(editableBackground);
		} else {
			textEditor.setBackgroundDrawable(backgroundDrawable);
		}
		textEditor.setPadding(40, 40, 40, 40);
		textEditor.setFocusableInTouchMode(true);
		modeContext.mSetting.setMaxTextSize(getMaxTextSize());
		RectF safeCanvas = new RectF(canvasBounds);
		RectF safeAreaRect = new RectF(modeContext.mStage.mapFromScene(safeCanvas));

		RelativeLayout parent = (RelativeLayout) getParent();

		if (parent != null) {
			creatingTextBox = true;

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

			float left = (startPoint.x);
			float top = (startPoint.y);
			int HALF_SIZE_OF_RESIZE_RECT = 30;

			// Subtracting and then adding getLeft and getTop cancels out, so the net margin is the
			// point minus 30; for example, a touch at (200,150) gives margins (170,120).
			p.leftMargin = (int) (left) - HALF_SIZE_OF_RESIZE_RECT - getLeft();
			p.topMargin = (int) (top) - HALF_SIZE_OF_RESIZE_RECT - getTop();
			p.width = defaultTextBoxWidth;
			p.height = defaultTextBoxHeight;
			p.leftMargin = p.leftMargin + getLeft();
			p.topMargin = p.topMargin + getTop();

			PointF leftTop = modeContext.mStage.mapToScene(new PointF((float) p.leftMargin + textEditor.getPaddingLeft(), p.topMargin + textEditor.getPaddingTop()));

			leftTop.x = (float) Math.round(leftTop.x - textEditor.getPaddingLeft());
			leftTop.y = (float) Math.round(leftTop.y - textEditor.getPaddingTop());

			// Overflow past the scene's right or bottom edge pulls the box back so its scaled size
			// ends at the safe edge; for example, right 800, width 300 and scale 1 give leftMargin
			// 500. The left and top checks run afterwards, so they win when the box is larger than
			// the canvas.
			if (leftTop.x + p.width > safeCanvas.right) {
				p.leftMargin = (int) (safeAreaRect.right - p.width * getScale());
			}
			if (leftTop.x < safeCanvas.left) {
				p.leftMargin = (int) safeAreaRect.left;
			}
			if (leftTop.y + p.height > safeCanvas.bottom) {
				p.topMargin = (int) (safeAreaRect.bottom - p.height * getScale());
				// leftTop.y is kept in step with the clamped position because maxTextHeight is
				// computed from it below.
				leftTop.y = (float) (safeCanvas.bottom) - p.height;
			}
			if (leftTop.y < safeCanvas.top) {
				p.topMargin = (int) safeAreaRect.top;
				leftTop.y = (float) safeCanvas.top;
			}
			if (p.leftMargin + p.width > this.getRight()) {
				p.rightMargin = p.leftMargin + p.width;
			} else {
				p.rightMargin = 0;
			}
			if (p.topMargin + p.height > this.getBottom()) {
				p.bottomMargin = p.topMargin + p.height;
			} else {
				p.bottomMargin = 0;
			}
			if (applyTransform) {
				textEditor.setPivotX(39);
				textEditor.setPivotY(39);
				textEditor.setScaleX(getScale());
				textEditor.setScaleY(getScale());
				textEditor.setRotation(0);
			}
			try {
				isTextTouched = true;
				textEditor.setText("");
				textEditor.setLayoutParams(p);
				// The height left is measured from the screen height, not the canvas height; for
				// example, 1280 minus a scene top of 200 gives 1080.
				maxTextHeight = modeContext.mSetting.getScreenHeight() - leftTop.y;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The font span uses mSetting's font, while the editor typeface below comes from
			// textSettingInfo's font.
			FontSpan newFont = new FontSpan(context, modeContext.mSetting.getTextFont());

			if (!FontSpan.typefaceCache.containsKey(textSettingInfo.getTextFont())) {
				try {
					Typeface tf = Typeface.createFromFile(FontSpan.fontPaths
							.get(textSettingInfo.getTextFont()));
					textEditor.setTypeface(tf);

				} catch (Exception e) {
					textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
					// When the font fails to load, the setting's font is replaced by the default,
					// so the font span and later creations no longer name that font.
					textSettingInfo.setTextFont(Setting.DEFAULT_TEXT_FONT);
				}

				DebugLog
						.debug("SAMPLECORP/DRAW",
								String.format("createTextBox(Point) => %s : not cached", "/system/fonts/" + textSettingInfo.getTextFont()), new Object[0]);
			} else {
				Typeface tf = FontSpan.typefaceCache.get(textSettingInfo.getTextFont());
				textEditor.setTypeface(tf);
				if (textSettingInfo.getTextFont() == null) {
					textSettingInfo.setTextFont(Setting.DEFAULT_TEXT_FONT);
				}
			}

			// setTextSize(float) takes scaled pixels, so the pixel size is divided by density; for
			// example, size 10 at density 2 gives 20 sp, which is 40 px at font scale 1.
			textEditor.setTextSize((textSettingInfo.getTextSize() * 4) / density);
			// The text was just cleared, so every span here has zero length. INCLUSIVE_INCLUSIVE
			// makes the first typed characters take on color, size, font and style.
			SpannableStringBuilder spText = new SpannableStringBuilder(textEditor.getText().toString());

			ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(textSettingInfo.getTextColor());
			spText.setSpan(foregroundSpan, 0, spText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(textSettingInfo.getTextSize() * 4);
			spText.setSpan(sizeSpan, 0, spText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			spText.setSpan(newFont, 0, spText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			int len = spText.length();

			int textStyle = textSettingInfo.getTextType();
			if ((textStyle & 0x1) == 0x1) {
				spText.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if ((textStyle & 0x2) == 0x2) {
				spText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if ((textStyle & 0x4) == 0x4) {
				spText.setSpan(new UnderlineSpan(), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			textEditor.setText(spText);
			textEditor.setVisibility(View.VISIBLE);
			textEditor.setSelection(0);
			setTextAlignment(textSettingInfo.getTextAlignment());
			updatePopupPosition(true);
			textEditor.requestFocus();
			textEditor.invalidate();
			// This flag is cleared only on the path where a parent exists, which is also the only
			// path that set it.
			creatingTextBox = false;
		}
	}

	@Override
	public boolean isShowTextBox() {
		// Returns false until an editor has been created, so callers need no null check.
		if (textEditor == null) {
			return false;
		}
		return (textEditor.getVisibility() == View.VISIBLE);
	}

	@Override
	public Point getTextBoxPosition() {
		// The editor may be created here without setting attachPending. If it still cannot be
		// built, because the parent is not a RelativeLayout or text is locked, the method returns
		// (0,0).
		if (textEditor == null) {
			initTextBox();
		}

		Point point = new Point();
		if (textEditor == null) {
			point.x = 0;
			point.y = 0;
			return point;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textEditor
				.getLayoutParams();
		// Margin plus padding gives the top-left of the text content, which is the same corner the
		// rect-based create methods take as input.
		point.x = params.leftMargin + textEditor.getPaddingLeft();
		point.y = params.topMargin + textEditor.getPaddingTop();
		return point;
	}

	@Override
	public int getTextBoxWidth() {
		int width = 0;
		if (textEditor == null) {
			return width;
		}
		// Content width without padding; an editor 380 px wide gives 300. It is 0 before the first
		// layout pass.
		width = textEditor.getWidth() - textEditor.getPaddingLeft() - textEditor.getPaddingRight();
		return width;

	}

	@Override
	public int getTextBoxHeight() {
		int height = 0;
		if (textEditor == null) {
			return height;
		}
		height = textEditor.getHeight() - textEditor.getPaddingTop() - textEditor.getPaddingBottom();
		return height;
	}

	@Override
	public Layout.Alignment getTextBoxAlignment() {
		return (textSettingInfo != null) ? textSettingInfo.getTextAlignment()
				: Setting.DEFAULT_TEXT_ALIGNMENT;
	}

	@Override
	public Editable getTextBoxText() {
		// Returns a copy, so changes the caller makes do not reach the editor.
		return (textEditor == null) ? new SpannableStringBuilder() : new SpannableStringBuilder(
				textEditor.getText());
	}

	@Override
	public void showTextBox(boolean show) {
		if (textEditor == null) {
			return;
		}

		isTextTouched = show;
		textEditor.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);

		// In kids popup mode, the bottom handle view follows the editor's visibility; otherwise
		// the delete popup does. Hiding the box also closes any context menu it opened.
		if (modeContext != null && modeContext.mSetting.isKidsPopup()) {
			if (bottomHandleView != null) {
				bottomHandleView.setVisibility(textEditor.getVisibility());
			}
		} else if (popupView != null) {
			popupView.setVisibility(textEditor.getVisibility());
		}

		if (show == false && contextMenu != null) {
			contextMenu.close();
			contextMenu = null;
		}

	}

	/**
	 * Inserts a new BaseObjectSprite instance into the SDK.
	 * 
	 * @param strokeInfo
	 *            - A StrokeInfo instance which holds parameters for stroke creation.
	 * @return True when the stroke insertion was carried out, false when the preconditions are not met.
	 * @see {@link StrokeInfo}
	 */

	protected boolean drawStrokeObject(StrokeInfo strokeInfo) {
		// Returns false only when these preconditions fail. It returns true even when no stroke
		// could be created from strokeInfo.
		if (!resourceMonitor.isAvailable() || (strokeInfo == null) || (modeContext == null)
				|| (modeContext.mFactory == null)) {
			return false;
		}

		// wait until the render thread is idle
		while (modeContext.mThreadGroup.renderThread.isBusy() == true) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				DebugLog.debug("CanvasView drawStrokeObject(StrokeInfo) InterruptedException");
			}
		}

		// Rendering stays off until the insert is done, and is turned back on whether or not a
		// stroke was created.
		modeContext.mSetting.setRenderingEnabled(false);

		// Records whether blocking mode was switched on here, so it is switched off only in that
		// case and a caller's own blocking mode is left alone.
		boolean noopCfg = false;
		if (!modeContext.mSetting.isBlockingMode()) {
			applyBlockingMode(true);
			noopCfg = true;
		}

		modeContext.mSetting.setStrokeInserting(true);
		BaseObjectSprite stroke = createStrokeSprite(strokeInfo);
		if (stroke != null) {
			RectF drawRect = new RectF(stroke.getBounds());
			// The stroke's original bounds are what gets invalidated when the transform step
			// reports false.
			RectF originalRect = new RectF(stroke.originalBounds);

			// When the transform step reports true, the bounds are read again and compared with
			// the bounds from before the transform, to decide between one redraw region and two.
			if (applyStrokeTransform(strokeInfo, stroke)) {
				final RectF currentRect = new RectF(stroke.getBounds());

				final RectF intersectRect = new RectF(currentRect);
				intersectRect.intersect(drawRect);

				float intersectSize = intersectRect.width() * intersectRect.height();
				float originalSize = drawRect.width() * drawRect.height();

				// largely overlapping rects are rendered as one union
				if (intersectSize > originalSize / 3) {
					// For example, with a 100x100 original area (10000) and a 60x60 overlap (3600
					// > 3333), one union area is rendered. A smaller overlap renders and
					// invalidates the two areas separately.
					drawRect.union(currentRect);
					modeContext.mStage.renderAllSprites(null, drawRect);
					if (noopCfg) {
						applyBlockingMode(false);
					}
					if (!modeContext.mSetting.isInvalidateDeferred()) {
						modeContext.invalidate(drawRect);
					}
				} else {
					modeContext.mStage.renderAllSprites(null, drawRect);
					modeContext.mStage.renderAllSprites(null, currentRect);
					if (noopCfg) {
						applyBlockingMode(false);
					}
					if (!modeContext.mSetting.isInvalidateDeferred()) {
						modeContext.invalidate(drawRect);
						modeContext.invalidate(currentRect);
					}
				}

			} else {
				if (noopCfg) {
					applyBlockingMode(false);
				}
				if (!modeContext.mSetting.isInvalidateDeferred()) {
					modeContext.invalidate(originalRect);
				}
			}
			// Listeners are told about the new object only after it has been rendered.
			modeContext.mEventBusManager.onObjectInserted(stroke.getObjectInfo(true), false, false, false);
		}
		modeContext.mSetting.setRenderingEnabled(true);
		modeContext.mSetting.setStrokeInserting(false);

		return true;
	}

    /*
     * Rebuilds saved drawing records (strokes, text, images, fills and nested groups) as sprites on
     * the stage held by modeContext, and loads stored pen, text and fill settings into the setting
     * view. Strokes are rebuilt by switching modes, applying the saved stroke's settings and sending
     * synthetic down, move and up pointer events through the pen or stroke mode; afterwards the
     * previous pen settings and mode are restored. Text and group drawing first poll until the draw
     * thread is idle and turn input off. They then either select the new sprite or render it straight
     * into a stage layer and invalidate the mapped area. Zoom is handled by a ZoomPanController that
     * setMinZoom creates on first use.
     */

    private StrokeMode strokeMode;
    private int hoverWidth;
    /**
     * ID of the last TextInfo turned into a sprite; -1 until createTextSprite has run once.
     *
     * Object ID stored through the TextBoxHost setter; -1 until one is set.
     */
    private int lastTextObjectId = -1;
    /**
     * Holds the isPortrait() result from the last layout with customCanvasSize false.
     */
    private boolean isInitialized = false;
    /**
     * Incremented once per replayed stroke in createStrokeSprite.
     *
     * Reset to 0 only when setBlockingMode turns blocking off.
     */
    private int blockingCounter = 0;
    OnSelectChangeListener onSelectChangeListener = null;
    /**
     * Filled from the current pen settings the first time applyStoredPenSettings runs and never
     * replaced after that.
     *
     * Holds a setting only when it was not already in the preset list. getNextPenSetting restores it
     * as the defined pen setting.
     */
    private PenPreset customPenBundle = null;

    /**
     * Returns whether the stroke object was resized or rotated.
     */
    private boolean applyStrokeTransform(StrokeInfo info, BaseObjectSprite
            strokeObject) {
        // Starts as true, the result whenever a rotation is applied; with zero angle the result
        // falls back to whether a resize happened. Example: isScaled false and angle 30 returns
        // true; isScaled true with angle 0 returns true; neither returns false.
        boolean flag = true;
        boolean resized = false;
        // A resize happens only when a target rectangle exists and the record is marked as scaled.
        if (info.rectf != null && info.isScaled) {
            strokeObject.resizeTo(info.rectf);
            resized = true;
        }
        if (info.angle != 0) {
            strokeObject.rotateTo(info.angle);
        } else {
            flag = resized;
        }
        return flag;
    }

    /**
     * Returns true only when a sprite was built. With flag set the text is placed as a selectable
     * or editable box; with flag clear it is rendered into the cached layer.
     */
    protected boolean drawTextObject(TextInfo textInfo, boolean flag) {
        // Nothing is drawn while drawing is locked or before the mode context exists.
        if (modeContext != null
                && modeContext.mSetting.isDrawingLocked() == false) {
            // Wait until the drawing thread is idle
            for (; modeContext.mThreadGroup.drawThread.isBusy(); ) {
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
            // Input is switched off while the sprite is built and on again before returning.
            modeContext.mSetting.setInputEnabled(false);
            if (textInfo != null
                    && textInfo.text.length() != 0) {
                if (modeContext == null
                        || modeContext.mFactory == null) {
                    modeContext.mSetting.setInputEnabled(true);
                    return false;
                }
                // Saved before createTextSprite, which replaces the text size with the record's
                // own size; the non-selecting path restores it.
                int textSize = textSettingInfo.getTextSize();
                // The new sprite is cached when in compatible mode or when the stage still has
                // fewer layers than the limit.
                boolean cacheable = modeContext.mSetting.isCompatibleMode()
                        || modeContext.mSetting.getLayerLimit() > modeContext.mStage.layers
                        .size();
                // With room for another layer, the current mode is remembered (unless it is 3) and
                // its job finished before the selection starts.
                if (flag
                        && modeContext.mSetting
                        .getLayerLimit() > modeContext.mStage.layers.size()) {
                    if (modeContext.getMode() != SELECT_MODE)
                        previousMode = modeContext.getMode();
                    modeContext.onFinishJob();
                }
                TextSprite sprite = createTextSprite(textInfo, flag, cacheable);
                if (sprite != null) {
                    if (flag) {
                        // At or above the layer limit outside compatible mode, the text is made
                        // editable and mode 4 is entered; otherwise it is selected as a fixed
                        // sprite.
                        if (!modeContext.mSetting.isCompatibleMode()
                                && modeContext.mSetting.getLayerLimit() <= modeContext.mStage.layers
                                .size()) {
                            modeContext.mSetting.setTextEditable(true);
                            changeModeTo(TEXT_MODE);
                        } else {
                            modeContext.mSetting.setTextEditable(false);
                            enterSpriteSelection(sprite);
                        }
                        modeContext.mSetting.setIsTextSelected(false);
                        // Makes the new sprite the text mode's current sprite, so later text-mode
                        // operations apply to it.
                        modeContext.getTextMode().currentSprite = sprite;
                        renderAndInvalidate(sprite);
                    } else {
                        textSettingInfo.setTextSize(textSize);
                        applyTextSizeSpan(textSize);
                        renderSpriteWithCache(sprite);
                    }
                    modeContext.mSetting.setInputEnabled(true);
                    return true;
                }
            }
            modeContext.mSetting.setInputEnabled(true);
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
        modeContext.mThreadGroup.renderThread.setEnabled(false);
        modeContext.mStage.renderSprite(1, sprite, rectf);
        modeContext.mThreadGroup.renderThread.setEnabled(true);
        showSelectBox(sprite);
        modeContext.invalidate(modeContext.mStage.mapFromScene(rectf));
    }

    /**
     * Renders a committed sprite: layer 2 in compatible mode, otherwise layer 0. When the stage
     * holds more layers than the limit, a snapshot is queued first. The snapshot holds an
     * offscreen image of the sprite and a copy of the layer-0 pixels under its bounds.
     */
    private void renderSpriteWithCache(AbstractSprite sprite) {
        RectF rectf;
        rectf = sprite.computeBounds();
        if (modeContext.mSetting.isCompatibleMode()) {
            modeContext.mThreadGroup.renderThread.setEnabled(false);
            modeContext.mStage.renderSprite(2, sprite, rectf);
            modeContext.mThreadGroup.renderThread.setEnabled(true);
            modeContext.invalidate(modeContext.mStage.mapFromScene(rectf));
        } else {
            if (!modeContext.mSetting.isCompatibleMode()
                    && modeContext.mSetting.getLayerLimit() < modeContext.mStage.layers
                    .size()) {
                // Both bitmaps cover the same rectangle from calculateSpriteBounds, so the sprite
                // image and the pixels it covers line up.
                Bitmap bitmap = modeContext.mStage.getLayerBitmap(0);
                Rect rect = modeContext.mStage.calculateSpriteBounds(modeContext, rectf);
                try {
                    Bitmap bitmap1 = sprite.createOffscreen(rect, null, false);
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, rect.left, rect.top,
                            rect.width(), rect.height());
                    SpriteSnapshot spritesnapshot = new SpriteSnapshot(sprite,
                            bitmap1, bitmap2);
                    modeContext.mThreadGroup.historyThread.enqueue(spritesnapshot);
                } catch (OutOfMemoryError outofmemoryerror) {
                    notifyOutOfMemory();
                }
            }
            modeContext.mThreadGroup.renderThread.setEnabled(false);
            if (modeContext.mSetting.isCompatibleMode()) {
                modeContext.mStage.renderSprite(2, sprite, rectf);
            } else {
                modeContext.mStage.renderSprite(0, sprite, rectf);
            }
            modeContext.mThreadGroup.renderThread.setEnabled(true);
            modeContext.invalidate(modeContext.mStage.mapFromScene(rectf));
        }
    }

    /**
     * Returns false without drawing in compatible mode, before the mode context exists, or when
     * the resource monitor reports too few resources. On success, input is turned back on and true
     * is returned.
     */
    protected boolean drawGroupObject(GroupInfo groupInfo, boolean flag) {
        RectF rectf;
        if (modeContext == null
                || (modeContext != null && modeContext.mSetting
                .isCompatibleMode()) || resourceMonitor.hasEnoughResources() == false)
            return false;
        // Wait until the drawing thread is idle
        for (; modeContext.mThreadGroup.drawThread.isBusy(); ) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interruptedexception) {
                DebugLog.log("CanvasView drawGroupObject(GroupInfo, boolean) InterruptedException");
            }
        }
        modeContext.mSetting.setInputEnabled(false);
        // The pen mode is deactivated while the group's sprites are created, then reactivated.
        PenMode penmode = modeContext.getPenMode();
        penmode.setActive(false);
        boolean blockingTurnedOn = false;
        // Blocking mode is switched on only if it was off, and blockingTurnedOn records that, so only a mode
        // this method turned on is turned off again.
        if (!modeContext.mSetting.isBlockingMode()) {
            applyBlockingMode(true);
            blockingTurnedOn = true;
        }
        // Collects the union of all rebuilt bounds and serves as the dirty area for the render and
        // invalidate below.
        rectf = new RectF();
        GroupSprite groupsprite = createGroupSprite(groupInfo, rectf);
        penmode.setActive(true);
        if (groupsprite != null) {
            if (flag) {
                // Only a mode other than 3 is saved and finished before the group is selected.
                if (modeContext.getMode() != SELECT_MODE) {
                    previousMode = modeContext.getMode();
                    modeContext.onFinishJob();
                }
                enterSpriteSelection(groupsprite);
                renderAndInvalidate(groupsprite);
            } else {
                // Without selection, all sprites inside the collected area are rendered, and the
                // view is invalidated unless invalidation is deferred.
                modeContext.mStage.renderAllSprites(null, rectf);
                if (!modeContext.mSetting.isInvalidateDeferred())
                    modeContext.invalidate(rectf);
            }
            if (blockingTurnedOn == true)
                applyBlockingMode(false);
            modeContext.mSetting.setInputEnabled(true);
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
        GroupSprite groupsprite = modeContext.mFactory.createGroup(list,
                modeContext.mStage);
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
        modeContext.mStage.addSprite(groupsprite,
                modeContext.mStage.getHistory());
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
        BaseObjectSprite strokeObject;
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
    private BaseObjectSprite createStrokeSprite(StrokeInfo strokeInfo) {
        // Precondition: points holds at least one entry and pressure has an entry for each point.
        BaseObjectSprite strokeObject = null;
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
        if (penSettingInfo != null)
            if (penSettingInfo.getPenType() != 7) {
                previousInfo = new StrokeInfo(penSettingInfo.getPenType(), penSettingInfo.getPenColor(),
                        penSettingInfo.getPenAlpha(), penSettingInfo.getPenWidth(),
                        strokeInfo.pressure, strokeInfo.points, strokeInfo.meta_state,
                        strokeInfo.event_time);
            } else {
                previousInfo = new BeautifyInfo(penSettingInfo.getPenColor(),
                        penSettingInfo.getPenAlpha(), penSettingInfo.getPenWidth(),
                        strokeInfo.pressure, strokeInfo.points, strokeInfo.meta_state,
                        strokeInfo.event_time, penSettingInfo.getBeautifyId(),
                        penSettingInfo.getBeautifyStyleParams(), penSettingInfo
                        .getBeautifyLineFillStyleIndex(), penSettingInfo.getBeautifySlantIndex());
            }
        // Saved so the mode can be restored at the end. Type 4 replays in mode 2, type 7 in mode 1
        // with the flag set, and the rest in mode 1.
        int mode = modeContext.getMode();
        if (strokeInfo.type == 4)
            applyModeChange(2, false);
        else if (strokeInfo.type == 7)
            applyModeChange(1, true);
        else
            applyModeChange(1, false);
        applyStrokeSettings(strokeInfo);
        PenMode penMode = modeContext.getPenMode();
        // History is turned off for the replay and back on once the up event has been sent.
        penMode.setHistoryEnabled(false);

        // Maps meta_state 0 to 0, 1 to memoryReserve, 2 to eraserMask and anything else to 0. The
        // tablet input method is chosen when the result contains every bit of memoryReserve.
        int i = strokeInfo.meta_state ==
                0 ? 0 : strokeInfo.meta_state == 1 ? memoryReserve : strokeInfo.meta_state != 2 ? 0 :
                eraserMask;

        if ((i & memoryReserve) == memoryReserve)
            modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
        else
            modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);

        // The first point becomes action 0 (down). Middle points are sent as action 2 (move) and
        // the last as action 1 (up). Example: four points give down at 0, moves at 1 and 2, and up
        // at 3. A single point gives a down and an up at the same spot with no moves.
        if (inputHandler == null)
            inputHandler = new PointerInput(0, strokeInfo.points[0].x,
                    strokeInfo.points[0].y, 0L, 0L, strokeInfo.pressure[0], strokeInfo.meta_state);
        else
            inputHandler.set(0, strokeInfo.points[0].x,
                    strokeInfo.points[0].y, 0L, 0L, strokeInfo.pressure[0]);

        dispatchStrokeEvent(strokeInfo.type, modeContext, inputHandler);

        // The sprite is read right after the down event from whichever mode is active, then tagged
        // with the record's ID.
        if (modeContext.mMode instanceof PenMode) {
            strokeObject = ((PenMode) modeContext.mMode).getSprite();
        } else if (modeContext.mMode instanceof StrokeMode) {
            strokeObject = ((StrokeMode) modeContext.mMode).getSprite();
        }
        if (strokeObject != null)
            strokeObject.mObjectID = strokeInfo.getID();
        for (i = 1; i < strokeInfo.points.length - 1; i++) {
            inputHandler.set(2, strokeInfo.points[i].x,
                    strokeInfo.points[i].y, 0L, 0L, strokeInfo.pressure[i]);
            dispatchStrokeEvent(strokeInfo.type, modeContext, inputHandler);
        }

        i = strokeInfo.points.length - 1;
        inputHandler.set(1, strokeInfo.points[i].x,
                strokeInfo.points[i].y, 0L, 0L, strokeInfo.pressure[i]);
        dispatchStrokeEvent(strokeInfo.type, modeContext, inputHandler);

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
            StrokeMode strokeMode = modeContext.getStrokeMode();
            switch (inputHandler.getAction()) {
                default:
                    break;

                case 0:
                    strokeMode.startStroke(modeContext, inputHandler);
                    break;

                case 2:
                    strokeMode.continueStroke(modeContext, inputHandler);
                    break;

                case 1:
                    strokeMode.endStroke(modeContext, inputHandler);
                    break;
            }
        } else {
            PenMode mMode = (PenMode) modeContext.mMode;
            switch (inputHandler.getAction()) {
                default:
                    break;

                case 0:
                    mMode.onTouchDownEvent(modeContext, inputHandler);
                    break;

                case 1:
                    mMode.onTouchUpEvent(modeContext, inputHandler);
                    break;

                case 2:
                    mMode.onTouchMoveEvent(modeContext, inputHandler);
                    break;
            }
        }
    }

    /**
     * Side effect: the shared text setting size is overwritten with the record's size. flag builds
     * an editable box and history is passed on as addSprite's second argument.
     */
    private TextSprite createTextSprite(TextInfo textInfo, boolean flag,
                                        boolean history) {
        TextSprite textsprite;
        textSettingInfo.setTextSize(textInfo.size);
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
                textSettingInfo.getTextSize() * 4), 0,
                spannablestringbuilder.length(), 18);
        spannablestringbuilder.setSpan(fontspan, 0,
                spannablestringbuilder.length(), 18);

        // This first sprite is used to measure the laid-out text. When its layout exists, the
        // rectangle's bottom is moved to top plus the layout height.
        textsprite = modeContext.mFactory.createText(rectf.left,
                rectf.top, (int) rectf.width(), (int) rectf.height(),
                textInfo.alignment, spannablestringbuilder, s);
        lastTextObjectId = textInfo.getID();
        textsprite.mObjectID = textInfo.getID();
        if (textsprite.bounds != null
                && textsprite.getLayout() != null) {
            textsprite.bounds.bottom = rectf.top
                    + textsprite.getLayout().getHeight();
            rectf.bottom = rectf.top
                    + textsprite.getLayout().getHeight();
        }
        applyTextSizeSpan(textInfo.size);
        // The editable path builds a fresh sprite instead of the measuring one. The corner is
        // clamped to at least 0 and shifted by the view's left and top offsets. Example: rect (-5,
        // 40, -5, 40) in a view at left 10, top 20 gives origin (-10, 20) and the 300 by 200
        // default size.
        if (flag) {
            PointF pointf1 = new PointF();
            pointf1.x = Math.max(rectf.left, 0.0F);
            pointf1.y = Math.max(rectf.top, 0.0F);
            pointf1.x -= modeContext.mView.getLeft();
            pointf1.y -= modeContext.mView.getTop();
            int i = (int) (rectf.width() > 0.0F ? rectf.width()
                    : defaultTextBoxWidth);
            int j = (int) (rectf.height() > 0.0F ? rectf.height()
                    : defaultTextBoxHeight);

            textsprite = modeContext.mFactory.createText(pointf1.x,
                    pointf1.y, i, j, textInfo.alignment,
                    spannablestringbuilder, s);

            textsprite.mObjectID = textInfo.getID();
            setObjectID(textInfo.getID());
            // The setting view is closed unless the mode is 4.
            if (settingView != null
                    && modeContext.getMode() != TEXT_MODE)
                settingView.closeView();

            modeContext.mStage.addSprite(
                    textsprite, history);
        } else {
            // The display path adds style spans and the record's alignment over the whole text,
            // then sets the text into the measuring sprite with the adjusted rectangle.
            int k = spannablestringbuilder.length();
            applyTextStyles(textInfo, spannablestringbuilder, k);
            spannablestringbuilder.setSpan(textInfo.alignment,
                    0, k, 18);
            textsprite.layoutAtPoint(spannablestringbuilder, pointf,
                    (int) rectf.width(), (int) rectf.height(),
                    textInfo.alignment);
            textsprite.setVisible(true);

            modeContext.mStage.addSprite(
                    textsprite, history);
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
            notifyOutOfMemory();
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
                    notifyOutOfMemory();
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
                notifyOutOfMemory();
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

            bitmapsprite = modeContext.mFactory.createBitmap((int) pointf2.x, (int)
                    pointf2.y, (int) pointf.x, (int) pointf.y, i);

            bitmapsprite.mObjectID = imageInfo.getID();

            bitmapsprite.setBitmap(bitmap1);
            bitmapsprite.rotateTo(f);
            bitmapsprite.setStyle(i);

            modeContext.mStage.addSprite(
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
        FillColorTool fillcolortool = modeContext.mFactory
                .createFill(
                        modeContext, fillColorInfo.x, fillColorInfo.y,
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
        if (modeContext == null || modeContext.mEventBusManager == null)
            return;

        changeModeTo(modeContext.getMode());
        customCanvasSize = true;
        modeContext.mEventBusManager.setCanvasView(this);
    }

    /**
     * Copies stored presets into the pen settings, creating them from the context if needed. Slot
     * 4 only supplies the eraser width; other slots give color, alpha and width, plus beautify
     * values when the preset type is 7.
     */
    private void applyStoredPenSettings() {
        PenPreset apenpreset[] = settingProvider.loadPens();
        if (penSettingInfo == null && getContext() != null)
            penSettingInfo = new PenSettingInfo(getContext());
        if (penSettingInfo != null) {
            for (int i = 0; i < apenpreset.length; i++)
                if (apenpreset[i] != null)
                    if (i == 4) {
                        penSettingInfo.setEraserWidth(apenpreset[i].getWidth());
                    } else {
                        penSettingInfo.setPenColor(i, apenpreset[i].getColor());
                        penSettingInfo.setPenAlpha(i, apenpreset[i].getAlpha());
                        penSettingInfo.setPenWidth(i, apenpreset[i].getWidth());
                        if (apenpreset[i].getType() == 7) {
                            int[] ai = apenpreset[i].getBeautifyStyleParams();
                            for (int j = 0; j < ai.length; j++)
                                penSettingInfo.setBeautifyStyleParams(j, ai[j]);
                            penSettingInfo.setBeautifyId(apenpreset[i].getBeautifyId());
                            penSettingInfo.setBeautifyEffectParams(apenpreset[i].getLineFillStyle(),
                                    apenpreset[i].getSlantIndex());
                        }
                    }
            // The stored pen type is replaced by 4 when the store says to return to the eraser.
            int penType = settingProvider.getPenType();
            if (settingProvider.loadReturnEraserType(true))
                penType = 4;
            penSettingInfo.setPenType(penType);
            setPenSettingInfo(penSettingInfo);
            if (customPenBundle == null) {
                customPenBundle = new PenPreset();
                savePreset(penSettingInfo,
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
                if (textSettingInfo == null && getContext() != null)
                    textSettingInfo = new TextSettingInfo(getContext());
                if (textSettingInfo != null) {
                    textSettingInfo.setTextFont(textsettings.getFont());
                    // Alignment is stored as the enum's name; anything other than the center or
                    // opposite names falls back to ALIGN_NORMAL.
                    String s = textsettings.getAlignment();
                    if (s.equals(Layout.Alignment.ALIGN_CENTER
                            .toString()))
                        textSettingInfo
                                .setTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    else if (s
                            .equals(Layout.Alignment.ALIGN_OPPOSITE
                                    .toString()))
                        textSettingInfo
                                .setTextAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    else
                        textSettingInfo
                                .setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    textSettingInfo.setTextColor(textsettings
                            .getColor());
                    textSettingInfo.setTextType(textsettings
                            .getType());
                    textSettingInfo.setTextSize(textsettings
                            .getSize());
                    setTextSettingInfo(textSettingInfo);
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
        if (modeContext != null)
            modeContext.clear();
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
                zoomController.forwardTouch = isMenuOpen;
                zoomController.forwardedView = (View) getParent();
                zoomController.setZoomEnabled(zoomEnabled);
            }
            zoomController.setMinZoom(zoom);
        }
    }

    public void setMaxZoom(float zoom) {
        // Uses an existing controller (setMinZoom or the canvas setup creates it); without one it
        // does nothing.
        if (zoomController != null)
            zoomController.setMaxZoom(zoom);
    }

    void serializeContext() {
        // Delegates with false; deserializeContext passes the same flag, so the two calls work as
        // a pair.
        modeContext.serializeContext(false);
    }

    boolean deserializeContext() {
        return modeContext.deserializeContext(false);
    }

    public void setEnableZoom(boolean set) {
        // Stored even when there is no controller yet; an existing controller is updated
        // immediately.
        zoomEnabled = set;
        if (zoomController != null) {
            zoomController.setZoomEnabled(set);
        }
    }

    /*
     * Implements a drawing canvas view on top of a ModeContext (modeContext), which holds the stage
     * of sprites, the current editing mode, the settings and an event bus, plus an optional
     * ZoomPanController for zoom and pan. Public calls such as selectObject, deleteObject and
     * changeObject find sprites on the stage by object ID and act on them through the stage or the
     * select mode. They then post events (mode change, history change, matrix change) on the event bus
     * so other parts can react. An open text box is finished first, through hideImm or the resize
     * handler, before the canvas size or objects change. Most methods do nothing while modeContext is
     * null, and the invalidate overrides drop redraws while the mode context has screen updates turned
     * off.
     */

    /**
     * Other names of eraserMask and memoryReserve, the meta states drawStrokePoint puts into its
     * synthetic events for tools 2 and 1.
     */
    private int eraserMetaState;
    private int penMetaState;
    /**
     * Gets every text box touch event before the view's own handling, and its return value is
     * ignored.
     */
    private View.OnTouchListener selectedTextTouchListener;
    /**
     * Another name of dropperView, whose visibility decides whether turning the dropper off
     * reapplies the mode colour.
     */
    View spoidImgView;
    private boolean panningMode = false;
    private boolean multiTouchCancel = true;
    private boolean panEnabled = true;

    private View.OnHoverListener selectedTextHoverListener = null;
    /**
     * Another name of currentSubMode, the colour passed with currentMode to setModeColor and reset
     * to SubViewIndex.FIRST whenever the dropper is turned off.
     */
    private int currentSub = SubViewIndex.FIRST;
    /**
     * Cleared every time the dropper is turned off.
     *
     * Once true, refreshDropperView shows currentSubMode instead of reading the color from the
     * tool settings.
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
     * Applies an external view matrix directly to the mode context, redraws, and posts
     * OnMatrixChanged so listeners see the new matrix. Zooming is disabled first, even when
     * modeContext is null, so later zoomTo calls are ignored until setZoomEnable(true).
     */
    public void setMatrix(Matrix srcMatrix) {
        zoomEnabled = false;

        if (modeContext != null) {
            modeContext.applyMatrix(srcMatrix);
            modeContext.invalidate();
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OnMatrixChanged(srcMatrix));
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
            if (modeContext != null) {
                // If allocating at the new size runs out of memory, an OutOfMemoryEvent is posted
                // and zoom, pan and the controller are left unchanged; canvasRect already holds
                // the new size at that point.
                try {
                    modeContext.changeCanvasSize(canvasRect);
                    modeContext.changeScreenSize(canvasRect);
                } catch (OutOfMemoryError e) {
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OutOfMemoryEvent());
                    return;
                }
                // Zoom and pan are reset so the new canvas starts from unit scale with no offset.
                modeContext.setZoom(1.0f);
                modeContext.setPanning(0, 0);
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
     * modeContext must already be set, since it is redrawn here without a null check.
     */
    public void setScrollDrawing(boolean visible) {
        isVisibleOnScreen = visible;
        modeContext.invalidate();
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
        sprtLst = modeContext.mStage.getSelectedSprites();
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
        sprtLst = modeContext.mStage.getSelectedSprites();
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
        if (modeContext != null) {
            if (isShowTextBox())
                hideImm();
            // Only the first visible sprite with a matching ID is removed. Hidden sprites with
            // that ID are skipped, and the loop stops after one deletion, so later sprites with a
            // duplicate ID stay in place.
            for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
                if (sprite.mObjectID == nObjectID && sprite.isVisible()) {
                    // 3: select mode
                    if (modeContext.getMode() == SELECT_MODE) {
                        // In select mode the sprite is deselected before it is deleted, so the
                        // selection no longer includes it.
                        modeContext.getSelectMode().deselectSprite(modeContext, sprite);
                    }
                    modeContext.mStage.deleteSprite(sprite, bAction);
                    ret = true;
                    // In select mode, with multi-select on, the remaining selection is refreshed
                    // and redrawn; otherwise the view changes back to previousMode.
                    if (modeContext.getMode() == SELECT_MODE) {
                        if (getMultiSelectMode() == true) {
                            modeContext.getSelectMode().refreshSelection(modeContext);
                            modeContext.invalidate();
                        } else {
                            changeModeTo(previousMode);
                        }
                    } else {
                        // Outside select mode the whole stage is re-rendered so the removed sprite
                        // disappears from the screen.
                        modeContext.mStage.renderAllSprites(null);
                        modeContext.invalidate();
                    }
                    // Every deletion can change whether undo and redo are possible, so the new
                    // state is posted to listeners.
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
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
        if (modeContext != null) {
            // Scans all sprites, visible or hidden, and selects the first one whose ID matches.
            // Returns false if none matches or modeContext is null.
            for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
                if (sprite.mObjectID == objectId) {
                    if (dropperMode == true) {
                        setDropperMode(false);
                    }
                    modeContext.getSelectMode().selectSprite(modeContext, sprite);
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
                        modeContext.mSetting.setIsTextSelected(true);
                    }
                    // Switches to select mode (3) and posts ModeChangedEvent so listeners follow
                    // the mode change.
                    modeContext.changeModeTo(SELECT_MODE);
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));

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
        PointF pointScene = modeContext.mStage.mapToScene(new PointF(x, y));
        AbstractSprite sprite = null;
        sprite = modeContext.mStage.selectHittedSprite(pointScene);
        if (sprite != null) {
            if (dropperMode == true) {
                setDropperMode(false);
            }
            modeContext.getSelectMode().selectSprite(modeContext, sprite);
            if (sprite instanceof TextSprite) {
                if (!applyTransform) {
                    float scale = 1;
                    setMinZoom(scale);
                    zoomTo(scale);
                    setZoomEnable(false);
                }
                modeContext.mSetting.setIsTextSelected(true);
            }
            modeContext.changeModeTo(SELECT_MODE);
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new ModeChangedEvent(3));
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
        if (modeContext != null) {
            modeContext.mSetting.setUseHistoricalEvents(enable);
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
        if (isShowTextBox() && modeContext != null && modeContext.getMode() == TEXT_MODE) {
            modeContext.getTextMode().onFinishJob(modeContext);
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

        int color = sampleColorAt(x, y, modeContext, canvasRect);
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
        // modeContext to be set. Disabling reapplies the colour for the remembered mode and sub
        // index only if the dropper image is visible, then hides the image and resets the sub
        // index. In both cases setCanvasInteractive receives the flag and an onDropperModeEnabled
        // event is posted.
        dropperMode = boolFlag;
        if (dropperMode) {
            currentMode = modeContext.getMode();
            refreshDropperView(currentMode);
        } else {
            if (dropperView != null && dropperView.getVisibility() == View.VISIBLE) {
                setModeColor(currentMode, currentSubMode, false);
                dropperView.setVisibility(View.INVISIBLE);
            }
            dropperColorSet = false;
            currentSubMode = SubViewIndex.FIRST;
        }
        setCanvasInteractive(dropperMode);
        if (modeContext != null) {
            modeContext.mEventBusManager.post(modeContext.mEventBusManager.new onDropperModeEnabled(dropperMode));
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
        if (boolFilling == true && modeContext.getMode() != FILLING_MODE) {
            previousMode = modeContext.getMode();
            changeModeTo(FILLING_MODE);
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
            for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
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
                        modeContext.mStage.modifyTextSprite((TextSprite) sprite, pointF, w, h, alignment, text, true);
                        modeContext.mStage.relocateFrontAndBackSprites();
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
            for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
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
                        modeContext.mStage.modifyImageSprite((BitmapSprite) sprite, imageInfo, isBitmapResourceChanged);
                        modeContext.mStage.relocateFrontAndBackSprites();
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
            for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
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
                            modeContext.mStage.modifySprite(sprite, objectInfo);
                            modeContext.mStage.relocateFrontAndBackSprites();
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
                resizeHandler.onFinishJob(modeContext);
            }
            if (objectInfo instanceof ImageInfo) {
                bRet = applyImageInfo((ImageInfo) objectInfo, false, true);
            } else if (objectInfo instanceof TextInfo) {
                bRet = applyTextInfo((TextInfo) objectInfo, true);
            } else {
                bRet = applyObjectInfo(objectInfo, true);
            }

            if (bRet && modeContext != null) {
                modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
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
                resizeHandler.onFinishJob(modeContext);
            }
            if (objectInfo instanceof ImageInfo) {
                bRet = applyImageInfo((ImageInfo) objectInfo, boolUpdateBitmap, true);
                if (modeContext != null) {
                    modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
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
        if (modeContext == null) {
            return ret;
        }
        // 1: pen mode, 4: text mode
        if (modeContext.getMode() == PEN_MODE) {
            // In mode 1 the current mode object is a PenMode, so the cast holds.
            PenMode pen = (PenMode) modeContext.mMode;
            ret = pen.mStroke != null;
        } else if (modeContext.getMode() == TEXT_MODE) {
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
        if (modeContext == null) {
            return;
        } else if (!modeContext.isUpdateScreen()) {
            return;
        } else {
            super.invalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (modeContext == null) {
            return;
        } else if (!modeContext.isUpdateScreen()) {
            return;
        } else {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate() {
        if (modeContext == null) {
            return;
        } else if (!modeContext.isUpdateScreen()) {
            return;
        } else {
            super.invalidate();
        }
    }

    protected void setDrawingUpdatable(boolean bSet) {
        if (modeContext != null) {
            modeContext.setUpdateScreen(bSet);
        }
    }

    /**
     * Copies a StrokeInfo into the current settings: a BeautifyInfo sets the beautify style, its
     * parameters and line fill, and any other info sets the stroke type. Width, colour and
     * thickness parameter are set in both cases.
     */
    private void applyStrokeSettings(StrokeInfo info) {
        if (modeContext == null || info == null) {
            return;
        }
        StrokeSprite.ThicknessParameter parameter = AbstractSettingView.toThicknessParameter(info.type);
        if (info instanceof BeautifyInfo) {
            BeautifyInfo beautifyInfo = (BeautifyInfo) info;
            modeContext.mSetting.setBeautifyId(((BeautifyInfo) info).styleId);
            modeContext.mSetting.setStyleParams(beautifyInfo.styleValues);
            modeContext.mSetting.setLineFillStyle(beautifyInfo.lineFillStyle);
        } else {
            StrokeSprite.Type type = PenSettingInfo.toStrokeType(info.type);
            modeContext.mSetting.setStrokeType(type);
        }

        modeContext.mSetting.setStrokeWidth(info.width);
        // The colour keeps its low 24 bits and alpha replaces the top byte, e.g. alpha 0x80 with
        // colour 0xFF112233 gives 0x80112233.
        modeContext.mSetting.setStrokeColor(info.alpha << 24 | (0x00FF_FFFF & info.color));
        modeContext.mSetting.setStrokeParameter(parameter);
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
     * is sent the same way. Other modes ignore the
     * point, and any ACTION_UP clears stroke-animation mode.
     */
    public void drawStrokePoint(int action, float x, float y, float pressure, int tool, long downTime, long eventTime) {

        if (modeContext.mStage != null) {
            PointF posOfScene = new PointF(x, y);
            PointF posOfView = modeContext.mStage.mapFromScene(posOfScene);
            // meta state passed to the generated event
            int toolType = 0;
            if (tool == 0) {
                toolType = 0;
            } else if (tool == 1) {
                toolType = memoryReserve;
            } else if (tool == 2) {
                toolType = eraserMask;
            }
            int modeID = modeContext.getMode();
            // 1: pen mode, 2: eraser mode, 7: stroke animation mode
            if (modeID == PEN_MODE || modeID == ERASER_MODE) {
                // The meta state goes into the metaState argument of MotionEvent.obtain. The event
                // is recycled right after handling, so handleTouchEvent must not keep it.
                MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, posOfView.x, posOfView.y, pressure, 1.0f, toolType, 0, 0, 0, 0);

                handleTouchEvent(event);
                event.recycle();

            } else if (modeID == 7) {
                // Pen type 4 switches to mode 2 and any other type except 7 switches to mode 1,
                // both through applyModeChange with false; type 7 leaves the mode unchanged.
                if (penSettingInfo.getPenType() != 7) {
                    if (penSettingInfo.getPenType() == 4) {
                        applyModeChange(2, false);
                    } else {
                        applyModeChange(1, false);
                    }
                }
                MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, posOfView.x, posOfView.y, pressure, 1.0f, toolType, 0, 0, 0, 0);
                handleTouchEvent(event);
                event.recycle();
            }
            if (action == MotionEvent.ACTION_UP) {
                if (modeContext.mSetting.isStrokeAnimationMode()) {
                    modeContext.mSetting.setStrokeAnimationMode(false);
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
     * it; otherwise the listener is kept in hoverListener.
     */
    public void setOnSelectedTextViewHoverListener(View.OnHoverListener textHoverlistener) {
        String release = Build.VERSION.RELEASE;
        if (hoverDelegate == null && release.startsWith("4")) {
            hoverDelegate = new HoverListenerHolder();
        }
        if (hoverDelegate != null) {
            hoverDelegate.setHoverListener(textHoverlistener);
        } else {
            hoverListener = textHoverlistener;
        }
    }

  /*
   * CanvasView is an Android view that fronts a drawing engine held in modeContext, whose stage,
   * settings and event bus do most of the work. Most methods pass a setting through to modeContext
   * and return a fixed default when it is absent. Pen switching keeps shared state in
   * penSettingInfo, defaultPenBundle, customPenBundle and the setting view's preset list:
   * storePenSetting records a setting, getNextPenSetting picks the next one, and
   * changeNextPenSetting applies it and switches mode. The view also builds hover-pointer bitmaps,
   * reorders or groups the selected sprites, tests touch points in scene coordinates against
   * canvasBounds, and builds the dropper popup layout.
   */

  OnModeChangedListener onModeChangedListener;

  /**
   * Canvas size that setObjectSupportPenOnly passes back to modeContext to rebuild the layers;
   * while it is null, no rebuild happens.
   */
  private Rect canvasSizeRect;

  private DrawingAreaManager drawingAreaManager;

  /**
   * restoreTextSettingInfo applies savedTextSettingInfo only while this is true, then clears it so the
   * setting is applied once.
   */
  private boolean textSettingPending = false;
  /**
   * Whether the long-press listener is used.
   */
  private boolean isFocusable = true;
  /**
   * Whether unrelated touch events are passed to the parent view.
   */
  private boolean isLocked = false;

  private boolean enabledFlag = true;

  private enum HandleDirection {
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

  public void setOutOfMemoryListener(OutOfMemoryListener listener) {
    outOfMemoryListener = listener;
  }

  public void setOnLongPressListener(OnLongPressListener listener) {
    longPressListener = listener;
  }

  /**
   * @return drawable flag
   */
  public boolean getDrawable() {
    return drawable;
  }

  /**
   * Sets the touch event mode.
   *
   * @param isTouchPass
   *            touch event mode.
   *            Set to true to pass unrelated touch event mode to parent view.
   *            Set to false to consume pass unrelated touch event mode to parent view.
   */
  protected void setTouchEventDispatchMode(boolean isTouchPass) {
    this.isLocked = isTouchPass;
  }

  /**
   * Gets the touch event mode.
   *
   * @return true if unrelated touch events are passed to the parent view.
   */
  protected boolean getTouchEventDispatchMode() {
    return isLocked;
  }

  /**
   * Returns whether the canvas is in dropper mode.
   *
   * @return dropper mode.
   */
  protected boolean getDropperMode() {
    return dropperMode;
  }

  /**
   * Whether fill is drawn.
   *
   * @return fill mode.
   */
  protected boolean getFillColorMode() {
    return fillColorMode;
  }

  /**
   * Draws a single fill color object not affected by the setting or removal of the filling area.
   *
   * @param fillColorInfo
   *            fill setting
   * @return successful
   */
  protected boolean drawFillColorObject(FillColorInfo fillColorInfo) {
    // Passes false for the flag of the two-argument overload.
    return drawFillColorObject(fillColorInfo, false);
  }

  /**
   * Stores the flag in the engine settings. When support is turned off, the stage history is
   * cleared and a HistoryChangeEvent with undo and redo both false is posted, so listeners stop
   * offering either. Nothing happens while modeContext or its settings are null.
   */
  protected void setHistoricalOperationSupport(boolean bSupport) {
    if (modeContext != null && modeContext.mSetting != null) {
      modeContext.mSetting.mHistoricalOperationSupport = bSupport;
      if (!bSupport) {
        if (modeContext.mStage != null) {
          modeContext.mStage.clearHistory();
        }
        if (modeContext != null) {
          modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(false, false));
        }
      }
    }
  }

  protected boolean isHistoricalOperationSupport() {
    // Reports true when no engine settings exist yet.
    return modeContext != null && modeContext.mSetting != null
        ? modeContext.mSetting.mHistoricalOperationSupport : true;
  }

  protected boolean getTextLongClickSelectOption() {
    // Defaults to true without engine settings.
    return modeContext != null && modeContext.mSetting != null
        ? modeContext.mSetting.getTextLongClickSelectOption() : true;
  }

  protected void setTextLongClickSelectOption(boolean bTextLongClickSelectable) {
    if (modeContext != null && modeContext.mSetting != null) {
      modeContext.mSetting.setTextLongClickSelectOption(bTextLongClickSelectable);
    }
  }

  void applyFillingSetting(FillingSettingInfo info) {
    // Copies only the filling color from info, and only after fillingSettingInfo exists; info
    // itself must not be null.
    if (fillingSettingInfo != null) {
      fillingSettingInfo.setFillingColor(info.getFillingColor());
    }
  }

  protected void readyToFileLoad() {
    // Mode 3 is left for previousMode before hideImm is called. modeContext must be set.
    if (modeContext.getMode() == SELECT_MODE) {
      changeModeTo(previousMode);
    }
    hideImm();
  }

  protected void setImageObjectMinimumEditableSize(int nMinSize) {
    if (modeContext != null) {
      modeContext.mSetting.setImageObjectMinimumEditableSize(nMinSize);
    }
  }

  protected int getImageObjectMinimumEditableSize() {
    // Reports 0 while modeContext is null.
    return modeContext != null ? modeContext.mSetting.getImageObjectMinimumEditableSize() : 0;
  }

  protected Bitmap createCanvasHoverPointerForStroke(PenSettingInfo info, int nWidth, int nHeight) {
    // Pen type 4 gets the eraser circle and every other type gets the pen preview. Null comes back
    // when info is null or either size is zero or negative.
    return info != null && nWidth > 0 && nHeight > 0
        ? info.getPenType() != 4 ? createPenHoverPointer(info, nWidth, nHeight)
            : createEraserHoverPointer(info, nWidth, nHeight)
        : null;
  }

  private Bitmap createPenHoverPointer(PenSettingInfo info, int width, int height) {
    Bitmap bitmap;
    if (info != null && width > 0 && height > 0) {
      // Frame image per pen type; the eraser (type 4) has none.
      String[] hoverImages = new String[8];
      hoverImages[0] = "/snote_popup_btn_03_hover.png";
      hoverImages[1] = "/snote_popup_btn_04_hover.png";
      hoverImages[2] = "/snote_popup_btn_02_hover.png";
      hoverImages[3] = "/snote_popup_btn_01_hover.png";
      hoverImages[5] = "/snote_popup_btn_05_hover.png";
      hoverImages[6] = "/snote_popup_btn_02_hover.png";
      hoverImages[7] = "/snote_popup_btn_05_hover.png";
      Bitmap loaded = PenSpriteBuilder.loadPresetBitmap(context, fontDirectory, hoverImages[info.getPenType()], width, height);
      // When no frame image can be loaded, a blank transparent bitmap of the same size stands in,
      // so the preview is still drawn.
      Bitmap frame = loaded == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : loaded;
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      if (info.getPenType() != 3) {
        BaseObjectSprite preview = createPenPreview(info, width, height);
        if (preview != null) {
          preview.draw(canvas, preview.getBounds());
          preview.dispose();
        }
      } else {
        // Pen type 3 is previewed as a filled bar of the pen width.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(info.getPenColor());
        paint.setAlpha(info.getPenAlpha());
        // The bar spans x 24 to 55 and is centered vertically on 63. Example: pen width 10 gives
        // top 58 and bottom 68.
        canvas.drawRect(24.0F, 63.0F - info.getPenWidth() / 2.0F, 55.0F, info.getPenWidth() / 2.0F + 63.0F,
            paint);
      }
      // The frame is drawn last so it sits on top of the preview.
      canvas.drawBitmap(frame, 0.0F, 0.0F, null);
    } else {
      bitmap = null;
    }
    return bitmap;
  }

  private Bitmap createEraserHoverPointer(PenSettingInfo info, int width, int height) {
    Bitmap bitmap = null;
    if (info != null && width > 0 && height > 0) {
      Bitmap pointer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      if (pointer != null) {
        Canvas canvas = new Canvas(pointer);
        // Clears the new bitmap to fully transparent, so only the circles show.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Black outline with a white fill, sized to the eraser width.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0F);
        // Example: eraser width 20 gives an outline of radius 10 and a fill of radius 9, leaving a
        // one-pixel ring.
        canvas.drawCircle(width / 2.0F, height / 2.0F, info.getEraserWidth() / 2.0F, paint);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2.0F, height / 2.0F, info.getEraserWidth() / 2.0F - 1.0F, paint);
        bitmap = pointer;
      }
    }
    return bitmap;
  }

  void notifyOutOfMemory() {
    // The listener is told first, and then the resource monitor is asked to release memory.
    if (outOfMemoryListener != null) {
      outOfMemoryListener.onOutOfMemory();
    }
    if (resourceMonitor != null) {
      resourceMonitor.releaseMemory();
    }
  }

  private BaseObjectSprite createPenPreview(PenSettingInfo info, int width, int height) {
    BaseObjectSprite preview;
    if (info != null && width > 0 && height > 0) {
      // Uses modeContext's stroke factory to build a preview path for the pen type and a sprite
      // along it. The caller must dispose of the sprite.
      PenSpriteBuilder factory = modeContext.strokeFactory;
      preview = factory.createSprite(info, factory.buildPreviewPoints(info.getPenType(), width, height));
    } else {
      preview = null;
    }
    return preview;
  }

  protected PenSettingInfo changeNextPenSetting(boolean includeDefinedPenSetting, boolean includeCustomPenSetting,
      boolean includeEraserSetting) {
    // The setting comes from getNextPenSetting with the same three flags.
    PenSettingInfo nextPenSetting = getNextPenSetting(includeDefinedPenSetting, includeCustomPenSetting,
        includeEraserSetting);
    setPenSettingViewInfo(nextPenSetting);
    // The mode is chosen from penSettingInfo after setPenSettingViewInfo has run: type 4 gives
    // mode 2, type 7 gives mode 7, and any other type gives mode 1.
    if (penSettingInfo.getPenType() == 4) {
      changeModeTo(ERASER_MODE);
    } else if (penSettingInfo.getPenType() == 7) {
      changeModeTo(7);
    } else {
      changeModeTo(PEN_MODE);
    }
    return nextPenSetting;
  }

  protected PenSettingInfo getNextPenSetting(boolean includeDefinedPenSetting, boolean includeCustomPenSetting,
      boolean includeEraserSetting) {
    PenSettingInfo info = null;
    // On the first call, the current non-eraser setting is stored so that the default and custom
    // bundles exist before they are read.
    if (penSettingInfo.getPenType() != 4 && defaultPenBundle == null) {
      storePenSetting(penSettingInfo);
    }
    // Returns null when all three flags are false.
    if (includeDefinedPenSetting || includeCustomPenSetting || includeEraserSetting) {
      boolean isEraser = penSettingInfo.getPenType() == 4;
      PenPresetList presetList = settingView.getPenPresetList();
      PenSettingInfo customInfo = new PenSettingInfo();
      restorePreset(customPenBundle, customInfo);
      // The stored custom setting is already one of the presets.
      if (presetList.contains(customInfo, false)) {
        includeDefinedPenSetting = false;
      }
      if (includeCustomPenSetting) {
        // If the current pen is not an exact match for any preset, cycling restarts at the preset
        // list's current entry after resetIndex. Otherwise it steps to the next preset, then falls
        // through to the eraser, then to the custom pen setting, and finally wraps back to the
        // reset list.
        if (presetList.getCount() > 0 && !isEraser && !presetList.contains(penSettingInfo, true)) {
          presetList.resetIndex();
          info = getCurrentPresetSetting(presetList);
        } else if (presetList.moveToNext()) {
          info = getCurrentPresetSetting(presetList);
        } else if (includeEraserSetting && !isEraser) {
          info = createEraserSetting(penSettingInfo.getEraserWidth());
        } else if (includeDefinedPenSetting) {
          // Leaving the eraser with no custom bundle yet: the type is set to 0 and the setting is
          // stored first, so a bundle exists to restore from.
          if (isEraser && customPenBundle == null) {
            penSettingInfo.setPenType(0);
            storePenSetting(penSettingInfo);
          }
          info = createPenSetting(customPenBundle);
          presetList.resetIndex();
        } else {
          presetList.resetIndex();
          info = getCurrentPresetSetting(presetList);
        }
      } else {
        // Without custom presets the choice only toggles. The eraser goes to the default pen
        // bundle when defined settings are included, a pen goes to an eraser of the current eraser
        // width when erasers are included, and otherwise the result is null.
        info = isEraser && includeDefinedPenSetting ? createPenSetting(defaultPenBundle)
            : !isEraser && includeEraserSetting ? createEraserSetting(penSettingInfo.getEraserWidth()) : null;
      }
    }
    return info;
  }

  void storePenSetting(PenSettingInfo info) {
    // Both bundles are created on first use.
    if (defaultPenBundle == null) {
      defaultPenBundle = new PenPreset();
    }
    if (customPenBundle == null) {
      customPenBundle = new PenPreset();
    }
    PenPresetList presetList = null;
    if (settingView != null) {
      presetList = settingView.getPenPresetList();
    }
    // The loose contains test, with false, keeps settings that match a preset out of the custom
    // bundle. Eraser settings never reach either bundle.
    if (presetList != null && !presetList.contains(info, false) && info.getPenType() != 4) {
      savePreset(info, customPenBundle);
    }
    int penType = info.getPenType();
    if (penType != 4) {
      savePreset(info, defaultPenBundle);
    }
    // copyPenSetting leaves the pen type alone, so penSettingInfo still has its old type here.
    // That old type becomes lastPenType before the new type is set. For an eraser, the type is
    // left as it was.
    copyPenSetting(penSettingInfo, info);
    if (penType != 4) {
      lastPenType = penSettingInfo.getPenType();
      penSettingInfo.setPenType(penType);
    }
  }

  private void savePreset(PenSettingInfo info, PenPreset preset) {
    PenPreset.save(info, preset);
  }

  private void restorePreset(PenPreset preset, PenSettingInfo info) {
    PenPreset.restore(preset, info);
  }

  // Copies the per-type widths, colors, alphas and the beautify settings of source into target.
  private void copyPenSetting(PenSettingInfo target, PenSettingInfo source) {
    int i = 0;
    // Nothing is copied when the two settings are already equal. Otherwise every pen type from 0
    // to 7 gets the source's width, color and alpha.
    if (!target.equals(source)) {
      for (int type = 0; type < 8; type++) {
        target.setPenWidth(type, source.getPenWidth(type));
        target.setPenColor(type, source.getPenColor(type));
        target.setPenAlpha(type, source.getPenAlpha(type));
      }
      target.setBeautifyId(source.getBeautifyId());
      target.setBeautifyEffectParams(source.getBeautifyLineFillStyleIndex(), source.getBeautifySlantIndex());
      int[] beautifyStyleParams = source.getBeautifyStyleParams();
      for (; i < beautifyStyleParams.length; i++) {
        target.setBeautifyStyleParams(i, beautifyStyleParams[i]);
      }
      return;
    }
  }

  private PenSettingInfo getCurrentPresetSetting(PenPresetList presetList) {
    PenSettingInfo info = null;
    if (presetList != null) {
      // Builds a fresh setting from the preset list's current item. Beautify parameters are copied
      // from the item's preset only for pen type 7. Null comes back when there is no list or no
      // current item.
      PenPresetItem item = presetList.getCurrent();
      if (item != null) {
        info = new PenSettingInfo();
        info.setPenType(item.getPenType());
        info.setPenColor(item.getPenColor());
        info.setPenAlpha(item.getPenAlpha());
        info.setPenWidth(item.getPenWidth());
        if (info.getPenType() == 7) {
          PenPreset preset = item.getPreset();
          int[] styleParams = preset.getBeautifyStyleParams();
          for (int i = 0; i < styleParams.length; i++) {
            info.setBeautifyStyleParams(i, styleParams[i]);
          }
          info.setBeautifyId(preset.getBeautifyId());
          info.setBeautifyEffectParams(preset.getBeautifyLineFillStyleIndex(), preset.getBeautifySlantIndex());
        }
      }
    }
    return info;
  }

  private PenSettingInfo createPenSetting(PenPreset preset) {
    PenSettingInfo info = new PenSettingInfo();
    restorePreset(preset, info);
    return info;
  }

  private PenSettingInfo createEraserSetting(int eraserWidth) {
    PenSettingInfo info = new PenSettingInfo();
    // Type 4 marks the eraser throughout this view.
    info.setPenType(4);
    info.setEraserWidth(eraserWidth);
    return info;
  }

  protected boolean getObjectSupportPenOnly() {
    // Reports false without engine settings.
    return modeContext != null && modeContext.mSetting != null
        ? modeContext.mSetting.isObjectSupportPenOnly() : false;
  }

  protected void setObjectSupportPenOnly(boolean bObjectSupportPenOnly) {
    // Only a real change to the engine setting rebuilds the canvas. When canvasSizeRect is known,
    // the layers are resized; on OutOfMemoryError an OutOfMemoryEvent is posted and the remaining
    // steps are skipped.
    if (modeContext != null && modeContext.mSetting.isObjectSupportPenOnly() != bObjectSupportPenOnly) {
      modeContext.mSetting.setObjectSupportPenOnly(bObjectSupportPenOnly);
      if (canvasSizeRect != null) {
        try {
          modeContext.changeCanvasSize(canvasSizeRect);
        } catch (OutOfMemoryError e) {
          modeContext.mEventBusManager.post(modeContext.mEventBusManager.new OutOfMemoryEvent());
          return;
        }
        // Turning the option on cleans up the object layer, which can change undo and redo, so the
        // history state is posted again.
        if (bObjectSupportPenOnly && modeContext.mStage != null) {
          modeContext.mStage.cleanUpObjectLayer();
          modeContext.mEventBusManager.post(modeContext.mEventBusManager.new HistoryChangeEvent(
              modeContext.mStage.isUndoable(), modeContext.mStage.isRedoable()));
        }
        modeContext.invalidate();
      }
      AbstractSettingView.setObjectSupportPenOnly(bObjectSupportPenOnly);
    } else if (AbstractSettingView.isObjectSupportPenOnly() != bObjectSupportPenOnly) {
      AbstractSettingView.setObjectSupportPenOnly(bObjectSupportPenOnly);
    }
  }

  public void setOnModeChangedListener(OnModeChangedListener listener) {
    onModeChangedListener = listener;
  }

  protected LinkedList<ObjectInfo> getSelectedObjectInfos() {
    LinkedList<ObjectInfo> list;
    // Returns null without a stage. With nothing selected, the list is empty. The selection is
    // walked from last to first, so the result is in reverse order. Hidden sprites are skipped,
    // and a sprite that runs out of memory is reported and left out while the rest are still
    // collected.
    if (modeContext != null && modeContext.mStage != null) {
      list = new LinkedList<>();
      ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
      if (selectedSprites.size() != 0) {
        for (int i = selectedSprites.size() - 1; i >= 0; i--) {
          AbstractSprite sprite = selectedSprites.get(i);
          if (sprite.isVisible()) {
            try {
              list.add(sprite.getObjectInfo(true));
            } catch (OutOfMemoryError e) {
              notifyOutOfMemory();
            }
          }
        }
      }
    } else {
      list = null;
    }
    return list;
  }

  @Override
  public void restoreTextSettingInfo() {
    // The pending text setting is applied only when no text box is shown or the mode is 3.
    if ((!isShowTextBox() || modeContext.getMode() == SELECT_MODE) && textSettingPending && savedTextSettingInfo != null) {
      setTextSettingViewInfo(savedTextSettingInfo);
      textSettingPending = false;
    }
  }

  protected void setUseLongPressListener(boolean bUseLongPressListener) {
    isFocusable = bUseLongPressListener;
  }

  protected void setDrawingRect(Rect drawingRect) {
    // Updates the engine, its settings, canvasBounds for hit tests, and the drawing area manager
    // from the same rectangle. modeContext and drawingAreaManager must already exist.
    modeContext.useLimitedScreen(drawingRect);
    modeContext.mSetting.setScreenRect(drawingRect);
    canvasBounds = new RectF(drawingRect);
    drawingAreaManager.updateScreenRect(drawingRect);
    drawingAreaManager.updateDrawingRect(drawingRect);
  }

  private boolean isEventOutsideRect(MotionEvent ev) {
    // View coordinates are rounded to the nearest pixel before being mapped into the scene.
    return isPointOutsideRect(Math.round(ev.getX()), Math.round(ev.getY()));
  }

  private boolean isPointOutsideRect(int x, int y) {
    PointF point = modeContext.mStage.mapToScene(new PointF(x, y));
    // The comparisons are negated, so a NaN coordinate counts as outside. A point exactly on an
    // edge, such as x 800 against the default bounds, counts as inside.
    return !(point.x >= canvasBounds.left) || !(point.x <= canvasBounds.right) || !(point.y >= canvasBounds.top)
        || !(point.y <= canvasBounds.bottom);
  }

  /**
   * Gets Color value list for color setting.
   *
   * @return Color value list for color setting.
   */
  protected int[] getSettingColorValues() {

    // Scans up from slot 1 and cuts the list at the lowest index holding the palette's empty
    // color. Slot 0 is never tested. Example: 4 slots with slots 2 and 3 empty return slots 0 and
    // 1. When no slot matches, all maxCount colors are returned.
    ColorPalette palette = new ColorPalette(getContext());
    int[] list = palette.getColors();
    int maxCount = palette.getColorCount();
    for (int i = 1; i < maxCount; i++) {
      if (list[i] == palette.getEmptyColor()) {
        return Arrays.copyOfRange(list, 0, i);
      }
    }
    return Arrays.copyOfRange(list, 0, maxCount);
  }

  /**
   * Brings in selected objects to the previous level (one step).
   *
   * @see bringSpriteToTop(), bringSpriteToBack(), bringSpriteToBottom()
   */
  protected void bringSpriteToFront() {

    // Reordering is skipped in compatible mode and without a context. The same guard is used by
    // all four reorder methods.
    if (modeContext != null && !(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
      modeContext.mStage.bringSpritesToFront(selectedSprites, true);
    }
  }

  /**
   * Brings the selected objects to the highest level.
   *
   * @see bringSpriteToFront(), bringSpriteToBack(), bringSpriteToBottom()
   */
  protected void bringSpriteToTop() {

    if (modeContext != null && !(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
      modeContext.mStage.bringSpritesToTop(selectedSprites, true);
    }
  }

  /**
   * Brings in selected objects to the next lower level.
   *
   * @see bringSpriteToFront(), bringSpriteToTop(), bringSpriteToBottom()
   */
  protected void bringSpriteToBack() {

    if (modeContext != null && !(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
      modeContext.mStage.bringSpritesToBack(selectedSprites, true);
    }
  }

  /**
   * Brings in selected objects to the lowest level.
   *
   * @see bringSpriteToFront(), bringSpriteToTop(), bringSpriteToBack()
   */
  protected void bringSpriteToBottom() {

    if (modeContext != null && !(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
      modeContext.mStage.bringSpritesToBottom(selectedSprites, true);
    }
  }

  /**
   * Groups the selected objects.
   * See {@link CanvasView#ungroupGroupedSprite()}.
   *
   * @see ungroupGroupedSprite()
   */
  protected void groupSprites() {

    if (modeContext != null && !(modeContext != null && modeContext.mSetting.isCompatibleMode())) {

      // Grouping needs available memory and at least two selected sprites. Ungrouping below has no
      // size check.
      if (resourceMonitor.isMemoryAvailable()) {
        ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
        if (selectedSprites.size() > 1) {
          modeContext.mStage.groupSprites(selectedSprites, true);
        }
      }
    }
  }

  /**
   * Ungroups the selected grouped objects.
   * Use {@link CanvasView#groupSprites()}
   *
   * @see groupSprites()
   */
  protected void ungroupGroupedSprite() {

    if (modeContext != null && !(modeContext != null && modeContext.mSetting.isCompatibleMode())) {

      if (resourceMonitor.isMemoryAvailable()) {
        ArrayList<AbstractSprite> selectedSprites = modeContext.mStage.getSelectedSprites();
        modeContext.mStage.ungroupSprites(selectedSprites, true);
      }
    }
  }

  /**
   * It selects multiple objects on the Canvas.
   * Refer to the following snippet to change the mode to multi select state.
   *
   *      mCanvasView.setMultiSelectMode(true);
   *
   * @param multi
   *            Select true if the mode is changed to MultiSelectMode, or false if the mode is changed to normal mode.
   * @see getMultiSelectMode()
   */
  protected void setMultiSelectMode(boolean multi) {
    if (modeContext != null) {
      if (!(modeContext != null && modeContext.mSetting.isCompatibleMode())) {
        DebugLog.debug("previousMode", "call setMultiSelectMode %s", multi);
        modeContext.getSelectMode().setMultiSelectMode(modeContext, multi);
      }
    }
  }

  /**
   * Returns whether the current mode is MultiSelectMode.
   *
   * @return True if the current mode is MultiSelectMode.
   * @see setMultiSelectMode(boolean multi)
   */
  protected boolean getMultiSelectMode() {
    // Reports false while modeContext is null.
    return modeContext == null ? false : modeContext.getSelectMode().isMultiSelectMode();
  }

  private ViewGroup createSpoidLayout(boolean isSPen, int dpi) {
    float dropperColorTopScale;
    float layoutScale;
    float dropperColorSizeScale;
    float dropperColorLeftScale;
    float closeLeftScale;
    float closeTopScale;
    float closeSizeScale;
    // dpi 213 shrinks only the isSPen sizes and offsets by roughly a quarter. Example: the layout
    // becomes 198 × 0.75 = 148.5 dp wide. dpi 240 changes only the smaller non-isSPen button and
    // swatch sizes.
    if (dpi == 213) {
      dropperColorTopScale = 0.79F;
      layoutScale = 0.75F;
      dropperColorSizeScale = 0.755F;
      dropperColorLeftScale = 0.755F;
      closeLeftScale = 0.755F;
      closeTopScale = 0.77F;
      closeSizeScale = 0.755F;
    } else {
      dropperColorTopScale = 1.0F;
      layoutScale = 1.0F;
      dropperColorSizeScale = 1.0F;
      dropperColorLeftScale = 1.0F;
      closeLeftScale = 1.0F;
      closeTopScale = 1.0F;
      closeSizeScale = 1.0F;
    }
    boolean isXhdpi = dpi == 240;

    RelativeLayout canvasLayout = new RelativeLayout(context);
    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(
        dropperResources.dpToPixel(isSPen ? 198.0F * layoutScale : 99.0F),
        dropperResources.dpToPixel(isSPen ? 64.0F * layoutScale : 32.0F)));

    // Each call replaces the closeButton and dropperColorView fields. Both views share
    // toolClickListener.
    closeButton = new ImageButton(context);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        dropperResources.dpToPixel(isSPen ? 48.0F * closeSizeScale : isXhdpi ? 24.5F : 24.0F),
        dropperResources.dpToPixel(isSPen ? 48.0F * closeSizeScale : isXhdpi ? 24.5F : 24.0F));
    // Example: isSPen at dpi 213 gives a 36.24 dp button (48 × 0.755) placed 107.965 dp from the
    // left (143 × 0.755).
    lp.leftMargin = dropperResources.dpToPixel(isSPen ? 143.0F * closeLeftScale : isXhdpi ? 71.5F : 72.0F);
    lp.topMargin = dropperResources.dpToPixel(isSPen ? 6.0F * closeTopScale : 3.0F);
    closeButton.setLayoutParams(lp);
    closeButton.setBackgroundDrawable(dropperResources.createStateDrawable("/snote_spoid_btn_close_normal.png",
        "/snote_spoid_btn_close_press.png", "/snote_spoid_btn_close_press.png"));
    closeButton.setOnClickListener(toolClickListener);
    closeButton.setContentDescription(closeButtonText); // for TalkBack
    canvasLayout.addView(closeButton);

    dropperColorView = new View(context);
    RelativeLayout.LayoutParams colorLp = new RelativeLayout.LayoutParams(
        dropperResources.dpToPixel(isSPen ? 40.0F * dropperColorSizeScale : isXhdpi ? 21.0F : 20.0F),
        dropperResources.dpToPixel(isSPen ? 40.0F * dropperColorSizeScale : isXhdpi ? 21.0F : 20.0F));
    colorLp.leftMargin = dropperResources.dpToPixel(isSPen ? 89.0F * dropperColorLeftScale : 44.5F);
    colorLp.topMargin = dropperResources.dpToPixel(isSPen ? 10.0F * dropperColorTopScale : 5.0F);
    dropperColorView.setLayoutParams(colorLp);
    dropperColorView.setOnClickListener(toolClickListener);
    dropperColorView.setContentDescription(dropperColorLabel); // for TalkBack
    canvasLayout.addView(dropperColorView);

    return canvasLayout;
  }

    /*
     * A drawing canvas view that owns the color dropper panel, canvas sizing on layout, pan and zoom
     * forwarding, blocking mode and hover edge scrolling. The dropper panel is built lazily and shown
     * by refreshDropperView, which seeds its swatch from the pen, fill or text settings.
     * updateDropperView then samples touched pixels through sampleColorAt into currentSubMode, and
     * setModeColor writes that color back to the settings of the chosen mode. createCanvasView must
     * run on each layout before dropper sampling, because it creates canvasRect and sets zoom bounds
     * and the canvas size. Hover events track which view edges the pen is near and post a delayed
     * handler message while an edge is active.
     */

    /**
     * penSettingApplied, isMoving and dropperActive are one-shot flags in showSettingView, so each
     * settings object is handed to settingView at most once.
     */
    boolean penSettingApplied = false;
    private int previewMode = 0;
    /**
     * Prevents hover-move events from posting the delayed message again while one is already
     * scheduled.
     */
    private boolean hoverTimerStarted = false;
    /**
     * Width in pixels of the edge band that triggers hover scrolling; with 36, an x below 36
     * counts as the left edge.
     */
    private int defaultTextSize = 36;

    /**
     * Current dropper color in ARGB. Every value the dropper code stores here has its alpha byte
     * forced to 0xff.
     */
    private int currentSubMode = ColorConstants.defaultColor;

    private enum Direction {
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
     * Builds the dropper panel and returns true only if it was attached to a parent. dropperView
     * is assigned before the parent search, so after any call it is non-null and later calls
     * return false at once.
     */
    private boolean makeDropperSettingView(ViewGroup parent) {
        if (this.dropperView != null) {
            return false;
        }
        this.dropperResources = new TextBoxDrawableLoader(this.context, this.fontDirectory);
        DropperView dropperView = new DropperView(this.context);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        // -2 is WRAP_CONTENT. Only at exactly densityDpi 240 is the panel given a fixed size of 99
        // by 32 dip.
        LinearLayout.LayoutParams dropperParams = new LinearLayout.LayoutParams(-2, -2);
        if (displayMetrics.densityDpi == 240) {
            dropperParams = new LinearLayout.LayoutParams(this.dropperResources.dipToPixel(99.0F), this.dropperResources.dipToPixel(32.0F));
        }
        dropperView.setLayoutParams(dropperParams);
        dropperView.setBackgroundDrawable(this.dropperResources.getDrawable("/snote_spoid_bg.png"));
        // Densities 160 and 213 pass true to createSpoidLayout; every other density passes false.
        if (displayMetrics.densityDpi == 160 || displayMetrics.densityDpi == 213) {
            dropperView.addView(createSpoidLayout(true, displayMetrics.densityDpi));
        } else {
            dropperView.addView(createSpoidLayout(false, displayMetrics.densityDpi));
        }
        this.dropperView = dropperView;
        this.dropperView.setOnTouchListener(this.dragTouchListener);
        // The panel starts hidden; refreshDropperView makes it visible.
        this.dropperView.setVisibility(View.INVISIBLE);

        // An explicit parent wins. Otherwise settingView's parent is used, and only a FrameLayout
        // or RelativeLayout parent is accepted.
        if (parent != null) {
            parent.addView(this.dropperView);
            return true;
        }
        if (this.settingView != null) {
            if (this.settingView.getParent() != null) {
                if (this.settingView.getParent() instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) this.settingView.getParent();
                    frameLayout.addView(this.dropperView);
                    return true;
                } else if (this.settingView.getParent() instanceof RelativeLayout) {
                    RelativeLayout relativeLayout = (RelativeLayout) this.settingView.getParent();
                    relativeLayout.addView(this.dropperView);
                    return true;
                } else {
                    DebugLog.error("makeDropperSettingView, SettingView must set on RelativeLayout or FrameLayout.");
                    return false;
                }
            }
            DebugLog.error("makeDropperSettingView, SettingView has no parent.");
            return false;
        }
        DebugLog.error("makeDropperSettingView, SettingView is null.");
        return false;
    }

    /**
     * Closes the settings panel, makes sure the dropper exists, and resolves which tool mode the
     * color belongs to. It then seeds the swatch color and shows the panel.
     */
    private void refreshDropperView(int mode) {
        if (this.settingView != null) {
            this.settingView.closeView();
        }
        // If the panel is absent and cannot be built, the method does nothing.
        if (this.dropperView != null || makeDropperSettingView(this.dropperParent)) {
            // In mode 4 with the text editor visible, the text mode's current job is finished
            // before the dropper appears.
            if (this.modeContext.getMode() == TEXT_MODE) {
                if (this.textEditor.getVisibility() == View.VISIBLE) {
                    this.modeContext.getTextMode().onFinishJob(this.modeContext);
                }
            } else if (this.modeContext.getMode() == SELECT_MODE) {
                if (this.previousMode == ERASER_MODE) {
                    this.dropperMode = false;
                    return;
                } else {
                    changeModeTo(this.previousMode);
                    this.dropperMode = true;
                    mode = this.previousMode;
                }
            }
            if (this.dropperColorSet) {
                this.dropperColorView.setBackgroundColor(this.currentSubMode);
            } else {
                // Mode 5 reads the fill color, modes 1 and 7 read the pen color, and mode 4 reads
                // the text color. If the matching settings object is null, the earlier
                // currentSubMode is kept. Any other mode returns before the panel is shown, and
                // dropperColorSet stays false.
                switch (mode) {
                    case FILLING_MODE:
                        if (this.fillingSettingInfo != null) {
                            this.currentSubMode = this.fillingSettingInfo.getFillingColor();
                        }
                        break;
                    case PEN_MODE:
                    case 7:
                        if (this.penSettingInfo != null) {
                            this.currentSubMode = this.penSettingInfo.getPenColor();
                        }
                        break;
                    case TEXT_MODE:
                        if (this.textSettingInfo != null) {
                            this.currentSubMode = this.textSettingInfo.getTextColor();
                            break;
                        }
                        break;
                    default:
                        return;
                }
                // Forces full opacity, e.g. 0x00336699 becomes 0xff336699.
                this.currentSubMode |= 0xff000000;
                // On this first display the swatch gets a decoded bundled image instead of a flat
                // color; later displays paint currentSubMode.
                this.dropperColorView.setBackgroundDrawable(
                    new BitmapDrawable(BitmapFactory.decodeByteArray(ImageData.dropperBackground, 0, ImageData.dropperBackground.length)));
                this.dropperColorSet = true;
            }
            clampColorDropperView();
            if (this.dropperView.getVisibility() == View.INVISIBLE) {
                this.dropperView.setVisibility(View.VISIBLE);
            }
            this.dropperView.invalidate();
        }
    }

    /**
     * 0 is what sampleColorAt returns when there is no stage or the sampled pixel is fully
     * transparent. It is ignored, so the previous color stays.
     */
    private void applyDropperColor(int color) {
        if (color != 0) {
            // For example, 0x12345678 is stored as 0xff345678.
            this.currentSubMode = color | 0xff000000;
            this.dropperColorSet = true;
            if (this.dropperView != null && this.dropperColorView != null) {
                this.dropperColorView.setBackgroundColor(this.currentSubMode);
                this.dropperView.invalidate();
            }
        }
    }

    /**
     * Hides the dropper and writes the color into the settings of the target mode. It updates
     * settingView's tool slot (4 for fill, 1 for pen, 3 for text) and opens that panel when
     * isPressed is true, otherwise closes it. Finally it switches to the target mode, even for
     * modes with no color handling. The dropper panel must already exist.
     */
    private void setModeColor(int mode, int color, boolean isPressed) {
        int targetMode = mode;
        if (this.dropperView.getVisibility() == View.VISIBLE) {
            this.dropperView.setVisibility(View.INVISIBLE);
        }
        // Mode 3 is replaced by previousMode, the same mapping refreshDropperView uses.
        if (mode == SELECT_MODE) {
            targetMode = this.previousMode;
        }
        switch (targetMode) {
            case FILLING_MODE:
                this.fillingSettingInfo.setFillingColor(color);
                if (this.settingView != null) {
                    this.settingView.setToolColor(4, color);
                    if (isPressed) {
                        this.settingView.showView(4);
                    } else {
                        this.settingView.closeView();
                    }
                }
                break;
            case PEN_MODE:
            case 7:
                this.penSettingInfo.setPenColor(color);
                // Pen color changes also go through applyPenSettings so the change takes effect,
                // not just the stored value.
                applyPenSettings();
                if (this.settingView != null) {
                    this.settingView.setToolColor(1, color);
                    if (isPressed) {
                        this.settingView.showView(1);
                    } else {
                        this.settingView.closeView();
                    }
                }
                break;
            case TEXT_MODE:
                this.textSettingInfo.setTextColor(color);
                if (this.settingView != null) {
                    this.settingView.setToolColor(3, color);
                    if (isPressed) {
                        this.settingView.showView(3);
                    } else {
                        this.settingView.closeView();
                    }
                }
                break;
            default:
                break;
        }
        changeModeTo(targetMode);
    }

    /**
     * The first call builds the text box through initTextBox. Later calls only resize the existing
     * editor, and its layout params must be RelativeLayout.LayoutParams for the cast to succeed.
     */
    protected void setTextBoxDefaultSize(int width, int height) {
        this.defaultTextBoxWidth = width;
        this.defaultTextBoxHeight = height;
        if (!this.attachPending) {
            initTextBox();
            this.attachPending = true;
            return;
        }
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) this.textEditor.getLayoutParams();
        params.width = this.defaultTextBoxWidth;
        params.height = this.defaultTextBoxHeight;
        this.textEditor.setLayoutParams(params);
    }

    protected void setRemoveLongPressStroke(boolean enabled) {
        this.isEnabled = enabled;
    }

    protected boolean getRemoveLongPressStroke() {
        return this.isEnabled;
    }

    protected void setRestoreEnable(boolean enabled) {
        this.bindSettings = enabled;
    }

    protected boolean getRestoreEnable() {
        return this.bindSettings;
    }

    /**
     * Runs on each layout with the view size. The first call creates canvasRect and the canvas and
     * draws any deferred background. Later, an uncustomized canvas is resized and re-zoomed every
     * time, while a custom-size canvas only re-zooms after a rotation.
     */
    protected void createCanvasView(int width, int height) {
        if (!this.canvasCreated) {
            if (this.canvasRect == null) {
                this.canvasRect = new Rect(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getLeft() + width - getPaddingRight(),
                    getTop() + height - getPaddingBottom()
                );
            }
            this.canvasCreated = true;
            setupCanvas();
            if (this.backgroundPending) {
                this.backgroundPending = false;
                if (this.modeContext != null) {
                    this.modeContext.drawBackgroundTheme();
                }
            }
        }
        // A rotation in mode 4 with a custom canvas size hides the input method before zoom is
        // recomputed.
        if (this.customCanvasSize && this.wasLandscape != isPortrait() &&
                this.modeContext != null && this.modeContext.getMode() == TEXT_MODE) {
            hideImm();
        }
        // Zoom bounds come from the padding. For example, width 800 with 10 px left and right
        // padding gives -10 to 790.
        if (this.zoomController != null) {
            this.zoomController.setBounds(true,
                0 - getPaddingLeft(),
                0 - getPaddingTop(),
                width - getPaddingRight(),
                height - getPaddingBottom()
            );
        }
        if (this.modeContext != null) {
            // onLayout gets a copy, so changes it makes to the rect cannot alter canvasRect.
            Rect rect = new Rect(this.canvasRect);
            this.modeContext.onLayout(rect);
        }
        if (!this.customCanvasSize) {
            // A size stored in pendingWidth and pendingHeight is applied once, ahead of the view
            // size.
            if (this.hasPendingSize) {
                this.hasPendingSize = false;
                setCanvasSize(this.pendingWidth, this.pendingHeight);
            } else {
                setCanvasSize(width - 0, height - 0);
            }
            this.isInitialized = isPortrait();
            if (this.isInitialized) {
                this.landscapeBounds = new Rect(0, 0, width - 0, height - 0);
            } else {
                this.portraitBounds = new Rect(0, 0, width - 0, height - 0);
            }
            // Zoom is reset on every such layout, to defaultMinZoom once drawing has started and
            // to 1.0 before that.
            if (this.isDrawingStarted) {
                setMinZoom(this.defaultMinZoom);
                zoomTo(this.defaultMinZoom);
            } else {
                setMinZoom(1.0f);
                zoomTo(1.0f);
            }
            this.wasLandscape = isPortrait();
            // The event bus is attached before the listeners run, in this order:
            // initializeFinishListener, handing hoverListener to hoverDelegate, then
            // onInitializeFinishListener.
            attachEventBus();
            if (this.initializeFinishListener != null) {
                this.initializeFinishListener.onFinish();
            }
            if (this.hoverDelegate != null && this.hoverListener != null) {
                this.hoverDelegate.setHoverListener(this.hoverListener);
            }
            if (this.onInitializeFinishListener != null) {
                this.onInitializeFinishListener.onFinish();
            }
        } else if (this.modeContext != null) {
            // With a custom size, zoom is recomputed only when the recorded orientation differs
            // from the current one. In mode 4 with applyTransform false, only the recorded
            // orientation is updated.
            if (this.wasLandscape != isPortrait()) {
                if (this.modeContext.getMode() == TEXT_MODE) {
                    if (this.applyTransform) {
                        updateZoomForSize(width - 0, height - 0);
                    } else {
                        this.wasLandscape = isPortrait();
                    }
                } else {
                    updateZoomForSize(width - 0, height - 0);
                }
            }
            this.modeContext.invalidate();
        }
        // The settings panel is told the current orientation after every layout.
        if (this.settingView != null) {
            this.settingView.updateOrientation(isPortrait(), true);
        }
    }

    /**
     * Hands settings objects to settingView at most once each. Modes 1 and 2 share
     * penSettingApplied, so whichever comes first passes the pen settings, and mode 2 also enables
     * the eraser when the current mode is 2. Mode 3 passes text settings and mode 4 passes fill
     * settings. settingView must be non-null.
     */
    void showSettingView(int mode) {
        switch (mode) {
            case 1:
                if (!this.penSettingApplied) {
                    this.settingView.setPenSettingInfo(this.penSettingInfo);
                    this.penSettingApplied = true;
                    return;
                }
                return;
            case 2:
                if (!this.penSettingApplied) {
                    this.settingView.setPenSettingInfo(this.penSettingInfo);
                    if (this.modeContext.getMode() == ERASER_MODE) {
                        setEraserEnabled(true);
                    }
                    this.penSettingApplied = true;
                    return;
                }
                return;
            case 3:
                if (!this.isMoving) {
                    this.settingView.setTextSettingInfo(this.textSettingInfo);
                    this.isMoving = true;
                    return;
                }
                return;
            case 4:
                if (!this.dropperActive) {
                    this.settingView.setFillingSettingInfo(this.fillingSettingInfo);
                    this.dropperActive = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void setResourcePolicy(SystemResourceMonitor.MainResource resource) {
        this.mainResource = resource;
        // OutOfMemory disables the motion event sensor and any other policy re-enables it, both
        // only when the sensor exists.
        if (this.mainResource == SystemResourceMonitor.MainResource.OutOfMemory) {
            if (this.modeContext != null && this.modeContext.mMotionEventQueue != null)
                this.modeContext.mMotionEventQueue.setEnabled(false);
        } else if (this.modeContext != null && this.modeContext.mMotionEventQueue != null) {
            this.modeContext.mMotionEventQueue.setEnabled(true);
        }
    }

    @Override
    public void setResourceMonitor(SystemResourceMonitor monitor) {
        this.resourceMonitor = monitor;
    }

    protected void setSerializeEnable(boolean enabled) {
        this.autoSave = enabled;
    }

    /**
     * All pan and zoom methods share one rule: a scrolling call stamps both timestamps, zeroes
     * alphaMin and alphaMax, sets gestureEnded and clears isDirty. A non-scrolling call sets
     * previewMode and both alphas to 255 and marks isDirty. Nothing happens without
     * zoomController.
     */
    protected void panBy(float dx, float dy, boolean isScrolling) {
        if (this.zoomController != null) {
            if (!isScrolling) {
                this.previewMode = 255;
                this.alphaMin = 255;
                this.alphaMax = 255;
                this.isDirty = true;
            } else {
                this.horizontalScrollTime = System.currentTimeMillis();
                this.lastReleaseTime = System.currentTimeMillis();
                this.alphaMin = 0;
                this.alphaMax = 0;
                this.gestureEnded = true;
                this.isDirty = false;
            }
            this.zoomController.panBy(dx, dy);
        }
    }

    /**
     * Zoom calls additionally require zoomEnabled; when it is false, the flags are left untouched.
     */
    protected void zoomTo(float zoom, boolean isScrolling) {
        if (this.zoomEnabled && this.zoomController != null) {
            if (!isScrolling) {
                this.previewMode = 255;
                this.alphaMin = 255;
                this.alphaMax = 255;
                this.isDirty = true;
            } else {
                this.horizontalScrollTime = System.currentTimeMillis();
                this.lastReleaseTime = System.currentTimeMillis();
                this.alphaMin = 0;
                this.alphaMax = 0;
                this.gestureEnded = true;
                this.isDirty = false;
            }
            this.zoomController.zoomTo(zoom);
        }
    }

    protected void panTo(float x, float y, boolean isScrolling) {
        if (this.zoomController != null) {
            if (!isScrolling) {
                this.previewMode = 255;
                this.alphaMin = 255;
                this.alphaMax = 255;
                this.isDirty = true;
            } else {
                this.horizontalScrollTime = System.currentTimeMillis();
                this.lastReleaseTime = System.currentTimeMillis();
                this.alphaMin = 0;
                this.alphaMax = 0;
                this.gestureEnded = true;
                this.isDirty = false;
            }
            this.zoomController.panTo(x, y);
        }
    }

    protected void zoomTo(float zoom, float pivotX, float pivotY, boolean isScrolling) {
        if (this.zoomEnabled && this.zoomController != null) {
            if (!isScrolling) {
                this.previewMode = 255;
                this.alphaMin = 255;
                this.alphaMax = 255;
                this.isDirty = true;
            } else {
                this.horizontalScrollTime = System.currentTimeMillis();
                this.lastReleaseTime = System.currentTimeMillis();
                this.alphaMin = 0;
                this.alphaMax = 0;
                this.gestureEnded = true;
                this.isDirty = false;
            }
            this.zoomController.zoomTo(zoom, pivotX, pivotY);
        }
    }

    /**
     * Returns a new Matrix built from the context's matrix, or its inverse when invert is true, so
     * callers can modify it freely. It returns null before the mode context exists.
     */
    protected Matrix getMatrix(boolean invert) {
        if (this.modeContext == null) {
            return null;
        }
        if (invert) {
            return new Matrix(this.modeContext.inverseMatrix);
        }
        return new Matrix(this.modeContext.matrix);
    }

    protected void setOffscreenMode(boolean isOffscreen) {
        if (this.modeContext != null) {
            this.modeContext.setOffscreenMode(isOffscreen);
        }
    }

    /**
     * Acts only when the setting and stage exist and the requested state differs from the current
     * one. Enabling pauses the thread group; disabling resumes it, redraws and resets
     * blockingCounter.
     */
    public void setBlockingMode(boolean enabled) {
        if (this.modeContext != null && this.modeContext.mSetting != null &&
            this.modeContext.mStage != null &&
            this.modeContext.mSetting.isBlockingMode() != enabled) {
            this.modeContext.mSetting.setBlockingMode(enabled);
            if (this.modeContext.mThreadGroup != null) {
                if (enabled) {
                    this.modeContext.mThreadGroup.pauseThreads(false);
                } else {
                    this.modeContext.mThreadGroup.resumeThreads(false);
                }
            }
            if (!enabled) {
                this.modeContext.invalidate();
                this.blockingCounter = 0;
            }
        }
    }

    /**
     * Same as setBlockingMode except that blockingCounter is left unchanged.
     */
    void applyBlockingMode(boolean enabled) {
        if (this.modeContext != null && this.modeContext.mSetting != null &&
            this.modeContext.mStage != null &&
            this.modeContext.mSetting.isBlockingMode() != enabled) {
            this.modeContext.mSetting.setBlockingMode(enabled);
            if (this.modeContext.mThreadGroup != null) {
                if (enabled) {
                    this.modeContext.mThreadGroup.pauseThreads(false);
                } else {
                    this.modeContext.mThreadGroup.resumeThreads(false);
                }
            }
            if (!enabled) {
                this.modeContext.invalidate();
            }
        }
    }

    public void setOnDropperModeEnabledListener(OnDropperModeEnabledListener listener) {
        this.dropperModeListener = listener;
    }

    protected int getDropperColor() {
        return this.currentSubMode;
    }

    /**
     * 0 would be ignored by applyDropperColor anyway, so it is logged and rejected here.
     */
    protected void setDropperColor(int color) {
        if (color == 0) {
            DebugLog.error("setDropperColor, Transparent can not be set.");
        } else {
            applyDropperColor(color);
        }
    }

    /**
     * Samples the color under an ACTION_DOWN (action 0) that falls inside the view. When rect
     * differs from canvasRect, the touch is shifted into rect's local space; for example,
     * rect.left 100 with getLeft() 0 turns x 150 into 50, and the bounds become 0 to rect.right
     * minus 100.
     */
    protected void updateDropperView(MotionEvent event, ModeContext targetContext, Rect rect) {
        if (this.dropperView != null) {
            this.dropperView.invalidate();
        }
        if (event.getAction() == 0) {
            RectF viewRect = new RectF(0.0f, 0.0f, getWidth(), getHeight());
            if (viewRect.contains(event.getX(), event.getY())) {
                float touchX = event.getX();
                float touchY = event.getY();
                float targetY = touchY;
                float targetX = touchX;
                Rect adjustedRect = rect;
                if (!rect.equals(this.canvasRect)) {
                    int offsetX = rect.left - getLeft();
                    int offsetY = rect.top - getTop();
                    float adjustedX = touchX - offsetX;
                    float adjustedY = touchY - offsetY;
                    Rect modifiedRect = new Rect(0, 0, rect.right - offsetX, rect.bottom - offsetY);
                    targetX = adjustedX;
                    targetY = adjustedY;
                    adjustedRect = modifiedRect;
                }
                // When the target context is a different context, this view's own context is
                // sampled first. The target's sample comes second, so it wins whenever it is
                // nonzero.
                if (!this.modeContext.equals(targetContext)) {
                    applyDropperColor(sampleColorAt(targetX, targetY, this.modeContext, adjustedRect));
                }
                applyDropperColor(sampleColorAt(targetX, targetY, targetContext, adjustedRect));
            }
        }
    }

    // Draws the pixel of each layer under the point onto a 1x1 bitmap to get the visible color.
    private int sampleColorAt(float screenX, float screenY, ModeContext ctx, Rect bounds) {
        int color = 0;
        // Without a stage, 0 is returned and callers keep the previous color.
        if (ctx.mStage != null) {
            // Converts view coordinates to scene coordinates, which is what the layer bitmaps are
            // indexed by.
            PointF scenePoint = ctx.mStage.mapToScene(new PointF(screenX, screenY));
            Bitmap result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(result);
            PointF adjustedPoint = scenePoint;
            // Clamps the point one pixel inside bounds; for example, with bounds 0 to 800, x -5
            // becomes 1 and x 805 becomes 799.
            if (adjustedPoint.x < bounds.left + 1) {
                adjustedPoint.x = bounds.left + 1;
            }
            if (adjustedPoint.y < bounds.top + 1) {
                adjustedPoint.y = bounds.top + 1;
            }
            if (adjustedPoint.x > bounds.right - 1) {
                adjustedPoint.x = bounds.right - 1;
            }
            if (adjustedPoint.y > bounds.bottom - 1) {
                adjustedPoint.y = bounds.bottom - 1;
            }
            // Layers are drawn bottom to top onto the single pixel: background, then layer 2 in
            // compatible mode, then layer 0, then layer 1. A Paint without anti-aliasing fills
            // the whole pixel and blends with source-over, so the result is the composited
            // visible color. Recycled or absent layers are skipped.
            int backgroundId = ctx.mStage.getBackgroundId();
            Bitmap bg = ctx.mStage.getLayerBitmap(backgroundId);
            if (bg != null && !bg.isRecycled()) {
                int bgColor = bg.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                Paint bgPaint = new Paint(0);
                bgPaint.setColor(bgColor);
                tempCanvas.drawPoint(0.0f, 0.0f, bgPaint);
            }
            // The compatible-mode check reads this view's own context settings.
            if (this.modeContext.mSetting.isCompatibleMode()) {
                Bitmap compat = ctx.mStage.getLayerBitmap(2);
                if (compat != null && !compat.isRecycled()) {
                    int compatColor = compat.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                    Paint compatPaint = new Paint(0);
                    compatPaint.setColor(compatColor);
                    tempCanvas.drawPoint(0.0f, 0.0f, compatPaint);
                }
            }
            Bitmap drawLayer = ctx.mStage.getLayerBitmap(0);
            if (drawLayer != null && !drawLayer.isRecycled()) {
                int drawColor = drawLayer.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                Paint drawPaint = new Paint(0);
                drawPaint.setColor(drawColor);
                tempCanvas.drawPoint(0.0f, 0.0f, drawPaint);
            }
            Bitmap textLayer = ctx.mStage.getLayerBitmap(1);
            if (textLayer != null && !textLayer.isRecycled()) {
                int textColor = textLayer.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                Paint textPaint = new Paint(0);
                textPaint.setColor(textColor);
                tempCanvas.drawPoint(0.0f, 0.0f, textPaint);
            }
            // The temporary bitmap is recycled right after reading its only pixel.
            color = result.getPixel(0, 0);
            BitmapUtils.recycleBitmap(result);
            // Only nonzero samples are announced on the event bus as a dropper color change.
            if (color != 0) {
                ctx.mEventBusManager.post(ctx.mEventBusManager.new DropperColorChangeEvent(color));
            }
        }
        return color;
    }

    /**
     * Posts message 2 to messageHandler after hoverScrollDelay milliseconds; stopHoverScrollTimer
     * removes any pending ones.
     */
    private void startHoverScrollTimer() {
        this.messageHandler.sendEmptyMessageDelayed(2, this.hoverScrollDelay);
    }

    private void stopHoverScrollTimer() {
        this.messageHandler.removeMessages(2);
    }

    // Edge bits in hoverDirection: 1 left, 2 top, 4 right, 8 bottom.
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // With edge scrolling off, hover events go straight to View.
        if (!this.hoverScrollEdgeEnabled) {
            return super.onHoverEvent(event);
        }
        // Kept so the transition from some edge to no edge can be detected below.
        int previousDirection = this.hoverDirection;
        if (this.modeContext == null || this.modeContext.mStage == null ||
            this.modeContext.mSetting == null) {
            return super.onHoverEvent(event);
        }
        // The canvas rect is mapped into view coordinates, and an axis is only considered for edge
        // scrolling when the canvas is larger than the view along it.
        Rect sceneRect = this.modeContext.mSetting.getReadOnlyCanvasRect();
        sceneRect = this.modeContext.mStage.mapFromScene(sceneRect);
        switch (event.getAction()) {
            // 7 is ACTION_HOVER_MOVE, which redraws whenever an edge bit is set.
            case 7:
                if (sceneRect.width() > getWidth()) {
                    // With width 1080 and band 36, x above 1044 sets bit 4 and x below 36 sets bit
                    // 1. Otherwise &= -6, which is ~5, clears both horizontal bits; for example,
                    // 13 becomes 8.
                    if (event.getX() > getWidth() - this.defaultTextSize) {
                        this.hoverDirection |= 4;
                        invalidate();
                    } else if (event.getX() < this.defaultTextSize) {
                        this.hoverDirection |= 1;
                        invalidate();
                    } else {
                        this.hoverDirection &= -6;
                    }
                }
                // -11 is ~10, so it clears the top and bottom bits while keeping the horizontal
                // ones.
                if (sceneRect.height() > getHeight()) {
                    if (event.getY() > getHeight() - this.defaultTextSize) {
                        this.hoverDirection |= 8;
                        invalidate();
                    } else if (event.getY() < this.defaultTextSize) {
                        this.hoverDirection |= 2;
                        invalidate();
                    } else {
                        this.hoverDirection &= -11;
                    }
                }
                // The timer is posted once per hover session; hoverTimerStarted stops every move
                // from re-posting it.
                if (this.hoverDirection == 0) {
                    stopHoverScrollTimer();
                } else if (!this.hoverTimerStarted) {
                    startHoverScrollTimer();
                    this.hoverTimerStarted = true;
                }
                // Leaving all edges resets the hover scroll state only when both system settings
                // are nonzero and a listener exists; otherwise the flags are kept.
                if (previousDirection != 0 && this.hoverDirection == 0 && this.hoverScrollListener != null) {
                    ContentResolver resolver = this.context.getContentResolver();
                    if (Settings.System.getInt(resolver, "pen_hovering", 0) != 0
                            && Settings.System.getInt(resolver, "pen_hovering_list_scroll", 0) != 0) {
                        if (this.hoverScrollActive) {
                            this.hoverScrollListener.onHoverScrollEnd();
                            this.isDirty = false;
                        }
                        this.hoverScrollOffset = 0;
                        this.hoverDirection = 0;
                        stopHoverScrollTimer();
                        this.hoverScrollActive = false;
                        this.hoverTimerStarted = false;
                        this.isHovering = false;
                        this.isHoverScrolling = false;
                        this.isHoverScrollEnabled = false;
                        this.bottomEdgeHit = false;
                        invalidate();
                    }
                }
                break;
            // 9 is ACTION_HOVER_ENTER. It computes the same edge bits without redrawing, and posts
            // the timer whenever any bit is set, without touching hoverTimerStarted.
            case 9:
                this.edgeOffsetEnabled = true;
                if (this.hoverFlag) {
                    this.hoverFlag = false;
                }
                if (sceneRect.width() > getWidth()) {
                    if (event.getX() > getWidth() - this.defaultTextSize) {
                        this.hoverDirection |= 4;
                    } else if (event.getX() < this.defaultTextSize) {
                        this.hoverDirection |= 1;
                    } else {
                        this.hoverDirection &= -6;
                    }
                }
                if (sceneRect.height() > getHeight()) {
                    if (event.getY() > getHeight() - this.defaultTextSize) {
                        this.hoverDirection |= 8;
                    } else if (event.getY() < this.defaultTextSize) {
                        this.hoverDirection |= 2;
                    } else {
                        this.hoverDirection &= -11;
                    }
                }
                if (this.hoverDirection == 0) {
                    stopHoverScrollTimer();
                    this.hoverScrollActive = false;
                } else {
                    startHoverScrollTimer();
                }
                break;
            // 10 is ACTION_HOVER_EXIT, which always clears the direction, timer and flags. The end
            // callback is sent only when the system settings are on and scrolling was active.
            case 10:
                this.edgeOffsetEnabled = false;
                this.isDirty = false;
                if (previousDirection != 0 && this.hoverScrollListener != null) {
                    ContentResolver resolver = this.context.getContentResolver();
                    if (Settings.System.getInt(resolver, "pen_hovering", 0) != 0
                            && Settings.System.getInt(resolver, "pen_hovering_list_scroll", 0) != 0
                            && this.hoverScrollActive) {
                        this.hoverScrollListener.onHoverScrollEnd();
                        this.isDirty = false;
                    }
                }
                this.hoverScrollOffset = 0;
                this.hoverDirection = 0;
                // A redraw is requested only when one of these flags was set before being cleared
                // below.
                if (this.isHovering || this.isHoverScrolling || this.isHoverScrollEnabled || this.bottomEdgeHit) {
                    invalidate();
                }
                stopHoverScrollTimer();
                this.hoverScrollActive = false;
                this.hoverTimerStarted = false;
                this.isHovering = false;
                this.isHoverScrolling = false;
                this.isHoverScrollEnabled = false;
                this.bottomEdgeHit = false;
                break;
        }
        // Every handled case still falls through to View's own hover handling.
        return super.onHoverEvent(event);
    }

	/*
	 * Implements a drawing canvas view that ties the shared mode context to touch input, object
	 * selection and deletion, hover-driven scrolling with edge glows, and placement of a color dropper
	 * view. Public and protected entry points turn screen or canvas coordinates into stage operations
	 * through modeContext and its stage, then post events on its event bus so other parts see matrix,
	 * selection and history changes. Hover scrolling reads a direction bitmask, moves the zoom
	 * controller and repaints, while the glow methods animate four rotated overscroll images over
	 * repeated draws. Most methods assume modeContext is set; several return early when it is null.
	 */

	/**
	 * -1 means the dropper's measured width has not been read yet; it is cached from
	 * getMeasuredWidth on first use and then kept.
	 */
	private int colorDropperWidth = -1;
	private int colorDropperHeight = -1;
	OnOrientationChangedListener orientationChangedListener;

	/**
	 * Largest thickness in pixels that any edge glow may grow to, and the width of the strip each
	 * glow invalidates.
	 */
	private int minSpriteSize = 100;

	/**
	 * Scrolls one step in the current hover direction, only when both system settings read nonzero
	 * and edge hover scrolling is on with a nonzero direction. The listener hears about a
	 * direction only when it differs from the last one handled, which is kept in
	 * hoverScrollOffset.
	 */
	private void updateHoverScroll() {
		if (Settings.System.getInt(context.getContentResolver(),
				"pen_hovering", 0) == 0) {
			return;
		}

		if (Settings.System.getInt(context.getContentResolver(),
				"pen_hovering_list_scroll", 0) == 0) {
			return;
		}

		if (hoverScrollEdgeEnabled && hoverDirection != 0) {
			if (hoverScrollActive) {
				if (hoverScrollListener != null) {
					if (hoverDirection != hoverScrollOffset) {
						if (hoverDirection != 0) {
							hoverScrollListener
									.onHoverScrollChange(hoverDirection);
						}
					}
				}
				float x = 0f;
				float y = 0f;

				// Direction bits: 1 = left, 4 = right, 2 = up, 8 = down
				if ((hoverDirection & 1) != 0) {
					// A left hover gives a positive x, so with the default step and scale 1.5 the
					// content moves 15 pixels; right gives the negative amount.
					x = dragThreshold * zoomController.getScale();
				} else if ((hoverDirection & 4) != 0) {
					x = -(dragThreshold * zoomController.getScale());
				}

				if ((hoverDirection & 2) != 0) {
					y = dragThreshold * zoomController.getScale();
				} else if ((hoverDirection & 8) != 0) {
					y = -(dragThreshold * zoomController.getScale());
				}

				if (x != 0 || y != 0) {
					zoomController.scrollBy(x, y);

					// Other components learn of the scroll through the event bus rather than by
					// polling the zoom controller.
					modeContext.mEventBusManager
							.post(modeContext.mEventBusManager.new OnMatrixChangedByScrollbar(
									scrollMatrix));

					// In select mode the selection box is redrawn so it follows the sprite after
					// the scroll.
					if (getMode() == SELECT_MODE
							&& modeContext.getSelectMode() != null) {
						showSelectBox(modeContext.getSelectMode().getSelectedSprite());
					}

					invalidate();
				}

				hoverScrollOffset = hoverDirection;
			}
		}
	}

	/**
	 * Returns the raw direction bitmask, 0 when not hovering near an edge.
	 */
	protected int getHoverScrollState() {
		return hoverDirection;
	}

	/**
	 * Animates the left glow across repeated draws: while hovering the width grows by
	 * leftGlowSpeed and is capped at minSpriteSize, otherwise it shrinks by 10 each frame. The int
	 * field truncates the float sum on every step. Calling invalidate from inside the draw
	 * schedules the next frame, so the glow keeps animating until the width drops below 0; for
	 * example a width of 100 fades out over eleven frames: 90, 80, down to 0, then -10.
	 */
	private void drawLeftGlow(Canvas canvas) {
		if (isHovering || boundsLeft >= 0) {
			if (cornerDrawableTopLeft != null) {
				if (isHovering) {
					boundsLeft += leftGlowSpeed;
					if (boundsLeft > minSpriteSize) {
						boundsLeft = minSpriteSize;
					}
				} else {
					boundsLeft -= 10;
				}

				invalidate(0, 0, minSpriteSize, getHeight());

				cornerDrawableTopLeft.setBounds(0, 0, boundsLeft, getHeight());
				cornerDrawableTopLeft.draw(canvas);
			}
		}
	}

	/**
	 * Same grow and shrink cycle as the left glow, applied to a strip along the top edge that is
	 * driven by isHoverScrolling and offsetTop.
	 */
	private void drawTopGlow(Canvas canvas) {
		if (isHoverScrolling || boundsTop >= 0) {
			if (cornerDrawableTopRight != null) {
				if (isHoverScrolling) {
					boundsTop += offsetTop;
					if (boundsTop > minSpriteSize) {
						boundsTop = minSpriteSize;
					}
				} else {
					boundsTop -= 10;
				}

				invalidate(0, 0, getWidth(), minSpriteSize);

				cornerDrawableTopRight.setBounds(0, 0, getWidth(), boundsTop);
				cornerDrawableTopRight.draw(canvas);
			}
		}
	}

	/**
	 * Right-edge version: the strip is anchored at getWidth() and grows leftward by boundsRight
	 * pixels.
	 */
	private void drawRightGlow(Canvas canvas) {
		if (isHoverScrollEnabled || boundsRight >= 0) {
			if (cornerDrawableBottomLeft != null) {
				if (isHoverScrollEnabled) {
					boundsRight += offsetRight;
					if (boundsRight > minSpriteSize) {
						boundsRight = minSpriteSize;
					}
				} else {
					boundsRight -= 10;
				}

				invalidate(getWidth() - minSpriteSize, 0, getWidth(),
						getHeight());

				cornerDrawableBottomLeft.setBounds(getWidth() - boundsRight, 0,
						getWidth(), getHeight());
				cornerDrawableBottomLeft.draw(canvas);
			}
		}
	}

	/**
	 * Bottom-edge version: the strip is anchored at getHeight() and grows upward by bottomGlowSize
	 * pixels.
	 */
	private void drawBottomGlow(Canvas canvas) {
		if (bottomEdgeHit || bottomGlowSize >= 0) {
			if (bottomGlow != null) {
				if (bottomEdgeHit) {
					bottomGlowSize += bottomGlowSpeed;
					if (bottomGlowSize > minSpriteSize) {
						bottomGlowSize = minSpriteSize;
					}
				} else {
					bottomGlowSize -= 10;
				}

				invalidate(0, getHeight() - minSpriteSize, getWidth(),
						getHeight());

				bottomGlow.setBounds(0, getHeight() - bottomGlowSize,
						getWidth(), getHeight());
				bottomGlow.draw(canvas);
			}
		}
	}

	protected void setScrollHoverMoveUnit(float unit) {
		dragThreshold = unit;
	}

	protected void setScrollHoverWidthMax(int hoverWidthMax) {
		minSpriteSize = hoverWidthMax;
	}

	public void setOnHoverScrollListener(OnHoverScrollListener listener) {
		this.hoverScrollListener = listener;
	}

	/**
	 * Draws all four edges every frame; each method decides on its own whether its glow is still
	 * visible.
	 */
	private void drawGlows(Canvas canvas) {
		drawLeftGlow(canvas);
		drawTopGlow(canvas);
		drawRightGlow(canvas);
		drawBottomGlow(canvas);
	}

	/**
	 * Loads the four glow drawables lazily from one image rotated by 270, 0, 90 and 180 degrees,
	 * so repeated calls load nothing new. Turning the option off keeps the drawables already
	 * loaded.
	 */
	protected void setScrollEdgeOnHover(boolean set) {
		hoverScrollEdgeEnabled = set;
		if (set) {
			if (cornerDrawableTopLeft == null) {
				cornerDrawableTopLeft = loadGlowDrawable(context,
						"/tw_overscroll_glow_holo.png", 270.0f);
			}
			if (cornerDrawableTopRight == null) {
				cornerDrawableTopRight = loadGlowDrawable(context,
						"/tw_overscroll_glow_holo.png", 0.0f);
			}
			if (cornerDrawableBottomLeft == null) {
				cornerDrawableBottomLeft = loadGlowDrawable(context,
						"/tw_overscroll_glow_holo.png", 90.0f);
			}
			if (bottomGlow == null) {
				bottomGlow = loadGlowDrawable(context,
						"/tw_overscroll_glow_holo.png", 180.0f);
			}
		}
	}

	/**
	 * Looks up the image first as an asset under fontDirectory, then as a class resource under the
	 * xhdpi folder, decodes it, optionally rotates it and wraps it as a nine-patch or plain
	 * drawable. Returns null when decoding fails or when opening the fallback URL throws.
	 */
	private Drawable loadGlowDrawable(Context context, String filename,
			float angle) {
		Drawable ret = null;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int originalDensity = metrics.densityDpi;
		int targetDensity = DisplayMetrics.DENSITY_DEFAULT;
		// The density passed to the decoder scales against xhdpi: at 480 dpi it is 320 / 480 *
		// 160, which truncates to 106, and at 320 dpi it is 160.
		if (originalDensity != DisplayMetrics.DENSITY_DEFAULT) {
			targetDensity = (int) ((float) DisplayMetrics.DENSITY_XHIGH
					/ originalDensity * DisplayMetrics.DENSITY_DEFAULT);
		}

		Rect rect = new Rect();
		InputStream is = null;
		try {
			is = this.context.getAssets().open(fontDirectory + filename);
		} catch (IOException fnf2) {
			// Reached only when the asset open threw; a null URL leaves the stream null, which
			// leads to the error log below.
			if (null == is) {
				URL url = this.getClass().getResource(
						"/resource/drawable-xhdpi" + filename);
				if (null != url) {
					try {
						is = url.openStream();
					} catch (IOException e) {
						return ret;
					}
				}
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = targetDensity;
		Bitmap background = null;

		if (is != null) {

			// On 4.1 the stream is decoded without density options
			if (Build.VERSION.RELEASE.startsWith("4.1")) {
				background = BitmapFactory.decodeStream(is);
			} else {
				background = BitmapFactory.decodeStream(is, rect, options);
			}
			Closeables.closeQuietly(is);

			if (background == null) {
				return ret;
			}

			// The nine-patch chunk is read from the unrotated decode and reused for the rotated
			// bitmap.
			byte[] mChunk = background.getNinePatchChunk();
			boolean bNinePatch = NinePatch.isNinePatchChunk(mChunk);

			Bitmap tempBitmap = null;
			if (angle != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(angle);

				try {
					tempBitmap = Bitmap.createBitmap(background, 0, 0,
							background.getWidth(), background.getHeight(),
							matrix, false);

					// createBitmap may hand back the source itself, so the source is recycled only
					// when a separate bitmap was made.
					if (!background.equals(tempBitmap)) {
						background.recycle();
					}
				} catch (OutOfMemoryError e) {
					// On out-of-memory the unrotated image is used, so the glow still draws, only
					// unrotated.
					notifyOutOfMemory();
					tempBitmap = background;
				}

			} else {
				tempBitmap = background;
			}

			if (bNinePatch) {
				ret = new NinePatchDrawable(this.context.getResources(),
						tempBitmap, mChunk, rect, null);
			} else {
				ret = new BitmapDrawable(this.context.getResources(), tempBitmap);
			}
		} else {
			Log.e("SPen",
					String.format("Loading resource failed: %s", fontDirectory
							+ filename));
		}
		return ret;
	}

	void setSelectionDirty(boolean isDirty) {
		this.selectionDirty = isDirty;
	}

	/**
	 * Moves the dropper view to the given margins inside its parent, creating it through
	 * makeDropperSettingView when it does not exist yet. An offset is accepted only if the whole
	 * view fits, so with a parent 500 wide and a dropper 120 wide, x must lie in 0 to 380. Returns
	 * false for an out-of-range offset or a parent that is neither a FrameLayout nor a
	 * RelativeLayout.
	 */
	protected boolean setColorDropperViewOffset(int offsetX, int offsetY) {
		boolean bResult = false;

		if ((dropperView != null) || (makeDropperSettingView(dropperParent))) {
			int iViewWidth = ((View) (dropperView.getParent())).getWidth();
			int iViewHeight = ((View) (dropperView.getParent())).getHeight();

			if (colorDropperWidth == -1) {
				colorDropperWidth = dropperView.getMeasuredWidth();
			}
			if (colorDropperHeight == -1) {
				colorDropperHeight = dropperView.getMeasuredHeight();
			}

			if (offsetX < 0 || offsetX + colorDropperWidth > iViewWidth) {
				DebugLog.error("setColorDropperViewOffset, offsetX range is invalid. (0 <= offsetX <= "
						+ (iViewWidth - colorDropperWidth) + ")");
				return bResult;
			}

			if (offsetY < 0
					|| offsetY + colorDropperHeight > iViewHeight) {
				DebugLog.error("setColorDropperViewOffset, offsetY range is invalid. (0 <= offsetY <= "
						+ (iViewHeight - colorDropperHeight)
						+ ")");
				return bResult;
			}

			if (dropperView.getParent() instanceof FrameLayout) {
				FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) dropperView
						.getLayoutParams();
				param.leftMargin = offsetX;
				param.topMargin = offsetY;
				dropperView.setLayoutParams(param);
				dropperView.invalidate();
				bResult = true;
			} else if (dropperView.getParent() instanceof RelativeLayout) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) dropperView
						.getLayoutParams();
				param.leftMargin = offsetX;
				param.topMargin = offsetY;
				dropperView.setLayoutParams(param);
				dropperView.invalidate();
				bResult = true;
			}
		}
		return bResult;
	}

	public void setOnVideoObjectListener(OnVideoObjectListener listener) {
		videoObjectListener = listener;
	}

	public void setObjectDepthChangeListener(ObjectDepthChangeListener listener) {
		depthChangeListener = listener;
	}

	/**
	 * Replays a single down event from outside coordinates. It does nothing unless the action is
	 * ACTION_DOWN and a stage exists. Pen mode receives the position mapped from scene coordinates
	 * with the pressure and meta state given by onScreen. Mode 7 first switches to mode 2 for pen
	 * type 4, or mode 1 for other types, unless the pen type is 7, and then receives the raw
	 * coordinates with pressure 1.
	 */
	protected void drawStrokeDownPoint(int what, float x, float y,
			float pressure, int onScreen, long downTime, long time, int angle,
			RectF incidentRect, RectF originalRect) {
		MotionEvent motionEvent = null;
		if (modeContext.mStage == null || what != MotionEvent.ACTION_DOWN) {
			return;
		}

		PointF position = modeContext.mStage.mapFromScene(new PointF(x, y));
		int metaState = 0;

		if (onScreen == 1) {
			metaState = memoryReserve;
		} else if (onScreen == 2) {
			metaState = eraserMask;
		}

		// Stroke animation is switched on only when there is a rotation or the incident rect
		// differs from the original rect.
		if (angle != 0
				|| (incidentRect != null && originalRect != null && !isSameRect(
						incidentRect, originalRect))) {
			modeContext.mSetting.setStrokeAnimationAngle(angle);
			modeContext.mSetting.setStrokeAnimationRect(incidentRect);
			modeContext.mSetting.setStrokeAnimationOriginalRect(originalRect);
			modeContext.mSetting.setStrokeAnimationMode(true);
		}

		if (modeContext.mMode instanceof PenMode) {
			motionEvent = MotionEvent.obtain(downTime, time, what, position.x,
					position.y, pressure, 1.0f, metaState, 0.f, 0.f, 0, 0);
			handleTouchEvent(motionEvent);
			// The obtained event belongs to this method, so it is recycled right after being
			// handled.
			motionEvent.recycle();
		} else if (modeContext.getMode() == 7) {
			if (penSettingInfo.getPenType() != 7) {
				if (penSettingInfo.getPenType() == 4) {
					applyModeChange(2, false);
				} else {
					applyModeChange(1, false);
				}
			}
			motionEvent = MotionEvent.obtain(downTime, time, what, x, y, 1.0f,
					1.0f, 1, 0.f, 0.f, 0, 0);
			handleTouchEvent(motionEvent);
			motionEvent.recycle();
		}
	}

	/**
	 * Exact float comparison of all four edges.
	 */
	private boolean isSameRect(RectF r1, RectF r2) {
		return (r1.left == r2.left && r1.right == r2.right
				&& r1.top == r2.top && r1.bottom == r2.bottom);
	}

	/**
	 * Hit-tests a screen point against the sprite with the object's ID, returning false when the
	 * context or info is null.
	 */
	protected boolean isPointInObject(ObjectInfo info,
			android.graphics.PointF point) {
		boolean result = false;
		if (modeContext == null || info == null) {
			return result;
		}

		PointF p = new PointF(point.x, point.y);

		// Only the first sprite with the object's ID is checked
		for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
			if (sprite.mObjectID != info.getID()) {
				continue;
			}

			if (sprite.isHitted(p)) {
				return true;
			}

			// A selected text sprite may be hidden while it is being edited; it is made visible
			// only for the hit test and then set back.
			if (sprite instanceof TextSprite && sprite.isSelected()) {
				boolean wasInvisible = !sprite.isVisible();
				if (wasInvisible) {
					sprite.setVisible(true);
				}
				if (sprite.isHitted(p)) {
					result = true;
				}
				if (wasInvisible) {
					sprite.setVisible(false);
				}
			}
			return result;
		}

		return result;
	}

	/**
	 * True when the first sprite with the object's ID whose bounds lie wholly inside rect is
	 * visible, or is a selected text sprite that may be hidden during editing. Sprites only partly
	 * inside are skipped.
	 */
	protected boolean isObjectInRect(ObjectInfo info, RectF rect) {
		boolean result = false;
		if (modeContext == null || info == null) {
			return result;
		}

		for (AbstractSprite sprite : modeContext.mStage.getSprites()) {
			if (sprite.mObjectID != info.getID()) {
				continue;
			}

			if (!rect.contains(sprite.getBounds())) {
				continue;
			}

			if (sprite.isVisible()) {
				result = true;
			} else if (sprite instanceof TextSprite && sprite.isSelected()) {
				result = true;
			}
			return result;
		}

		return result;
	}

	protected void setZoomPivotCenter(boolean bUsePivotCenter) {
		if (zoomController != null) {
			zoomController.setClampToBounds(bUsePivotCenter);
		}
	}

	/**
	 * Selects whatever lies under the point and returns the selected objects. It returns an empty
	 * list when the setting allows fewer layers than the stage holds outside compatible mode.
	 */
	protected LinkedList<ObjectInfo> selectObjects(android.graphics.PointF anchorPoint) {
		if (modeContext == null) {
			return null;
		}

		LinkedList<ObjectInfo> results = new LinkedList<ObjectInfo>();

		PointF p = new PointF(anchorPoint.x, anchorPoint.y);
		if (!modeContext.mSetting.isCompatibleMode()
				&& modeContext.mSetting.getLayerCount() < modeContext.mStage.mLayers.size()) {
			return results;
		}

		int prev = modeContext.getMode();
		if (!modeContext.getSelectMode().isMultiSelectEnabled()) {
			// Single-select path: a miss clears the selection and, if already in select mode,
			// returns to previousMode.
			AbstractSprite sprite = modeContext.mStage.selectHittedSprite(p);
			modeContext.getSelectMode().selectSprite(modeContext, sprite);

			if (sprite == null) {
				if (prev == SELECT_MODE) {
					changeModeTo(previousMode);
				}
				return getSelectedObjectInfos();
			}

			if (prev != SELECT_MODE) {
				previousMode = prev;
				changeModeTo(SELECT_MODE);
			}
		} else {

			// Multi-select needs select mode active before the synthetic events, otherwise another
			// mode would receive them.
			if (prev != SELECT_MODE) {
				previousMode = prev;
				changeModeTo(SELECT_MODE);
			}

			boolean isBlockingMode = modeContext.mSetting.isBlockingMode();

			// Blocking mode is forced on for the synthetic gesture and turned off again only when
			// it was off before, so the caller's setting is kept.
			if (!isBlockingMode) {
				applyBlockingMode(true);
			}

			// Feed a synthetic down/move/up sequence to the select mode
			PointF mapped = modeContext.mStage.mapFromScene(p);
			MotionEvent touchEvent = MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_DOWN, mapped.x, mapped.y, 0);
			modeContext.onTouchEvent(touchEvent);

			touchEvent.setAction(MotionEvent.ACTION_MOVE);
			modeContext.onTouchEvent(touchEvent);

			touchEvent.setAction(MotionEvent.ACTION_UP);
			modeContext.onTouchEvent(touchEvent);

			touchEvent.recycle();

			if (!isBlockingMode) {
				applyBlockingMode(false);
				modeContext.invalidate();
			}
		}

		results = getSelectedObjectInfos();
		return results;
	}

	/**
	 * Selects every sprite in the area. It returns null when multi-select is off, but an empty
	 * list when the layer count check fails, so callers must handle both.
	 */
	protected LinkedList<ObjectInfo> selectObjects(RectF rectF) {
		if (modeContext == null) {
			return null;
		}

		LinkedList<ObjectInfo> results = new LinkedList<ObjectInfo>();
		if (!modeContext.getSelectMode().isMultiSelectEnabled()) {
			return null;
		}

		if (!modeContext.mSetting.isCompatibleMode()
				&& modeContext.mSetting.getLayerCount() < modeContext.mStage.mLayers.size()) {
			return results;
		}

		if (modeContext.getMode() != SELECT_MODE) {
			previousMode = modeContext.getMode();
			changeModeTo(SELECT_MODE);
		}

		LinkedList<AbstractSprite> spritesInRect = modeContext.mStage
				.getSpritesFromArea(rectF);
		modeContext.getSelectMode().selectSprites(modeContext, spritesInRect);
		results = getSelectedObjectInfos();
		return results;
	}

	/**
	 * Maps view coordinates to scene coordinates through the stage; returns null without a
	 * context.
	 */
	protected PointF getCanvasTouchPosition(float fTouchX, float fTouchY) {
		PointF result = null;
		if (modeContext == null) {
			return result;
		}

		PointF p = modeContext.mStage.mapToScene(new PointF(fTouchX, fTouchY));
		result = p;

		return result;
	}

	/**
	 * Deletes every visible bitmap, text or stroke sprite under the point, not only the top one,
	 * and returns whether anything was removed. The list is walked from last to first. Hit sprites
	 * that are selected are unselected and announced first, when an object listener is set.
	 */
	protected boolean deleteObjects(float fCanvasX, float fCanvasY,
			boolean bCanUndo) {
		boolean result = false;
		if (modeContext == null) {
			return result;
		}

		if (!modeContext.mSetting.isCompatibleMode()
				&& modeContext.mSetting.getLayerCount() < modeContext.mStage.mLayers.size()) {
			return result;
		}

		PointF p = new PointF(fCanvasX, fCanvasY);

		LinkedList<AbstractSprite> l = new LinkedList<AbstractSprite>();

		LinkedList<AbstractSprite> spriteList = modeContext.mStage
				.getSprites();
		for (int i = spriteList.size() - 1; i >= 0; i--) {
			AbstractSprite sprite = spriteList.get(i);

			if (sprite.isHitted(p)) {
				if (objectListener != null && sprite.isSelected()) {
					modeContext.getSelectMode().unselectSprite(modeContext, sprite);

					modeContext.mEventBusManager
							.post(modeContext.mEventBusManager.new OnObjectSelected(
									sprite.getObjectInfo(false), false));
				}

				if (sprite instanceof BitmapSprite && sprite.isVisible()) {
					l.add(sprite);
					result = true;
				} else if (sprite instanceof TextSprite && sprite.isVisible()) {
					l.add(sprite);
					// Deleting a text sprite also closes the text box and clears the editor so
					// stale text cannot be committed.
					showTextBox(false);
					restoreTextSettingInfo();
					if (textEditor != null) {
						textEditor.setText("");
					}
					result = true;
				} else if (sprite instanceof StrokeSprite && sprite.isVisible()) {
					l.add(sprite);
					result = true;
				}
			} else if (sprite instanceof TextSprite && sprite.isSelected()) {
				boolean wasInvisible = !sprite.isVisible();
				if (wasInvisible) {
					sprite.setVisible(true);
				}
				if (sprite.isHitted(p)) {
					modeContext.getTextMode().onFinishJob(modeContext);
					if (objectListener != null) {
						modeContext.getSelectMode().unselectSprite(modeContext, sprite);

						modeContext.mEventBusManager
								.post(modeContext.mEventBusManager.new OnObjectSelected(
										sprite.getObjectInfo(false), false));
					}

					l.add(sprite);

					showTextBox(false);
					restoreTextSettingInfo();
					if (textEditor != null) {
						textEditor.setText("");
					}

					result = true;
				}
				if (wasInvisible) {
					sprite.setVisible(false);
				}
			}
		}

		if (l.size() > 0) {
			// Removal happens once for the whole batch, then the undo and redo state is
			// republished and front and back ordering is recomputed.
			modeContext.mStage.deleteSprites(l, bCanUndo, false);

			if (modeContext != null) {
				modeContext.mEventBusManager
						.post(modeContext.mEventBusManager
								.new HistoryChangeEvent(
										modeContext.mStage.isUndoable(),
										modeContext.mStage.isRedoable()));
			}

			modeContext.mStage.relocateFrontAndBackSprites();
		}
		return result;
	}

	private void setCanvasInteractive(boolean blockingMode) {
		if (blockingMode) {
			canvasInteractive = false;
		} else {
			canvasInteractive = true;
		}
	}

	protected void setIgnoreMultiTouch(boolean ignore) {
		ignoreMultiTouch = ignore;
	}

	protected boolean getIgnoreMultiTouch() {
		return ignoreMultiTouch;
	}

	/**
	 * Pulls the dropper back inside its parent when its right or bottom edge overflows; a parent
	 * 500 wide with a dropper 120 wide turns a left margin of 450 into 380. Only overflow past the
	 * far edges is corrected.
	 */
	private void clampColorDropperView() {
		if (dropperView != null && dropperView.getParent() != null) {
			if (colorDropperWidth == -1) {
				colorDropperWidth = dropperView.getMeasuredWidth();
			}

			if (colorDropperHeight == -1) {
				colorDropperHeight = dropperView.getMeasuredHeight();
			}

			if (dropperView.getParent() instanceof FrameLayout) {
				FrameLayout parent = (FrameLayout) dropperView.getParent();
				int iViewWidth = parent.getWidth();
				int iViewHeight = parent.getHeight();
				FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) dropperView
						.getLayoutParams();
				if (param.leftMargin + colorDropperWidth > iViewWidth) {
					param.leftMargin = iViewWidth - colorDropperWidth;
				}
				if (param.topMargin + colorDropperHeight > iViewHeight) {
					param.topMargin = iViewHeight - colorDropperHeight;
				}
				dropperView.setLayoutParams(param);
			} else if (dropperView.getParent() instanceof RelativeLayout) {
				RelativeLayout parent = (RelativeLayout) dropperView
						.getParent();
				int iViewWidth = parent.getWidth();
				int iViewHeight = parent.getHeight();
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) dropperView
						.getLayoutParams();
				if (param.leftMargin + colorDropperWidth > iViewWidth) {
					param.leftMargin = iViewWidth - colorDropperWidth;
				}
				if (param.topMargin + colorDropperHeight > iViewHeight) {
					param.topMargin = iViewHeight - colorDropperHeight;
				}
				dropperView.setLayoutParams(param);
			}
		}
	}

	/**
	 * Outside select mode this only hides the input method. In select mode, multi-select clears
	 * every selection, while single-select leaves select mode for the previous mode when its index
	 * is found.
	 */
	protected void unSelectAll() {
		if (modeContext.getMode() != SELECT_MODE) {
			hideImm();
			return;
		}

		SelectMode selectMode = modeContext.getSelectMode();
		if (selectMode.isMultiSelectEnabled()) {
			selectMode.unselectAll(modeContext);
			modeContext.mStage.relocateFrontAndBackSprites();
		} else {
			int prev = modeContext.getPreviousMode();
			int index = modeContext.getModeIndex(prev);

			if (index >= 0) {
				changeModeTo(index);
			}
		}

	}

	/**
	 * Style 0 turns the kids popup off and 1 turns it on; any other value changes nothing.
	 */
	protected void setGUIStyle(int guiStyle) {
		if (guiStyle == 0) {
			modeContext.mSetting.useKidsPopup(false);
		} else if (guiStyle == 1) {
			modeContext.mSetting.useKidsPopup(true);
		}
	}

    /*
     * A custom View that works as the public front of a drawing canvas and hands most work to
     * modeContext, reaching its settings (mSetting), sprite stage (mStage) and worker threads
     * (mThreadGroup). It turns rotated, resized stroke geometry back into plain points and adds fill
     * sprites to the stage. It also selects or deletes sprites by object info, by area or all at once,
     * and builds and places a floating delete popup next to the text editor. Nearly every method needs
     * modeContext, and most return a default when it is null. Selection calls need mode 3, and the
     * list, area and delete calls also need multi-select mode.
     */

    boolean flag = false;
    private ImageView dropperPreviewImage;
    /**
     * hoverX and hoverY hold the standard popup's width and stacked height, measured from its
     * bitmaps in makeTextDeletePopup. hoverWidth and hoverHeight hold the kids popup's layout
     * size; updatePopupPosition reads one pair or the other.
     */
    private int hoverX;
    private int hoverY;
    LinkedList<ObjectInfo> objectInfos;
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
     * Does nothing until modeContext exists. When on, layer 2 is resized to the screen size,
     * select mode is set up again and history is capped at 30. When off, layer 2 shrinks to 1x1
     * and history grows to 100.
     */
    protected void setCompatibleMode(boolean value) {
        if (modeContext == null) {
            return;
        }

        modeContext.mSetting.setCompatibleMode(value);
        if (value) {

            modeContext.mStage.getLayers().get(
                    2).resize(modeContext.mSetting
                    .getScreenWidth(),
                    modeContext.mSetting.getScreenHeight());
            modeContext.getSelectMode().setup(modeContext, false);
            modeContext.mSetting.setHistorySize(30);

        } else {
            modeContext.mStage.getLayers().get(
                    2).resize(1, 1);
            modeContext.mSetting.setHistorySize(100);

        }

        // All sprites are rendered again so the resized layer shows the current content.
        modeContext.mStage.renderAllSprites(null);

        // If the canvas is in mode 3, it switches back to the mode saved in previousMode.
        if (modeContext.getMode() == SELECT_MODE) {
            applyModeChange(previousMode, false);
        }

        modeContext.invalidate();
    }

    /**
     * Reports false while there is no modeContext.
     */
    protected boolean getCompatibleMode() {
        boolean mode = false;
        if (modeContext != null) {
            mode = modeContext.mSetting.isCompatibleMode();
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
     * There is no null guard here, so modeContext must already exist.
     */
    protected void setHistorySize(int size) {
        modeContext.mSetting.setHistorySize(size);
    }

    protected void setStrokeLongClickSelectOption(boolean bStrokeLongClickSelectable) {
        if (null != modeContext && null != modeContext.mSetting) {
            modeContext.mSetting.setStrokeLongClickSelectOption(bStrokeLongClickSelectable);
        }
    }

    /**
     * Defaults to true while there is no modeContext or settings object.
     */
    protected boolean getStrokeLongClickSelectOption() {
        boolean bStrokeLongClickSelectable = true;
        if (null != modeContext && null != modeContext.mSetting) {
            bStrokeLongClickSelectable = modeContext.mSetting.getStrokeLongClickSelectOption();
        }
        return bStrokeLongClickSelectable;
    }

    protected void setPatentMode(boolean value) {
        if (modeContext != null) {
            modeContext.mSetting.setPatentMode(value);
        }
    }

    /**
     * Reports false while there is no modeContext.
     */
    protected boolean getPatentMode() {
        if (modeContext != null) {
            return modeContext.mSetting.isPatentMode();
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

    /**
     * Loading on resets the draw thread before blocking. Loading off only lifts the blocking.
     * Without modeContext the call does nothing.
     */
    protected void setLoadState(boolean value) {
        if (modeContext != null) {
            modeContext.mSetting.setLoading(value);

            if (value) {
                modeContext.mThreadGroup.drawThread.reset();

                applyBlockingMode(true);
            } else {
                applyBlockingMode(false);
            }
        }
    }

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

    /**
     * Only stored here; getMaintainScaleOnResize returns it.
     */
    protected void setMaintainScaleOnResize(boolean value) {
        fixedZoom = value;
    }

    protected boolean getMaintainScaleOnResize() {
        return fixedZoom;
    }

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
                dropperResources = new TextBoxDrawableLoader(context, fontDirectory);

            }
            RelativeLayout layout = (RelativeLayout) getParent();
            LinearLayout popup = new LinearLayout(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            popup.setLayoutParams(params);
            popup.setOrientation(LinearLayout.VERTICAL);
            popup.setGravity(Gravity.CENTER_HORIZONTAL);
            popup.setPadding(0, 0, 0, 0);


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
            popup.addView(deleteButton);
            // Clicks on the delete button go to selectModeClickListener.
            deleteButton.setOnClickListener(selectModeClickListener);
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

                popup.addView(dropperPreviewImage);

            }


            // These bitmaps are loaded only to measure the popup; if either is null, hoverX and
            // hoverY keep their earlier values, which start at 0.
            Bitmap bmDeleteButton = dropperResources.loadBitmap("/ploating_popup_text_n.png");
            Bitmap bmDropperPreviewImage = dropperResources.loadBitmap("/ploating_popup_picker_down.png");

            popupView = popup;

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
                dropperResources = new TextBoxDrawableLoader(context, fontDirectory);
            }

            RelativeLayout layout = (RelativeLayout) getParent();

            LinearLayout popup = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dropperResources.dpToPx(56),
                    dropperResources.dpToPx(54));
            popup.setLayoutParams(params);
            popup.setGravity(Gravity.CENTER_HORIZONTAL);
            popup.setPadding(0, 0, 0, 0);
            popup.setBackgroundDrawable(dropperResources.loadDrawable("/kids_color_it_popup_bg1.png"));


            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    dropperResources.dpToPx(28),
                    dropperResources.dpToPx(28));

            buttonParams.topMargin = dropperResources.dpToPx(6);
            buttonParams.bottomMargin = dropperResources.dpToPx(21);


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
                kidsDeleteButton.setLayoutParams(buttonParams);
                kidsDeleteButton.setPadding(0, 0, 0, 0);
                kidsDeleteButton.setOnClickListener(selectModeClickListener);
            }
            popup.addView(kidsDeleteButton);

            bottomHandleView = popup;

            // if parent exist
            if (layout != null) {
                int index = layout.indexOfChild(settingView);
                layout.addView(bottomHandleView, index, params);
            }
            bottomHandleView.setVisibility(View.INVISIBLE);
            // The cast works because the RelativeLayout parent replaced the LinearLayout params on
            // addView. The stored size is the pixel value of 56 by 54 dp.
            RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) bottomHandleView.getLayoutParams();
            hoverWidth = popupParams.width;
            hoverHeight = popupParams.height;
        }
    }

    // Places the delete popup above the text box, or below it when there is no room above.
    private void updatePopupPosition(boolean isVisible) {

        // Without an editor there is nothing to place the popup against.
        if(textEditor == null)  {
            return;
        }

        // Builds whichever popup the kids setting asks for, the first time it is needed.
        if (modeContext.mSetting.isKidsPopup() == true && bottomHandleView == null) {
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
        if (modeContext.mSetting.isKidsPopup() == true) {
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

        if (modeContext.mSetting.isKidsPopup() == true) {
            RelativeLayout.LayoutParams hp = (RelativeLayout.LayoutParams) bottomHandleView.getLayoutParams();
            hp.leftMargin = localX;
            hp.topMargin = (int) localY;

            // Below the text the kids popup takes the second background, and the button margins
            // flip to 17 dp top and 10 dp bottom.
            if (isDownSide) {
                bottomHandleView.setBackgroundDrawable(dropperResources.loadDrawable("/kids_color_it_popup_bg2.png"));
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) kidsDeleteButton.getLayoutParams();
                buttonParams.topMargin = dropperResources.dpToPx(17);
                buttonParams.bottomMargin = dropperResources.dpToPx(10);
            } else {
                bottomHandleView.setBackgroundDrawable(dropperResources.loadDrawable("/kids_color_it_popup_bg1.png"));
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) kidsDeleteButton.getLayoutParams();
                buttonParams.topMargin = dropperResources.dpToPx(6);
                buttonParams.bottomMargin = dropperResources.dpToPx(21);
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
     * disposes modeContext. It blocks the caller until the worker reports it has stopped.
     */
    protected void closeCanvasView() {
        if (modeContext != null) {
            setScrollDrawing(false);

            modeContext.deleteSerializedFile();
            if (modeContext.mThreadGroup != null) {
                modeContext.mThreadGroup.workerThread.setRunning(false);

                // wait until the worker thread has stopped
                while (modeContext.mThreadGroup.workerThread.isRunning()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        DebugLog.error("CanvasView closeCanvasView() InterruptedException");
                    }
                }
            }
            modeContext.dispose();
        }
    }

    /**
     * Adds a fill sprite at the point in sprite. It returns false with no context, with resources
     * unavailable, while busy, or for a point off the canvas. It marks the settings not ready
     * while the stage changes and ready again when it returns.
     */
    protected boolean drawFillColorObject(FillColorInfo sprite, boolean selected) {
        if (modeContext == null || !resourceMonitor.isAvailable()
                || (modeContext != null && modeContext.mSetting.isBusy())) {
            return false;
        }

        // wait until the worker thread is idle
        while (modeContext.mThreadGroup.workerThread.isRunning()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                DebugLog.error("CanvasView drawFillColorObject(FillColorInfo, boolean) InterruptedException");
            }
        }
        modeContext.mSetting.setReady(false);

    if (modeContext == null
            || modeContext.mFactory == null) {
        modeContext.mSetting.setReady(true);
        return false;
    }

        Rect canvasRect = modeContext.mSetting.getReadOnlyCanvasRect();
        // The edges count as inside. With a canvas 800 wide, x 0 and x 800 are accepted, but -1
        // and 801 are rejected.
        if (sprite.x < 0 || sprite.x > canvasRect.width() || sprite.y < 0
                || sprite.y > canvasRect.height()) {
            modeContext.mSetting.setReady(true);
            return false;
        }

        FillColorTool fillSprite;
        if (selected == true) {
            // previousMode is saved only when leaving another mode, so a second selected fill
            // keeps the first saved mode.
            if (modeContext.getMode() != SELECT_MODE) {
                previousMode = modeContext.getMode();
                modeContext.onFinishJob();
            }

            fillSprite = createFillSprite(sprite);

            if (fillSprite == null) {
                modeContext.mSetting.setReady(true);
                return false;
            }

            modeContext.mStage.addSprite(fillSprite, true);

            if (fillSprite != null) {
                enterSpriteSelection(fillSprite);
                renderAndInvalidate(fillSprite);
            }
        } else {

            // Not selected: the sprite is added, rendered at once into its computed bounds, and
            // only that area is invalidated.
            fillSprite = createFillSprite(sprite);
            if (fillSprite == null) {
                modeContext.mSetting.setReady(true);
                return false;
            }

            modeContext.mStage.addSprite(fillSprite, true);
            modeContext.mStage.renderSprite(
                    0, fillSprite,
                    fillSprite.computeBounds());

            modeContext.invalidate(modeContext.mStage
                    .mapFromScene(fillSprite.getBounds()));
        }

        modeContext.mSetting.setReady(true);
        return true;
    }

    /**
     * Fits the content to the view by taking the larger of the two size ratios. Example: a
     * 1080x1920 view over 540x1280 bounds gives 2.0 and 1.5, so the zoom is 2.0. Zero-sized bounds
     * give Infinity.
     */
    protected void setZoomFitToView() {

        if(modeContext == null) {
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
        SelectMode selectMode = modeContext.getSelectMode();

        if (getMode() != SELECT_MODE
                || selectMode == null
                || (checkmutilist && !selectMode.isMultiSelectMode())) {
            DebugLog.debug("multiObjectAPI", "This is not multiselection mode");
            selectMode = null;
        } else if (reset) {
            selectMode.clearSelection(modeContext);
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

        if (getMode() != SELECT_MODE) {
            DebugLog.debug("multiObjectAPI", "This is not a SELECT MODE");
            return result;
        }

        AbstractSprite sr = modeContext.mStage.findSprite(sInfo.getID());
        if (sr != null) {
            if (sr.isSelected()) {
                result = true;
            } else {
                SelectMode selectMode = prepareSelectMode(false, false);
                if (selectMode != null) {

                    if (!selectMode.isMultiSelectMode()) {
                        selectMode.clearSelection(modeContext);
                    }
                    selectMode.addToSelection(modeContext, sr);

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
            result = modeContext.mStage.collectSprites(sInfoList, spriteList);
            selectMode.addAllToSelection(modeContext, spriteList);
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
                            selectMode.addToSelection(modeContext, sr);
                        }
                        result = true;
                    }

                }

                LinkedList<AbstractSprite> arr = selectMode.getSelectedSprites();
                if (arr.size() == 1)
                    showSelectBox(arr.get(0));
                // Front and back ordering of sprites is recomputed after the selection changes.
                modeContext.mStage.relocateFrontAndBackSprites();
            }
        }
        return result;
    }

    /**
     * Needs mode 3 with multi-select. It selects the sprites the stage reports in rectf.
     */
    protected boolean selectObject(RectF rectf, boolean reset) {
        boolean result = false;

        if (getMode() == SELECT_MODE
                && getMultiSelectMode()) {
            List<AbstractSprite> spriteList = modeContext.mStage.getSpritesFromArea(rectf);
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

        if (getMode() == SELECT_MODE
                && getMultiSelectMode()) {
            List<AbstractSprite> spriteList = modeContext.mStage.getSprites();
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

        if (getMode() == SELECT_MODE
                && getMultiSelectMode()) {
            LinkedList<AbstractSprite> spriteList = new LinkedList<>();
            if (modeContext.mStage.collectSprites(sInfoList, spriteList)) {

                // With transaction true, one deleteSprites call covers the whole list in history;
                // otherwise each sprite gets its own deleteSprite call with history.
                if (transaction) {
                    modeContext.mStage.deleteSprites(spriteList,
                            modeContext.mStage.getHistory(), false);
                } else {
                    for (final AbstractSprite sr : spriteList) {
                        modeContext.mStage.deleteSprite(sr,
                                modeContext.mStage.getHistory());
                    }
                }

                modeContext.mStage.relocateFrontAndBackSprites();
                result = true;
            }
        } else {
            DebugLog.debug("multiObjectAPI", "This is not multiselection mode");
        }

        return result;
    }

	/*
	 * Exposes a drawing canvas View whose batch object operations (draw, move, change, group, ungroup)
	 * turn ObjectInfo lists into sprites through the stage held in modeContext. Each batch call first
	 * checks that getMode() is 3 and multi-select is on, and returns false or null otherwise.
	 * modeContext is the shared state: its mSetting holds options, its mStage holds and edits
	 * sprites, and its mEventBusManager posts history, mode and long-press events. A private Handler
	 * reacts to delayed long-press messages by hit-testing the stage, then either selecting a sprite
	 * and switching to mode 3 or posting a LongPressEvent. The nested interfaces define the callbacks
	 * the canvas reports through.
	 */

	private boolean touchHandled = false;
	boolean initialized = false;
	
	/**
	 * Called when creation of objects to the CanvasView
	 * finished.<br/>
	 * 
	 * Has the same single onFinish method as OnInitializeFinishListener; the view keeps one field
	 * of each type.
	 *
	 * The listener interface for receiving initialize finishing events.
	 */
	public interface InitializeFinishListener {
		/**
		 * Called when all objects are created to the CanvasView.
		 * 
		 * Called when initializing is finished.
		 */
		public void onFinish();
	};

	/**
	 * Builds one sprite per ObjectInfo and returns true only if every sprite was created;
	 * createObjectSprite widens boundingRect to cover each item, so the final rect spans all of
	 * them and is used for the re-render when nothing is selected.
	 */
	protected boolean drawObject(LinkedList<ObjectInfo> objects, boolean bTransaction, boolean bSelectObject) {

		if (objects == null || objects.isEmpty()) {
			return false;
		}

		if (getMode() != SELECT_MODE  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return false;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();
		RectF boundingRect = new RectF();

		// Remembers whether blocking mode was already on, so it is switched off afterwards only if
		// this method switched it on.
		boolean isBlockingMode = modeContext.mSetting.isBlockingMode();
		
		if (!isBlockingMode) {
			applyBlockingMode(true);
		}
		
		// Sprite updates stay off while the batch is built, so the stage is not refreshed once per
		// sprite.
		modeContext.mSetting.setSpriteUpdateEnabled(false);
		
		for (ObjectInfo item : objects) {
			AbstractSprite sprite = createObjectSprite(item, boundingRect);
			if (sprite == null) {
				// Rolls back the sprites already created in this batch from the stage before
				// reporting failure.
				for (AbstractSprite i : sprites) {
					modeContext.mStage.removeSprite(i);
				}
				modeContext.mSetting.setSpriteUpdateEnabled(true);
				if (!isBlockingMode)
					applyBlockingMode(false);
				return false;
			}
			sprites.add(sprite);
			// Ties each new sprite to the ID of its ObjectInfo, so later ID lookups on the stage
			// can find it.
			sprite.mObjectID = item.getID();
		}
		modeContext.mSetting.setSpriteUpdateEnabled(true);
		
		if (!isBlockingMode)
			applyBlockingMode(false);

		// Only with bTransaction are the sprites handed to addSprites on the current layer as one
		// group.
		if (bTransaction) {
			modeContext.mStage.addSprites(sprites, modeContext.mStage.getHistory());
		}
		if (bSelectObject) {
			// prepareSelectMode may return null, in which case no sprite is selected; hidden or
			// already selected sprites are skipped.
			SelectMode mode = prepareSelectMode(true, false);
			for (AbstractSprite sprite : sprites) {
				if (sprite.isVisible() && !sprite.isSelected() && mode != null) {
					mode.addSelection(modeContext, sprite);
				}
			}
			modeContext.mStage.relocateFrontAndBackSprites();

		} else {
			modeContext.mStage.renderAllSprites(null, boundingRect);
		}

		return true;
	};

	/**
	 * Shifts every listed object by (nx, ny) in one step; a zero offset returns true at once,
	 * before any lookup, so it succeeds even for IDs the stage does not hold.
	 */
	protected boolean moveObject(LinkedList<ObjectInfo> objects, float nx, float ny, boolean bTransaction) {

		if (objects == null || objects.isEmpty()) {
			return false;
		}

		if (getMode() != SELECT_MODE  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return false;
		}
		
		if (nx == 0 && ny == 0) {
			return true;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();

		// findSprites must resolve every ObjectInfo; if it fails nothing has been moved yet.
		if (!modeContext.mStage.findSprites(objects, sprites)) {
			return false;
		}

		PointF delta = new PointF(nx, ny);
		for (AbstractSprite sprite : sprites) {
			sprite.moveBy(delta);
		}

		// The reference corner is read after moveBy, and the target adds the same offset again;
		// for example, corner (10, 20) with nx 5 and ny -3 gives targetP (15, 17).
		PointF referenceP = sprites.get(0).getCorner(0);
		PointF targetP = new PointF(referenceP.x + nx,
				referenceP.y + ny);
		// With bTransaction the whole list goes to moveSprite in one call; otherwise each sprite
		// gets its own call with the same reference and target points.
		if (bTransaction)
			modeContext.mStage.moveSprite(sprites,
					targetP, referenceP,
					modeContext.mStage.getHistory());
		else {
			for (AbstractSprite sprite : sprites) {
				LinkedList<AbstractSprite> tempSprites = new LinkedList<AbstractSprite>();
				tempSprites.add(sprite);
				modeContext.mStage.moveSprite(tempSprites,
						targetP, referenceP,
						modeContext.mStage.getHistory());
			}
		}
		modeContext.mStage.relocateFrontAndBackSprites();
		return true;
	}

	/**
	 * Returns true whenever every ObjectInfo resolves to a sprite; results of the individual apply
	 * calls do not affect the return value.
	 */
	protected boolean changeObject(LinkedList<ObjectInfo> objectInfos, boolean bTransaction) {
		
		boolean bSucess = false;
		if (objectInfos == null || objectInfos.isEmpty()) {
			return false;
		}

		if (getMode() != SELECT_MODE  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return false;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();
		if (!modeContext.mStage.findSprites(objectInfos, sprites)) {
			return false;
		}
		
		// With bTransaction the changes go through updateSprites, which records them with
		// modifySprites; otherwise each object is changed one at a time by the single-object
		// overload.
		if (bTransaction) {
			updateSprites(objectInfos);
		} else {
			// Immediately change sprites
			for (ObjectInfo objectInfo : objectInfos) {
				this.changeObject(objectInfo);
			}
		}
		modeContext.mStage.relocateFrontAndBackSprites();
		
		bSucess = true;
		
		return bSucess;
	}
	
	/**
	 * Applies each ObjectInfo with the handler for its type (image, text, or any other), ORs the
	 * results into modified, and collects the sprite for each ID; only if at least one apply
	 * reported a change are the sprites recorded with modifySprites and the new undo and redo
	 * state posted.
	 */
	private LinkedList<AbstractSprite> updateSprites(LinkedList<ObjectInfo> objectInfos) {
		
		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();
	
		boolean modified = false;
		for (ObjectInfo objectInfo : objectInfos) {
						
			// Checked per item, so a text box opened while earlier items are applied is also
			// finished before the next one.
			if (this.isShowTextBox()) {
				resizeHandler.onFinishJob(modeContext);
			}
			
			if (objectInfo instanceof ImageInfo) {
				modified |= this.applyImageInfo((ImageInfo) objectInfo, false, false);
			} else if (objectInfo instanceof TextInfo) {
				modified |= this.applyTextInfo((TextInfo) objectInfo, false);
			} else {
				modified |= this.applyObjectInfo(objectInfo, false);
			}
			// Keeps the sprite list in the same order as objectInfos, one entry per info, because
			// modifySprites receives both lists together.
			sprites.add(modeContext.mStage.findSprite(objectInfo.getID()));
		}
	
		if (modified) {
			modeContext.mStage.modifySprites(sprites, objectInfos);
			modeContext.mEventBusManager.post( modeContext.mEventBusManager.new HistoryChangeEvent(
					modeContext.mStage.isUndoable(),
					modeContext.mStage.isRedoable()) );
		}
		
		return sprites;
	}

	/**
	 * Groups the listed objects on the current layer and returns the new group's ObjectInfo;
	 * returns null if any object is missing or groupSprites returns null.
	 */
	protected ObjectInfo groupObject(LinkedList<ObjectInfo> objects, boolean bSelecteObject) {

		if (objects == null || objects.isEmpty()) {
			return null;
		}

		if (getMode() != SELECT_MODE  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return null;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();

		if (modeContext.mStage.findSprites(objects, sprites)) {

			GroupSprite groupSprite = modeContext.mStage.groupSprites(
					sprites, modeContext.mStage.getHistory());

			if (groupSprite != null) {
				// Selection goes through selectObject with the group's own ObjectInfo, so the
				// group is selected as one object.
				if (bSelecteObject)
					this.selectObject(groupSprite.getObjectInfo(false));
				
				return groupSprite.getObjectInfo(false);
			}
		}
		return null;
	}

	/**
	 * Accepts only a GroupInfo; returns the ObjectInfos of the sprites that ungroupSprite gives
	 * back, or null when the group sprite is not on the stage.
	 */
	protected LinkedList<ObjectInfo> ungroupObject(ObjectInfo objectInfo, boolean bSelectObject) {
	
		if (!(objectInfo instanceof GroupInfo)) {
			return null;
		}
	
		if (getMode() != SELECT_MODE  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return null;
		}
			
		GroupSprite groupSprite = (GroupSprite) modeContext.mStage.findSprite(objectInfo.getID());
		if (groupSprite == null) {
			return null;
		}
		List<AbstractSprite> sprites = modeContext.mStage.ungroupSprite(groupSprite,
				true, bSelectObject);
		modeContext.mStage.relocateFrontAndBackSprites();
		return toObjectInfos(sprites);
	}

	/**
	 * Converts sprites to ObjectInfos in list order; a null list maps to null rather than to an
	 * empty list.
	 */
	private LinkedList<ObjectInfo> toObjectInfos(List<AbstractSprite> sprites) {
		if (sprites != null) {
			LinkedList<ObjectInfo> objectInfos = new LinkedList<ObjectInfo>();
			for (AbstractSprite sprite : sprites) {
				objectInfos.add(sprite.getObjectInfo(false));
			}			
			return objectInfos;
		}
		return null;
	}
	
	protected void setCanvasBoundaryScroll(boolean enable) {
		this.canvasBoundaryScroll = enable;
	}
	
	protected boolean getCanvasBoundaryScroll() {
		return this.canvasBoundaryScroll;
	}
	
	/**
	 * Returns hoverScrollEdgeEnabled, declared further down and true by default.
	 */
	protected boolean getScrollEdgeOnHover() {
		return hoverScrollEdgeEnabled;
	}
	
	private boolean hoverScrollEnabled = false;
	void setHoverScrollEnabled(boolean set) {
		hoverScrollEnabled = set;
	}
	void setZoomFactor(float level) {
		pendingZoom = level;
	}
	
	/**
	 * Reports the isTextTouched flag, which starts false.
	 */
	boolean isModified() {
		return isTextTouched;
	}
	
	/**
	 * Returns false without storing anything when the context or its settings are absent, and true
	 * after passing the tolerance on.
	 */
	protected boolean setSelectBoxTolerance(int tolerance) {
		if (modeContext == null || modeContext.mSetting == null) {
			return false;
		}
		
		modeContext.mSetting.setSelectBoxTolerance(tolerance);

		return true;
	}

	/**
	 * Feeds the select mode the sprite's top, horizontal centre and bottom; for bounds left 0, top
	 * 10, right 100, bottom 50 it passes 10, 50 and 50. Bitmap sprites supply their own style as
	 * selectableType, otherwise 2 is used, and rotation is enabled only for text sprites and text
	 * groups.
	 */
	private void showSelectBox(AbstractSprite abstractSprite) {
		if (abstractSprite == null || modeContext == null) {
			return;
		}
		
		RectF boundingRect = abstractSprite.getBounds();
		float top = boundingRect.top;
		float cx = boundingRect.centerX();
		float bottom = boundingRect.bottom;
		int selectableType = 2;
		boolean rotationEnable = false;
		
		if (abstractSprite instanceof BitmapSprite) {
			selectableType = ((BitmapSprite)abstractSprite).getStyle();
		} else if (abstractSprite instanceof TextSprite) {
			rotationEnable = true;
		} else if (abstractSprite instanceof GroupSprite && ((GroupSprite)abstractSprite).isTextGroup()) {
			rotationEnable = true;
		}
		
		modeContext.getSelectMode().updateSelectBox(modeContext, top, cx, bottom, selectableType, rotationEnable);
	}

	/**
	 * Handles only messages whose what is 2; any other value throws a RuntimeException.
	 */
	private class LongPressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			if (!resourceMonitor.isResourceAvailable()) {
				super.handleMessage(msg);
				return;
			}
			
			switch (msg.what) {
			case 2:
				if (modeContext != null && (!longPressed) && resourceMonitor.isResourceAvailable()) {

					// Rebuilds a down event at the position stored in the message bundle, so the
					// stage and mode context can be fed a touch at the pressed point; it is
					// recycled at the end of this branch.
					Bundle b = msg.getData();
					MotionEvent event = MotionEvent.obtain(0, 0,
							MotionEvent.ACTION_DOWN, b.getFloat("pos_x"),
							b.getFloat("pos_y"), 0);

					// In modes 1, 2 and 7 the press is hit-tested against the stage; in any other
					// mode it only becomes a LongPressEvent.
					if (modeContext.getMode() == PEN_MODE
							|| modeContext.getMode() == ERASER_MODE
							|| modeContext.getMode() == 7) {
						previousMode = modeContext.getMode();
						AbstractSprite abstractSprite = null;
						// Hit testing runs only in compatible mode or while the stage holds fewer
						// sprites than the limit; the hit area uses 10 for tablet stroke input and
						// 12 otherwise, and is mapped to scene coordinates first.
						if (modeContext.mSetting.isCompatibleMode() || modeContext.mSetting.getSpriteLimit() > modeContext.mStage.spriteList.size()) {
					        RectF hitRect = modeContext.mStage.createHitTestArea(event.getX(),event.getY(), modeContext.mSetting.getStrokeInput() == StrokeSprite.InputMethod.Tablet ? 10
					        		: 12);
					    	abstractSprite = modeContext.mStage.getHittedSprite(modeContext.mStage.mapToScene(hitRect));
						}
				        
						if ( abstractSprite != null) {
							// When long-click selection is turned off for text or for base
							// objects, the handler stops here without selecting the sprite.
							if ((abstractSprite instanceof TextSprite && !modeContext.mSetting.getTextLongClickSelectOption())
									|| (abstractSprite instanceof BaseObjectSprite && !modeContext.mSetting.getStrokeLongClickSelectOption()) ) {
								event.recycle();
								super.handleMessage(msg);
								break;
							}
								
							// Selects the sprite and drops any stroke in progress before changing
							// mode, then replays the down event to mode 3 and announces the mode
							// change.
							modeContext.getSelectMode().selectSprite(modeContext, abstractSprite);
							modeContext.removeCurrentStrokeSpriteForce();
							//Handle the long pressed Text Sprite
							if (abstractSprite instanceof TextSprite) {
								if (!applyTransform) {
									// Zoom is reset to 1; if zoom was enabled it is turned off and
									// isEditing records that.
									setMinZoom(1);
									zoomTo(1);
									
									if (zoomEnabled) {
										isEditing = true;
										setZoomEnable(false);
									}
								}
								
								modeContext.mSetting.setIsTextSelected(true);
							}
							longPressed = true;
							setEraserEnabled(false);
							modeContext.changeModeTo(SELECT_MODE);
							modeContext.onTouchEvent(event);
							modeContext.mEventBusManager.post( modeContext.mEventBusManager.new ModeChangedEvent( 3 ) );
						} else {
							// With no sprite hit, a LongPressEvent is posted only if the view is
							// focusable, and the current stroke is removed only while isEnabled is
							// true.
							if (isFocusable) {
								modeContext.mEventBusManager.post( modeContext.mEventBusManager.new LongPressEvent(event.getX(),event.getY()) );
								longPressed = true;
							}
							if (isEnabled)
							modeContext.removeCurrentStrokeSpriteForce();
							modeContext.invalidate();
						}
					} else {
						if (isFocusable) {
							// Hides the input method when a text box is shown, before the
							// long-press event is posted.
							if (isShowTextBox()) {
								hideImm();
							}
							modeContext.mEventBusManager.post( modeContext.mEventBusManager.new LongPressEvent(event.getX(),event.getY()) );
							longPressed = true;
						}
					}

					event.recycle();
				}
				super.handleMessage(msg);
				break;
			default:
				throw new RuntimeException("Unknown message " + msg);
			}
		}
	};

	/**
	 * Called when an object is changed.<br/>
	 * 
	 * Several callbacks are overloaded on the number of boolean flags, so an implementation must
	 * provide every overload.
	 *
	 * Receives selection, change, insert, delete and clear notifications for canvas objects. The
	 * overloads of onObjectInserted and onObjectDeleted differ only in the extra boolean flags
	 * they carry.
	 */
	public interface OnObjectListener {
		/**
		 * Called when an object is inserted
		 *
		 * @param object The new object
		 * @param undoable Indicates undo status.(Able/Disable)
		 * @param redoable Indicates redo status.(Able/Disable)
		 *
		 * Called when the object is inserted
		 *
		 * @param objectInfo
		 *            the inserted object info
		 */
		public void onObjectInserted(ObjectInfo object, boolean undoable, boolean redoable);
		/**
		 * Called when an object is inserted
		 *
		 * @param object The new object
		 * @param undoable Indicates undo status.(Able/Disable)
		 * @param redoable Indicates redo status.(Able/Disable)
		 * @param bySystem if true : called by system
		 */
		public void onObjectInserted(ObjectInfo object, boolean undoable, boolean redoable, boolean bySystem);
		/**
		 * Called when an object is deleted
		 *
		 * @param object The deleted object
		 * @param undoable Indicates undo status.(Able/Disable)
		 * @param redoable Indicates redo status.(Able/Disable)
		 * @param bySystem if true : called by system
		 *
		 * Called when the object is deleted
		 *
		 * @param objectInfo
		 *            the deleted object info
		 */
		public void onObjectDeleted(ObjectInfo object, boolean undoable, boolean redoable, boolean bySystem);
		/**
		 * Called when an object is changed
		 *
		 * @param object The changed object
		 * @param undoable Indicates undo status.(Able/Disable)
		 * @param redoable Indicates redo status.(Able/Disable)
		 *
		 * Called when the object is changed
		 *
		 * @param objectInfo
		 *            the changed object info
		 */
		public void onObjectChanged(ObjectInfo object, boolean undoable, boolean redoable);
		/**
		 * Called when an object is deleted
		 *
		 * @param target The deleted object
		 * @param objUndoable Indicates undo status.(Able/Disable)
		 * @param objRedoable Indicates redo status.(Able/Disable)
		 * @param bUndo if true : is working by undo
		 */
		public void onObjectDeleted(ObjectInfo target, boolean objUndoable, boolean objRedoable, boolean bUndo, boolean bCut);
		/**
		 * Called when a stroke object is being inserted.
		 *
		 * @param object The {@link StrokeInfo} instance 
		 * @return true to allow this stroke to be inserted in the canvas, otherwise false.
		 *
		 * Called when the stroke is inserting
		 *
		 * @param strkInfo
		 *            the information of stroke
		 */
		public boolean onStrokeInserting(StrokeInfo object);
		/**
		 * Called when an object is selected
		 *
		 * @param object The selected object
		 * @param bySystem if true : called by system
		 *
		 * Called when the selected object changed.
		 *
		 * @param objectInfo
		 *            the new selected objectInfo
		 * @param isSelectedObjectChanged
		 *            whether the selected object is changed or not.
		 */
		public void onObjectSelected(ObjectInfo object, boolean bySystem);
		/**
		 * Called when objects are cleared 
		 * 
		 * @param bySystem if true : called by system
		 *
		 * Called when all objects are cleared
		 */
		public void onObjectClearAll(boolean bySystem);
	};

	/**
	 * Called when selection area is changed
	 * 
	 *
	 */
	public interface OnSelectChangeListener {
		/**
		 * Called when selection area is changed
		 * 
		 */
		public void onSelectChanged();
	};

	/**
	 * Called when video object is play
	 * 
	 *
	 */
	public interface OnVideoObjectListener {
		/**
		 * Called when there is a try of videoobject play
		 * 
		 * @param object
		 *            The video object
		 */
		public void onVideoObjectPlay(ObjectInfo object);
	};

	/**
	 * Called when canvas history is changed
	 * 
	 *
	 */
	public interface OnHistoryChangeListener {
		/**
		 * Called when canvas history is changed
		 * 
		 * @param undoable
		 * 				Indicates undo status.(Able/Disable)
		 * @param redoable
		 * 				Indicates redo status.(Able/Disable)
		 */
		public void onHistoryChanged(boolean undoable, boolean redoable);
	};
	
	/**
	 * The interface that is used to listen to {@link Matrix Matrix} changes in a CanvasView.<br/>
	 *
	 * Callbacks for canvas transform changes, with a separate call for changes made by scrollbar
	 * dragging.
	 */
	public interface OnCanvasMatrixChangeListener {		
		

		/**
		 * Called when the matrix is changed.<br/>
		 * 
		 * @param matrix
		 * 				The matrix to transform the View's coordinates to screen coordinates
		*/
		public void onMatrixChanged(Matrix matrix);
		
		/**
		 * Called when the matrix is changed by ScrollBar.<br/>
		 * 
		 * @param matrix
		 * 				The matrix to transform the View's coordinates to screen coordinates
		*/		
		public void onMatrixChangedByScrollbar(Matrix matrix);
		
		/**
		 * Called when user ends manipulation to change the matrix for a period of zoom or pan.<br/>
		 */	
		public void onMatrixChangeEnd();
	}

	/**
	 * The interface to be called when the orientation of CanvasView is changed.<br/>
	 *
	 * Registered through setOnOrientationChangedListener; the flag is true for landscape.
	 */
	public interface OnOrientationChangedListener {
		/**
		 * Called when the orientation of CanvasView is changed
		 * 
		 * @param isLandscape
		 * 				Indicates status of orientation for Landscape/Portrait
		 */
		public void onOrientationChanged(boolean isLandscape);
	}

	/**
	 * The interface to be called when the canvas mode is changed.<br/>
	 *
	 */
	public interface OnModeChangedListener {
		/**
		 * Called when the canvas mode is changed
		 * 
		 * @param mode
		 * 				The new mode
		 */
		public void onModeChanged(int mode);
	}

	/**
	 * Called when LongPress is happened<br/>
	 *
	 * Implementers must supply both overloads, one with and one without the press coordinates.
	 */
	public interface OnLongPressListener {
		/**
		 * Called when LongPress is happened
		 * 
		 */
		public void onLongPress();

		/**
		 * Called when LongPress is happened
		 *
		 * @param x
		 *            The x coordinate on View
		 * @param y
		 *            The y coordinate on View
		 */
		public void onLongPress(float x, float y);
	};

	/**
	 * Called for some setting of UI view
	 * 
	 *
	 * The listener interface for receiving onSettingViewShow events.
	 */
	public interface OnSettingViewShowListener {
		/**
		 * Called when the filling setting view is shown or hidden
		 */
		public void onFillingSettingViewShow(boolean isShow);

		/**
		 * Called when the eraser setting view is shown or hidden
		 */
		public void onEraserSettingViewShow(boolean isShow);

		/**
		 * Called when the pen setting view is shown or hidden
		 */
		public void onPenSettingViewShow(boolean isShow);

		/**
		 * Called when the text setting view is shown or hidden
		 */
		public void onTextSettingViewShow(boolean isShow);

	};

	/**
	 * Called when user selects the another color with DropperMode.
	 * 
	 * The listener invoked when the dropper color state is changed.
	 */
	public interface OnDropperColorChangeListener {
		/**
		 * Called when color from dropper is changed.
		 *
		 * @param color
		 *            Changed color value.
		 */
		public void onDropperColorChanged(int color);
	};
	
	/**
	 * Called when User wants to enable or disable dropper mode with mark.
	 * 
	 */
	public interface OnDropperModeEnabledListener {
		/**
		 * Called when User wants to enable or disable dropper mode with mark.
		 *
		 * @param isEnabled If true : enable dropper with mark
		 */
		public void onDropperModeEnabled(boolean isEnabled);
	};
	
	/**
	 * Called when hover scroll event is received
	 * 
	 *
	 * Receives the direction of hover-driven scrolling and a call when it stops.
	 */
	public interface OnHoverScrollListener {
		/**
		 * Called when hover scrolling changes.
		 * 
		 * @param nEdge
		 *            The edge of CanvasView which is hovered
		 */
		public void onHoverScrollChange(int nEdge);

		/**
		 * Called when hover scrolling ends.
		 */
		public void onHoverScrollEnd();

	}
    
	/**
    * Enumeration for describing types of selected objects
 	 *
	 * The type of the selected object
 	 */
    public enum ObjectType {
    	/**
    	 * Indicates no selected object
    	 *
    	 * Indicates that no object is selected.
    	 */
    	None,
    	/**
    	 * Indicates selected stroke object
    	 *
    	 * Indicates the canvas has a stroke object selected.
    	 */
    	Stroke,
    	/**
    	 * Indicates selected image object
    	 *
    	 * Indicates the canvas has a image object selected.
    	 */
    	Image,
    	/**
    	 * Indicates selected text object
    	 *
    	 * Indicates the canvas has a text object selected.
    	 */
    	Text
    }
    
    /**
     * The listener interface for changing depth of selected object.<br/>
     *
     */
    public interface ObjectDepthChangeListener {
    	/**
    	 * Called when changing depth for selected object.
    	 * 
    	 * @param target
    	 * 		The ObjectInfo of current object depth 
    	 * @param newTarget
    	 * 		The ObjectInfo of changed object depth
    	 * 
    	 */
    	public void onObjectDepthChanged(ObjectInfo target, ObjectInfo newTarget);
    }

    /**
     * Listener for the end of canvas view initialization.
     *
     * The listener interface for receiving initialize finishing events.
     */
	public interface OnInitializeFinishListener {
	
		/**
    	 * Called when initialization of SDraw canvas view is finished.
    	 * 
		 * Called when initializing is finished.
    	 */
		public void onFinish();
		
	}
	
	/**
     * Interface that can notify outOfMemory event.
     *
     */
    public interface OutOfMemoryListener {
	
		/**
    	 * Called when outOfMemory situation
    	 * 
    	 */
		public void onOutOfMemory();
		
	}
}
