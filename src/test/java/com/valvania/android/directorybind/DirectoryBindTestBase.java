package com.valvania.android.directorybind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each test on its own folder below /mnt/sdcard, and unmounts and removes what it left there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DirectoryBindTestBase {
	protected Context context;
	protected File fRoot;
	private List<Process> holders = new ArrayList<Process>();

	@Before
	public void setUpStorage() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The app keeps its list and switches in statics, which outlive one test.
		DirectoryBindDataStorage.getEntriesList().clear();
		DirectoryBindDataStorage.bDatabaseLoaded = false;
		Debugger.logEnable(false);
		fRoot = new File("/mnt/sdcard/dbtest-" + System.nanoTime());
		assertTrue(fRoot.mkdirs());
	}

	@After
	public void tearDownStorage() throws Exception {
		for (Process holder : holders)
			holder.destroyForcibly().waitFor();
		String sRoot = fRoot.getCanonicalPath();
		for (String sMount : mountPoints())
			if (sMount.startsWith(sRoot))
				new ProcessBuilder("umount", "-l", sMount).start().waitFor();
		Files.walk(fRoot.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	protected static List<String> mountPoints() throws Exception {
		List<String> mounts = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"))) {
			String sLine;
			while ((sLine = br.readLine()) != null)
				mounts.add(sLine.split(" ")[1]);
		}
		return mounts;
	}

	protected static boolean isMounted(File dir) throws Exception {
		return mountPoints().contains(dir.getCanonicalPath());
	}

	/** A folder below the test root, holding the named files. */
	protected File dir(String sName, String... files) throws Exception {
		File dir = new File(fRoot, sName);
		dir.mkdirs();
		for (String sFile : files)
			Files.write(new File(dir, sFile).toPath(), sFile.getBytes());
		return dir;
	}

	protected static String path(File dir) {
		return dir.getPath() + File.separator;
	}

	/** One line of mount_bind.csv. */
	protected static String entry(File data, File target, int iEnabled) {
		return path(data) + ";" + path(target) + ";" + iEnabled;
	}

	protected void writeEntries(String... lines) throws Exception {
		try (FileOutputStream fos = context.openFileOutput("mount_bind.csv", Context.MODE_PRIVATE)) {
			for (String sLine : lines)
				fos.write((sLine + "\n").getBytes());
		}
	}

	protected String readEntries() throws Exception {
		return new String(Files.readAllBytes(new File(context.getFilesDir(), "mount_bind.csv").toPath()));
	}

	protected void bind(File data, File target) throws Exception {
		assertTrue(new ProcessBuilder("mount", "-o", "bind", data.getPath(), target.getPath()).start().waitFor() == 0);
	}

	/** A process holding the file open until the test ends. */
	protected Process holdOpen(File file) throws Exception {
		Process holder = new ProcessBuilder("tail", "-f", file.getPath()).start();
		holders.add(holder);
		Thread.sleep(300);
		return holder;
	}

	protected void setPref(String sKey, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value instanceof Boolean)
			editor.putBoolean(sKey, (Boolean) value);
		else
			editor.putString(sKey, value.toString());
		editor.commit();
	}

	/** Runs the main looper until the condition holds, letting the app's threads work meanwhile. */
	protected static void waitFor(BooleanSupplier condition) throws Exception {
		long lEnd = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			Thread.sleep(50);
		}
	}

	/** The main screen, once its in-use check has finished. */
	protected ActivityController<DirectoryBindActivity> startMain() throws Exception {
		ActivityController<DirectoryBindActivity> controller = Robolectric.buildActivity(DirectoryBindActivity.class).setup();
		DirectoryBindActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.info_bar).getVisibility() == View.GONE);
		return controller;
	}

	protected static View row(Activity activity, int iPos) {
		ListView lv = (ListView) activity.findViewById(R.id.main_mountbindlist);
		return lv.getAdapter().getView(iPos, null, lv);
	}

	protected static int indicatorColor(View row) {
		return ((ColorDrawable) row.findViewById(R.id.image_indicator).getBackground()).getColor();
	}

	protected int color(int iResId) {
		return context.getResources().getColor(iResId);
	}

	/** Starts the activity that the given one asked for, with the intent it gave. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> cActivity) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName().equals(cActivity.getName()));
		return Robolectric.buildActivity(cActivity, intent).setup().get();
	}

	/** Presses the dialog's positive button; its handler runs on the main looper. */
	protected static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service with the intent that the app last started it with. */
	protected static DirectoryBindService runService(Intent intent) {
		ServiceController<DirectoryBindService> controller = Robolectric.buildService(DirectoryBindService.class, intent).create();
		controller.startCommand(0, 1);
		return controller.get();
	}

	/** Hands the finished activity's result back to the one that started it. */
	protected static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}
}
