/*
 * Draws a stroke sprite by stamping its brush bitmap once per stroke dot, each stamp rotated along
 * the direction from the previous dot and clipped to the dot's circle. updateRange chooses the
 * span of dots to draw next and grows the sprite's bounds to cover it; draw then stamps that span,
 * or every dot while the sprite asks for a full redraw. On hardware-accelerated canvases the
 * circle clip is built from a Region, otherwise from a circular Path.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import java.util.Vector;

/**
 * Renders a {@link StrokeSprite}.
 */
class StrokeRenderer implements Renderer {

	private BitmapPaint paint;
	
	private StrokeSprite sprite;
	private Vector<PathPoint> points;
	private Vector<StrokePoint> dots;
	private Bitmap brushBitmap;
	private RectF dirtyRect;
	private int startIndex;
	private int endIndex;
	private float angle;
	/**
	 * When true, hardware-accelerated canvases use the Region-built clip.
	 */
	private boolean hardwareClipOk = true;
	
	public StrokeRenderer() {
		
	}
	
	@Override
	public void init(StrokeSprite sprite) {
		this.sprite = sprite;
		this.paint = sprite.getPaint();
		// Starting alpha only; each stamp sets its own alpha from the dot's opacity.
		this.paint.setAlpha(160);
		this.points = sprite.getPathPoints();
		this.dots = sprite.getStrokePoints();
		this.brushBitmap = this.paint.getBitmap();
		this.dirtyRect = new RectF();
		this.angle = 0;
		
		if (Build.VERSION.RELEASE.startsWith("2.3")) {
			// on 2.3 releases, always clip with a path
			this.hardwareClipOk = false;
		}
	}
	
	@Override
	public void release() {
		
	}

	@Override
	public RectF updateRange(int index, boolean apply) {
		if (index != -1) {
			// Index 0 restarts from the first dot; any other index resumes after it, so that dot
			// is not stamped again; -1 keeps the start and only extends the end to the current dot
			// count.
			if (index == 0) {
				this.startIndex = 0;
			} else {
				this.startIndex = index + 1;
			}
			this.endIndex = this.dots.size();
		} else {
			this.endIndex = this.dots.size();
		}
		
		return computeDirtyRect();
	}
	
