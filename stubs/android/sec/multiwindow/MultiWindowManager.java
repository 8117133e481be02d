/*
 * Stand-in for the device maker's multi window framework (android.sec.multiwindow), which no
 * registry serves. Only the members SMultiWindowManager calls, done with the platform's own APIs:
 * the registered apps are the launcher activities, a launch intent carries its style and frame as
 * extras (split zones launch adjacent), the running list is the running tasks whose base intent
 * carries a matching style, and drops come from the platform's drag events on the activity's
 * window.
 */
package android.sec.multiwindow;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiWindowManager {
    public static final int FLAG_STYLE_FREE = 0x1;
    public static final int FLAG_STYLE_PINUP = 0x2;
    public static final int ZONE_A = 0x10;
    public static final int ZONE_B = 0x20;

    /** Extras of a launch intent: the style flags and the window's frame. */
    private static final String EXTRA_STYLE = "android.sec.multiwindow.extra.STYLE";
    private static final String EXTRA_FRAME = "android.sec.multiwindow.extra.FRAME";

    private final Context context;

    public MultiWindowManager(Context context) {
        this.context = context;
    }

    public List<ActivityInfo> getRegisteredList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ActivityInfo> list = new ArrayList<ActivityInfo>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            list.add(info.activityInfo);
        }
        return list;
    }

    public Intent makeIntent(int flags, Rect frame) {
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if ((flags & (ZONE_A | ZONE_B)) != 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        return intent.putExtra(EXTRA_STYLE, flags).putExtra(EXTRA_FRAME, frame);
    }

    /**
     * A task matches when its style shares a style bit with flags and holds every zone bit of
     * flags.
     */
    @SuppressWarnings("deprecation")
    public List<ActivityManager.RunningTaskInfo> getRunningList(int flags) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int zones = flags & (ZONE_A | ZONE_B);
        List<ActivityManager.RunningTaskInfo> list = new ArrayList<ActivityManager.RunningTaskInfo>();
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
            int style = task.baseIntent == null ? 0 : task.baseIntent.getIntExtra(EXTRA_STYLE, 0);
            if ((style & flags & (FLAG_STYLE_FREE | FLAG_STYLE_PINUP)) != 0 && (style & zones) == zones) {
                list.add(task);
            }
        }
        return list;
    }

    /**
     * Drops arrive through the window of the activity this manager was made with; any other
     * context has no window to drop onto.
     */
    public void setOnDragListener(final MWOnDragListener listener) {
        if (context instanceof Activity) {
            ((Activity) context).getWindow().getDecorView().setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent event) {
                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        listener.onDrop(event);
                    }
                    return true;
                }
            });
        }
    }
}
