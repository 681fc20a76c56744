/*
 * Drives the main screen on Robolectric against real bind mounts in the base class's per-test
 * folder. Each test writes lines to mount_bind.csv, starts the main activity and acts on list
 * rows, menu items or dialogs. It then checks row colors and icons, toasts, the stored entries and
 * /proc/mounts. Background work, such as the in-use check or bind-all, is awaited with waitFor.
 * Activities and services that the app asks for are run by hand through startNext, returnResult
 * and runService, since nothing else starts them here.
 */
package com.valvania.android.directorybind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DirectoryBindActivityTest extends DirectoryBindTestBase {

	/**
	 * Returns the text of the TextView with that id below parent as a plain String, so it can be
	 * compared with assertEquals.
	 */
	private static String text(View parent, int iId) {
		return ((TextView) parent.findViewById(iId)).getText().toString();
	}

	/**
	 * Returns the text of the most recently shown toast, so each check must follow the action that
	 * should raise it.
	 */
	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns the resource id that the row's indicator drawable was created from, which tells
	 * which icon the row shows.
	 */
	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.image_indicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenShowsRootStatusAndEachEntryWithItsState() throws Exception {
		File data1 = dir("data1", "a"), target1 = dir("target1"), data2 = dir("data2"), target2 = dir("target2");
		// This mount is made before the app starts, so the first row's green state can only come
		// from the app reading the mount table.
		bind(data1, target1);
		// The second entry is stored with flag 0 and is not mounted, so its row should be gray
		// with the enable box clear.
		writeEntries(entry(data1, target1, 1), entry(data2, target2, 0));

		DirectoryBindActivity main = startMain().get();

		TextView rootStatus = (TextView) main.findViewById(R.id.textview_root_status);
		// The green root label expects the su check to succeed in the test environment.
		assertEquals(main.getString(R.string.label_root_ok), rootStatus.getText().toString());
		assertEquals(color(R.color.color_green), rootStatus.getCurrentTextColor());
		assertEquals(android.R.drawable.ic_dialog_info,
				shadowOf(((ImageView) main.findViewById(R.id.icon_footer_info)).getDrawable()).getCreatedFromResId());
		assertEquals(2, ((ListView) main.findViewById(R.id.main_mountbindlist)).getAdapter().getCount());
		// Rows show the stored paths with their trailing separator, prefixed "S: " for the source
		// and "T: " for the target.
		assertEquals("S: " + path(data1), text(row(main, 0), R.id.textview_source_path));
		assertEquals("T: " + path(target2), text(row(main, 1), R.id.textview_target_path));
		assertEquals(color(R.color.color_green), indicatorColor(row(main, 0)));
		assertEquals(color(R.color.color_gray), indicatorColor(row(main, 1)));
		assertFalse(((CheckBox) row(main, 1).findViewById(R.id.entry_checkbox)).isChecked());
	}

	@Test
	public void bindOnBootSwitchIsStoredAndShownOnTheNextResume() throws Exception {
		ToggleButton toggle = (ToggleButton) startMain().get().findViewById(R.id.toggle_system_enabled);
		assertFalse(toggle.isChecked());
		// A single click should store bBindOnBoot at once, before any pause of the activity.
		toggle.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bBindOnBoot", false));

		// A new main screen reads the stored switch back into the toggle.
		assertTrue(((ToggleButton) startMain().get().findViewById(R.id.toggle_system_enabled)).isChecked());
	}

	@Test
	public void longPressEditsAnUnboundEntryAndRefusesABoundOne() throws Exception {
		File data1 = dir("data1"), target1 = dir("target1"), data2 = dir("data2"), target2 = dir("target2");
		// Only the second entry is bound, so only it should refuse editing.
		bind(data2, target2);
		writeEntries(entry(data1, target1, 1), entry(data2, target2, 1));
		DirectoryBindActivity main = startMain().get();

		// A long press on a bound row should only toast error_disable_first and start no editor.
		row(main, 1).findViewById(R.id.linearLayout1).performLongClick();
		assertEquals(main.getString(R.string.error_disable_first), toast());
		assertNull(shadowOf(main).getNextStartedActivity());

		row(main, 0).findViewById(R.id.linearLayout1).performLongClick();
		// A long press on an unbound row opens NewEntryActivity filled with that entry, with the
		// add-mode buttons hidden.
		NewEntryActivity edit = startNext(main, NewEntryActivity.class);
		assertEquals(path(data1), text(edit.getWindow().getDecorView(), R.id.dataDirectory));
		assertEquals(View.GONE, edit.findViewById(R.id.newentry_buttons).getVisibility());
		File data3 = dir("data3");
		((EditText) edit.findViewById(R.id.dataDirectory)).setText(data3.getPath());
		edit.findViewById(R.id.edit_entry_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The editor's result is handed to the main screen by hand; the main screen then applies
		// the edit.
		returnResult(edit, main);

		// There are still two entries, so the edit replaced entry 0 in place instead of appending
		// a new one.
		assertEquals(2, DirectoryBindDataStorage.getEntriesList().size());
		assertEquals(path(data3), DirectoryBindDataStorage.getEntry(0).sDataDirectory);
		assertEquals("S: " + path(data3), text(row(main, 0), R.id.textview_source_path));
	}

	@Test
	public void enableBoxKeepsTheFlagAndSavesAtOnceWithAlternateDatabaseManagement() throws Exception {
		File data = dir("data"), target = dir("target"), data2 = dir("data2"), target2 = dir("target2");
		setPref("bAlternateDatabaseMgmt", true);
		writeEntries(entry(data, target, 1), entry(data2, target2, 0));
		DirectoryBindActivity main = startMain().get();

		// A row that scrolls out is reused for another entry; that leaves the first one's flag alone.
		ListView lv = (ListView) main.findViewById(R.id.main_mountbindlist);
		lv.getAdapter().getView(1, row(main, 0), lv);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DirectoryBindDataStorage.getEntry(0).bEnabled);

		// row() builds a fresh view for entry 0, so this click moves its box from checked to
		// clear.
		row(main, 0).findViewById(R.id.entry_checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(DirectoryBindDataStorage.getEntry(0).bEnabled);
		// With bAlternateDatabaseMgmt on, the whole file is rewritten right away: both lines, with
		// entry 0 now ending in 0.
		assertEquals(entry(data, target, 0) + "\n" + entry(data2, target2, 0) + "\n", readEntries());
	}

	@Test
	public void indicatorTapBindsUnbindsAndResetsAFailedEntry() throws Exception {
		File data = dir("data", "a"), target = dir("target"), target2 = dir("target2");
		// The second entry's data directory never exists, so binding it is expected to fail and
		// turn its row red.
		writeEntries(entry(data, target, 1), entry(new File(fRoot, "missing"), target2, 1));
		DirectoryBindActivity main = startMain().get();
		View row = row(main, 0), indicator = row.findViewById(R.id.image_indicator);

		// A tap on a gray indicator binds the entry: file a from the data directory then shows
		// under the target.
		indicator.performClick();
		assertEquals(color(R.color.color_green), indicatorColor(row));
		assertTrue(new File(target, "a").exists());

		// A second tap on the now green indicator unbinds it, and a disappears from the target.
		indicator.performClick();
		assertEquals(color(R.color.color_gray), indicatorColor(row));
		assertFalse(new File(target, "a").exists());

		View failed = row(main, 1);
		failed.findViewById(R.id.image_indicator).performClick();
		assertEquals(color(R.color.color_red), indicatorColor(failed));
		// A tap on a red, failed entry resets it to gray rather than trying to bind it again.
		failed.findViewById(R.id.image_indicator).performClick();
		assertEquals(color(R.color.color_gray), indicatorColor(failed));
	}

	@Test
	public void anEntryInUseStaysBoundAndNamesTheProcessHoldingIt() throws Exception {
		File data = dir("data", "a"), target = dir("target");
		bind(data, target);
		writeEntries(entry(data, target, 1));
		DirectoryBindActivity main = startMain().get();
		// With nothing holding the target open, the row shows the save icon.
		assertEquals(android.R.drawable.ic_menu_save, iconOf(row(main, 0)));
		// tail keeps target/a open, so the target is in use when the next check runs.
		holdOpen(new File(target, "a"));

		// The refresh runs the in-use check in the background; the info bar with
		// label_updating_in_use shows until it ends.
		shadowOf(main).clickMenuItem(R.id.refresh_use_status);
		assertEquals(View.VISIBLE, main.findViewById(R.id.info_bar).getVisibility());
		assertEquals(main.getString(R.string.label_updating_in_use), text(main.getWindow().getDecorView(), R.id.info_bar_text));
		waitFor(() -> main.findViewById(R.id.info_bar).getVisibility() == View.GONE);
		View row = row(main, 0);
		// Once a holder is found, the row's icon changes to the upload icon.
		assertEquals(android.R.drawable.ic_menu_upload, iconOf(row));

		// Unbinding a target that is in use fails: the mount stays, the row stays green, and
		// info_one_umount_error is toasted.
		row.findViewById(R.id.image_indicator).performClick();
		assertEquals(main.getString(R.string.info_one_umount_error), toast());
		assertTrue(isMounted(target));
		assertEquals(color(R.color.color_green), indicatorColor(row));

		// A plain tap on the row opens a dialog of holders. The expected text is
		// unknown_application_name followed by the command name, tail.
		row.findViewById(R.id.linearLayout1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.unknown_application_name) + " tail", text(dialog.getWindow().getDecorView(), R.id.appslist));
	}

	@Test
	public void bindAllAndUnbindAllGoThroughTheService() throws Exception {
		File data1 = dir("data1", "a"), target1 = dir("target1"), data2 = dir("data2", "b"), target2 = dir("target2");
		File data3 = dir("data3", "c"), target3 = dir("target3");
		// The third entry is disabled, so bind-all must leave its target unmounted.
		writeEntries(entry(data1, target1, 1), entry(data2, target2, 1), entry(data3, target3, 0));
		DirectoryBindActivity main = startMain().get();

		shadowOf(main).clickMenuItem(R.id.bind_all_auto);
		// The menu item only starts the service, and runService runs it with that intent. Binding
		// then ends in the background, so the test waits until the last enabled entry reaches
		// STATUS_OK.
		runService(shadowOf(main).getNextStartedService());
		waitFor(() -> DirectoryBindDataStorage.getEntry(1).iStatus == DirectoryBindDataStorage.STATUS_OK);
		assertTrue(isMounted(target1) && isMounted(target2));
		assertFalse(isMounted(target3));
		assertEquals(color(R.color.color_green), indicatorColor(row(main, 1)));
		assertEquals(color(R.color.color_gray), indicatorColor(row(main, 2)));

		shadowOf(main).clickMenuItem(R.id.unbind_all_entries);
		// Unbind-all is checked right after runService with no wait, so that work is expected to
		// be done by the time the start command returns.
		runService(shadowOf(main).getNextStartedService());
		assertFalse(isMounted(target1) || isMounted(target2));
		assertEquals(color(R.color.color_gray), indicatorColor(row(main, 0)));
	}

	@Test
	public void bindAllWaitsForAMissingDataDirectoryUntilTappedOrThere() throws Exception {
		File target1 = dir("target1"), target2 = dir("target2");
		// Neither data directory exists, so bind-all leaves each entry in STATUS_TRY, shown blue,
		// while it waits for it.
		writeEntries(entry(new File(fRoot, "late1"), target1, 1), entry(new File(fRoot, "late2"), target2, 1));
		DirectoryBindActivity main = startMain().get();

		shadowOf(main).clickMenuItem(R.id.bind_all_auto);
		runService(shadowOf(main).getNextStartedService());
		waitFor(() -> DirectoryBindDataStorage.getEntry(0).iStatus == DirectoryBindDataStorage.STATUS_TRY);
		View row = row(main, 0);
		assertEquals(color(R.color.color_blue), indicatorColor(row));

		// The first tap stops the wait, which then ends in failure.
		row.findViewById(R.id.image_indicator).performClick();
		// The entries are waited for one after another, so by the time entry 1 is waiting, entry 0
		// has already ended as STATUS_FAIL.
		waitFor(() -> DirectoryBindDataStorage.getEntry(1).iStatus == DirectoryBindDataStorage.STATUS_TRY);
		assertEquals(DirectoryBindDataStorage.STATUS_FAIL, DirectoryBindDataStorage.getEntry(0).iStatus);

		// Creating late2 with file b during the wait lets that wait end, and the bind then
		// succeeds.
		dir("late2", "b");
		waitFor(() -> DirectoryBindDataStorage.getEntry(1).iStatus == DirectoryBindDataStorage.STATUS_OK);
		assertTrue(new File(target2, "b").exists());
	}

	@Test
	public void settingsScreenChangesTheSettingThatTheAppUsesNext() throws Exception {
		ActivityController<DirectoryBindActivity> controller = startMain();
		shadowOf(controller.get()).clickMenuItem(R.id.show_preferences);
		Preferences preferences = startNext(controller.get(), Preferences.class);
		CheckBoxPreference bypass = (CheckBoxPreference) preferences.findPreference("bBypassPathVerification");
		// The bypass setting starts off.
		assertFalse(bypass.isChecked());
		ListView lv = preferences.getListView();
		// Clicks the list item whose row is the bypass preference, the same way a user would
		// toggle it.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) == bypass)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bBypassPathVerification", false));

		// A pause and resume of the same main screen let it pick up the changed setting.
		DirectoryBindActivity main = controller.pause().resume().get();
		shadowOf(main).clickMenuItem(R.id.add_new_entry);
		NewEntryActivity add = startNext(main, NewEntryActivity.class);
		// With bypass on, the editor opens with a toast saying so.
		assertEquals(add.getString(R.string.info_bypass_path_verification_info), toast());
		((EditText) add.findViewById(R.id.dataDirectory)).setText("/outside/storage/");
		((EditText) add.findViewById(R.id.targetDirectory)).setText(path(fRoot));
		// /outside/storage/ lies below none of the storage roots, so the entry can be stored only
		// because verification is bypassed.
		add.findViewById(R.id.add_entry_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/outside/storage/", DirectoryBindDataStorage.getEntry(0).sDataDirectory);
	}

	@Test
	public void aboutShowsTheTextAndVersion() throws Exception {
		DirectoryBindActivity main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.about_info);
		// The expected toast joins the about text and the version string with a newline and a
		// fixed "Program version: " label.
		assertEquals(main.getString(R.string.info_about_text) + "\nProgram version: " + main.getString(R.string.program_version), toast());
	}

	@Test
	public void backupWritesTheEntriesInTheDatabaseLineFormat() throws Exception {
		File backup = new File(fRoot, "backup.csv");
		setPref("sDumpConfigPath", backup.getPath());
		// Literal lines in data;target;flag form; the paths need not exist, because the backup
		// only copies the lines.
		writeEntries("/mnt/sdcard/d1/;/mnt/sdcard/t1/;1", "/mnt/sdcard/d2/;/mnt/sdcard/t2/;0");
		DirectoryBindActivity main = startMain().get();

		shadowOf(main).clickMenuItem(R.id.dump_dbconf);

		assertEquals(main.getString(R.string.error_dbase_backupsuccess), toast());
		// The backup must match the stored mount_bind.csv byte for byte.
		assertEquals(readEntries(), new String(Files.readAllBytes(backup.toPath())));
	}

	@Test
	public void restoreIsRefusedWhileBoundAndKeepsTheListWhenTheFileIsBad() throws Exception {
		File data = dir("data"), target = dir("target"), backup = new File(fRoot, "backup.csv");
		bind(data, target);
		setPref("sDumpConfigPath", backup.getPath());
		writeEntries(entry(data, target, 1));
		DirectoryBindActivity main = startMain().get();

		shadowOf(main).clickMenuItem(R.id.restore_dbconf);
		// Restore is refused while any entry is bound.
		assertEquals(main.getString(R.string.error_umount_all_first), toast());
		// Unbinds the entry so that the later restore attempts get past that check.
		row(main, 0).findViewById(R.id.image_indicator).performClick();

		shadowOf(main).clickMenuItem(R.id.restore_dbconf);
		// No backup file exists yet at sDumpConfigPath.
		assertEquals(main.getString(R.string.error_backup_nofile), toast());

		// The flag here is "yes" rather than 0 or 1, so the restore fails and the list keeps its
		// current entry.
		Files.write(backup.toPath(), "/mnt/sdcard/x/;/mnt/sdcard/y/;yes\n".getBytes());
		shadowOf(main).clickMenuItem(R.id.restore_dbconf);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.error_dbase_restorefail), toast());
		assertEquals(path(data), DirectoryBindDataStorage.getEntry(0).sDataDirectory);

		// This target does not exist yet; the check below expects the restore to create it.
		String sRestored = path(data) + ";" + fRoot + "/restored/;0\n";
		Files.write(backup.toPath(), sRestored.getBytes());
		shadowOf(main).clickMenuItem(R.id.restore_dbconf);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.error_dbase_restoresuccess), toast());
		assertEquals("T: " + fRoot + "/restored/", text(row(main, 0), R.id.textview_target_path));
		assertTrue(new File(fRoot, "restored").isDirectory());
		// The stored file now holds exactly the restored line.
		assertEquals(sRestored, readEntries());
	}

	@Test
	public void dumpLogsWritesTheAppsLogOnlyWithLoggingOn() throws Exception {
		File log = new File(fRoot, "log.txt");
		setPref("sLogDumpFile", log.getPath());
		ActivityController<DirectoryBindActivity> controller = startMain();

		shadowOf(controller.get()).clickMenuItem(R.id.dump_logs);
		// Dumping is refused while logging is off, and no file is written.
		assertEquals(context.getString(R.string.error_enable_logs_first), toast());
		assertFalse(log.exists());

		setPref("bEnableLogging", true);
		// The resume lets the activity read the new bEnableLogging value before the dump.
		shadowOf(controller.pause().resume().get()).clickMenuItem(R.id.dump_logs);
		assertEquals(context.getString(R.string.logs_dump_ok), toast());
		String sLog = new String(Files.readAllBytes(log.toPath()));
		// The dump holds the app's lines in priority/tag: message form, but not lines of other
		// tags such as LifecycleMonitor.
		assertTrue(sLog.contains("I/DirectoryBind: Main activity started."));
		assertFalse(sLog.contains("LifecycleMonitor"));
	}
}
