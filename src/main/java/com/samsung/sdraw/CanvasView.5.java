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
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Several methods, such as deleteSelectedObject and changeModeTo, dereference modeContext2 without
 * a null check, so the context must be set before they are called.
 */
public class CanvasView extends View implements ResourceListener, CanvasListener {
	private static int[] switchTable;

	ModeContext modeContext2;
	PenSettingInfo penSettingInfo2;
	TextSettingInfo textSettingInfo3;
	FillingSettingInfo fillingSettingInfo;
	PenSettingsStore settingProvider;

	private SettingView settingView;
	private SystemResourceMonitor.MainResource mainResource;
	private SystemResourceMonitor resourceMonitor;
	private CursorEditText textEditor;

	private Drawable backgroundDrawable;
	private Drawable iconDrawable4;
	private Drawable horizontalScrollDrawable;
	private Drawable horizontalScrollPressedDrawable;
	private Drawable horizontalScrollbar;
	private Drawable activeScrollDrawable;
	private Drawable activeScrollPressedDrawable;
	private Context context;
	private View dropperView;
	private View dropperColorView;
	
	/**
	 * Set when entering mode 4 disables zoom; any later mode change sees it, turns zoom back on
	 * once and clears it.
	 */
	private boolean isEditing = false;
	/**
	 * Ensures initTextBox runs only on the first switch to mode 4.
	 */
	private boolean attachPending = false;
	private boolean zoomEnabled = true;
	private boolean dropperMode = false;
	private boolean isDropperOpen = false;
	private boolean bindSettings = true;

	/**
	 * Pen type saved while leaving mode 1 for another mode; the switch to the eraser skips pen
	 * type 4.
	 */
	int lastPenType = 0;
	private int backgroundColor = 0;
	
	// parent of the dropper setting view
	private ViewGroup dropperParent = null;

	private float leftGlowSpeed = 0.0F;
	private float offsetTop = 0.0F;
	private float offsetRight = 0.0F;
	private float bottomGlowSpeed = 0.0F;

	private int handleSize = 10;
	private boolean textSizeSet = false;
	/**
	 * Mode to return to when selection mode 3 ends; it is recorded on entering mode 3 or when an
	 * image is inserted with selection.
	 */
	int previousMode = 1;

	boolean flagG = false;
	boolean isMoving = false;
	boolean dropperActive = false;
	/**
	 * When false, entering mode 4 forces zoom to 1.0, and leaving mode 4 recomputes zoom for the
	 * current view size.
	 */
	private boolean applyTransform = true;
	boolean fillColorMode = false;
	/**
	 * Gates setEdgeOffset; while false, edge offsets are ignored entirely.
	 */
	private boolean edgeOffsetEnabled = false;
	
	String fontDirectory = "";
	private String deleteButtonText = "Delete";
	private String closeButtonText = "Close";
	private String dropperColorLabel = "DropperView Color";

	/**
	 * Holds the same Matrix object last passed to setMatrix2.
	 */
	private Matrix scrollMatrix = new Matrix();

	InitializeFinishListener initializeFinishListener;
	OutOfMemoryListener outOfMemoryListener;
	OnObjectListener objectListener;
	OnLongPressListener longPressListener;
	OnDropperColorChangeListener dropperColorChangeListener = null;

	PointerInput inputHandler;

	private enum ResizeHandle {
		NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
	}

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

	private Drawable cornerDrawableTopLeft = null;
	private Drawable cornerDrawableTopRight = null;
	private Drawable cornerDrawableBottomLeft = null;
	private Drawable bottomGlow = null;

	private boolean isHovering = false;
	private boolean isHoverScrolling = false;
	private boolean isMultiSelect = false;
	private boolean bottomEdgeHit = false;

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
		this.modeContext2.mThreadGroup.drawThread.setRunning(false);
		// Selection mode is left first, returning to previousMode, because the stage's sprites are
		// about to be cleared.
		if (this.modeContext2.getMode() == 3) {
			this.changeModeTo(this.previousMode);
		}

		this.modeContext2.mStage.clearStage(false);
		// The base bitmap is created lazily at the canvas size from the settings, as ARGB_8888.
		if (this.modeContext2.mStage.baseBitmap == null) {
			try {
				this.modeContext2.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext2.mSetting.getCanvasWidth(), this.modeContext2.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError exceptionOOM) {
				handleOutOfMemory();
				BitmapUtil.recycle(this.modeContext2.mStage.baseBitmap);
				this.modeContext2.mStage.baseBitmap = null;
			}
		}