	@Override
	public void draw(Canvas canvas, RectF dirtyRect) {
		final Vector<StrokePoint> dots = sprite.getStrokePoints();
		// A full redraw holds pointLock while restarting from dot 0; both branches below
		// release it so it is not left held.
		if (sprite.isFullRedraw()) {
			try {
				this.sprite.pointLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.startIndex = 0;
			this.endIndex = dots.size();
		}
		// Nothing is drawn when the start is at or past the dot count or equals the end.
		if (dots.size() > this.startIndex && this.startIndex != this.endIndex) {
			StrokePoint firstPoint = dots.get(this.startIndex);

			if (this.hardwareClipOk && canvas.isHardwareAccelerated()) {
				// The live size is checked too, as the range was fixed earlier; for i equal to 0
				// the dot is paired with itself to get its angle.
				for (int i = this.startIndex; i < this.endIndex && dots.size() > i; i++) {
					drawStampRegionClip(canvas,
							dots.get(Math.max(0, i - 1)), dots.get(i), i);
				}
			} else {
				for (int i = this.startIndex; i < this.endIndex && dots.size() > i; i++) {
					drawStampCircleClip(canvas,
							dots.get(Math.max(0, i - 1)), dots.get(i), i);
				}
			}
			if (sprite.isFullRedraw()) {
				sprite.pointLock.release();
			}
		} else {
			if (sprite.isFullRedraw()) {
				sprite.pointLock.release();
			}
		}
	}
	
	private RectF computeDirtyRect() {
		// When the start is past the last dot, the previous dirty rect is returned unchanged.
		if (this.startIndex < this.dots.size()) {
			this.dirtyRect = getDotBounds(this.dots.get(this.startIndex));
			for (int i = this.startIndex + 1; i < this.endIndex; i++) {
				StrokePoint dot = this.dots.get(i);
				this.dirtyRect.union(getDotBounds(dot));
			}
			// The sprite bounds grow by the dirty rect truncated to whole pixels and widened by
			// one pixel on each side.
			Rect dirty = new Rect((int)this.dirtyRect.left,
					(int)this.dirtyRect.top,
					(int)this.dirtyRect.right,
					(int)this.dirtyRect.bottom);
			dirty.inset(-1, -1);
			this.sprite.getBounds().union(new RectF(dirty));
			
			return this.dirtyRect;
		}
		
		return this.dirtyRect;
	}
	
	private Matrix createTransform(float x, float y, float width, float height) {
		Matrix m = new Matrix();
		// Moves the bitmap center to the origin using half its width on both axes, rotates by the
		// stroke angle, then moves it onto the dot; a 20 pixel brush is first shifted by -10,-10.
		float value = -1.0f * this.brushBitmap.getWidth() * 0.5f;
		m.setTranslate(value, value);
		m.postRotate(this.angle);
		m.postTranslate(x, y);
		return m;
	}
	
	private void drawStampCircleClip(Canvas canvas, StrokePoint prev, StrokePoint curr, int index) {
		this.angle = PointF.calculateDegree(prev.x, prev.y, curr.x, curr.y);
		Matrix m = createTransform(curr.x, curr.y, curr.radius, curr.opacity);

		// save and restore keep each stamp's clip from applying to later draws.
		canvas.save();
		clipToCircle(canvas, curr);

		// Opacity 0.5 gives alpha 127.
		this.paint.setAlpha((int) (curr.opacity * 255.0f));
		// Drawing is synchronized on the shared brush bitmap.
		synchronized(this.brushBitmap) {
			canvas.drawBitmap(this.brushBitmap, m, this.paint);
		}
		
		canvas.restore();
	}
	
	private void drawStampRegionClip(Canvas canvas, StrokePoint prev, StrokePoint curr, int index) {
		this.angle = PointF.calculateDegree(prev.x, prev.y, curr.x, curr.y);
		Matrix m = createTransform(curr.x, curr.y, curr.radius, curr.opacity);

		canvas.save();
		clipToRegion(canvas, curr);
		
		this.paint.setAlpha((int) (curr.opacity * 255.0f));
		synchronized(this.brushBitmap) {
			canvas.drawBitmap(this.brushBitmap, m, this.paint);
		}
		
		canvas.restore();
	}

	private RectF getDotBounds(StrokePoint dot) {
		float radius = dot.radius;
		// The diameter is truncated: radius 2.6 gives a 5 by 5 box from x-2.6 to x+2.4.
		int diameter = (int) (radius * 2);
		RectF bounds = new RectF(0, 0, diameter, diameter);
		bounds.offset(dot.x - radius, dot.y - radius);

		return bounds;
	}

	private void clipToCircle(Canvas canvas, StrokePoint point) {
		// Center and radius are floored before the circle is built.
		float x = (float) Math.floor(point.x);
		float y = (float) Math.floor(point.y);
		float r = (float) Math.floor(point.radius);
		
		Path path = new Path();
		path.addCircle(x, y, r, Path.Direction.CW);
		canvas.clipPath(path);
	}

	/**
	 * Creates a circular clipping region and applies it to this canvas.
	 * 
	 * The clipping region is built from one-pixel-high rows, one per
	 * scan line of the circle.
	 * 
	 * @param canvas
	 * @param point
	 */
	private void clipToRegion(Canvas canvas, StrokePoint point) {
		float x = (float) Math.floor(point.x);
		float y = (float) Math.floor(point.y);
		float r = (float) Math.floor(point.radius);

		Region region = new Region();

		// One row per whole step from r down to -r; r=2 gives rows of width 0, about 3.46, 4,
		// about 3.46 and 0, each cast to int before the union.
		for (float i = r; i >= -1 * r; i--) {
			float j = 2.0f * (float)Math.sqrt(r * r - i * i);
			float startX = x - j / 2.0f;
			float startY = y - i;
			float stopX = startX + j;
			float stopY = startY + 1.0f;
			region.op((int)startX, (int)startY, (int)stopX, (int)stopY, Region.Op.UNION);
		}

		canvas.clipPath(region.getBoundaryPath());
	}
}
