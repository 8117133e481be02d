/*
 * Exposes a drawing canvas View whose batch object operations (draw, move, change, group, ungroup)
 * turn ObjectInfo lists into sprites through the stage held in modeContext2. Each batch call first
 * checks that getMode() is 3 and multi-select is on, and returns false or null otherwise.
 * modeContext2 is the shared state: its mSetting holds options, its mStage holds and edits
 * sprites, and its mEventBusManager posts history, mode and long-press events. A private Handler
 * reacts to delayed long-press messages by hit-testing the stage, then either selecting a sprite
 * and switching to mode 3 or posting a LongPressEvent. The nested interfaces define the callbacks
 * the canvas reports through.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import java.util.LinkedList;
import java.util.List;

/**
 * Canvas view class
 *
 */
public class CanvasView extends View implements ResourceListener, CanvasListener {

	/**
	 * Shared context that every method here dereferences for mSetting, mStage and
	 * mEventBusManager; only setSelectBoxTolerance, showSelectBox and the long-press handler check
	 * it for null first.
	 */
	ModeContext modeContext2;

	LinkedList<ObjectInfo> objectList;
	float lastTouchY;

	/**
	 * Set by the long-press handler to the mode (1, 2 or 7) that was active before it switches the
	 * context to mode 3.
	 */
	int previousMode = 1;
	/**
	 * Set true once the long-press handler has acted; while it is true the handler ignores further
	 * long-press messages.
	 */
	boolean longPressed = false;
	private boolean touchHandled = false;
	boolean initialized = false;
	
	/**
	 * updateSprites calls onFinishJob on this before applying each ObjectInfo while a text box is
	 * shown.
	 */
	private TextJobFinisher resizeHandler;
	/**
	 * The long-press handler drops its message whenever this reports that resources are
	 * unavailable.
	 */
	private SystemResourceMonitor resourceMonitor;

	InitializeFinishListener initializeFinishListener;
	
	/**
	 * Called when creation of objects to the CanvasView
	 * finished.<br/>
	 * 
	 */
	public interface InitializeFinishListener {
		/**
		 * Called when all objects are created to the CanvasView.
		 * 
		 */
		public void onFinish();
	};

	private Drawable backgroundDrawable;

	/**
	 * When false, a long press on a text sprite resets the minimum zoom and the zoom to 1 before
	 * selecting it.
	 */
	private boolean applyTransform = true;
	/**
	 * Set true by the long-press handler when it turns zoom off for text editing, so callers can
	 * tell zoom was disabled there.
	 */
	private boolean isEditing = false;
	private boolean zoomEnabled = true;
	private boolean isFocusable = true;

