package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bst.HwBeautify.BeautifyDef;
import com.bst.HwBeautify.BeautifyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A stroke of the beautify pen: the calligraphy engine turns its input points into the outline of
 * a shaped stroke, which is filled (or outlined) in the pen colour. Once finished it is drawn
 * mapped onto its corners like a stroke.
 */
class BeautifySprite extends BaseObjectSprite {
    private final BeautifyManager manager;
    private final Vector<PathPoint> pathPoints = new Vector<PathPoint>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path shape = new Path();
    /** Bounds of the shaped outline, once there is one. */
    RectF shapeBounds;
    private float width;
    private int lineFillStyle;
    private int beautifyId;
    private int[] styleParams = new int[8];
    private int slant;
    /** 1 for pen input, whose pressure can shape the stroke, 0 for finger input. */
    private int drawingOption;
    private float[] pressureBounds = {0.0F, 64.0F, 128.0F, 255.0F};
    private float[] speedBounds = {0.0F, 8.0F, 24.0F, 80.0F};
    private StrokeSprite.InputMethod inputMethod = StrokeSprite.InputMethod.Hand;
    private StrokeSprite.ThicknessParameter thicknessParameter = StrokeSprite.ThicknessParameter.Constant;
    private boolean finished;
    private File headerCache;

    BeautifySprite(BeautifyManager manager) {
        this.manager = manager;
    }

    /** The pen: width, colour (RGB) and alpha, fill style, style id, eight style values, slant. */
    void setup(AbstractModeContext context, int width, int color, int alpha, int lineFillStyle, int beautifyId,
               int[] styleParams, int slant) {
        this.width = width;
        this.lineFillStyle = lineFillStyle;
        this.beautifyId = beautifyId;
        this.styleParams = styleParams.clone();
        this.styleParams[BeautifyManager.THICKNESS] = width;
        this.slant = slant;
        paint.setColor(color & 0xffffff | (alpha & 0xff) << 24);
    }