		// The image is drawn at 0,0 without scaling, so parts beyond the canvas size are cut off
		// at the right and bottom.
		Canvas tempCanvas = new Canvas(this.modeContext2.mStage.baseBitmap);
		tempCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
		tempCanvas = this.modeContext2.mStage.getLayerCanvas(0);
		if (tempCanvas != null) {
			tempCanvas.drawBitmap(bm, 0.0F, 0.0F, null);
		}

		this.modeContext2.mThreadGroup.drawThread.setRunning(true);
		// Listeners learn that all objects are gone, and the (false, false) history event reports
		// nothing to undo or redo.
		this.modeContext2.mEventBusManager.post(this.modeContext2.mEventBusManager.new OnObjectClearAll(true));
		this.modeContext2.mEventBusManager.post(this.modeContext2.mEventBusManager.new HistoryChangeEvent(false, false));
		this.modeContext2.invalidate();
		if (copyFlag) {
			BitmapUtil.recycle(bm);
		}
	}

	/**
	 * Returns null only when there is no context; if getBitmap(false) yields null, the result is
	 * an empty array. PNG is lossless, so the quality value 0 has no effect.
	 */
	public byte[] getData() {
		byte[] result = null;
		if (this.modeContext2 == null)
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
		if (data == null || this.modeContext2 == null) {
			return;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bm == null)
			return;

		this.modeContext2.mThreadGroup.drawThread.setRunning(false);

		this.modeContext2.mStage.clearStage(false);
		if (this.modeContext2.mStage.baseBitmap == null) {
			try {
				this.modeContext2.mStage.baseBitmap = Bitmap.createBitmap(this.modeContext2.mSetting.getCanvasWidth(), this.modeContext2.mSetting.getCanvasHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError exceptionOOM) {
				handleOutOfMemory();
				BitmapUtil.recycle(this.modeContext2.mStage.baseBitmap);
				this.modeContext2.mStage.baseBitmap = null;
			}
		}

		Canvas cm = new Canvas(this.modeContext2.mStage.baseBitmap);
		cm.drawBitmap(bm, 0.0F, 0.0F, null);
		cm = this.modeContext2.mStage.getLayerCanvas(0);
		if (cm != null) {
			cm.drawBitmap(bm, 0.0F, 0.0F, null);
		}

		this.modeContext2.mThreadGroup.drawThread.setRunning(true);
		this.modeContext2.invalidate();
		this.modeContext2.mEventBusManager.post(this.modeContext2.mEventBusManager.new HistoryChangeEvent(false, false));
	}

	/**
	 * Acts only in mode 3. It rotates the first selected BitmapSprite by -90 degrees when
	 * rotate270 is true and by +90 otherwise, then stops. An angle of 0 with rotate270 true
	 * becomes whatever rotateBy(-90) yields, and rotateSprite receives that new angle and the old
	 * 0.
	 */
	public void rotateImageSprite(boolean rotate270) {
		if (modeContext2 == null || modeContext2.getMode() != 3) {
			return;
		}

		LinkedList<AbstractSprite> sprites =  modeContext2.mStage.getSprites();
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
				modeContext2.mStage.rotateSprite(spritesCopy, sprite.angle, oldAngle, true);
				break;
			}
		}

		((SelectMode)modeContext2.mMode).refresh(modeContext2);
		modeContext2.mEventBusManager.post(
				modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
	}

	/**
	 * Deletes only the first selected sprite that is a BitmapSprite or a TextSprite and returns
	 * true right after. Selected sprites of other types are skipped. If nothing qualifies but the
	 * text box is showing, the box is hidden and emptied, and true is still returned.
	 */
	public boolean deleteSelectedObject() {
		boolean deleted = false;
		Iterator<AbstractSprite> objectIterator = modeContext2.mStage.getSprites().iterator();
		for (; objectIterator.hasNext();) {
			AbstractSprite sprite = objectIterator.next();
			if (!sprite.isSelected())
				continue;
			if (sprite instanceof BitmapSprite) {
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
				// Bounds are taken before deleteSprite so the area it covered can be re-rendered
				// and invalidated; mapFromScene turns scene coordinates into view coordinates.
				RectF rectF = sprite.computeBounds();
				modeContext2.mStage.deleteSprite(sprite, true);
				changeModeTo(previousMode);
				modeContext2.mStage.renderAllSprites(sprite, rectF);
				modeContext2.invalidate(modeContext2.mStage.mapFromScene(rectF));
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
				deleted = true;
				return deleted;
			} else {
				if (!(sprite instanceof TextSprite)) {
					continue;
				}
				// Any text editing in progress is finished before the text sprite is removed.
				modeContext2.getTextMode().onFinishJob(modeContext2);
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnObjectSelected(sprite.getObjectInfo(false), false));
				modeContext2.mStage.deleteSprite(sprite, true);
				sprite.deselect();
				showTextBox(false);
				restoreTextSettingInfo();
				if (textEditor != null) {
					textEditor.setText("");
				}
				modeContext2.onActivate(true);
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new HistoryChangeEvent(modeContext2.mStage.isUndoable(), modeContext2.mStage.isRedoable()));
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
		if (!resourceMonitor.isAvailable() || this.modeContext2 == null || this.modeContext2.mSetting.isEditLocked()) {
			return successful;
		}
		
		// Polls every millisecond until the worker thread is idle, so the stage is not changed
		// while the worker is using it.
		while (this.modeContext2.mThreadGroup.workerThread.isBusy()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException exceptionCaught) {
				DebugLog.log("CanvasView drawImageObject(ImageInfo, boolean) InterruptedException");
			}
		}

		this.modeContext2.mSetting.setEditable(false);
		
		if (imageInfo == null || imageInfo.getImg() == null || imageInfo.getImg().isRecycled() || 
				this.modeContext2 == null || modeContext2.mFactory == null) {
			return successful;
		}
			BitmapSprite imageSprite = null;
			boolean compatibleMode = true;
			// compatibleMode ends up false only when the settings are not in compatible mode and
			// the object count has reached the maximum. For example, a maximum of 10 with 10
			// objects gives false, and with 9 objects gives true.
			if (!(this.modeContext2.mSetting.isCompatibleMode()
					|| this.modeContext2.mSetting.getMaxObjectCount() > this.modeContext2.mStage.objectList.size())) {
				compatibleMode = false;
			}
			if (flag) {
				// previousMode is saved only when not already selecting, so ending the selection
				// returns to the drawing mode rather than to mode 3.
				if (this.modeContext2.getMode() != 3) {
					this.previousMode = this.modeContext2.getMode();
					this.modeContext2.onFinishJob();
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

			this.modeContext2.mSetting.setEditable(true);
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
		if (modeContext2.getMode() == 3) {
			modeContext2.getSelectMode().addToSelection(modeContext2, selectedSprite);
			return;
		}
		modeContext2.getSelectMode().startSelection(modeContext2, selectedSprite);
		modeContext2.changeModeTo(3);
		modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(3));
	}

	/**
	 * The worker is stopped and awaited before the input handler and the context are released, so
	 * the context is not disposed while a job is still running.
	 */
	protected void dispose() {
		if (modeContext2.mThreadGroup != null) {
			modeContext2.mThreadGroup.workerThread.setRunning(false);
			while (modeContext2.mThreadGroup.workerThread.isBusy()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException exceptionCaught) {
					DebugLog.log("CanvasView dispose() InterruptedException");
				}
			}
		}
		if (inputHandler != null)
			inputHandler.release();
		modeContext2.dispose();
	}

	/**
	 * Waits for the worker, then does nothing if there is no mode, if the mode is unchanged or if
	 * resources are unavailable. Every real change turns the dropper off and resets fillColorMode
	 * before the case runs.
	 */
	public void changeModeTo(int newMode) {
		while (modeContext2.mThreadGroup.workerThread.isBusy()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException exceptionCaught) {
				DebugLog.log("CanvasView changeModeTo(int) InterruptedException");
			}
		}

		if (modeContext2.mMode == null || modeContext2.getMode() == newMode || !resourceMonitor.isAvailable()) {
			return;
		}
		
		if (getDropperMode())
			setDropperMode(false);
		fillColorMode = false;
		
		switch (newMode) {
		// Pen type 7 picks context mode 7 and any other pen type picks mode 1, but the event
		// posted at the end always reports mode 1.
		case 1:
		case 7:
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			setEraserEnabled(false);
			int oldMode = modeContext2.getMode();
			if (penSettingInfo2.getPenType() == 7) {
				modeContext2.changeModeTo(7);
			} else {
				modeContext2.changeModeTo(1);
			}
			// Only a change out of mode 4 with applyTransform off restores the zoom that mode 4
			// pinned at 1.0.
			if (oldMode == 4 && !applyTransform) {
				updateZoomForSize(getWidth(), getHeight());
			}
			newMode = 1;
			break;

		case 2:
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			// The pen type is remembered before switching to the eraser, unless it is type 4.
			if (modeContext2.getMode() == 1 && penSettingInfo2 != null && penSettingInfo2.getPenType() != 4) {
				lastPenType = penSettingInfo2.getPenType();
			}
			setEraserEnabled(true);
			if (!applyTransform) {
				oldMode = modeContext2.getMode();
				modeContext2.changeModeTo(2);
				if (oldMode == 4 && !applyTransform) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext2.changeModeTo(2);
			}
			
			if (settingView != null) {
				PenHistory penHistoryInst = settingView.getPenHistory();
				// The settings view's pen history count is lowered by one, but never below zero.
				if (penHistoryInst != null && penHistoryInst.getCount() > 0) {
					penHistoryInst.setCount(penHistoryInst.getCount() - 1);
				}
			}
			
			break;
		
		case 3:
			// Selection is refused, with no event posted, only when the object count exceeds the
			// maximum outside compatible mode. A maximum of 10 allows selection with 10 objects
			// and refuses it with 11.
			if (!modeContext2.mSetting.isCompatibleMode()
					&& modeContext2.mSetting.getMaxObjectCount() < modeContext2.mStage.objectList.size()) {
				return;
			}
			
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
				applyPenSetting(penSettingInfo2);
			}
			// Recorded so that deleting the selected object or replacing the bitmap can return to
			// this mode.
			previousMode = modeContext2.getMode();
			
			oldMode = modeContext2.getMode();
			
			if (!applyTransform) {
				modeContext2.changeModeTo(3);
				if (oldMode == 4) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext2.changeModeTo(3);
			}
			break;
		
		case 4:
			if (modeContext2.mSetting.isEditLocked()) 
				return;
			
			// The text box is initialised on the first switch into mode 4 only.
			if (!attachPending) {
				initTextBox();
				attachPending = true;
			}
			
			if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
				applyPenSetting(penSettingInfo2);
			}
			
			modeContext2.changeModeTo(newMode);
			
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

		case 5:
			// This is set after the reset at the top of the method, so it stays true only while
			// mode 5 is active.
			fillColorMode = true;
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
				applyPenSetting(penSettingInfo2);
			}
			oldMode = modeContext2.getMode();
			if (!applyTransform) {
				modeContext2.changeModeTo(5);
				if (oldMode == 4 && !applyTransform) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext2.changeModeTo(5);
			}
			break;
		case 6:
			if (isEditing) {
				setZoomEnable(true);
				isEditing = false;
			}
			if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
				lastPenType = penSettingInfo2.getPenType();
			}
			if (!applyTransform) {
				oldMode = modeContext2.getMode();
				modeContext2.changeModeTo(6);
				if (oldMode == 4) {
					updateZoomForSize(getWidth(), getHeight());
				}
			} else {
				modeContext2.changeModeTo(6);
			}
			break;
		}

		// Reached for any newMode that passes the early checks, including values no case handles,
		// which post the event without changing anything else. The early returns in cases 3 and 4
		// skip this event.
		modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(newMode));
	}
	
	/**
	 * With toDraw true the switch is forced even if the mode is unchanged, and mode 1 becomes
	 * context mode 7. Unlike changeModeTo, it neither waits for the worker nor posts a
	 * ModeChangedEvent.
	 */
	private void applyModeChange(int mode, boolean toDraw) {
		if ((toDraw || (modeContext2 != null && modeContext2.mMode != null && modeContext2.getMode() != mode))) {
			if (getDropperMode()) {
				setDropperMode(false);
			}
			
			if (mode == 1) {
				setEraserEnabled(false);
				if (toDraw) {
					modeContext2.changeModeTo(7);
				} else {
					modeContext2.changeModeTo(1);
				}
			}
			else if (mode == 2) {
				if (modeContext2.getMode() == 1 && penSettingInfo2 != null && penSettingInfo2.getPenType() != 4) {
					lastPenType = penSettingInfo2.getPenType();
				}
				setEraserEnabled(true);
				modeContext2.changeModeTo(2);
			}
			else if (mode == 3) {
				if (!modeContext2.mSetting.isEditLocked()) {
					if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
						applyPenSetting(penSettingInfo2);
					}
					modeContext2.changeModeTo(3);
				}
			}
			else if (mode == 4) {
				if (!modeContext2.mSetting.isEditLocked()) {
					if (settingView != null) {
						settingView.closeView();
					}
					if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
						lastPenType = penSettingInfo2.getPenType();
					}
					modeContext2.changeModeTo(4);
				}
			}
			else if (mode == 5) {
				if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
					lastPenType = penSettingInfo2.getPenType();
				}
				modeContext2.changeModeTo(5);
			}
			else if (mode == 6) {
				if (modeContext2.getMode() == 1 && penSettingInfo2 != null) {
					lastPenType = penSettingInfo2.getPenType();
				}
				modeContext2.changeModeTo(6);
			}
		}
	}
	
	ModeContext getModeContext() {
		return modeContext2;
	}

	/**
	 * The matrix is applied to the context, announced with OnMatrixChanged and the view redrawn.
	 * The same object is kept as scrollMatrix.
	 */
	void setMatrix2(Matrix newMatrix) {
		modeContext2.setMatrix(newMatrix);
		modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnMatrixChanged(newMatrix));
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
	
	public static interface OnHistoryChangeListener {
		public void onHistoryChanged(boolean isUndoable, boolean isRedoable);
	}

	public void setOnHistoryChangeListener(OnHistoryChangeListener historyListener) {
		// The listener is kept on the context, so setOnHistoryChangeListener needs modeContext2 to
		// be set.
		modeContext2.mHistoryChangeListener = historyListener;
	}

	public boolean isUndoable() {
		return modeContext2.isUndoable();
	}

	public boolean isRedoable() {
		return modeContext2.isRedoable();
	}

	/**
	 * Requires a context, history support (or no settings) and something to undo. With active
	 * threads outside blocking mode the undo is queued on the worker, so true is returned before
	 * it is applied; otherwise it runs right away. A visible text box then gets its text settings
	 * restored.
	 */
	public boolean undo() {
		boolean success = false;
		if (modeContext2 != null &&
				(modeContext2.mSetting == null || modeContext2.mSetting.mHistoricalOperationSupport) &&
				modeContext2.isUndoable()) {
			if (modeContext2.mThreadGroup.isActive() && modeContext2.mSetting != null && !modeContext2.mSetting.isBlockingMode()) {
				modeContext2.mThreadGroup.workerThread.requestUndo();
			} else {
				modeContext2.undo();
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
		if (modeContext2 != null &&
				(modeContext2.mSetting == null || modeContext2.mSetting.mHistoricalOperationSupport) &&
				modeContext2.isRedoable()) {
			if (modeContext2.mThreadGroup.isActive() && modeContext2.mSetting != null && !modeContext2.mSetting.isBlockingMode()) {
				modeContext2.mThreadGroup.workerThread.requestRedo();
			} else {
				modeContext2.redo();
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
			addDropperSettingView2(dropperParent);
		}

		settingView.applyOrientation(isPortrait(), true);

		if (penSettingInfo2 == null) {
			penSettingInfo2 = new PenSettingInfo(getContext());
			if (penSettingInfo2 != null) {
				penSettingInfo2.attach(modeContext2);
			}
		} else {
			penSettingInfo2.attach(modeContext2);
		}

		if (textSettingInfo3 == null) {
			textSettingInfo3 = new TextSettingInfo(getContext());
			if (textSettingInfo3 != null) {
				textSettingInfo3.attach(modeContext2);
			}
		} else {
			textSettingInfo3.attach(modeContext2);
		}

		// Applies a text size chosen earlier, stored in handleSize, once the text settings exist.
		if(textSizeSet) {
			textSettingInfo3.setTextSize(handleSize);
		}

		settingView.setCanvasView(this);
		
		if (textEditor != null) {
			textEditor.setHint(settingView.getTextHint());
		}
		
		deleteButtonText = settingView.getDeleteText();

		SelectMode selectMode = modeContext2.getSelectMode();
		if (selectMode != null) {
			selectMode.setLabel(settingView.getSelectLabel());
			selectMode.setHint(settingView.getSelectHint());
			selectMode.setDescription(settingView.getSelectDescription());
		}
		// These three flags are cleared every time a setting view is attached.
		flagG = false;
		isMoving = false;
		dropperActive = false;
		
		// With bindSettings the stored pen, filling and text settings are applied. The pen type
		// selector is then synced: type 5 gives (true, false), type 7 gives (false, true), and any
		// other type gives (false, false).
		if (bindSettings) {
			settingProvider = new PenSettingsStore(settingView.getSettingStore());
			applyPenSettings2();
			applyFillingSettings();
			if (!getObjectSupportPenOnly()) {
				applyTextSettings();
			}
			
			if (settingView.settingPanel != null) {
				if (settingView.penTypeSelector != null) {
					if (penSettingInfo2.getPenType() == 5) {
						settingView.penTypeSelector.setPenTypeState(true, false);
					}
					else if (penSettingInfo2.getPenType() == 7) {
						settingView.penTypeSelector.setPenTypeState(false, true);
					}
					else {
						settingView.penTypeSelector.setPenTypeState(false, false);
					}
				}
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnPenTypeChanged(penSettingInfo2.getPenType()));
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnPenColorChanged(penSettingInfo2.getPenColor()));
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnPenWidthChanged(penSettingInfo2.getPenWidth()));
				modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnPenAlphaChanged(penSettingInfo2.getPenAlpha()));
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
	 * The width always comes from penSettingInfo2, and the call is skipped if the context, its
	 * settings or the pen settings are missing.
	 */
	void updateStrokeWidth(int p1, int p2) {
		if (modeContext2 != null && modeContext2.mSetting != null && penSettingInfo2 != null) {
			modeContext2.mSetting.setStrokeWidth(penSettingInfo2.getPenWidth());
		}
	}

	void setPenMode2(int k) {
		applyStrokeType(k);
	}

	void updateStrokeColor(int p1, int p2) {
		if (modeContext2 != null && modeContext2.mSetting != null && penSettingInfo2 != null) {
			// Uses the pen colour combined with its alpha, not the plain colour.
			modeContext2.mSetting.setStrokeColor(penSettingInfo2.getPenAlphaColor());
		}
	}

	void updateStrokeColorFromPen(int p1, int p2) {
		if (modeContext2 != null && modeContext2.mSetting != null && penSettingInfo2 != null) {
			modeContext2.mSetting.setStrokeColor(penSettingInfo2.getPenAlphaColor());
		}
	}

	/**
	 * The eraser width is applied only while mode 2 is active; in other modes the stroke width is
	 * left alone.
	 */
	void updateEraserWidth(int i) {
		if (modeContext2 != null && modeContext2.mSetting != null && penSettingInfo2 != null && (modeContext2.getMode() == 2)) {
			modeContext2.mSetting.setStrokeWidth(penSettingInfo2.getEraserWidth());
		}
	}

	/**
	 * The filling colour is read from fillingSettingInfo and skipped while that is null.
	 */
	void updateFillingColor(int i) {
		if (modeContext2 != null && modeContext2.mSetting != null && fillingSettingInfo != null) {
			modeContext2.mSetting.setFillingColor(fillingSettingInfo.getFillingColor());
		}
	}

	/**
	 * Creates the text box lazily. While the dropper is open the text style is also applied once,
	 * and the dropper flag is then cleared so later calls only update the setting.
	 */
	void updateTextType(int l) {
		if (modeContext2 != null) {
			if (textEditor == null) {
				initTextBox();
			}
			if (modeContext2.mSetting != null && textSettingInfo3 != null) {
				modeContext2.mSetting.setTextType(textSettingInfo3.getTextType());
				if (isDropperOpen) {
					applyTextStyle(textSettingInfo3.getTextType());
					isDropperOpen = false;
				}
			}
		}
	}

}
