/*
 * Keeps a shared, in-memory static list of mount/bind entries and stores it as semicolon-separated
 * lines in the app's private file mount_bind.csv. loadDatabase opens that file and passes the
 * stream to loadStreamCSV, which rebuilds the list. The add, edit, delete and get methods work on
 * the list by index, and saveDatabase rewrites the whole file from it. backupDatabase writes the
 * same line format to any path. restoreDatabase parses such a file into a fresh list, creates each
 * target directory, swaps the list in and saves it.
 */
package com.valvania.android.directorybind;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Houses mount/bind database routines
 */

public class DirectoryBindDataStorage {
	public static final String LOGTAG = "DirectoryBind";
	/**
	 * getEntriesList hands out this same object, so callers change it directly; restoreDatabase
	 * replaces the reference, which leaves any earlier reference pointing at the old list.
	 */
	static List<MountBindEntry> mountBindList = new ArrayList<MountBindEntry>();
	private static String csvFileName = "mount_bind.csv";
	public static boolean bDatabaseLoaded = false;
	
	// Status and state values
	public static final int STATUS_DISABLED = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_FAIL = 2;
	public static final int STATUS_TRY = 3;
	
	public static final int STATE_ENABLED = 1;
	public static final int STATE_DISABLED = 0;
	
	/**
	 * Only the directory pair and the enabled flag are saved. Any int other than STATE_ENABLED
	 * counts as disabled, so a stored "2" loads as disabled.
	 */
	public static class MountBindEntry {
		String sDataDirectory;
		String sTargetDirectory;
		boolean bEnabled;
		
		// Those fields are not saved in DB
		int iStatus = STATUS_DISABLED;
		boolean bInUse = false;
		/**
		 * Marked volatile so that a write made on one thread is seen by readers on other threads
		 * without locking.
		 */
		volatile boolean bMountInProgress = false;
		
		public MountBindEntry(String new_sDataDirectory, String new_sTargetDirectory, int new_bEnabled) {
			sDataDirectory = new_sDataDirectory;
			sTargetDirectory = new_sTargetDirectory;
			bEnabled = (new_bEnabled == STATE_ENABLED);
		}
		
		public void setStatus(int status) {
			iStatus = status;
		}
		
		public void setEnabled(boolean state) {
			bEnabled = state;
		}
		
		public void setInUse(boolean inuse) {
			bInUse = inuse;
		}
		
		public void setMountInProgress(boolean mountinprogress) {
			bMountInProgress = mountinprogress;
		}
	}
	
	/**
	 * Clears the shared list before parsing, so the stream fully replaces what was loaded earlier.
	 * Returns false on a null stream or on any parse or read error.
	 */
	private static boolean loadStreamCSV(InputStream is, Context context) {
		if (is != null) {
			mountBindList.clear();
			try {
				BufferedReader br;		
				InputStreamReader isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				String csvLine;

				while ((csvLine = br.readLine()) != null) {
					String[] csvArr = csvLine.split(";", 0);
					
					// Splitting with limit 0 drops trailing empty fields. "/a;/b;1;" therefore
					// gives 3 fields and is kept, while "/a;/b" is skipped without comment. A
					// fourth field is accepted but ignored.
					if ((csvArr.length == 3) || (csvArr.length == 4)) {
						mountBindList.add(new MountBindEntry(csvArr[0], csvArr[1], Integer.parseInt(csvArr[2])));
					}
				}
				
				// Closing the reader also closes the wrapped input stream.
				isr.close();
			} catch (Exception e) {
				Debugger.logError(LOGTAG, "Database load error.");
				try { is.close(); } catch (Exception e1) {}
				// A bad line such as "/a;/b;x" makes parseInt throw, and the entries read before
				// it are dropped too, so the list ends up empty rather than partial.
				mountBindList.clear();
				return false;
			}
			
			Debugger.logInfo(LOGTAG, "Database load success.");
			return true;
		} else {
			return false;
		}
	}
	
	public static void addEntry(MountBindEntry newEntry) {
		Debugger.logInfo(LOGTAG, "New entry added to List.");
		mountBindList.add(newEntry);
	}
	
	/**
	 * Inserts at location, which shifts the old entry to location+1, and then removes that old
	 * entry, so the net effect is a replacement. location must be within 0..size-1.
	 */
	public static void editEntry(MountBindEntry newEntry, int location) {
		Debugger.logInfo(LOGTAG, "Entry changed.");
		
		mountBindList.add(location, newEntry);
		mountBindList.remove(location+1);
	}
	
	public static void delEntry(int position) {
		Debugger.logInfo(LOGTAG, "Entry deleted from List.");
		mountBindList.remove(position);
	}
	
	public static MountBindEntry getEntry(int position) {
		return mountBindList.get(position);
	}
	
	public static void loadDatabase(Context context) {
		try {
			Debugger.logInfo(LOGTAG, "Loading database.");
			InputStream is = context.openFileInput(csvFileName);
			loadStreamCSV(is, context);
			// This flag is set after any parse attempt, including a failed one. It stays false
			// only when an existing file cannot be opened; no file yet is an empty database.
			bDatabaseLoaded = true;
		} catch (Exception e) {
			bDatabaseLoaded = !context.getFileStreamPath(csvFileName).exists();
		}
    }
	
