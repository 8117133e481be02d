package com.samsung.spensdk;

/**
 * Holds the int codes and string keys passed around the canvas SDK. Several int groups reuse the
 * same small values (0, 1, 2, 3) in unrelated groups, so a value only has meaning together with
 * the setter or callback that takes it.
 */
public class SCanvasConstants {
	
	/**
	 * No canvas mode.
	 */
	public static final int SCANVAS_MODE_NONE = 0x0000;

	/**
	 * Select mode.
	 */
	public static final int SCANVAS_MODE_SELECT = 0x0001;

	/**
	 * View mode.
	 */
	public static final int SCANVAS_MODE_VIEW = 0x0002;

	/**
	 * Same value as {@link #SCANVAS_MODE_INPUT_PEN}.
	 */
	public static final int SCANVAS_MODE_INPUT_DEFAULT = 0x000A;

	/**
	 * Pen input mode.
	 */
	public static final int SCANVAS_MODE_INPUT_PEN = 0x000A;

	/**
	 * Eraser input mode.
	 */
	public static final int SCANVAS_MODE_INPUT_ERASER = 0x000B;

	/**
	 * Text input mode.
	 */
	public static final int SCANVAS_MODE_INPUT_TEXT = 0x000C;

	/**
	 * Image input mode.
	 */
	public static final int SCANVAS_MODE_INPUT_IMAGE = 0x000D;

	/**
	 * Filling input mode.
	 */
	public static final int SCANVAS_MODE_INPUT_FILLING = 0x000E;

	/**
	 * Scroll nothing while SPen is hovering.
	 */
	public static final int CANVAS_SCROLL_BY_HOVER_NONE = 0x0000;

	/**
	 * Scroll SCanvasView to left side while SPen is hovering.
	 */
	public static final int CANVAS_SCROLL_BY_HOVER_LEFT = 0x0001;

	/**
	 * Scroll SCanvasView to upper side while SPen is hovering.
	 */
	public static final int CANVAS_SCROLL_BY_HOVER_TOP = 0x0002;

	/**
	 * Scroll SCanvasView to right side while SPen is hovering.
	 */
	public static final int CANVAS_SCROLL_BY_HOVER_RIGHT = 0x0004;

	/**
	 * Scroll SCanvasView to bottom side while SPen is hovering.
	 */
	public static final int CANVAS_SCROLL_BY_HOVER_BOTTOM = 0x0008;

	/**
	 * Hover pointer styles are distinct values from 0 to 3, not flags. NONE is 0, so a field that
	 * was never set reads as no pointer.
	 */
	public static final int SCANVAS_HOVERPOINTER_STYLE_NONE = 0;
	public static final int SCANVAS_HOVERPOINTER_STYLE_SIMPLE_CUSTOM = 1;
	public static final int SCANVAS_HOVERPOINTER_STYLE_SPENSDK = 2;
	public static final int SCANVAS_HOVERPOINTER_STYLE_SNOTE = 3;

	/**
	 * Selects how often the hover pointer appears. 0 shows it on every hover and 1 shows it on
	 * only one hover.
	 */
	public static final int SCANVAS_HOVERPOINTER_SHOW_OPTION_ALWAYS_ON_HOVER = 0;
	public static final int SCANVAS_HOVERPOINTER_SHOW_OPTION_ONCE_ON_HOVER = 1;

