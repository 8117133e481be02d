package com.samsung.sdraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;

import com.samsung.spensdk.SCanvasConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PenSettingsStoreTest {

    @Test
    public void settingsStoredByTheSettingViewAreReadBackThroughTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        SettingView view = new SettingView(context);
        PenSettingInfo pen = new PenSettingInfo(context);
        pen.setPenWidth(3, 30);
        pen.setEraserWidth(40);
        pen.setPenType(7);
        pen.setPenWidth(14);
        pen.setPenColor(0x2040E0);
        pen.setPenAlpha(128);
        pen.setBeautifyId(2);
        pen.setBeautifyEffectParams(1, 3);
        pen.setBeautifyStyleParams(5, 9);
        view.setPenSettingInfo(pen);
        TextSettingInfo text = new TextSettingInfo(context);
        text.setTextFont("serif");
        text.setTextAlignment(Layout.Alignment.ALIGN_CENTER);
        text.setTextSize(16);
        text.setTextType(5);
        text.setTextColor(Color.RED);
        view.setTextSettingInfo(text);
        FillingSettingInfo filling = new FillingSettingInfo();
        filling.setFillingColor(Color.GREEN);
        view.setFillingSettingInfo(filling);
        view.setPenSizeOption(SCanvasConstants.SCANVAS_SETTINGVIEW_SIZE_MINI);
        view.release();

        PenSettingsStore store = new PenSettingsStore(view.getSettingStore());
        assertEquals(7, store.getPenType());
        assertEquals(false, store.loadReturnEraserType(true));
        PenPreset[] pens = store.loadPens();
        assertEquals(30, pens[3].getWidth());
        assertEquals(40, pens[4].getWidth());
        assertEquals(10, pens[0].getWidth());
        PenPreset beautify = pens[7];
        assertEquals(14, beautify.getWidth());
        assertEquals(0x2040E0, beautify.getColor());
        assertEquals(128, beautify.getAlpha());
        assertEquals(2, beautify.getBeautifyId());
        assertEquals(1, beautify.getBeautifyLineFillStyleIndex());
        assertEquals(3, beautify.getBeautifySlantIndex());
        assertArrayEquals(new int[] {6, 8, 0, 0, 10, 9, 0, 0}, beautify.getBeautifyStyleParams());

        TextSettings storedText = store.loadTextSettings();
        assertEquals("serif", storedText.getFont());
        assertEquals(Layout.Alignment.ALIGN_CENTER, storedText.getTextAlignment());
        assertEquals(16, storedText.getSize());
        assertEquals(5, storedText.getType());
        assertEquals(Color.RED, storedText.getColor());
        assertEquals(Color.GREEN, store.loadFillingColor().getFillingColor());
        // the panel's state is read once
        assertEquals(SCanvasConstants.SCANVAS_SETTINGVIEW_SIZE_MINI, store.loadPenSizeOption(true));
        assertEquals(0, store.loadPenSizeOption(true));
    }

    @Test
    public void beautifyPenSettingsAreCommittedWithThePen() {
        Context context = RuntimeEnvironment.getApplication();
        PenPreset beautify = new PenPreset();
        beautify.setType(7);
        beautify.setBeautifyId(3);
        beautify.setBeautifyStyleParams(new int[] {1, 2, 0, 0, 5, 6, 7, 1});
        new PenSettingsStore(context).savePens(new PenPreset[] {beautify}, false);

        PenPreset loaded = new PenSettingsStore(context).loadPens()[7];
        assertEquals(3, loaded.getBeautifyId());
        assertArrayEquals(new int[] {1, 2, 0, 0, 5, 6, 7, 1}, loaded.getBeautifyStyleParams());
    }
}
