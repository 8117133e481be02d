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
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.LinkedList;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {

   /**
    * Which edge or corner of the text box a drag resizes; NONE means the down landed away from
    * every edge, so move events leave the box's size alone.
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
    */
   static class HoverListenerHolder {
      public View.OnHoverListener hoverListener;
      public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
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

      public void setHoverListener(View.OnHoverListener listener) {
         this.hoverListener = listener;
      }
   }

   /**
    * Has the same single onFinish method as OnInitializeFinishListener; the view keeps one field
    * of each type.
    */
   public interface InitializeFinishListener {
      void onFinish();
   }

   public interface ObjectDepthChangeListener {
      void onObjectDepthChanged(ObjectInfo movedObject, ObjectInfo targetObject);
   }

   public interface OnDropperColorChangeListener {
      void onDropperColorChanged(int color);
   }

   public interface OnDropperModeEnabledListener {
      void onDropperModeEnabled(boolean enabled);
   }

   public interface OnInitializeFinishListener {
      void onFinish();
   }

   /**
    * Implementers must supply both overloads, one with and one without the press coordinates.
    */
   public interface OnLongPressListener {
      void onLongPress();

      void onLongPress(float x, float y);
   }

   public interface OnModeChangedListener {
      void onModeChanged(int mode);
   }

   /**
    * Several callbacks are overloaded on the number of boolean flags, so an implementation must
    * provide every overload.
    */
   public interface OnObjectListener {
      void onObjectChanged(ObjectInfo objectInfo, boolean firstFlag, boolean secondFlag);

      void onObjectClearAll(boolean firstFlag);

      void onObjectDeleted(ObjectInfo objectInfo, boolean firstFlag, boolean secondFlag, boolean thirdFlag);

      void onObjectDeleted(ObjectInfo objectInfo, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag);

      void onObjectInserted(ObjectInfo objectInfo, boolean firstFlag, boolean secondFlag);

      void onObjectInserted(ObjectInfo objectInfo, boolean firstFlag, boolean secondFlag, boolean thirdFlag);

      void onObjectSelected(ObjectInfo objectInfo, boolean selected);

      boolean onStrokeInserting(StrokeInfo strokeInfo);
   }

   public interface OnOrientationChangedListener {
      void onOrientationChanged(boolean isLandscape);
   }

   public interface OnSettingViewShowListener {
      void onEraserSettingViewShow(boolean visible);

      void onFillingSettingViewShow(boolean visible);

      void onPenSettingViewShow(boolean visible);

      void onTextSettingViewShow(boolean visible);
   }

   public interface OnVideoObjectListener {
      void onVideoObjectPlay(ObjectInfo objectInfo);
   }

   public interface OutOfMemoryListener {
      void onOutOfMemory();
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
   private static int[] alignmentOrdinals;
   /**
    * Both timeouts are read once, when the class loads, from the platform's ViewConfiguration
    * defaults.
    */
   private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
   private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
   int previousMode;
   CanvasState canvasState;
   CanvasSupport canvasSupport;
   OnModeChangedListener modeChangedListener;
   OnVideoObjectListener videoObjectListener;
   int pendingAction;
   private Rect canvasRect;
   /**
    * Supplies the hint text used to measure an empty text box when it is resized from the top.
    */
   private SettingView settingView;
   private TextSettingInfo textSetting;
   private float lastScale;
   private boolean layoutReady;
   private boolean sizeChanged;
   private int orientation;
   /**
    * Its mSetting says whether the text box is editable, and its mStage maps view points to scene
    * points while the box is being resized.
    */
   ModeContext modeContext;
   private CursorEditText textBox;
   /**
    * Its listener, when set, gets the text box's old and new height after each ACTION_UP on the
    * box.
    */
   private TextJobFinisher textJobFinisher;
   private EditorSupport editorSupport;
   private int textBoxWidth;
   private int textBoxHeight;
   private boolean textBoxShown;
   private CanvasAssistant assistant;
   private int canvasWidth;
   private int canvasHeight;
   private ImageButton deleteButton;
   private ImageButton closeButton;
   private ImageView dropperColorView;
   private View dropperView;
   private View dropperParent;
   private int dropperX;
   private int dropperY;
   private int dropperWidth;
   private int dropperHeight;
   private Drawable dropperDrawable;
   private Drawable dropperBackground;
   private BoundsTracker boundsTracker;
   private float zoomValue;
   private Editable textEditable;
   /**
    * Set on every ACTION_DOWN on the text box and read on later ACTION_MOVE events; ACTION_UP does
    * not clear it.
    */
   private ResizeHandle resizeHandle;
   PenSettingInfo penSettingInfo;
   private ContextMenu contextMenu;
   private HoverListenerHolder hoverListenerHolder;
   /**
    * Gets every text box touch event before the view's own handling, and its return value is
    * ignored.
    */
   private View.OnTouchListener externalTouchListener;
   private SystemResourceMonitor.MainResource mainResource;
   private SystemResourceMonitor resourceMonitor;
   private View settingContainer;
   private ImageButton settingButton;
   private View settingAnchor;
   TextSettingInfo textSettingInfo;
   private Drawable leftHandleDrawable;
   private Drawable topHandleDrawable;
   private Drawable rightHandleDrawable;
   private Drawable bottomHandleDrawable;
   private Drawable cornerHandleDrawable;
   private Drawable oppositeCornerHandleDrawable;
   FillingSettingInfo fillingSettingInfo;
   private boolean dropperActive;
   CanvasController controller;
   InitializeFinishListener initializeFinishListener;
   OnInitializeFinishListener onInitializeFinishListener;
   OnObjectListener objectListener;
   OutOfMemoryListener outOfMemoryListener;
   OnLongPressListener longPressListener;
   ObjectDepthChangeListener depthChangeListener;
   OnSettingViewShowListener settingViewShowListener;
   OnDropperModeEnabledListener dropperModeListener;
   OnOrientationChangedListener orientationListener;
   LinkedList<ObjectInfo> objectList;
   PenSettingInfo defaultPenSetting;
   float lastTouchX;
   float lastTouchY;
   /**
    * Starts at -1, which lies outside every list index.
    */
   private int selectedIndex = -1;
   private boolean settingShown = false;
   private boolean settingLocked = false;
   private boolean zoomLocked = false;
   int currentMode = 1;
   boolean attached = false;
   private Rect dirtyRect = new Rect();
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
   private int colorMode = CanvasDefaults.COLOR_MODE;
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
   private float downX = 0.0F;
   private float downY = 0.0F;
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
         if (CanvasView.this.externalTouchListener != null) {
            CanvasView.this.externalTouchListener.onTouch(view, event);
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
                  CanvasView.this.textBox.setVisibility(0);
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
               CanvasView.this.textBox.setVisibility(0);
               break;
            // Runs on every up, whatever the handle or editability. The Rect packs leftMargin,
            // topMargin, width and height into left, top, right and bottom; fitTextBoxToRect gets
            // it with true, and onResize receives the height from before the fit and the height
            // read back after it.
            case 1: {
               RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CanvasView.this.textBox.getLayoutParams();
               int oldHeight = layoutParams.height;
               Rect rect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
               PointF scenePoint = CanvasView.this.modeContext.mStage.mapToScene(new PointF(rect.left + CanvasView.this.textBox.getPaddingLeft(), rect.top + CanvasView.this.textBox.getPaddingTop()));
               scenePoint.x = (float)Math.round(scenePoint.x - (float)CanvasView.this.textBox.getPaddingLeft());
               scenePoint.y = (float)Math.round(scenePoint.y - (float)CanvasView.this.textBox.getPaddingTop());
               CanvasView.this.fitTextBoxToRect(rect, true);
               if (CanvasView.this.textJobFinisher.listener != null) {
                  CanvasView.this.textJobFinisher.listener.onResize(oldHeight, layoutParams.height);
               }
               break;
            }
            // Resizing happens only if the down chose a handle and the box is still editable; any
            // other move falls through and is returned unconsumed.
            case 2:
               if (CanvasView.this.resizeHandle != ResizeHandle.NONE && CanvasView.this.modeContext.mSetting.isTextEditable()) {
                  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CanvasView.this.textBox.getLayoutParams();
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
                     int horizontalPadding = CanvasView.this.textBox.getPaddingLeft() + CanvasView.this.textBox.getPaddingRight();
                     rect.right = rect.right + delta;
                     if (rect.right > 4 * CanvasView.this.textSettingInfo.getTextSize() + horizontalPadding) {
                        rect.left = layoutParams.leftMargin;
                        layoutParams.leftMargin = newLeft;
                        layoutParams.width = layoutParams.width + delta;
                        rect.right = rect.right + delta;
                     }
                     // Removes the second addition of delta made in the commit branch, or the only
                     // one when the width was too small, then clamps the width to the minimum.
                     rect.right = rect.right - delta;
                     if (rect.right < horizontalPadding + 4 * CanvasView.this.textSettingInfo.getTextSize()) {
                        rect.right = horizontalPadding + 4 * CanvasView.this.textSettingInfo.getTextSize();
                     }
                  }
                  // Event x is measured from the box's left edge, so it becomes the new width
                  // directly, clamped to the same minimum as the left handle.
                  if (CanvasView.this.resizeHandle == ResizeHandle.RIGHT || CanvasView.this.resizeHandle == ResizeHandle.TOP_RIGHT || CanvasView.this.resizeHandle == ResizeHandle.BOTTOM_RIGHT) {
                     rect.right = (int)event.getX();
                     int horizontalPadding = CanvasView.this.textBox.getPaddingLeft() + CanvasView.this.textBox.getPaddingRight();
                     if (rect.right < horizontalPadding + 4 * CanvasView.this.textSettingInfo.getTextSize()) {
                        rect.right = horizontalPadding + 4 * CanvasView.this.textSettingInfo.getTextSize();
                     }
                  }
                  // Before the top edge moves down, the current text (or the hint, or "Insert
                  // Text" when there is no settingView) is laid out at the box's content width to
                  // measure how tall the text is.
                  if (CanvasView.this.resizeHandle == ResizeHandle.TOP || CanvasView.this.resizeHandle == ResizeHandle.TOP_LEFT || CanvasView.this.resizeHandle == ResizeHandle.TOP_RIGHT) {
                     int newTop = (int)(event.getY() + (float)layoutParams.topMargin);
                     int delta = Math.round((rect.top - newTop) / CanvasView.this.getScale());
                     TextPaint paint = new TextPaint();
                     SpannableStringBuilder builder = new SpannableStringBuilder(CanvasView.this.textBox.getText());
                     if (builder.length() <= 0) {
                        if (CanvasView.this.settingView != null) {
                           builder.append(CanvasView.this.settingView.getTextHint());
                        } else {
                           builder.append("Insert Text");
                        }
                     }
                     int paddingLeft = CanvasView.this.textBox.getPaddingLeft();
                     int paddingRight = CanvasView.this.textBox.getPaddingRight();
                     DynamicLayout layout = new DynamicLayout(builder, paint, rect.right - (paddingLeft + paddingRight),
                           CanvasView.this.textBox.getLayout() == null ? null : CanvasView.this.textBox.getLayout().getAlignment(),
                           1.0F, 0.0F, false);
                     int paddingTop = CanvasView.this.textBox.getPaddingTop();
                     int paddingBottom = CanvasView.this.textBox.getPaddingBottom();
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
                  PointF scenePoint = CanvasView.this.modeContext.mStage.mapToScene(new PointF(rect.left + CanvasView.this.textBox.getPaddingLeft(), rect.top + CanvasView.this.textBox.getPaddingTop()));
                  scenePoint.x = (float)Math.round(scenePoint.x - (float)CanvasView.this.textBox.getPaddingLeft());
                  scenePoint.y = (float)Math.round(scenePoint.y - (float)CanvasView.this.textBox.getPaddingTop());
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
                  CanvasView.this.textBox.setLayoutParams(layoutParams);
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
}
