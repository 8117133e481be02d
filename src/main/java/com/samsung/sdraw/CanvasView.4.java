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
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.LinkedList;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
	/**
	 * The context.
	 */
	private Context context;

	/**
	 * Read once from the platform; the long-press message below is timed from the down time plus
	 * both timeouts.
	 */
	private final static int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	private final static int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
	int previousMode = 1;
	boolean longPressed = false;
	boolean dropperActive = false;
	private Rect canvasRect;
	/**
	 * Position of the last ACTION_DOWN, used to tell a drag of more than 15 pixels from a
	 * stationary press.
	 */
	private int downX, downY;

	/**
	 * Horizontal scroll bar image, loaded on first draw; the vertical one is held in
	 * activeScrollPressedDrawable.
	 */
	private Drawable activeScrollDrawable;
	private Drawable activeScrollPressedDrawable;

	private boolean dropperMode = false;
	private boolean drawable = true;
	private CursorEditText textEditor;
	private View dropperView;
	private RectF clipRect = null; // X Scroll Bar
	private RectF dirtyRect = null; // Y Scroll Bar
	private enum ResizeHandle { NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
	/**
	 * Set on ACTION_DOWN over a text box edge and cleared on ACTION_UP; while not NONE, moves
	 * resize the text editor instead of reaching the mode context.
	 */
	private ResizeHandle activeResizeHandle;
	private LongPressHandler eventHandler;
	/**
	 * Bit masks tested against the tool type or meta state of touch events: eraserMask switches to
	 * mode 2, and memoryReserve selects tablet instead of hand input when all its bits are set.
	 */
	private int eraserMask;
	private int memoryReserve;
	/**
	 * Stroke width saved before the eraser toggle forces width 40, restored on the next ACTION_UP.
	 */
	private float savedStrokeWidth;
	private boolean isTextDragging;
	private SettingView settingView;
	/**
	 * Makes the global text settings in textSettingInfo3 get copied into textSettingInfo only on
	 * the first text sprite hit.
	 */
	private boolean textSettingApplied = false;
	private int hoverHeight;
	private boolean hoverFlag = false;
	private static int[] alignmentOrdinals;
	ModeContext modeContext2;
	private TextSettingInfo textSettingInfo;
	TextSettingInfo textSettingInfo3;
	private ZoomPanController zoomController;
	OnDropperModeEnabledListener dropperModeEnabledListener;
	private boolean applyTransform = true;
	private boolean isHoverEnabled = false;
	/**
	 * True once a multi-finger gesture has changed the view, so the end of the gesture is reported
	 * only when something changed.
	 */
	private boolean isDirty = false;
	private boolean gestureEnded = false;
	private boolean isVisibleOnScreen = true;
	private boolean isHighlighted = false;
	private boolean ignoreTouch = false;
	private boolean isRotatable = false;
	/**
	 * Guards stroke splitting so it happens once per over-long stroke and re-arms only when the
	 * stroke vector size drops back to 0.
	 */
	private boolean isSelected = false;
	private boolean isMenuOpen = false;
	private boolean ignoreMultiTouch = false;
	/**
	 * Set once parent interception is disabled on down or move, so later moves do not repeat the
	 * cancel sent to the parent; cleared on ACTION_UP.
	 */
	private boolean isDropperVisible = false;
	private boolean canvasBoundaryScroll = true;
	private boolean canvasInteractive = true;
	/**
	 * Alpha used for the vertical (alphaMin) and horizontal (alphaMax) scroll bars when the zoomed
	 * canvas exceeds the view; both start fully opaque.
	 */
	private int alphaMin = 255;
	private int alphaMax = 255;
	OnCanvasMatrixChangeListener matrixChangeListener = null;

	/**
	 * Renders the stage offscreen into a caller-supplied bitmap; the canvas size is set from the
	 * bitmap before drawing so the mode context fills it exactly, and the view then stays in
	 * offscreen mode.
	 */
	protected void onDraw(final Bitmap b) {
		if(modeContext2==null || b==null)
			return;

		setCanvasSize(b.getWidth(), b.getHeight());

		changeModeTo(1);

		Canvas c = new Canvas(b);

		modeContext2.onDraw(c);

		setOffscreenMode(true);
	}

	@Override
	public void onDraw(final Canvas _c) {
		if (modeContext2 == null)
			return;
		// Skips the whole frame, scroll bars included, while the mode context reports that no
		// screen update is wanted.
		if (!modeContext2.isBUpdateScreen())
			return;

		// Switches the stage to blocking mode the first time a hardware-accelerated canvas is seen
		// while applyTransform is set.
		if (!modeContext2.mSetting.isBlockingMode() && applyTransform &&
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

		if (modeContext2 == null) {
			_c.restore();
			throw new NullPointerException();
		}

		if (modeContext2.mMode == null) {
			modeContext2.mMode = new PenMode();
		}

		// Tells the current mode whether a pinch is in progress before it draws.
		modeContext2.mMode.setAnimating(zoomController.isPinching());
		modeContext2.onDraw(_c);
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
		if(isVisibleOnScreen == false || modeContext2 == null)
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
		if (modeContext2 != null && modeContext2.mStage != null && modeContext2.mSetting != null) {
			if (modeContext2.mThreadGroup != null) {
				// wait until the drawing thread has finished its pending work
				while (modeContext2.mThreadGroup.drawThread.isBusy()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						DebugLog.log("CanvasView getBitmap(boolean) InterruptedException");
					}
				}
			}
			try {
				Bitmap temp = modeContext2.mStage.getLayerBitmap(0);
				if (temp != null) {
					bitmap = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
				}
				Canvas canvas = new Canvas(bitmap);
				if (modeContext2.mThreadGroup != null) {
					// The render thread is paused while layers are read and re-rendered, and
					// restarted after compositing.
					modeContext2.mThreadGroup.renderThread.setRunning(false);
				}

				if (bOnlyIncludeForegroud == false) {
					canvas.drawBitmap(getBackgroundImage(), 0, 0, null);
				}

				LinkedList<AbstractSprite> sprites = modeContext2.mStage.getSprites();
				ArrayList<AbstractSprite> selectedSprites = modeContext2.mStage.getSelectedSprites();
				AbstractSprite selectedSprite = null;

				if ( modeContext2.mSetting.isCompatibleMode() )
				{
					// A selected sprite is made visible and all sprites are re-rendered so the
					// selection appears in the copy; afterwards the sprites are rendered again
					// with the selected sprite passed in.
					if ( selectedSprites.size() != 0 ) {
						selectedSprite = selectedSprites.get(0);
						selectedSprite.setVisible(true);
						modeContext2.mStage.renderAllSprites( null );
					}

					// In compatible mode the output stacks layer 2 under layer 0.
					canvas.drawBitmap( modeContext2.mStage.getLayerBitmap(2), 0, 0, null );
					canvas.drawBitmap( modeContext2.mStage.getLayerBitmap(0), 0, 0, null );

					if ( selectedSprites.size() != 0 ) {
						modeContext2.mStage.renderAllSprites( selectedSprite );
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
						modeContext2.mStage.clearLayer( 0 );					
						modeContext2.mStage.drawSprites(0, sprites );
					}

					Bitmap temp2 = modeContext2.mStage.getLayerBitmap(0);
					canvas.drawBitmap( temp2, 0, 0, null );

					if ( selectedSprites.size() != 0 ) {
						modeContext2.mStage.clearLayer( 0 );
						modeContext2.mStage.drawSprites(0, sprites, selectedSprite );
					}
				}

				if (modeContext2.mThreadGroup != null) {
					modeContext2.mThreadGroup.renderThread.setRunning(true);
				}
			} catch(OutOfMemoryError ex) {
				handleOutOfMemory();
				BitmapUtils.recycleBitmap( bitmap );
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

		if (modeContext2 == null) {
			return true;
		}	
		if (modeContext2.mSetting == null) {
			return true;
		}	

		if (canvasInteractive && canvasBoundaryScroll && handleScrollbarTouch(event)) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final PointF point = new PointF(event.getX(), event.getY());
			final PointF target = modeContext2.mStage.mapToScene(point);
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
		if(dropperMode == true && drawable == true && modeContext2.getMode() != 3) {
			if(event.getPointerCount()>1 || event.getAction()==MotionEvent.ACTION_UP) {
				if(dropperView!=null)
					dropperView.invalidate();
				return dispatchTouch(event);
			} else {
				updateDropperView(event, modeContext2, canvasRect);
				return true;
			}
		}

		final int action = event.getAction();
		if(isHighlighted) {
			if (isTextDragging) {
				if (zoomController != null) {
					result = zoomController.onTouch2(this, event);
				}else{
					result = true;
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext2.getMode() != 3)) {
				longPressed = true;
				isDirty = true;
				// When a second finger lands, the mode context gets a copy of the event marked
				// ACTION_CANCEL so the stroke begun by the first finger is dropped before zooming
				// starts.
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					modeContext2.onTouchEvent(e);
					e.recycle();
				}
				result = zoomController.onTouch2(this, event);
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
						zoomController.onTouch2(this, event);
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
					result = zoomController.onTouch2(this, event);
				}else{
					result = true;
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext2.getMode() != 3 && !isRotatable)) {
				messageHandler.removeMessages(1);
				longPressed = true;
				isDirty = true;
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					if (getDrawable()) {
						modeContext2.onTouchEvent(e);
					}
					e.recycle();
				}
				result = zoomController.onTouch2(this, event);
			} else {
				// Ending a zoom gesture posts OnMatrixChangeEnd on the event bus and redraws, only
				// when isDirty was set.
				if(zoomController != null && action == MotionEvent.ACTION_UP) {
					gestureEnded = true;
					if (zoomController != null) {
						zoomController.onTouch2(this, event);
					}
					if (isDirty) {
						modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new OnMatrixChangeEnd());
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

				// Resize of the text editor: its right and bottom edges are compared against a
				// fixed coordinate with a 30-pixel band to pick the handle.
				if (modeContext2.getMode() == 4 && isEventOutsideRect(event) == false && isShowTextBox()) {
					final int r = textEditor.getRight() - 1; 
					final int b = textEditor.getBottom() - 1;
					switch (action) { 
					case MotionEvent.ACTION_DOWN:
						boolean onRight = false;
						boolean onBottom = false;
						if (-1.0f > r-30 && -1.0f < r+30) {
							onRight = true;
						}
						if (-1.0f > b-30 && -1.0f < b+30) {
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
								rect.right = (int) -1.0f - textEditor.getLeft();
							}
							if (activeResizeHandle == ResizeHandle.BOTTOM || activeResizeHandle == ResizeHandle.BOTTOM_RIGHT) {
								rect.bottom = (int) -1.0f - textEditor.getTop();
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
				if (event.getAction() == MotionEvent.ACTION_MOVE && modeContext2.getMode() != 3 &&
						(Math.abs((int)event.getX() - downX) > 15 || Math.abs((int)event.getY() - downY) > 15)) {
					longPressed = true;
				}

				// Toggle pen mode and eraser mode using Hover Pen.
				if(Build.VERSION.RELEASE.startsWith("4")){
					// The eraser bit on a pen in mode 1 or 7 switches to mode 2 with width 40 once
					// per gesture; ACTION_UP restores the saved width and always returns to mode
					// 1.
					if((modeContext2.getMode() == 1 || modeContext2.getMode() == 7) &&
							(event.getToolType(0) & eraserMask) != 0
							&& isHoverEnabled == false) {
						changeModeTo(2);
						savedStrokeWidth = modeContext2.mSetting.getStrokeWidth();
						modeContext2.mSetting.setStrokeWidth(40);
						isHoverEnabled = true;
					}

					if((event.getToolType(0) & memoryReserve) == memoryReserve) {
						modeContext2.setInputMethod(StrokeSprite.InputMethod.Tablet);
					} else {
						modeContext2.setInputMethod(StrokeSprite.InputMethod.Hand);
					}
				}
				else
				{
					if((modeContext2.getMode() == 1 || modeContext2.getMode() == 7) &&
							(event.getMetaState() & eraserMask) != 0
							&& isHoverEnabled == false) {
						changeModeTo(2);
						savedStrokeWidth = modeContext2.mSetting.getStrokeWidth();
						modeContext2.mSetting.setStrokeWidth(40);
						isHoverEnabled = true;
					}

					if((event.getMetaState() & memoryReserve) == memoryReserve) {
						modeContext2.setInputMethod(StrokeSprite.InputMethod.Tablet);
					} else {
						modeContext2.setInputMethod(StrokeSprite.InputMethod.Hand);
					}
				}

				// A down in mode 4 hit-tests text sprites only in compatible mode or while the
				// text sprite count is below the limit.
				if(modeContext2.getMode() == 4 && event.getAction() == MotionEvent.ACTION_DOWN &&
						( modeContext2.mSetting.isCompatibleMode() == true || modeContext2.mSetting.getTextSpriteLimit() > modeContext2.mStage.textSprites.size() )) {

					final PointF point = new PointF(event.getX(), event.getY());
					final PointF target = modeContext2.mStage.mapToScene(point);
					final AbstractSprite sprite = modeContext2.mStage.getHittedSprite(new Class[]{TextSprite.class}, target);

					if (sprite != null && (sprite instanceof TextSprite)) {
						final TextSprite bullet = (TextSprite) sprite;
						previousMode = modeContext2.getMode();

						// The current job is finished before selecting, so the hit text sprite is
						// selected in mode 3 and listeners are told of the mode change.
						modeContext2.onFinishJob();
						modeContext2.getSelectMode().selectSprite(modeContext2, sprite);

						modeContext2.changeModeTo(3);
						modeContext2.mEventBusManager.post(modeContext2.mEventBusManager.new ModeChangedEvent(3));

						if(textSettingApplied==false && settingView != null && textSettingInfo3!=null) {
							// push global text setting info to UI
							textSettingInfo.setTextColor(textSettingInfo3.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo3.getTextSize());
							textSettingInfo.setTextType(textSettingInfo3.getTextType());
							textSettingInfo.setTextFont(textSettingInfo3.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo3.getTextAlignment());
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
						modeContext2.onTouchEvent(event);		

						modeContext2.mSetting.setIsTextSelected(true);
					} else {
						modeContext2.onTouchEvent(event);		
					}
				} else {
					modeContext2.onTouchEvent(event);		
				}

				// For pen type 3 in mode 1 (the mode is cast to PenMode), a stroke longer than the
				// allowed vector size is split: a synthetic up at the current point commits it and
				// a synthetic down starts a new stroke there.
				if (modeContext2.getMode() == 1 && getPenSettingInfo().getPenType() == 3 && action == MotionEvent.ACTION_MOVE) {
					final int size = ((PenMode)modeContext2.mMode).getStrokeVertorSize();
					// split an overly long brush stroke by ending it and starting a new one
					if (size > modeContext2.mSetting.getMaxStrokeVectorSize() && isSelected == false) {
						isSelected = true;
						MotionEvent dummyUp = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
						modeContext2.onTouchEvent(dummyUp);
						dummyUp.recycle();
						MotionEvent dummyDown = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
						modeContext2.onTouchEvent(dummyDown);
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
					modeContext2.mSetting.setStrokeWidth(savedStrokeWidth);
					changeModeTo(1);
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
					result = zoomController.onTouch2(this, event);
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext2.getMode() != 3)) {
				longPressed = true;
				isDirty = true;
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					modeContext2.onTouchEvent(e);
					e.recycle();
				}
				result = zoomController.onTouch2(this, event);
			} else if(zoomController != null && action == MotionEvent.ACTION_UP) {
				gestureEnded = true;
				this.isDirty = false;
				if (zoomController != null) {
					zoomController.onTouch2(this, event);
				}
			}
		} else {
			if (isTextDragging) {
				if (zoomController != null) {
					result = zoomController.onTouch2(this, event);
				}
			} else if (zoomController != null &&
					(event.getPointerCount() > 1 && modeContext2.getMode() != 3 && !isRotatable)) {
				messageHandler.removeMessages(1);
				longPressed = true;
				isDirty = true;
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					final MotionEvent e = MotionEvent.obtain(event);
					e.setAction(MotionEvent.ACTION_CANCEL);
					modeContext2.onTouchEvent(e);
					e.recycle();
				}
				result = zoomController.onTouch2(this, event);
			} else {
				if(zoomController != null && action == MotionEvent.ACTION_UP) {
					gestureEnded = true;
					this.isDirty = false;
					if (zoomController != null) {
						zoomController.onTouch2(this, event);
					}
				}
			}
		}
		return result;
	}

}
