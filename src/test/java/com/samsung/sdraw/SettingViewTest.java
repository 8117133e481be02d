package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.spensdk.applistener.SettingStrokeChangeListener;
import com.samsung.spensdk.applistener.SettingViewShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel applies a change to the pen settings it was given and tells the stroke listener (the
 * canvas takes the change from there).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {
    private final List<String> heard = new ArrayList<>();

    private class Recorder implements SettingStrokeChangeListener, SettingViewShowListener {
        public void onBeautifyPenStyleParameterBeautifyStyleIDChanged(int styleId) {}
        public void onBeautifyPenStyleParameterCursiveChanged(int cursive) {}
        public void onBeautifyPenStyleParameterDummyChanged(int dummy) {}
        public void onBeautifyPenStyleParameterFillStyleChanged(int fillStyle) {}
        public void onBeautifyPenStyleParameterModulationChanged(int modulation) {}
        public void onBeautifyPenStyleParameterSustenanceChanged(int sustenance) {}
        public void onClearAll(boolean clearAll) { heard.add("clear"); }
        public void onEraserWidthChanged(int width) { heard.add("eraser " + width); }
        public void onStrokeAlphaChanged(int alpha) { heard.add("alpha " + alpha); }
        public void onStrokeColorChanged(int color) { heard.add("color " + Integer.toHexString(color)); }
        public void onStrokeStyleChanged(int style) { heard.add("style " + style); }
        public void onStrokeWidthChanged(int width) { heard.add("width " + width); }
        public void onEraserSettingViewShow(boolean isShown) { heard.add("eraser shown " + isShown); }
        public void onFillingSettingViewShow(boolean isShown) {}
        public void onPenSettingViewShow(boolean isShown) { heard.add("pen shown " + isShown); }
        public void onTextSettingViewShow(boolean isShown) {}
    }

    @Test
    public void penPanelChangesTheCanvasPenSettingsAndTellsTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        SettingView view = new SettingView(context);
        PenSettingInfo pen = new PenSettingInfo(context);
        view.setPenSettingInfo(pen);
        Recorder recorder = new Recorder();
        view.setSettingStrokeChangeListener(recorder);
        view.setSettingViewShowListener(recorder);
        view.showView(1);
        assertEquals(View.VISIBLE, view.getVisibility());

        ViewGroup types = view.findView("pen_types");
        types.getChildAt(1).performClick();
        view.penWidthBar.setProgress(25);
        ((ViewGroup) view.findView("pen_palette")).getChildAt(3).performClick();
        view.onSettingEvent(new EventBusManager(null).new PickerColorChangedEvent(1, 0xFE00C000, new Point(5, 5), false));
        assertEquals(1, pen.getPenType());
        assertEquals(25, pen.getPenWidth());
        assertEquals(10, pen.getPenWidth(0));
        assertEquals(0xFE00C000, pen.getPenColor());

        // the last pen button holds the Chinese brush and the beautify pen as tabs
        types.getChildAt(4).performClick();
        view.findView("pen_tab_beautify").performClick();
        assertEquals(7, pen.getPenType());
        assertTrue(view.findView("pen_tab_beautify").isSelected());

        view.showView(2);
        view.eraserWidthBar.setProgress(30);
        view.findView("clear_all").performClick();
        assertEquals(30, pen.getEraserWidth());
        assertEquals(List.of("pen shown true", "style 1", "width 25", "color ffe02020", "color fe00c000", "style 5",
                "style 7", "pen shown false", "eraser shown true", "eraser 30", "clear"), heard);
    }
}
