/*
 * Sends the system broadcasts that DirectoryBindReceiver handles and checks what the service
 * started from them does to real bind mounts in the test folder. The tests cover binding on boot
 * only with bBindOnBoot set, and unbinding on USB connect with a toast and a notification when a
 * target stays in use. They also cover binding again on disconnect, unbinding on shutdown, the
 * sticky setting, and the save done on destroy.
 */
package com.valvania.android.directorybind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DirectoryBindServiceTest extends DirectoryBindTestBase {

	/** Sends the broadcast as the system does, and runs the service with what the receiver started. */
	private DirectoryBindService onSystemEvent(String sAction) {
		context.sendBroadcast(new Intent(sAction));
		// Idling the main looper delivers the broadcast to the receiver, which records the service
		// start that is read next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DirectoryBindService.class.getName(), intent.getComponent().getClassName());
		// Returns the running service, so a test can call onStartCommand or onDestroy on it
		// directly.
		return runService(intent);
	}

	@Test
	public void bootBindsTheEnabledEntriesOnlyWithTheSwitchOn() throws Exception {
		File data = dir("data", "a"), target = dir("target"), data2 = dir("data2", "b"), target2 = dir("target2");
		writeEntries(entry(data, target, 1), entry(data2, target2, 0));

		onSystemEvent(Intent.ACTION_BOOT_COMPLETED);
		// With the switch off, boot raises no toast and mounts nothing.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(isMounted(target));

		setPref("bBindOnBoot", true);
		onSystemEvent(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(context.getString(R.string.info_text_makeautobind), ShadowToast.getTextOfLatestToast());
		// Binding goes on in the background after the toast, hence the wait.
		waitFor(() -> DirectoryBindDataStorage.getEntry(0).iStatus == DirectoryBindDataStorage.STATUS_OK);
		assertTrue(new File(target, "a").exists());
		assertFalse(isMounted(target2));
	}

	@Test
	public void usbConnectUnbindsAndAlertsWhenAnEntryStaysBoundThenDisconnectBindsAgain() throws Exception {
		File data = dir("data", "a"), target = dir("target");
		bind(data, target);
		writeEntries(entry(data, target, 1));
		// tail holds a file open below the target, so the first unmount attempt fails.
		Process holder = holdOpen(new File(target, "a"));

		onSystemEvent(Intent.ACTION_UMS_CONNECTED);
		assertTrue(isMounted(target));
		assertEquals(context.getString(R.string.info_umount_error), ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alert = shadowOf(nm).getNotification(DirectoryBindService.ALERT_NOTIFICATION_ID);
		assertEquals(context.getString(R.string.info_umount_error_notification_title), shadowOf(alert).getContentTitle().toString());
		assertEquals(context.getString(R.string.info_umount_error_notification_ticker), alert.tickerText.toString());

		// Once the holder is gone, the same event unmounts the target.
		holder.destroyForcibly().waitFor();
		onSystemEvent(Intent.ACTION_UMS_CONNECTED);
		assertFalse(isMounted(target));

		onSystemEvent(Intent.ACTION_UMS_DISCONNECTED);
		waitFor(() -> DirectoryBindDataStorage.getEntry(0).iStatus == DirectoryBindDataStorage.STATUS_OK);
		assertTrue(isMounted(target));
	}

	@Test
	public void shutdownUnbindsAll() throws Exception {
		File data = dir("data"), target = dir("target");
		bind(data, target);
		writeEntries(entry(data, target, 1));

		onSystemEvent(Intent.ACTION_SHUTDOWN);

		assertFalse(isMounted(target));
	}

	@Test
	public void serviceStaysStickyPerSettingAndSavesTheEntriesWhenDestroyed() throws Exception {
		writeEntries("/mnt/sdcard/d/;/mnt/sdcard/t/;1");
		DirectoryBindService service = onSystemEvent(Intent.ACTION_SHUTDOWN);
		// The default persistent setting gives START_STICKY; clearing bPersistentService gives
		// START_NOT_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		setPref("bPersistentService", false);
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));

		DirectoryBindDataStorage.getEntry(0).setEnabled(false);
		// onDestroy should write the changed flag back, so the stored line now ends in 0.
		service.onDestroy();

		assertEquals("/mnt/sdcard/d/;/mnt/sdcard/t/;0\n", readEntries());
	}
}
