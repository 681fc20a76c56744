/*
 * Robolectric tests for the entry editor screen, driven from the main list activity. Each test
 * opens the screen, fills its fields or dialogs, clicks, and idles or polls the main looper. It
 * then checks toasts, files on disk, the stored entry list and the saved entries file. They cover
 * path checks, moving data with its progress dialog and cancel, the assistant and folder chooser,
 * and deleting entries. The fields mainController and main are shared between openAddScreen,
 * delete and the tests, so main must be started before any helper that reads it.
 */
package com.valvania.android.directorybind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public class NewEntryActivityTest extends DirectoryBindTestBase {
	/**
	 * Set by openAddScreen, or directly in the delete test, before delete or returnResult use
	 * them.
	 */
	private ActivityController<DirectoryBindActivity> mainController;
	private DirectoryBindActivity main;

	/**
	 * Clicks the add menu item on a freshly started main activity, then takes the editor activity
	 * that the click launched.
	 */
	private NewEntryActivity openAddScreen() throws Exception {
		mainController = startMain();
		main = mainController.get();
		shadowOf(main).clickMenuItem(R.id.add_new_entry);
		return startNext(main, NewEntryActivity.class);
	}

	private static EditText field(NewEntryActivity screen, int iId) {
		return (EditText) screen.findViewById(iId);
	}

	/**
	 * Idling the main looper after the click runs the posted work, so toasts and dialogs exist
	 * before the caller asserts.
	 */
	private static void save(NewEntryActivity add, String sData, String sTarget, boolean bTransfer) {
		field(add, R.id.dataDirectory).setText(sData);
		field(add, R.id.targetDirectory).setText(sTarget);
		((CheckBox) add.findViewById(R.id.check_transfer_data)).setChecked(bTransfer);
		add.findViewById(R.id.add_entry_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Joins the list items with spaces and trims the end; for example, items Alpha and beta give
	 * "Alpha beta", and an empty list gives "".
	 */
	private static String listing(DirectoryBindFileChooserActivity chooser) {
		ListView lv = (ListView) chooser.findViewById(R.id.directorylist);
		String sListing = "";
		for (int i = 0; i < lv.getCount(); i++)
			sListing += lv.getItemAtPosition(i) + " ";
		return sListing.trim();
	}

	private static String shownPath(DirectoryBindFileChooserActivity chooser) {
		return ((TextView) chooser.findViewById(R.id.path_text)).getText().toString();
	}

	@Test
	public void addEntryStartsFromTheDefaultsVerifiesBothPathsAndSaves() throws Exception {
		NewEntryActivity add = openAddScreen();
		assertEquals(add.getString(R.string.prevalue_data_directory), field(add, R.id.dataDirectory).getText().toString());
		assertEquals(add.getString(R.string.prevalue_target_directory), field(add, R.id.targetDirectory).getText().toString());
		File data = dir("data"), target = new File(fRoot, "new/target");

		// A source outside the test root and a relative target are each refused with their own
		// toast, and neither adds an entry.
		save(add, "/outside/storage", target.getPath(), false);
		assertEquals(add.getString(R.string.error_incorrect_source), toast());
		save(add, data.getPath(), "relative/target", false);
		assertEquals(add.getString(R.string.error_incorrect_target), toast());
		assertTrue(DirectoryBindDataStorage.getEntriesList().isEmpty());

		// The padded data path still saves: the screen finishes and creates the missing target
		// folder.
		save(add, " " + data.getPath() + " ", target.getPath(), false);
		assertTrue(add.isFinishing());
		assertTrue(target.isDirectory());
		// Only after the result reaches main is entry 0 enabled and its row showing the target
		// with a "T: " prefix.
		returnResult(add, main);
		assertTrue(DirectoryBindDataStorage.getEntry(0).bEnabled);
		assertEquals("T: " + path(target), ((TextView) row(main, 0).findViewById(R.id.textview_target_path)).getText().toString());
		// The entries file is read after pausing main and must hold exactly one line for the new
		// entry.
		mainController.pause();
		assertEquals(entry(data, target, 1) + "\n", readEntries());
	}

	@Test
	public void transferMovesTheTargetsFilesIntoTheEmptyDataDirectory() throws Exception {
		File data = dir("data"), target = dir("target", "a");
		dir("target/sub", "b");
		NewEntryActivity add = openAddScreen();

		// With transfer checked, saving shows the copy progress dialog, and the move completes
		// later, so the test polls until the screen finishes.
		save(add, data.getPath(), target.getPath(), true);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof NewEntryActivity.CopyProgressDialog);
		waitFor(add::isFinishing);

		// The nested sub/b arrives too, and the target is left empty, so the whole tree is moved
		// rather than copied.
		assertTrue(new File(data, "a").isFile() && new File(data, "sub/b").isFile());
		assertEquals(0, target.list().length);
		assertFalse(progress.isShowing());
		assertEquals(path(data), DirectoryBindDataStorage.getEntry(0).sDataDirectory);
	}

	@Test
	public void transferRefusesWithItsReasonsAndCreatesAMissingDataDirectoryWhenAsked() throws Exception {
		NewEntryActivity add = openAddScreen();

		// Three refusals in turn: a non-empty data folder, an empty target and a missing target,
		// each with its reason.
		save(add, dir("full", "x").getPath(), dir("target1", "y").getPath(), true);
		assertEquals(add.getString(R.string.error_data_directory_not_empty), toast());
		save(add, dir("empty").getPath(), dir("target2").getPath(), true);
		assertEquals(add.getString(R.string.error_target_directory_empty), toast());
		save(add, dir("empty").getPath(), fRoot + "/absent", true);
		assertEquals(add.getString(R.string.error_target_directory_not_exist), toast());
		assertTrue(DirectoryBindDataStorage.getEntriesList().isEmpty());

		// The data folder does not exist, so saving asks whether to create it; confirming creates
		// it and moves z in.
		File data = new File(fRoot, "created");
		save(add, data.getPath(), dir("target3", "z").getPath(), true);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.question_create_data), shadowOf(question).getTitle().toString());
		confirm(question);
		waitFor(add::isFinishing);
		assertTrue(new File(data, "z").isFile());
	}

	@Test
	public void cancellingTheTransferUndoesTheCopy() throws Exception {
		File data = dir("data"), target = dir("target");
		// A sparse file large enough that the copy is still running when cancel is pressed.
		try (RandomAccessFile big = new RandomAccessFile(new File(target, "big"), "rw")) {
			// 16L << 30 is 16 GiB.
			big.setLength(16L << 30);
		}
		NewEntryActivity add = openAddScreen();

		save(add, data.getPath(), target.getPath(), true);
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pressing the progress dialog's positive button cancels the running copy.
		progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !progress.isShowing());

		// After cancelling, the data folder is empty again, the source file stays, the screen
		// stays open and no entry is stored.
		assertEquals(0, data.list().length);
		assertTrue(new File(target, "big").isFile());
		assertFalse(add.isFinishing());
		assertTrue(DirectoryBindDataStorage.getEntriesList().isEmpty());
	}

	@Test
	public void assistantTargetsTheChosenFolderAndNumbersATakenDataFolder() throws Exception {
		// data/bind/games already exists, so the assistant must pick a numbered data folder for
		// games.
		File targets = dir("targets"), defaultData = dir("data");
		dir("targets/games", "save");
		dir("data/bind/games");
		setPref("sEntryDataDefault", path(defaultData));
		setPref("sEntryTargetDefault", path(targets));
		setPref("sEntryAssistantPrefixDefault", "bind");
		NewEntryActivity add = openAddScreen();

		shadowOf(add).clickMenuItem(R.id.menu_assistant);
		DirectoryBindFileChooserActivity chooser = startNext(add, DirectoryBindFileChooserActivity.class);
		ListView lv = (ListView) chooser.findViewById(R.id.directorylist);
		// The chooser fills its list asynchronously; the adapter appears once loading is done.
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(chooser.getString(R.string.assistant_info_choosetransferfolder),
				((TextView) chooser.findViewById(R.id.info_text_fc)).getText().toString());
		// Position 0 is games, the only folder under targets; it holds just a file, so the list is
		// hidden once it opens.
		lv.performItemClick(null, 0, 0);
		waitFor(() -> shownPath(chooser).endsWith("games") && lv.getVisibility() == View.GONE);
		chooser.findViewById(R.id.button_fcselect).performClick();
		returnResult(chooser, add);

		// The target becomes the chosen folder, and because bind/games is taken the data path gets
		// suffix 0, giving bind/games0/, with transfer checked.
		assertEquals(path(targets) + "games/", field(add, R.id.targetDirectory).getText().toString());
		assertEquals(path(defaultData) + "bind/games0/", field(add, R.id.dataDirectory).getText().toString());
		assertTrue(((CheckBox) add.findViewById(R.id.check_transfer_data)).isChecked());
	}

	@Test
	public void chooserFallsBackToAFolderListsFoldersGoesUpCreatesOneAndFillsTheField() throws Exception {
		File base = dir("base", "file.txt");
		dir("base/beta");
		dir("base/Alpha");
		NewEntryActivity add = openAddScreen();
		// Neither missing nor missing/deeper exists, so the chooser opens at base, the deepest
		// existing folder.
		field(add, R.id.dataDirectory).setText(base + "/missing/deeper");

		field(add, R.id.dataDirectory).performLongClick();
		DirectoryBindFileChooserActivity chooser = startNext(add, DirectoryBindFileChooserActivity.class);
		waitFor(() -> ((ListView) chooser.findViewById(R.id.directorylist)).getAdapter() != null);
		assertEquals(base.getPath(), shownPath(chooser));
		// Only folders are listed, not file.txt, with Alpha before beta.
		assertEquals("Alpha beta", listing(chooser));

		// Creating a folder named made opens it; being empty, it shows the empty label and a count
		// of 0.
		chooser.findViewById(R.id.button_fcnew).performClick();
		AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(newFolder).getView()).setText("made");
		confirm(newFolder);
		waitFor(() -> chooser.findViewById(R.id.directoryempty).getVisibility() == View.VISIBLE);
		assertEquals(base + "/made", shownPath(chooser));
		assertEquals(chooser.getString(R.string.label_directory_empty) + "\n0 " + chooser.getString(R.string.label_directory_empty_fc),
				((TextView) chooser.findViewById(R.id.directoryempty)).getText().toString());

		// Select while the folder still loads, then the 300 ms timer fires first: no dialog on the finished chooser.
		chooser.findViewById(R.id.button_fcgoup).performClick();
		Dialog before = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.button_fcselect).performClick();
		// The private handlerDialog is read by reflection and sent a message at the front of the
		// queue, so it runs before the folder load finishes.
		Field handlerDialog = DirectoryBindFileChooserActivity.class.getDeclaredField("handlerDialog");
		handlerDialog.setAccessible(true);
		((Handler) handlerDialog.get(chooser)).sendMessageAtFrontOfQueue(Message.obtain());
		shadowOf(Looper.getMainLooper()).idle();
		// No new dialog appeared, because the latest dialog is still the one recorded before
		// selecting.
		assertSame(before, ShadowDialog.getLatestDialog());
		// Going up from made lists base again, now including made.
		waitFor(() -> listing(chooser).equals("Alpha beta made"));
		returnResult(chooser, add);
		// The field receives base, the folder shown when select was pressed.
		assertEquals(path(base), field(add, R.id.dataDirectory).getText().toString());
	}

	/**
	 * Long-clicking a row opens the editor for that entry, and its delete button asks for
	 * confirmation with a title ending in "?". iOption 0 ticks no box; any other value is the id
	 * of a checkbox in that dialog to tick before confirming.
	 */
	private void delete(int iPos, int iOption) throws Exception {
		row(main, iPos).findViewById(R.id.linearLayout1).performLongClick();
		NewEntryActivity edit = startNext(main, NewEntryActivity.class);
		edit.findViewById(R.id.delete_entry_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.question_entrydeleteconfirm) + "?", shadowOf(dialog).getTitle().toString());
		if (iOption != 0)
			((CheckBox) dialog.findViewById(iOption)).setChecked(true);
		confirm(dialog);
		waitFor(edit::isFinishing);
		returnResult(edit, main);
	}

	@Test
	public void deleteRemovesTheEntryAndMovesBackOrDeletesItsData() throws Exception {
		// Rows are deleted from the last index down, so the positions of the rows still to delete
		// do not shift.
		File data1 = dir("data1", "a"), target1 = dir("target1"), data2 = dir("data2", "b"), target2 = dir("target2");
		File data3 = dir("data3", "c"), target3 = dir("target3");
		writeEntries(entry(data1, target1, 1), entry(data2, target2, 1), entry(data3, target3, 1));
		mainController = startMain();
		main = mainController.get();

		// Delete-all removes the data folder and leaves the target empty.
		delete(2, R.id.checkbox_delete_all);
		assertFalse(data3.exists());
		assertEquals(0, target3.list().length);

		// Transfer-back moves b into the target and removes the data folder.
		delete(1, R.id.checkbox_transfer_data_back);
		assertFalse(data2.exists());
		assertTrue(new File(target2, "b").isFile());

		// With no option ticked, the data stays in place, the list ends empty and the saved
		// entries file is empty after pause.
		delete(0, 0);
		assertTrue(new File(data1, "a").isFile());
		assertEquals(0, ((ListView) main.findViewById(R.id.main_mountbindlist)).getAdapter().getCount());
		mainController.pause();
		assertEquals("", readEntries());
	}
}
