/*
 * Builds and draws two filled, gradient-shaded shapes for a stroke: one at its first points (path
 * with mainPaint) and one at its newest points (edgePath with edgePaint), chosen by the isFirst
 * flag. init copies the sprite's paint into two paints with the same colour at full alpha, and
 * stores a gradient alpha of twice the sprite's alpha, capped at 255. updateStroke picks a window
 * of stroke points, narrower when the last path points moved far relative to the point size. It
 * resets the chosen path, adds a jittered cap contour (buildEdge) and then a body outline contour
 * (fillBody), sets a linear gradient shader on the matching paint, and returns the path's bounds.
 * init must run before updateStroke, getPath or draw.
 */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Vector;

class GradientStrokeRenderer implements BrushEffect {
   
   /**
    * Base number of stroke points the body spans; hand input uses 16 instead.
    */
   private static final int STEP_STYLUS = 8;
   
   /**
    * Multiplied by the stroke width in buildEdge to give the cap's segment count, e.g. width 4
    * gives 40 segments.
    */
   private static final int EDGE_STEP_SIZE = 10;
   /**
    * Upper limit on the cap's jitter; updateStroke passes the smaller of this and a quarter of the
    * stroke width, e.g. width 8 gives 2 and width 20 gives 3.5.
    */
   private static final float EDGE_MAX_SIZE = 3.5f;
      

   private Path path;
   private Paint mainPaint;
   
   private Path edgePath;
   private Paint edgePaint;


   private StrokeSprite sprite;


   /**
    * Alpha of the gradient's opaque end, set in init; fillBody shifts it into the top byte of a
    * colour.
    */
   private int alpha = 0xff;
   
   private XorShiftRandom random;

   

	@Override
	public void init(StrokeSprite sprite) {
		// For example sprite alpha 100 gives 200, and 180 gives 360, which is capped to 255.
		alpha = Math.min(sprite.getPaint().getAlpha() * 2, 0xff);
		
		// Keeps only the RGB bits and then forces full alpha, so transparency comes from the
		// gradient colours set in fillBody.
		int pointcolor = sprite.getPaint().getColor() & 0x00ffffff;
		pointcolor = pointcolor | 0xff000000;
		
		mainPaint = new Paint(sprite.getPaint());
		mainPaint.setColor(pointcolor);
				
		edgePaint = new Paint(sprite.getPaint());
		edgePaint.setColor(pointcolor);
              
        
		this.sprite = sprite;

      
        this.path = new Path();

      	this.edgePath = new Path();
      	
		random = new XorShiftRandom();
	}
	
	@Override
	public RectF updateStroke(boolean isFirst) {
		int nStep = STEP_STYLUS;
		if(sprite.getInputMethod() == StrokeSprite.InputMethod.Hand) {
			nStep = 16;
		}
		
		Path thisPath = isFirst ? path : edgePath;
		Paint paint = isFirst ? mainPaint : edgePaint;
		
      	Vector<StrokePoint> strokePoints = sprite.getStrokePoints();
      	Vector<PathPoint> pathPoints = sprite.getPathPoints();
      	
      	int recentNp = strokePoints.size();
      	
      	RectF bounds;
      	
      	// Too few points for the window: returns empty bounds and leaves the path as it was.
      	if(recentNp < nStep) {
      		bounds = new RectF();
      	} else {
      		
      		PathPoint p1;
      		PathPoint p2;
      		// The start uses path points 1 and 2, which needs at least three path points; the end
      		// uses the last two.
      		if(isFirst) {
      			p1 = pathPoints.get(1);
      			p2 = pathPoints.get(2);
      		} else {
      			int npPath = pathPoints.size();
      			p1 = pathPoints.get(npPath - 2);
      			p2 = pathPoints.get(npPath - 1);
      		}
      		
      		float xDist = Math.abs(p2.x - p1.x);
      		float yDist = Math.abs(p2.y - p1.y);
      		
      		// Moves no longer than half the point size keep the full step count.
      		float standardLen = p1.size * 0.5f; 
      		
      		// Only the dominant axis of the move decides the scaling.
      		if(xDist > yDist) {
      			if(xDist > standardLen) {
      				float power = p1.size / xDist;
      				// Scale is kept between 0.1 and 1; e.g. size 10 over a 40 px move gives power
      				// 0.25 and 8 steps become 2.
      				nStep = (int)(nStep * Math.max(0.1f, Math.min(1f, power)));
      			}
      		} else {
      			if(yDist > standardLen) {
      				float power = p1.size / yDist;
      				nStep = (int)(nStep * Math.max(0.1f, Math.min(1f, power)));
      			}
      		}
      		
      		// A scale of 0.1 on 8 steps truncates to 0, so the count is raised back to 1.
      		nStep = Math.max(1, nStep);
      		
      		boolean isLeft = PointF.calculateDirection(p1.x, p1.y, p2.x, p2.y);
      		
			// Reset, so the path holds only the two contours added by this update.
			thisPath.reset();
			
			// The end point and its neighbour; the recentNp check above guarantees at least eight
			// points, so both indices exist.
			StrokePoint rp = strokePoints.get(isFirst ? 0 : recentNp - 1);
			StrokePoint rp2 = strokePoints.get(isFirst ? 1 : recentNp - 2);
      		
      		buildEdge(isFirst, thisPath, isLeft, Math.min(EDGE_MAX_SIZE, sprite.getPaint().getStrokeWidth() / 4), EDGE_STEP_SIZE, rp, rp2);
      	
      		fillBody(isFirst, nStep, thisPath, paint, strokePoints, recentNp);
      		
        	bounds = new RectF();
         	// With exact set to false the bounds come from control points, which for these
         	// line-only contours are the points themselves.
         	thisPath.computeBounds(bounds, false);
      	}
      		
		return bounds;
	}