	// Sound Effect Type.
	/** Sound effects type of Pen-Click */    public static final int SOUND_EFFECT_TYPE_PEN_CLICK = 10;
	/** Sound effects type of Pen-Dragging */    public static final int SOUND_EFFECT_TYPE_PEN_DRAW = 11;
	/** Sound effects type of Pen-Up */    public static final int SOUND_EFFECT_TYPE_PEN_UP = 12;
	/** Sound effects type of Brush-Click */    public static final int SOUND_EFFECT_TYPE_BRUSH_CLICK = 40;
	/** Sound effects type of Brush-Dragging */    public static final int SOUND_EFFECT_TYPE_BRUSH_DRAW = 41;
	/** Sound effects type of Brush-Up */    public static final int SOUND_EFFECT_TYPE_BRUSH_UP = 42;
	/** Sound effects type of Chinese Brush-Click */    public static final int SOUND_EFFECT_TYPE_CHINESE_BRUSH_CLICK = 50;
	/** Sound effects type of Chinese Brush-Dragging */    public static final int SOUND_EFFECT_TYPE_CHINESE_BRUSH_DRAW = 51;
	/** Sound effects type of Chinese Brush-Up */    public static final int SOUND_EFFECT_TYPE_CHINESE_BRUSH_UP = 52;
	/** Sound effects type of Crayon-Click */    public static final int SOUND_EFFECT_TYPE_CRAYON_CLICK = 20;
	/** Sound effects type of Crayon-Dragging */    public static final int SOUND_EFFECT_TYPE_CRAYON_DRAW = 21;
	/** Sound effects type of Crayon-Up */    public static final int SOUND_EFFECT_TYPE_CRAYON_UP = 22;
	/** Sound effects type of Marker-Click */    public static final int SOUND_EFFECT_TYPE_MARKER_CLICK = 30;
	/** Sound effects type of Marker-Dragging*/    public static final int SOUND_EFFECT_TYPE_MARKER_DRAW = 31;
	/** Sound effects type of Marker-Up */    public static final int SOUND_EFFECT_TYPE_MARKER_UP = 32;
	/** Sound effects type of Eraser Dragging */    public static final int SOUND_EFFECT_TYPE_ERASER_DRAW = 100;
	/** Sound effects type of inserting image */    public static final int SOUND_EFFECT_TYPE_IMAGE_INSERT = 200;
	/** Sound effects type of inserting text */    public static final int SOUND_EFFECT_TYPE_TEXT_INSERT = 300;
	/** Sound effects type of completing filling */    public static final int SOUND_EFFECT_TYPE_FILLING_INSERT = 400;
	/** Sound effects type of completing beautify pen shape */    public static final int SOUND_EFFECT_TYPE_BEAUTIFYPEN_INSERT = 500;
	/** Sound effects type of inserting video image */    public static final int SOUND_EFFECT_TYPE_VIDEO_INSERT = 600;

	// GUI style.
	public static final int SCANVAS_GUI_STYLE_NORMAL = 0;	// GUI style for normal users
	/**
	 * GUI style selector with only two values, 0 and 1. Any other value falls outside the defined
	 * set.
	 */
	public static final int SCANVAS_GUI_STYLE_KIDS = 1;	// GUI style for kids

	//Setting View
	public static final int SCANVAS_SETTINGVIEW_UNKNOWN = 0x0000;	// Setting view type of product code : Unknown
	/**
	 * Heights run -1 to 3, with -1 meaning unknown. The order of the values does not follow the
	 * visual size: MEDIUM is 3 and comes after EXT at 2, so code must not compare these as if
	 * larger meant taller.
	 */
	public static final int SCANVAS_SETTINGVIEW_SIZE_UNKNOWN = -1;	// Setting view UI height : Unknown size
	public static final int SCANVAS_SETTINGVIEW_SIZE_NORMAL = 0;	// Setting view UI height : normal size
	public static final int SCANVAS_SETTINGVIEW_SIZE_MINI = 1;		// Setting view UI height : mini size
	public static final int SCANVAS_SETTINGVIEW_SIZE_EXT = 2;		// Setting view UI height : extended size
	public static final int SCANVAS_SETTINGVIEW_SIZE_MEDIUM = 3;	// Setting view UI height : medium size

	// Setting view product code
	public static final int SCANVAS_SETTINGVIEW_PEN = 0x0001;	// Setting view type of product code : Pen
	/**
	 * Product codes are sequential values, not bit flags, so they cannot be ORed together. UNKNOWN
	 * at 0 sits outside the range 1 to 4.
	 */
	public static final int SCANVAS_SETTINGVIEW_ERASER = 0x0002;	// Setting view type of product code : Eraser
	public static final int SCANVAS_SETTINGVIEW_TEXT = 0x0003;	// Setting view type of product code : Text
	public static final int SCANVAS_SETTINGVIEW_FILLING = 0x0004;	// Setting view type of product code : Filling

	//Verification Level For Signature
	public static final int SIGNATURE_VERIFICATION_LEVEL_LOW = 0;
	/**
	 * Levels are ordered from LOW at 0 to HIGH at 2, so a larger value means a stricter level.
	 */
	public static final int SIGNATURE_VERIFICATION_LEVEL_MEDIUM = 1;
	public static final int SIGNATURE_VERIFICATION_LEVEL_HIGH = 2;

