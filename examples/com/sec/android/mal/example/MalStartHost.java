package com.sec.android.mal.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.dct.sta.trafficstats.ITrafficStatsService;
import com.samsung.dct.sta.trafficstats.TrafficStatsService;
import com.sec.android.mal.MalCoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The host's part of the start, played by Robolectric: boots the device, starts the core service
 * the boot receiver asks for, makes the bound services reachable as the system would, and fires alarms as they fall due, with the device clock
 * following the real one, until the client's profile completes.
 */
@RunWith(RobolectricTestRunner.class)
public class MalStartHost {

	static final String PROFILE_FILE = "mal.start.profileFile";
	static final String PROFILE_NAME = "mal.start.profileName";
	static final String OUTPUT_PATH = "mal.start.outputPath";

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The device boots: the boot receiver records the time and asks for the core service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		MalCoreService core = Robolectric.buildService(MalCoreService.class, start).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), core.onBind(start));
		Intent traffic = new Intent(ITrafficStatsService.class.getName()).setClass(app, TrafficStatsService.class);
		TrafficStatsService trafficService = Robolectric.buildService(TrafficStatsService.class, traffic).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(traffic, traffic.getComponent(), trafficService.onBind(traffic));

		ExampleClient client = Robolectric.buildService(ExampleClient.class).create().get();
		client.run(System.getProperty(PROFILE_FILE), System.getProperty(PROFILE_NAME), System.getProperty(OUTPUT_PATH));

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long last = System.nanoTime();
		while (!client.isFinished()) {
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
				if (alarm.triggerAtTime <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis()))
					alarms.fireAlarm(alarm);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		client.stop();
	}
}
