/*
 * Turns raw pointer input into events for a mode-driven drawing stage, and applies text formatting
 * either to a live text editor box or to a single selected text sprite. addTouchEvent builds a
 * MotionEvent in view or scene coordinates and passes it to handleTouchEvent, which coordinates
 * with the parent view and forwards the event to modeContext2. The text methods share one pattern:
 * if the editor box is showing, they rewrite its spans in place; otherwise, in mode 3 with exactly
 * one TextSprite selected, they rebuild the sprite's text and hand it to the stage.
 * fitTextBoxToRect records maxTextHeight, which getMaxTextSize later reads, so fitting must run
 * before that query.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import java.util.ArrayList;

/**
 * A View that also receives resource and canvas callbacks; most of its work goes through
 * modeContext2, which owns the current mode, the setting object and the stage.
 */
public class CanvasView extends View implements ResourceListener, CanvasListener
{
	/**
	 * Stroke width restored on the ACTION_UP that ends a hover session in handleTouchEvent, just
	 * before the mode is switched back to 1.
	 */
	private float savedStrokeWidth;

	ModeContext modeContext2;

    boolean dropperActive = false;

    int state = 1;

	/**
	 * Display density divisor used to turn the span sizes (in pixels) into the units passed to the
	 * editor's setTextSize, e.g. a span of 48 at density 2 gives 24.
	 */
	private float density = 1f;
	/**
	 * While this is -1, the text formatting methods skip restoring the caller's selection and
	 * instead write the previous attribute back into textSettingInfo3 and put the caret at the
	 * end.
	 */
	private int activePointerId = -1;

    PenPreset defaultPenBundle;

    InitializeFinishListener initializeFinishListener;

	/**
	 * Meta-state bit set on synthesized events when addTouchEvent is given tool 2.
	 */
	private int eraserMask;
	/**
	 * Meta-state bit set for tool 1; handleTouchEvent treats any event whose meta state contains
	 * all of these bits as tablet input.
	 */
	private int memoryReserve;
    private CursorEditText textEditor;
    /**
     * Target of the one-time copy from textSettingInfo3 performed when a selected text sprite is
     * first formatted.
     */
    private TextSettingInfo textSettingInfo;
    /**
     * Pending text settings (color, size, type, font, alignment), created lazily by
     * setTextAlignment and read by the getters below, which fall back to defaults while it is
     * null.
     */
    TextSettingInfo textSettingInfo3;
    private SettingView settingView;

    private Context context;

    /**
     * Vertical room from the text box's top to the screen height in scene units, computed by
     * fitTextBoxToRect and used as the limit in getMaxTextSize.
     */
    private float maxTextHeight;

    /**
     * Holds a copy of the editor text only while a formatting method rewrites the spans; it is set
     * back to null once setText has run.
     */
    private Editable editableText;

    /**
     * Guards the copy from textSettingInfo3 into textSettingInfo so it happens once; it only
     * becomes true when settingView is non-null.
     */
    private boolean textSettingsApplied = false;

    private boolean isInitialized2 = false;

    /**
     * Lookup table indexed by Layout.Alignment ordinal, read through getAlignmentOrdinals in
     * setTextAlignment to pick a gravity case.
     */
    private static int [] alignmentOrdinals;

    /**
     * Ensures initTextBox runs only on the first call to setTextAlignment or applyFontFamily.
     */
    private boolean attachPending = false;

	/**
	 * Edge and corner identifiers for a resizable box, with NONE for no handle.
	 */
	private enum ResizeHandle {
		NONE,
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}

	/**
	 * Lets the hover target be swapped later: defaultHoverListener is handed out once and forwards
	 * to whatever hoverListener currently holds.
	 */
	static class HoverListenerHolder {
		public View.OnHoverListener hoverListener;
        public View.OnHoverListener defaultHoverListener = new View.OnHoverListener() {

			@Override
			public boolean onHover(View v, MotionEvent event) {
				// With no listener installed the hover event is reported as not consumed.
				return hoverListener != null ? hoverListener.onHover(v, event) : false;
			}
		};

		/**
		 * Replacing the listener takes effect on the next hover event without re-registering
		 * defaultHoverListener.
		 */
		public void setHoverListener(OnHoverListener listener) {
			hoverListener = listener;
		}
	}

