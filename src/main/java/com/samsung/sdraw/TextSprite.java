/*
 * Places an editable text box on the canvas. A Data pair holds the text and a DynamicLayout built
 * over it. The getters for color, size, style and font read the spans on the text's leading run
 * and fall back to defaults. Drawing renders the layout into a temporary bitmap and stretches it
 * over the sprite's four corners, so moving corners resizes or skews the box. layoutAt must run
 * first, since it creates the paints and Data that drawing and the getters use.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * bounds is reset by each layout call to the resolved width and the given height, starting at 0,0.
 */
class TextSprite extends AbstractSprite {
    private Context context;
    public RectF bounds;

    /**
     * Holds the editable text together with the layout that wraps it. dispose empties both.
     */
    public static class Data {

        public Editable mText;
        public DynamicLayout mLayout;

    }


    private TextPaint textPaint;
    private Paint strokePaint;
    /**
     * The point given to layoutAt, kept separately from the corner positions.
     */
    public PointF origin;


    private Data data;

    public TextSprite(Context context) {
        this.context = context;
        origin = new PointF();
    }
 
    public int getColor() {
        Editable text = data.mText; 
        // nextSpanTransition finds where the first run of color spans ends, so only spans starting
        // in that run are seen.
        int nx = text.nextSpanTransition(0, text.length(),  android.text.style.ForegroundColorSpan.class); 
        android.text.style.ForegroundColorSpan[] spans = text.getSpans(0, nx,  android.text.style.ForegroundColorSpan.class); 

        // The color comes from the first ForegroundColorSpan run only. Text with no such span
        // falls back to Setting.DEFAULT_TEXT_COLOR.
        return spans.length > 0? spans[0].getForegroundColor() : Setting.DEFAULT_TEXT_COLOR;
    }
    
    public Layout getLayout() {
        return data.mLayout;
    }
    
    public int getTextSize() {
        Editable text = data.mText; 
        int nx = text.nextSpanTransition(0, text.length(),  android.text.style.AbsoluteSizeSpan.class); 
        android.text.style.AbsoluteSizeSpan[] spans = text.getSpans(0, nx,  android.text.style.AbsoluteSizeSpan.class); 

        // The first size span's value is divided by 4, so a span of 40 reports 10. Text with no
        // size span also reports 10.
        return spans.length > 0? (spans[0].getSize()/4) : 10;
    }
    
    /*
     * Bit flags: 1 bold, 2 italic, 4 underline
     * */
    public int getStyle() {
        Editable text = data.mText;
        int style = 0; 
        // Only StyleSpan values 1 and 2 set the bold and italic bits. Bold and italic spans
        // together give style 3.
        int nx = text.nextSpanTransition(0, text.length(),  StyleSpan.class);
        StyleSpan[] spans = text.getSpans(0, nx, StyleSpan.class);

        for (int i = 0; i < spans.length; i++){
            if (spans[i].getStyle() == 1){
                style = style | 1;
            }
            if (spans[i].getStyle() == 2){
                style = style | 2;
            }
        }
        
        // Any underline span on the leading run sets bit 4, whatever its extent.
        nx = text.nextSpanTransition(0, text.length(),  UnderlineSpan.class);
        UnderlineSpan[] underlineSpans = text.getSpans(0, nx, UnderlineSpan.class);
        if (underlineSpans.length > 0) {
            style = style | 4;
        }
        
        return style;
    }

    public Layout.Alignment getAlignment(){
        return data.mLayout.getAlignment();
    }

    public String getFontFamily() {
        Editable text = data.mText; 
        int nx = text.nextSpanTransition(0, text.length(),  FontFamilySpan.class); 
        FontFamilySpan[] spans = text.getSpans(0, nx,  FontFamilySpan.class); 

        // With no FontFamilySpan on the leading run, the default family Setting.DEFAULT_TEXT_FONT is returned.
        return spans.length > 0? spans[0].getFamily() : Setting.DEFAULT_TEXT_FONT;
    }

    public Editable getText() {
        return data.mText; 
    }
    
    
    /**
     * strokePaint has no color set and serves only as the paint for the bitmap mesh in draw.
     */
    private void initPaints()  {

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.measureText("H");
        
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFilterBitmap(true);

    }//init end

    
    /**
     * A width of -1, or any other negative width, is replaced by the text's unwrapped width under
     * textPaint. Text 90 pixels wide passed with -1 gets a 90-pixel layout and bounds 90 by
     * height.
     */
    private void setupLayout(Editable text, int width, int height, Layout.Alignment alignment) {
        
        int w = width;
        if(w == -1)
            w = (int)DynamicLayout.getDesiredWidth(text, textPaint);
        if(w < 0)
            w = (int)DynamicLayout.getDesiredWidth(text, textPaint);
        
        data = new TextSprite.Data();
        data.mText = text;
        data.mLayout = new DynamicLayout(text, textPaint, w, alignment, 1f, 0, false);
        bounds = new RectF(0, 0, w, height);
        computeBounds();

    }

