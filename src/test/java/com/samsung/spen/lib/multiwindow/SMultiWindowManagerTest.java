package com.samsung.spen.lib.multiwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMultiWindowManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());

    @Test
    public void featureChecksFollowTheDeviceFeatures() {
        assertFalse(SMultiWindowManager.isMultiWindowSupport(context));
        assertFalse(SMultiWindowManager.isSplitMultiWindowSupport(context));

        packages.setSystemFeature("com.sec.feature.multiwindow", true);
        packages.setSystemFeature("com.sec.feature.multiwindow.phone", true);
        assertTrue(SMultiWindowManager.isMultiWindowSupport(context));
        assertTrue(SMultiWindowManager.isSplitMultiWindowSupport(context));
        assertFalse(SMultiWindowManager.isFreeStyleMultiWindowSupport(context));

        packages.setSystemFeature("com.sec.feature.multiwindow.tablet", true);
        assertTrue(SMultiWindowManager.isFreeStyleMultiWindowSupport(context));
    }

    @Test
    public void aDeviceWithoutMultiWindowGivesNothing() {
        SMultiWindowManager manager = new SMultiWindowManager(context);

        assertNull(manager.getRegisteredMultiWindowAppList());
        assertNull(manager.makeMultiWindowAppIntent(SMultiWindowManager.FREE_STYLE, new Rect(0, 0, 10, 10)));
        assertNull(manager.getRunningMultiWindowAppList(SMultiWindowManager.FREE_STYLE));
    }

    @Test
    public void registeredAppsAreTheLauncherActivities() {
        packages.setSystemFeature("com.sec.feature.multiwindow", true);
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);

        List<ActivityInfo> apps = new SMultiWindowManager(context).getRegisteredMultiWindowAppList();

        assertEquals(1, apps.size());
        assertEquals("org.example.notes.Main", apps.get(0).name);
    }

    @Test
    public void runningAppsAreFoundByTheStyleOrZoneTheyWereLaunchedWith() {
        packages.setSystemFeature("com.sec.feature.multiwindow", true);
        SMultiWindowManager manager = new SMultiWindowManager(context);
        Intent pinup = manager.makeMultiWindowAppIntent(SMultiWindowManager.PINUP_STYLE, new Rect(0, 0, 100, 100));
        Intent zoneA = manager.makeMultiWindowAppIntent(SMultiWindowManager.SPLIT_ZONE_A, null);
        assertEquals(0, pinup.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        assertTrue((zoneA.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);

        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        for (Intent intent : new Intent[] { pinup, zoneA, new Intent(Intent.ACTION_MAIN) }) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseIntent = intent;
            tasks.add(task);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);

        assertEquals(List.of(tasks.get(1)), manager.getRunningMultiWindowAppList(SMultiWindowManager.FREE_STYLE));
        assertEquals(List.of(tasks.get(0)), manager.getRunningMultiWindowAppList(SMultiWindowManager.PINUP_STYLE));
        assertEquals(tasks.subList(0, 2), manager.getRunningMultiWindowAppList(SMultiWindowManager.FREE_AND_PINUP_STYLE));
        assertEquals(List.of(tasks.get(1)), manager.getRunningMultiWindowAppList(SMultiWindowManager.SPLIT_ZONE_A));
        assertTrue(manager.getRunningMultiWindowAppList(SMultiWindowManager.SPLIT_ZONE_B).isEmpty());
    }

    @Test
    public void aDropOnTheWindowReachesTheDropListener() {
        packages.setSystemFeature("com.sec.feature.multiwindow", true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<DragEvent> drops = new ArrayList<DragEvent>();
        new SMultiWindowManager(activity).setSMultiWindowDropListener(drops::add);

        View window = activity.getWindow().getDecorView();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build();
        window.dispatchDragEvent(drop);

        assertEquals(1, drops.size());
        assertSame(drop, drops.get(0));
    }
}