	/**
	 * Upper bound on the number of signature registrations. Keep it in step with any loop or array
	 * sized from it.
	 */
	public static final int SIGNATURE_MAX_REGISTRATION_NUM = 3;
	
	/**
	 * Key for setting the custom resource assets path.
	 */
	public static final String CUSTOM_RESOURCE_ASSETS_PATH = "R.string.sdk_resource_path";

	/*
	  Setting view
	 */
	public static final String LAYOUT_PEN_SPINNER = "R.layout.mspinner";
	/**
	 * Values of this form are resource names written as "R.<type>.<name>" text, not compiled
	 * resource ids, so renaming a resource breaks the lookup only at run time.
	 */
	public static final String LAYOUT_TEXT_SPINNER = "R.layout.mspinnertext";
	public static final String LAYOUT_TEXT_SPINNER_TABLET = "R.layout.mspinnertext_tablet";

	/**
	 * The preset delete message and title are used as a pair, and both keys must exist in the
	 * resource set.
	 */
	public static final String LOCALE_PEN_SETTING_PRESET_DELETE_MESSAGE = "R.string.pen_settings_preset_delete_msg";
	public static final String LOCALE_PEN_SETTING_PRESET_DELETE_TITLE = "R.string.pen_settings_preset_delete_title";

	/**
	 * These are accessibility descriptions for setting-view buttons, stored as string resource
	 * names like the other keys.
	 */
	public static final String LOCALE_SETTINGVIEW_CLOSE_DESCRIPTION = "R.string.settingview_close_btn_desc";
	public static final String LOCALE_SETTINGVIEW_PRESET_ADD_DESCRIPTION = "R.string.preset_add_desc";
	public static final String LOCALE_SETTINGVIEW_PRESET_DELETE_DESCRIPTION = "R.string.preset_delete_desc";

	/**
	 * @deprecated
	 * Use {@link #LOCALE_TEXTBOX_HINT} instead.
	 */
	@Deprecated
	public static final String LOCALE_TEXTBOXT_HINT = "R.string.textbox_hint";
	/** The Hint Text of TextBox */
	public static final String LOCALE_TEXTBOX_HINT = "R.string.textbox_hint";

	/**
	 * Messages for empty, duplicate and over-limit preset states.
	 */
	public static final String LOCALE_PEN_SETTING_PRESET_EMPTY_MESSAGE = "R.string.pen_settings_preset_empty";
	public static final String LOCALE_PEN_SETTING_PRESET_EXIST_MESSAGE = "R.string.preset_exists";
	public static final String LOCALE_PEN_SETTING_PRESET_MAXIMUM_MESSAGE = "R.string.preset_maximum_msg";
	
	/**
	 * Labels for the beautify-brush controls. Each label appears to correspond to a
	 * TALKBACK_SETTING_SEEKBAR_* description further down.
	 */
	public static final String LOCALE_PEN_SETTING_BEAUTIFY_BRUSH_SUSTENANCE = "R.string.pen_settings_beautify_sustenance";
	public static final String LOCALE_PEN_SETTING_BEAUTIFY_BRUSH_MODULATION = "R.string.pen_settings_beautify_modulation";
	public static final String LOCALE_PEN_SETTING_BEAUTIFY_BRUSH_CURSIVE = "R.string.pen_settings_beautify_cursive";
	public static final String LOCALE_PEN_SETTING_BEAUTIFY_BRUSH_RESET = "R.string.pen_settings_beautify_brush_reset";
	public static final String LOCALE_PEN_SETTING_CHINESE_BRUSH_TAB = "R.string.pen_settings_chinese_brush_tab";
	public static final String LOCALE_PEN_SETTING_BEAUTIFY_BRUSH_TAB = "R.string.pen_settings_beautify_brush_tab";
	public static final String LOCALE_PEN_SETTING_BEAUTIFY_BRUSH_DUMMY = "R.string.pen_settings_beautify_dummy";
	