	/**
	 * Synthesizes a single-pointer MotionEvent from raw input and runs it through
	 * handleTouchEvent; nothing happens without a stage or when the mode is not 1, 2 or 7.
	 */
	public void addTouchEvent(int action, float x, float y, float force, int tool, long downTime, long eventTime) {
		if(modeContext2.mStage!=null) {
			PointF pt = modeContext2.mStage.mapFromScene(new PointF(x, y));

			long downTime2 = downTime;
			long eventTime2 = eventTime;
			float pressure = force;

			// Tool codes map to meta-state bits: 0 gives none, 1 gives memoryReserve and 2 gives
			// eraserMask; any other code also gives 0. For example tool 1 sets memoryReserve, so
			// handleTouchEvent later selects tablet input.
			int metaState = 0;
			if(tool==0) {
				metaState = 0;
			} else if(tool==1) {
				metaState = memoryReserve;
			} else if(tool==2) {
				metaState = eraserMask;
			}

			int mode = modeContext2.getMode();
			// Modes 1 and 2 get the point mapped through the stage and the real pressure, while
			// mode 7 keeps the given coordinates with pressure 1 and meta state 1; events in every
			// other mode are dropped.
			if (mode == 1 || mode == 2) {
				// Obtained events come from the MotionEvent pool, so each one is recycled right
				// after handling and must not be kept by handlers.
				MotionEvent event = MotionEvent.obtain(downTime2, eventTime2, action, pt.x, pt.y, pressure, 1, metaState, 0, 0, 0, 0);
				handleTouchEvent(event);
				event.recycle();
			} else if(mode == 7) {
				// this mode takes the raw view coordinates
				MotionEvent event = MotionEvent.obtain(downTime2, eventTime2, action, x, y, 1, 1, 1, 0, 0, 0, 0);
				handleTouchEvent(event);
				event.recycle();
			}
		}
	}

