package com.valvania.android.directorybind;

import android.content.Context;
import android.content.Intent;

import com.valvania.android.directorybind.DirectoryBindDataStorage.MountBindEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds and unbinds the entries through a root shell, and reads their state from the mount table.
 */
public class DirectoryBindMounter {
	private static final String LOGTAG = "DirectoryBind";
	
	// Without bypass, a path must lie below one of these.
	private static final String[] STORAGE_ROOTS = { "/mnt", "/storage", "/sdcard" };
	
	/**
	 * One process holding files at or below a target, as lsof names it.
	 */
	public static class LsofEntry {
		int iPid;
		String sLsofName;
		
		public LsofEntry(int new_iPid, String new_sLsofName) {
			iPid = new_iPid;
			sLsofName = new_sLsofName;
		}
	}
	
	/**
	 * Feeds the commands to su and collects what they print into sbOutput (may be null). True when
	 * the shell exits 0.
	 */
	private static boolean runAsRoot(String sCommands, StringBuilder sbOutput) {
		try {
			Process suProc = Runtime.getRuntime().exec("su");
			OutputStreamWriter osw = new OutputStreamWriter(suProc.getOutputStream());
			osw.write(sCommands + "\n");
			osw.close();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(suProc.getInputStream()));
			String sLine;
			while ((sLine = reader.readLine()) != null) {
				if (sbOutput != null)
					sbOutput.append(sLine).append("\n");
			}
			reader.close();
			
			return suProc.waitFor() == 0;
		} catch (Exception e) {
			Debugger.logError(LOGTAG, "Root shell failed (" + e.getMessage() + ")");
			return false;
		}
	}
	
	private static String quote(String sPath) {
		return "'" + sPath.replace("'", "'\\''") + "'";
	}
	
	public static boolean checkRootPrivileges() {
		return runAsRoot("exit 0", null);
	}
	
	/**
	 * iType 1 is a data directory, 2 a target. With bBypass every path passes.
	 */
	public static boolean verifyPath(String sPath, int iType, boolean bBypass) {
		if (bBypass)
			return true;
		
		try {
			Path path = Paths.get(sPath).normalize();
			for (String sRoot : STORAGE_ROOTS) {
				if (path.isAbsolute() && path.startsWith(sRoot) && path.getNameCount() > 1)
					return true;
			}
		} catch (Exception e) {
		}
		
		Debugger.logWarn(LOGTAG, "Path verification failed (type " + iType + "): " + sPath);
		return false;
	}
	
	// Root when asked for, and both paths verified.
	private static boolean checkEntry(MountBindEntry mountBindEntry, boolean bBypass, boolean bCheckRoot) {
		if (bCheckRoot && !checkRootPrivileges())
			return false;
		return verifyPath(mountBindEntry.sDataDirectory, 1, bBypass) && verifyPath(mountBindEntry.sTargetDirectory, 2, bBypass);
	}
	
	/**
	 * True when the directory is a mount point in /proc/mounts now.
	 */
	private static boolean isMounted(String sDirectory) {
		try {
			String sCanonical = new File(sDirectory).getCanonicalPath();
			BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
			String sLine;
			boolean bMounted = false;
			
			while ((sLine = br.readLine()) != null) {
				String[] sFields = sLine.split(" ");
				// Spaces in a mount point are written as \040.
				if (sFields.length > 1 && sFields[1].replace("\\040", " ").equals(sCanonical))
					bMounted = true;
			}
			
			br.close();
			return bMounted;
		} catch (Exception e) {
			Debugger.logError(LOGTAG, "Mount table read failed (" + e.getMessage() + ")");
			return false;
		}
	}
	
	public static void readAllStates(boolean bBypass) {
		List<MountBindEntry> mountBindList = DirectoryBindDataStorage.getEntriesList();
		for (int i = 0; i < mountBindList.size(); i++) {
			MountBindEntry mountBindEntry = mountBindList.get(i);
			if (isMounted(mountBindEntry.sTargetDirectory))
				mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_OK);
			else
				mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_DISABLED);
		}
	}
	
	public static boolean bindPath(int iPos, boolean bBypass, boolean bCheckRoot) {
		MountBindEntry mountBindEntry = DirectoryBindDataStorage.getEntry(iPos);
		if (!checkEntry(mountBindEntry, bBypass, bCheckRoot))
			return false;
		
		Debugger.logInfo(LOGTAG, "Binding " + mountBindEntry.sDataDirectory + " to " + mountBindEntry.sTargetDirectory);
		runAsRoot("mount -o bind " + quote(mountBindEntry.sDataDirectory) + " " + quote(mountBindEntry.sTargetDirectory), null);
		return isMounted(mountBindEntry.sTargetDirectory);
	}
	
	public static boolean unbindPath(int iPos, boolean bBypass, boolean bCheckRoot) {
		MountBindEntry mountBindEntry = DirectoryBindDataStorage.getEntry(iPos);
		if (!checkEntry(mountBindEntry, bBypass, bCheckRoot))
			return false;
		
		Debugger.logInfo(LOGTAG, "Unbinding " + mountBindEntry.sTargetDirectory);
		runAsRoot("umount " + quote(mountBindEntry.sTargetDirectory), null);
		return !isMounted(mountBindEntry.sTargetDirectory);
	}
	
	/**
	 * The processes holding files at or below the entry's target; null when there are none.
	 */
	public static List<LsofEntry> lsofEntry(int iPos, boolean bBypass, boolean bCheckRoot) {
		MountBindEntry mountBindEntry = DirectoryBindDataStorage.getEntry(iPos);
		if (!checkEntry(mountBindEntry, bBypass, bCheckRoot))
			return null;
		
		// Field output: a "p<pid>" line, then a "c<command>" line for each process.
		StringBuilder sbOutput = new StringBuilder();
		runAsRoot("lsof -F pc +D " + quote(mountBindEntry.sTargetDirectory) + " 2>/dev/null", sbOutput);
		
		List<LsofEntry> useList = new ArrayList<LsofEntry>();
		int iPid = 0;
		for (String sLine : sbOutput.toString().split("\n")) {
			if (sLine.startsWith("p"))
				iPid = Integer.parseInt(sLine.substring(1));
			else if (sLine.startsWith("c"))
				useList.add(new LsofEntry(iPid, sLine.substring(1)));
		}
		
		return useList.isEmpty() ? null : useList;
	}
	
	private static void sendStatusUpdate(Context context) {
		context.sendBroadcast(new Intent("message_status_update"));
	}
	
	/**
	 * Binds every enabled, not bound entry in a thread of its own. A missing data directory is
	 * waited for once a second, up to iTryAttempts times, while bMountInProgress stays set.
	 */
	public static boolean bindAll(final Context context, final boolean bBypass, final int iTryAttempts) {
		if (!checkRootPrivileges()) {
			Debugger.logWarn(LOGTAG, "Bind all: no root privileges.");
			return false;
		}
		
		new Thread() {
			public void run() {
				List<MountBindEntry> mountBindList = DirectoryBindDataStorage.getEntriesList();
				for (int i = 0; i < mountBindList.size(); i++) {
					MountBindEntry mountBindEntry = mountBindList.get(i);
					if (!mountBindEntry.bEnabled || mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_OK)
						continue;
					
					File dataDir = new File(mountBindEntry.sDataDirectory);
					if (!dataDir.isDirectory()) {
						Debugger.logInfo(LOGTAG, "Waiting for " + mountBindEntry.sDataDirectory);
						mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_TRY);
						mountBindEntry.setMountInProgress(true);
						sendStatusUpdate(context);
						
						for (int iTry = 0; iTry < iTryAttempts && mountBindEntry.bMountInProgress && !dataDir.isDirectory(); iTry++) {
							try { Thread.sleep(1000); } catch (InterruptedException e) {}
						}
						mountBindEntry.setMountInProgress(false);
					}
					
					if (bindPath(i, bBypass, false))
						mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_OK);
					else
						mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_FAIL);
					sendStatusUpdate(context);
				}
			}
		}.start();
		
		return true;
	}
	
	/**
	 * Unbinds every bound entry; false without root or when one stays bound.
	 */
	public static boolean unbindAll(Context context, boolean bBypass) {
		if (!checkRootPrivileges()) {
			Debugger.logWarn(LOGTAG, "Unbind all: no root privileges.");
			return false;
		}
		
		boolean bAllUnbound = true;
		List<MountBindEntry> mountBindList = DirectoryBindDataStorage.getEntriesList();
		for (int i = 0; i < mountBindList.size(); i++) {
			MountBindEntry mountBindEntry = mountBindList.get(i);
			if (mountBindEntry.iStatus != DirectoryBindDataStorage.STATUS_OK)
				continue;
			
			if (unbindPath(i, bBypass, false))
				mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_DISABLED);
			else
				bAllUnbound = false;
		}
		
		sendStatusUpdate(context);
		return bAllUnbound;
	}
}