	/** The title of eraser item */
	public static final String LOCALE_ERASER_SETTING_TITLE = "R.string.eraser_settings";
	/**
	 * @deprecated
	 * The confirmation message for clearing all items.
	 */
	@Deprecated
	public static final String LOCALE_ERASER_SETTING_CLEARALL_MESSAGE = "R.string.confirm_clear_all";
	/** The String Text of a Button, Used to Delete All Items of SCanvasView. */
	public static final String LOCALE_ERASER_SETTING_CLEARALL = "R.string.clear_all";
		
	
	/**
	 * Same "R.string.<name>" scheme as the pen and eraser titles.
	 */
	public static final String LOCALE_FILLING_SETTING_TITLE = "R.string.filling_settings";

	/**
	 * Left, right and center alignment keys all end in "_desc", so they point to description
	 * strings rather than visible labels.
	 */
	public static final String LOCALE_TEXT_SETTING_ALIGN_LEFT = "R.string.align_left_desc";

	/**
	 * Right-alignment counterpart to ALIGN_LEFT.
	 */
	public static final String LOCALE_TEXT_SETTING_ALIGN_RIGHT = "R.string.align_right_desc";
	
	/**
	 * Center-alignment counterpart to ALIGN_LEFT.
	 */
	public static final String LOCALE_TEXT_SETTING_ALIGN_CENTER = "R.string.align_center_desc";
	
	/**
	 * Names the font and paragraph tabs of the text setting view.
	 */
	public static final String LOCALE_TEXT_SETTING_TAB_FONT = "R.string.tab_font";
	public static final String LOCALE_TEXT_SETTING_TAB_PARAGRAPH = "R.string.tab_paragraph";
	
	/** The Text of Paragraph Align Tab */
	public static final String LOCALE_TEXT_SETTING_TAB_PARAGRAPH_ALIGN = "R.string.tab_paragraph_align";

	/** The Text of List Tab */
	public static final String LOCALE_TEXT_SETTING_TAB_LIST = "R.string.tab_list";
	
	/**
	 * Text setting title, following the same "R.string.<name>" form as the other setting titles.
	 */
	public static final String LOCALE_TEXT_SETTING_TITLE = "R.string.text_settings";
	/**
	 * Unlike the keys above, these five name keys are bare strings without an "R." prefix. This
	 * means they are not resource names, and slots 1 to 5 pair with USER_FONT_PATH1 to
	 * USER_FONT_PATH5 by number.
	 */
	public static final String LOCALE_USER_FONT_NAME1 = "fontname1";
	public static final String LOCALE_USER_FONT_NAME2 = "fontname2";
	public static final String LOCALE_USER_FONT_NAME3 = "fontname3";
	public static final String LOCALE_USER_FONT_NAME4 = "fontname4";
	public static final String LOCALE_USER_FONT_NAME5 = "fontname5";
	/**
	 * Path keys match the font name keys by index. For example, "fontpath2" goes with "fontname2".
	 */
	public static final String USER_FONT_PATH1 = "fontpath1";
	public static final String USER_FONT_PATH2 = "fontpath2";
	public static final String USER_FONT_PATH3 = "fontpath3";
	public static final String USER_FONT_PATH4 = "fontpath4";
	public static final String USER_FONT_PATH5 = "fontpath5";
	
	/**
	 * Pen setting title, following the same "R.string.<name>" form as the other setting titles.
	 */
	public static final String LOCALE_PEN_SETTING_TITLE = "R.string.pen_settings";
	//Talkback description
	public static final String TALKBACK_SETTING_CUSTOM_COLOR = "R.string.custom_color_desc";
	/**
	 * TalkBack descriptions for the predefined-color and list-type controls.
	 */
	public static final String TALKBACK_SETTING_DEFINED_COLOR = "R.string.defined_color_desc";
	public static final String TALKBACK_SETTING_LIST_TYPE = "R.string.list_type_desc";
	/**
	 * Describe the rotate and delete controls shown on a selected object or text box.
	 */
	public static final String TALKBACK_SETTING_OBJECT_ROTATE_LEFT = "R.string.object_rotate_left_desc";
	public static final String TALKBACK_SETTING_OBJECT_ROTATE_RIGHT = "R.string.object_rotate_right_desc";
	public static final String TALKBACK_SETTING_OBJECT_DELETE = "R.string.object_delete_desc";
	public static final String TALKBACK_SETTING_TEXTBOX_DELETE = "R.string.textbox_delete_desc";
	/**
	 * The pen type names do not match the resource names. SOLID maps to "pentype_pen", MARKER to
	 * "pentype_magicpen" and CRAYON to "pentype_pencil". Match by the string value, not by the
	 * constant name.
	 */
	public static final String TALKBACK_SETTING_PENTYPE_SOLID = "R.string.pentype_pen_desc";
	public static final String TALKBACK_SETTING_PENTYPE_MARKER = "R.string.pentype_magicpen_desc";
	public static final String TALKBACK_SETTING_PENTYPE_CRAYON = "R.string.pentype_pencil_desc";
	public static final String TALKBACK_SETTING_PENTYPE_BRUSH = "R.string.pentype_brush_desc";
	public static final String TALKBACK_SETTING_PENTYPE_CHINESE_BRUSH = "R.string.pentype_chinabrush_desc";
	/**
	 * Descriptions for the pen preview and select controls.
	 */
	public static final String TALKBACK_SETTING_PEN_PREVIEW = "R.string.pen_preview_desc";
	public static final String TALKBACK_SETTING_SELECT = "R.string.select_desc";
	
