package com.samsung.spen.lib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPenEventLibraryTest {
    private static final String HOVERING_UI = "com.sec.feature.hovering_ui";

    private final Context context = RuntimeEnvironment.getApplication();
    private final View view = new View(context);
    private final SPenEventLibrary library = new SPenEventLibrary();
    private final List<String> calls = new ArrayList<String>();

    private final SPenTouchListener touchListener = new SPenTouchListener() {
        public void onTouchButtonDown(View v, MotionEvent e) { calls.add("buttonDown"); }
        public void onTouchButtonUp(View v, MotionEvent e) { calls.add("buttonUp"); }
        public boolean onTouchFinger(View v, MotionEvent e) { calls.add("finger"); return true; }
        public boolean onTouchPen(View v, MotionEvent e) { calls.add("pen"); return true; }
        public boolean onTouchPenEraser(View v, MotionEvent e) { calls.add("eraser"); return false; }
    };

    private final SPenHoverListener hoverListener = new SPenHoverListener() {
        public boolean onHover(View v, MotionEvent e) { calls.add("hover"); return true; }
        public void onHoverButtonDown(View v, MotionEvent e) { calls.add("hoverDown"); }
        public void onHoverButtonUp(View v, MotionEvent e) { calls.add("hoverUp"); }
    };

    private static MotionEvent event(int action, int toolType, int buttonState) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, buttonState, 1, 1, 0, 0,
                InputDevice.SOURCE_STYLUS, 0);
    }

    private boolean touch(int action, int toolType, int buttonState) {
        return view.dispatchTouchEvent(event(action, toolType, buttonState));
    }

    private void hover(int action, int buttonState) {
        view.dispatchGenericMotionEvent(event(action, MotionEvent.TOOL_TYPE_STYLUS, buttonState));
    }

    @Test
    public void touchGoesToTheListenerOfItsTool() {
        library.setSPenTouchListener(view, touchListener);

        assertTrue(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 0));
        assertTrue(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0));
        assertFalse(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_ERASER, 0));
        assertFalse(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_MOUSE, 0));

        assertEquals(List.of("finger", "pen", "eraser"), calls);
    }

    @Test
    public void sideButtonFiresOnceOnEachEdgeOfAPress() {
        library.setSPenTouchListener(view, touchListener);

        touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0);
        touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_SECONDARY);
        touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_SECONDARY);
        touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 0);
        touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 0);
        touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY);

        assertEquals(List.of("pen", "pen", "buttonDown", "pen", "pen", "buttonUp", "pen", "pen", "buttonDown"),
                calls);
    }

    @Test
    public void hoverAndItsSecondaryButtonEdgesReachTheListenerOnA4xRelease() {
        ShadowBuild.setVersionRelease("4.4.2");
        assertTrue(library.setSPenHoverListener(context, view, hoverListener, SPenEventLibrary.HOVERING_SPENICON_MOVE));

        hover(MotionEvent.ACTION_HOVER_ENTER, 0);
        hover(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_SECONDARY);
        hover(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_SECONDARY);
        hover(MotionEvent.ACTION_HOVER_MOVE, 0);
        // Only exactly the secondary button counts; a combined state is no edge.
        hover(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_PRIMARY);
        hover(MotionEvent.ACTION_HOVER_EXIT, 0);

        assertEquals(List.of("hover", "hover", "hoverDown", "hover", "hover", "hoverUp", "hover", "hover"), calls);
    }

    @Test
    public void hoverIsRefusedBeforeIcsAndAcceptedOnLaterMajorReleases() {
        ShadowBuild.setVersionRelease("3.2");
        shadowOf(context.getPackageManager()).setSystemFeature(HOVERING_UI, true);

        assertFalse(SPenEventLibrary.isHoverListenerSupport());
        assertFalse(library.setSPenHoverListener(context, view, hoverListener, SPenEventLibrary.HOVERING_SPENICON_MOVE));
        assertFalse(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_MOVE));
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);
        assertTrue(calls.isEmpty());

        ShadowBuild.setVersionRelease("15");
        assertTrue(library.setSPenHoverListener(context, view, hoverListener, SPenEventLibrary.HOVERING_SPENICON_MOVE));
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);
        assertEquals(List.of("hover"), calls);
    }

    @Test
    public void anIconSetAfterTheFourArgumentOrCustomListenerKeepsThatListener() {
        ShadowBuild.setVersionRelease("4.4.2");
        shadowOf(context.getPackageManager()).setSystemFeature(HOVERING_UI, true);
        library.setSPenHoverListener(context, view, hoverListener, SPenEventLibrary.HOVERING_SPENICON_MOVE);
        assertTrue(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_CURSOR));
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);

        SPenEventLibrary custom = new SPenEventLibrary();
        custom.setSPenCustomHoverListener(context, view, hoverListener, null);
        assertTrue(custom.setSPenCustomHoverIcon(context, view, new ColorDrawable(0xFF00FF00)));
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);

        assertEquals(List.of("hover", "hover"), calls);
    }

    @Test
    public void builtInAndCustomIconsGoThroughHoveringIconManager() {
        ShadowBuild.setVersionRelease("4.4.2");
        shadowOf(context.getPackageManager()).setSystemFeature(HOVERING_UI, true);
        library.setSPenHoverListener(view, hoverListener);
        ShadowLog.clear();

        assertTrue(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_MOVE));
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);
        assertTrue(library.setSPenCustomHoverIcon(context, view, new ColorDrawable(0xFF00FF00)));
        hover(MotionEvent.ACTION_HOVER_ENTER, 0);

        // The pointer icon calls belong to the device maker's framework, which this platform
        // lacks: each one reaches HoveringIconManager and is refused by the platform there.
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SPenEventLibrary")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("setHoveringIcon() NoSuchMethodException", "setCustomHoveringIcon() NoSuchMethodException"),
                messages);
        assertEquals(List.of("hover", "hover"), calls);
    }

    @Test
    public void iconTypesOutside1To19AndDevicesWithoutHoveringUiAreRefused() {
        ShadowBuild.setVersionRelease("4.4.2");
        assertFalse(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_DEFAULT));

        shadowOf(context.getPackageManager()).setSystemFeature(HOVERING_UI, true);
        assertFalse(library.setSPenHoverIcon(context, null, SPenEventLibrary.HOVERING_SPENICON_DEFAULT));
        assertFalse(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_CUSTOM));
        assertTrue(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_MIN));
        assertTrue(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_MAX));
        assertFalse(library.setSPenHoverIcon(context, view, SPenEventLibrary.HOVERING_SPENICON_MAX + 1));
    }

    @Test
    public void penSlotBroadcastReachesTheDetachmentListenerUntilUnregistered() {
        final List<Boolean> detached = new ArrayList<Boolean>();
        assertTrue(library.registerSPenDetachmentListener(context, new SPenDetachmentListener() {
            public void onSPenDetached(boolean bDetached) { detached.add(bDetached); }
        }));

        context.sendBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", false));
        context.sendBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", true));
        ShadowLooper.idleMainLooper();
        assertTrue(library.unregisterSPenDetachmentListener(context));
        context.sendBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", false));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(true, false), detached);
    }
}
