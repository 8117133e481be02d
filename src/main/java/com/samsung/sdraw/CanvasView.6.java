package com.samsung.sdraw;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import java.util.LinkedList;

public class CanvasView
extends View
implements
ResourceListener,
CanvasListener {
	/**
	 * Its getType() supplies the pen type that setEraserEnabled(false) restores after the eraser;
	 * while it is null, switching the eraser off leaves the pen type at 4.
	 */
	PenPreset defaultPenBundle;

	/**
	 * Created only by getPenSettingInfo. setPenSettingInfo and setPenSettingViewInfo copy values
	 * into this instance instead of replacing it, so they return without effect until it exists.
	 */
	PenSettingInfo penSettingInfo2;

	/**
	 * Created only by getTextSettingInfo. Both text setters copy into this instance and do nothing
	 * while it is null.
	 */
	TextSettingInfo textSettingInfo3;

	/**
	 * Created only by getFillingSettingInfo. Both filling setters copy into this instance and
	 * return early while it is null.
	 */
	FillingSettingInfo fillingSettingInfo;

	/**
	 * Shared context holding the mode, stage, settings, render thread and event bus; almost every
	 * method returns early or does nothing while it is null.
	 */
	ModeContext modeContext2;

	private StrokeMode eventHandler;

	private CursorEditText textEditor;

	private ZoomPanController zoomController;

	private SettingView settingView;

	InitializeFinishListener initializeFinishListener;
	
	/**
	 * Read by clearAll with no null check, so it must be assigned before clearAll runs with a
	 * non-null modeContext2.
	 */
	private SystemResourceMonitor resourceMonitor;
	
	/**
	 * Gates zoomTo only; panBy does not check it.
	 */
	private boolean zoomEnabled = true;

	int previousMode = 1;

	boolean flagG = false;

	boolean dropperActive = false;

	/**
	 * When true, the next applyText* call also pushes its value through the second helper and then
	 * clears the flag, so only one property is pushed per opening.
	 */
	private boolean isDropperOpen = false;

	/**
	 * backgroundColor is the last color painted by setBackgroundColor. backgroundColorDirty is set
	 * whenever an image or template replaces the background, so the same color is painted again:
	 * paint red, set an image, then red again, and the dirty flag forces the repaint even though
	 * the colors match.
	 */
	private Drawable backgroundDrawable = null;		
	private int backgroundColor = 0;
	private boolean backgroundColorDirty = false;

	/**
	 * zoomTo and panBy raise either value back to 255 when it is 0.
	 */
	private int alphaMin = 255;
	private int alphaMax = 255; 

	/**
	 * Snapshot written by saveLatestPenInfo during getObjectInfos and reapplied by
	 * setLatestPenInfo.
	 */
	PenSettingInfo penSettings;

	private boolean bindSettings = true;
	
	private static int[] alignmentOrdinals;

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
	 * Keeps a replaceable listener behind the fixed defaultHoverListener, so hoverListener can
	 * change without the default being registered again.
	 */
	static class HoverListenerHolder {
		public View.OnHoverListener hoverListener;
		// Forwards hover events to hoverListener when one is set
		public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				if (hoverListener != null) {
					return hoverListener.onHover(v, event);
				}
				// No listener set means the hover event is reported as not consumed.
				return false;
			}
		};

		public void setHoverListener(View.OnHoverListener listener) {
			this.hoverListener = listener;
		}
	}

	/**
	 * Applies the text color of the text settings.
	 */
	void applyTextColor(int color) {
		// Each applyText* method creates the text box first if needed, then pushes the value held
		// in textSettingInfo3 into the context settings.
		if (modeContext2 != null) {
			if (textEditor == null) {      // the text box has not been created yet
				initTextBox();
			}
			if (modeContext2.mSetting != null && textSettingInfo3 != null) {
				modeContext2.mSetting.setTextColor(textSettingInfo3.getTextColor()); // applying font color to context
				// The value is forwarded to the second helper only while the dropper flag is set.
				if (isDropperOpen) {
					applyTextColor2(textSettingInfo3.getTextColor());
					isDropperOpen = false;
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
		if (modeContext2 != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext2.mSetting != null && textSettingInfo3 != null) {
				modeContext2.mSetting
						.setTextSize(textSettingInfo3.getTextSize());
				if (isDropperOpen) {
					applyTextSize2(textSettingInfo3.getTextSize());
					isDropperOpen = false;
				}
			}
		}
	}

	/**
	 * Applies the font of the text settings.
	 */
	void applyTextFont(String font) {
		// Same order as applyTextColor, using the stored font.
		if (modeContext2 != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext2.mSetting != null && textSettingInfo3 != null) {
				modeContext2.mSetting.setTextFont(textSettingInfo3.getTextFont());
				if (isDropperOpen) {
					applyFontFamily(textSettingInfo3.getTextFont());
					isDropperOpen = false;
				}
			}
		}
	}

	/**
	 * Applies the alignment of the text settings.
	 */
	void applyTextAlignment(Layout.Alignment alignment) {
		// Same order as applyTextColor, using the stored alignment.
		if (modeContext2 != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext2.mSetting != null && textSettingInfo3 != null) {
				modeContext2.mSetting.setTextAlignment(textSettingInfo3
						.getTextAlignment());
				if (isDropperOpen) {
					setTextAlignment(textSettingInfo3.getTextAlignment());
					isDropperOpen = false;
				}
			}
		}
	}

	/**
	 * Passes the id straight to the context settings and does nothing without them.
	 */
	void applyBeautifyId(int id) {
		if (modeContext2 != null && modeContext2.mSetting != null) {
			modeContext2.mSetting.setBeautifyId(id);
		}

	}

	/**
	 * Requires penSettingInfo2 to exist, even though the values come only from the arguments.
	 */
	void applyStyleParams(int type, int param) {
		if (modeContext2 != null && modeContext2.mSetting != null
				&& penSettingInfo2 != null) {
			modeContext2.mSetting.setStyleParams(type, param);
		}

	}

	/**
	 * Sets both the fill style and the slant together, and only while penSettingInfo2 exists.
	 */
	void applyLineFillStyle(int LineFillStyle, int Slant) {
		if (modeContext2 != null && modeContext2.mSetting != null
				&& penSettingInfo2 != null) {
			modeContext2.mSetting.setLineFillStyle(LineFillStyle);
			modeContext2.mSetting.setSlantValue(Slant);
		}

	}

	/**
	 * Gets specifications of text.
	 */
	public TextSettingInfo getTextSettingInfo() {
		// Created lazily and bound to whatever modeContext2 holds at that moment, which may still
		// be null.
		if (textSettingInfo3 == null) {
			textSettingInfo3 = new TextSettingInfo(getContext());   
			textSettingInfo3.setModeContext(modeContext2);
		}

		return this.textSettingInfo3;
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
		if (setting == null || textSettingInfo3 == null) {
			return;
		}

		textSettingInfo3.setTextType(setting.getTextType());
		textSettingInfo3.setTextColor(setting.getTextColor());
		textSettingInfo3.setTextSize(setting.getTextSize());
		textSettingInfo3.setTextFont(setting.getTextFont());
		textSettingInfo3.setTextAlignment(setting.getTextAlignment());

		textSettingInfo3.setModeContext(modeContext2);

		// The type is applied first, then color, size, font and alignment, each through its
		// applyText* method.
		updateTextType(textSettingInfo3.getTextType());
		applyTextColor(textSettingInfo3.getTextColor());
		applyTextSize(textSettingInfo3.getTextSize());
		applyTextFont(textSettingInfo3.getTextFont());
		applyTextAlignment(textSettingInfo3.getTextAlignment());
	}

	/**
	 * Unlike getTextSettingInfo, this never creates the object and returns null instead.
	 */
	protected TextSettingInfo getTextSettingViewInfo() {
		if (textSettingInfo3 == null) {
			return null;
		}
		return this.textSettingInfo3;
	}

	/**
	 * Does the same copy as setTextSettingInfo, but also requires the context settings and then
	 * syncs the setting view so the panel matches.
	 */
	protected void setTextSettingViewInfo(TextSettingInfo setting) {
		if (setting == null)
			return;
		if (modeContext2 == null)
			return;
		if (modeContext2.mSetting == null)
			return;
		if (textSettingInfo3 == null)
			return;

		textSettingInfo3.setTextType(setting.getTextType());
		textSettingInfo3.setTextColor(setting.getTextColor());
		textSettingInfo3.setTextSize(setting.getTextSize());
		textSettingInfo3.setTextFont(setting.getTextFont());
		textSettingInfo3.setTextAlignment(setting.getTextAlignment());

		textSettingInfo3.setModeContext(modeContext2);

		updateTextType(textSettingInfo3.getTextType());
		applyTextColor(textSettingInfo3.getTextColor());
		applyTextSize(textSettingInfo3.getTextSize());
		applyTextFont(textSettingInfo3.getTextFont());
		applyTextAlignment(textSettingInfo3.getTextAlignment());

		if (settingView != null) {
			settingView.syncTextSetting(textSettingInfo3);
		}
	}

	public PenSettingInfo getPenSettingInfo() {
		// Created lazily and bound to the current modeContext2, which may be null at that time.
		if (penSettingInfo2 == null) {
			penSettingInfo2 = new PenSettingInfo(getContext());
			penSettingInfo2.setModeContext(modeContext2);
		}
		return this.penSettingInfo2;
	}

	/**
	 * Never creates the object; returns null until getPenSettingInfo has run.
	 */
	protected PenSettingInfo getPenSettingViewInfo() {
		if (penSettingInfo2 == null) {
			return null;
		}
		return this.penSettingInfo2;
	}

	/**
	 * Type, color, width and alpha are always copied. Eraser width is copied only for type 4 and
	 * beautify data only for type 7, so switching types does not overwrite the other pen's extra
	 * values.
	 */
	public void setPenSettingInfo(PenSettingInfo setting) {
		if (setting == null || penSettingInfo2 == null) {
			return;
		}

		penSettingInfo2.setPenType(setting.getPenType());
		penSettingInfo2.setPenColor(setting.getPenColor());
		penSettingInfo2.setPenWidth(setting.getPenWidth());
		penSettingInfo2.setPenAlpha(setting.getPenAlpha());

		int penType = penSettingInfo2.getPenType();
		if (penType == 4) { // eraser
			penSettingInfo2.setEraserWidth(setting.getEraserWidth());
		} else if (penType == 7) { // beautify pen
			penSettingInfo2.setBeautifyId(setting.getBeautifyId());
			penSettingInfo2.setBeautifyEffectParams(
					setting.getBeautifyLineFillStyleIndex(),
					setting.getBeautifySlantIndex());
			// Each array index is used as the style type: params {3, 5} becomes
			// setBeautifyStyleParams(0, 3) and (1, 5).
			int[] params = setting.getBeautifyStyleParams();
			for (int index = 0; index < params.length; index++) {
				penSettingInfo2.setBeautifyStyleParams(index, params[index]);
			}
		}

		penSettingInfo2.setModeContext(modeContext2);
		applyPenSettings();
	}

	/**
	 * Selects the stored pen type with setPenMode2, then applies that type's alpha, color and
	 * width. The eraser width is applied only for type 4, and the beautify id, fill style and
	 * style params only for type 7.
	 */
	private void applyPenSettings() {
		if (penSettingInfo2 != null) {
			int penType = penSettingInfo2.getPenType();
			setPenMode2(penType);

			if (penSettingInfo2.getPenType() == 4) {
				updateEraserWidth(penSettingInfo2.getEraserWidth());
			}
			updateStrokeColorFromPen(penType,
					penSettingInfo2.getPenAlpha(penType));
			updateStrokeColor(penType, penSettingInfo2.getPenColor(penType));
			updateStrokeWidth(penType, penSettingInfo2.getPenWidth(penType));
			if (penType == 7) {
				applyBeautifyId(penSettingInfo2.getBeautifyId());
				applyLineFillStyle(
						penSettingInfo2.getBeautifyLineFillStyleIndex(),
						penSettingInfo2.getBeautifySlantIndex());
				// Indexes become style types here too: {3, 5} is applied as applyStyleParams(0, 3)
				// and (1, 5).
				int[] params = penSettingInfo2.getBeautifyStyleParams();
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
		if (setting == null || penSettingInfo2 == null) {
			return;
		}

		penSettingInfo2.setPenType(setting.getPenType());
		penSettingInfo2.setPenColor(setting.getPenColor());
		penSettingInfo2.setPenWidth(setting.getPenWidth());
		penSettingInfo2.setPenAlpha(setting.getPenAlpha());

		int penType = penSettingInfo2.getPenType();
		if (penType == 4) {
			penSettingInfo2.setEraserWidth(setting.getEraserWidth());
		} else if (penType == 7) {
			penSettingInfo2.setBeautifyId(setting.getBeautifyId());
			penSettingInfo2.setBeautifyEffectParams(
					setting.getBeautifyLineFillStyleIndex(),
					setting.getBeautifySlantIndex());
			int[] params = setting.getBeautifyStyleParams();
			for (int index = 0; index < params.length; index++) {
				penSettingInfo2.setBeautifyStyleParams(index, params[index]);
			}
		}

		penSettingInfo2.setModeContext(modeContext2);
		applyPenSettings();

		if (settingView != null) {
			settingView.syncPenSetting(penSettingInfo2);
		}

		// modeContext2 is read without a null check. Only in modes 1 and 7 does type 7 switch to 7
		// and any type other than 4 switch to 1. An eraser pen and all other modes leave the mode
		// unchanged.
		if (modeContext2.getMode() == 1
				|| modeContext2.getMode() == 7) {
			if (penSettingInfo2.getPenType() == 7) {
				modeContext2.changeModeTo(7);
			} else if (penSettingInfo2.getPenType() != 4) {
				modeContext2.changeModeTo(1);
			}
		}
	}

	protected FillingSettingInfo getFillingSettingInfo() {
		// Created lazily with no context argument and bound to the current modeContext2.
		if (fillingSettingInfo == null) {
			fillingSettingInfo = new FillingSettingInfo();
			fillingSettingInfo.setModeContext(modeContext2);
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
		fillingSettingInfo.setModeContext(modeContext2);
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
		fillingSettingInfo.setModeContext(modeContext2);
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
		if (penSettingInfo2 == null || modeContext2 == null) {
			return;
		}

		StrokeSprite.Type strokeType = PenSettingInfo.toStrokeType(type);// pen type
													// conversion
		StrokeSprite.ThicknessParameter param = AbstractSettingView.toThicknessParameter(type);// pen
																// thickness
																// parameter

		if (modeContext2.getMode() == 1
				|| modeContext2.getMode() == 2
				|| modeContext2.getMode() == 7) {
			if (penSettingInfo2.getPenType() == 7) {
				modeContext2.changeModeTo(7);
			} else if (penSettingInfo2.getPenType() != 4) {
				modeContext2.changeModeTo(1);
			} else {
				modeContext2.changeModeTo(2);
			}
		}

		// The stroke color uses the pen's combined alpha color, not the plain pen color.
		if (modeContext2.mSetting != null) {
			modeContext2.mSetting.setStrokeType(strokeType);
			modeContext2.mSetting.setStrokeColor(penSettingInfo2
					.getPenAlphaColor());
			modeContext2.mSetting.setStrokeParameter(param);
		}

	}

	/**
	 * Enabling applies the current pen first if it is not already the eraser, then stores type 4
	 * and uses the eraser width. Disabling restores defaultPenBundle's type and the pen width, but
	 * only when the current type is 4.
	 */
	void setEraserEnabled(boolean enabled) {
		if (modeContext2 == null || modeContext2.mSetting == null) {
			return;
		}

		if (enabled) {
			if (penSettingInfo2 != null) {
				if (penSettingInfo2.getPenType() != 4) {
					applyPenSetting(penSettingInfo2);
				}

				if (penSettingInfo2.getPenType() != 4) {
					penSettingInfo2.setPenType(4);
					modeContext2.mSetting.setStrokeWidth(penSettingInfo2
							.getEraserWidth());
				}
			}
		} else {
			if (penSettingInfo2 != null
					&& penSettingInfo2.getPenType() == 4
					&& defaultPenBundle != null) {
				penSettingInfo2.setPenType(defaultPenBundle.getType());
				penSettingInfo2.setPenWidth(penSettingInfo2.getPenWidth());
				modeContext2.mSetting.setStrokeWidth(penSettingInfo2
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
		if (modeContext2 == null) {
			return;
		}

		// wait until the current rendering is done
		while (modeContext2.mThreadGroup.renderThread.isRendering()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				DebugLog.log("CanvasView clearAll(boolean) InterruptedException");
			}
		}

		modeContext2.mThreadGroup.renderThread.setRenderEnabled(false);

		modeContext2.getTextMode().activeText = null;
		if (isShowTextBox()) {
			textEditor.setText("");
			showTextBox(false);
			restoreTextSettingInfo();
		}

		// deselection
		for (AbstractSprite selected : modeContext2.mStage.getSprites()) {
			if (selected.isSelected()) {
				selected.deselect();
				modeContext2.mEventBusManager
						.post(modeContext2.mEventBusManager.new OnObjectSelected(
								selected.getObjectInfo(false), false));
			}
		}
		modeContext2.mEventBusManager
				.post(modeContext2.mEventBusManager.new OnObjectClearAll(!undoable));

		// The undoable path is taken only when memory is available, undo was asked for and the
		// settings support history; otherwise the plain clear runs.
		if (resourceMonitor.isMemoryAvailable() && undoable
				&& modeContext2.mSetting.mHistoricalOperationSupport) {           
			modeContext2.mStage.prepareUndoableClear();
			modeContext2.clearAll();
		} else {
			modeContext2.clear();
		}

		modeContext2.mThreadGroup.renderThread.setRenderEnabled(true);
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
		if (modeContext2 != null) {
			modeContext2.mThreadGroup.renderThread.setRenderEnabled(false);
			modeContext2.clear();
			modeContext2.mThreadGroup.renderThread.setRenderEnabled(true);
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
		if (modeContext2 == null || modeContext2.mSetting == null) {
			return false;
		}

		int width = modeContext2.mSetting.getCanvasWidth();
		int height = modeContext2.mSetting.getCanvasHeight();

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

		modeContext2.mStage.setBackgroundImages(top, middle, bottom);
		modeContext2.drawBackgroundTheme();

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
			handleOutOfMemory();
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
		if (modeContext2 != null) {
			// mSetting is read without a null check. The image flag is turned off before the
			// template layers are installed.
			modeContext2.mSetting.setUsingBackgroundImage(false);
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
		if (modeContext2 != null && !modeContext2.mSetting.isBackgroundLocked()
				&& background != null && !background.isRecycled()) {

			Bitmap changed = null;

			int width = modeContext2.mSetting.getCanvasWidth();
			int height = modeContext2.mSetting.getCanvasHeight();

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

				modeContext2.mSetting.setUsingBackgroundImage(true);
				modeContext2.mStage.setBackgroundImages(null, changed, null);
				modeContext2.drawBackgroundTheme();
			} catch (OutOfMemoryError e) {
				handleOutOfMemory();
				BitmapUtils.recycleBitmap(changed);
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
		if (modeContext2 != null && !modeContext2.mSetting.isBackgroundLocked() && (backgroundColor != color || backgroundColorDirty)) {
			try {
				// A canvas-sized ARGB_8888 bitmap filled with the color becomes the middle layer;
				// top and bottom are cleared.
				Bitmap backgroundThemeImage = Bitmap.createBitmap(modeContext2.mSetting.getCanvasWidth(), modeContext2.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);  
				backgroundThemeImage.eraseColor(color);

				applyBackgroundBitmaps(null, backgroundThemeImage, null);
				backgroundColor = color;
				backgroundColorDirty = false;

				BitmapUtils.recycleBitmap(backgroundThemeImage);
			} catch (OutOfMemoryError e) {
				handleOutOfMemory();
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

		if (modeContext2 != null && modeContext2.mStage != null && !modeContext2.mSetting.isBackgroundLocked()) {

			try {
				backgroundBitmap = Bitmap
						.createBitmap(modeContext2.mSetting.getCanvasWidth(),
								modeContext2.mSetting.getCanvasHeight(),
								Bitmap.Config.ARGB_8888);
				c = new Canvas(backgroundBitmap);
			} catch (OutOfMemoryError e) {
				handleOutOfMemory();
				backgroundBitmap = null;
			}

			Bitmap currentBackground = modeContext2.mStage.getLayerBitmap(0);

			if (c != null && currentBackground != null) {
				// The layout uses layer 0's size, not the canvas size read above.
				width = currentBackground.getWidth();
				height = currentBackground.getHeight();

				// post top image on top 
				float headerHeight = 0;
				if (modeContext2.mStage.topBackground != null) {
					int headerImageWidth = modeContext2.mStage.topBackground
							.getIntrinsicWidth();
					int headerImageHeight = modeContext2.mStage.topBackground
							.getIntrinsicHeight();
					// Each layer's height is its intrinsic height times the width ratio, rounded
					// up to one decimal. With width 800, an image 300 wide and 100 high gives
					// 800/300 = 2.667, rounded up to 2.7, so 270.
					headerHeight = (float) (Math.ceil((float) width / headerImageWidth * 10.0F) / 10.0)
							* headerImageHeight;
					modeContext2.mStage.topBackground.setBounds(0, 0, width,
							(int) headerHeight);
					modeContext2.mStage.topBackground.draw(c);
				}

				// post repeatable middle image on background
				if (modeContext2.mStage.middleBackground != null) {
					int middleImageWidth = modeContext2.mStage.middleBackground
							.getIntrinsicWidth();
					int middleImageHeight = modeContext2.mStage.middleBackground
							.getIntrinsicHeight();
					float middleImageHeightRatio = (((float) width / (float) middleImageWidth) * 10);
					float middleImageHeight2 = (float) (Math.ceil(middleImageHeightRatio) / 10.0)
							* middleImageHeight;
					int middleBgMarginTop = (int) headerHeight;

					// The zero check stops an endless loop when the scaled tile height truncates
					// to 0. Tiling stops once the top edge passes the bitmap height.
					while (middleBgMarginTop <= height
							&& (int) middleImageHeight2 != 0) {
						modeContext2.mStage.middleBackground.setBounds(0, middleBgMarginTop,
								width, (int) (middleBgMarginTop + middleImageHeight2));
						modeContext2.mStage.middleBackground.draw(c);
						// The compound assignment truncates the running float sum to an int at
						// each step, so tiles 270.6 high advance by 270, then 541.
						middleBgMarginTop += middleImageHeight2;
					}
				}

				// post bottom image on background
				if (modeContext2.mStage.bottomBackground != null) {
					int bottomImageWidth = modeContext2.mStage.bottomBackground
							.getIntrinsicWidth();
					int bottomImageHeight = modeContext2.mStage.bottomBackground
							.getIntrinsicHeight();
					float bottomImageHeight2 = (float) (Math.ceil((float) width
							/ bottomImageWidth * 10.0F) / 10.0) * bottomImageHeight;
					modeContext2.mStage.bottomBackground.setBounds(0,
							(int) (height - bottomImageHeight2), width, height);
					modeContext2.mStage.bottomBackground.draw(c);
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
		if (modeContext2 == null || modeContext2.mSetting == null) {
			return;
		}

		modeContext2.mSetting.setStrokeType(StrokeSprite.Type.Eraser);

		if (penSettingInfo2 != null) {
			modeContext2.mSetting.setStrokeWidth(penSettingInfo2
					.getEraserWidth());
		}

		modeContext2.changeModeTo(2);
		modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(2));
	}

	/**
	 * Sets to Pen mode.
	 */
	public void setPenMode() {
		if (modeContext2 == null || modeContext2.mSetting == null) {
			return;
		}

		if (penSettingInfo2 != null) {
			modeContext2.mSetting.setStrokeType(PenSettingInfo
					.toStrokeType(penSettingInfo2.getPenType()));
			modeContext2.mSetting.setStrokeWidth(penSettingInfo2.getPenWidth());
		}

		modeContext2.changeModeTo(1);

		modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(1));
	}

	/**
	 * Modes 1 and 7 are both reported as 1, modes 2 to 6 as themselves, and anything else or a
	 * missing context as -1.
	 */
	public int getMode() {
		int mode = -1;

		if (modeContext2 != null) {
			if (modeContext2.getMode() == 2) {
				mode = 2;
			} else if (modeContext2.getMode() == 1
					|| modeContext2.getMode() == 7) {
				mode = 1;
			} else if (modeContext2.getMode() == 3) {
				mode = 3;
			} else if (modeContext2.getMode() == 4) {
				mode = 4;
			} else if (modeContext2.getMode() == 5) {
				mode = 5;
			} else if (modeContext2.getMode() == 6) {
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
	 * Snapshots the pen settings first. It then collects visible sprites, plus StrokeObjects that
	 * report isHidden. modeContext2 is read without a null check, and an out-of-memory error
	 * returns the objects collected so far.
	 */
	public LinkedList<ObjectInfo> getObjectInfos() {

		saveLatestPenInfo();

		LinkedList<AbstractSprite> sprites = modeContext2.mStage.getSprites();
		LinkedList<ObjectInfo> objectList = new LinkedList<ObjectInfo>();

		try {
			for (int i = 0; i < sprites.size(); i++) {
				AbstractSprite sprite = sprites.get(i);
				if (sprite.isVisible()
						|| ((sprite instanceof StrokeObject) && ((StrokeObject) sprite)
								.isHidden())) {
					objectList.add(sprites.get(i).getObjectInfo(true));
				}
			}
		} catch (OutOfMemoryError e) {
			handleOutOfMemory();
		}

		return objectList;
	}

	public LinkedList<StrokeInfo> getStrokeInfos() {

		LinkedList<AbstractSprite> sprites = modeContext2.mStage
				.getSpritesOf(StrokeSprite.class);
		LinkedList<StrokeInfo> strokes = new LinkedList<StrokeInfo>();

		for (int i = 0; i < sprites.size(); i++) {
			// Invisible strokes are still included when isKeptWhenInvisible is true.
			if (sprites.get(i).isVisible()
					|| ((StrokeSprite) sprites.get(i)).isKeptWhenInvisible()) {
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

		LinkedList<AbstractSprite> sprites = modeContext2.mStage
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

		LinkedList<AbstractSprite> sprites = modeContext2.mStage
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

		LinkedList<AbstractSprite> sprites = modeContext2.mStage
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

}