	/**
	 * One seekbar description for each beautify-brush control.
	 */
	public static final String TALKBACK_SETTING_SEEKBAR_DUMMY = "R.string.seekbar_dummy_desc";
	public static final String TALKBACK_SETTING_SEEKBAR_SUSTENANCE = "R.string.seekbar_sustenance_desc";
	public static final String TALKBACK_SETTING_SEEKBAR_MODULATION = "R.string.seekbar_modulation_desc";
	public static final String TALKBACK_SETTING_SEEKBAR_CURSIVE = "R.string.seekbar_cursive_desc";
	/**
	 * Bold, italic and underline each have a separate ON and OFF description, so the toggle state
	 * picks which key is read out.
	 */
	public static final String TALKBACK_SETTING_PRESET_PREVIEW = "R.string.preset_preview_desc";
	public static final String TALKBACK_SETTING_TYPE_BOLD_ON = "R.string.type_bold_on_desc";
	public static final String TALKBACK_SETTING_TYPE_BOLD_OFF = "R.string.type_bold_off_desc";
	public static final String TALKBACK_SETTING_TYPE_ITALIC_ON = "R.string.type_italic_on_desc";
	public static final String TALKBACK_SETTING_TYPE_ITALIC_OFF = "R.string.type_italic_off_desc";
	public static final String TALKBACK_SETTING_TYPE_UNDERLINE_ON = "R.string.type_underline_on_desc";
	public static final String TALKBACK_SETTING_TYPE_UNDERLINE_OFF = "R.string.type_underline_off_desc";
	/**
	 * Descriptions for the text font, size and preview controls.
	 */
	public static final String TALKBACK_SETTING_TEXT_FONT = "R.string.text_font_desc";
	public static final String TALKBACK_SETTING_TEXT_SIZE = "R.string.text_size_desc";
	public static final String TALKBACK_SETTING_TEXT_PREVIEW = "R.string.text_preview_desc";
	/**
	 * Description for the beautify style control.
	 */
	public static final String TALKBACK_SETTING_BEAUTIFY_STYLE = "R.string.beautify_style_desc";
	
	
	/**
	 * The constant name says colorpickerview, but the resource it points to is
	 * "dropperview_color_desc".
	 */
	public static final String TALKBACK_SETTING_SETTINGVIEW_COLORPICKERVIEW_COLOR = "R.string.dropperview_color_desc";
	/**
	 * EXPAND and CONTRACT describe the two states of the same setting-view toggle.
	 */
	public static final String TALKBACK_SETTING_SETTINGVIEW_EXPAND = "R.string.settingview_expand_desc";
	public static final String TALKBACK_SETTING_SETTINGVIEW_CONTRACT = "R.string.settingview_contract_desc";
	/**
	 * Descriptions for the setting-view scrollbar and the opacity and size seekbars.
	 */
	public static final String TALKBACK_SETTING_SETTINGVIEW_SCROLLBAR = "R.string.settingview_scrollbar_desc";
	public static final String TALKBACK_SETTING_SETTINGVIEW_SEEKBAR_OPACITY = "R.string.seekbar_opacity_desc";
	public static final String TALKBACK_SETTING_SETTINGVIEW_SEEKBAR_SIZE = "R.string.seekbar_size_desc";

}
