/*
 * Drives PadCloseService and ToolStarter through Tablet, which sends broadcasts and starts,
 * restarts and stops the service, then checks the foreground notification, the screen receiver,
 * started intents and the state of the PAD package. Each test gets a fresh Tablet, whose
 * constructor resets the static PAD state to gone. The After hook stops any running service so its
 * receiver doesn't carry into the next test.
 */
package jp.co.welrirel.system.tablet.padcloseservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication.Wrapper;

/** The jobs, driven as the manifest joins the app's classes; Tablet plays the host. */
@RunWith(RobolectricTestRunner.class)
public class PadCloseServiceTest {
	private final Tablet tablet = new Tablet();

	@After
	public void stop() throws InterruptedException {
		// Harmless when no service runs, since Tablet checks for null before destroying.
		tablet.event("stop");
	}

	/**
	 * True only if some registered receiver's filter holds both screen actions, which is how the
	 * service's screen receiver is recognised; a receiver with just one of them doesn't count.
	 */
	private boolean watchesScreen() {
		for (Wrapper wrapper : shadowOf(tablet.app).getRegisteredReceivers()) {
			if (wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)
					&& wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)) return true;
		}
		return false;
	}

	/**
	 * Broadcasts the intent, lets the main looper deliver it, then returns the next queued service
	 * start or null; unlike Tablet.event it doesn't hand that start to the service.
	 */
	private Intent started(Intent intent) {
		tablet.app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
		return shadowOf(tablet.app).getNextStartedService();
	}

	@Test
	public void userPresentStartsTheServiceOnceAndOtherActionsNothing() throws InterruptedException {
		// Calls the receiver directly with SCREEN_ON, which must queue no service start.
		new ToolStarter().onReceive(tablet.app, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(tablet.app).getNextStartedService());

		Intent intent = started(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(PadCloseService.class.getName(), intent.getComponent().getClassName());
		assertEquals(PadCloseService.STARTED, intent.getStringExtra(PadCloseService.IntentExtraName_Mode));
		// Starts the returned intent and lets Tablet deliver it, so the service runs before
		// BOOT_COMPLETED is sent.
		tablet.app.startService(intent);
		tablet.android();
		assertNull(started(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test
	public void modeStartedOrARestartRunsInTheForegroundAndWatchesTheScreen() throws InterruptedException {
		// The STARTED mode and a restart with a null intent must each put the service in the
		// foreground and register the screen receiver.
		for (String event : new String[] {"start:STARTED", "restart"}) {
			tablet.event(event);
			assertNotNull(shadowOf(tablet.service.get()).getLastForegroundNotification());
			assertTrue(watchesScreen());
		}
	}

	@Test
	public void otherOrMissingModeStopsTheService() throws InterruptedException {
		// "start:" with nothing after the colon sends no mode extra at all, because Tablet adds
		// the extra only for non-empty text.
		for (String event : new String[] {"start:OTHER", "start:"}) {
			tablet.event(event);
			// Tablet clears service once the service has stopped itself, so null means it called
			// stopSelf.
			assertNull(tablet.service);
			assertFalse(watchesScreen());
		}
	}

	@Test
	public void padIsKilledAtTheSecondCheckInTheBackgroundInARow() throws InterruptedException {
		tablet.event("pad-top");
		tablet.event("boot");
		tablet.event("wait:5"); // check at 3 s: in front
		tablet.event("pad-back");
		tablet.event("wait:90"); // check at 93 s: first in the background
		assertEquals("back", Tablet.pad);
		tablet.event("wait:90"); // check at 183 s: second in a row
		assertEquals("gone", Tablet.pad);
	}

	@Test
	public void screenOffSendsPadInFrontHomeAndKillsIt() throws InterruptedException {
		tablet.event("pad-top");
		tablet.event("boot");
		// Screen off must bring up the home screen, which Tablet turns from top to back, and
		// within four seconds the kill must follow.
		tablet.event("off");
		assertEquals("back", Tablet.pad);
		tablet.event("wait:4");
		assertEquals("gone", Tablet.pad);
	}

	@Test
	public void screenOffWithoutPadNeitherGoesHomeNorKills() throws InterruptedException {
		tablet.event("boot");
		// Sent through started, so only the receivers run and the queued activity starts stay for
		// the check below.
		started(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(shadowOf(tablet.app).getNextStartedActivity());
		// Waits as long as the screen-off test waits for its kill, then checks that
		// killBackgroundProcesses was never called, since the shadow records the package it is
		// given.
		Thread.sleep(4000);
		ActivityManager am = (ActivityManager) tablet.app.getSystemService(Context.ACTIVITY_SERVICE);
		assertNull(shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void screenOnStartsThePeriodicCheckAgain() throws InterruptedException {
		tablet.event("pad-back");
		tablet.event("boot");
		tablet.event("wait:5"); // check at 3 s: first in the background
		tablet.event("pad-gone");
		tablet.event("off");
		tablet.event("pad-back");
		// Screen on must restart the periodic check; without that restart no check runs during the
		// next wait and PAD stays back.
		tablet.event("on");
		tablet.event("wait:5"); // check 3 s after screen on: second in a row
		assertEquals("gone", Tablet.pad);
	}

	@Test
	public void stopUnregistersAndBootStartsTheServiceAgain() throws InterruptedException {
		tablet.event("boot");
		// Destroying the service must unregister its screen receiver.
		tablet.event("stop");
		assertFalse(watchesScreen());
		tablet.event("boot");
		assertTrue(watchesScreen());
	}
}
