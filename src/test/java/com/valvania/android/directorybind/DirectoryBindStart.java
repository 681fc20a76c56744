package com.valvania.android.directorybind;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the main screen as the launcher does, on Robolectric, and prints what it
 * shows. Run with: mvn -q test -Dtest=DirectoryBindStart
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryBindStart {
	@Test
	public void start() throws Exception {
		DirectoryBindActivity activity = Robolectric.buildActivity(DirectoryBindActivity.class).create().start().resume().get();
		// The in-use check runs in a thread of its own and hides the info bar when it is done.
		while (activity.findViewById(R.id.info_bar).getVisibility() != View.GONE) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		System.out.println(((TextView) activity.findViewById(R.id.textview_root_status)).getText());
		ListView lv = (ListView) activity.findViewById(R.id.main_mountbindlist);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			System.out.println(((TextView) row.findViewById(R.id.textview_source_path)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.textview_target_path)).getText());
		}
	}
}