	/**
	 * Builds one sprite per ObjectInfo and returns true only if every sprite was created;
	 * createObjectSprite widens boundingRect to cover each item, so the final rect spans all of
	 * them and is used for the re-render when nothing is selected.
	 */
	protected boolean drawObject(LinkedList<ObjectInfo> objects, boolean bTransaction, boolean bSelectObject) {

		if (objects == null || objects.isEmpty()) {
			return false;
		}

		if (getMode() != 3  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return false;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();
		RectF boundingRect = new RectF();

		// Remembers whether blocking mode was already on, so it is switched off afterwards only if
		// this method switched it on.
		boolean isBlockingMode = modeContext2.mSetting.isBlockingMode();
		
		if (!isBlockingMode) {
			applyBlockingMode(true);
		}
		
		// Sprite updates stay off while the batch is built, so the stage is not refreshed once per
		// sprite.
		modeContext2.mSetting.setSpriteUpdateEnabled(false);
		
		for (ObjectInfo item : objects) {
			AbstractSprite sprite = createObjectSprite(item, boundingRect);
			if (sprite == null) {
				// Rolls back the sprites already created in this batch from the stage before
				// reporting failure.
				for (AbstractSprite i : sprites) {
					modeContext2.mStage.removeSprite(i);
				}
				return false;
			}
			sprites.add(sprite);
			// Ties each new sprite to the ID of its ObjectInfo, so later ID lookups on the stage
			// can find it.
			sprite.mObjectID = item.getID();
		}
		modeContext2.mSetting.setSpriteUpdateEnabled(true);
		
		if (!isBlockingMode)
			applyBlockingMode(false);

		// Only with bTransaction are the sprites handed to addSprites on the current layer as one
		// group.
		if (bTransaction) {
			modeContext2.mStage.addSprites(sprites, modeContext2.mStage.getCurrentLayer());
		}
		if (bSelectObject) {
			// prepareSelectMode may return null, in which case no sprite is selected; hidden or
			// already selected sprites are skipped.
			SelectMode mode = prepareSelectMode(true, false);
			for (AbstractSprite sprite : sprites) {
				if (sprite.isVisible() && !sprite.isSelected() && mode != null) {
					mode.addSelection(modeContext2, sprite);
				}
			}
			modeContext2.mStage.relocateFrontAndBackSprites();

		} else {
			modeContext2.mStage.renderAllSprites(null, boundingRect);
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

		if (getMode() != 3  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return false;
		}
		
		if (nx == 0 && ny == 0) {
			return true;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();

		// findSprites must resolve every ObjectInfo; if it fails nothing has been moved yet.
		if (!modeContext2.mStage.findSprites(objects, sprites)) {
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
			modeContext2.mStage.moveSprite(sprites,
					targetP, referenceP,
					modeContext2.mStage.getCurrentLayer());
		else {
			for (AbstractSprite sprite : sprites) {
				LinkedList<AbstractSprite> tempSprites = new LinkedList<AbstractSprite>();
				tempSprites.add(sprite);
				modeContext2.mStage.moveSprite(tempSprites,
						targetP, referenceP,
						modeContext2.mStage.getCurrentLayer());
			}
		}
		modeContext2.mStage.relocateFrontAndBackSprites();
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

		if (getMode() != 3  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return false;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();
		if (!modeContext2.mStage.findSprites(objectInfos, sprites)) {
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
		modeContext2.mStage.relocateFrontAndBackSprites();
		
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
				resizeHandler.onFinishJob(modeContext2);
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
			sprites.add(modeContext2.mStage.findSprite(objectInfo.getID()));
		}
	
		if (modified) {
			modeContext2.mStage.modifySprites(sprites, objectInfos);
			modeContext2.mEventBusManager.post( modeContext2.mEventBusManager.new HistoryChangeEvent(
					modeContext2.mStage.isUndoable(),
					modeContext2.mStage.isRedoable()) );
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

		if (getMode() != 3  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return null;
		}

		LinkedList<AbstractSprite> sprites = new LinkedList<AbstractSprite>();

		if (modeContext2.mStage.findSprites(objects, sprites)) {

			GroupSprite groupSprite = modeContext2.mStage.groupSprites(
					sprites, modeContext2.mStage.getCurrentLayer());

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
	
		if (getMode() != 3  || !getMultiSelectMode()) {
			DebugLog.print("multiObjectAPI", "This is not multiselection mode");
			return null;
		}
			
		GroupSprite groupSprite = (GroupSprite) modeContext2.mStage.findSprite(objectInfo.getID());
		if (groupSprite == null) {
			return null;
		}
		List<AbstractSprite> sprites = modeContext2.mStage.ungroupSprite(groupSprite,
				true, bSelectObject);
		modeContext2.mStage.relocateFrontAndBackSprites();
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

	private boolean canvasBoundaryScroll = true;
	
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

	/**
	 * Only stored here; defaults to 1.
	 */
	private float pendingZoom =1;
	void setZoomFactor(float level) {
		pendingZoom = level;
	}
	
	private boolean isTextTouched = false;
	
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
		if (modeContext2 == null || modeContext2.mSetting == null) {
			return false;
		}
		
		modeContext2.mSetting.setSelectBoxTolerance(tolerance);

		return true;
	}
	
	private boolean isEnabled = true;	

	/**
	 * Feeds the select mode the sprite's top, horizontal centre and bottom; for bounds left 0, top
	 * 10, right 100, bottom 50 it passes 10, 50 and 50. Bitmap sprites supply their own style as
	 * selectableType, otherwise 2 is used, and rotation is enabled only for text sprites and text
	 * groups.
	 */
	private void showSelectBox(AbstractSprite abstractSprite) {
		if (abstractSprite == null || modeContext2 == null) {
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
		
		modeContext2.getSelectMode().updateSelectBox(modeContext2, top, cx, bottom, selectableType, rotationEnable);
	}

	private boolean bindSettings = true;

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
				if (modeContext2 != null && (!longPressed) && resourceMonitor.isResourceAvailable()) {

					// Rebuilds a down event at the position stored in the message bundle, so the
					// stage and mode context can be fed a touch at the pressed point; it is
					// recycled at the end of this branch.
					Bundle b = msg.getData();
					MotionEvent event = MotionEvent.obtain(0, 0,
							MotionEvent.ACTION_DOWN, b.getFloat("pos_x"),
							b.getFloat("pos_y"), 0);

					// In modes 1, 2 and 7 the press is hit-tested against the stage; in any other
					// mode it only becomes a LongPressEvent.
					if (modeContext2.getMode() == 1
							|| modeContext2.getMode() == 2
							|| modeContext2.getMode() == 7) {
						previousMode = modeContext2.getMode();
						AbstractSprite abstractSprite = null;
						// Hit testing runs only in compatible mode or while the stage holds fewer
						// sprites than the limit; the hit area uses 10 for tablet stroke input and
						// 12 otherwise, and is mapped to scene coordinates first.
						if (modeContext2.mSetting.isCompatibleMode() || modeContext2.mSetting.getSpriteLimit() > modeContext2.mStage.spriteList.size()) {
					        RectF hitRect = modeContext2.mStage.createHitTestArea(event.getX(),event.getY(), modeContext2.mSetting.getStrokeInput() == StrokeSprite.InputMethod.Tablet ? 10
					        		: 12);
					    	abstractSprite = modeContext2.mStage.getHittedSprite(modeContext2.mStage.mapToScene(hitRect));
						}
				        
						if ( abstractSprite != null) {
							// When long-click selection is turned off for text or for base
							// objects, the handler stops here without selecting the sprite.
							if ((abstractSprite instanceof TextSprite && !modeContext2.mSetting.getTextLongClickSelectOption())
									|| (abstractSprite instanceof BaseObjectSprite && !modeContext2.mSetting.getStrokeLongClickSelectOption()) )
								break;
								
							// Selects the sprite and drops any stroke in progress before changing
							// mode, then replays the down event to mode 3 and announces the mode
							// change.
							modeContext2.getSelectMode().selectSprite(modeContext2, abstractSprite);
							modeContext2.removeCurrentStrokeSpriteForce();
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
								
								modeContext2.mSetting.setIsTextSelected(true);
							}
							longPressed = true;
							setEraserEnabled(false);
							modeContext2.changeModeTo(3);
							modeContext2.onTouchEvent(event);
							modeContext2.mEventBusManager.post( modeContext2.mEventBusManager.new ModeChangedEvent( 3 ) );
						} else {
							// With no sprite hit, a LongPressEvent is posted only if the view is
							// focusable, and the current stroke is removed only while isEnabled is
							// true.
							if (isFocusable) {
								modeContext2.mEventBusManager.post( modeContext2.mEventBusManager.new LongPressEvent(event.getX(),event.getY()) );
								longPressed = true;
							}
							if (isEnabled)
							modeContext2.removeCurrentStrokeSpriteForce();
							modeContext2.invalidate();
						}
					} else {
						if (isFocusable) {
							// Hides the input method when a text box is shown, before the
							// long-press event is posted.
							if (isShowTextBox()) {
								hideImm();
							}
							modeContext2.mEventBusManager.post( modeContext2.mEventBusManager.new LongPressEvent(event.getX(),event.getY()) );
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
	 * Called when an object is changed.<br/>
	 * 
	 */
	public interface OnObjectListener {
		/**
		 * Called when an object is inserted
		 *
		 * @param object The new object
		 * @param undoable Indicates undo status.(Able/Disable)
		 * @param redoable Indicates redo status.(Able/Disable)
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
		 */
		public void onObjectDeleted(ObjectInfo object, boolean undoable, boolean redoable, boolean bySystem);
		/**
		 * Called when an object is changed
		 *
		 * @param object The changed object
		 * @param undoable Indicates undo status.(Able/Disable)
		 * @param redoable Indicates redo status.(Able/Disable)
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
		 */
		public boolean onStrokeInserting(StrokeInfo object);
		/**
		 * Called when an object is selected
		 *
		 * @param object The selected object
		 * @param bySystem if true : called by system
		 */
		public void onObjectSelected(ObjectInfo object, boolean bySystem);
		/**
		 * Called when objects are cleared 
		 * 
		 * @param bySystem if true : called by system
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
	 */
	public interface OnSettingViewShowListener {
		public void onFillingSettingViewShow(boolean isShow);

		public void onEraserSettingViewShow(boolean isShow);

		public void onPenSettingViewShow(boolean isShow);

		public void onTextSettingViewShow(boolean isShow);

	};

	/**
	 * Called when user selects the another color with DropperMode.
	 * 
	 */
	public interface OnDropperColorChangeListener {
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
	 * Returned by getScrollEdgeOnHover.
	 */
	private boolean hoverScrollEdgeEnabled = true;
    
	/**
    * Enumeration for describing types of selected objects
 	 *
 	 */
    public enum ObjectType {
    	/**
    	 * Indicates no selected object
    	 */
    	None,
    	/**
    	 * Indicates selected stroke object
    	 */
    	Stroke,
    	/**
    	 * Indicates selected image object
    	 */
    	Image,
    	/**
    	 * Indicates selected text object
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
     */
	public interface OnInitializeFinishListener {
	
		/**
    	 * Called when initialization of SDraw canvas view is finished.
    	 * 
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

    /**
     * Wraps a swappable hover listener: defaultHoverListener reads hoverListener on every event,
     * so calling setHoverListener after the default is installed still takes effect.
     */
    static class HoverListenerHolder {
		
		public View.OnHoverListener hoverListener;
		public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {

			@Override
			public boolean onHover(View v, MotionEvent event) {
				// Returns false, meaning the hover event is not consumed, when no listener is set.
				return hoverListener != null ? hoverListener.onHover(v, event) : false;
			}
		};
		
		public void setHoverListener(View.OnHoverListener listener) {
			hoverListener=listener;
		}
	}

}