    /**
     * The corners are set before the layout is built. setupLayout then needs textPaint, so
     * initPaints must run between them.
     */
    public void layoutAt(Editable editable, float x, float y, int width, int height, Layout.Alignment alignment) {

        origin = new PointF(x, y);

        // The four corners are set before the paints exist. meshVertices is rebuilt from them, so
        // later draws read this mesh.
        corners = rectToCorners(new RectF(x, y, x + width, y + height));
        meshVertices = cornersToFloats(corners);

        initPaints();
        setupLayout(editable, width, height, alignment);

    }

    /**
     * The point argument is not used. Measuring and layout rely on the textPaint created by an
     * earlier layoutAt, and corners are left unchanged.
     */
    public void layoutAtPoint(Editable editable, PointF point,  int width, int height, Layout.Alignment alignment) {

        int w = width;
        if(w == -1)
            w = (int)DynamicLayout.getDesiredWidth(editable, textPaint);
        setupLayout(editable, w, height, alignment);


    }

    @Override
    public synchronized void draw(Canvas canvas, RectF clipBounds) {
      // The layout is rebuilt at the current width getWidth() on each draw, so text rewraps after a
      // resize.
      data.mLayout = new DynamicLayout(data.mText, textPaint, 
              (int)getWidth(), getAlignment(), 1f, 0, false);

        Canvas internalCanvas = new Canvas();
        // Each dimension is at least 1, because Bitmap.createBitmap rejects zero sizes. An empty
        // box still draws a 1-by-1 bitmap.
        Bitmap temp = Bitmap.createBitmap((int)getWidth() > 0? (int)getWidth() : 1, (int)getHeight() > 0? (int)getHeight() : 1, Bitmap.Config.ARGB_8888);
        internalCanvas.setBitmap(temp);
        data.mLayout.draw(internalCanvas);
        
        meshVertices = cornersToFloats(corners);

        // One 1x1 mesh cell maps the text bitmap onto the four corners in meshVertices, so a skewed quad
        // draws as skewed text.
        canvas.drawBitmapMesh(temp, 1, 1, meshVertices, 0, null, 0, strokePaint);

        // The temporary bitmap exists only for this draw and is released after the mesh is drawn.
        BitmapUtils.recycleBitmap(temp);
    }

    /**
     * Clearing the Editable empties the shared text object, not just this sprite's reference to
     * it.
     */
    @Override
    public void dispose() {

        data.mLayout = null;
        if (data.mText != null) {
            data.mText.clear(); 
            data.mText = null;
        }

    }

    TextInfo toTextInfo(boolean forHistory) {

        // Fields are gathered from the span getters and the centered rect. The forHistory flag
        // does not change the result.
        TextInfo textInfo = new TextInfo(getColor(), getTextSize(), getText().toString(), computeCenteredRect(), getStyle(), getAlignment(), getFontFamily());
        
        textInfo.setID(mObjectID);

        return textInfo; 
    }

    @Override
    public ObjectInfo getObjectInfo(boolean forHistory) {
        return toTextInfo(forHistory);
    }

    /** Gives the text box the height, coming from the previous one. */
    public void setStart(int height, int previousHeight) {
        moveBottom(previousHeight, height);
    }

    /**
     * Only the bottom corners corners[2] and corners[3] move. The mesh meshVertices is rebuilt so the next draw uses
     * the new shape.
     */
    public void moveBottom(float oldY, float newY) {
        // newY acts as the new height and oldY only decides whether anything changes. With a top
        // of 100, a bottom of 150 and newY 80, the bottom corners move to 180.
        if (oldY != newY) {
            corners[2].y += newY - (corners[2].y - corners[0].y);
            corners[3].y += newY - (corners[3].y - corners[1].y);
            meshVertices = cornersToFloats(corners);
        }
    }

    /** The width the text is laid out in. */
    int getCurrentWidth() {
        return (int) getWidth();
    }

    /** Gives the text the size, keeping its top-left corner. */
    void resize(int width, int height) {
        // Both moves keep the top-left corner and set the right and bottom edges relative to it.
        moveRight(getWidth(), width);
        moveBottom(getHeight(), height);
    }

    public void moveRight(float oldX, float newX) {
        if(oldX != newX) {
            // As in moveBottom, the right corners are placed newX from the left corners. With a
            // left of 10, a right of 60 and newX 120, the right becomes 130.
            corners[1].x += newX - (corners[1].x - corners[0].x);
            corners[3].x += newX - (corners[3].x - corners[2].x);
            meshVertices = cornersToFloats(corners);
        }
    }

    @Override
    public synchronized Bitmap createOffscreen(Rect clipBounds, Bitmap bitmap, boolean isPara) throws OutOfMemoryError {

        Canvas canvas = null;

        // Without a supplied bitmap, one the size of clipBounds is allocated, at least 1 by 1. A
        // supplied bitmap is drawn into as given.
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(clipBounds.width() > 0 ? clipBounds.width() : 1, clipBounds.height() > 0 ? clipBounds.height() : 1, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);

        canvas.save();
        // Translating by the clip origin makes the scene point at clipBounds' top-left land at the
        // bitmap's 0,0.
        canvas.translate(-clipBounds.left, -clipBounds.top);

        RectF bounds = new RectF(clipBounds);
        // isPara draws the flat layout at its own origin with no corner mesh. Otherwise the mesh
        // drawing in draw is used.
        if (isPara)
            data.mLayout.draw(canvas);
        else
            draw(canvas, bounds);


        canvas.restore();

        return bitmap;

    }

}
