/*
 * Represents a flood-filled region as a movable sprite backed by a PNG cache file. setup maps a
 * view point into scene coordinates and, unless a main file already exists, fills the drawing
 * layer from that seed, crops the result to its box and writes it as the main file. draw maps the
 * cached bitmap, or a fresh offscreen render, onto the sprite corners. The field bounds is shared
 * state: setup sets it, floodFill replaces it with the filled box, createFillCache clamps it,
 * buildFillColorInfo overwrites it, and createOffscreen scales to its size.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

class FillColorTool extends BaseObjectSprite
{
	private AbstractModeContext modeContext;
	private FillColorInfo fillColorInfo = null;
	/**
	 * The settings' drawing rect; its width and height size both pixel arrays and the block read
	 * from the layer.
	 */
	private Rect settingRect;
	/**
	 * In scene coordinates, produced by mapToScene in setup.
	 */
	private PointF seedPoint;
	private int fillColor;
	RectF bounds;
	/**
	 * Static, so one paint is shared by every instance.
	 */
	private static final Paint smoothPaint = new Paint()
	{
		{
			this.setAntiAlias(true);
			this.setDither(true);
			this.setFilterBitmap(true);
		}
	};

	@Override
	public synchronized void draw(Canvas canvas, RectF area)
	{
		// A 1x1 mesh maps the cached bitmap's corners onto corners, so the sprite's scale and
		// rotation apply to the fill.
		if(hasCachedBitmap())
		{
			meshVertices = cornersToFloats(corners);
			canvas.drawBitmapMesh(cachedBitmap, 1, 1, meshVertices, 0, null, 0, smoothPaint);
		} else
		{
			Rect rect = new Rect();
			bounds.roundOut(rect);
			Bitmap offscreen = createOffscreen(rect, null, true);
			if ( offscreen != null )
			{
				meshVertices = cornersToFloats(corners);
				canvas.drawBitmapMesh(offscreen, 1, 1, meshVertices, 0, null, 0, smoothPaint);
				BitmapUtils.recycleBitmap(offscreen);
			}
		}
	}

	// queue-based flood fill starting at the seed point
	private Bitmap floodFill()
	{
		LinkedList<Point> queue = new LinkedList<Point>();
		queue.add(new Point((int) seedPoint.x, (int) seedPoint.y));

		int w, h;
		w = settingRect.width();
		h = settingRect.height();

		final int newColor = fillColor;
		// board is a working copy of the layer that is repainted as pixels fill, so no pixel is
		// queued twice; fillArea keeps only filled pixels, the rest stay 0 and end up transparent.
		int[] board = new int[w * h];
		int[] fillArea = new int[w * h];
		for ( int i = 0; i < fillArea.length; i++ )
		{
			fillArea[i] = 0;
		}

		Bitmap bitmap = modeContext.mStage.getLayerBitmap(AbstractStage.LAYER_DRAWING);
		if ( bitmap != null )
		{
			// Reads a w by h block from the layer's top-left with stride w, so index y*w+x
			// addresses pixel (x, y).
			bitmap.getPixels(board, 0, w, 0, 0, w, h);
		}
		// If the seed already has the fill color nothing is filled and null is returned.
		final int targetColor = modeContext.mStage.getColor((int)seedPoint.x, (int)seedPoint.y);

		if (targetColor != newColor)
		{
			// init. area for filling
			int minX = (int) (seedPoint.x - 1 < settingRect.left ? seedPoint.x : seedPoint.x - 1);
			int maxX = (int) (seedPoint.x + 1 > settingRect.right ? seedPoint.x : seedPoint.x + 1);
			int minY = (int) (seedPoint.y - 1 < settingRect.top ? seedPoint.y : seedPoint.y - 1);
			int maxY = (int) (seedPoint.y + 1 > settingRect.bottom ? seedPoint.y : seedPoint.y + 1);

			// start fill color
			while (!queue.isEmpty())
			{
				Point node = queue.remove();
				final int cursor = node.y * w + node.x;

				// Strict bounds keep nodes off the outer row and column of bounds, so the ±1 and
				// ±w neighbor indexes stay inside the arrays when bounds lie in settingRect; nodes
				// outside are dropped unfilled.
				if (node.x > bounds.left && node.x < bounds.left + bounds.width()-1
						&& node.y > bounds.top && node.y < bounds.top + bounds.height()-1)
				{
					board[cursor] = newColor;
					fillArea[cursor] = newColor;

					// check left neighbor
					if (board[cursor - 1] == targetColor)
					{
						board[cursor - 1] = newColor;
						fillArea[cursor - 1] = newColor;
						queue.add(new Point(node.x - 1, node.y));

						// update a area
						if (minX > node.x - 1)
							minX = node.x - 1;
					}

					// check right neighbor
					if (board[cursor + 1] == targetColor)
					{
						board[cursor + 1] = newColor;
						fillArea[cursor + 1] = newColor;
						queue.add(new Point(node.x + 1, node.y));

						// update a area
						if (maxX < node.x + 1)

							maxX = node.x + 1;
					}

					// check top neighbor
					if (board[cursor - w] == targetColor)
					{
						board[cursor - w] = newColor;
						fillArea[cursor - w] = newColor;
						queue.add(new Point(node.x, node.y - 1));

						// update a area
						if (minY > node.y - 1)
							minY = node.y - 1;
					}

					// check bottom neighbor
					if (board[cursor + w] == targetColor)
					{
						board[cursor + w] = newColor;
						fillArea[cursor + w] = newColor;
						queue.add(new Point(node.x, node.y + 1));

						// update a area
						if (maxY < node.y + 1)
							maxY = node.y + 1;
					}

				}
			}

			// Clamps the box into the drawing rect and collapses an empty span to one pixel.
			if (maxX == settingRect.right)
				maxX--;

			if (maxY == settingRect.bottom)
				maxY--;

			if (minX < 0)
				minX = 0;

			if (minY < 0)
				minY = 0;

			if (maxX - minX <= 0)
				maxX = minX;

			if (maxY - minY <= 0)
				maxY = minY;

			// The +1 makes right and bottom exclusive: filled x 5..9 gives left 5, right 10, width
			// 5.
			bounds = new RectF(minX, minY, maxX + 1, maxY + 1);

			// Full-size w by h bitmap; createFillCache crops it.
			bitmap = Bitmap.createBitmap(fillArea, w, h, Bitmap.Config.ARGB_8888);
			return bitmap;
		} else
			return null;
	}

	public void setup(AbstractModeContext modeContext, int x, int y, int color, RectF bounds, String path)
	{
		// set member vars
		this.fillColor = color;
		this.modeContext = modeContext;
		this.settingRect = this.modeContext.mSetting.drawingRect;
		this.seedPoint = this.modeContext.mStage.mapToScene(new PointF(x, y));

		// set cache file path
		setMainPath(path);

		// A null bounds limits the fill to the whole drawing rect.
		if (bounds == null)
			this.bounds = new RectF(this.modeContext.mSetting.drawingRect);
		else
			this.bounds = bounds;

		// When path already names a cache file, no fill runs and the given bounds are kept as they
		// are.
		if (!hasMainFile())
		{
			createFillCache();
		}
		corners = rectToCorners(new RectF(this.bounds));
		this.computeBounds();
	}

	private Bitmap createFillCache()
	{
		Bitmap result = null;
		Bitmap bitmap = floodFill();
		if(bitmap != null)
		{
			// Clamps to the bitmap and forces at least one pixel each way, since createBitmap
			// rejects a zero width or height.
			bounds.left = Math.max(0, bounds.left);
			bounds.top = Math.max(0, bounds.top);
			bounds.right = Math.min(bitmap.getWidth(), bounds.right);
			bounds.bottom = Math.min(bitmap.getHeight(), bounds.bottom);
			
			if ( bounds.width() <= 0 )
			{
				bounds.right = bounds.left + 1;
			}
			if ( bounds.height() <= 0 )
			{
				bounds.bottom = bounds.top + 1;
			}
			
			// floor and ceil cover fractional bounds fully.
			Bitmap cropedBitmap = Bitmap.createBitmap(bitmap,
					(int) Math.floor(bounds.left),
					(int) Math.floor(bounds.top), 
					(int) Math.ceil(bounds.width()),
					(int) Math.ceil(bounds.height()));
			
			try
			{
				String cacheDirectory = modeContext.mSetting.getCacheDirectory();
				// Without a cache directory no PNG is written and the main path is left unchanged.
				if ( cacheDirectory != null )
				{
					File file = new File(cacheDirectory);
					FileUtils.ensureDirectory(file);
					File tmpFile = File.createTempFile("fillColorCache", ".png", file);
					FileOutputStream fos = new FileOutputStream(tmpFile);
					cropedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					setMainPath(tmpFile.getAbsolutePath());
					// Guava closes the stream and swallows any IOException from closing.
					Closeables.close(fos, true);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				// Both bitmaps are recycled whatever happens; the returned bitmap is decoded back
				// from the saved PNG.
				BitmapUtils.recycleBitmap(bitmap);
				BitmapUtils.recycleBitmap(cropedBitmap);
			}

			if ( hasMainFile() )
			{
				result = BitmapFactory.decodeFile(mainPath);
			}
		}
		return result;
	}
	

	FillColorInfo buildFillColorInfo(boolean withFillColorCache)
	{
		// Replaces bounds, which createOffscreen then uses as the target size.
		bounds = computeCenteredRect();
		fillColorInfo = new FillColorInfo(fillColor, (int) seedPoint.x, (int) seedPoint.y, bounds, mainPath);
		fillColorInfo.angle = angle;
		fillColorInfo.setID(mObjectID);
		return fillColorInfo;
	}
	
	@Override
	public ObjectInfo getObjectInfo(boolean withObjectCache)
	{
		return buildFillColorInfo(withObjectCache);
	}

	@Override
	public synchronized Bitmap createOffscreen(Rect rect , Bitmap bitmap, boolean applyMatrix)
	throws OutOfMemoryError
	{
		Bitmap result = null;
		// Without a target bitmap one sized to rect is allocated and returned to the caller.
		if (bitmap == null)
		{
			bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		}
		RectF realBound = new RectF(rect);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		// Shifts the canvas so drawing at (rect.left, rect.top) lands at the bitmap's origin.
		canvas.translate(-rect.left, -rect.top);
		if ( applyMatrix )
		{
			Bitmap fillCacheBitmap = null;
			if ( hasMainFile() )
			{
				fillCacheBitmap = BitmapFactory.decodeFile(mainPath);
			}
			else
			{
				fillCacheBitmap = createFillCache();
			}
			if ( fillCacheBitmap != null )
			{
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(fillCacheBitmap
						, (int) bounds.width()
						, (int) bounds.height()
						, true);
				// When scaling hands back the source object it is drawn and recycled once;
				// otherwise the source is recycled first and the scaled copy drawn, then recycled.
				if ( !fillCacheBitmap.equals(scaledBitmap) )
				{
					BitmapUtils.recycleBitmap(fillCacheBitmap);					
					canvas.drawBitmap(scaledBitmap, rect.left, rect.top, smoothPaint);
					BitmapUtils.recycleBitmap(scaledBitmap);
				}
				else
				{
					canvas.drawBitmap(fillCacheBitmap, rect.left, rect.top, smoothPaint);
					BitmapUtils.recycleBitmap(fillCacheBitmap);
				}

			}
		}
		else
		{
			// draw calls back here only with applyMatrix true, so the two methods do not recurse
			// endlessly.
			draw(canvas, realBound);
		}
		canvas.restore();

		result = bitmap;
		return result;
	}
}
