package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bst.HwBeautify.BeautifyManager;
import com.samsung.spensdk.SCanvasConstants;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;
import com.samsung.spensdk.applistener.SettingTextChangeListener;
import com.samsung.spensdk.applistener.SettingViewShowListener;

/**
 * The pen, eraser, text and filling setting panel of a canvas (the kinds are SCanvasConstants'
 * SCANVAS_SETTINGVIEW_PEN 1, ERASER 2, TEXT 3 and FILLING 4; one panel shows at a time). The
 * canvas hands in its setting objects; the panel's controls change them, tell the setting
 * listeners, and keep the pen presets. Settings are stored when a panel closes and on release, and
 * a canvas reads them back through the same store (getSettingStore).
 */
public class SettingView extends AbstractSettingView {
    /** The pen type of each pen button; the last button holds the Chinese brush (5) and beautify pen (7) tabs. */
    private static final int[] PEN_TYPES = {0, 1, 2, 3, 5};
    private static final String[] PEN_TYPE_NAMES = {SCanvasConstants.TALKBACK_SETTING_PENTYPE_SOLID,
            SCanvasConstants.TALKBACK_SETTING_PENTYPE_BRUSH, SCanvasConstants.TALKBACK_SETTING_PENTYPE_CRAYON,
            SCanvasConstants.TALKBACK_SETTING_PENTYPE_MARKER, SCanvasConstants.TALKBACK_SETTING_PENTYPE_CHINESE_BRUSH};
    private static final String[] FONTS = {"sans-serif", "serif", "monospace"};

    /** Asset directory of the library's images (see TextBoxDrawableLoader). */
    public String fontDirectory = "";
    /** The pen panel. */
    View settingPanel;
    View activePanel;
    PenTypeSelector penTypeSelector;

    PenSettingInfo penSettingInfo;
    TextSettingInfo textSettingInfo;
    FillingSettingInfo fillingSettingInfo;
    private final PenHistory penHistory = new PenHistory();
    private final PenSettingsStore store;
    private final ColorPalette palette;
    private PenSpriteBuilder spriteBuilder;
    /** The canvas whose settings the panel shows; its hooks take each change. */
    private CanvasView canvasView;
    private SettingStrokeChangeListener strokeChangeListener;
    private SettingTextChangeListener textChangeListener;
    private SettingViewShowListener viewShowListener;

    private final TextView title;
    private final View eraserPanel;
    private final View textPanel;
    private final View fillingPanel;
    private final Button[] penTypeButtons = new Button[PEN_TYPES.length];
    final SeekBar penWidthBar;
    final SeekBar penAlphaBar;
    final SeekBar eraserWidthBar;
    final SeekBar textSizeBar;
    private final Spinner fontSpinner;
    private final Button expandButton;
    private final View presetSection;
    private final TextView presetEmpty;
    private final LinearLayout presetItems;
    private final View textFontPage;
    private final View textParagraphPage;
    private final View[] textStyleButtons = new View[3];
    private final View[] alignButtons = new View[3];
    final ColorPicker penPicker;
    final ColorPicker textPicker;
    final ColorPicker fillingPicker;
    private final LinearLayout[] colorRows = new LinearLayout[3];
    private boolean syncing;
    private int penSizeOption;
    private boolean penExpanded;
    private int textTabIndex;

    public SettingView(Context context) {
        this(context, null);
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFEEEEEE);
        setVisibility(GONE);
        LayoutInflater.from(context).inflate(getResourceId("R.layout.sdraw_setting_view"), this, true);
        store = new PenSettingsStore(context);
        palette = new ColorPalette(context);
        penSettingInfo = new PenSettingInfo(context);
        textSettingInfo = new TextSettingInfo(context);
        fillingSettingInfo = new FillingSettingInfo(context);

        title = findView("setting_title");
        settingPanel = findView("pen_panel");
        eraserPanel = findView("eraser_panel");
        textPanel = findView("text_panel");
        fillingPanel = findView("filling_panel");