	protected void fillBody(boolean isFirst, int nStep, Path thisPath, Paint paint, Vector<StrokePoint> strokePoints, int recentNp) {
		// The start takes indices 0 to nStep-1; the end takes nStep+1 points ending at the newest,
		// e.g. recentNp 20 and nStep 4 give 15 to 19, with the start index clamped at 0.
		int stIndx = 0;
		int edIndx = 0;
		if(isFirst) {
			stIndx = 0;
			edIndx = nStep - 1;
		} else {
			edIndx = recentNp - 1;
			stIndx = Math.max(0, edIndx - nStep);
		}
      	if(strokePoints.isEmpty()) {
      		return;
      	}
      	
        
        StrokePoint p = strokePoints.get(stIndx);
        
        // Outline runs forward along each point's max side and back along its min side, making one
        // closed ribbon.
        thisPath.moveTo(p.x, p.y);
        for (int i = stIndx; i <= edIndx; ++i)
        {
           p = strokePoints.get(i);
           
			thisPath.lineTo(p.maxX, p.maxY);
        }
        for (int i = edIndx; i >= stIndx; --i)
        {
           p = strokePoints.get(i);
           
			thisPath.lineTo(p.minX, p.minY);
        }
		thisPath.close();
      	
        StrokePoint sp = strokePoints.get(stIndx);
        StrokePoint edp = strokePoints.get(edIndx);
        
		// A colour with alpha 0 here is fully transparent at its end of the gradient, e.g. alpha
		// 200 with RGB 0x3366CC gives 0xC83366CC and 0x003366CC.
		int pcolor = paint.getColor() & 0x00ffffff;
		
		int pc0 = 0;
		int pc1 = 0;
		
		// the opaque end of the gradient sits at the stroke's tip
		if(isFirst) {
			pc0 = (alpha << 24) | pcolor;
			pc1 = pcolor;
		} else {
			pc1 = (alpha << 24) | pcolor;
			pc0 = pcolor;
		}
         
      	// Runs along the window's centre points; MIRROR reflects the gradient beyond them, and
      	// each call replaces the paint's previous shader.
      	paint.setShader(new LinearGradient(sp.x, sp.y, edp.x, edp.y, pc0, pc1, Shader.TileMode.MIRROR));
	}
	
	protected void buildEdge(boolean isFirst, Path thisPath, boolean isLeft,
			float jitterRange, int nBegin, StrokePoint rp1, StrokePoint rp2) {
		// Widths under 0.1 truncate to 0 steps, so the loop is skipped and the cap is a single
		// line from max to min.
		int nStep = (int) (sprite.getPaint().getStrokeWidth() * nBegin);
		
		thisPath.moveTo(rp1.maxX, rp1.maxY);
		for (int i = 1; i <= nStep; ++i) {
			// Fraction from 1/nStep up to 1, so the last point sits on the min side.
			float devStepSize = ((float) i / nStep);
			// Points at the same fraction across the width of rp1 and of rp2.
			float a1X = Interpolator.lerp(devStepSize, rp1.maxX, rp1.minX);
			float a1Y = Interpolator.lerp(devStepSize, rp1.maxY, rp1.minY);
			float a2X = Interpolator.lerp(devStepSize, rp2.maxX, rp2.minX);
			float a2Y = Interpolator.lerp(devStepSize, rp2.maxY, rp2.minY);
			
			float pointOffset = scaleBySpeed(jitterRange);
			
			float distance = PointF.calculateDistance(new PointF(a1X, a1Y), new PointF(a2X, a2Y));
			// Pushes each edge point past the neighbouring point by their distance plus a random
			// jitter in [0, jitterRange).
			float factor = pointOffset + distance;
			
			StrokePoint sp1 = new StrokePoint(a1X, a1Y, 1);
			StrokePoint sp2 = new StrokePoint(a2X, a2Y, 1);
			PointF eachPoint = sp2.pointTowards(sp1, factor);

			thisPath.lineTo(eachPoint.x, eachPoint.y);
		}
		// Ends on rp1's min side; closing joins back to its max side where the contour began.
		thisPath.lineTo(rp1.minX, rp1.minY);
		thisPath.close();
    }
	
	
	/** Nothing to mark: the start's path stays empty until it is built. */
	@Override
	public void setStarted(boolean started) {
	}

	@Override
	public void draw(Canvas canvas) {
		// Both shapes are drawn each time; a path not yet built is still empty.
		canvas.drawPath(path, mainPaint);
		canvas.drawPath(edgePath, edgePaint);
	}

	
	/**
	 * The absolute value keeps the factor non-negative whatever sign nextFloat returns.
	 */
	private float scaleBySpeed(float range) {
		float step = Math.abs(random.nextFloat());
		return range * step;
	}
	
	@Override
	public Path getPath(boolean isFirst) {
		return isFirst ? path : edgePath;
	}


}
