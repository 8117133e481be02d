/*
 * Shows a hue-by-brightness gradient bitmap and lets the user pick a color from it by touch or
 * D-pad, moving a thumb drawable to the chosen pixel. Columns run through the hue spectrum from
 * red back to red, and each column fades from white at the top through the hue to black at the
 * bottom. Touch drags and key moves both clamp the position to the bitmap, sample its pixel and,
 * when a mode context is set, post a PickerColorChangedEvent carrying the picker id, the color and
 * the point. The bitmap is rebuilt on every size change, after which selectColor places the thumb
 * again for the stored color.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;


class ColorPicker extends ImageButton {
    /**
     * Gradient bitmap that colors are sampled from; null until onSizeChanged runs with a positive
     * size, and while it is null every sampled color is -1.
     */
    private Bitmap colorMap;
    private Drawable thumb;
    private Rect thumbBounds;
    /**
     * RGB value without alpha, kept so onSizeChanged can place the thumb again after the bitmap is
     * rebuilt.
     */
    private int selectedColor;
    private int thumbWidth;
    private int thumbHeight;
    private Paint borderPaint;
    /**
     * Sent with every posted event; -1 until setPickerId is called.
     */
    private int pickerId;
    /**
     * When null, moves still update the thumb but no event is posted.
     */
    private AbstractModeContext modeContext;
    /**
     * Pixels the thumb moves per D-pad press.
     */
    private int step;
    /**
     * Last sampled position; stays null until the first key press, so touches made before then do
     * not record their point.
     */
    private Point touchPoint;

    public ColorPicker(Context context) {
        super(context);
        this.pickerId = -1;
        this.step = 4;
        this.initThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A cancelled gesture is consumed without moving the thumb or posting a color.
        if (action == MotionEvent.ACTION_CANCEL) {
            return true;
        } else {
            if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) && this.getParent() != null) {
                // Keeps an ancestor, such as a scrolling container, from taking over the gesture
                // while the user drags across the gradient.
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            int x = (int)event.getX();
            int y = (int)event.getY();
            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            }

            // Stays -1 when there is no bitmap; -1 has all low 24 bits set, so it reaches the
            // white branch below and is posted as 0xFEFEFEFE.
            int color = -1;
            if (this.colorMap != null) {
                // Clamps to the last pixel; on a 200-pixel-wide map a touch at x = 250 samples
                // column 199.
                if (this.colorMap.getWidth() <= x) {
                    x = this.colorMap.getWidth() - 1;
                }

                if (this.colorMap.getHeight() <= y) {
                    y = this.colorMap.getHeight() - 1;
                }

                color = this.colorMap.getPixel(x, y);
            }

            if (this.touchPoint != null) {
                this.touchPoint.set(x, y);
            }

            // Centers the thumb on the point, then shifts it back inside the view; a 40-pixel-wide
            // thumb at x = 5 starts at left -15 and is offset by 15 to span 0 to 40.
            this.thumbBounds.set(x - this.thumbWidth / 2, y - this.thumbHeight / 2, this.thumbWidth / 2 + x, this.thumbHeight / 2 + y);
            if (this.thumbBounds.left < 0) {
                this.thumbBounds.offset(-this.thumbBounds.left, 0);
            }

            if (this.thumbBounds.right > this.getWidth()) {
                this.thumbBounds.offset(this.getWidth() - this.thumbBounds.right, 0);
            }

            if (this.thumbBounds.top < 0) {
                this.thumbBounds.offset(0, -this.thumbBounds.top);
            }

            if (this.thumbBounds.bottom > this.getHeight()) {
                this.thumbBounds.offset(0, this.getHeight() - this.thumbBounds.bottom);
            }

            this.thumb.setBounds(this.thumbBounds);
            if (this.modeContext != null) {
                // pure white is reported as 0xFEFEFE
                if ((color & 0xFFFFFF) == 0xFFFFFF) {
                    color = 0xFEFEFE;
                }

                // The alpha byte is forced to 0xFE, so pure red goes out as 0xFEFF0000; the final
                // false marks a move, unlike the confirm that ENTER sends through moveThumb.
                this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new PickerColorChangedEvent(this.pickerId, color & 0xFFFFFF | 0xFE000000, new Point(x, y), false));
            }

            this.invalidate();
            return true;
        }
    }

    /**
     * Stores color, an RGB value without alpha, as the selection and, where it can, moves the
     * thumb to a gradient pixel of that exact RGB. A palette match or pure blue returns without
     * touching the thumb; otherwise the whole bitmap is scanned with getPixel, width times height
     * calls, and if nothing matches the thumb stays put while the color is still stored.
     */
    public void selectColor(ColorPalette palette, int color) {
        if (palette != null) {
            int[] paletteColor = palette.getColors();
            int i = 0;

            // Only the first length minus 2 palette entries are compared, each with its alpha
            // masked off.
            for(int size = paletteColor.length - 2; i < size; ++i) {
                if (color == (paletteColor[i] & 0xFFFFFF)) {
                    this.selectedColor = color;
                    return;
                }
            }
        }

        int blue = Color.rgb(0, 0, 255) & 0xFFFFFF;
        if (color == blue) {
            this.selectedColor = color;
        } else {
            if (this.colorMap != null) {
                for(int x = 0; x < this.colorMap.getWidth(); ++x) {
                    for(int y = 0; y < this.colorMap.getHeight(); ++y) {
                        if (color == (this.colorMap.getPixel(x, y) & 0xFFFFFF)) {
                            // Thumb placement uses the same centering and clamping to the view as
                            // a touch.
                            this.thumbBounds.set(x - this.thumbWidth / 2, y - this.thumbHeight / 2, this.thumbWidth / 2 + x, y + this.thumbHeight / 2);
                            if (this.thumbBounds.left < 0) {
                                this.thumbBounds.offset(-this.thumbBounds.left, 0);
                            }

                            if (this.thumbBounds.right > this.getWidth()) {
                                this.thumbBounds.offset(this.getWidth() - this.thumbBounds.right, 0);
                            }

                            if (this.thumbBounds.top < 0) {
                                this.thumbBounds.offset(0, -this.thumbBounds.top);
                            }

                            if (this.thumbBounds.bottom > this.getHeight()) {
                                this.thumbBounds.offset(0, this.getHeight() - this.thumbBounds.bottom);
                            }

                            this.thumb.setBounds(this.thumbBounds);
                            break;
                        }
                    }
                }
            }

            this.selectedColor = color;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thumb is drawn over the gradient image, then a 2-pixel grey border is stroked around
        // the whole view.
        this.thumb.draw(canvas);
        canvas.drawRect(0.0F, 0.0F, this.getWidth(), this.getHeight(), this.borderPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Rebuilds only when the size really changes: the old bitmap is recycled first, the new
        // one becomes the button image, and selectColor places the thumb again because pixel
        // positions move with the new size.
        if (width != oldw || height != oldh) {
            BitmapUtils.recycleBitmap(this.colorMap);
            this.colorMap = this.createGradientBitmap(width, height);
            this.setImageBitmap(this.colorMap);
            this.selectColor(null, this.selectedColor);
        }

    }

    /**
     * Builds the color map in two passes: a one-row horizontal hue gradient is drawn into a
     * scratch RGB_565 bitmap and read back per column, then each column of the ARGB_8888 result
     * gets its own vertical three-stop gradient. Returns null when either size is zero or
     * negative.
     */
    private Bitmap createGradientBitmap(int width, int height) {
        int[] colors = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        // Seven stops at even sixths with red at both ends, so the hue wraps round across the
        // width.
        float[] pos = new float[]{0.0F, 0.16666667F, 0.33333334F, 0.5F, 0.6666667F, 0.8333333F, 1.0F};
        // Stops for the vertical gradient built from map: white at the top, the column's hue at
        // mid height, black at the bottom; with height 100, row 50 holds the pure hue.
        float[] alraphaPos = new float[]{0.0F, 0.5F, 1.0F};
        if (width > 0 && height > 0) {
            // sample the hue spectrum from a one-pixel-high row
            Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(original);
            LinearGradient mask = new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, colors, pos, Shader.TileMode.CLAMP);
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setShader(mask);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setDither(true);
            canvas.drawRect(new Rect(0, 0, width, 1), linePaint);
            int[][] map = new int[width][3];

            for(int i = 0; i < width; ++i) {
                map[i][0] = Color.WHITE;
                map[i][1] = original.getPixel(i, 0);
                map[i][2] = Color.BLACK;
            }

            // The scratch bitmap is recycled once the hues are read; only the second bitmap is
            // returned.
            BitmapUtils.recycleBitmap(original);
            // each column fades from white through the hue to black
            original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(original);
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setDither(true);

            for(int i = 0; i < width; ++i) {
                mask = new LinearGradient(0.0F, 0.0F, 0.0F, (float)height, map[i], alraphaPos, Shader.TileMode.CLAMP);
                linePaint.setShader(mask);
                // One line a pixel wide per column, each drawn with its own shader.
                canvas.drawLine((float)i, 0.0F, (float)i, (float)height, linePaint);
            }

            return original;
        } else {
            return null;
        }
    }

    private void initThumb() {
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        this.thumb = ResourceDrawables.getDrawable(ResourceIds.COLOR_PICKER_THUMB);
        // Scales the intrinsic size by half the density; a 40-pixel drawable at density 3.0
        // becomes 60 pixels.
        this.thumbWidth = (int)((float)this.thumb.getIntrinsicWidth() * (metrics.density / 2.0F));
        this.thumbHeight = (int)((float)this.thumb.getIntrinsicHeight() * (metrics.density / 2.0F));
        this.thumbBounds = new Rect(0, 0, this.thumbWidth, this.thumbHeight);
        this.thumb.setBounds(this.thumbBounds);
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setColor(0xFF8C8C8C);
        this.borderPaint.setStrokeWidth(2.0F);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    void setPickerId(int id) {
        this.pickerId = id;
    }

    void setModeContext(AbstractModeContext modeContext) {
        this.modeContext = modeContext;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Created at 0,0 on the first press, so the first key move starts from the top-left
        // corner.
        if (this.touchPoint == null) {
            this.touchPoint = new Point();
            this.touchPoint.set(0, 0);
        }

        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                this.moveThumb(this.touchPoint.x, this.touchPoint.y - this.step, false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                this.moveThumb(this.touchPoint.x, this.touchPoint.y + this.step, false);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                this.moveThumb(this.touchPoint.x - this.step, this.touchPoint.y, false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                this.moveThumb(this.touchPoint.x + this.step, this.touchPoint.y, false);
                break;
            case KeyEvent.KEYCODE_ENTER:
                // ENTER samples the current point again and posts it with the action flag set.
                this.moveThumb(this.touchPoint.x, this.touchPoint.y, true);
        }

        // The key is still passed to ImageButton, and its result is returned.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does the same clamping, sampling, thumb placement and event post as a touch, passing
     * doAction through. The clamped point is stored, so pressing left at x = 2 with step 4 lands
     * on 0, and further presses stay there.
     */
    private void moveThumb(int x, int y, boolean doAction) {
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        int color = -1;
        if (this.colorMap != null) {
            if (this.colorMap.getWidth() <= x) {
                x = this.colorMap.getWidth() - 1;
            }

            if (this.colorMap.getHeight() <= y) {
                y = this.colorMap.getHeight() - 1;
            }

            color = this.colorMap.getPixel(x, y);
        }

        this.touchPoint.set(x, y);
        this.thumbBounds.set(x - this.thumbWidth / 2, y - this.thumbHeight / 2, this.thumbWidth / 2 + x, this.thumbHeight / 2 + y);
        if (this.thumbBounds.left < 0) {
            this.thumbBounds.offset(-this.thumbBounds.left, 0);
        }

        if (this.thumbBounds.right > this.getWidth()) {
            this.thumbBounds.offset(this.getWidth() - this.thumbBounds.right, 0);
        }

        if (this.thumbBounds.top < 0) {
            this.thumbBounds.offset(0, -this.thumbBounds.top);
        }

        if (this.thumbBounds.bottom > this.getHeight()) {
            this.thumbBounds.offset(0, this.getHeight() - this.thumbBounds.bottom);
        }

        this.thumb.setBounds(this.thumbBounds);
        if (this.modeContext != null) {
            if ((color & 0xFFFFFF) == 0xFFFFFF) {
                color = 0xFEFEFE;
            }

            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new PickerColorChangedEvent(this.pickerId, color & 0xFFFFFF | 0xFE000000, new Point(x, y), doAction));
        }

        this.invalidate();
    }
}
