package com.samsung.sdraw;

import static com.samsung.sdraw.CanvasHarness.idle;
import static com.samsung.sdraw.CanvasHarness.inkAround;
import static com.samsung.sdraw.CanvasHarness.screen;
import static com.samsung.sdraw.CanvasHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.samsung.spensdk.SCanvasConstants;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * CanvasView's controls as an app uses them: zoom and pan, the setting view, hover and stylus,
 * resources and the listeners.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasControlsTest {
    private final List<String> heard = new ArrayList<>();

    private static MotionEvent pointers(long down, long time, int action, int tool, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                tool == MotionEvent.TOOL_TYPE_FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS, 0);
    }

    private CanvasView.OnCanvasMatrixChangeListener matrixRecorder() {
        return new CanvasView.OnCanvasMatrixChangeListener() {
            public void onMatrixChanged(Matrix matrix) {
                float[] v = new float[9];
                matrix.getValues(v);
                heard.add("matrix " + v[Matrix.MSCALE_X] + " " + Math.round(v[Matrix.MTRANS_X]) + " " + Math.round(v[Matrix.MTRANS_Y]));
            }

            public void onMatrixChangedByScrollbar(Matrix matrix) {
                heard.add("scroll bar");
            }

            public void onMatrixChangeEnd() {
                heard.add("end");
            }
        };
    }

    private String last() {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void zoomAndPanMoveTheDrawingOnScreenAndATouchLandsWhereItIsShown() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        canvas.setOnCanvasMatrixChangeListener(matrixRecorder());
        h.stroke(30, 270, 40);
        waitFor(() -> canvas.isUndoable());
        assertFalse(inkAround(screen(canvas), 150, 80));

        canvas.zoomTo(2);
        assertEquals(2, canvas.getZoomLevel(), 0.001);
        assertEquals("matrix 2.0 -150 0", last());
        assertTrue(inkAround(screen(canvas), 150, 80));

        canvas.panBy(0, 60);
        assertEquals("matrix 2.0 -150 -60", last());
        Bitmap shown = screen(canvas);
        assertTrue(inkAround(shown, 150, 20));
        assertFalse(inkAround(shown, 150, 80));

        // a stroke at view y 160 lies at canvas y (160 + 60) / 2
        h.stroke(120, 180, 160);
        waitFor(() -> canvas.getObjectInfos().size() == 2);
        Bitmap drawn = canvas.getBitmap(true);
        assertTrue(inkAround(drawn, 150, 110));
        assertFalse(inkAround(drawn, 150, 160));

        canvas.panTo(0, 0);
        assertEquals("matrix 2.0 0 0", last());
        assertTrue(inkAround(screen(canvas), 100, 80));

        // the horizontal scroll bar (its image loads with the first frame) drags the view along
        assertTrue(inkAround(screen(canvas), 30, 185));
        heard.clear();
        canvas.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 60, 185, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(1000, 1020, MotionEvent.ACTION_MOVE, 90, 185, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(1000, 1040, MotionEvent.ACTION_UP, 90, 185, 0));
        assertEquals(List.of("matrix 2.0 -68 0", "scroll bar"), heard);
        assertEquals(2, canvas.getObjectInfos().size());
        h.close();
    }

    @Test
    public void zoomKeepsItsLimitsObeysItsSwitchesAndFollowsAPinch() throws Exception {
        CanvasHarness h = new CanvasHarness(600, 400);
        CanvasView canvas = h.canvas;
        canvas.setOnCanvasMatrixChangeListener(matrixRecorder());
        canvas.setMaxZoom(3);
        canvas.zoomTo(5);
        assertEquals(3, canvas.getScale(), 0.001);
        canvas.setMinZoom(1.5f);
        canvas.zoomTo(1);
        assertEquals(1.5, canvas.getScale(), 0.001);

        canvas.setZoomEnable(false);
        canvas.zoomTo(2);
        assertEquals(1.5, canvas.getScale(), 0.001);
        canvas.setZoomEnable(true);
        canvas.setEnableZoom(false);
        canvas.zoomTo(2);
        assertEquals(1.5, canvas.getScale(), 0.001);
        canvas.setEnableZoom(true);
        canvas.zoomTo(1);

        // two fingers spreading from 200 to 400 apart zoom in; lifting them ends the change
        heard.clear();
        long down = 1000;
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        canvas.dispatchTouchEvent(pointers(down, down, MotionEvent.ACTION_DOWN, finger, 200, 200));
        canvas.dispatchTouchEvent(pointers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, finger, 200, 200, 400, 200));
        for (int i = 1; i <= 5; i++) {
            canvas.dispatchTouchEvent(pointers(down, down + 10 + 15 * i, MotionEvent.ACTION_MOVE, finger,
                    200 - 20 * i, 200, 400 + 20 * i, 200));
        }
        canvas.dispatchTouchEvent(pointers(down, down + 100, MotionEvent.ACTION_POINTER_UP | 1 << 8, finger, 100, 200, 500, 200));
        canvas.dispatchTouchEvent(pointers(down, down + 110, MotionEvent.ACTION_UP, finger, 100, 200));
        idle();
        float pinched = canvas.getScale();
        assertTrue(pinched > 2);
        assertEquals("end", last());

        // an application's matrix turns zooming off
        canvas.setMatrix(new Matrix());
        canvas.zoomTo(1.5f);
        assertEquals(pinched, canvas.getScale(), 0.001);
        h.close();
    }

    /** The canvas with a setting view beside it, as an application lays them out. */
    private static SettingView settingViewOf(CanvasHarness h) {
        SettingView view = new SettingView(h.activity);
        ((ViewGroup) h.canvas.getParent()).addView(view);
        h.canvas.setSettingView(view);
        idle();
        return view;
    }

    private static int strokeColorAt(CanvasView canvas, int x, int y) {
        return canvas.getBitmap(true).getPixel(x, y);
    }

    @Test
    public void settingViewWidthSwatchPickerAndPresetDrawTheNextStrokes() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        SettingView view = settingViewOf(h);
        view.showView(SCanvasConstants.SCANVAS_SETTINGVIEW_PEN);
        idle();
        view.penWidthBar.setProgress(40);
        ((ViewGroup) view.findView("pen_palette")).getChildAt(3).performClick();
        view.findView("preset_add").performClick();

        ColorPicker picker = view.penPicker;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 50, 0));
        int picked = ((BitmapDrawable) picker.getDrawable()).getBitmap().getPixel(60, 50) | 0xFF000000;
        h.stroke(30, 270, 50);
        waitFor(() -> canvas.isUndoable());
        assertEquals(picked, strokeColorAt(canvas, 150, 50));
        assertEquals(40, canvas.getStrokeInfos().getFirst().width, 0.001);

        ((ViewGroup) view.findView("preset_items")).getChildAt(0).performClick();
        h.stroke(30, 270, 150);
        waitFor(() -> canvas.getObjectInfos().size() == 2);
        assertEquals(0xFFE02020, strokeColorAt(canvas, 150, 150));
        h.close();
    }

    @Test
    public void settingViewPanelsSwitchPensShowTheirKindAndClearTheCanvas() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        SettingView view = settingViewOf(h);
        canvas.setOnSettingViewShowListener(new CanvasView.OnSettingViewShowListener() {
            public void onFillingSettingViewShow(boolean isShow) {
            }

            public void onEraserSettingViewShow(boolean isShow) {
                heard.add("eraser shown " + isShow);
            }

            public void onPenSettingViewShow(boolean isShow) {
                heard.add("pen shown " + isShow);
            }

            public void onTextSettingViewShow(boolean isShow) {
            }
        });
        view.setSettingStrokeChangeListener(new SettingStrokeChangeListener() {
            public void onBeautifyPenStyleParameterBeautifyStyleIDChanged(int styleId) {}
            public void onBeautifyPenStyleParameterCursiveChanged(int cursive) {}
            public void onBeautifyPenStyleParameterDummyChanged(int dummy) {}
            public void onBeautifyPenStyleParameterFillStyleChanged(int fillStyle) {}
            public void onBeautifyPenStyleParameterModulationChanged(int modulation) {}
            public void onBeautifyPenStyleParameterSustenanceChanged(int sustenance) {}
            public void onClearAll(boolean clearAll) { heard.add("clear"); }
            public void onEraserWidthChanged(int width) { heard.add("eraser " + width); }
            public void onStrokeAlphaChanged(int alpha) {}
            public void onStrokeColorChanged(int color) {}
            public void onStrokeStyleChanged(int style) { heard.add("style " + style); }
            public void onStrokeWidthChanged(int width) {}
        });
        view.showView(SCanvasConstants.SCANVAS_SETTINGVIEW_PEN);
        ViewGroup types = view.findView("pen_types");
        types.getChildAt(1).performClick();
        assertEquals(StrokeSprite.Type.values()[1], canvas.getModeContext().mSetting.getStrokeType());
        // the last pen button holds the Chinese brush and the beautify pen, which draws in mode 7
        types.getChildAt(4).performClick();
        view.findView("pen_tab_beautify").performClick();
        assertEquals(7, canvas.getModeContext().getMode());
        assertEquals(CanvasView.PEN_MODE, canvas.getMode());
        types.getChildAt(0).performClick();
        h.stroke(30, 270, 100);
        waitFor(() -> canvas.isUndoable());

        canvas.changeModeTo(CanvasView.ERASER_MODE);
        view.showView(SCanvasConstants.SCANVAS_SETTINGVIEW_ERASER);
        view.eraserWidthBar.setProgress(30);
        assertEquals(30, canvas.getModeContext().mSetting.getStrokeWidth(), 0.001);
        view.findView("clear_all").performClick();
        waitFor(() -> canvas.getObjectInfos().isEmpty());
        assertFalse(inkAround(canvas.getBitmap(true), 150, 100));
        assertTrue(canvas.isUndoable());
        assertEquals(List.of("pen shown true", "style 1", "style 5", "style 7", "style 0", "pen shown false",
                "eraser shown true", "eraser 30", "clear"), heard);
        h.close();
    }

    private static void putPenHoverSettings(CanvasView canvas) {
        Settings.System.putInt(canvas.getContext().getContentResolver(), "pen_hovering", 1);
        Settings.System.putInt(canvas.getContext().getContentResolver(), "pen_hovering_list_scroll", 1);
    }

    @Test
    public void penHoveringAtTheEdgeOfAZoomedCanvasScrollsItUntilItLeaves() throws Exception {
        ShadowBuild.setVersionRelease("4.1.2");
        CanvasHarness h = new CanvasHarness(300, 200);
        CanvasView canvas = h.canvas;
        canvas.setOnCanvasMatrixChangeListener(matrixRecorder());
        canvas.setOnHoverScrollListener(new CanvasView.OnHoverScrollListener() {
            public void onHoverScrollChange(int edge) {
                heard.add("edge " + edge);
            }

            public void onHoverScrollEnd() {
                heard.add("hover end");
            }
        });
        canvas.zoomTo(2);
        heard.clear();

        // without the system's pen hover settings the edge does not scroll
        int stylus = MotionEvent.TOOL_TYPE_STYLUS;
        canvas.dispatchGenericMotionEvent(pointers(0, 0, MotionEvent.ACTION_HOVER_ENTER, stylus, 290, 100));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        screen(canvas);
        canvas.dispatchGenericMotionEvent(pointers(0, 0, MotionEvent.ACTION_HOVER_EXIT, stylus, 150, 100));
        assertTrue(heard.isEmpty());

        putPenHoverSettings(canvas);
        canvas.dispatchGenericMotionEvent(pointers(0, 0, MotionEvent.ACTION_HOVER_ENTER, stylus, 290, 100));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        screen(canvas);
        // the right edge (4): one step of 10 at scale 2 shows more of the right side
        assertEquals(List.of("edge 4", "matrix 2.0 -170 0", "scroll bar"), heard);
        canvas.dispatchGenericMotionEvent(pointers(0, 0, MotionEvent.ACTION_HOVER_EXIT, stylus, 150, 100));
        screen(canvas);
        assertEquals("hover end", last());
        h.close();
    }

    @Test
    public void outOfMemoryIsReportedAndTouchWaitsUntilTheMonitorFindsMemoryAgain() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        canvas.setOutOfMemoryListener(() -> heard.add("out of memory"));
        final SystemResourceMonitor monitor = canvas.getModeContext().mThreadGroup.resourceMonitor;
        // held while the out-of-memory state is checked: its periodic check would end that state
        monitor.stop();
        canvas.setCanvasSize(30000, 30000);
        assertEquals(List.of("out of memory"), heard);
        assertEquals(SystemResourceMonitor.MainResource.OutOfMemory, monitor.getMainResource());
        h.stroke(30, 270, 100);
        idle();
        assertTrue(canvas.getObjectInfos().isEmpty());

        canvas.setCanvasSize(300, 200);
        monitor.start();
        waitFor(() -> monitor.getMainResource() == SystemResourceMonitor.MainResource.Memory);
        h.stroke(30, 270, 100);
        waitFor(() -> canvas.isUndoable());
        assertTrue(inkAround(canvas.getBitmap(true), 150, 100));
        h.close();
    }

    @Test
    public void theOtherListenersHearTheirEvents() throws Exception {
        ShadowBuild.setVersionRelease("4.4.2");
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        CanvasView second = new CanvasView(h.activity);
        second.setOnInitializeFinishListener(() -> heard.add("initialized"));
        ((ViewGroup) canvas.getParent()).addView(second, new RelativeLayout.LayoutParams(100, 100));
        idle();
        assertEquals(List.of("initialized"), heard);
        heard.clear();

        canvas.setOnLongPressListener(new CanvasView.OnLongPressListener() {
            public void onLongPress() {
                heard.add("long press");
            }

            public void onLongPress(float x, float y) {
                heard.add("long press at " + x + "," + y);
            }
        });
        canvas.setOnModeChangedListener(mode -> heard.add("mode " + mode));
        canvas.setOnSelectChangeListener(() -> heard.add("selection"));
        canvas.setObjectDepthChangeListener((target, newTarget) -> heard.add("depth " + target.getClass().getSimpleName()
                + " over " + newTarget.getID()));
        canvas.setOnVideoObjectListener(object -> heard.add("play " + ((ImageInfo) object).getStyle()));
        canvas.setOnOrientationChangedListener(flag -> heard.add("orientation"));

        long down = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(List.of("long press", "long press at 100.0,100.0"), heard);
        heard.clear();

        h.stroke(30, 270, 50);
        waitFor(() -> canvas.isUndoable());
        ImageInfo video = new ImageInfo(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), new RectF(100, 120, 140, 160));
        video.setStyle(ImageInfo.VIDEO_STYLE);
        canvas.drawImageObject(video, true);
        idle();
        int stroke = canvas.getStrokeInfos().getFirst().getID();
        canvas.bringSpriteToBack();
        canvas.getModeContext().getSelectMode().playButton.performClick();
        canvas.setLayoutParams(new RelativeLayout.LayoutParams(200, 300));
        idle();
        assertEquals(List.of("mode 3", "selection", "depth ImageInfo over " + stroke, "play " + ImageInfo.VIDEO_STYLE,
                "orientation"), heard);

        heard.clear();
        canvas.setOnSelectedTextViewHoverListener((v, event) -> heard.add("text box hover"));
        canvas.setOnSelectedTextViewTouchListener((v, event) -> heard.add("text box touch"));
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        canvas.createTextBox(new Point(50, 50));
        ViewGroup parent = (ViewGroup) canvas.getParent();
        View box = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            box = parent.getChildAt(i) instanceof CursorEditText ? parent.getChildAt(i) : box;
        }
        box.dispatchGenericMotionEvent(pointers(0, 0, MotionEvent.ACTION_HOVER_ENTER, MotionEvent.TOOL_TYPE_STYLUS, 5, 5));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(List.of("mode 4", "text box hover", "text box touch"), heard);
        h.close();
    }
}
