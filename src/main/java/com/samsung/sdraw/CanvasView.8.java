/*
 * Hosts an editable text box over the drawing canvas and inserts stroke objects into the scene.
 * Each createTextBox variant builds the editor the first time it runs (initTextBox, guarded by
 * attachPending). It then places the editor with RelativeLayout margins, scales it to the canvas,
 * sets its typeface and spans from textSettingInfo3, and shows and focuses it. The getter and
 * showTextBox methods read or change that same editor, and return neutral values while it does not
 * exist yet. drawStrokeObject waits for the render thread, turns rendering off, forces blocking
 * mode, inserts and re-renders the stroke, then restores both settings.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.LinkedList;

public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
	private static int[] resizeHandleSwitchMap;

	/** Canvas view modeContext */
	ModeContext modeContext2;
	
	/** hover delegate */
	private HoverListenerHolder hoverDelegate;
	
	/** System resource monitor */
	private SystemResourceMonitor resourceMonitor;
	
	/** The setting view. */
	private SettingView settingView;

	boolean isTouching = false;

	/** Flag for moving */
	boolean isMoving = false;

	boolean isResizing = false;

	int currentMode = 1;

	CanvasController canvasController;

	OnDropperModeEnabledListener dropperModeEnabledListener;

	LinkedList<ObjectInfo> objectInfoList;

	PenSettingInfo penSettingInfo;

	/** The textsetting info. */
	private TextSettingInfo textSettingInfo;

	/** The text box editor */
	private CursorEditText textEditor;

	/** The contextMenu */
	private ContextMenu contextMenu;

	/** The context */
	private Context context;

	/**
	 * Default editor size in pixels. The editor is created at this size, and boxes created from a
	 * touch point use it too.
	 */
	private int defaultTextBoxWidth = 300;

	private int defaultTextBoxHeight = 200;
	/** The view shown with the text box in kids popup mode */
	private View bottomHandleView;

	/** The popupView */
	private View popupView;

	private Drawable backgroundDrawable;

	private Drawable editableBackground;

	/** The textSettingInfo */
	TextSettingInfo textSettingInfo3;

	/**
	 * Set to true only between setLayoutParams and setText in the TextInfo-based createTextBox,
	 * and only when this view is shorter than the box. Only code that runs during that setText
	 * call can see it as true.
	 */
	private boolean isFixedHeight = false;

	/** The text Max Height */
	private float maxTextHeight;

	/**
	 * The initialize finish listener.
	 */
	InitializeFinishListener initializeFinishListener;

	/**
	 * Once true, createTextBox no longer calls initTextBox; getTextBoxPosition can still call
	 * initTextBox directly without setting this flag.
	 */
	private boolean attachPending = false;

	/** The creating text box. */
	private boolean creatingTextBox = false;

	/** Set while a text box is being created from a rect. */
	private boolean isInitialized2 = false;

	/**
	 * Set to true when a box is created or shown, follows the show argument in showTextBox, and is
	 * cleared when initTextBox builds a new editor.
	 */
	private boolean isTextTouched = false;

	/**
	 * One-shot guard: textSettingInfo receives a copy of textSettingInfo3 only once, on the first
	 * rect-based creation that happens while settingView and textSettingInfo3 are both non-null.
	 */
	private boolean textSettingCopied = false;

	/**
	 * Copy of the text a box was created with, taken before the editor's own text is set.
	 */
	private Editable editableText;

	/**
	 * Scene-space area that point-based creation keeps the box inside; it is mapped to view
	 * coordinates with mapFromScene before clamping.
	 */
	private RectF canvasBounds = new RectF(0, 0, 800, 480);

	/**
	 * Display density, refreshed on every initTextBox call; it stays at 1 until then. Point-based
	 * creation divides by it when setting the text size.
	 */
	private float density = 1;

	private boolean bindSettings = true;

	private boolean redrawEnabled = true;

	/**
	 * When true, every createTextBox variant sets the editor's pivot and scales it by getScale().
	 */
	private boolean applyTransform = true;

	/**
	 * When true, initTextBox never creates the editor, so the create methods have no editor to
	 * work on.
	 */
	private boolean isTextLocked = false;

	String fontDirectory = "";

	/**
	 * Does nothing unless the parent is a RelativeLayout. A new drawable loader and a new delete
	 * popup are made on every call, but the editor itself is built only while textEditor is null.
	 */
	private void initTextBox() {
		if (getParent() instanceof RelativeLayout) {
			RelativeLayout parent = (RelativeLayout) getParent();
			dropperResources = new TextBoxDrawableLoader(context, fontDirectory);
			if (textEditor == null && !isTextLocked) {
				textEditor = new CursorEditText(context);
				try {
					// The runtime may lack this method; catching NoSuchMethodError means such a
					// runtime only logs a warning and keeps its default cursor.
					textEditor.setCursorColor(Color.BLACK);
				} catch (NoSuchMethodError e) {
					Logger.warn("makeEditText, EditText.setCursorColor, NoSuchMethodError");
				}

				textEditor.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						// The menu is kept so that showTextBox(false) can close it later.
						contextMenu = menu;
					}
				});

				if (settingView != null) {
					textEditor.setHint(settingView.getHintText());
				} else {
					textEditor.setHint("Insert Text");
				}

				textEditor.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

				textEditor.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

				textEditor.setGravity(Gravity.TOP);

				textEditor.addTextChangedListener(textWatcher);

				textEditor.setOnLongClickListener(new OnLongClickListener() {

					public boolean onLongClick(View v) {
						// A long press that has a selection moves the cursor to the start.
						// Returning false lets the default long-click handling go on.
						if (textEditor.hasSelection())
							textEditor.setSelection(0);
						return false;
					}
				});
				// Two backgrounds are loaded: editableBackground is used when the setting says
				// text is editable, backgroundDrawable otherwise. The create methods pick between
				// them on each call.
				editableBackground = dropperResources.loadDrawable("/textbox1.9.png");
				backgroundDrawable = dropperResources.loadDrawable("/textbox2.9.png");

				textEditor.setBackgroundDrawable(backgroundDrawable);

				textEditor.setPadding(40, 40, 40, 40);

				if (parent != null) {
					RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(defaultTextBoxWidth,
							defaultTextBoxHeight);
					// The editor is inserted at the settingView's index, so it is drawn beneath
					// that view. If settingView is not a child, the index is -1 and addView
					// appends the editor at the end.
					int index = parent.indexOfChild(settingView);
					parent.addView(textEditor, index, textParams);
				}
				textEditor.setOnTouchListener(internalTouchListener);

				// Only release strings that start with "4" get the hover listener; for example 4.4
				// matches, while 5.0 or 10 do not.
				if (Build.VERSION.RELEASE.startsWith("4")) {
					textEditor.setOnHoverListener(hoverDelegate.defaultHoverListener);
				}

				textEditor.setOnFocusChangeListener(focusChangeListener);
				isTextTouched = false;
				// The editor starts hidden; only a create method or showTextBox(true) makes it
				// visible.
				textEditor.setVisibility(INVISIBLE);
				textEditor.setIncludeFontPadding(false);
			}

			density = getContext().getResources().getDisplayMetrics().density;
			if (modeContext2.mSetting.isKidsPopup()) {
				makeTextDeletePopupKids();
			} else {
				makeTextDeletePopup();
			}
		}
	}

	/** Loader for the text box drawables. */
	private TextBoxDrawableLoader dropperResources;

	/**
	 * Creates the text box.
	 *
	 * @param textRect
	 *            the text rect
	 * @param text
	 *            the editable text
	 * @param textInfo
	 *            the settings to apply
	 */
	@Override
	public void createTextBox(RectF textRect, Editable text, TextInfo textInfo) {

		// Builds a box from a TextInfo. It returns silently when modeContext2 or textInfo is
		// missing or text input is disabled. Otherwise it copies textInfo's style into the shared
		// textSettingInfo3, aligns the editor's content area with textRect, and rebuilds the text
		// with spans covering all of it.
		if (modeContext2 == null) {
			return;
		}

		if (textInfo == null) {
			return;
		}

		if (modeContext2.mSetting.isTextInputDisabled()) {
			return;
		}

		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}
		if (modeContext2.mSetting.isTextEditable()) {
			textEditor.setBackgroundDrawable(editableBackground);
		} else {
			textEditor.setBackgroundDrawable(backgroundDrawable);
		}
		// A background drawable with its own padding replaces the view's padding, so the 40 px
		// padding is set again after each background swap.
		textEditor.setPadding(40, 40, 40, 40);

		if (!textSettingCopied) {
			if (settingView != null) {
				if (textSettingInfo3 != null) {
					textSettingInfo.setTextColor(textSettingInfo3.getTextColor());
					textSettingInfo.setTextSize(textSettingInfo3.getTextSize());
					textSettingInfo.setTextType(textSettingInfo3.getTextType());
					textSettingInfo.setTextFont(textSettingInfo3.getTextFont());
					textSettingInfo.setTextAlignment(textSettingInfo3.getTextAlignment());
					textSettingCopied = true;
				}
			}
		}

		if (textSettingInfo3 != null && textInfo != null) {

			// This overwrites the shared textSettingInfo3, so later point-based boxes use this
			// TextInfo's color, size, style, font and alignment.
			textSettingInfo3.setTextColor(textInfo.color);
			textSettingInfo3.setTextSize(textInfo.size);
			textSettingInfo3.setTextType(textInfo.textStyle);
			textSettingInfo3.setTextFont(textInfo.textFont);
			textSettingInfo3.setTextAlignment(textInfo.alignment);

			setTextSettingViewInfo(textSettingInfo3);

		}
		modeContext2.mSetting.setMaxTextSize(getMaxTextSize());

		RelativeLayout parent = (RelativeLayout) getParent();


		isInitialized2 = true;

		if (parent != null) {

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

			// Padding is subtracted so that the text, not the background edge, lands at textRect.
			// For example, textRect.left 100 minus padding 40 gives leftMargin 60.
			p.leftMargin = (int) textRect.left - textEditor.getPaddingLeft();
			p.topMargin = (int) textRect.top - textEditor.getPaddingTop();

			// Size comes from textInfo.rectf plus both paddings; a rectf 200 px wide gives width
			// 280.
			p.width = (int) (textInfo.rectf.width() + textEditor.getPaddingLeft() + textEditor.getPaddingRight());
			p.height = (int) (textInfo.rectf.height() + textEditor.getPaddingTop() + textEditor
					.getPaddingBottom());

			// The right and bottom margins take up whatever space this view has left past the box;
			// they become negative when the box extends beyond the view.
			p.rightMargin = this.getWidth() - (p.leftMargin + p.width);
			p.bottomMargin = this.getHeight() - (p.topMargin + p.height);

			// The box corner is mapped into scene space and rounded after the padding is removed.
			PointF leftTop = modeContext2.mStage.mapToScene(new PointF(textRect.left, textRect.top));
			leftTop.x = (float) Math.round(leftTop.x - textEditor.getPaddingLeft());
			leftTop.y = (float) Math
					.round(leftTop.y - textEditor.getPaddingTop());

			// The height left below the box in the canvas: for example, canvas height 1000, scene
			// top 300 and read-only rect top 50 give 650. A box starting above the scene gets the
			// full canvas height.
			if (leftTop.y < 0) {
				maxTextHeight = modeContext2.mSetting.getCanvasHeight();
			} else {
				maxTextHeight = modeContext2.mSetting.getCanvasHeight()
						- (leftTop.y + modeContext2.mSetting.getReadOnlyCanvasRect().top);
			}
			if (applyTransform) {
				textEditor.setPivotX(39);
				textEditor.setPivotY(39);
				textEditor.setScaleX(getScale());
				textEditor.setScaleY(getScale());

			}
			isTextTouched = true;
			SpannableStringBuilder spannedText = null;

			if (textSettingInfo3 != null) {
				// Uses the cached typeface when there is one. Otherwise it loads the font file
				// listed in fontPaths, and any exception while loading falls back to sans-serif
				// normal.
				if (!FontSpan.typefaceCache.containsKey(textSettingInfo3.getTextFont())) {
					try {
						Typeface tf = Typeface.createFromFile(FontSpan.fontPaths
								.get(textSettingInfo3.getTextFont()));
						textEditor.setTypeface(tf);
					} catch (Exception e) {
						textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
					}

				} else {
					Typeface tf = FontSpan.typefaceCache.get(textSettingInfo3.getTextFont());
					textEditor.setTypeface(tf);
				}

				FontSpan newFont = new FontSpan(context, textSettingInfo3.getTextFont());

				textEditor.setText(text, TextView.BufferType.SPANNABLE);

				// The text is set, then read back as a plain string, so any spans the caller
				// passed are dropped. The new spans always cover the whole string.
				spannedText = new SpannableStringBuilder(textEditor.getText().toString());
				int len = spannedText.length();

				// INCLUSIVE_INCLUSIVE spans grow to take in characters typed at either end, so new
				// input keeps the same font, color and size.
				spannedText.setSpan(newFont, 0, spannedText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(textSettingInfo3.getTextColor());

				spannedText.setSpan(foregroundSpan, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				// The span size is the setting size times 4 in pixels; for example, size 10 gives
				// 40 px.
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(textSettingInfo3.getTextSize() * 4);
				spannedText.setSpan(sizeSpan, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				// textInfo.textStyle is changed in place by ORing in the setting's type, so the
				// caller's TextInfo keeps those bits. Bit 1 adds bold, 2 italic and 4 underline;
				// for example, 3 gives bold and italic spans.
				textInfo.textStyle |= textSettingInfo3.getTextType();
				if ((textInfo.textStyle & 0x1) == 0x1) {
					spannedText.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				textInfo.textStyle |= textSettingInfo3.getTextType();
				if ((textInfo.textStyle & 0x2) == 0x2) {
					spannedText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}

				textInfo.textStyle |= textSettingInfo3.getTextType();
				if ((textInfo.textStyle & 0x4) == 0x4) {
					spannedText.setSpan(new UnderlineSpan(), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}

			}

			if (this.getHeight() < p.height) {
				isFixedHeight = true;
			}
			textEditor.setLayoutParams(p);

			editableText = new SpannableStringBuilder(spannedText);

			textEditor.setText(spannedText);
			isFixedHeight = false;
			textEditor.setVisibility(View.VISIBLE);
			// The cursor is placed after the last character so typing continues the existing text.
			textEditor.setSelection(textEditor.getText().length());
			if (textSettingInfo3 != null) {
				setTextAlignment(textSettingInfo3.getTextAlignment());

			}

			// The delete popup is moved to follow the box before the editor takes focus.
			updatePopupPosition(true);

			textEditor.requestFocus();
			textEditor.invalidate();
		}
		isInitialized2 = false;
	}

	/**
	 * Creates the text box.
	 * 
	 * @param textBoxRect
	 *            the text box rect
	 * @param text
	 *            the editable text
	 * @param align
	 *            the text alignment
	 */
	public void createTextBox(RectF textBoxRect, Editable text, Layout.Alignment align) {

		// Builds a box from text that already has styles, with the alignment given as an argument.
		// Unlike the TextInfo version, it does not change textSettingInfo3's values: it reads the
		// style, color and strike flags back from the text's spans. It uses margins in parent
		// coordinates, clamps the box to this view, and resets rotation.
		if (modeContext2 == null) {
			return;
		}

		if (modeContext2.mSetting.isTextInputDisabled()) {
			return;
		}

		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}
		if (modeContext2.mSetting.isTextEditable()) {
			textEditor.setBackgroundDrawable(editableBackground);
		} else {
			textEditor.setBackgroundDrawable(backgroundDrawable);
		}
		textEditor.setPadding(40, 40, 40, 40);

		if (!textSettingCopied) {
			if (settingView != null) {
				if (textSettingInfo3 != null) {
					textSettingInfo.setTextColor(textSettingInfo3.getTextColor());
					textSettingInfo.setTextSize(textSettingInfo3.getTextSize());
					textSettingInfo.setTextType(textSettingInfo3.getTextType());
					textSettingInfo.setTextFont(textSettingInfo3.getTextFont());
					textSettingInfo.setTextAlignment(textSettingInfo3.getTextAlignment());
					textSettingCopied = true;
				}
			}
		}

		setTextSettingViewInfo(textSettingInfo3);

		RelativeLayout parent = (RelativeLayout) getParent();

		isInitialized2 = true;

		if (parent != null) {

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

			p.leftMargin = (int) textBoxRect.left - textEditor.getPaddingLeft();
			p.topMargin = (int) textBoxRect.top - textEditor.getPaddingTop();
			// Adding getLeft and getTop turns view coordinates into parent coordinates; for
			// example, textBoxRect.left 100, padding 40 and getLeft 20 give 80.
			p.leftMargin = p.leftMargin + getLeft();
			p.topMargin = p.topMargin + getTop();

			p.width = (int) (textBoxRect.width() + textEditor.getPaddingLeft() + textEditor.getPaddingRight());
			p.height = (int) (textBoxRect.height() + textEditor.getPaddingTop() + textEditor.getPaddingBottom());

			PointF leftTop = modeContext2.mStage.mapToScene(new PointF(textBoxRect.left, textBoxRect.top));
			leftTop.x = (float) Math.round(leftTop.x - textEditor.getPaddingLeft());
			leftTop.y = (float) Math
					.round(leftTop.y - textEditor.getPaddingTop());

			/* Check text box rect to fit safe canvas area */
			if (leftTop.x + p.width > this.getRight()) {
				// A box that would pass this view's right or bottom edge is cut to end there; for
				// example, getRight 800 and leftMargin 600 give width 200.
				p.width = this.getRight() - p.leftMargin;
			}
			if (leftTop.y + p.height > this.getBottom()) {
				p.height = this.getBottom() - p.topMargin;
			}
			// The right and bottom margins stay 0 unless the box still overflows, in which case
			// they are set to the box's far edge. Note the right test uses >, while the bottom
			// test uses >=.
			if (p.leftMargin + p.width > this.getRight()) {
				p.rightMargin = p.leftMargin + p.width;
			} else {
				p.rightMargin = 0;
			}
			if (p.topMargin + p.height >= this.getBottom()) {
				p.bottomMargin = p.topMargin + p.height;
			} else {
				p.bottomMargin = 0;
			}

			if (leftTop.y < 0) {
				maxTextHeight = modeContext2.mSetting.getCanvasHeight();
			} else {
				maxTextHeight = modeContext2.mSetting.getCanvasHeight() - (leftTop.y + modeContext2.mSetting
						.getReadOnlyCanvasRect().top);
			}
			if (applyTransform) {
				textEditor.setPivotX(39);
				textEditor.setPivotY(39);
				textEditor.setScaleX(getScale());
				textEditor.setScaleY(getScale());
				textEditor.setRotation(0);
			}

			isTextTouched = true;
			textEditor.setLayoutParams(p);

			// The snapshot and the editor both take the caller's text with its spans still in
			// place.
			editableText = new SpannableStringBuilder(text);
			textEditor.setText(text, TextView.BufferType.SPANNABLE);

			if (!FontSpan.typefaceCache.containsKey(textSettingInfo3.getTextFont())) {
				try {
					Typeface tf = Typeface.createFromFile(FontSpan.fontPaths
							.get(textSettingInfo3.getTextFont()));
					textEditor.setTypeface(tf);
				} catch (Exception e) {
					textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
				}
				Logger.debugFormat("SAMPLECORP/DRAW", String.format("createTextBox(RectF,Editable,Alignment) => %s : not cached",
						"/system/fonts/" + textSettingInfo3.getTextFont()), new Object[0]);
			} else {
				Typeface tf = FontSpan.typefaceCache.get(textSettingInfo3.getTextFont());
				textEditor.setTypeface(tf);
			}

			// Rebuilds the style bitmask from the text's spans: bold 1, italic 2, underline 4,
			// strikethrough 8. For example, underline plus strikethrough gives 12, which
			// applyTextStyle then applies.
			int textStyle = 0;
			Object[] styleSpans = text.getSpans(0, text.length(), FontSpan.class);

			for (int i = 0; i < styleSpans.length; i++) {
				if (((StyleSpan) styleSpans[i]).getStyle() == Typeface.BOLD) {
					textStyle |= 1;
				} else if (((StyleSpan) styleSpans[i]).getStyle() == Typeface.ITALIC) {
					textStyle |= 2;
				}
			}

			UnderlineSpan[] uSpans = text.getSpans(0, text.length(), UnderlineSpan.class);
			if (uSpans.length > 0) {
				textStyle |= 4;
			}

			StrikethroughSpan[] sSpans = text.getSpans(0, text.length(), StrikethroughSpan.class);
			if (sSpans.length > 0) {
				textStyle |= 8;
			}

			// The first color span sets the box color. The size is taken from the setting only
			// when such a span exists.
			ForegroundColorSpan[] fSpans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
			if (fSpans.length > 0) {
				int color = fSpans[0].getForegroundColor();
				applyTextColor2(color);
				applyTextSize2(modeContext2.mSetting.getTextSize());
			}
			textEditor.setVisibility(View.VISIBLE);
			// Alignment and popup position are set before the cursor moves to the end and the
			// rebuilt style is applied.
			setTextAlignment(align);
			updatePopupPosition(true);
			textEditor.setSelection(textEditor.getText().length());
			applyTextStyle(textStyle);
			textEditor.requestFocus();
			textEditor.invalidate();
		}
		isInitialized2 = false;
	}


	/**
	 * Creates an empty box near a touch point and returns early for points outside the allowed
	 * area. The box is placed 30 px up and left of the point, pushed inside canvasBounds, and
	 * given zero-length spans that typed text will take on.
	 */
	@Override
	public void createTextBox(Point startPoint) {

		if (modeContext2 == null) {
			return;
		}

		if (modeContext2.mSetting.isTextInputDisabled()) {
			return;
		}

		if (isPointOutsideRect(startPoint.x, startPoint.y)) {
			return;
		}

		if (!attachPending) {
			initTextBox();
			attachPending = true;
		}

		if (modeContext2.mSetting.isTextEditable()) {
			textEditor.setBackgroundDrawable(editableBackground);
		} else {
			textEditor.setBackgroundDrawable(backgroundDrawable);
		}
		textEditor.setPadding(40, 40, 40, 40);
		textEditor.setFocusableInTouchMode(true);
		modeContext2.mSetting.setMaxTextSize(getMaxTextSize());
		RectF safeCanvas = new RectF(canvasBounds);
		RectF safeAreaRect = new RectF(modeContext2.mStage.mapFromScene(safeCanvas));

		RelativeLayout parent = (RelativeLayout) getParent();

		if (parent != null) {
			creatingTextBox = true;

			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) textEditor.getLayoutParams();

			float left = (startPoint.x);
			float top = (startPoint.y);
			int HALF_SIZE_OF_RESIZE_RECT = 30;

			// Subtracting and then adding getLeft and getTop cancels out, so the net margin is the
			// point minus 30; for example, a touch at (200,150) gives margins (170,120).
			p.leftMargin = (int) (left) - HALF_SIZE_OF_RESIZE_RECT - getLeft();
			p.topMargin = (int) (top) - HALF_SIZE_OF_RESIZE_RECT - getTop();
			p.width = defaultTextBoxWidth;
			p.height = defaultTextBoxHeight;
			p.leftMargin = p.leftMargin + getLeft();
			p.topMargin = p.topMargin + getTop();

			PointF leftTop = modeContext2.mStage.mapToScene(new PointF((float) p.leftMargin + textEditor.getPaddingLeft(), p.topMargin + textEditor.getPaddingTop()));

			leftTop.x = (float) Math.round(leftTop.x - textEditor.getPaddingLeft());
			leftTop.y = (float) Math.round(leftTop.y - textEditor.getPaddingTop());

			// Overflow past the scene's right or bottom edge pulls the box back so its scaled size
			// ends at the safe edge; for example, right 800, width 300 and scale 1 give leftMargin
			// 500. The left and top checks run afterwards, so they win when the box is larger than
			// the canvas.
			if (leftTop.x + p.width > safeCanvas.right) {
				p.leftMargin = (int) (safeAreaRect.right - p.width * getScale());
			}
			if (leftTop.x < safeCanvas.left) {
				p.leftMargin = (int) safeAreaRect.left;
			}
			if (leftTop.y + p.height > safeCanvas.bottom) {
				p.topMargin = (int) (safeAreaRect.bottom - p.height * getScale());
				// leftTop.y is kept in step with the clamped position because maxTextHeight is
				// computed from it below.
				leftTop.y = (float) (safeCanvas.bottom) - p.height;
			}
			if (leftTop.y < safeCanvas.top) {
				p.topMargin = (int) safeAreaRect.top;
				leftTop.y = (float) safeCanvas.top;
			}
			if (p.leftMargin + p.width > this.getRight()) {
				p.rightMargin = p.leftMargin + p.width;
			} else {
				p.rightMargin = 0;
			}
			if (p.topMargin + p.height > this.getBottom()) {
				p.bottomMargin = p.topMargin + p.height;
			} else {
				p.bottomMargin = 0;
			}
			if (applyTransform) {
				textEditor.setPivotX(39);
				textEditor.setPivotY(39);
				textEditor.setScaleX(getScale());
				textEditor.setScaleY(getScale());
				textEditor.setRotation(0);
			}
			try {
				isTextTouched = true;
				textEditor.setText("");
				textEditor.setLayoutParams(p);
				// The height left is measured from the screen height, not the canvas height; for
				// example, 1280 minus a scene top of 200 gives 1080.
				maxTextHeight = modeContext2.mSetting.getScreenHeight() - leftTop.y;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The font span uses mSetting's font, while the editor typeface below comes from
			// textSettingInfo3's font.
			FontSpan newFont = new FontSpan(context, modeContext2.mSetting.getTextFont());

			if (!FontSpan.typefaceCache.containsKey(textSettingInfo3.getTextFont())) {
				try {
					Typeface tf = Typeface.createFromFile(FontSpan.fontPaths
							.get(textSettingInfo3.getTextFont()));
					textEditor.setTypeface(tf);

				} catch (Exception e) {
					textEditor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
					// When the font fails to load, the setting's font is replaced by the default,
					// so the font span and later creations no longer name that font.
					textSettingInfo3.setTextFont(Setting.DEFAULT_TEXT_FONT);
				}

				Logger
						.debugFormat("SAMPLECORP/DRAW",
								String.format("createTextBox(Point) => %s : not cached", "/system/fonts/" + textSettingInfo3.getTextFont()), new Object[0]);
			} else {
				Typeface tf = FontSpan.typefaceCache.get(textSettingInfo3.getTextFont());
				textEditor.setTypeface(tf);
				if (textSettingInfo3.getTextFont() == null) {
					textSettingInfo3.setTextFont(Setting.DEFAULT_TEXT_FONT);
				}
			}

			// setTextSize(float) takes scaled pixels, so the pixel size is divided by density; for
			// example, size 10 at density 2 gives 20 sp, which is 40 px at font scale 1.
			textEditor.setTextSize((textSettingInfo3.getTextSize() * 4) / density);
			// The text was just cleared, so every span here has zero length. INCLUSIVE_INCLUSIVE
			// makes the first typed characters take on color, size, font and style.
			SpannableStringBuilder spText = new SpannableStringBuilder(textEditor.getText().toString());

			ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(textSettingInfo3.getTextColor());
			spText.setSpan(foregroundSpan, 0, spText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(textSettingInfo3.getTextSize() * 4);
			spText.setSpan(sizeSpan, 0, spText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			spText.setSpan(newFont, 0, spText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			int len = spText.length();

			int textStyle = textSettingInfo3.getTextType();
			if ((textStyle & 0x1) == 0x1) {
				spText.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if ((textStyle & 0x2) == 0x2) {
				spText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if ((textStyle & 0x4) == 0x4) {
				spText.setSpan(new UnderlineSpan(), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			textEditor.setText(spText);
			textEditor.setVisibility(View.VISIBLE);
			textEditor.setSelection(0);
			setTextAlignment(textSettingInfo3.getTextAlignment());
			updatePopupPosition(true);
			textEditor.requestFocus();
			textEditor.invalidate();
			// This flag is cleared only on the path where a parent exists, which is also the only
			// path that set it.
			creatingTextBox = false;
		}
	}

	@Override
	public boolean isShowTextBox() {
		// Returns false until an editor has been created, so callers need no null check.
		if (textEditor == null) {
			return false;
		}
		return (textEditor.getVisibility() == View.VISIBLE);
	}

	@Override
	public Point getTextBoxPosition() {
		// The editor may be created here without setting attachPending. If it still cannot be
		// built, because the parent is not a RelativeLayout or text is locked, the method returns
		// (0,0).
		if (textEditor == null) {
			initTextBox();
		}

		Point point = new Point();
		if (textEditor == null) {
			point.x = 0;
			point.y = 0;
			return point;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textEditor
				.getLayoutParams();
		// Margin plus padding gives the top-left of the text content, which is the same corner the
		// rect-based create methods take as input.
		point.x = params.leftMargin + textEditor.getPaddingLeft();
		point.y = params.topMargin + textEditor.getPaddingTop();
		return point;
	}

	@Override
	public int getTextBoxWidth() {
		int width = 0;
		if (textEditor == null) {
			return width;
		}
		// Content width without padding; an editor 380 px wide gives 300. It is 0 before the first
		// layout pass.
		width = textEditor.getWidth() - textEditor.getPaddingLeft() - textEditor.getPaddingRight();
		return width;

	}

	@Override
	public int getTextBoxHeight() {
		int height = 0;
		if (textEditor == null) {
			return height;
		}
		height = textEditor.getHeight() - textEditor.getPaddingTop() - textEditor.getPaddingBottom();
		return height;
	}

	@Override
	public Layout.Alignment getTextBoxAlignment() {
		return (textSettingInfo3 != null) ? textSettingInfo3.getTextAlignment()
				: Setting.DEFAULT_TEXT_ALIGNMENT;
	}

	@Override
	public Editable getTextBoxText() {
		// Returns a copy, so changes the caller makes do not reach the editor.
		return (textEditor == null) ? new SpannableStringBuilder() : new SpannableStringBuilder(
				textEditor.getText());
	}

	@Override
	public void showTextBox(boolean show) {
		if (textEditor == null) {
			return;
		}

		isTextTouched = show;
		textEditor.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);

		// In kids popup mode, the bottom handle view follows the editor's visibility; otherwise
		// the delete popup does. Hiding the box also closes any context menu it opened.
		if (modeContext2 != null && modeContext2.mSetting.isKidsPopup()) {
			if (bottomHandleView != null) {
				bottomHandleView.setVisibility(textEditor.getVisibility());
			}
		} else if (popupView != null) {
			popupView.setVisibility(textEditor.getVisibility());
		}

		if (show == false && contextMenu != null) {
			contextMenu.close();
			contextMenu = null;
		}

	}

	/**
	 * Inserts a new StrokeObject instance into the SDK.
	 * 
	 * @param strokeInfo
	 *            - A StrokeInfo instance which holds parameters for stroke creation.
	 * @return True when the stroke insertion was carried out, false when the preconditions are not met.
	 * @see {@link StrokeInfo}
	 */

	protected boolean drawStrokeObject(StrokeInfo strokeInfo) {
		// Returns false only when these preconditions fail. It returns true even when no stroke
		// could be created from strokeInfo.
		if (!resourceMonitor.isAvailable() || (strokeInfo == null) || (modeContext2 == null)
				|| (modeContext2.mFactory == null)) {
			return false;
		}

		// wait until the render thread is idle
		while (modeContext2.mThreadGroup.renderThread.isBusy() == true) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Logger.debug("CanvasView drawStrokeObject(StrokeInfo) InterruptedException");
			}
		}

		// Rendering stays off until the insert is done, and is turned back on whether or not a
		// stroke was created.
		modeContext2.mSetting.setRenderingEnabled(false);

		// Records whether blocking mode was switched on here, so it is switched off only in that
		// case and a caller's own blocking mode is left alone.
		boolean noopCfg = false;
		if (!modeContext2.mSetting.isBlockingMode()) {
			applyBlockingMode(true);
			noopCfg = true;
		}

		modeContext2.mSetting.setStrokeInserting(true);
		StrokeObject stroke = createStrokeSprite(strokeInfo);
		if (stroke != null) {
			RectF drawRect = new RectF(stroke.getBounds());
			// The stroke's original bounds are what gets invalidated when the transform step
			// reports false.
			RectF originalRect = new RectF(stroke.bounds2);

			// When the transform step reports true, the bounds are read again and compared with
			// the bounds from before the transform, to decide between one redraw region and two.
			if (applyStrokeTransform(strokeInfo, stroke)) {
				final RectF currentRect = new RectF(stroke.getBounds());

				final RectF intersectRect = new RectF(currentRect);
				intersectRect.intersect(drawRect);

				float intersectSize = intersectRect.width() * intersectRect.height();
				float originalSize = drawRect.width() * drawRect.height();

				// largely overlapping rects are rendered as one union
				if (intersectSize > originalSize / 3) {
					// For example, with a 100x100 original area (10000) and a 60x60 overlap (3600
					// > 3333), one union area is rendered. A smaller overlap renders and
					// invalidates the two areas separately.
					drawRect.union(currentRect);
					modeContext2.mStage.renderAllSprites(null, drawRect);
					if (noopCfg) {
						applyBlockingMode(false);
					}
					if (!modeContext2.mSetting.isInvalidateDeferred()) {
						modeContext2.invalidate(drawRect);
					}
				} else {
					modeContext2.mStage.renderAllSprites(null, drawRect);
					modeContext2.mStage.renderAllSprites(null, currentRect);
					if (noopCfg) {
						applyBlockingMode(false);
					}
					if (!modeContext2.mSetting.isInvalidateDeferred()) {
						modeContext2.invalidate(drawRect);
						modeContext2.invalidate(currentRect);
					}
				}

			} else {
				if (noopCfg) {
					applyBlockingMode(false);
				}
				if (!modeContext2.mSetting.isInvalidateDeferred()) {
					modeContext2.invalidate(originalRect);
				}
			}
			// Listeners are told about the new object only after it has been rendered.
			modeContext2.mEventBusManager.onObjectInserted(stroke.getObjectInfo(true), false, false, false);
		}
		modeContext2.mSetting.setRenderingEnabled(true);
		modeContext2.mSetting.setStrokeInserting(false);

		return true;
	}


	/**
	 * Edges and corners of the text box used for resizing, with NONE meaning no handle.
	 */
	private enum ResizeHandle {
		NONE, LEFT, TOP, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,
	};
}