        LinearLayout types = findView("pen_types");
        for (int i = 0; i < PEN_TYPES.length; i++) {
            final int type = PEN_TYPES[i];
            penTypeButtons[i] = new Button(context);
            penTypeButtons[i].setText(getLocaleString(PEN_TYPE_NAMES[i]));
            penTypeButtons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    changePenType(type == 5 && penSettingInfo.getPenType() == PenSettingInfo.PEN_TYPE_BEAUTIFY ? PenSettingInfo.PEN_TYPE_BEAUTIFY : type);
                }
            });
            types.addView(penTypeButtons[i]);
        }
        penTypeSelector = new PenTypeSelector();
        onClick("pen_tab_chinese_brush", new OnClickListener() {
            public void onClick(View v) {
                changePenType(5);
            }
        });
        onClick("pen_tab_beautify", new OnClickListener() {
            public void onClick(View v) {
                changePenType(PenSettingInfo.PEN_TYPE_BEAUTIFY);
            }
        });

        penWidthBar = seekBar("pen_width", new Change() {
            void changed(int value) {
                penSettingInfo.setPenWidth(Math.max(1, value));
                if (canvasView != null) {
                    canvasView.updateStrokeWidth(penSettingInfo.getPenType(), penSettingInfo.getPenWidth());
                }
                if (strokeChangeListener != null) {
                    strokeChangeListener.onStrokeWidthChanged(penSettingInfo.getPenWidth());
                }
            }
        });
        penAlphaBar = seekBar("pen_alpha", new Change() {
            void changed(int value) {
                penSettingInfo.setPenAlpha(value);
                if (canvasView != null) {
                    canvasView.updateStrokeColorFromPen(penSettingInfo.getPenType(), value);
                }
                if (strokeChangeListener != null) {
                    strokeChangeListener.onStrokeAlphaChanged(value);
                }
            }
        });
        penPicker = colorControls(SCanvasConstants.SCANVAS_SETTINGVIEW_PEN, "pen", 0);
        expandButton = findView("pen_expand");
        expandButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setPenExpanded(!penExpanded);
            }
        });
        presetSection = findView("pen_presets");
        presetEmpty = findView("preset_empty");
        presetItems = findView("preset_items");
        onClick("preset_add", new OnClickListener() {
            public void onClick(View v) {
                addPreset();
            }
        });

        eraserWidthBar = seekBar("eraser_width", new Change() {
            void changed(int value) {
                penSettingInfo.setEraserWidth(Math.max(1, value));
                if (canvasView != null) {
                    canvasView.updateEraserWidth(penSettingInfo.getEraserWidth());
                }
                if (strokeChangeListener != null) {
                    strokeChangeListener.onEraserWidthChanged(penSettingInfo.getEraserWidth());
                }
            }
        });
        onClick("clear_all", new OnClickListener() {
            public void onClick(View v) {
                if (canvasView != null) {
                    canvasView.clearAll(true);
                }
                if (strokeChangeListener != null) {
                    strokeChangeListener.onClearAll(true);
                }
            }
        });

        textFontPage = findView("text_font_page");
        textParagraphPage = findView("text_paragraph_page");
        onClick("tab_font", new OnClickListener() {
            public void onClick(View v) {
                setTextTabIndex(0);
            }
        });
        onClick("tab_paragraph", new OnClickListener() {
            public void onClick(View v) {
                setTextTabIndex(1);
            }
        });
        fontSpinner = findView("text_font");
        fontSpinner.setAdapter(new ArrayAdapter<String>(context, getResourceId(SCanvasConstants.LAYOUT_TEXT_SPINNER), FONTS));
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!syncing && !FONTS[position].equals(textSettingInfo.getTextFont())) {
                    textSettingInfo.setTextFont(FONTS[position]);
                    if (canvasView != null) {
                        canvasView.setSelectionDirty(true);
                        canvasView.applyTextFont(FONTS[position]);
                    }
                    if (textChangeListener != null) {
                        textChangeListener.onTextFontChanged(FONTS[position]);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        textSizeBar = seekBar("text_size", new Change() {
            void changed(int value) {
                textSettingInfo.setTextSize(Math.max(5, value));
                if (canvasView != null) {
                    canvasView.setSelectionDirty(true);
                    canvasView.applyTextSize(textSettingInfo.getTextSize());
                }
                if (textChangeListener != null) {
                    textChangeListener.onTextSizeChanged(textSettingInfo.getTextSize());
                }
            }
        });
        String[] styleIds = {"text_bold", "text_italic", "text_underline"};
        for (int i = 0; i < styleIds.length; i++) {
            final int bit = 1 << i;
            textStyleButtons[i] = onClick(styleIds[i], new OnClickListener() {
                public void onClick(View v) {
                    textSettingInfo.setTextType(textSettingInfo.getTextType() ^ bit);
                    syncTextPanel();
                    if (canvasView != null) {
                        canvasView.setSelectionDirty(true);
                        canvasView.updateTextType(textSettingInfo.getTextType());
                    }
                    if (textChangeListener != null) {
                        textChangeListener.onTextStyleChanged(textSettingInfo.getTextType());
                    }
                }
            });
        }
        String[] alignIds = {"align_left", "align_center", "align_right"};
        final Layout.Alignment[] alignments = {Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER,
                Layout.Alignment.ALIGN_OPPOSITE};
        for (int i = 0; i < alignIds.length; i++) {
            final Layout.Alignment alignment = alignments[i];
            alignButtons[i] = onClick(alignIds[i], new OnClickListener() {
                public void onClick(View v) {
                    textSettingInfo.setTextAlignment(alignment);
                    syncTextPanel();
                    if (canvasView != null) {
                        canvasView.setSelectionDirty(true);
                        canvasView.applyTextAlignment(alignment);
                    }
                    if (textChangeListener != null) {
                        textChangeListener.onTextAlignmentChanged(alignment.ordinal());
                    }
                }
            });
        }
        textPicker = colorControls(SCanvasConstants.SCANVAS_SETTINGVIEW_TEXT, "text", 1);
        fillingPicker = colorControls(SCanvasConstants.SCANVAS_SETTINGVIEW_FILLING, "filling", 2);

        penHistory.setStorage(store);
        penHistory.load();
        for (PenHistoryEntry entry : penHistory.getEntries()) {
            drawPreview(entry);
        }
        syncAll();
    }

    /** Marks which tab of the Chinese brush / beautify pen button is chosen; the tabs show while one is. */
    class PenTypeSelector {
        private final View tabs = findView("pen_tabs");
        private final View chineseBrushTab = findView("pen_tab_chinese_brush");
        private final View beautifyTab = findView("pen_tab_beautify");

        void setPenTypeState(boolean chineseBrush, boolean beautify) {
            tabs.setVisibility(chineseBrush || beautify ? VISIBLE : GONE);
            chineseBrushTab.setSelected(chineseBrush);
            beautifyTab.setSelected(beautify);
        }
    }

    private abstract static class Change {
        abstract void changed(int value);
    }

    private View onClick(String idName, OnClickListener listener) {
        View view = findView(idName);
        view.setOnClickListener(listener);
        return view;
    }

    /** A seek bar whose moves (not the panel's own syncing) go to the change. */
    private SeekBar seekBar(String idName, final Change change) {
        SeekBar bar = findView(idName);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!syncing) {
                    change.changed(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    /** The palette swatches and the colour picker of a panel; the picker's id is the panel kind. */
    private ColorPicker colorControls(final int kind, String prefix, int row) {
        colorRows[row] = findView(prefix + "_color_row");
        LinearLayout swatches = findView(prefix + "_palette");
        int size = dp(28);
        for (final int color : palette.getColors()) {
            if (color != palette.getEmptyColor()) {
                View swatch = new View(getContext());
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        applyToolColor(kind, color);
                    }
                });
                swatches.addView(swatch, new LayoutParams(size, size));
            }
        }
        ColorPicker picker = new ColorPicker(getContext());
        picker.setPickerId(kind);
        colorRows[row].addView(picker, new LayoutParams(dp(240), dp(100)));
        return picker;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** A colour chosen on a panel (a swatch, or the picker through onSettingEvent) becomes that tool's colour. */
    void applyToolColor(int kind, int color) {
        if (kind == SCanvasConstants.SCANVAS_SETTINGVIEW_PEN) {
            penSettingInfo.setPenColor(color);
            if (canvasView != null) {
                canvasView.updateStrokeColor(penSettingInfo.getPenType(), color);
            }
            if (strokeChangeListener != null) {
                strokeChangeListener.onStrokeColorChanged(color);
            }
        } else if (kind == SCanvasConstants.SCANVAS_SETTINGVIEW_TEXT) {
            textSettingInfo.setTextColor(color);
            if (canvasView != null) {
                canvasView.setSelectionDirty(true);
                canvasView.applyTextColor(color);
            }
            if (textChangeListener != null) {
                textChangeListener.onTextColorChanged(color);
            }
        } else if (kind == SCanvasConstants.SCANVAS_SETTINGVIEW_FILLING) {
            fillingSettingInfo.setFillingColor(color);
            if (canvasView != null) {
                canvasView.updateFillingColor(color);
            }
        }
        setToolColor(kind, color);
    }

    /**
     * The setting events of the canvas's event bus: a colour from one of this panel's pickers is
     * applied to its tool; the others (a setting changed elsewhere, the presets changed) refresh the
     * panel.
     */
    void onSettingEvent(EventBusManager.SettingEvent event) {
        if (event instanceof EventBusManager.PickerColorChangedEvent) {
            applyToolColor(((EventBusManager.PickerColorChangedEvent) event).pickerId, event.value);
        } else {
            syncAll();
        }
    }

    private void changePenType(int type) {
        penSettingInfo.setPenType(type);
        syncPenPanel();
        if (canvasView != null) {
            canvasView.setPenSettingInfo(penSettingInfo);
        }
        if (strokeChangeListener != null) {
            strokeChangeListener.onStrokeStyleChanged(type);
        }
    }

    private void addPreset() {
        PenHistoryEntry entry = new PenHistoryEntry();
        PenPreset.save(penSettingInfo, entry.getPreset());
        int count = penHistory.size();
        if (penHistory.containsEntry(entry)) {
            toast(SCanvasConstants.LOCALE_PEN_SETTING_PRESET_EXIST_MESSAGE);
        } else {
            drawPreview(entry);
            penHistory.addEntry(entry);
            if (penHistory.size() == count) {
                toast(SCanvasConstants.LOCALE_PEN_SETTING_PRESET_MAXIMUM_MESSAGE);
            } else {
                penHistory.setCurrentIndex(0);
                refreshPresets();
                return;
            }
        }
        entry.recycle();
    }

    /** Makes the preset at the index the pen. */
    void selectPreset(int index) {
        PenHistoryEntry entry = penHistory.getEntry(index);
        if (entry != null) {
            PenPreset.restore(entry.getPreset(), penSettingInfo);
            penHistory.setCurrentIndex(index);
            syncPenPanel();
            if (canvasView != null) {
                canvasView.setPenSettingInfo(penSettingInfo);
            }
            if (strokeChangeListener != null) {
                strokeChangeListener.onStrokeStyleChanged(penSettingInfo.getPenType());
                strokeChangeListener.onStrokeWidthChanged(penSettingInfo.getPenWidth());
                strokeChangeListener.onStrokeColorChanged(penSettingInfo.getPenColor());
                strokeChangeListener.onStrokeAlphaChanged(penSettingInfo.getPenAlpha());
            }
        }
    }

    void deletePreset(int index) {
        penHistory.removeEntry(index);
        refreshPresets();
    }

    private void toast(String key) {
        Toast.makeText(getContext(), getLocaleString(key), Toast.LENGTH_SHORT).show();
    }

    /** Draws the preset's stroke into its preview image. */
    private void drawPreview(PenHistoryEntry entry) {
        if (spriteBuilder == null) {
            AbstractModeContext context = penSettingInfo.modeContext;
            spriteBuilder = new PenSpriteBuilder(getContext(),
                    context != null && context.beautifyManager != null ? context.beautifyManager : new BeautifyManager());
        }
        PenPreset preset = entry.getPreset();
        Bitmap preview = entry.getPreview();
        preview.eraseColor(0);
        BaseObjectSprite sprite = spriteBuilder.createSpriteFromSetting(preset,
                spriteBuilder.buildPresetPoints(preset.getType(), getResources().getDisplayMetrics().densityDpi));
        sprite.draw(new Canvas(preview), sprite.getBounds());
        sprite.dispose();
    }

    private void refreshPresets() {
        presetItems.removeAllViews();
        presetEmpty.setVisibility(penHistory.size() == 0 ? VISIBLE : GONE);
        for (int i = 0; i < penHistory.size(); i++) {
            final int index = i;
            ImageView item = new ImageView(getContext());
            item.setImageBitmap(penHistory.getEntry(i).getPreview());
            item.setSelected(penHistory.getEntry(i).getPreset().equals(currentPreset()));
            item.setBackgroundColor(item.isSelected() ? 0xFF80A0FF : 0xFFFFFFFF);
            item.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    selectPreset(index);
                }
            });
            item.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    deletePreset(index);
                    return true;
                }
            });
            presetItems.addView(item);
        }
    }

    private PenPreset currentPreset() {
        PenPreset preset = new PenPreset();
        PenPreset.save(penSettingInfo, preset);
        return preset;
    }

    private void syncAll() {
        syncPenPanel();
        syncTextPanel();
        syncFillingPanel();
    }

    private void syncPenPanel() {
        syncing = true;
        int type = penSettingInfo.getPenType();
        for (int i = 0; i < PEN_TYPES.length; i++) {
            penTypeButtons[i].setSelected(PEN_TYPES[i] == type || PEN_TYPES[i] == 5 && type == PenSettingInfo.PEN_TYPE_BEAUTIFY);
        }
        penTypeSelector.setPenTypeState(type == 5, type == PenSettingInfo.PEN_TYPE_BEAUTIFY);
        penWidthBar.setProgress(penSettingInfo.getPenWidth());
        penAlphaBar.setProgress(penSettingInfo.getPenAlpha());
        eraserWidthBar.setProgress(penSettingInfo.getEraserWidth());
        penPicker.selectColor(palette, penSettingInfo.getPenColor() & 0xFFFFFF);
        syncing = false;
        refreshPresets();
    }

    private void syncTextPanel() {
        syncing = true;
        for (int i = 0; i < FONTS.length; i++) {
            if (FONTS[i].equals(textSettingInfo.getTextFont())) {
                fontSpinner.setSelection(i);
            }
        }
        textSizeBar.setProgress(textSettingInfo.getTextSize());
        for (int i = 0; i < textStyleButtons.length; i++) {
            textStyleButtons[i].setSelected((textSettingInfo.getTextType() & 1 << i) != 0);
        }
        alignButtons[0].setSelected(textSettingInfo.getTextAlignment() == Layout.Alignment.ALIGN_NORMAL);
        alignButtons[1].setSelected(textSettingInfo.getTextAlignment() == Layout.Alignment.ALIGN_CENTER);
        alignButtons[2].setSelected(textSettingInfo.getTextAlignment() == Layout.Alignment.ALIGN_OPPOSITE);
        textPicker.selectColor(palette, textSettingInfo.getTextColor() & 0xFFFFFF);
        syncing = false;
    }

    private void syncFillingPanel() {
        fillingPicker.selectColor(palette, fillingSettingInfo.getFillingColor() & 0xFFFFFF);
    }

    /** Takes the canvas's pen settings; the panel's pickers and presets post on its event bus. */
    void setPenSettingInfo(PenSettingInfo info) {
        penSettingInfo = info;
        penPicker.setModeContext(info.modeContext);
        penHistory.setModeContext(info.modeContext);
        syncPenPanel();
    }

    void setTextSettingInfo(TextSettingInfo info) {
        textSettingInfo = info;
        textPicker.setModeContext(info.modeContext);
        syncTextPanel();
    }

    void setFillingSettingInfo(FillingSettingInfo info) {
        fillingSettingInfo = info;
        fillingPicker.setModeContext(info.modeContext);
        syncFillingPanel();
    }

    /** Shows the values of the settings (taking them when the panel holds others). */
    void syncPenSetting(PenSettingInfo info) {
        penSettingInfo = info;
        syncPenPanel();
    }

    void syncTextSetting(TextSettingInfo info) {
        textSettingInfo = info;
        syncTextPanel();
    }

    void updateTextSetting(TextSettingInfo info) {
        syncTextSetting(info);
    }

    void syncFillingSetting(FillingSettingInfo info) {
        fillingSettingInfo = info;
        syncFillingPanel();
    }

    /** Puts the text settings back to their defaults. */
    void resetTextSettings() {
        TextSettingInfo defaults = new TextSettingInfo();
        textSettingInfo.setTextType(defaults.getTextType());
        textSettingInfo.setTextColor(defaults.getTextColor());
        textSettingInfo.setTextSize(defaults.getTextSize());
        textSettingInfo.setTextFont(defaults.getTextFont());
        textSettingInfo.setTextAlignment(defaults.getTextAlignment());
        syncTextPanel();
    }

    /** Shows the colour on the tool's panel (1 pen, 3 text, 4 filling). */
    void setToolColor(int kind, int color) {
        ColorPicker picker = kind == SCanvasConstants.SCANVAS_SETTINGVIEW_PEN ? penPicker
                : kind == SCanvasConstants.SCANVAS_SETTINGVIEW_TEXT ? textPicker
                : kind == SCanvasConstants.SCANVAS_SETTINGVIEW_FILLING ? fillingPicker : null;
        if (picker != null) {
            picker.selectColor(palette, color & 0xFFFFFF);
            picker.invalidate();
        }
    }

    /**
     * Shows the panel of the kind (the text panel not while the canvas holds strokes only), with
     * the canvas's settings of that kind.
     */
    public void showView(int kind) {
        View[] panels = {settingPanel, eraserPanel, textPanel, fillingPanel};
        if (kind < 1 || kind > panels.length || kind == 3 && isObjectSupportPenOnly()) {
            return;
        }
        if (canvasView != null) {
            canvasView.showSettingView(kind);
        }
        if (activePanel != null && activePanel != panels[kind - 1] && activePanel.getVisibility() == VISIBLE) {
            closeView();
        }
        String[] titles = {SCanvasConstants.LOCALE_PEN_SETTING_TITLE, SCanvasConstants.LOCALE_ERASER_SETTING_TITLE,
                SCanvasConstants.LOCALE_TEXT_SETTING_TITLE, SCanvasConstants.LOCALE_FILLING_SETTING_TITLE};
        title.setText(getLocaleString(titles[kind - 1]));
        activePanel = panels[kind - 1];
        activePanel.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        notifyShown(activePanel, true);
    }

    /** Hides the panel shown and stores the settings. */
    public void closeView() {
        if (activePanel != null && activePanel.getVisibility() == VISIBLE) {
            activePanel.setVisibility(GONE);
            notifyShown(activePanel, false);
        }
        setVisibility(GONE);
        saveSettings();
    }

    /** Tells this panel's listener and the canvas's (CanvasView.setOnSettingViewShowListener). */
    private void notifyShown(View panel, boolean shown) {
        CanvasView.OnSettingViewShowListener canvasListener = canvasView != null ? canvasView.settingViewShowListener : null;
        if (panel == settingPanel) {
            if (viewShowListener != null) viewShowListener.onPenSettingViewShow(shown);
            if (canvasListener != null) canvasListener.onPenSettingViewShow(shown);
        } else if (panel == eraserPanel) {
            if (viewShowListener != null) viewShowListener.onEraserSettingViewShow(shown);
            if (canvasListener != null) canvasListener.onEraserSettingViewShow(shown);
        } else if (panel == textPanel) {
            if (viewShowListener != null) viewShowListener.onTextSettingViewShow(shown);
            if (canvasListener != null) canvasListener.onTextSettingViewShow(shown);
        } else if (panel == fillingPanel) {
            if (viewShowListener != null) viewShowListener.onFillingSettingViewShow(shown);
            if (canvasListener != null) canvasListener.onFillingSettingViewShow(shown);
        }
    }

    /** Stores the pen of each type, the pen type, the text settings and the filling colour. */
    void saveSettings() {
        PenPreset[] pens = new PenPreset[PenSettingInfo.PEN_TYPE_COUNT];
        for (int type = 0; type < pens.length; type++) {
            pens[type] = new PenPreset();
            pens[type].setType(type);
            pens[type].setWidth(penSettingInfo.getPenWidth(type));
            pens[type].setColor(penSettingInfo.getPenColor(type));
            pens[type].setAlpha(penSettingInfo.getPenAlpha(type));
        }
        PenPreset beautify = pens[PenSettingInfo.PEN_TYPE_BEAUTIFY];
        beautify.setBeautifyId(penSettingInfo.getBeautifyId());
        beautify.setLineFillStyle(penSettingInfo.getBeautifyLineFillStyleIndex());
        beautify.setSlantIndex(penSettingInfo.getBeautifySlantIndex());
        beautify.setBeautifyStyleParams(penSettingInfo.getBeautifyStyleParams());
        store.savePens(pens, false);
        store.savePenType(penSettingInfo.getPenType(), false);
        TextSettings text = new TextSettings();
        text.setTextType(textSettingInfo.getTextType());
        text.setTextColor(textSettingInfo.getTextColor());
        text.setTextSize(textSettingInfo.getTextSize());
        text.setTextFont(textSettingInfo.getTextFont());
        text.setTextAlignment(textSettingInfo.getTextAlignment());
        store.saveTextSettings(text, false);
        FillingSettings filling = new FillingSettings();
        filling.setFillingColor(fillingSettingInfo.getFillingColor());
        store.saveFillingColor(filling, false);
    }

    /**
     * Stores the settings and the panel's state, which the next canvas given this store reads back
     * once: size option, presets expanded, text tab, and whether the eraser was on.
     */
    void release() {
        saveSettings();
        store.savePenSizeOption(penSizeOption, false);
        store.savePenExpand(penExpanded, false);
        store.saveTextTabIndex(textTabIndex, false);
        store.saveReturnEraserType(penSettingInfo.getPenType() == PenSettingInfo.PEN_TYPE_ERASER, false);
        canvasView = null;
    }

    /** The context whose preferences hold the stored settings (see PenSettingsStore). */
    Context getSettingStore() {
        return getContext();
    }

    PenHistory getPenHistory() {
        return penHistory;
    }

    PenPresetList getPenPresetList() {
        return penHistory;
    }

    void setCanvasView(CanvasView canvasView) {
        this.canvasView = canvasView;
    }

    public void setSettingStrokeChangeListener(SettingStrokeChangeListener listener) {
        strokeChangeListener = listener;
    }

    public void setSettingTextChangeListener(SettingTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setSettingViewShowListener(SettingViewShowListener listener) {
        viewShowListener = listener;
    }

    /** The setting view size (SCanvasConstants.SCANVAS_SETTINGVIEW_SIZE_*): the mini size has no colours. */
    void setPenSizeOption(int option) {
        penSizeOption = option;
        colorRows[0].setVisibility(option == SCanvasConstants.SCANVAS_SETTINGVIEW_SIZE_MINI ? GONE : VISIBLE);
    }

    /** Whether the pen panel shows its presets. */
    void setPenExpanded(boolean expanded) {
        penExpanded = expanded;
        presetSection.setVisibility(expanded ? VISIBLE : GONE);
        expandButton.setText(getLocaleString(expanded ? SCanvasConstants.TALKBACK_SETTING_SETTINGVIEW_CONTRACT
                : SCanvasConstants.TALKBACK_SETTING_SETTINGVIEW_EXPAND));
    }

    /** The text panel's page: 0 font, 1 paragraph. */
    void setTextTabIndex(int index) {
        textTabIndex = index;
        textFontPage.setVisibility(index == 0 ? VISIBLE : GONE);
        textParagraphPage.setVisibility(index == 1 ? VISIBLE : GONE);
    }

    /** In landscape the colour picker sits beside the swatches, in portrait below them. */
    void applyOrientation(boolean portrait, boolean force) {
        for (LinearLayout row : colorRows) {
            row.setOrientation(portrait ? VERTICAL : HORIZONTAL);
        }
    }

    void updateOrientation(boolean portrait, boolean force) {
        applyOrientation(portrait, force);
    }

    void updateLayout(boolean portrait, boolean force) {
        applyOrientation(portrait, force);
    }

    String getTextHint() {
        return getLocaleString(SCanvasConstants.LOCALE_TEXTBOX_HINT);
    }

    String getHintText() {
        return getTextHint();
    }

    String getDefaultText() {
        return getTextHint();
    }

    String getCloseText() {
        return getLocaleString(SCanvasConstants.LOCALE_SETTINGVIEW_CLOSE_DESCRIPTION);
    }

    String getDropperColorText() {
        return getLocaleString(SCanvasConstants.TALKBACK_SETTING_SETTINGVIEW_COLORPICKERVIEW_COLOR);
    }

    String getDeleteText() {
        return getLocaleString(SCanvasConstants.TALKBACK_SETTING_OBJECT_DELETE);
    }

    String getSelectLabel() {
        return getLocaleString(SCanvasConstants.TALKBACK_SETTING_SELECT);
    }

    String getSelectHint() {
        return getSelectLabel();
    }

    String getSelectDescription() {
        return getSelectLabel();
    }
}
