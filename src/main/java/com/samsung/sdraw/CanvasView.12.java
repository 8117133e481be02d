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
package com.samsung.sdraw;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    /**
     * Floating dropper panel; non-null once addDropperSettingView2 has run, which then refuses to
     * build a second one.
     */
    private View dropperView;
    private SettingView settingView;

    /**
     * Text settings whose color the dropper reads in refreshDropperView and overwrites in
     * setModeColor when the working mode is 4.
     */
    TextSettingInfo textSettingInfo3;
    /**
     * Fill settings that the dropper reads and writes when the working mode is 5.
     */
    FillingSettingInfo fillingSettingInfo;
    private boolean autoSave = true;
    /**
     * Mode that refreshDropperView and setModeColor substitute whenever the current mode is 3.
     */
    int previousMode = 1;

    OnDropperModeEnabledListener dropperModeListener;
    OnObjectListener objectListener;
    ObjectDepthChangeListener depthChangeListener;
    OnLongPressListener longPressListener;
    OnSettingViewShowListener settingViewShowListener;
    InitializeFinishListener initializeFinishListener;
    OnInitializeFinishListener onInitializeFinishListener;
    OnOrientationChangedListener orientationListener;
    OnDropperColorChangeListener dropperColorChangeListener = null;
    float currentZoom;

    private Context context;
    /**
     * Built once in createCanvasView from the padding and first layout size; onLayout receives
     * copies, and updateDropperView compares touch bounds against it.
     */
    private Rect canvasRect;
    /**
     * createCanvasView replaces landscapeBounds with the full view size when isPortrait() returns
     * true, and portraitBounds when it returns false.
     */
    private Rect landscapeBounds = new Rect();
    private Rect portraitBounds = new Rect();
    /**
     * Holds the isPortrait() result from the last layout with customCanvasSize false.
     */
    private boolean isInitialized = false;
    boolean isHandleVisible = false;
    /**
     * penSettingApplied, isMoving and dropperActive are one-shot flags in showSettingView, so each
     * settings object is handed to settingView at most once.
     */
    boolean penSettingApplied = false;
    boolean isMoving = false;
    boolean dropperActive = false;
    /**
     * On an orientation change in mode 4 with a custom canvas size, true recomputes zoom; false
     * only records the new orientation.
     */
    private boolean applyTransform = true;
    private int defaultTextBoxWidth = 300;
    private int defaultTextBoxHeight = 200;
    /**
     * False makes every createCanvasView resize the canvas to the view and fire the finish
     * listeners; true keeps the canvas and only re-zooms on orientation change.
     */
    private boolean customCanvasSize = false;
    String fontDirectory = "";
    /**
     * True after a non-scrolling pan or zoom; cleared by scrolling pan or zoom and when hover
     * scrolling ends.
     */
    private boolean isDirty = false;
    private boolean gestureEnded = false;
    private int previewMode = 0;
    /**
     * False until the first setTextBoxDefaultSize builds the text box; later calls only resize it.
     */
    private boolean attachPending = false;
    ModeContext modeContext2;
    PenSettingInfo penSettingInfo2;
    private boolean zoomEnabled = true;
    /**
     * When hasPendingSize is set, the next uncustomized createCanvasView uses pendingWidth and
     * pendingHeight once instead of the view size, then clears the flag.
     */
    private boolean hasPendingSize = false;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    /**
     * Set true when refreshDropperView leaves mode 3 for previousMode, and false when previousMode
     * is 2 and the dropper is not shown.
     */
    private boolean dropperMode = false;
    private boolean dropperEnabled = true;
    /**
     * isPortrait() value recorded at layout; a mismatch with the current value is treated as a
     * rotation.
     */
    private boolean wasLandscape;
    /**
     * Used as both the minimum and the initial zoom on layout once isDrawingStarted is true;
     * otherwise 1.0 is used.
     */
    private float defaultMinZoom = 1.0F;
    /**
     * Defers drawing the background theme until the first createCanvasView has set up the canvas.
     */
    private boolean backgroundPending = false;
    private boolean isDrawingStarted = false;
    /**
     * Guards the one-time canvasRect creation and setupCanvas call.
     */
    private boolean canvasCreated;
    /**
     * onHoverScrollEnd is only sent to the listener while this is true.
     */
    private boolean hoverScrollActive = false;
    private boolean hoverFlag = false;
    /**
     * Exposed through the remove-long-press-stroke getter and setter.
     */
    private boolean isEnabled = true;
    /**
     * Exposed through the restore-enable getter and setter.
     */
    private boolean bindSettings = true;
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
     * Bitmask of the edges under the hovering pen, laid out as described in onHoverEvent.
     */
    private int hoverDirection = 0;
    private int hoverScrollOffset = 0;
    private boolean hoverScrollEdgeEnabled = true;
    private boolean edgeOffsetEnabled = false;
    private boolean isHovering = false;
    private boolean isHoverScrolling = false;
    private boolean isHoverScrollEnabled = false;
    private boolean bottomEdgeHit = false;
    /**
     * Delay in milliseconds before the hover scroll message is delivered.
     */
    private long hoverScrollDelay = 300L;

    private SystemResourceMonitor.MainResource mainResource;
    private SystemResourceMonitor resourceMonitor;

    /**
     * horizontalScrollTime and lastReleaseTime are both stamped with the current time by every
     * scrolling pan or zoom.
     */
    private long horizontalScrollTime = 0L;
    private long lastReleaseTime = 0L;
    private OnHoverScrollListener hoverScrollListener = null;
    private View.OnHoverListener hoverListener = null;
    private ToolbarController hoverDelegate;

    /**
     * Current dropper color in ARGB. Every value the dropper code stores here has its alpha byte
     * forced to 0xff.
     */
    private int currentSubMode = ColorConstants.defaultColor;
    /**
     * Reset to 0 only when setBlockingMode turns blocking off.
     */
    private int blockingCounter = 0;
    /**
     * alphaMin and alphaMax are set to 255 by non-scrolling pan or zoom and to 0 by scrolling pan
     * or zoom.
     */
    private int alphaMin = 255;
    private int alphaMax = 255;
    /**
     * Once true, refreshDropperView shows currentSubMode instead of reading the color from the
     * tool settings.
     */
    private boolean dropperColorSet = false;
    /**
     * Swatch view that displays the dropper color.
     */
    private View dropperColorView;
    /**
     * Preferred parent for the dropper panel; when null, the panel is attached to settingView's
     * parent instead.
     */
    private ViewGroup dropperParent = null;
    private CursorEditText textEditor;
    /**
     * Converts dips to pixels and loads the dropper drawables; it is created together with the
     * dropper panel.
     */
    private TextBoxDrawableLoader dropperResources;
    private ZoomPanController zoomController;

    private static int[] alignmentOrdinals;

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

    public interface OnDropperModeEnabledListener {
        void onDropperModeEnabled(boolean enabled);
    }

    /**
     * Builds the dropper panel and returns true only if it was attached to a parent. dropperView
     * is assigned before the parent search, so after any call it is non-null and later calls
     * return false at once.
     */
    private boolean addDropperSettingView2(ViewGroup parent) {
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
                    Logger.error("makeDropperSettingView, SettingView must set on RelativeLayout or FrameLayout.");
                    return false;
                }
            }
            Logger.error("makeDropperSettingView, SettingView has no parent.");
            return false;
        }
        Logger.error("makeDropperSettingView, SettingView is null.");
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
        if (this.dropperView != null || addDropperSettingView2(this.dropperParent)) {
            // In mode 4 with the text editor visible, the text mode's current job is finished
            // before the dropper appears.
            if (this.modeContext2.getMode() == 4) {
                if (this.textEditor.getVisibility() == View.VISIBLE) {
                    this.modeContext2.getTextMode().onFinishJob(this.modeContext2);
                }
            } else if (this.modeContext2.getMode() == 3) {
                if (this.previousMode == 2) {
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
                    case 5:
                        if (this.fillingSettingInfo != null) {
                            this.currentSubMode = this.fillingSettingInfo.getFillingColor();
                        }
                        break;
                    case 1:
                    case 7:
                        if (this.penSettingInfo2 != null) {
                            this.currentSubMode = this.penSettingInfo2.getPenColor();
                        }
                        break;
                    case 4:
                        if (this.textSettingInfo3 != null) {
                            this.currentSubMode = this.textSettingInfo3.getTextColor();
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
        if (mode == 3) {
            targetMode = this.previousMode;
        }
        switch (targetMode) {
            case 5:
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
            case 1:
            case 7:
                this.penSettingInfo2.setPenColor(color);
                // Pen color changes also go through applyPenSetting so the change takes effect,
                // not just the stored value.
                applyPenSetting(this.penSettingInfo2);
                if (this.settingView != null) {
                    this.settingView.setToolColor(1, color);
                    if (isPressed) {
                        this.settingView.showView(1);
                    } else {
                        this.settingView.closeView();
                    }
                }
                break;
            case 4:
                this.textSettingInfo3.setTextColor(color);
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
                if (this.modeContext2 != null) {
                    this.modeContext2.drawBackgroundTheme();
                }
            }
        }
        // A rotation in mode 4 with a custom canvas size hides the input method before zoom is
        // recomputed.
        if (this.customCanvasSize && this.wasLandscape != isPortrait() &&
                this.modeContext2 != null && this.modeContext2.getMode() == 4) {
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
        if (this.modeContext2 != null) {
            // onLayout gets a copy, so changes it makes to the rect cannot alter canvasRect.
            Rect rect = new Rect(this.canvasRect);
            this.modeContext2.onLayout(rect);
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
        } else if (this.modeContext2 != null) {
            // With a custom size, zoom is recomputed only when the recorded orientation differs
            // from the current one. In mode 4 with applyTransform false, only the recorded
            // orientation is updated.
            if (this.wasLandscape != isPortrait()) {
                if (this.modeContext2.getMode() == 4) {
                    if (this.applyTransform) {
                        updateZoomForSize(width - 0, height - 0);
                    } else {
                        this.wasLandscape = isPortrait();
                    }
                } else {
                    updateZoomForSize(width - 0, height - 0);
                }
            }
            this.modeContext2.invalidate();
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
                    this.settingView.setPenSettingInfo(this.penSettingInfo2);
                    this.penSettingApplied = true;
                    return;
                }
                return;
            case 2:
                if (!this.penSettingApplied) {
                    this.settingView.setPenSettingInfo(this.penSettingInfo2);
                    if (this.modeContext2.getMode() == 2) {
                        setEraserEnabled(true);
                    }
                    this.penSettingApplied = true;
                    return;
                }
                return;
            case 3:
                if (!this.isMoving) {
                    this.settingView.setTextSettingInfo(this.textSettingInfo3);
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
        // OutOfMemory disables the motion event sensor; any other policy re-enables it when the
        // sensor exists.
        if (this.mainResource == SystemResourceMonitor.MainResource.OutOfMemory) {
            this.modeContext2.mMotionEventSensor.setEnabled(false);
        } else if (this.modeContext2 != null && this.modeContext2.mMotionEventSensor != null) {
            this.modeContext2.mMotionEventSensor.setEnabled(true);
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
        if (this.modeContext2 == null) {
            return null;
        }
        if (invert) {
            return new Matrix(this.modeContext2.inverseMatrix);
        }
        return new Matrix(this.modeContext2.matrix);
    }

    protected void setOffscreenMode(boolean isOffscreen) {
        if (this.modeContext2 != null) {
            this.modeContext2.setOffscreenMode(isOffscreen);
        }
    }

    /**
     * Acts only when the setting and stage exist and the requested state differs from the current
     * one. Enabling pauses the thread group; disabling resumes it, redraws and resets
     * blockingCounter.
     */
    public void setBlockingMode(boolean enabled) {
        if (this.modeContext2 != null && this.modeContext2.mSetting != null &&
            this.modeContext2.mStage != null &&
            this.modeContext2.mSetting.isBlockingMode() != enabled) {
            this.modeContext2.mSetting.setBlockingMode(enabled);
            if (this.modeContext2.mThreadGroup != null) {
                if (enabled) {
                    this.modeContext2.mThreadGroup.pauseThreads(false);
                } else {
                    this.modeContext2.mThreadGroup.resumeThreads(false);
                }
            }
            if (!enabled) {
                this.modeContext2.invalidate();
                this.blockingCounter = 0;
            }
        }
    }

    /**
     * Same as setBlockingMode except that blockingCounter is left unchanged.
     */
    void applyBlockingMode(boolean enabled) {
        if (this.modeContext2 != null && this.modeContext2.mSetting != null &&
            this.modeContext2.mStage != null &&
            this.modeContext2.mSetting.isBlockingMode() != enabled) {
            this.modeContext2.mSetting.setBlockingMode(enabled);
            if (this.modeContext2.mThreadGroup != null) {
                if (enabled) {
                    this.modeContext2.mThreadGroup.pauseThreads(false);
                } else {
                    this.modeContext2.mThreadGroup.resumeThreads(false);
                }
            }
            if (!enabled) {
                this.modeContext2.invalidate();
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
            Logger.error("setDropperColor, Transparent can not be set.");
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
                if (!this.modeContext2.equals(targetContext)) {
                    applyDropperColor(sampleColorAt(targetX, targetY, this.modeContext2, adjustedRect));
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
            // compatible mode, then layer 0, then layer 1. A default Paint blends with
            // source-over, so the result is the composited visible color. Recycled or absent
            // layers are skipped.
            int backgroundId = ctx.mStage.getBackgroundId();
            Bitmap bg = ctx.mStage.getLayerBitmap(backgroundId);
            if (bg != null && !bg.isRecycled()) {
                int bgColor = bg.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                Paint bgPaint = new Paint();
                bgPaint.setColor(bgColor);
                tempCanvas.drawPoint(0.0f, 0.0f, bgPaint);
            }
            // The compatible-mode check reads this view's own context settings.
            if (this.modeContext2.mSetting.isCompatibleMode()) {
                Bitmap compat = ctx.mStage.getLayerBitmap(2);
                if (compat != null && !compat.isRecycled()) {
                    int compatColor = compat.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                    Paint compatPaint = new Paint();
                    compatPaint.setColor(compatColor);
                    tempCanvas.drawPoint(0.0f, 0.0f, compatPaint);
                }
            }
            Bitmap drawLayer = ctx.mStage.getLayerBitmap(0);
            if (drawLayer != null && !drawLayer.isRecycled()) {
                int drawColor = drawLayer.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                Paint drawPaint = new Paint();
                drawPaint.setColor(drawColor);
                tempCanvas.drawPoint(0.0f, 0.0f, drawPaint);
            }
            Bitmap textLayer = ctx.mStage.getLayerBitmap(1);
            if (textLayer != null && !textLayer.isRecycled()) {
                int textColor = textLayer.getPixel((int) adjustedPoint.x, (int) adjustedPoint.y);
                Paint textPaint = new Paint();
                textPaint.setColor(textColor);
                tempCanvas.drawPoint(0.0f, 0.0f, textPaint);
            }
            // The temporary bitmap is recycled right after reading its only pixel.
            color = result.getPixel(0, 0);
            ToolbarController.recycleBitmap(result);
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
        if (this.modeContext2 == null || this.modeContext2.mStage == null ||
            this.modeContext2.mSetting == null) {
            return super.onHoverEvent(event);
        }
        // The canvas rect is mapped into view coordinates, and an axis is only considered for edge
        // scrolling when the canvas is larger than the view along it.
        Rect sceneRect = this.modeContext2.mSetting.getReadOnlyCanvasRect();
        sceneRect = this.modeContext2.mStage.mapFromScene(sceneRect);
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
}
