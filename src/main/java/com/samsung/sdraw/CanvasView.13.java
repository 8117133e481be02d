/*
 * Implements a drawing canvas view that ties the shared mode context to touch input, object
 * selection and deletion, hover-driven scrolling with edge glows, and placement of a color dropper
 * view. Public and protected entry points turn screen or canvas coordinates into stage operations
 * through modeContext2 and its stage, then post events on its event bus so other parts see matrix,
 * selection and history changes. Hover scrolling reads a direction bitmask, moves the zoom
 * controller and repaints, while the glow methods animate four rotated overscroll images over
 * repeated draws. Most methods assume modeContext2 is set; several return early when it is null.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.common.io.Closeables;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

public class CanvasView extends View implements
		com.samsung.sdraw.TextBoxHost, TextBoxCallbacks {

	private boolean hoverScrollActive = false;

	private TextBoxEditText textEditor;

	/**
	 * Used as the MotionEvent meta state for synthetic down events when onScreen is 2;
	 * memoryReserve plays the same role when onScreen is 1.
	 */
	private int eraserMask;
	private int memoryReserve;

	private boolean ignoreMultiTouch = false;

	private Drawable backgroundDrawable;
	private View dropperView;
	private ViewGroup dropperParent = null;
	/**
	 * -1 means the dropper's measured width has not been read yet; it is cached from
	 * getMeasuredWidth on first use and then kept.
	 */
	private int colorDropperWidth = -1;
	private int colorDropperHeight = -1;

	ModeContext modeContext2;
	PenSettingInfo penSettingInfo2;

	OnObjectListener objectListener;
	OnDropperModeEnabledListener dropperModeEnabledListener;
	OnOrientationChangedListener orientationChangedListener;

	/**
	 * Mode restored once a selection ends; it is saved before switching into select mode (3).
	 */
	int previousMode = 1;
	boolean dropperActive = false;
	String fontDirectory = "";

	private ZoomPanController zoomController;

	private static int[] alignmentOrdinals;

	private boolean isDropperOpen;

	private boolean canvasInteractive = true;

	private enum ResizeHandle {
		NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	private int hoverDirection;
	private int hoverScrollOffset;
	private boolean hoverScrollEdgeEnabled = true;
	/**
	 * Hover scroll step before zoom scaling: each update moves the view by this value times the
	 * current scale, so 10 at scale 2 scrolls 20 pixels.
	 */
	private float dragThreshold = 10.0f;

	private Matrix scrollMatrix = new Matrix();

	private int boundsLeft;
	private int boundsTop;
	private int boundsRight;
	private int bottomGlowSize;

	private float leftGlowSpeed;
	private float offsetTop;
	private float offsetRight;
	private float bottomGlowSpeed;

	/**
	 * Largest thickness in pixels that any edge glow may grow to, and the width of the strip each
	 * glow invalidates.
	 */
	private int minSpriteSize = 100;

	private Drawable cornerDrawableTopLeft = null;
	private Drawable cornerDrawableTopRight = null;
	private Drawable cornerDrawableBottomLeft = null;
	private Drawable bottomGlow = null;

	private boolean isHovering = false;
	private boolean isHoverScrolling = false;
	private boolean isHoverScrollEnabled = false;
	private boolean bottomEdgeHit = false;

	private OnHoverScrollListener hoverScrollListener = null;

	private Context context;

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
					modeContext2.mEventBusManager
							.post(modeContext2.mEventBusManager.new OnMatrixChangedByScrollbar(
									scrollMatrix));

					// In select mode the selection box is redrawn so it follows the sprite after
					// the scroll.
					if (getMode() == 3
							&& modeContext2.getSelectMode() != null) {
						showSelectBox(modeContext2.getSelectMode().getSelectedSprite());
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

	public interface OnHoverScrollListener {
		public void onHoverScrollChange(int direction);

		public void onHoverScrollEnd();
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
	 * Lets one fixed listener object be installed once while the real handler behind it is
	 * swapped; with no handler set, hover events are reported as not consumed.
	 */
	static class HoverListenerHolder {
		public View.OnHoverListener hoverListener;

		public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				return hoverListener != null ? hoverListener.onHover(v, event)
						: false;
			}
		};

		public void setHoverListener(View.OnHoverListener listener) {
			hoverListener = listener;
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
					handleOutOfMemory();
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
		this.isDropperOpen = isDirty;
	}

	/**
	 * Moves the dropper view to the given margins inside its parent, creating it through
	 * addDropperSettingView2 when it does not exist yet. An offset is accepted only if the whole
	 * view fits, so with a parent 500 wide and a dropper 120 wide, x must lie in 0 to 380. Returns
	 * false for an out-of-range offset or a parent that is neither a FrameLayout nor a
	 * RelativeLayout.
	 */
	protected boolean setColorDropperViewOffset(int offsetX, int offsetY) {
		boolean bResult = false;

		if ((dropperView != null) || (addDropperSettingView2(dropperParent))) {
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

	OnVideoObjectListener videoObjectListener;

	public interface OnVideoObjectListener {

		public void onVideoObjectPlay(ObjectInfo objectinfo);

	}

	public void setObjectDepthChangeListener(ObjectDepthChangeListener listener) {
		depthChangeListener = listener;
	}

	ObjectDepthChangeListener depthChangeListener;

	public interface ObjectDepthChangeListener {
		public void onObjectDepthChanged(ObjectInfo targetinfo,
				ObjectInfo nearinfo);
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
		if (modeContext2.mStage == null || what != MotionEvent.ACTION_DOWN) {
			return;
		}

		PointF position = modeContext2.mStage.mapFromScene(new PointF(x, y));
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
			modeContext2.mSetting.setStrokeAnimationAngle(angle);
			modeContext2.mSetting.setStrokeAnimationRect(incidentRect);
			modeContext2.mSetting.setStrokeAnimationOriginalRect(originalRect);
			modeContext2.mSetting.setStrokeAnimationMode(true);
		}

		if (modeContext2.mMode instanceof PenMode) {
			motionEvent = MotionEvent.obtain(downTime, time, what, position.x,
					position.y, pressure, 1.0f, metaState, 0.f, 0.f, 0, 0);
			handleTouchEvent(motionEvent);
			// The obtained event belongs to this method, so it is recycled right after being
			// handled.
			motionEvent.recycle();
		} else if (modeContext2.getMode() == 7) {
			if (penSettingInfo2.getPenType() != 7) {
				if (penSettingInfo2.getPenType() == 4) {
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
		if (modeContext2 == null || info == null) {
			return result;
		}

		PointF p = new PointF(point.x, point.y);

		// Only the first sprite with the object's ID is checked
		for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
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
		if (modeContext2 == null || info == null) {
			return result;
		}

		for (AbstractSprite sprite : modeContext2.mStage.getSprites()) {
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
		if (modeContext2 == null) {
			return null;
		}

		LinkedList<ObjectInfo> results = new LinkedList<ObjectInfo>();

		PointF p = new PointF(anchorPoint.x, anchorPoint.y);
		if (!modeContext2.mSetting.isCompatibleMode()
				&& modeContext2.mSetting.getLayerCount() < modeContext2.mStage.mLayers.size()) {
			return results;
		}

		int prev = modeContext2.getMode();
		if (!modeContext2.getSelectMode().isMultiSelectEnabled()) {
			// Single-select path: a miss clears the selection and, if already in select mode,
			// returns to previousMode.
			AbstractSprite sprite = modeContext2.mStage.selectHittedSprite(p);
			modeContext2.getSelectMode().selectSprite(modeContext2, sprite);

			if (sprite == null) {
				if (prev == 3) {
					changeModeTo(previousMode);
				}
				return getSelectedObjectInfos();
			}

			if (prev != 3) {
				previousMode = prev;
				changeModeTo(3);
			}
		} else {

			// Multi-select needs select mode active before the synthetic events, otherwise another
			// mode would receive them.
			if (prev != 3) {
				previousMode = prev;
				changeModeTo(3);
			}

			boolean isBlockingMode = modeContext2.mSetting.isBlockingMode();

			// Blocking mode is forced on for the synthetic gesture and turned off again only when
			// it was off before, so the caller's setting is kept.
			if (!isBlockingMode) {
				applyBlockingMode(true);
			}

			// Feed a synthetic down/move/up sequence to the select mode
			PointF mapped = modeContext2.mStage.mapFromScene(p);
			MotionEvent touchEvent = MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_DOWN, mapped.x, mapped.y, 0);
			modeContext2.onTouchEvent(touchEvent);

			touchEvent.setAction(MotionEvent.ACTION_MOVE);
			modeContext2.onTouchEvent(touchEvent);

			touchEvent.setAction(MotionEvent.ACTION_UP);
			modeContext2.onTouchEvent(touchEvent);

			touchEvent.recycle();

			if (!isBlockingMode) {
				applyBlockingMode(false);
				modeContext2.invalidate();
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
		if (modeContext2 == null) {
			return null;
		}

		LinkedList<ObjectInfo> results = new LinkedList<ObjectInfo>();
		if (!modeContext2.getSelectMode().isMultiSelectEnabled()) {
			return null;
		}

		if (!modeContext2.mSetting.isCompatibleMode()
				&& modeContext2.mSetting.getLayerCount() < modeContext2.mStage.mLayers.size()) {
			return results;
		}

		if (modeContext2.getMode() != 3) {
			previousMode = modeContext2.getMode();
			changeModeTo(3);
		}

		LinkedList<AbstractSprite> spritesInRect = modeContext2.mStage
				.getSpritesFromArea(rectF);
		modeContext2.getSelectMode().selectSprites(modeContext2, spritesInRect);
		results = getSelectedObjectInfos();
		return results;
	}

	/**
	 * Maps view coordinates to scene coordinates through the stage; returns null without a
	 * context.
	 */
	protected PointF getCanvasTouchPosition(float fTouchX, float fTouchY) {
		PointF result = null;
		if (modeContext2 == null) {
			return result;
		}

		PointF p = modeContext2.mStage.mapToScene(new PointF(fTouchX, fTouchY));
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
		if (modeContext2 == null) {
			return result;
		}

		if (!modeContext2.mSetting.isCompatibleMode()
				&& modeContext2.mSetting.getLayerCount() < modeContext2.mStage.mLayers.size()) {
			return result;
		}

		PointF p = new PointF(fCanvasX, fCanvasY);

		LinkedList<AbstractSprite> l = new LinkedList<AbstractSprite>();

		LinkedList<AbstractSprite> spriteList = modeContext2.mStage
				.getSprites();
		for (int i = spriteList.size() - 1; i >= 0; i--) {
			AbstractSprite sprite = spriteList.get(i);

			if (sprite.isHitted(p)) {
				if (objectListener != null && sprite.isSelected()) {
					modeContext2.getSelectMode().unselectSprite(modeContext2, sprite);

					modeContext2.mEventBusManager
							.post(modeContext2.mEventBusManager.new OnObjectSelected(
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
					modeContext2.getTextMode().onFinishJob(modeContext2);
					if (objectListener != null) {
						modeContext2.getSelectMode().unselectSprite(modeContext2, sprite);

						modeContext2.mEventBusManager
								.post(modeContext2.mEventBusManager.new OnObjectSelected(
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
			modeContext2.mStage.deleteSprites(l, bCanUndo, false);

			if (modeContext2 != null) {
				modeContext2.mEventBusManager
						.post(modeContext2.mEventBusManager
								.new HistoryChangeEvent(
										modeContext2.mStage.isUndoable(),
										modeContext2.mStage.isRedoable()));
			}

			modeContext2.mStage.relocateFrontAndBackSprites();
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
		if (modeContext2.getMode() != 3) {
			hideImm();
			return;
		}

		SelectMode selectMode = modeContext2.getSelectMode();
		if (selectMode.isMultiSelectEnabled()) {
			selectMode.unselectAll(modeContext2);
			modeContext2.mStage.relocateFrontAndBackSprites();
		} else {
			int prev = modeContext2.getPreviousMode();
			int index = modeContext2.getModeIndex(prev);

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
			modeContext2.mSetting.useKidsPopup(false);
		} else if (guiStyle == 1) {
			modeContext2.mSetting.useKidsPopup(true);
		}
	}

}
