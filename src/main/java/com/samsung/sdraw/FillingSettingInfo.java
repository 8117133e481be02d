/*
 * Holds the fill color as a 24-bit RGB value alongside a separate ARGB copy, and when attached to
 * a mode context announces color changes through its event bus.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Color;

public class FillingSettingInfo
{
    private static final int DEFAULT_COLOR = Color.argb(254, 19, 19, 19);
    int argbColor;
    private int color;
    private int posX;
    private int posY;
    AbstractModeContext modeContext;

    public FillingSettingInfo(Context context)
    {
        // The context is not used; both of these constructors start from the default color.
        this.loadColor(null);
    }

    public FillingSettingInfo()
    {
        this.loadColor(null);
    }

    public FillingSettingInfo(int color)
    {
        // Stores the value as given; argbColor is left at 0.
        this.color = color;
    }

    public int getFillingColor()
    {
        // Forces full alpha, e.g. a stored 0x123456 or 0x80123456 both read as 0xFF123456.
        return 0xFF000000 | this.color & 0xFFFFFF;
    }

    public void setFillingColor(int color)
    {
        this.color = 0xFFFFFF & color;
        // The ARGB copy is rewritten as opaque only when its RGB part differs, so a matching copy
        // keeps its own alpha.
        if ((this.argbColor & 0xFFFFFF) != this.color)
        {
            this.argbColor = 0xFF000000 | 0xFFFFFF & this.color;
        }

        if (this.modeContext != null)
        {
            // The event carries the argument as passed, alpha bits included.
            this.modeContext.mEventBusManager.post(this.modeContext.mEventBusManager.new OnFillingColorChangedByFSI(color));
        }
    }

    void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    void loadColor(String value)
    {
        if (value != null)
        {
            this.color = Integer.parseInt(value);
        }
        else
        {
            this.color = DEFAULT_COLOR;
            this.argbColor = 0xFF000000 | 0xFFFFFF & this.color;
        }
    }

    void setArgbColor(int argbColor)
    {
        this.argbColor = argbColor;
    }

    int getArgbColor()
    {
        return this.argbColor;
    }

    void setModeContext(AbstractModeContext modeContext)
    {
        this.modeContext = modeContext;
    }
}
