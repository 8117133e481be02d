/*
 * Routes S Pen input from Android views to app listeners. Touch events are sorted by
 * SPenLibrary.getEvent into finger, pen or eraser callbacks, and side-button presses are found by
 * comparing each event's button state with the one before it. Every hover setter goes through
 * applyHoverListener. It installs a view hover listener that swaps the pointer icon through
 * HoveringIconManager on hover enter, move and exit. The hoverListener field keeps the last
 * listener given, so icon-only setters can install it again. The pen-insert broadcast receiver is
 * created on first registration, and it has to be unregistered with the same Context it was
 * registered on.
 */
package com.samsung.spen.lib.input;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.lib.input.core.HoveringIconManager;
import com.samsung.spen.lib.input.core.SPenDetachmentReceiver;
import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.lang.reflect.InvocationTargetException;

public class SPenEventLibrary {
    /**
     * Means no icon was chosen: with no drawable, applyHoverListener then resets the pointer and
     * installs a hover listener that never touches the icon.
     */
    public static final int HOVERING_SPENICON_UNDEFINED = -1;

    /**
     * Starts at 1, so CUSTOM (0) is outside the range setSPenHoverIcon accepts; custom icons come
     * in only as a Drawable.
     */
    public static final int HOVERING_SPENICON_MIN = 1;
    
    public static final int HOVERING_SPENICON_CUSTOM = 0;

    public static final int HOVERING_SPENICON_DEFAULT = 1;

    public static final int HOVERING_SPENICON_CURSOR = 2;

    public static final int HOVERING_SPENICON_SPLIT_01 = 3;

    public static final int HOVERING_SPENICON_SPLIT_02 = 4;

    public static final int HOVERING_SPENICON_MOVE = 5;

    public static final int HOVERING_SPENICON_RESIZE_01 = 6;

    public static final int HOVERING_SPENICON_RESIZE_02 = 7;

    public static final int HOVERING_SPENICON_RESIZE_03 = 8;

    public static final int HOVERING_SPENICON_RESIZE_04 = 9;

    public static final int HOVERING_SPENICON_MORE = 10;

    public static final int HOVERING_SCROLLICON_POINTER_01 = 11;

    public static final int HOVERING_SCROLLICON_POINTER_02 = 12;

    public static final int HOVERING_SCROLLICON_POINTER_03 = 13;

    public static final int HOVERING_SCROLLICON_POINTER_04 = 14;

    public static final int HOVERING_SCROLLICON_POINTER_05 = 15;

    public static final int HOVERING_SCROLLICON_POINTER_06 = 16;

    public static final int HOVERING_SCROLLICON_POINTER_07 = 17;

    public static final int HOVERING_SCROLLICON_POINTER_08 = 18;

    public static final int HOVERING_SPENICON_HIDE = 19;
    
    /**
     * Equal to HIDE, so the accepted built-in range is 1 to 19 inclusive; for example, 20 is
     * rejected.
     */
    public static final int HOVERING_SPENICON_MAX = 19;