    /** Readies the paint for the fill style. */
    void prepare() {
        paint.setStyle(lineFillStyle == BeautifyDef.LINE_FILL_OUTLINE ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(Math.max(1, width / 8));
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Adds an input point (pressure 0..255); false when it is within a pixel of the last one. */
    boolean addPoint(float x, float y, float pressure, long time) {
        float speed = 0;
        if (!pathPoints.isEmpty()) {
            PathPoint last = pathPoints.lastElement();
            speed = (float) Math.hypot(x - last.x, y - last.y);
            if (speed < 1) {
                return false;
            }
        }
        boolean byPressure = thicknessParameter == StrokeSprite.ThicknessParameter.Pressure
                || thicknessParameter == StrokeSprite.ThicknessParameter.SpeedAndPressure;
        boolean bySpeed = thicknessParameter == StrokeSprite.ThicknessParameter.Speed
                || thicknessParameter == StrokeSprite.ThicknessParameter.SpeedAndPressure;
        float p = drawingOption == 1 && byPressure ? range(pressure, pressureBounds) : 1;
        if (bySpeed) {
            // The stroke thins to half as the pen speeds up past the speed bounds.
            p *= 1 - 0.5F * range(speed, speedBounds);
        }
        pathPoints.add(new PathPoint(new PointF(x, y), pressure / 255.0F, p, time, false));
        return true;
    }

    private static float range(float value, float[] bounds) {
        float span = bounds[bounds.length - 1] - bounds[1];
        return span <= 0 ? 1 : Math.max(0, Math.min(1, (value - bounds[1]) / span));
    }

    /** Shapes the stroke through all points and returns the area to redraw. */
    RectF updatePath() {
        RectF dirty = new RectF(bounds);
        int n = pathPoints.size();
        float[] xy = new float[2 * n];
        float[] pressures = new float[n];
        for (int i = 0; i < n; i++) {
            PathPoint p = pathPoints.get(i);
            xy[2 * i] = p.x;
            xy[2 * i + 1] = p.y;
            pressures[i] = p.pressure;
        }
        shape = manager.createShape(xy, pressures, n, beautifyId, styleParams, slant);
        shape.computeBounds(bounds, true);
        bounds.inset(-paint.getStrokeWidth(), -paint.getStrokeWidth());
        dirty.union(bounds);
        return dirty;
    }

    /** Shapes the whole stroke and returns its bounds. */
    RectF finishPath() {
        updatePath();
        shapeBounds = new RectF(bounds);
        return new RectF(bounds);
    }

    /** A finished stroke keeps its bounds as the original rectangle and takes corners from them. */
    void setFinished(boolean finished) {
        this.finished = finished;
        if (finished && corners == null) {
            originalBounds = new RectF(bounds);
            corners = rectToCorners(originalBounds);
            meshVertices = cornersToFloats(corners);
            cacheBounds = new Rect();
            originalBounds.roundOut(cacheBounds);
        }
    }

    boolean isDrawingFinished() {
        return finished;
    }

    boolean isCacheable() {
        return finished && !pathPoints.isEmpty();
    }

    @Override
    public void draw(Canvas canvas, RectF dirty) {
        canvas.save();
        if (corners != null && originalBounds != null && originalBounds.width() > 0 && originalBounds.height() > 0) {
            Matrix m = new Matrix();
            m.setPolyToPoly(cornersToFloats(rectToCorners(originalBounds)), 0, cornersToFloats(corners), 0, 3);
            canvas.concat(m);
        }
        canvas.drawPath(shape, paint);
        canvas.restore();
    }

    @Override
    public Bitmap createOffscreen(Rect roi, Bitmap dest, boolean useMeshVertices) {
        return drawOffscreen(roi, dest);
    }

    BeautifyInfo getStrokeInfo(boolean copy) {
        int n = pathPoints.size();
        android.graphics.PointF[] points = new android.graphics.PointF[n];
        float[] pressure = new float[n];
        for (int i = 0; i < n; i++) {
            points[i] = new android.graphics.PointF(pathPoints.get(i).x, pathPoints.get(i).y);
            pressure[i] = pathPoints.get(i).height;
        }
        BeautifyInfo info = new BeautifyInfo(paint.getColor() & 0xffffff, paint.getAlpha(), width, pressure, points,
                inputMethod == StrokeSprite.InputMethod.Tablet ? 1 : 0, n > 0 ? pathPoints.firstElement().time : 0,
                beautifyId, styleParams.clone(), lineFillStyle, slant);
        info.rectf = computeCenteredRect();
        info.originalRect = new RectF(originalBounds == null ? bounds : originalBounds);
        info.angle = angle;
        info.setID(mObjectID);
        return info;
    }

    @Override
    public ObjectInfo getObjectInfo(boolean copy) {
        return getStrokeInfo(copy);
    }

    /**
     * Writes the header record (style id, fill style, slant, colour, width, point count, id: seven
     * 4-byte values) to this stroke's header file in dir.
     */
    void writeBeautifyCache(File dir, ByteBuffer buffer) {
        buffer.clear();
        buffer.putInt(beautifyId).putInt(lineFillStyle).putInt(slant).putInt(paint.getColor()).putFloat(width)
                .putInt(pathPoints.size()).putInt(mObjectID);
        try {
            if (headerCache == null) {
                FileUtils.ensureDirectory(dir);
                headerCache = File.createTempFile("beautifyHeader", ".raw", dir);
            }
            FileOutputStream out = new FileOutputStream(headerCache);
            try {
                out.write(buffer.array(), 0, buffer.position());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            DebugLog.error("BeautifySprite", "writeBeautifyCache: %s", e.getMessage());
        }
    }

    /** Drops the pixel and record files kept for this stroke. */
    void discardBeautifyCache() {
        releaseMainFile();
        releaseTempFile();
        if (headerCache != null) {
            headerCache.delete();
            headerCache = null;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        discardBeautifyCache();
        pathPoints.clear();
    }

    Vector<PathPoint> getPathPoints() {
        return pathPoints;
    }

    float getStrokeWidth() {
        return width;
    }

    /** The shape is always drawn as one path: the stroke pens' choice of renderer does not apply. */
    void setRenderingOption(int option) {
    }

    void setDrawingOption(int option) {
        drawingOption = option;
    }

    void setPressureBounds(float[] bounds) {
        pressureBounds = bounds;
    }

    void setSpeedBounds(float[] bounds) {
        speedBounds = bounds;
    }

    void setInputMethod(StrokeSprite.InputMethod method) {
        inputMethod = method;
    }

    StrokeSprite.InputMethod getInputMethod() {
        return inputMethod;
    }

    void setThicknessParameter(StrokeSprite.ThicknessParameter parameter) {
        thicknessParameter = parameter;
    }
}
