/*
 * Lets the user browse directories only, starting from a path supplied in the launching intent,
 * and returns the chosen directory together with the caller id. Each navigation step updates the
 * static current path and starts a LoaderThread that lists subdirectories off the main thread. The
 * thread then messages handlerLoader, which fills the list on the main thread. showProgressDialog
 * arms a Timer whose task posts to handlerDialog, so a progress dialog appears only if listing
 * outlasts the delay. handlerLoader cancels that timer and dismisses any dialog.
 */
package com.valvania.android.directorybind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DirectoryBindFileChooserActivity extends Activity {
	/**
	 * Static, so the last browsed path and the caller id carry over to the next launch of the
	 * chooser.
	 */
	private static String sCurDirPath = File.separator;
	private static int iCaller = 0;
	private static final String LOGTAG = "DirectoryBind";
	/**
	 * Written by LoaderThread and read by fillList only after the loader message arrives.
	 */
	String[] sCurDirListing;
	Context context = this;
	ProgressDialog pd = null;
	private Timer pdTimer = null;
	/**
	 * True from scheduling until either the listing finishes or the dialog is shown. handlerDialog
	 * checks it to decide whether to show anything.
	 */
	private boolean bShowProgressForSure = false;
	private static final int LOADER_SHOW_DELAY_MS = 300;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Debugger.logInfo(LOGTAG, "Directory browser spawned.");
		
		setContentView(R.layout.filechooser);
		
		Intent intent = getIntent();
    	
    	Bundle extras = intent.getExtras();
    	
    	// With no extras, or a missing sPath (new File(null) throws), the exception is swallowed.
    	// The previous static path and caller are then kept, and iCaller is not read.
    	try {
    		setCurPath(extras.getString("sPath"));
    		iCaller = extras.getInt("iCaller");
    	} catch (Exception e) {
    		
    	}
    	
    	try {
    		// A missing sInfoText yields null, and missing extras throw; both cases hide the info
    		// text.
    		setInfoText(extras.getString("sInfoText"));
    	} catch (Exception e) {
    		setInfoText(null);
    	}
	
		ListView lv = (ListView) findViewById(R.id.directorylist);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        showProgressDialog();
	        
	        String sFileName = (String) parent.getItemAtPosition(position);
	        
	    	// setCurPath falls back to the nearest existing ancestor if the tapped entry has
	    	// vanished since it was listed.
	    	setCurPath(sCurDirPath + File.separator + sFileName);
	    	
	    	LoaderThread loaderThread = new LoaderThread();
			loaderThread.start();
	      }
	    });
		
		Button buttonGoUp = (Button) findViewById(R.id.button_fcgoup);
		buttonGoUp.setOnClickListener(new View.OnClickListener() {
			@Override
	         public void onClick(View v) {
				// The path text is updated at once, before the listing for the parent directory
				// arrives.
				goUpperPath();
				
				showProgressDialog();
				
		    	LoaderThread loaderThread = new LoaderThread();
				loaderThread.start();
	        }
		});
	         
		Button buttonSelect = (Button) findViewById(R.id.button_fcselect);
		buttonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
	         public void onClick(View v) {
				Intent intent = new Intent();
				// The result carries the current directory, not a tapped item, along with the
				// caller id that came in.
				intent.putExtra("sPath", sCurDirPath);
				intent.putExtra("iCaller", iCaller);
				setResult(RESULT_OK, intent);
		        finish();
	        }
		});
		
		Button buttonNew = (Button) findViewById(R.id.button_fcnew);
		buttonNew.setOnClickListener(new View.OnClickListener() {
			@Override
	         public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(true);

				final EditText editFileName = new EditText(context);
				builder.setView(editFileName);
				
				builder.setTitle(R.string.label_newdir_alert);

				builder.setInverseBackgroundForced(false);

				builder.setPositiveButton(R.string.label_string_create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File targetFile = new File(sCurDirPath + File.separator + editFileName.getText().toString());
						
						// mkdirs also returns false when the directory already exists, so the
						// toast appears in that case too. A name such as "a/b" creates both
						// levels.
						if (!targetFile.mkdirs())
							Toast.makeText(context, R.string.error_cannot_create_dir, Toast.LENGTH_LONG).show();
						
						// If creation failed, setCurPath falls back to the nearest existing
						// ancestor.
						setCurPath(targetFile.getPath());
						
						// No progress dialog is scheduled here, so this listing never shows one.
						LoaderThread loaderThread = new LoaderThread();
						loaderThread.start();
						
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.label_string_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
	        }
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Debugger.logInfo(LOGTAG, "Directory browser resumed.");
		
		// onResume also follows onCreate, so the first listing always comes from here.
		showProgressDialog();
		
    	LoaderThread loaderThread = new LoaderThread();
		loaderThread.start();
	}
	
	@Override
	public void onPause() {
		Debugger.logInfo(LOGTAG, "Directory browser paused.");
		super.onPause();
	}
	
	
	/**
	 * Walks up to the nearest path that is an existing directory; "/sdcard/missing/x" becomes
	 * "/sdcard" if that exists. A path with no such ancestor, such as the relative "foo", falls
	 * back to the root separator.
	 */
	public void setCurPath(String sPath) {
		File rootDir = new File(sPath);
		
		while (!rootDir.isDirectory()) {
			rootDir = rootDir.getParentFile();
			
			if (rootDir == null)
				break;
		}
		
		if (rootDir != null)
			sCurDirPath = rootDir.getPath();
		else
			sCurDirPath = File.separator;
	}
	
	private void setInfoText(String sInfoText) {
		TextView tvInfoText = (TextView) findViewById(R.id.info_text_fc);
		
		if (sInfoText == null) {
			tvInfoText.setVisibility(View.GONE);
		} else {
			tvInfoText.setText(sInfoText);
			tvInfoText.setVisibility(View.VISIBLE);
		}
	}
	
	public void goUpperPath() {
	    TextView pathText = (TextView) findViewById(R.id.path_text);
		
		// At the root the parent is null, so the path stays at the separator.
		File rootDir = new File(sCurDirPath).getParentFile();
		
		if (rootDir != null)
			sCurDirPath = rootDir.getPath();
		else
			sCurDirPath = File.separator;
	    
	    pathText.setText(sCurDirPath);
	}
	
	/**
	 * A null listing exists only before the first load finishes; in that case the views are left
	 * alone and only the path text is set.
	 */
	public void fillList() {
		ListView lv = (ListView) findViewById(R.id.directorylist);
		TextView tv = (TextView) findViewById(R.id.directoryempty);
		
		
		if (sCurDirListing != null) {
			if (sCurDirListing.length > 0) {
			    lv.setVisibility(View.VISIBLE);
			    tv.setVisibility(View.GONE);
				lv.setAdapter(new ArrayAdapter<String>(this, R.layout.fc_list_element, R.id.file_name, sCurDirListing));
			} else {
				lv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
				// When there are no subdirectories, the message counts every entry, files
				// included, so a folder holding only 5 files shows 5.
				int iFileCount = getCurCount(sCurDirPath);
				tv.setText(getResources().getString(R.string.label_directory_empty) + "\n" + iFileCount + " " + getResources().getString(R.string.label_directory_empty_fc));
			}
		}
		
	    TextView pathText = (TextView) findViewById(R.id.path_text);
		pathText.setText(sCurDirPath);
	}
	
	/**
	 * Never returns null. If list() returns null for an unreadable directory, the resulting
	 * exception is caught and the names collected so far, possibly none, are sorted and returned.
	 */
	private String[] getDirListing(String sPath) {
		File rootDir = new File(sPath);		
		List<String> retList = new ArrayList<String>();
		
		try {
			if (rootDir.isDirectory()) {
				String[] sListArr = rootDir.list();
				
				for (int i = 0; i < sListArr.length; i++) {
					File subDir = new File(rootDir.getPath() + File.separator + sListArr[i]);
					
					if (subDir.isDirectory())
						retList.add(subDir.getName());
				}
			}
		} catch (Exception e) {
			
		}
		
		Collections.sort(retList, new DirEntryComparator());
		
        String[] retStrings = new String[retList.size()];
        retList.toArray(retStrings);
		
		return retStrings;
	}
	
	private int getCurCount(String sPath) {
		File rootDir = new File(sPath);
		// Counts all entries, not only directories. A null from list() leads to an exception that
		// is caught, which leaves the count at 0.
		String[] sListArr = rootDir.list();
		int iRet = 0;

		try {
			iRet = sListArr.length;
		} catch (Exception e) {
			
		}
		
		return iRet;
	}
	
	public static class DirEntryComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
            // Ignores case, so "b", "A", "c" sort as "A", "b", "c".
            return lhs.toLowerCase().compareTo(rhs.toLowerCase());
		}
	}
	
	class LoaderThread extends Thread {
		@Override
		public void run() {
			Debugger.logInfo(LOGTAG, "Loader thread started.");
			// Reads the static path when the thread runs, so the most recent setCurPath wins.
			sCurDirListing = getDirListing(sCurDirPath);
			// handlerLoader was created on the main thread, so fillList and the dialog calls run
			// there.
			handlerLoader.sendEmptyMessage(0);
		}
	}
	

	private Handler handlerLoader = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so that a DialogTask message already queued behind this one shows
			// nothing.
			bShowProgressForSure = false;
			
			try {
				// The empty catch covers a timer that was never created.
				pdTimer.cancel();
			} catch (Exception e1) {
				
			}
			
			fillList();
			
			try {
				// pd is null if the dialog never appeared; the catch absorbs that.
				pd.dismiss();
			} catch (Exception e) {
			}
			
			Debugger.logInfo(LOGTAG, "Loader handler message.");
		}
	};
	
	private Handler handlerDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Debugger.logInfo(LOGTAG, "Dialog handler message.");
			
			// The dialog appears only if loading is still running after LOADER_SHOW_DELAY_MS (300
			// ms) and the chooser is not closing. Faster loads never flash a dialog.
			if (bShowProgressForSure && !isFinishing()) {
				pd = ProgressDialog.show(context, "", getResources().getString(R.string.info_loadingdirectorycontect), true);
				// The task has already fired; cancelling ends the timer thread, and clearing the
				// flag stops any second dialog.
				pdTimer.cancel();
				bShowProgressForSure = false;
			}
		}
	};
	
	private class DialogTask extends TimerTask {
        @Override
        public void run() {
        	// Runs on the Timer thread, so it only posts a message; the dialog itself is created
        	// on the main thread.
        	handlerDialog.sendEmptyMessage(0);
        }
    }
	
	private void showProgressDialog() {
		Debugger.logInfo(LOGTAG, "Scheduling delayed ProgressDialog.");
		
		bShowProgressForSure = true;
		
		// A load still pending has its timer replaced, so that one is cancelled first.
		if (pdTimer != null)
			pdTimer.cancel();
		pdTimer = new Timer();
		
		DialogTask dialogTask = new DialogTask();
		// A listing done in 100 ms cancels this before it fires, so no dialog appears. A listing
		// of 800 ms shows the dialog at about 300 ms and dismisses it at 800 ms.
		pdTimer.schedule(dialogTask, LOADER_SHOW_DELAY_MS);
	}
}
