/*
 * Renders the stage's layers onto the view canvas and ignores touch input. Activation re-renders
 * all sprites into the stage and then invalidates the view. Deactivation calls onFinishJob, which
 * does nothing here. onDraw paints the background first, then the object layer (compatible mode
 * only), then the drawing layer, so each later layer covers the earlier ones.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

class DefaultModeState implements ModeState
{
	/**
	 * Shared with subclasses; the constructor sets smoothing flags so scaled or filtered bitmaps
	 * are drawn without hard edges.
	 */
	protected Paint paint = new Paint();
	
	public DefaultModeState()
	{
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
	
	@Override
	public void onActivate(AbstractModeContext context, boolean on)
	{
		if(on)
		{
			// Sprites must be rendered into the layers before invalidating, or the next onDraw
			// would show stale layer bitmaps.
			context.mStage.renderAllSprites(null);
			context.invalidate();
		} else
		{
			onFinishJob(context);
		}
	}

	@Override
	public void onLayout(AbstractModeContext context, Rect rect)
	{
		context.invalidate();
	}

	@Override
	public void onDraw(AbstractModeContext context, Canvas canvas)
	{
		if (context.mStage != null)
		{
			Bitmap background = context.mStage.getLayerBitmap(context.mStage.getBackgroundId());
			Bitmap layer0 = context.mStage.getLayerBitmap(AbstractStage.LAYER_DRAWING);

			if(background != null && !background.isRecycled())
			{
				canvas.drawBitmap(background, 0, 0, paint);
			}
			
			// In compatible mode the object layer sits between background and drawing layer.
			if (context.mSetting.isCompatibleMode())
			{
				Bitmap selection = context.mStage.getLayerBitmap(AbstractStage.LAYER_OBJECT);
				if (selection != null)
				{
					canvas.drawBitmap(selection, 0, 0, paint);
				}
			}
			
			if (layer0 != null && !layer0.isRecycled())
			{
				canvas.drawBitmap(layer0, 0, 0, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(AbstractModeContext context, MotionEvent event)
	{
		// Reports every event as not handled.
		return false;
	}

	@Override
	public void onFinishJob(AbstractModeContext context)
	{
	}

	@Override
	public void setAnimating(boolean animate)
	{
	}
	
	@Override
	public boolean isAnimating()
	{
		return false;
	}
}
