package com.samsung.sdraw;

import static com.samsung.sdraw.CanvasHarness.inkAround;
import static com.samsung.sdraw.CanvasHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedList;
import java.util.List;

/** Text boxes, images and background, objects, fill colour and the dropper, through CanvasView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasObjectsTest {

    /** A finger drag on the view (coordinates of that view), in five moves. */
    static void drag(View view, int x0, int y0, int x1, int y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 15 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        CanvasHarness.idle();
    }

    static void tap(View view, int x, int y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        CanvasHarness.idle();
    }

    static Bitmap solid(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The text box the canvas put into its layout. */
    static CursorEditText editorOf(CanvasView canvas) {
        ViewGroup parent = (ViewGroup) canvas.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof CursorEditText) {
                return (CursorEditText) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** Types as the soft keyboard does, through the box's input connection. */
    static void type(CursorEditText editor, String text) {
        editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        CanvasHarness.idle();
    }

    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Undoes and waits until the undo has run (on the engine's worker). */
    static void undo(final CanvasView canvas) throws Exception {
        assertTrue(canvas.undo());
        waitFor(() -> !canvas.getModeContext().mThreadGroup.workerThread.isBusy());
    }

    /** A square of four pen strokes, (100,100) to (200,200). */
    static void square(final CanvasView canvas) throws Exception {
        drag(canvas, 100, 100, 200, 100);
        drag(canvas, 200, 100, 200, 200);
        drag(canvas, 200, 200, 100, 200);
        drag(canvas, 100, 200, 100, 100);
        waitFor(() -> canvas.getObjectInfos().size() == 4);
    }

    @Test
    public void textBoxTypedStyledResizedAndMovedBecomesATextObject() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        TextSettingInfo style = canvas.getTextSettingInfo();
        style.setTextColor(Color.RED);
        style.setTextSize(15);
        style.setTextFont("serif");
        style.setTextType(1);
        style.setTextAlignment(Layout.Alignment.ALIGN_CENTER);
        canvas.setTextSettingInfo(style);
        canvas.changeModeTo(CanvasView.TEXT_MODE);

        tap(canvas, 60, 60);
        assertTrue(canvas.isShowTextBox());
        CursorEditText editor = editorOf(canvas);
        type(editor, "Hi");
        assertEquals("Hi", canvas.getTextBoxText().toString());

        int width = canvas.getTextBoxWidth();
        drag(editor, editor.getWidth() - 10, 100, editor.getWidth() - 90, 100);
        assertEquals(width - 90, canvas.getTextBoxWidth());
        canvas.showTextBox(false);
        assertFalse(canvas.isShowTextBox());
        canvas.showTextBox(true);

        tap(canvas, 280, 280);
        waitFor(() -> canvas.getTextInfos().size() == 1);
        assertFalse(canvas.isShowTextBox());
        TextInfo info = canvas.getTextInfos().get(0);
        assertEquals("Hi", info.text);
        assertEquals(Color.RED, info.color);
        assertEquals(15, info.size);
        assertEquals("serif", info.textFont);
        assertEquals(1, info.textStyle);
        assertEquals(Layout.Alignment.ALIGN_CENTER, info.alignment);
        assertEquals(width - 90, info.rectf.width(), 1);
        assertTrue(info.getID() > 0);
        assertTrue(canvas.isUndoable());
        assertTrue(count(canvas.getBitmap(true), Color.RED) > 50);

        canvas.changeModeTo(CanvasView.SELECT_MODE);
        final RectF start = new RectF(info.rectf);
        drag(canvas, (int) start.centerX(), (int) start.top + 10, (int) start.centerX() + 20, (int) start.top + 50);
        waitFor(() -> canvas.getTextInfos().get(0).rectf.left != start.left);
        RectF moved = canvas.getTextInfos().get(0).rectf;
        assertEquals(start.left + 20, moved.left, 1);
        assertEquals(start.top + 40, moved.top, 1);
        h.close();
    }

    @Test
    public void settingViewRestylesTheOpenTextBoxAndTheSelectedText() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        SettingView settings = new SettingView(h.activity);
        ((ViewGroup) canvas.getParent()).addView(settings);
        canvas.setSettingView(settings);
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        tap(canvas, 60, 60);
        CursorEditText editor = editorOf(canvas);
        type(editor, "Hi");

        settings.showView(3);
        settings.textSizeBar.setProgress(18);
        ((ViewGroup) settings.findView("text_palette")).getChildAt(3).performClick();
        int picked = canvas.getTextSettingInfo().getTextColor();
        assertEquals(18 * 4, editor.getText().getSpans(0, 2, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(picked, editor.getText().getSpans(0, 2, ForegroundColorSpan.class)[0].getForegroundColor());

        tap(canvas, 280, 280);
        waitFor(() -> canvas.getTextInfos().size() == 1);
        assertEquals(18, canvas.getTextInfos().get(0).size);
        assertTrue(canvas.selectObject(canvas.getTextInfos().get(0).getID()));
        settings.textSizeBar.setProgress(8);
        ((ViewGroup) settings.findView("text_palette")).getChildAt(5).performClick();
        TextInfo restyled = canvas.getTextInfos().get(0);
        assertEquals(8, restyled.size);
        assertNotEquals(picked, restyled.color);
        assertEquals(canvas.getTextSettingInfo().getTextColor(), restyled.color);
        h.close();
    }

    @Test
    public void textBoxOpenedOverStyledTextKeepsItsStyle() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        SpannableStringBuilder text = new SpannableStringBuilder("Bold");
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new FontSpan(h.activity, "serif"), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        canvas.createTextBox(new RectF(40, 40, 200, 120), text, Layout.Alignment.ALIGN_NORMAL);
        CanvasHarness.idle();
        assertEquals("Bold", canvas.getTextBoxText().toString());
        tap(canvas, 280, 280);
        waitFor(() -> canvas.getTextInfos().size() == 1);
        TextInfo info = canvas.getTextInfos().get(0);
        assertEquals(1, info.textStyle);
        assertEquals(Color.BLUE, info.color);
        assertEquals(new RectF(40, 40, 200, 120), info.rectf);
        h.close();
    }

    @Test
    public void textBoxDraggedAtItsRightEdgeOnTheCanvasTakesTheNewWidth() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        canvas.createTextBox(new RectF(40, 40, 200, 120), new SpannableStringBuilder("Hi"), Layout.Alignment.ALIGN_NORMAL);
        CanvasHarness.idle();
        CursorEditText editor = editorOf(canvas);
        int width = canvas.getTextBoxWidth();
        int x = editor.getRight() + 10;
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - 15, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + 15, 80, 0));
        CanvasHarness.idle();
        assertEquals(width + 25, canvas.getTextBoxWidth());
        // lifting the finger on the canvas ends the box
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + 15, 80, 0));
        waitFor(() -> canvas.getTextInfos().size() == 1);
        assertEquals(width + 25, canvas.getTextInfos().get(0).rectf.width(), 1);
        h.close();
    }

    @Test
    public void textTypedOnAZoomedCanvasKeepsTheSizeOfItsBox() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        canvas.zoomTo(2f);
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        tap(canvas, 100, 100);
        type(editorOf(canvas), "Hello world again and again");
        int width = canvas.getTextBoxWidth();
        int height = canvas.getTextBoxHeight();
        tap(canvas, 290, 290);
        waitFor(() -> canvas.getTextInfos().size() == 1);
        RectF rect = canvas.getTextInfos().get(0).rectf;
        assertEquals(width, rect.width(), 1);
        assertEquals(height, rect.height(), 1);
        h.close();
    }

    @Test
    public void imagesAndBackgroundShowOnTheCanvas() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        canvas.setBackgroundColor(Color.GREEN);
        assertEquals(Color.GREEN, canvas.getBitmap(false).getPixel(150, 250));
        assertEquals(0, canvas.getBitmap(true).getPixel(150, 250));

        canvas.setBitmap(solid(Color.RED, 100, 100), true);
        assertEquals(Color.RED, canvas.getBitmap(true).getPixel(50, 50));
        assertEquals(0, canvas.getBitmap(true).getPixel(150, 150));

        assertTrue(canvas.drawImageObject(new ImageInfo(solid(Color.BLUE, 60, 40), new RectF(150, 50, 270, 130), 7), false));
        Bitmap drawn = canvas.getBitmap(true);
        assertEquals(Color.BLUE, drawn.getPixel(160, 90));
        assertEquals(0, drawn.getPixel(210, 40));
        assertEquals(new RectF(150, 50, 270, 130), canvas.getImageInfos().get(0).rectf);

        assertTrue(canvas.selectObject(7));
        canvas.rotateImageSprite(false);
        assertEquals(90, canvas.getImageInfos().get(0).angle, 0);
        Bitmap turned = canvas.getBitmap(true);
        assertEquals(0, turned.getPixel(160, 90));
        assertEquals(Color.BLUE, turned.getPixel(210, 40));
        undo(canvas);
        assertEquals(0, canvas.getImageInfos().get(0).angle, 0);
        assertEquals(Color.BLUE, canvas.getBitmap(true).getPixel(160, 90));

        canvas.setBackgroundImage(solid(Color.YELLOW, 100, 100));
        assertEquals(Color.YELLOW, canvas.getBitmap(false).getPixel(150, 250));
        canvas.setBackgroundTemplate(solid(Color.CYAN, 30, 10), solid(Color.MAGENTA, 30, 10), solid(Color.BLUE, 30, 10));
        Bitmap template = canvas.getBitmap(false);
        assertEquals(Color.CYAN, template.getPixel(150, 5));
        assertEquals(Color.MAGENTA, template.getPixel(150, 150));
        assertEquals(Color.BLUE, template.getPixel(150, 295));
        h.close();
    }

    @Test
    public void objectsAreSelectedMovedResizedTurnedChangedAndDeleted() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        h.stroke(30, 130, 50);
        h.stroke(30, 130, 150);
        waitFor(() -> canvas.getObjectInfos().size() == 2);
        LinkedList<ObjectInfo> infos = canvas.getObjectInfos();
        assertNotEquals(infos.get(0).getID(), infos.get(1).getID());

        ObjectInfo hit = canvas.selectObject(80, 150);
        assertEquals(infos.get(1).getID(), hit.getID());
        assertEquals(CanvasView.SELECT_MODE, canvas.getMode());
        assertEquals(CanvasView.ObjectType.Stroke, canvas.getSelectedObjectType());
        drag(canvas, 80, 150, 80, 220);
        waitFor(() -> inkAround(canvas.getBitmap(true), 80, 220));
        assertFalse(inkAround(canvas.getBitmap(true), 80, 150));
        assertTrue(canvas.isUndoable());

        StrokeInfo first = (StrokeInfo) canvas.getObjectInfos().get(0);
        first.rectf.offset(100, 30);
        assertTrue(canvas.changeObject(first));
        assertTrue(inkAround(canvas.getBitmap(true), 180, 80));
        assertFalse(inkAround(canvas.getBitmap(true), 80, 50));

        assertTrue(canvas.drawImageObject(new ImageInfo(solid(Color.BLUE, 40, 40), new RectF(150, 150, 230, 230), 9), false));
        assertTrue(canvas.selectObject(9));
        drag(canvas, 230, 230, 270, 270);
        assertEquals(new RectF(150, 150, 270, 270), canvas.getImageInfos().get(0).rectf);
        drag(canvas, 210, 110, 290, 210);
        assertEquals(90, canvas.getImageInfos().get(0).angle, 0);
        undo(canvas);
        assertEquals(0, canvas.getImageInfos().get(0).angle, 0);

        CanvasHarness.ObjectListener listener = new CanvasHarness.ObjectListener();
        canvas.setOnObjectListener(listener);
        int id = infos.get(0).getID();
        assertTrue(canvas.deleteObject(id, true));
        assertEquals(List.of(id), listener.deleted);
        assertEquals(2, canvas.getObjectInfos().size());
        assertFalse(inkAround(canvas.getBitmap(true), 180, 80));
        undo(canvas);
        assertEquals(3, canvas.getObjectInfos().size());
        assertTrue(inkAround(canvas.getBitmap(true), 180, 80));
        assertTrue(canvas.selectObject(9));
        assertTrue(canvas.deleteSelectedObject());
        assertTrue(canvas.getImageInfos().isEmpty());
        assertEquals(List.of(id, 9), listener.deleted);
        h.close();
    }

    @Test
    public void objectsAreGroupedUngroupedReorderedAndMovedOnceInMultiSelect() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        canvas.drawImageObject(new ImageInfo(solid(Color.RED, 20, 20), new RectF(50, 50, 150, 150), 1), false);
        canvas.drawImageObject(new ImageInfo(solid(Color.BLUE, 20, 20), new RectF(100, 100, 200, 200), 2), false);
        assertEquals(Color.BLUE, canvas.getBitmap(true).getPixel(125, 125));
        canvas.selectObject(1);
        canvas.bringSpriteToTop();
        assertEquals(1, canvas.getObjectInfos().getLast().getID());
        assertEquals(Color.RED, canvas.getBitmap(true).getPixel(125, 125));

        canvas.setMultiSelectMode(true);
        assertTrue(canvas.selectObject(new RectF(0, 0, 300, 300), true));
        assertEquals(2, canvas.getSelectedObjectInfos().size());
        canvas.groupSprites();
        assertEquals(1, canvas.getObjectInfos().size());
        assertTrue(canvas.getObjectInfos().get(0) instanceof GroupInfo);
        canvas.ungroupGroupedSprite();
        assertEquals(2, canvas.getObjectInfos().size());

        assertTrue(canvas.moveObject(canvas.getObjectInfos(), 10, 0, true));
        assertEquals(50 + 100 + 2 * 10, canvas.getImageInfos().getFirst().rectf.left + canvas.getImageInfos().getLast().rectf.left, 0.01);
        ObjectInfo group = canvas.groupObject(canvas.getObjectInfos(), true);
        assertNotNull(group);
        assertEquals(2, canvas.ungroupObject(group, false).size());

        // a batch with an object that makes no sprite is refused, and the canvas still redraws after it
        assertFalse(canvas.drawObject(new LinkedList<ObjectInfo>(List.of(new ImageInfo(solid(Color.RED, 20, 20), new RectF(20, 220, 80, 280), 3), new ObjectInfo())), true, false));
        canvas.setPenMode();
        h.stroke(30, 270, 260);
        waitFor(() -> canvas.getStrokeInfos().size() == 1);
        undo(canvas);
        assertFalse(inkAround(canvas.getBitmap(true), 150, 260));
        h.close();
    }

    @Test
    public void objectInfosDrawnIntoAnotherCanvasShowTheSameObjects() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        h.stroke(30, 130, 50);
        waitFor(() -> canvas.getObjectInfos().size() == 1);
        canvas.drawImageObject(new ImageInfo(solid(Color.BLUE, 40, 40), new RectF(150, 150, 230, 230), 9), false);
        canvas.drawTextObject(new TextInfo(Color.RED, 12, "Yo", new RectF(20, 200, 140, 260), 0,
                Layout.Alignment.ALIGN_NORMAL, "sans-serif"), false);
        Bitmap original = canvas.getBitmap(true);

        CanvasHarness h2 = new CanvasHarness(300, 300);
        final CanvasView copy = h2.canvas;
        // refused objects leave the canvas taking the next ones
        assertFalse(copy.drawImageObject(null, false));
        assertFalse(copy.drawTextObject(new TextInfo(Color.RED, 12, "", new RectF(20, 200, 140, 260), 0,
                Layout.Alignment.ALIGN_NORMAL, "sans-serif"), false));
        for (ObjectInfo info : canvas.getObjectInfos()) {
            if (info instanceof StrokeInfo) {
                assertTrue(copy.drawStrokeObject((StrokeInfo) info));
            } else if (info instanceof ImageInfo) {
                assertTrue(copy.drawImageObject((ImageInfo) info, false));
            } else {
                assertTrue(copy.drawTextObject((TextInfo) info, false));
            }
        }
        waitFor(() -> copy.getObjectInfos().size() == 3);
        Bitmap copied = copy.getBitmap(true);
        assertTrue(inkAround(copied, 80, 50));
        assertEquals(Color.BLUE, copied.getPixel(190, 190));
        assertEquals(count(original, Color.RED), count(copied, Color.RED), 20);
        h2.close();
        h.close();
    }

    @Test
    public void fillColourFillsTheClosedAreaAndTheDropperGivesItsColourToThePen() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        square(canvas);
        FillingSettingInfo filling = canvas.getFillingSettingInfo();
        filling.setFillingColor(Color.BLUE);
        canvas.setFillingSettingInfo(filling);
        canvas.setFillColorMode(true);
        tap(canvas, 150, 150);
        waitFor(() -> canvas.getFillColorInfos().size() == 1);
        Bitmap filled = canvas.getBitmap(true);
        assertEquals(Color.BLUE, filled.getPixel(150, 150));
        assertEquals(0, filled.getPixel(50, 50));
        assertTrue(canvas.getFillColorInfos().get(0).getID() > 0);
        assertTrue(canvas.isUndoable());
        // a fill off the canvas is refused, and the next one still goes in
        FillColorInfo fill = canvas.getFillColorInfos().get(0);
        assertFalse(canvas.drawFillColorObject(new FillColorInfo(Color.RED, -5, 150, fill.fillingBound, fill.cachePath)));
        assertTrue(canvas.drawFillColorObject(fill));

        final int[] heard = {0};
        canvas.setOnDropperColorChangeListener(new CanvasView.OnDropperColorChangeListener() {
            public void onDropperColorChanged(int color) {
                heard[0] = color;
            }
        });
        canvas.setPenMode();
        canvas.addDropperSettingView((ViewGroup) canvas.getParent());
        canvas.setDropperMode(true);
        tap(canvas, 150, 150);
        assertEquals(Color.BLUE, heard[0]);
        canvas.setDropperMode(false);
        assertEquals(Color.BLUE, canvas.getPenSettingInfo().getPenColor());
        h.stroke(30, 270, 250);
        waitFor(() -> canvas.getStrokeInfos().size() == 5);
        int pen = canvas.getBitmap(true).getPixel(150, 250);
        assertTrue(Color.blue(pen) > 200 && Color.red(pen) < 50 && Color.alpha(pen) > 200);
        h.close();
    }

    @Test
    public void dropperInFillModeGivesTheNextFillItsColour() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        canvas.setBackgroundColor(Color.RED);
        square(canvas);
        canvas.setFillColorMode(true);
        canvas.addDropperSettingView((ViewGroup) canvas.getParent());
        canvas.setDropperMode(true);
        tap(canvas, 250, 250);
        canvas.setDropperMode(false);
        tap(canvas, 150, 150);
        waitFor(() -> canvas.getFillColorInfos().size() == 1);
        assertEquals(Color.RED, canvas.getBitmap(true).getPixel(150, 150));
        h.close();
    }

    @Test
    public void fillOnAZoomedCanvasFillsWhereTheFingerIs() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 300);
        final CanvasView canvas = h.canvas;
        square(canvas);
        canvas.setFillColorMode(true);
        canvas.zoomTo(2f);
        // (150, 280) on the view is (150, 140) on the canvas, inside the square.
        tap(canvas, 150, 280);
        waitFor(() -> canvas.getFillColorInfos().size() == 1);
        Bitmap filled = canvas.getBitmap(true);
        assertNotEquals(0, filled.getPixel(150, 150));
        assertEquals(0, filled.getPixel(250, 250));
        h.close();
    }
}
