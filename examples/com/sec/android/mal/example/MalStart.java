package com.sec.android.mal.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

/**
 * The start: runs one profile of a configuration file on the MAL core service, with Robolectric as
 * the host. Usage: MalStart <profile file> <profile name> <output path>
 */
public class MalStart {

	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("usage: MalStart <profile file> <profile name> <output path>");
			System.exit(2);
		}
		// The host runs inside Robolectric's sandbox; system properties reach it there.
		System.setProperty(MalStartHost.PROFILE_FILE, new File(args[0]).getAbsolutePath());
		System.setProperty(MalStartHost.PROFILE_NAME, args[1]);
		System.setProperty(MalStartHost.OUTPUT_PATH, new File(args[2]).getAbsolutePath());
		Result result = new JUnitCore().run(MalStartHost.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Session and callback threads are not daemons.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
