/*
 * Tablet: the tablet's stand-in under Robolectric, not part of the app. It sends the events named in
 * the system property "events" and plays what Android does beside them: it creates PadCloseService and
 * hands it each start, restarts it with no intent as Android restarts a sticky service, destroys it
 * once it stops itself, runs jp.gungho.pad, brings the home screen to the front and ends the process
 * that killBackgroundProcesses kills.
 */
package jp.co.welrirel.system.tablet.padcloseservice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Tablet {
	/**
	 * Package that the constructor installs and that pad() reports as a running process or as the
	 * top activity.
	 */
	static final String PAD = "jp.gungho.pad";
	/** jp.gungho.pad: "top" (runs in front), "back" (runs in the background) or "gone" */
	static String pad;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controller of the current service instance, null while none exists; android() creates it on
	 * the first queued start and clears it when the service stops itself.
	 */
	ServiceController<PadCloseService> service;
	/**
	 * Grows with every start handed to the service, restarts included, so each onStartCommand gets
	 * a new id.
	 */
	private int startId = 0;

	public Tablet() {
		PackageInfo info = new PackageInfo();
		info.packageName = PAD;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PAD;
		// Installing PAD lets the package manager find it; pad("gone") then resets the static
		// state an earlier run may have left.
		shadowOf(app.getPackageManager()).installPackage(info);
		pad("gone");
	}

	@Test
	public void run() throws InterruptedException {
		// Sends the app's log output to standard output, so it shows beside the Tablet lines.
		ShadowLog.stream = System.out;
		// With no events property it only boots; splitting on runs of spaces tolerates extra
		// spaces, e.g. "pad-top  boot wait:5" gives three events.
		for (String event : System.getProperty("events", "boot").trim().split(" +")) {
			event(event);
		}
		// Destroys a service still running before the run ends.
		if (service != null) event("stop");
	}

	void event(String event) throws InterruptedException {
		System.out.println("Tablet: " + event);
		// Splits at the first colon only, so "start:" gives an empty second word and "boot" gives
		// one word; wait and start need the colon, or word[1] is out of range.
		String[] word = event.split(":", 2);
		switch (word[0]) {
		case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
		case "present": app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); break;
		case "off": app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); break;
		case "on": app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); break;
		// substring(4) drops "pad-", leaving top, back or gone.
		case "pad-top": case "pad-back": case "pad-gone": pad(word[0].substring(4)); break;
		// Sleeps whole seconds of real time, e.g. wait:90 sleeps 90000 ms.
		case "wait": Thread.sleep(Long.parseLong(word[1]) * 1000); break;
		case "start":
			Intent intent = new Intent(app, PadCloseService.class);
			// An empty mode leaves the extra out rather than setting it to an empty string.
			if (!word[1].isEmpty()) intent.putExtra(PadCloseService.IntentExtraName_Mode, word[1]);
			app.startService(intent);
			break;
		case "restart": // the app's process ends (played by destroy) and Android restarts the sticky service
			if (service != null) service.destroy();
			service = Robolectric.buildService(PadCloseService.class).create();
			// Called directly rather than through startService, so android() below finds nothing
			// queued for this start.
			service.get().onStartCommand(null, 0, ++startId);
			break;
		case "stop":
			if (service != null) service.destroy();
			service = null;
			break;
		default: throw new IllegalArgumentException("unknown event " + event);
		}
		// Every event ends by letting Android react, so what the event sent is delivered before
		// the next event.
		android();
	}

	/** What Android does after an event: delivers broadcasts, runs the service, shows the home screen. */
	void android() {
		// Delivers pending broadcasts first, since receivers may queue service starts.
		shadowOf(getMainLooper()).idle();
		// Drains every queued start into the one service, creating it only for the first; the
		// looper runs after each start so work it posts is done before the next.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) service = Robolectric.buildService(PadCloseService.class, intent).create();
			service.get().onStartCommand(intent, 0, ++startId);
			shadowOf(getMainLooper()).idle();
		}
		// A service that called stopSelf is destroyed and forgotten, so the next start creates a
		// fresh one.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// Drains all started activities but reacts only to home-screen starts, which move PAD from
		// top to back and leave back or gone unchanged.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.hasCategory(Intent.CATEGORY_HOME)) {
				System.out.println("Tablet: the home screen is in front");
				if (pad.equals("top")) pad("back");
			}
		}
	}

	/** Sets what runs: the app's own process always, jp.gungho.pad as state says, and the top task. */
	static synchronized void pad(String state) {
		pad = state;
		Context app = RuntimeEnvironment.getApplication();
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		// The app's own process is listed whatever the state.
		processes.add(new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null));
		if (!state.equals("gone")) processes.add(new RunningAppProcessInfo(PAD, 2, null));
		RunningTaskInfo task = new RunningTaskInfo();
		// PAD is the top activity only for "top"; back and gone both show the launcher.
		task.topActivity = new ComponentName(state.equals("top") ? PAD : "com.android.launcher", "Home");
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		am.setProcesses(processes);
		am.setTasks(Collections.singletonList(task));
	}

	/** ActivityManager whose killBackgroundProcesses ends jp.gungho.pad when it runs in the background. */
	@Implements(ActivityManager.class)
	public static class Am extends ShadowActivityManager {
		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			super.killBackgroundProcesses(packageName);
			synchronized (Tablet.class) {
				if (packageName.equals(PAD) && pad.equals("back")) {
					System.out.println("Tablet: " + PAD + " killed");
					pad("gone");
				}
			}
		}
	}
}