    /**
     * Replaces any OnTouchListener already on the view; with a null listener every touch returns
     * false and no button edges are tracked.
     */
    public void setSPenTouchListener(View view, final SPenTouchListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // Per-view state holding the previous event's button state. For button states false,
            // true, true, false over four events, only the second fires onTouchButtonDown and only
            // the fourth fires onTouchButtonUp.
            public boolean wasSideButtonPressed = false;

            @Override
            public boolean onTouch(View pView, MotionEvent event) {
                boolean result = false;
                if (listener != null) {
                    SPenEvent sEvent = SPenLibrary.getEvent(event);
                    // At most one type callback runs; if the event is none of finger, pen or
                    // eraser, result stays false but button edges are still tracked.
                    if (sEvent.isFinger()) {
                        result = listener.onTouchFinger(pView, event);
                    } else if (sEvent.isPen()) {
                        result = listener.onTouchPen(pView, event);
                    } else if (sEvent.isEraserPen()) {
                        result = listener.onTouchPenEraser(pView, event);
                    }

                    // Read after the type callback, so on a press the type callback such as
                    // onTouchPen runs before onTouchButtonDown.
                    final boolean isSideButtonPressed = sEvent.isSideButtonPressed();

                    if ((wasSideButtonPressed == false) && isSideButtonPressed == true) {
                        listener.onTouchButtonDown(pView, event);
                    } else if (wasSideButtonPressed == true && isSideButtonPressed == false) {
                        listener.onTouchButtonUp(pView, event);
                    }

                    wasSideButtonPressed = isSideButtonPressed;
                }
                return result;
            }
        });
    }

    // //////////////////////////////////////////////////////////////////
    //
    // Hover, Detachment
    //
    // //////////////////////////////////////////////////////////////////

    public static boolean isHoverListenerSupport() {
        // Hover needs Android 4.0 (ICS) or later; only the 1.x, 2.x and 3.x release strings report
        // no support.
        final String release = Build.VERSION.RELEASE;
        // The prefixes include the dot, so "1.6" is rejected but "10" passes because it does not
        // start with "1.".
        return !(release.startsWith("1.") || release.startsWith("2.") || release.startsWith("3."));
    }

    /**
     * Returns false when hover is unsupported or the context or its PackageManager is null;
     * otherwise it returns the feature check.
     */
    public static boolean isHoverIconSupport(Context context) {
        boolean isSupported = false;
        if (isHoverListenerSupport()) {
            if (context == null) {
                return false;
            }

            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
                return false;

            // Hover icons need the hovering UI system feature.
            isSupported = packageManager.hasSystemFeature("com.sec.feature.hovering_ui");
        }
        return isSupported;
    }
    
    /**
     * Listener kept from setSPenHoverListener and setSPenCustomHoverListener so that the icon
     * setters can re-apply it when they replace the view's hover listener.
     */
    private SPenHoverListener hoverListener = null;

    /**
     * On old releases it returns before storing the listener. Otherwise, passing no icon and
     * UNDEFINED makes applyHoverListener reset the current icon.
     */
    public void setSPenHoverListener(View view, final SPenHoverListener listener) {
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Listener cannot be supported under android ICS");
            return;
        }


        hoverListener = listener;
        applyHoverListener(view, hoverListener, null, HOVERING_SPENICON_UNDEFINED);
    }

    /**
     * Reuses the stored hoverListener; if none was set, the installed hover listener has no
     * callbacks and returns false. A null view is checked first, then release, then device
     * support, then range.
     */
    public boolean setSPenHoverIcon(Context context, View view, int iconType) {
        boolean result = false;
        
        if(view == null){
            Log.e("SPenEventLibrary", "View Parameter is NULL.");
            result = false;
        } else if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            result =  false;
        } else if (!isHoverIconSupport(context)) {
            Log.e("SPenEventLibrary","S Pen Hover Icon is not supported in this device");
            result =  false;
        } else if ( (iconType >= HOVERING_SPENICON_MIN) && (iconType <= HOVERING_SPENICON_MAX) ){
            applyHoverListener(view, hoverListener, null, iconType);
            result = true;
        } else{
            Log.e("SPenEventLibrary", "S Pen Hover Icon is invalid : " + iconType);
        }
  
        return result;
    }

    /**
     * Always returns true once both support checks pass; a null drawable makes applyHoverListener
     * reset the icon instead of setting one.
     */
    public boolean setSPenCustomHoverIcon(Context context, View view, Drawable iconImage) {
        boolean result = true;
        
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            result =  false;
        } else if (!isHoverIconSupport(context)) {
            Log.e("SPenEventLibrary","S Pen Hover Icon is not supported in this device");
            result =  false;
        } else {
            applyHoverListener(view, hoverListener, iconImage, HOVERING_SPENICON_UNDEFINED);
            result = true;
        } 
        
        return result;
    }

    /**
     * The field is assigned before the release check, so it changes even when nothing is
     * installed. Only old releases return false; an unsupported device or a bad icon type still
     * installs the listener with no icon and returns true.
     */
    public boolean setSPenHoverListener(Context context, View view, final SPenHoverListener listener, int iconType) {
        boolean result = true;
        hoverListener = listener;
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            result = false;
        } else if (!isHoverIconSupport(context)) {
            Log.w("SPenEventLibrary", "S Pen Hover Icon is not supported in this device");
            applyHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);
        } else if ( (iconType >= HOVERING_SPENICON_MIN) && (iconType <= HOVERING_SPENICON_MAX) ){
            applyHoverListener(view, listener, null, iconType);
        } else{
            Log.w("SPenEventLibrary", "S Pen Hover Icon is invalid : " + iconType);
            Log.w("SPenEventLibrary", "Hover icon will be set as undefined");
            applyHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);            
        }
        
        return result;
    }

    /**
     * A null icon is checked before device support, so it installs the plain listener without
     * querying the PackageManager. As with the icon-type variant, only old releases return false.
     */
    public boolean setSPenCustomHoverListener(Context context, View view, final SPenHoverListener listener, Drawable hoverIcon) {
        boolean result = true;
        hoverListener = listener;
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            result = false;
        } else if (hoverIcon == null) {
            applyHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);
            result = true;
        } else if (! isHoverIconSupport(context)) {
            Log.w("SPenEventLibrary", "S Pen Hover Icon is not supported in this device");
            applyHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);
        } else {
            applyHoverListener(view, listener, hoverIcon, HOVERING_SPENICON_UNDEFINED);
        }
        
        return result;
    }

    /**
     * Each call replaces the view's whole OnHoverListener, so a later icon or listener call
     * overwrites an earlier one; this is why callers pass the stored hoverListener back in.
     */
    private void applyHoverListener(View view, final SPenHoverListener listener, final Drawable hoverIcon, final int hoverIconType) {
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Listener cannot be supported under android ICS");
            return;
        }

        // Runs once at setup, not per event: it sets the default type and asks the manager to
        // remove id -1.
        if(hoverIcon == null && hoverIconType == HOVERING_SPENICON_UNDEFINED){
            unregisterHoverIcon(HOVERING_SPENICON_UNDEFINED);
        }
        
        if (view != null) {
            view.setOnHoverListener(new View.OnHoverListener() {
                // Holds the id from the last custom registration so that exit can remove it. For a
                // built-in type it stays -1, so exit resets to the default type and removes id -1.
                public int lastIcon = HOVERING_SPENICON_UNDEFINED;
                public int lastButtonState = 0;

                @Override
                public boolean onHover(View pView, MotionEvent event) {
                    //Set Hover Icon
                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                        if (hoverIcon != null) {
                            // Registers again on every enter and move and keeps only the newest
                            // id, which is the one exit removes.
                            lastIcon = registerCustomHoverIcon(hoverIcon);
                        } else if(hoverIconType != HOVERING_SPENICON_UNDEFINED){
                            registerHoverIcon(hoverIconType);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        if (hoverIcon != null) {
                            unregisterHoverIcon(lastIcon);
                        } else if(hoverIconType != HOVERING_SPENICON_UNDEFINED){
                            unregisterHoverIcon(lastIcon);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                        if (hoverIcon != null) {
                            lastIcon = registerCustomHoverIcon(hoverIcon);
                        } else if(hoverIconType != HOVERING_SPENICON_UNDEFINED){
                            registerHoverIcon(hoverIconType);
                        }
                    }

                    boolean result = false;
                    if (listener != null) {
                        result = listener.onHover(pView, event);

                        final int buttonState = event.getButtonState();
                        // Matches only a mask of exactly BUTTON_SECONDARY, so a mask that also has
                        // BUTTON_PRIMARY set fires neither button callback.
                        if (lastButtonState == 0 && buttonState == MotionEvent.BUTTON_SECONDARY) {
                            listener.onHoverButtonDown(pView, event);
                        } else if (lastButtonState == MotionEvent.BUTTON_SECONDARY && buttonState == 0) {
                            listener.onHoverButtonUp(pView, event);
                        }

                        // Updated only when a listener exists, because the button callbacks need
                        // one.
                        lastButtonState = buttonState;
                    } else {
                        // With no listener, false leaves the event to the view's own hover
                        // handling, which the view's dispatch calls next.
                        result = false;
                    }

                    return result;
                }
            });
        }

    }

    /**
     * Returns the manager's id, or -1 if the drawable is null or any caught exception occurs; -1
     * then reaches unregisterHoverIcon on exit.
     */
    private int registerCustomHoverIcon(Drawable hoverIcon) {
        int id = HOVERING_SPENICON_UNDEFINED;
        if (hoverIcon != null) {
            try {
                id = HoveringIconManager.getInstance().setHoveringIcon(HOVERING_SPENICON_CUSTOM, hoverIcon);
            } catch (IllegalArgumentException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() IllegalArgumentException");
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() NotFoundException");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() ClassNotFoundException");
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() NoSuchMethodException");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() IllegalAccessException");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() InvocationTargetException");
                e.printStackTrace();
            }
        }

        return id;
    }

    /**
     * Reports whether the manager call completed without a caught exception; the hover listener
     * ignores the result.
     */
    private boolean registerHoverIcon(int hoverIconType) {
        boolean result = false;
        try {
            HoveringIconManager.getInstance().setHoveringIconType(hoverIconType);
            result = true;
        } catch (IllegalArgumentException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() IllegalArgumentException");
            e.printStackTrace();
            result = false;
        } catch (Resources.NotFoundException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() NotFoundException");
            e.printStackTrace();
            result = false;
        } catch (ClassNotFoundException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() ClassNotFoundException");
            e.printStackTrace();
            result = false;
        } catch (NoSuchMethodException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() NoSuchMethodException");
            e.printStackTrace();
            result = false;
        } catch (IllegalAccessException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() IllegalAccessException");
            e.printStackTrace();
            result = false;
        } catch (InvocationTargetException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() InvocationTargetException");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns false if either step throws a caught exception. Because the default type is set
     * first, a failed removal still leaves the default pointer.
     */
    private boolean unregisterHoverIcon(int id) {
        boolean result = false;
        try {
            // Restore the default icon before removing the custom one
            HoveringIconManager.getInstance().setHoveringIconType(HOVERING_SPENICON_DEFAULT);
            HoveringIconManager.getInstance().removeCustomIcon(id);
            result = true;
        } catch (IllegalArgumentException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() IllegalArgumentException");
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() ClassNotFoundException");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() NoSuchMethodException");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() IllegalAccessException");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() IllegalAccessException");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * One receiver per library instance. Registrations reuse it until
     * unregisterSPenDetachmentListener clears it.
     */
    SPenDetachmentReceiver detachmentReceiver = null;

    /**
     * Returns false only for a null context or listener. The filter takes only the pen-insert
     * action, and setListener runs after registration, so a repeat call replaces the listener on
     * the reused receiver.
     */
    public boolean registerSPenDetachmentListener(Context context, SPenDetachmentListener listener) {
        if ((context == null) || (listener == null)) {
            return false;
        }

        if (detachmentReceiver == null) {
            detachmentReceiver = new SPenDetachmentReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.pen.INSERT");
        context.registerReceiver(detachmentReceiver, filter);
        detachmentReceiver.setListener(listener);

        return true;
    }

    /**
     * Returns true even when nothing was registered; clearing the field makes the next
     * registration create a fresh receiver.
     */
    public boolean unregisterSPenDetachmentListener(Context context) {
        if (context == null) {
            return false;
        }
        if (detachmentReceiver != null) {
            context.unregisterReceiver(detachmentReceiver);
        }
        detachmentReceiver = null;

        return true;
    }

}
