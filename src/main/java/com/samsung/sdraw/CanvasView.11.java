/*
 * CanvasView is an Android view that fronts a drawing engine held in modeContext2, whose stage,
 * settings and event bus do most of the work. Most methods pass a setting through to modeContext2
 * and return a fixed default when it is absent. Pen switching keeps shared state in
 * penSettingInfo2, defaultPenBundle, customPenBundle and the setting view's preset list:
 * storePenSetting records a setting, getNextPenSetting picks the next one, and
 * changeNextPenSetting applies it and switches mode. The view also builds hover-pointer bitmaps,
 * reorders or groups the selected sprites, tests touch points in scene coordinates against
 * canvasBounds, and builds the dropper popup layout.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class CanvasView extends View implements ResourceListener, CanvasListener {
  private static int[] alignmentOrdinals;

  OnModeChangedListener onModeChangedListener;

  /**
   * Canvas size that setObjectSupportPenOnly passes back to modeContext2 to rebuild the layers;
   * while it is null, no rebuild happens.
   */
  private Rect canvasSizeRect;

  private SettingView settingView;

  private TextSettingInfo textSettingInfo;

  /**
   * mode context
   */
  ModeContext modeContext2;

  private DrawingAreaManager drawingAreaManager;

  /**
   * Converts dp values to pixels and builds the state drawables for the dropper popup made by
   * createSpoidLayout.
   */
  private PresetBitmapLoader dropperResources;

  /**
   * current pen setting
   */
  PenSettingInfo penSettingInfo2;

  private SystemResourceMonitor.MainResource mainResource;

  private SystemResourceMonitor resourceMonitor;

  private ImageButton closeButton;

  private View dropperColorView;

  /**
   * Fill color setting class
   */
  FillingSettingInfo fillingSettingInfo;

  /**
   * Last non-eraser pen setting saved by storePenSetting. While it is null, getNextPenSetting
   * first stores the current setting, which also creates both bundles.
   */
  PenPreset defaultPenBundle;

  /**
   * Interface definition for a callback to be invoked after object is completely initialized.
   */
  OnInitializeFinishListener onInitializeFinishListener;

  OutOfMemoryListener outOfMemoryListener;

  /**
   * Interface definition for a callback to be invoked when the canvas is longpressed.
   */
  OnLongPressListener longPressListener;

  /**
   * restoreTextSettingInfo applies textSettingInfo only while this is true, then clears it so the
   * setting is applied once.
   */
  private boolean textSettingPending = false;

  /**
   * Mode that readyToFileLoad returns to when the canvas is in mode 3.
   */
  int previousMode = 1;

  boolean flagG = false;

  boolean isMoving = false;

  boolean dropperActive = false;

  /**
   * Drawing area, compared against touch points in scene coordinates.
   */
  private RectF canvasBounds = new RectF(0.0F, 0.0F, 800.0F, 480.0F);

  /**
   * Base path used when loading the hover pointer images.
   */
  String fontDirectory = "";
  /**
   * Drawable Flag
   */
  private boolean drawable = true;

  private boolean dropperMode = false;
  /**
   * Whether the long-press listener is used.
   */
  private boolean isFocusable = true;
  /**
   * Whether unrelated touch events are passed to the parent view.
   */
  private boolean isLocked = false;

  private View.OnHoverListener hoverListener = null;
  /**
   * Flag for whether fill color is drawn.
   */
  boolean fillColorMode = false;

  private String closeButtonText = "Close";

  private String dropperColorLabel = "DropperView Color";
  /**
   * Previous Pen Type
   */
  int lastPenType = 0;

  /**
   * Holds a setting only when it was not already in the preset list. getNextPenSetting restores it
   * as the defined pen setting.
   */
  private PenPreset customPenBundle = null;

  private boolean enabledFlag = true;

  private Context context;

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

  /**
   * The lambda reads hoverListener each time an event arrives, so registering defaultHoverListener
   * once is enough: a later setHoverListener call takes effect at once, and a null listener makes
   * hover events go unconsumed.
   */
  static class HoverListenerHolder {
    public View.OnHoverListener hoverListener;

    // Forwards hover events to the listener currently set, if any.
    public View.OnHoverListener defaultHoverListener = (view, event) -> {
      return (this.hoverListener != null) ? this.hoverListener.onHover(view, event) : false;
    };

    public void setHoverListener(View.OnHoverListener listener) {
      hoverListener = listener;
    }
  }

  public interface OnLongPressListener {

    void onLongPress();

    void onLongPress(float objectX, float objectY);
  }

  public interface OnModeChangedListener {
    void onModeChanged(int mode);
  }

  public interface OutOfMemoryListener {
    void onOutOfMemory();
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
   * offering either. Nothing happens while modeContext2 or its settings are null.
   */
  protected void setHistoricalOperationSupport(boolean bSupport) {
    if (modeContext2 != null && modeContext2.mSetting != null) {
      modeContext2.mSetting.mHistoricalOperationSupport = bSupport;
      if (!bSupport) {
        if (modeContext2.mStage != null) {
          modeContext2.mStage.clearHistory();
        }
        if (modeContext2 != null) {
          modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(false, false));
        }
      }
    }
  }

  protected boolean isHistoricalOperationSupport() {
    // Reports true when no engine settings exist yet.
    return modeContext2 != null && modeContext2.mSetting != null
        ? modeContext2.mSetting.mHistoricalOperationSupport : true;
  }

  protected boolean getTextLongClickSelectOption() {
    // Defaults to true without engine settings.
    return modeContext2 != null && modeContext2.mSetting != null
        ? modeContext2.mSetting.getTextLongClickSelectOption() : true;
  }

  protected void setTextLongClickSelectOption(boolean bTextLongClickSelectable) {
    if (modeContext2 != null && modeContext2.mSetting != null) {
      modeContext2.mSetting.setTextLongClickSelectOption(bTextLongClickSelectable);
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
    // Mode 3 is left for previousMode before hideImm is called. modeContext2 must be set.
    if (modeContext2.getMode() == 3) {
      changeModeTo(previousMode);
    }
    hideImm();
  }

  protected void setImageObjectMinimumEditableSize(int nMinSize) {
    if (modeContext2 != null) {
      modeContext2.mSetting.setImageObjectMinimumEditableSize(nMinSize);
    }
  }

  protected int getImageObjectMinimumEditableSize() {
    // Reports 0 while modeContext2 is null.
    return modeContext2 != null ? modeContext2.mSetting.getImageObjectMinimumEditableSize() : 0;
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
      Bitmap loaded = StrokeFactory.loadBitmap(context, fontDirectory, hoverImages[info.getPenType()], width, height);
      // When no frame image can be loaded, a blank transparent bitmap of the same size stands in,
      // so the preview is still drawn.
      Bitmap frame = loaded == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : loaded;
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      if (info.getPenType() != 3) {
        StrokeSprite preview = createPenPreview(info, width, height);
        if (preview != null) {
          preview.drawTo(canvas, preview.getBounds());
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

  private StrokeSprite createPenPreview(PenSettingInfo info, int width, int height) {
    StrokeSprite preview;
    if (info != null && width > 0 && height > 0) {
      // Uses modeContext2's stroke factory to build a preview path for the pen type and a sprite
      // along it. The caller must dispose of the sprite.
      StrokeFactory factory = modeContext2.strokeFactory;
      preview = factory.createSprite(info, factory.createPreviewPath(info.getPenType(), width, height));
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
    // The mode is chosen from penSettingInfo2 after setPenSettingViewInfo has run: type 4 gives
    // mode 2, type 7 gives mode 7, and any other type gives mode 1.
    if (penSettingInfo2.getPenType() == 4) {
      changeModeTo(2);
    } else if (penSettingInfo2.getPenType() == 7) {
      changeModeTo(7);
    } else {
      changeModeTo(1);
    }
    return nextPenSetting;
  }

  protected PenSettingInfo getNextPenSetting(boolean includeDefinedPenSetting, boolean includeCustomPenSetting,
      boolean includeEraserSetting) {
    PenSettingInfo info = null;
    // On the first call, the current non-eraser setting is stored so that the default and custom
    // bundles exist before they are read.
    if (penSettingInfo2.getPenType() != 4 && defaultPenBundle == null) {
      storePenSetting(penSettingInfo2);
    }
    // Returns null when all three flags are false.
    if (includeDefinedPenSetting || includeCustomPenSetting || includeEraserSetting) {
      boolean isEraser = penSettingInfo2.getPenType() == 4;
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
        if (presetList.getCount() > 0 && !isEraser && !presetList.contains(penSettingInfo2, true)) {
          presetList.resetIndex();
          info = getCurrentPresetSetting(presetList);
        } else if (presetList.moveToNext()) {
          info = getCurrentPresetSetting(presetList);
        } else if (includeEraserSetting && !isEraser) {
          info = createEraserSetting(penSettingInfo2.getEraserWidth());
        } else if (includeDefinedPenSetting) {
          // Leaving the eraser with no custom bundle yet: the type is set to 0 and the setting is
          // stored first, so a bundle exists to restore from.
          if (isEraser && customPenBundle == null) {
            penSettingInfo2.setPenType(0);
            storePenSetting(penSettingInfo2);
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
            : !isEraser && includeEraserSetting ? createEraserSetting(penSettingInfo2.getEraserWidth()) : null;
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
    // copyPenSetting leaves the pen type alone, so penSettingInfo2 still has its old type here.
    // That old type becomes lastPenType before the new type is set. For an eraser, the type is
    // left as it was.
    copyPenSetting(penSettingInfo2, info);
    if (penType != 4) {
      lastPenType = penSettingInfo2.getPenType();
      penSettingInfo2.setPenType(penType);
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
    return modeContext2 != null && modeContext2.mSetting != null
        ? modeContext2.mSetting.isObjectSupportPenOnly() : false;
  }

  protected void setObjectSupportPenOnly(boolean bObjectSupportPenOnly) {
    // Only a real change to the engine setting rebuilds the canvas. When canvasSizeRect is known,
    // the layers are resized; on OutOfMemoryError an OutOfMemoryEvent is posted and the remaining
    // steps are skipped.
    if (modeContext2 != null && modeContext2.mSetting.isObjectSupportPenOnly() != bObjectSupportPenOnly) {
      modeContext2.mSetting.setObjectSupportPenOnly(bObjectSupportPenOnly);
      if (canvasSizeRect != null) {
        try {
          modeContext2.changeCanvasSize(canvasSizeRect);
        } catch (OutOfMemoryError e) {
          modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OutOfMemoryEvent());
          return;
        }
        // Turning the option on cleans up the object layer, which can change undo and redo, so the
        // history state is posted again.
        if (bObjectSupportPenOnly && modeContext2.mStage != null) {
          modeContext2.mStage.cleanUpObjectLayer();
          modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(
              modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
        }
        modeContext2.invalidate();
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
    if (modeContext2 != null && modeContext2.mStage != null) {
      list = new LinkedList<>();
      ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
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
    if ((!isShowTextBox() || modeContext2.getMode() == 3) && textSettingPending && textSettingInfo != null) {
      setTextSettingViewInfo(textSettingInfo);
      textSettingPending = false;
    }
  }

  protected void setUseLongPressListener(boolean bUseLongPressListener) {
    isFocusable = bUseLongPressListener;
  }

  protected void setDrawingRect(Rect drawingRect) {
    // Updates the engine, its settings, canvasBounds for hit tests, and the drawing area manager
    // from the same rectangle. modeContext2 and drawingAreaManager must already exist.
    modeContext2.useLimitedScreen(drawingRect);
    modeContext2.mSetting.setScreenRect(drawingRect);
    canvasBounds = new RectF(drawingRect);
    drawingAreaManager.updateScreenRect(drawingRect);
    drawingAreaManager.updateDrawingRect(drawingRect);
  }

  private boolean isEventOutsideRect(MotionEvent ev) {
    // View coordinates are rounded to the nearest pixel before being mapped into the scene.
    return isPointOutsideRect(Math.round(ev.getX()), Math.round(ev.getY()));
  }

  private boolean isPointOutsideRect(int x, int y) {
    PointF point = modeContext2.mStage.mapToScene(new PointF(x, y));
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

    // Scans down from the last slot and cuts the list at the highest index holding the palette's
    // empty color. Slot 0 is never tested. Example: 4 slots with slot 3 empty return slots 0 to 2.
    // When no slot matches, all maxCount colors are returned.
    ColorPalette palette = new ColorPalette(getContext());
    int[] list = palette.getColors();
    int maxCount = palette.getColorCount();
    for (int i = maxCount - 1; i > 0; i--) {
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
    if (modeContext2 != null && !(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
      modeContext2.mStage.bringSpritesToFront(selectedSprites, true);
    }
  }

  /**
   * Brings the selected objects to the highest level.
   *
   * @see bringSpriteToFront(), bringSpriteToBack(), bringSpriteToBottom()
   */
  protected void bringSpriteToTop() {

    if (modeContext2 != null && !(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
      modeContext2.mStage.bringSpritesToTop(selectedSprites, true);
    }
  }

  /**
   * Brings in selected objects to the next lower level.
   *
   * @see bringSpriteToFront(), bringSpriteToTop(), bringSpriteToBottom()
   */
  protected void bringSpriteToBack() {

    if (modeContext2 != null && !(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
      modeContext2.mStage.bringSpritesToBack(selectedSprites, true);
    }
  }

  /**
   * Brings in selected objects to the lowest level.
   *
   * @see bringSpriteToFront(), bringSpriteToTop(), bringSpriteToBack()
   */
  protected void bringSpriteToBottom() {

    if (modeContext2 != null && !(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {
      ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
      modeContext2.mStage.bringSpritesToBottom(selectedSprites, true);
    }
  }

  /**
   * Groups the selected objects.
   * See {@link CanvasView#ungroupGroupedSprite()}.
   *
   * @see ungroupGroupedSprite()
   */
  protected void groupSprites() {

    if (modeContext2 != null && !(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {

      // Grouping needs available memory and at least two selected sprites. Ungrouping below has no
      // size check.
      if (resourceMonitor.isMemoryAvailable()) {
        ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
        if (selectedSprites.size() > 1) {
          modeContext2.mStage.groupSprites(selectedSprites, true);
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

    if (modeContext2 != null && !(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {

      if (resourceMonitor.isMemoryAvailable()) {
        ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
        modeContext2.mStage.ungroupSprites(selectedSprites, true);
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
    if (modeContext2 != null) {
      if (!(modeContext2 != null && modeContext2.mSetting.isCompatibleMode())) {
        DebugLog.debug("previousMode", "call setMultiSelectMode %s", multi);
        modeContext2.getSelectMode().setMultiSelectMode(modeContext2, multi);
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
    // Reports false while modeContext2 is null.
    return modeContext2 == null ? false : modeContext2.getSelectMode().isMultiSelectMode();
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
    // dropperClickListener.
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
    closeButton.setOnClickListener(dropperClickListener);
    closeButton.setContentDescription(closeButtonText); // for TalkBack
    canvasLayout.addView(closeButton);

    dropperColorView = new View(context);
    RelativeLayout.LayoutParams colorLp = new RelativeLayout.LayoutParams(
        dropperResources.dpToPixel(isSPen ? 40.0F * dropperColorSizeScale : isXhdpi ? 21.0F : 20.0F),
        dropperResources.dpToPixel(isSPen ? 40.0F * dropperColorSizeScale : isXhdpi ? 21.0F : 20.0F));
    colorLp.leftMargin = dropperResources.dpToPixel(isSPen ? 89.0F * dropperColorLeftScale : 44.5F);
    colorLp.topMargin = dropperResources.dpToPixel(isSPen ? 10.0F * dropperColorTopScale : 5.0F);
    dropperColorView.setLayoutParams(colorLp);
    dropperColorView.setOnClickListener(dropperClickListener);
    dropperColorView.setContentDescription(dropperColorLabel); // for TalkBack
    canvasLayout.addView(dropperColorView);

    return canvasLayout;
  }
}
