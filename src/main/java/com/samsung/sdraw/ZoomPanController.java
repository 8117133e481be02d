/*
 * Tracks the pan and zoom of a canvas rectangle (viewBounds) shown inside a container as two
 * matrices: baseMatrix and userMatrix, which gestures change, composed by getDisplayMatrix into
 * one shared tempMatrix. Touches go through onTouch to touchListen unless forwarded to another
 * view. One finger pans; two fingers pan or pinch-zoom depending on how their spacing and midpoint
 * move; a double tap animates to scale 1 or 3. With the scale-gesture setting on, the
 * ScaleGestureDetector callback zooms instead. Changes pass through clampMatrix and
 * translateClamped, which centre small content or keep its edges against the container, then post
 * scale and invalidate events on the mode context's event bus. setContext must be called before
 * zoomTo, scrollBy or clampTranslation, which call context.invalidate without a null check.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

class ZoomPanController implements ScaleGestureDetector.OnScaleGestureListener
{
   private ScaleGestureDetector scaledetector;
   private Context mContext;
   
   
   /**
    * First factor of the display matrix; getDisplayMatrix applies userMatrix after it.
    */
   protected Matrix baseMatrix = new Matrix();
	
   /**
    * Holds every zoom and pan; getScale reads only its x scale.
    */
   protected Matrix userMatrix = new Matrix();
	
   /**
    * Reused by every getDisplayMatrix call, so the matrix returned changes on the next call;
    * getTranslateX and getTranslateY read it as of that last call.
    */
   private final Matrix tempMatrix = new Matrix();
   
   /**
    * Scratch array overwritten by each getMatrixScaleX or getMatrixValue call.
    */
   private final float[] matrixValues = new float[9];

   
   /**
    * Size from the last onLayout; -1 before any layout.
    */
   private int viewWidth = -1;
   private int viewHeight = -1;
	

   
   private Rect viewBounds;
	
   /**
    * Area the content is kept within; onLayout sets it to the view size unless isBoundingTaken.
    */
   private Rect containerBounds;
   
   /**
    * Upper zoom limit, replaced on each onLayout by computeMinScale.
    */
   private float maxScale = 50.0F;
	
	/**
	 * Multiplier in computeMinScale; setMaxZoom sets it together with maxScale.
	 */
	private float fitScale = 50.0F;
   
   private Handler handler = new Handler();
   
   /**
    * Sum of horizontal drag moves; set to 0 when horizontal scrolling is off or a second finger
    * goes down.
    */
   private float scrollOffset = 0.0F;

   private boolean dirty = false;
   private boolean pinching = false;
   
   private boolean isBoundingTaken = false;
   /**
    * When false, translateClamped applies moves without any clamping.
    */
   private boolean isFittingOnDisplay = true;
   private boolean isScaling = true;
   private boolean isTranslating = true;
   
   OnTranslateListener translate = null;
   OnAnimationEndListener animationEnd = null;
   
   private Runnable updateLayoutRunnable = null;
   private boolean canScrollHor = true;
   private boolean canScrollVer = true;
   private boolean activePointer = false;
   /**
    * Set by two-finger moves so the next one-finger move first resyncs lastTouch; without it,
    * lifting one finger would jump by the distance from the old midpoint to the remaining finger.
    */
   boolean disableZoomOnce = false;
   
	
	private float minScale = 1.0F;

	private boolean initialized = false;

	
	boolean forwardTouch = false;
	View forwardedView = null;
	/**
	 * Chooses, in translateClamped, whether content smaller than the container is centred or
	 * placed at translation 0.
	 */
	private boolean clampToBounds = true;


	
	View.OnTouchListener touchListen = new View.OnTouchListener() {

		// -1: no gesture, 0: two-finger pan, 1: pinch zoom
		private int pinchState = -1;
		
		private android.graphics.PointF dragDelta = new android.graphics.PointF();
		// Last one-finger position or two-finger midpoint, both from truncated coordinates; moves
		// are measured from it.
		private android.graphics.PointF lastTouch = new android.graphics.PointF();

		// Scratch rectangle that updateScrollable fills with the mapped canvas bounds.
		private RectF viewRect = new RectF();
		
		
		
		private android.graphics.PointF currentMidPoint = new android.graphics.PointF();
		private android.graphics.PointF lastMidPoint = new android.graphics.PointF();
		private float lastSpacing = 0.0f;

		
		private android.view.GestureDetector.OnGestureListener doubleTapListener = new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoomed in past 1 goes back to 1; otherwise zooms to 3 about the tap point.
				if(ZoomPanController.this.getScale() > 1) {
					ZoomPanController.this.zoomAtPoint(1, e.getX(), e.getY());
				} else {
					ZoomPanController.this.zoomAtPoint(3, e.getX(), e.getY());
				}
				return true;
			}
		};
		// Built on the first touch: this initializer runs before the constructor sets mContext.
		private GestureDetector gestureDetector;
		
		@Override
		public boolean onTouch(View v, MotionEvent evt) {

			
			if(isSettingEnabled()) {
				// The detector sees every event when the setting is on; the manual handling below
				// runs as well.
				scaledetector.onTouchEvent(evt);
			}
			if (1 == evt.getPointerCount())
			{
				if (gestureDetector == null) {
					gestureDetector = new GestureDetector(mContext, doubleTapListener);
				}
				gestureDetector.onTouchEvent(evt);
				switch (evt.getAction())
				{
				case MotionEvent.ACTION_UP :
					// After a two-finger pan scrollability is recomputed; after a pinch that ended
					// below minScale the scale snaps back to it about the top centre.
					if (0 == pinchState && activePointer)
					{
						updateScrollable(viewRect);
					}
					else if (1 == pinchState && getScale() < minScale)
					{
						setScaleCentered(minScale);
					}
					activePointer = false;
					pinchState = -1;
					break;
				case MotionEvent.ACTION_DOWN :
					dragDelta.set(0, 0);
					lastTouch.set(evt.getX(), evt.getY());
					
					// No dirty flag while a zoom animation runs.
					if(!isPinching()) {
						setDirty(true);
					}
					break;
				case MotionEvent.ACTION_MOVE :
					
					if (disableZoomOnce)
					{
						lastTouch.x = evt.getX(0);
						lastTouch.y = evt.getY(0);
						disableZoomOnce = false;
					}
					
					float mvx = ((int) evt.getX(0) - lastTouch.x);
					float mvy = ((int) evt.getY(0) - lastTouch.y);
					
					setDirty(true);
					lastTouch.set(((int) evt.getX(0)), ((int) evt.getY(0)));
					
					
					updateScrollable(viewRect);
					// Both branches scroll by the whole move; they differ only in keeping or
					// zeroing scrollOffset.
					if (ZoomPanController.this.canScrollVertically())
					{
						dragDelta.y += mvy;
					}
					if (ZoomPanController.this.canScrollHorizontally())
					{
						dragDelta.x += mvx;	
						ZoomPanController.this.addScrollOffset(mvx);
						ZoomPanController.this.scrollBy(mvx, mvy);
						ZoomPanController.this.notifyInvalidate();
					} else {
						ZoomPanController.this.setScrollOffset(0.0f);
						ZoomPanController.this.scrollBy(mvx, mvy);
						ZoomPanController.this.notifyInvalidate();
					}
					break;
				default :
					activePointer = false;
					break;
				}
			}
			else if (2 == evt.getPointerCount())
			{
				if ((evt.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					// Baselines for spacing, midpoint and touch point, so the first two-finger
					// move starts from zero change.
					activePointer = true;
					midPoint(lastMidPoint, evt);
					lastSpacing = spacing(evt);
					lastTouch.set(((int) evt.getX(0) + (int) evt.getX(1)) / 2f,
							((int) evt.getY(0) + (int) evt.getY(1)) / 2f);
					
					dragDelta.set(0, 0);
					if (0 != ZoomPanController.this.getScrollOffset())
					{
						ZoomPanController.this.setScrollOffset(0.0f);
					}
				}
				else if (evt.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Matching on the whole action works because ACTION_MOVE carries no pointer
					// index.
					disableZoomOnce = true;
					float newSpacing = spacing(evt);
					float spacingChange = newSpacing - lastSpacing;

					midPoint(currentMidPoint, evt);
					float dx = Math.abs(lastMidPoint.x - currentMidPoint.x);
					float dy = Math.abs(lastMidPoint.y - currentMidPoint.y);

					// Copies the values, so the next move compares against this midpoint.
					lastMidPoint.set(currentMidPoint);

					float midMoveDifference = Math.abs(dx - dy);
					float absSpacingChange = Math.abs(spacingChange);
					// Threshold of 20 px, e.g. spacing change 30 with midpoint difference 5 is a
					// pinch, spacing change 10 is a pan, and spacing change 30 with midpoint
					// difference 25 leaves the state as it was.
					if ((absSpacingChange > 20) && (midMoveDifference <= 20)) {
						pinchState = 1;
					} else if (absSpacingChange <= 20) {
						pinchState = 0;
					}
					
					setDirty(false);
					// Ratio of new to previous spacing, e.g. 300/250 scales by 1.2; lastSpacing is 0
					// only if both fingers touched down on the same spot.
					float scale = (newSpacing / lastSpacing);
					lastSpacing = newSpacing;
					// Manual pinch zoom only when the detector is off, so a pinch is not scaled
					// twice.
					if (pinchState == 1 && !isSettingEnabled())
					{
						zoomTo(getScale() * scale, currentMidPoint.x, currentMidPoint.y);	
					}
					
					// Pan delta is the move of the truncated midpoint since the last event.
					float mvx = 
							((int) evt.getX(0) + (int) evt.getX(1)) / 2f - lastTouch.x;
					float mvy = 
							((int) evt.getY(0) + (int) evt.getY(1)) / 2f - lastTouch.y;
					
					setDirty(true);
					lastTouch.set(((int) evt.getX(0) + (int) evt.getX(1)) / 2f, 
							((int) evt.getY(0) + (int) evt.getY(1)) / 2f);
					updateScrollable(viewRect);
					if (ZoomPanController.this.canScrollVertically())
					{
						dragDelta.y += mvy;
					}
					if (ZoomPanController.this.canScrollHorizontally())
					{
						dragDelta.x += mvx;	
						ZoomPanController.this.addScrollOffset(mvx);
						ZoomPanController.this.scrollBy(mvx, mvy);
						ZoomPanController.this.notifyInvalidate();
					} else {
						ZoomPanController.this.setScrollOffset(0.0f);
						ZoomPanController.this.scrollBy(mvx, mvy);
						ZoomPanController.this.notifyInvalidate();
					}
					
					
				}
				else if (evt.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// Cancel ends the gesture the same way as lifting the last finger, but the
					// snap to minScale uses the window's centre.
					if (0 == pinchState && activePointer)
					{
						updateScrollable(viewRect);
					}
					else if (1 == pinchState && !isSettingEnabled())
					{
						if (getScale() < minScale)
						{
							setScaleCentered(minScale);
						}
					}
					activePointer = false;
					pinchState = -1;
				}
				else
				{
					// Any other two-pointer action, such as a finger going up, only clears
					// activePointer.
					activePointer = false;
				}
			}
			return true;
		}
		
		// Straight-line distance between the first two pointers.
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		private void midPoint(android.graphics.PointF point, MotionEvent event) {
			float x = (event.getX(0) + event.getX(1)) / 2;
			float y = (event.getY(0) + event.getY(1)) / 2;
			point.set(x, y);
		}



	};
	
	public ZoomPanController(Context context, Rect viewbounds,
			Rect containerbounds) {
		// The rectangles are kept as passed; onLayout writes into containerBounds with set,
		// changing the caller's Rect.
		scaledetector = new ScaleGestureDetector(context, this);
		this.mContext = context;
		this.viewBounds = viewbounds;
		this.containerBounds = containerbounds;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setPinching(boolean pinching) {
		this.pinching = pinching;
	}
	
	public boolean isPinching() {
		return pinching;
	}
	
	public void addScrollOffset(float f) {
		scrollOffset += f;
	}
	
	public void setScrollOffset(float off) {
		scrollOffset = off;
	}
	public float getScrollOffset() {
		return scrollOffset;
	}
	
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		viewWidth = right - left;
		viewHeight = bottom - top;

		if (updateLayoutRunnable != null)
		{
			// Cleared before running, so a runnable that schedules another keeps it for the next
			// layout.
			Runnable run = updateLayoutRunnable;
			updateLayoutRunnable = null;
			run.run();
		}
		
		if (!isBoundingTaken) {
			containerBounds.set(0, 0, viewWidth, viewHeight);
		}

		if (!initialized) {
			resetMatrix(baseMatrix);
			notifyMatrixChanged(getDisplayMatrix());
		}
		// For example a 1080x1920 view over a 540x960 canvas rectangle with fitScale 50 gives
		// max(2, 2) * 50 = 100.
		maxScale = computeMinScale();
		
		clampMatrix(true, true);
		
		
		
	}

	
	/**
	 * Works out a move that centres the mapped content inside the visible extent (the smaller of
	 * view and container) when it is smaller, or else closes a gap at its top or left first and
	 * then at its bottom or right. For example vh 1000, mapped height 600, canvas height 800 and
	 * top 50 give moveY 200 - 100 - 50 = 50. The listener gets the move as computed here, which
	 * translateClamped may change before applying it.
	 */
	protected void clampMatrix(boolean horizontal, boolean vertical) {
		float moveX = 0, moveY = 0;
		
		int vw = 
				Math.min(viewBounds.width(), containerBounds.width());
		int vh = 
				Math.min(viewBounds.height(), containerBounds.height());

		
		// Zero width means no canvas rectangle yet, so nothing moves and no event is posted.
		if(viewBounds.width() != 0) {
			Matrix m = getDisplayMatrix();
			RectF viewrect = new RectF(viewBounds);
			m.mapRect(viewrect);
			
			float viewRectH = (float) viewrect.height();
			float viewRectW = (float) viewrect.width();
			
			if(vertical) {
				if (viewRectH < vh) {
					moveY = (vh - viewRectH) / 2 - 
							(vh - viewBounds.height()) / 2f - viewrect.top;
				} else if (viewrect.top > 0) {
					moveY = -viewrect.top;
				} else if (viewrect.bottom < vh) {
					moveY = vh - viewrect.bottom;
				}
			}

			if (horizontal)
			{
				if (viewRectW < vw) {
					moveX = 
							(vw - viewRectW) / 2 - 
							(vw - viewBounds.width()) / 2f - viewrect.left;

				} else if (viewrect.left > 0) {
					moveX = -viewrect.left;
				} else if (viewrect.right < vw) {
					moveX = vw - viewrect.right;
				}
			}
			
			
			translateClamped(moveX, moveY);
			notifyMatrixChanged(getDisplayMatrix());
			
			if(translate != null) {
				translate.onTranslate(moveX, moveY);
			}
		}
	}

	public boolean canScrollHorizontally() {
		return canScrollHor;
	}
	
	public boolean canScrollVertically() {
		return canScrollVer;
	}
	
	/**
	 * Fills viewRect with the mapped canvas bounds and allows scrolling on an axis unless the
	 * content is larger than the container and extends past both of its sides. For example content
	 * 2000 wide with left -100 and right 1900 in a container 0 to 1000 wide blocks horizontal
	 * scrolling, while left 0 allows it.
	 */
	public void updateScrollable(RectF viewRect) {
		int src = 0;
		int sch = 0;
		// Without a canvas rectangle both axes stay scrollable.
		if (viewBounds.width() == 0)
		{
			canScrollHor = true;
			canScrollVer = true;
			return;
		}
		else
		{
			Matrix m = getDisplayMatrix();
			viewRect.set(viewBounds);
			m.mapRect(viewRect);
			
			src = (int) (viewRect.right - viewRect.left);
			sch = (int) (viewRect.bottom - viewRect.top);			
			
		}

		int wcs = containerBounds.width();
		int hcs = containerBounds.height();

		if (src <= wcs || src > wcs
				&& (viewRect.left >= containerBounds.left || viewRect.right <= containerBounds.right))
		{
			canScrollHor = true;
		} else {
			canScrollHor = false;
		}
		
		if (sch <= hcs || sch > hcs
				&& (viewRect.top >= containerBounds.top || viewRect.bottom <= containerBounds.bottom))
		{
			canScrollVer = true;
		} else {
			canScrollVer = false;
		}
        		
	}

	public float getMatrixScaleX(Matrix matrix) {
		matrix.getValues(matrixValues);
		// Index 0 is the x scale; with no rotation or skew it is the zoom factor.
		return matrixValues[0];

	}

	public float getMatrixValue(Matrix matrix, 
			int index) {
		matrix.getValues(matrixValues);
		return matrixValues[index];
		
	}
	
	public float getScale() {
		return getMatrixScaleX(this.userMatrix);
	}

	float getTranslateX() {
		// Reads tempMatrix, so it reflects the last getDisplayMatrix call, not userMatrix alone.
		return getMatrixValue(this.tempMatrix, 
				Matrix.MTRANS_X);
	}

	float getTranslateY() {
		return getMatrixValue(this.tempMatrix, 
				Matrix.MTRANS_Y);
	}
	
	private void resetMatrix(Matrix m) {
		m.reset();
		// Refreshes tempMatrix so translations read after the reset match it.
		getDisplayMatrix();
	}
	
	public Matrix getDisplayMatrix() {
		
		this.tempMatrix.set(this.baseMatrix);
		// postConcat applies userMatrix after baseMatrix.
		this.tempMatrix.postConcat(this.userMatrix);
	
		return this.tempMatrix;
	}

	public float computeMinScale() {
		if (viewBounds.width() == 0)
		{
			return 1.0f;
		}
		// The larger of the view-to-canvas ratios on both axes, times fitScale.
		return Math.max((float) this.viewWidth / viewBounds.width(),
				(float) this.viewHeight / viewBounds.height()) * fitScale;
	}

	/**
	 * Takes an absolute scale, clamps it to [minScale, maxScale] and turns it into a factor on the
	 * current scale, e.g. from 2 to 3 posts a 1.5 scale about the centre, then re-clamps the
	 * position.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if(!isScaling) {
			return;
		}
		
		float oldScale = this.getScale();
		if (scale > maxScale)
		{
			scale = maxScale;
		}
		
		if (scale < minScale)
		{
			scale = minScale;
		}
		
		scale /= oldScale;
		this.userMatrix.postScale(scale, scale, centerX, centerY);
		notifyMatrixChanged(getDisplayMatrix());
		
		clampMatrix(true, true);
		
		context.invalidate();
		
		
	}

	public void animateZoom(float scale, float centerX, float centerY, final float duration) {
		// The change runs 60% in a fast phase over the given duration and 40% in a 150 ms tail.
		// For example 1 to 3 over 200 ms moves 0.006 per ms to reach 2.2 at 200 ms, then about
		// 0.0053 per ms to reach 3 at 350 ms.
		final float totalDuration = duration + 150;
		final float speedfactorH = 0.6f;
		final float speedfactorL = 0.4f;
		final float deltaSpeedH = 
				speedfactorH * (scale - getScale()) / duration;
		final float deltaSpeedL = 
				speedfactorL * (scale - getScale()) / 150;
		
		final float startScale = getScale();
		final float targetScale = scale;
		final long startTime = System.currentTimeMillis();
		final float focusX = centerX;
		final float focusY = centerY;
		
		final boolean zoomin = startScale < targetScale;

		
		// Pinching stays true for the whole animation, so ACTION_DOWN does not set dirty
		// meanwhile.
		setPinching(true);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				long currTime = System.currentTimeMillis();
				float elapsed = (currTime - startTime);
				// Capped so the last frame lands exactly on the end of the tail.
				elapsed = Math.min(totalDuration, elapsed);
				
				
				float nowScale = 0;
				
				setPinching(true);
					
				// fast phase over the given duration, then a slower 150 ms tail
				if(elapsed <= duration) {
					nowScale = startScale + deltaSpeedH * elapsed;
				} else if(elapsed <= totalDuration){
					nowScale = startScale + deltaSpeedH * duration
								 + deltaSpeedL * (elapsed - duration);
				}
				
				// Guards against overshooting the target in either direction.
				if((zoomin && nowScale > targetScale) || (!zoomin && nowScale < targetScale)) {
					nowScale = targetScale;
				}
				
				
				zoomTo(nowScale, focusX, focusY);
				
				if (elapsed < totalDuration) {
					// Each frame reposts itself on the handler until the total duration has
					// passed, then reports the end.
					handler.post(this);
				} else {
					setPinching(false);
					
					if(animationEnd != null) {
						animationEnd.onEnd();
					}
				}
			}
		});
	}

	public void setScaleCentered(float scale) {
		if(!isScaling) {
			return;
		}
		
		if (scale < minScale)
		{
			scale = minScale;
		}
		if (containerBounds != null && containerBounds.width()>0)
		{
			// Zoom focus is the container's horizontal middle at y 0; a container with no width
			// makes this a no-op.
			zoomTo(scale, containerBounds.width() / 2f, 0);
		}
		
	}

	public void zoomAtPoint(float scale, float px, float py) {
		if(!isScaling) {
			return;
		}
		if(scale < minScale)
		{
			scale = minScale;
		}
		// The zoom is about the point itself, so what lies under it stays there.
		animateZoom(scale, px, py, 200);
	}


	
	void notifyScaleEdged(int type, float value) {
		
		// The value sent is the requested move before it is clamped.
		if(context != null) {
			context.mEventBusManager.post(context.mEventBusManager.new OnScaleEdged(type, value));
		}

		
	}


	public void translateClamped(float x, float y) {
		if(containerBounds == null || viewBounds == null) {
			return;
		}
		
		// Unclamped mode applies the move as given and returns.
		if(!isFittingOnDisplay) {
			userMatrix.postTranslate(x, y);
			return;
		}
		
		// edge codes: 1 left, 2 top, 3 right, 4 bottom
		if(clampToBounds) {
			
			
			// Calling getDisplayMatrix here also refreshes tempMatrix, which getTranslateX and
			// getTranslateY below read.
			Matrix m = getDisplayMatrix();
			RectF viewrect = new RectF(viewBounds);
			m.mapRect(viewrect);
	
			if (viewrect.width() < containerBounds.width())
			{
				// Moves to the centred translation, e.g. container 1000, canvas width 500, scale 1
				// and current translate 100 give x = 250 - 100 = 150.
				x = ((containerBounds.width() - (getScale() * viewBounds.width())) / 2) - getTranslateX();
			}
			else if (viewrect.left + x >= containerBounds.left)
			{
				// The move would open a gap at the left, so the event is posted and the left edge
				// is pinned to the container.
				notifyScaleEdged(1, x);
				x = containerBounds.left - viewrect.left;
			}
			else if (viewrect.right + x <= containerBounds.right)
			{
				notifyScaleEdged(3, x);
				x = containerBounds.right - viewrect.right;
			}	
			
			if (viewrect.height() < containerBounds.height())
			{
				y = ((containerBounds.height() - (getScale() * viewBounds.height())) / 2) - getTranslateY();
			}
			else if (viewrect.top + y >= containerBounds.top)
			{
				notifyScaleEdged(2, y);
				y = containerBounds.top - viewrect.top;
			}
			else if (viewrect.bottom + y <= containerBounds.bottom)
			{
				notifyScaleEdged(4, y);
				y = containerBounds.bottom - viewrect.bottom;
			}
		} else {
			Matrix m = getDisplayMatrix();
			RectF viewrect = new RectF(viewBounds);
			m.mapRect(viewrect);

			
			if (viewrect.width() < containerBounds.width())
			{
				// Undoes the current translation so the content sits at translation 0 on this
				// axis.
				x = 0 - getTranslateX();
			}
			else if (viewrect.left + x >= containerBounds.left)
			{
				notifyScaleEdged(1, x);
				x = containerBounds.left - viewrect.left;
			}
			else if (viewrect.right + x <= containerBounds.right)
			{
				notifyScaleEdged(3, x);
				x = containerBounds.right - viewrect.right;
			}	
			
			if (viewrect.height() < containerBounds.height())
			{
				y = 0 - getTranslateY();
			}
			else if (viewrect.top + y >= containerBounds.top)
			{
				notifyScaleEdged(2, y);
				y = containerBounds.top - viewrect.top;
			}
			else if (viewrect.bottom + y <= containerBounds.bottom)
			{
				notifyScaleEdged(4, y);
				y = containerBounds.bottom - viewrect.bottom;
			}
		}
		
		this.userMatrix.postTranslate(x, y);
	}

	
	public void scrollBy(float x, float y) {
		if(!isTranslating) {
			return;
		}
		// Does nothing while translating is disabled; otherwise the move is clamped before it is
		// applied.
		translateClamped(x, y);
		notifyMatrixChanged(getDisplayMatrix());

		context.invalidate();
		
	}

	public void clampTranslation(float tx, float ty) {
        
        float[] curValues = new float[9];
        userMatrix.getValues(curValues);
        // Indices 2 and 5 are the x and y translation; removing them leaves only the scale before
        // mapping.
        userMatrix.postTranslate(-curValues[2], -curValues[5]);
		
		Matrix m = getDisplayMatrix();
		RectF viewrect = new RectF(viewBounds);
		m.mapRect(viewrect);

		float minLeft = viewrect.left;
        float minTop = viewrect.top;
        // Range for tx runs from the left edge at the container's left to the right edge at its
        // width, e.g. left 0, right 2000 and container 1000 allow 0 to 1000, so 1500 becomes 1000.
        float maxLeft = viewrect.right - containerBounds.width();
        float maxTop = viewrect.bottom - containerBounds.height();
        
		if (viewrect.width() >= containerBounds.width()) {
	        if (tx < minLeft)
	        	tx = minLeft;
	        else
	            if (tx > maxLeft)
	            	tx = maxLeft;			
		} else {
			// Content narrower than the container keeps its previous translation.
			tx = -curValues[2];
		}

		if (viewrect.height() >= containerBounds.height()) {
			if (ty < minTop) {
				ty = minTop;
			} else if (ty > maxTop) {
				ty = maxTop;
			}
		} else {
			ty = -curValues[5];
		}
		
		userMatrix.postTranslate(-tx, -ty);
		notifyMatrixChanged(getDisplayMatrix());
		
		context.invalidate();
		

	}

	public boolean onTouch(View v, MotionEvent evt) {
		boolean ret = false;
		
		if(forwardTouch && forwardedView != null) {
			// The forwarded view gets a copy, which is recycled after the call; forwarding always
			// reports the event handled.
			MotionEvent nevt = MotionEvent.obtain(evt); 
			forwardedView.onTouchEvent(nevt);
			nevt.recycle();
			ret = true;
		} else {
			ret = touchListen.onTouch(v, evt);
		}

		return ret;
	}
	
	interface OnTranslateListener {
		void onTranslate(float x, float y);
	}
	
	interface OnAnimationEndListener {
		void onEnd();
	}
	

	private void notifyMatrixChanged(Matrix matrix) {
		if(this.context != null) {
			context.mEventBusManager.post(this.context.mEventBusManager.new OnChangeScale(matrix));
		}
	}
	

	private void notifyInvalidate() {
		if(this.context != null) {
			context.mEventBusManager.post(this.context.mEventBusManager.new InvalidateCanvasView());
		}
	}
	
	public void setMinZoom(float f) {
		this.minScale = f;
	}
	
	public void setMaxZoom(float f) {
		// The next onLayout replaces maxScale with a limit computed from this as fitScale.
		this.maxScale = f;
		this.fitScale = f;
	}

	public void setCanvasRect(Rect bounds) {
		this.viewBounds = bounds;
		// Clamps at once, so the position fits the new rectangle.
		clampMatrix(true, true);
	}
	
	public void setScalingEnabled(boolean enabled) {
		this.isScaling = enabled;
	}

	void setZoomEnabled(boolean enabled) {
		setScalingEnabled(enabled);
	}

	/** Zooms to the scale about the middle of the container's top edge. */
	void zoomTo(float scale) {
		setScaleCentered(scale);
	}

	float getZoomLevel() {
		return getScale();
	}

	/** Shows the content from the point (x, y) on, as far as the container allows. */
	void panTo(float x, float y) {
		clampTranslation(x, y);
	}

	/** Moves the part shown by (dx, dy) over the content. */
	void panBy(float dx, float dy) {
		scrollBy(-dx, -dy);
	}

	/** The container takes the given bounds; with taken false the next layout sets them again. */
	void setBounds(boolean taken, int left, int top, int right, int bottom) {
		this.containerBounds = new Rect(left, top, right, bottom);
		this.isBoundingTaken = taken;
		clampMatrix(true, true);
	}
	
	public void setTranslatingEnabled(boolean enabled) {
		this.isTranslating = enabled;
	}
	
	public void setContainerBounds(Rect bound) {
		// Marks the bounds as taken so onLayout does not overwrite them, and resets baseMatrix
		// without clamping.
		this.containerBounds = bound;
		resetMatrix(baseMatrix);
		isBoundingTaken = true;
	}
	
	void setContext(AbstractModeContext context) {
		this.context = context;
	}

	public void setClampToBounds(boolean b) {
		this.clampToBounds = b;
	}
	
	private AbstractModeContext context;

	private boolean isSettingEnabled() {
		// False whenever no context or setting is attached.
		return context != null && context.mSetting != null && context.mSetting.isScaleGestureEnabled();
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		boolean ret = false;
		
		float scaleFactor = detector.getScaleFactor();
        if (!Float.isInfinite(scaleFactor) && !Float.isNaN(scaleFactor)) {
        	if(isSettingEnabled() && isScaling) {
        		// Applies the detector's factor about its focus, then scales back into [minScale,
        		// maxScale], e.g. scale 1 with minScale 1 and factor 0.8 gives 0.8, then 1.25
        		// restores 1.
        		userMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
        		
        		if (getScale() < minScale) {
                	userMatrix.postScale(minScale / getScale(), minScale / getScale(),
                             detector.getFocusX(), detector.getFocusY());
               } else if (getScale() > maxScale) {
                	userMatrix.postScale(maxScale / getScale(), maxScale / getScale(),
                            detector.getFocusX(), detector.getFocusY());
               }
        		ret = true;
                clampMatrix(true, true);
        	}
        	
        } else {
        	// Infinite or NaN factors are reported handled without changing the matrix.
        	ret = true;
        }
		return ret;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning false while the setting is off makes the detector ignore the gesture.
		return isSettingEnabled();
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	
}
