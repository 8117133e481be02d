package com.samsung.sdraw;

import android.graphics.BlurMaskFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * A pen stroke. Input points (path points) get a width from StrokeWidthCalculator, the interpolator
 * turns them into stroke points, and the renderer of the pen type draws those. Once finished, the
 * stroke keeps the bounds it was drawn in (originalBounds) and is drawn mapped onto its corners, so moves,
 * resizes and rotations need no new points.
 */
class StrokeSprite extends BaseObjectSprite {

    /** Pen types; the ordinal is the pen type of a StrokeInfo. */
    enum Type {
        Solid, Brush, Zenbrush, Hightlighter, Eraser, Blur, Emboss
    }

    /** What drives the width along the stroke. */
    enum ThicknessParameter {
        Constant, Speed, Pressure, SpeedAndPressure;

        static ThicknessParameter lookup(String name) {
            for (ThicknessParameter t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return Constant;
        }
    }

    enum InputMethod {
        Hand, Tablet;

        static InputMethod lookup(String name) {
            for (InputMethod m : values()) {
                if (m.name().equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return Hand;
        }
    }

    /** Rendering option that stamps the brush bitmap for the brush pens. */
    static final int RENDERING_STAMP = 1;

    private Type type = Type.Solid;
    private ThicknessParameter thicknessParameter = ThicknessParameter.Constant;
    private InputMethod inputMethod = InputMethod.Hand;
    private BitmapPaint paint;
    /** The alpha the stroke was made with (the brush renderers change the paint's per segment). */
    private int alpha;
    private Vector<PathPoint> pathPoints;
    private Vector<StrokePoint> strokePoints;
    private Renderer renderer;
    /** The tool that turns input points into stroke points; released once no more are added. */
    Interpolator strokeTool;
    private File headerCache;
    private File pointCache;
    private StrokeWidthCalculator widthCalculator;
    private Setting setting;
    private int renderingOption;
    private int drawingOption = 1;
    private int renderedCount;
    private boolean drawing;
    private boolean finished;
    private boolean limitReached;
    private boolean statisticsEnabled;
    private float lastWidth;
    /** Raw pressure (0..255) bounds: minimum, low, middle, high. */
    private float[] pressureBounds = {0.0F, 64.0F, 128.0F, 255.0F};
    /** Pixels moved per event: minimum, low, high, maximum. */
    private float[] speedBounds = {0.0F, 8.0F, 24.0F, 80.0F};

    /** Held by a renderer while it repaints every point, so the points stay put. */
    final Semaphore pointLock = new Semaphore(1);
    public float speedFactor;
    public float scale = 1.0F;

    public void initialize() {
        pathPoints = new Vector<PathPoint>();
        strokePoints = new Vector<StrokePoint>();
        paint = new BitmapPaint();
        widthCalculator = new StrokeWidthCalculator();
        bounds = new RectF();
        renderedCount = 0;
        drawing = false;
        finished = false;
    }

    /**
     * Sets the pen: the width is the paint's stroke width and the colour carries the alpha.
     */
    public void setStrokeInfo(Type type, ThicknessParameter thickness, InputMethod method, float width, int color) {
        this.type = type;
        this.thicknessParameter = thickness;
        this.inputMethod = method;
        paint.setColor(color);
        alpha = paint.getAlpha();
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (type == Type.Eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (type == Type.Blur) {
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1.0F, width / 2), BlurMaskFilter.Blur.NORMAL));
        } else if (type == Type.Emboss) {
            paint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4F, 6, Math.max(1.0F, width / 4)));
        }
        setupTools();
    }

    /**
     * The outline renderer draws the plain pens; the brush pens are drawn dot by dot.
     */
    private void setupTools() {
        if (renderer != null) {
            renderer.release();
        }
        if (renderingOption == RENDERING_STAMP && (type == Type.Brush || type == Type.Zenbrush)) {
            renderer = new StrokeRenderer();
        } else if (type == Type.Brush) {
            renderer = new SegmentRenderer();
        } else if (type == Type.Zenbrush) {
            renderer = new StrokeRangeRenderer();
        } else {
            renderer = new StrokeRenderer2();
        }
        strokeTool = renderer instanceof StrokeRenderer2 ? new UncachedStrokeTool() : new StepCalculator();
        strokeTool.initialize(this, widthCalculator);
        strokeTool.setSetting(setting);
        widthCalculator.setSprite(this);
        renderer.init(this);
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
        if (strokeTool != null) {
            strokeTool.setSetting(setting);
        }
    }

    /** 1 (the default) lets the input pressure shape the width; 0 draws as at full pressure. */
    public void setDrawingOption(int option) {
        this.drawingOption = option;
    }

    public void setRenderingOption(int option) {
        this.renderingOption = option;
        if (paint != null) {
            setupTools();
        }
    }

    /**
     * Adds an input point: its width comes from the way moved since the last point and from the
     * pressure (0..255). A point within a pixel of the last one is dropped unless force is set.
     * Returns whether new stroke points were made.
     */
    public boolean addPoint(float x, float y, float pressure, long time, boolean force) {
        float dx = 0;
        float dy = 0;
        long dt = 0;
        if (!pathPoints.isEmpty()) {
            PathPoint last = pathPoints.lastElement();
            dx = x - last.x;
            dy = y - last.y;
            dt = time - last.time;
            if (!force && Math.abs(dx) < 1 && Math.abs(dy) < 1) {
                return false;
            }
        }
        float width = widthCalculator.computeWidth(dx, dy, dt, drawingOption == 0 ? 255.0F : pressure);
        lastWidth = width;
        int count = strokePoints.size();
        pathPoints.add(new PathPoint(new PointF(x, y), Math.max(0, Math.min(1, pressure / 255.0F)), width, time, force));
        // The limit is the thinnest width a stroke gets, where a tapering tail stops.
        limitReached = width <= Math.max(1.0F, paint.getStrokeWidth() / 10.0F);
        if (pathPoints.size() == 3) {
            // The spline's first window of four starts near input 1; one that begins on the first
            // input twice starts the stroke where the pen touched, as finishPath ends it.
            PathPoint a = pathPoints.get(0);
            PathPoint b = pathPoints.get(1);
            PathPoint c = pathPoints.get(2);
            strokeTool.addCubicSegment(a.x, a.y, a.pressure, a.height, a.x, a.y, a.pressure, a.height,
                    b.x, b.y, b.pressure, b.height, c.x, c.y, c.pressure, c.height);
        }
        strokeTool.addCubicFromTail();
        return strokePoints.size() > count;
    }

    public boolean appendPoint(float x, float y, float pressure, long time) {
        return addPoint(x, y, pressure, time, false);
    }

    /**
     * Hands the stroke points made since the last call to the renderer and returns the area to
     * redraw. The first call starts the stroke; later ones go on from the last point drawn.
     */
    public RectF updatePath(boolean sharp) {
        if (strokePoints.isEmpty()) {
            return new RectF();
        }
        int from = renderedCount == 0 ? 0 : renderedCount - 1;
        renderedCount = strokePoints.size();
        drawing = true;
        return renderer.updateRange(from, sharp);
    }

    /**
     * Ends the stroke: the last inputs are joined (a single tap becomes a dot), the tail is
     * extended for the pens that taper, the rest is drawn and the end cap added.
     */
    public RectF finishPath() {
        int n = pathPoints.size();
        if (n < 4) {
            strokeTool.finishStroke();
        } else {
            // The spline runs one input behind; a window ending on the last input twice brings it
            // most of the way to that input.
            PathPoint a = pathPoints.get(n - 3);
            PathPoint b = pathPoints.get(n - 2);
            PathPoint c = pathPoints.get(n - 1);
            strokeTool.addCubicSegment(a.x, a.y, a.pressure, a.height, b.x, b.y, b.pressure, b.height,
                    c.x, c.y, c.pressure, c.height, c.x, c.y, c.pressure, c.height);
        }
        strokeTool.extendStroke();
        if (strokePoints.isEmpty() && !pathPoints.isEmpty()) {
            PathPoint p = pathPoints.firstElement();
            StrokePoint dot = new StrokePoint(p.x, p.y, p.pressure);
            dot.setVector(1, 0, p.pressure, true);
            dot.opacity = p.height;
            strokePoints.add(dot);
        }
        RectF dirty = new RectF(updatePath(true));
        dirty.union(renderer.updateRange(-1, true));
        setFinished(true);
        return dirty;
    }

    /**
     * A finished stroke keeps its drawn bounds as the original rectangle and takes its corners
     * from them.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
        if (finished && corners == null) {
            originalBounds = new RectF(bounds);
            corners = rectToCorners(originalBounds);
            meshVertices = cornersToFloats(corners);
            cacheBounds = new Rect();
            originalBounds.roundOut(cacheBounds);
        }
    }

    @Override
    public void draw(Canvas canvas, RectF dirty) {
        if (!isDrawable()) {
            return;
        }
        canvas.save();
        RectF area = dirty == null ? null : new RectF(dirty);
        if (corners != null && originalBounds != null && originalBounds.width() > 0 && originalBounds.height() > 0) {
            Matrix m = new Matrix();
            m.setPolyToPoly(cornersToFloats(rectToCorners(originalBounds)), 0, cornersToFloats(corners), 0, 3);
            canvas.concat(m);
            Matrix inverse = new Matrix();
            if (area != null && m.invert(inverse)) {
                inverse.mapRect(area);
            }
        }
        renderer.draw(canvas, area == null ? new RectF(originalBounds != null ? originalBounds : bounds) : area);
        canvas.restore();
    }

    @Override
    public Bitmap createOffscreen(Rect roi, Bitmap dest, boolean isFinal) throws OutOfMemoryError {
        return drawOffscreen(roi, dest);
    }

    public StrokeInfo getStrokeInfo(boolean copy) {
        int n = pathPoints.size();
        android.graphics.PointF[] points = new android.graphics.PointF[n];
        float[] pressure = new float[n];
        for (int i = 0; i < n; i++) {
            PathPoint p = pathPoints.get(i);
            points[i] = new android.graphics.PointF(p.x, p.y);
            pressure[i] = p.height;
        }
        StrokeInfo info = new StrokeInfo(type.ordinal(), paint.getColor() & 0xffffff, alpha, paint.getStrokeWidth(),
                pressure, points, inputMethod == InputMethod.Tablet ? 1 : 0, n > 0 ? pathPoints.firstElement().time : 0);
        info.rectf = computeCenteredRect();
        info.originalRect = originalBounds == null ? new RectF(bounds) : new RectF(originalBounds);
        info.angle = angle;
        info.setID(mObjectID);
        return info;
    }

    @Override
    public ObjectInfo getObjectInfo(boolean copy) {
        return getStrokeInfo(copy);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (renderer != null) {
            renderer.release();
        }
        pathPoints.clear();
        strokePoints.clear();
    }

    public Interpolator getStrokeTool() {
        return strokeTool;
    }

    public void releaseStrokeTool() {
        strokeTool = null;
    }

    /**
     * Writes the header record (type, thickness, input, colour, width, point count, id: seven
     * 4-byte values) to this stroke's header file in dir.
     */
    void writeHeaderCache(File dir, ByteBuffer buffer) throws IOException {
        buffer.clear();
        buffer.putInt(type.ordinal()).putInt(thicknessParameter.ordinal()).putInt(inputMethod.ordinal())
                .putInt(paint.getColor()).putFloat(paint.getStrokeWidth()).putInt(strokePoints.size()).putInt(mObjectID);
        if (headerCache == null) {
            headerCache = File.createTempFile("strokeHeader", ".raw", dir);
        }
        write(headerCache, buffer, false);
    }

    /**
     * Writes every stroke point, 44 bytes each in the order StrokePoint(ByteBuffer) reads them, to
     * this stroke's point file in dir.
     */
    void writePointCache(File dir, ByteBuffer buffer) throws IOException {
        if (pointCache == null) {
            pointCache = File.createTempFile("strokePoints", ".raw", dir);
        }
        write(pointCache, null, false);
        for (StrokePoint p : strokePoints) {
            buffer.clear();
            buffer.putFloat(p.x).putFloat(p.y).putFloat(p.offsetX).putFloat(p.offsetY).putFloat(p.maxX).putFloat(p.maxY)
                    .putFloat(p.minX).putFloat(p.minY).putFloat(p.pressure).putFloat(p.widthScale).putFloat(p.heightScale);
            write(pointCache, buffer, true);
        }
    }

    private static void write(File file, ByteBuffer buffer, boolean append) throws IOException {
        FileOutputStream out = new FileOutputStream(file, append);
        try {
            if (buffer != null) {
                out.write(buffer.array(), 0, buffer.position());
            }
        } finally {
            out.close();
        }
    }

    /** Drops the pixel and record files kept for this stroke. */
    public void discardCache() {
        releaseMainFile();
        releaseTempFile();
        for (File f : new File[]{headerCache, pointCache}) {
            if (f != null) {
                f.delete();
            }
        }
        headerCache = null;
        pointCache = null;
    }

    public boolean isDrawable() {
        return renderer != null && strokePoints != null && !strokePoints.isEmpty();
    }

    /** A finished stroke is repainted whole on every draw; while drawing only new points are. */
    public boolean isFullRedraw() {
        return finished;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public boolean isDrawingFinished() {
        return finished;
    }

    public BitmapPaint getPaint() {
        return paint;
    }

    public Vector<PathPoint> getPathPoints() {
        return pathPoints;
    }

    public Vector<StrokePoint> getStrokePoints() {
        return strokePoints;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Type getType() {
        return type;
    }

    public ThicknessParameter getThicknessParameter() {
        return thicknessParameter;
    }

    public InputMethod getInputMethod() {
        return inputMethod;
    }

    public float getLastWidth() {
        return lastWidth;
    }

    public float[] getPressureBounds() {
        return pressureBounds;
    }

    public void setPressureBounds(float[] pressureBounds) {
        this.pressureBounds = pressureBounds;
    }

    public float[] getSpeedBounds() {
        return speedBounds;
    }

    public void setSpeedBounds(float[] speedBounds) {
        this.speedBounds = speedBounds;
    }

    public boolean isStatisticsEnabled() {
        return statisticsEnabled;
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }
}