	/**
	 * Returns true whenever modeContext2 and its setting exist, whether or not the mode used the
	 * event; parent handling, input method choice and hover reset happen around the forward to
	 * modeContext2.
	 */
	private boolean handleTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (modeContext2 != null && modeContext2.mSetting != null) {
			final int action = event.getAction();

			// On ACTION_DOWN the parent is told not to steal the gesture, and a synthetic
			// ACTION_CANCEL is fed to its onTouchEvent so that any gesture the parent had already
			// begun is dropped.
			if (action == MotionEvent.ACTION_DOWN) {
                ViewParent parent = this.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    setParentInterceptDisabled(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    ((ViewGroup) parent).onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
			} else if (action == MotionEvent.ACTION_UP) {
                // Interception is allowed again once the finger lifts; other actions leave the
                // parent's state unchanged.
                ViewParent parent = this.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
			}

			// The input method must be set before modeContext2.onTouchEvent so the stroke is built
			// with the right type.
			if ((event.getMetaState() & memoryReserve) == memoryReserve) {
				modeContext2.setInputMethod(StrokeSprite.InputMethod.Tablet);
			}
			else {
				modeContext2.setInputMethod(StrokeSprite.InputMethod.Hand);
			}

			modeContext2.onTouchEvent(event);
			// A hover session ends on ACTION_UP after the event was processed: the saved stroke
			// width comes back and the mode returns to 1.
			if (action == MotionEvent.ACTION_UP) {
				if(isHoverEnabled) {
					isHoverEnabled = false;
					modeContext2.mSetting.setStrokeWidth(savedStrokeWidth);
					changeModeTo(1);
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Set through setDrawable; nothing in this code reads it.
	 */
	private boolean drawable = true;

    public void setDrawable(boolean bool) {
		this.drawable = bool;
    }

	public void setEraserCursorVisible(boolean visible) {
		modeContext2.setCursorVisible(visible);
	}

    /**
     * Checked and cleared on ACTION_UP in handleTouchEvent.
     */
    private boolean isHoverEnabled = false;

	/**
	 * Resizes curRect in place to fit the editor text, using curRect.right as a width and
	 * curRect.bottom as a height; returns false only when that width minus horizontal padding is
	 * negative, leaving curRect and maxTextHeight as updated before that check.
	 */
	private boolean fitTextBoxToRect(Rect curRect, boolean doFit) {
        final int DEFAULT_HEIGHT = 40;
        boolean ret = false;
        SpannableStringBuilder myString = new SpannableStringBuilder(textEditor.getText());
        TextPaint myTextPaint = new TextPaint();

        // The editor's content corner, after padding, is mapped into scene space, and the padding
        // is subtracted and rounded again to give the scene position of the box's outer corner.
        PointF topleftPt = modeContext2.mStage.mapToScene(new PointF(curRect.left + textEditor.getPaddingLeft(), curRect.top + textEditor.getPaddingTop()));
        topleftPt.x = (float)Math.round(topleftPt.x - textEditor.getPaddingLeft());
        topleftPt.y = (float)Math.round(topleftPt.y - textEditor.getPaddingTop());

        // Room below the box's top edge, e.g. screen height 800 with the box at y 600 gives 200;
        // stored for getMaxTextSize.
        float topLinePt = modeContext2.mSetting.getScreenHeight() - topleftPt.y;
        maxTextHeight = topLinePt;

        if (curRect.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()) >= 0) {
            // An empty editor is measured as the placeholder text at size 40, so an empty box
            // still gets a non-zero height.
            if (myString.length() <= 0) {
            	if(settingView!=null) {
            		myString.append(settingView.getDefaultText());
            	} else {
            		myString.append("Insert Text");
            	}
                myString.setSpan(new AbsoluteSizeSpan(DEFAULT_HEIGHT), 0, myString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            int marginTop = textEditor.getPaddingTop();
            int marginBottom = textEditor.getPaddingBottom();

            // A trailing newline would leave an empty last line; appending a character makes the
            // layout measure that line too.
            if (myString.charAt(myString.length() - 1) == '\n') {
                myString.append('0');
            }
            // Measured with a fresh, default TextPaint at the inner width and with the editor's
            // alignment, or null when the editor has no layout yet.
            DynamicLayout myStaticLayout = new DynamicLayout(myString, myTextPaint, curRect.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()), (textEditor.getLayout() == null ? null : textEditor.getLayout().getAlignment()), 1.0f, 0.0f, false);
            Rect bounds = new Rect();
            myStaticLayout.getLineBounds(myStaticLayout.getLineCount() - 1, bounds);

            // If the text plus padding is taller than topLinePt + topleftPt.y, which equals the
            // screen height, only the width is reset to the editor's width and the height is left
            // alone.
            if (myStaticLayout.getHeight() + (marginTop + marginBottom) > topLinePt + topleftPt.y) {
                curRect.right = textEditor.getWidth();
                ret = true;
            } else {
                // Left comes from the editor's layout margin, and the width is clipped so the box
                // ends at this view's right edge.
                curRect.left = ((RelativeLayout.LayoutParams) textEditor.getLayoutParams()).leftMargin;
                if (curRect.left + curRect.right > this.getRight()) {
                    curRect.right = this.getRight() - curRect.left;
                }
                // Example with padding 20: last line bottom 150 against a height of 120 exceeds
                // 100, and since 150 is below 200 - 20, the height becomes 170.
                if (bounds.bottom > curRect.bottom - (marginTop + marginBottom)) {
                    if (bounds.bottom < topLinePt - (marginTop + marginBottom)) {
                        curRect.bottom = bounds.bottom + (marginTop + marginBottom);
                    } else {

                    	// When growing would pass the screen limit, top moves up by the overflow
                    	// and the new height is computed from the original height kept in
                    	// tempHeight.
                    	int tempHeight = curRect.bottom;
                        curRect.top -= (myStaticLayout.getHeight() + (marginTop + marginBottom)) - curRect.bottom;
                        curRect.bottom = (int) topLinePt + (myStaticLayout.getHeight() + (marginTop + marginBottom)) - tempHeight;
                    }
                }
                else {
                    // Text already fits: the height is capped at topLinePt, and with doFit it is
                    // also shrunk to the last line bottom plus padding.
                    if (curRect.bottom > topLinePt) {
                        curRect.bottom = (int)topLinePt;
                    }
                    if (doFit) {
                        curRect.bottom = bounds.bottom + (marginTop + marginBottom);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

	/**
	 * Stores the alignment in textSettingInfo3 and then applies it either to the selected text
	 * sprite, when the box is hidden and isInitialized2 is false, or to the showing editor as a
	 * gravity.
	 */
	public void setTextAlignment(Layout.Alignment nAlign) {
        if(!this.attachPending){
            this.initTextBox();
            this.attachPending = true;
        }
        // Lazily created here; the other formatting methods dereference textSettingInfo3 in their
        // editor branches, so this creation has to come first.
        if (this.textSettingInfo3 == null) this.textSettingInfo3 = new TextSettingInfo(getContext());
        this.textSettingInfo3.setTextAlignment(nAlign);

        if (!this.isInitialized2 && !this.isShowTextBox()) {
			
			// Sprite edits only apply in mode 3 with exactly one selected sprite that is a
			// TextSprite; zero or several selected sprites are ignored.
			if (modeContext2.getMode() == 3) {
                ArrayList<AbstractSprite> lst = modeContext2.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        // The same one-time copy appears in every formatting method so whichever
                        // runs first on a sprite moves the pending settings into textSettingInfo.
                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo3 != null) {
                                textSettingInfo.setTextColor(this.textSettingInfo3.getTextColor());
                                textSettingInfo.setTextSize(this.textSettingInfo3.getTextSize());
                                textSettingInfo.setTextType(this.textSettingInfo3.getTextType());
                                textSettingInfo.setTextFont(this.textSettingInfo3.getTextFont());
                                textSettingInfo.setTextAlignment(this.textSettingInfo3.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
	            		// Only the alignment changes: origin, size and text are passed back
	            		// unchanged, and the selection is refreshed afterwards so its frame
	            		// matches the modified sprite.
	            		modeContext2.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(), 
	            				nAlign, textSprite.getText(), true);
						modeContext2.getSelectMode().updateSelection(modeContext2, lst);
	            	}
	            }
			}
		} else if (isShowTextBox()) {
			// Table values 1, 2 and 3 give left, right and centered top gravity; any other value
			// leaves the editor's gravity as it is.
			switch (getAlignmentOrdinals()[nAlign.ordinal()]) {
			case 1: textEditor.setGravity(Gravity.TOP | Gravity.LEFT); break;
			case 2: textEditor.setGravity(Gravity.TOP | Gravity.RIGHT); break;
			case 3: textEditor.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); break;
			default: break;
			}
		}
    }


	/**
	 * Replaces every FontSpan with a single span for familyName covering the whole text, in the
	 * editor or in the selected sprite.
	 */
	private void applyFontFamily(String familyName) {
        if(!this.attachPending){
            this.initTextBox();
            this.attachPending = true;
        }

		if (isShowTextBox()) {
            int start = textEditor.getSelectionStart();
            int end = textEditor.getSelectionEnd();
            SpannableStringBuilder textText = (SpannableStringBuilder)textEditor.getText();
            // The editor's text is cast to SpannableStringBuilder, so its Editable must be that
            // class; editableText holds a copy only for the duration of the update.
            this.editableText = new SpannableStringBuilder(textText);
            String tmpFontFamily = this.textSettingInfo3.getTextFont();

			// tmpFontFamily ends up as the family of the last span found, or the stored font if
			// the text had none.
			FontSpan[] fontSpanList = textText.getSpans(0, textText.length(), FontSpan.class);
			FontSpan fontSpan = null;
			for (int i = 0; i < fontSpanList.length; i++) {
				fontSpan = fontSpanList[i];
                tmpFontFamily = fontSpan.getFamily();
                textText.removeSpan(fontSpan);
			}
			// SPAN_INCLUSIVE_INCLUSIVE makes text typed at either end inherit the new font.
			fontSpan = new FontSpan(this.context, familyName);
			textText.setSpan(fontSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // setText can move the selection, which is why start and end were read beforehand.
            this.textEditor.setText(textText);

            this.editableText = null;
            // The saved selection is clamped to the new length before being set again, so
            // setSelection never gets an index beyond the text.
            if(activePointerId != -1) {
                if (start > this.textEditor.getText().length()) {
                    start = this.textEditor.getText().length();
                }
                if (end > this.textEditor.getText().length()) {
                    end = this.textEditor.getText().length();
                }
                this.textEditor.setSelection(start, end);
            } else{
                // With no active pointer, textSettingInfo3 records the family the text had before
                // this call and settingView is refreshed from it.
                this.textSettingInfo3.setTextFont(tmpFontFamily);

                if(this.settingView!= null) {
                    this.settingView.updateTextSetting(this.textSettingInfo3);
                }

                textEditor.setSelection(textEditor.getText().length() );
            }
		} else {
			if (modeContext2.getMode() == 3) {
                ArrayList<AbstractSprite> lst = modeContext2.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo3 != null) {
                                textSettingInfo.setTextColor(this.textSettingInfo3.getTextColor());
                                textSettingInfo.setTextSize(this.textSettingInfo3.getTextSize());
                                textSettingInfo.setTextType(this.textSettingInfo3.getTextType());
                                textSettingInfo.setTextFont(this.textSettingInfo3.getTextFont());
                                textSettingInfo.setTextAlignment(this.textSettingInfo3.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
                        // The sprite's text is copied, so the spans are swapped on the copy and
                        // only modifyTextSprite changes the sprite itself.
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder((SpannableStringBuilder) textSprite.getText());
                        FontSpan fontSpan = new FontSpan(this.context, familyName);
                        FontSpan[] fontSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), FontSpan.class);
                        for (int i = 0; i < fontSpans.length; i++) {
                            spannableStringBuilder.removeSpan(fontSpans[i]);
                        }
                        spannableStringBuilder.setSpan(fontSpan, 0, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

	            		modeContext2.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(), 
	            				textSprite.getAlignment(), spannableStringBuilder, true);
						modeContext2.getSelectMode().updateSelection(modeContext2, lst);
	            	}
	            }
			}
		}
	}

	/**
	 * Clamps the requested size to 5 through 20 and stores it as a span of four times that value,
	 * e.g. 3 becomes 5 and then a span of 20, while 12 becomes 48.
	 */
	private void applyTextSize2(int DEFAULT_HEIGHT) {
        if (DEFAULT_HEIGHT < 5) {
            DEFAULT_HEIGHT = 5;
        } else if (DEFAULT_HEIGHT > 20) {
            DEFAULT_HEIGHT = 20;
        }

		if (isShowTextBox()) {
            int start = textEditor.getSelectionStart();
            int end = textEditor.getSelectionEnd();

            // Every AbsoluteSizeSpan is removed so exactly one size spans the whole text;
            // tmpFontSize keeps a quarter of the last removed size, or 0 if there was none.
            SpannableStringBuilder textText = (SpannableStringBuilder)textEditor.getText();

            this.editableText = new SpannableStringBuilder(textText);

            AbsoluteSizeSpan[] finishSpans = textText.getSpans(0, textText.length(), AbsoluteSizeSpan.class);
            AbsoluteSizeSpan absoluteSizeSpan = null;
            int tmpFontSize = 0;
            for (int i = 0; i < finishSpans.length; i++) {
                absoluteSizeSpan = finishSpans[i];
                tmpFontSize = absoluteSizeSpan.getSize()/4;
                textText.removeSpan(absoluteSizeSpan);
            }
            absoluteSizeSpan = new AbsoluteSizeSpan((int)(DEFAULT_HEIGHT * 4));
			textText.setSpan(absoluteSizeSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            this.textEditor.setText(textText);
            // The editor's base text size follows the span so the cursor and empty lines match,
            // e.g. 48 at density 2 gives 24.
            this.textEditor.setTextSize((float)(DEFAULT_HEIGHT * 4) / this.density);
            this.editableText = null;
            // With a pointer id set, the earlier selection is restored after clamping to the new
            // length.
            if(activePointerId != -1) {
                if (start > this.textEditor.getText().length()) {
                    start = this.textEditor.getText().length();
                }
                if (end > this.textEditor.getText().length()) {
                    end = this.textEditor.getText().length();
                }
                this.textEditor.setSelection(start, end);
            } else {
                // Without one, the editor size, textSettingInfo3 and settingView are set from
                // tmpFontSize, the size the text had before this call, and the caret moves to the
                // end.
                this.textEditor.setTextSize((float) (tmpFontSize * 4) / this.density);
                this.textSettingInfo3.setTextSize(tmpFontSize);

                if(this.settingView!= null) {
                    this.settingView.updateTextSetting(this.textSettingInfo3);
                }

                this.textEditor.setSelection(this.textEditor.getText().length());
            }

        } else {
			if (modeContext2.getMode() == 3) {
                ArrayList<AbstractSprite> lst = modeContext2.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo3 != null) {
                                textSettingInfo.setTextColor(this.textSettingInfo3.getTextColor());
                                textSettingInfo.setTextSize(this.textSettingInfo3.getTextSize());
                                textSettingInfo.setTextType(this.textSettingInfo3.getTextType());
                                textSettingInfo.setTextFont(this.textSettingInfo3.getTextFont());
                                textSettingInfo.setTextAlignment(this.textSettingInfo3.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
                        // The sprite path applies the clamped size the same way, as a single span
                        // of four times the value on a copy of the sprite text.
                        SpannableStringBuilder textTemp = new SpannableStringBuilder(textSprite.getText());
                        AbsoluteSizeSpan[] spans = textTemp.getSpans(0, textTemp.length(), AbsoluteSizeSpan.class);
                        for (int i = 0; i < spans.length; i++) {
                            textTemp.removeSpan(spans[i]);
                        }

						AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan((int)(DEFAULT_HEIGHT * 4));
                        textTemp.setSpan(fontSize, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

	            		modeContext2.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(),
	            				textSprite.getAlignment(), textTemp, true);
						modeContext2.getSelectMode().updateSelection(modeContext2, lst);
	            	}
	            }
			}
		}
	}

	/**
	 * Returns the style bit mask (1 bold, 2 italic, 4 underline), or 0 before textSettingInfo3
	 * exists.
	 */
	public int getTextAttribute() {
	    if(this.textSettingInfo3 != null)
            return this.textSettingInfo3.getTextType();
	    else return 0;
	}

	/**
	 * Defaults to 10 until textSettingInfo3 exists.
	 */
	public int getTextSize() {
        if(this.textSettingInfo3 != null)
            return this.textSettingInfo3.getTextSize();
        else return 10;
	}

	/**
	 * Falls back to Setting.defaultTextColor until textSettingInfo3 exists.
	 */
	public int getTextColor() {

		if(this.textSettingInfo3 != null)
            return this.textSettingInfo3.getTextColor();
		else return Setting.defaultTextColor;
	}

    /**
     * Finds the largest size whose layout keeps the last line above maxTextHeight minus padding;
     * returns 20 when the box is hidden or empty.
     */
    public int getMaxTextSize(){
        int MAX_TEXT_SIZE = 20;

        if(isShowTextBox() && this.textEditor.getText().length() > 0 && this.textEditor.getLineCount() > 0){
            SpannableStringBuilder textText = new SpannableStringBuilder(this.textEditor.getText());

            Canvas canvas = new Canvas();
            Rect rect = new Rect(0, 0, this.textEditor.getWidth() - this.textEditor.getPaddingLeft() - this.textEditor.getPaddingRight(), this.textEditor.getHeight());
            Rect bounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            // DynamicLayout follows span changes on textText, so one layout instance is remeasured
            // each pass instead of being rebuilt.
            DynamicLayout myStaticLayout = new DynamicLayout(textText, textPaint, rect.width(), (this.textEditor.getLayout() == null ? null : this.textEditor.getLayout().getAlignment()), 1.0f, 0.0f, false);

            int textviewPadding = this.textEditor.getPaddingTop() + this.textEditor.getPaddingBottom();
            // The search starts one above the current setting size, so the loop always runs at
            // least once and the result is never below that size.
            int checkTextSize = modeContext2.mSetting.getTextSize();

            // grow the size until the last line no longer fits above the bottom edge
            Object[] spans = textText.getSpans(0, textText.length(), AbsoluteSizeSpan.class);
            if(spans.length>0) {
                AbsoluteSizeSpan absoluteSizeSpan = (AbsoluteSizeSpan) spans[0];
                // Each pass applies checkTextSize * 4 across the whole text and draws onto a
                // Canvas with no bitmap so the layout is brought up to date before reading the
                // last line's bottom.
                do {
                    checkTextSize++;
                    textText.removeSpan(absoluteSizeSpan);

                    absoluteSizeSpan = new AbsoluteSizeSpan(checkTextSize * 4);
                    textText.setSpan(absoluteSizeSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    myStaticLayout.draw(canvas);

                    myStaticLayout.getLineBounds(myStaticLayout.getLineCount() - 1, bounds);
                } while (bounds.bottom < this.maxTextHeight - textviewPadding);
            } else {
                // With no size span present, a new span is added on each pass; only the spans[0]
                // branch removes the previous one.
                do {
                    checkTextSize++;
                    textText.setSpan(new AbsoluteSizeSpan(checkTextSize * 4), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    myStaticLayout.draw(canvas);

                    myStaticLayout.getLineBounds(myStaticLayout.getLineCount() - 1, bounds);
                } while (bounds.bottom < this.maxTextHeight - textviewPadding);
            }
            // The loop exits on the first size that no longer fits, so the answer is one less:
            // starting at 10 with 15 the first to overflow gives 14.
            MAX_TEXT_SIZE = checkTextSize - 1;
        }
        return MAX_TEXT_SIZE;
	}

	/**
	 * Sets one color over the whole text: in the editor from the argument, and on the selected
	 * sprite from modeContext2.mSetting.getTextColor().
	 */
	private void applyTextColor2(int color) {
		if (isShowTextBox()) {


            // Spans are changed directly on the editor's Editable without setText, so selection
            // and caret stay where they were.
            SpannableStringBuilder textText = (SpannableStringBuilder)this.textEditor.getText();
            ForegroundColorSpan foregroundColorSpan = null;

            ForegroundColorSpan[] spans = textText.getSpans(0, textText.length(), ForegroundColorSpan.class);
            for (int i = 0; i < spans.length; i++) {
                textText.removeSpan(spans[i]);
            }
            spans = null;
            foregroundColorSpan = new ForegroundColorSpan(color);


            // Inclusive flags make characters typed at either end take this color.
            textText.setSpan(foregroundColorSpan, 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		} else {
			
			// Same single-TextSprite rule as the other formatting methods: mode 3 with exactly one
			// selected sprite.
			if (modeContext2.getMode() == 3) {
                ArrayList<AbstractSprite> lst = modeContext2.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {


                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo3 != null) {
                                textSettingInfo.setTextColor(this.textSettingInfo3.getTextColor());
                                textSettingInfo.setTextSize(this.textSettingInfo3.getTextSize());
                                textSettingInfo.setTextType(this.textSettingInfo3.getTextType());
                                textSettingInfo.setTextFont(this.textSettingInfo3.getTextFont());
                                textSettingInfo.setTextAlignment(this.textSettingInfo3.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
	            		SpannableStringBuilder textTemp = new SpannableStringBuilder(textSprite.getText());
	            		ForegroundColorSpan[] spans = textTemp.getSpans(0, textTemp.length(), ForegroundColorSpan.class);
	            		for (int i = 0; i < spans.length; i++) {
	            			textTemp.removeSpan(spans[i]);
	            		}
	            		spans = null;
	            		// This value comes from the setting object, not from the color argument,
	            		// so the setting has to hold the wanted color before this path runs.
	            		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(modeContext2.mSetting.getTextColor());
	            		textTemp.setSpan(foregroundColorSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);	            		

	            		modeContext2.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(),
	            				textSprite.getAlignment(), textTemp, true);
						modeContext2.getSelectMode().updateSelection(modeContext2, lst);
	            	}
	            }
			}
		}
	}

	/**
	 * Applies a bit mask of styles to the whole text: 1 bold, 2 italic, 4 underline, e.g. 5 gives
	 * bold and underline with no italic.
	 */
	private void applyTextStyle(final int attrValue) {
		if (isShowTextBox()) {
            SpannableStringBuilder textText = (SpannableStringBuilder) this.textEditor.getText();

            this.editableText = new SpannableStringBuilder(textText);

            int start = this.textEditor.getSelectionStart();
            int end = this.textEditor.getSelectionEnd();

            // While removing existing styles, tmpFontAttr rebuilds the mask the text had, e.g. a
            // bold span plus an underline span yields 5.
            CharacterStyle[] characterSpans = textText.getSpans(0, textText.length(), StyleSpan.class);
            StyleSpan styleSpan = null;
            int tmpFontAttr = 0;

            for (int i = 0; i < characterSpans.length; i++) {
                styleSpan = (StyleSpan) characterSpans[i];
                if(styleSpan.getStyle() == Typeface.BOLD){
                    tmpFontAttr |= 1;
                }
                if(styleSpan.getStyle() == Typeface.ITALIC){
                    tmpFontAttr |= 2;
                }
                textText.removeSpan(styleSpan);
            }
            characterSpans = null;

            // Any underline span adds bit 4, however many there are.
            characterSpans = textText.getSpans(0, textText.length(), UnderlineSpan.class);
            UnderlineSpan underlineSpan = null;
            for (int i = 0; i < characterSpans.length; i++) {
                tmpFontAttr |= 4;
                underlineSpan = (UnderlineSpan) characterSpans[i];
                textText.removeSpan(underlineSpan);
                underlineSpan = null;
            }

            // Each requested bit adds one span over the full text; a mask of 0 leaves the text
            // unstyled.
            if ((attrValue & 1) == 1) {
                textText.setSpan(new StyleSpan(Typeface.BOLD), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if ((attrValue & 2) == 2) {
                textText.setSpan(new StyleSpan(Typeface.ITALIC), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if ((attrValue & 4) == 4) {
                textText.setSpan(new UnderlineSpan(), 0, textText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            this.textEditor.setText(textText);
		
            this.editableText = null;
            // As in the font and size methods, a pointer id restores the clamped selection,
            // otherwise the previous mask goes to textSettingInfo3 and settingView and the caret
            // moves to the end.
            if(activePointerId != -1) {
                if (start > this.textEditor.getText().length()) {
                    start = this.textEditor.getText().length();
                }
                if (end > this.textEditor.getText().length()) {
                    end = this.textEditor.getText().length();
                }
                this.textEditor.setSelection(start, end);
            } else {
                this.textSettingInfo3.setTextType(tmpFontAttr);

                if(this.settingView!= null) {
                    this.settingView.updateTextSetting(this.textSettingInfo3);
                }

                textEditor.setSelection(textEditor.getText().length());
            }

		} else {
			

			// The sprite path edits a copy of its text and replaces the whole text through
			// modifyTextSprite.
			if (modeContext2.getMode() == 3) {
				
                ArrayList<AbstractSprite> lst = modeContext2.mStage.getSelectedSprites();
	            if (lst.size() == 1) {
	            	AbstractSprite sprite = lst.get(0);
	            	if (sprite instanceof TextSprite) {

                        if(!textSettingsApplied){
                            if(settingView != null && textSettingInfo3 != null) {
                                textSettingInfo.setTextColor(this.textSettingInfo3.getTextColor());
                                textSettingInfo.setTextSize(this.textSettingInfo3.getTextSize());
                                textSettingInfo.setTextType(this.textSettingInfo3.getTextType());
                                textSettingInfo.setTextFont(this.textSettingInfo3.getTextFont());
                                textSettingInfo.setTextAlignment(this.textSettingInfo3.getTextAlignment());
                                textSettingsApplied = true;
                            }
                        }

	            		TextSprite textSprite = (TextSprite) sprite;
	            		SpannableStringBuilder textTemp = new SpannableStringBuilder(textSprite.getText());
	            		// This span list is read once and used by both removal loops below, so the
	            		// bold span added between them is not in it and survives the italic pass.
	            		Object[] characterSpans = textTemp.getSpans(0, textTemp.length(), StyleSpan.class);
	            		StyleSpan characterSpan = null;

	            		// Only spans whose style equals BOLD are removed here; ITALIC is handled
	            		// by the next loop.
	            		for (int i = 0; i < characterSpans.length; i++) {
	            			characterSpan = (StyleSpan) characterSpans[i];
	            			if(characterSpan.getStyle() == Typeface.BOLD) {
	            				textTemp.removeSpan(characterSpan);
	            			}
	            		}
	            		
	            		if ((attrValue & 1) == 1) {
	            			characterSpan = new StyleSpan(Typeface.BOLD);
	            			textTemp.setSpan(characterSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            		}
	            		
	            		for (int i = 0; i < characterSpans.length; i++) {
	            			characterSpan = (StyleSpan) characterSpans[i];
	            			if(characterSpan.getStyle() == Typeface.ITALIC) {
	            				textTemp.removeSpan(characterSpan);
	            			}
	            		}
	            		if ((attrValue & 2) == 2) {
	            			characterSpan = new StyleSpan(Typeface.ITALIC);
	            			textTemp.setSpan(characterSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            		}
	            		
	            		// Underline spans are fetched fresh and all removed before bit 4 decides
	            		// whether to add one back.
	            		characterSpans = textTemp.getSpans(0, textTemp.length(), UnderlineSpan.class);
	            		UnderlineSpan underlineSpan = null;
	            		
	            		for (int i = 0; i < characterSpans.length; i++) {
	            			underlineSpan = (UnderlineSpan) characterSpans[i];
	            			textTemp.removeSpan(underlineSpan);
	            			underlineSpan = null;
	            		}
	            		
	            		if ((attrValue & 4) == 4) {
	            			underlineSpan = new UnderlineSpan();
	            			textTemp.setSpan(underlineSpan, 0, textTemp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            		}

	            		// Width, height, origin and alignment stay the same; the selection is then
	            		// refreshed for the modified sprite.
	            		modeContext2.mStage.modifyTextSprite(textSprite, textSprite.origin,
	            				(int)textSprite.getWidth(), (int)textSprite.getHeight(),
	            				textSprite.getAlignment(), textTemp, true);
						modeContext2.getSelectMode().updateSelection(modeContext2, lst);
	            	}	
	            }
			}
		}
	}


}