	/**
	 * MODE_PRIVATE overwrites the file. Each entry becomes "data;target;1" or "data;target;0"
	 * followed by a newline, in list order, which is exactly what loadStreamCSV accepts. Errors
	 * are logged and shown as a toast and are never thrown.
	 */
	public static void saveDatabase(Context context) {
		BufferedOutputStream bos = null;
		try {
			Debugger.logInfo(LOGTAG, "Saving database.");
			bos = new BufferedOutputStream(context.openFileOutput(csvFileName, Context.MODE_PRIVATE));
			
			for (int i = 0; i < mountBindList.size(); i++) {
				MountBindEntry mountBindEntry = mountBindList.get(i);
				
				String sEnabled;
				
				if (mountBindEntry.bEnabled) {
					sEnabled = Integer.toString(STATE_ENABLED);
				} else {
					sEnabled = Integer.toString(STATE_DISABLED);
				}
				
				String csvLine = mountBindEntry.sDataDirectory + ";" + mountBindEntry.sTargetDirectory + ";" + sEnabled;
				bos.write(csvLine.getBytes());
				bos.write("\n".getBytes());
			}
			
			bos.flush();
			bos.close();
			Debugger.logInfo(LOGTAG, "Saving database success.");
		} catch (Exception e) {
			Debugger.logError(LOGTAG, "Database save error: " + e.getMessage());
			// bos is still null if the file could not be opened; the inner catch absorbs the
			// resulting exception.
			try { bos.close(); } catch (Exception e1) {}
			
			if (context != null)
				Toast.makeText(context, R.string.error_dbase_savefail, Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Writes the same three-field lines as saveDatabase, but to a caller-given path, so
	 * restoreDatabase can read the result back.
	 */
	public static void backupDatabase(Context context, String sOutputFilePath) {
		BufferedWriter bw = null;
		try {
			Debugger.logInfo(LOGTAG, "Backup database.");
			
			File extCsvFile = new File(sOutputFilePath);
			
			FileWriter fw = new FileWriter(extCsvFile);
			bw = new BufferedWriter(fw);
			
			for (int i = 0; i < mountBindList.size(); i++) {
				MountBindEntry mountBindEntry = mountBindList.get(i);
				
				String sEnabled;
				
				if (mountBindEntry.bEnabled) {
					sEnabled = Integer.toString(STATE_ENABLED);
				} else {
					sEnabled = Integer.toString(STATE_DISABLED);
				}
				
				String csvLine = mountBindEntry.sDataDirectory + ";" + mountBindEntry.sTargetDirectory + ";" + sEnabled;
				bw.write(csvLine);
				bw.write("\n");
			}
			
			bw.flush();
			bw.close();
			Debugger.logInfo(LOGTAG, "Backup database success.");

			if (context != null)
				Toast.makeText(context, R.string.error_dbase_backupsuccess, Toast.LENGTH_SHORT).show();
			
		} catch (Exception e) {
			Debugger.logError(LOGTAG, "Database backup error: " + e.getMessage());
			try { bw.close(); } catch (Exception e1) {}
			
			if (context != null)
				Toast.makeText(context, R.string.error_dbase_backupfail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Parses into a separate list, so any failure leaves the current list and the private file
	 * untouched. Unlike loadStreamCSV, only lines with exactly three fields are taken; "/x;/y;0"
	 * becomes a disabled entry.
	 */
	public static void restoreDatabase(Context context, String sOutputFilePath) {
		List<MountBindEntry> newMountBindList = new ArrayList<MountBindEntry>();
		FileReader fr = null;
		
		try {
			Debugger.logInfo(LOGTAG, "Restoring database.");
			
			File extCsvFile = new File(sOutputFilePath);
			
			fr = new FileReader(extCsvFile);
			BufferedReader br = new BufferedReader(fr);
			String csvLine;

			while ((csvLine = br.readLine()) != null) {
				String[] csvArr = csvLine.split(";", 0);
				
				if (csvArr.length == 3) {
					newMountBindList.add(new MountBindEntry(csvArr[0], csvArr[1], Integer.parseInt(csvArr[2])));
				}
			}
			
			fr.close();
			
			// The mkdirs result is not checked, so an entry whose target cannot be created is
			// still restored.
			for (int i = 0; i < newMountBindList.size(); i++) {
				new File(newMountBindList.get(i).sTargetDirectory).mkdirs();
			}
			
			mountBindList = newMountBindList;
			// saveDatabase catches its own errors, so a failed save shows its toast and the
			// restore-success toast still follows.
			saveDatabase(context);
			
			Debugger.logInfo(LOGTAG, "Restore from backup success.");

			if (context != null)
				Toast.makeText(context, R.string.error_dbase_restoresuccess, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Debugger.logError(LOGTAG, "Restore from backup error.");
			try { fr.close(); } catch (Exception e1) {}

			if (context != null)
				Toast.makeText(context, R.string.error_dbase_restorefail, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static List<MountBindEntry> getEntriesList() {
		return mountBindList;
	}
}
