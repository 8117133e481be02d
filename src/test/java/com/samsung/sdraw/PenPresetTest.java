package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenPresetTest {

    private static boolean hasInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void presetsAreAddedSelectedAndDeletedWithinTheHistorysBounds() {
        Context context = RuntimeEnvironment.getApplication();
        SettingView view = new SettingView(context);
        PenSettingInfo pen = new PenSettingInfo(context);
        view.setPenSettingInfo(pen);
        PenHistory history = view.getPenHistory();
        for (int width = 1; width <= 13; width++) {
            pen.setPenWidth(width);
            view.findView("preset_add").performClick();
        }
        assertEquals(12, history.size());
        assertEquals(view.getLocaleString("R.string.preset_maximum_msg"), ShadowToast.getTextOfLatestToast());
        pen.setPenWidth(5);
        view.findView("preset_add").performClick();
        assertEquals(12, history.size());
        assertEquals(view.getLocaleString("R.string.preset_exists"), ShadowToast.getTextOfLatestToast());
        assertTrue(hasInk(history.getEntry(0).getPreview()));

        // newest first: the third item is the pen of width 10
        ViewGroup items = view.findView("preset_items");
        items.getChildAt(2).performClick();
        assertEquals(10, pen.getPenWidth());
        items.getChildAt(0).performLongClick();
        assertEquals(11, history.size());
        assertEquals(11, history.getEntry(0).getPenWidth());
        assertNull(history.getEntry(11));

        PenHistory reloaded = new PenHistory();
        reloaded.setStorage(new PenSettingsStore(context));
        reloaded.load();
        assertEquals(11, reloaded.size());
        assertEquals(11, reloaded.getEntry(0).getPenWidth());
        assertEquals(1, reloaded.getEntry(10).getPenWidth());
    }

    @Test
    public void storedPresetsWithMissingSlotsLoad() {
        Context context = RuntimeEnvironment.getApplication();
        // slots 1 and 2 are gone, so both load as the same empty preset; slot 3 holds a pen
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("PRESET", "1,2,3").putInt("3PRESET_PEN_SIZE", 5).commit();
        PenHistory history = new PenHistory();
        history.setStorage(new PenSettingsStore(context));
        history.load();
        assertEquals(2, history.size());
        assertEquals(5, history.getEntry(1).getPenWidth());
    }

    @Test
    public void presetListStepsFromTheMatchingPresetAndStopsAtTheLast() {
        Context context = RuntimeEnvironment.getApplication();
        SettingView view = new SettingView(context);
        PenSettingInfo pen = new PenSettingInfo(context);
        view.setPenSettingInfo(pen);
        for (int width = 1; width <= 3; width++) {
            pen.setPenWidth(width);
            view.findView("preset_add").performClick();
        }
        PenPresetList list = view.getPenPresetList();
        pen.setPenWidth(2);
        assertTrue(list.contains(pen, true));
        assertTrue(list.moveToNext());
        assertEquals(1, list.getCurrent().getPenWidth());
        assertFalse(list.moveToNext());
        pen.setPenWidth(7);
        assertFalse(list.contains(pen, false));
        list.resetIndex();
        assertEquals(3, list.getCurrent().getPenWidth());
    }
}
