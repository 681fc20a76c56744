/*
 * Maps four system broadcasts (boot completed, USB mass storage connected, USB mass storage
 * disconnected and shutdown) to DirectoryBindService operation codes. It then starts the service
 * with the chosen code in the "OPERATION" extra.
 */
package com.valvania.android.directorybind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts DirectoryBindService with the operation for boot, USB storage and shutdown events.
 */
public class DirectoryBindReceiver extends BroadcastReceiver {
	private static final String LOGTAG = "DirectoryBind";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String sAction = intent.getAction();
		// Any other action keeps OP_UNKNOWN and still starts the service, with that code.
		int iOperation = DirectoryBindService.OP_UNKNOWN;
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(sAction))
			iOperation = DirectoryBindService.OP_ONBOOT;
		else if (Intent.ACTION_UMS_CONNECTED.equals(sAction))
			iOperation = DirectoryBindService.OP_ONUSBCON;
		else if (Intent.ACTION_UMS_DISCONNECTED.equals(sAction))
			iOperation = DirectoryBindService.OP_ONUSBDISCON;
		else if (Intent.ACTION_SHUTDOWN.equals(sAction))
			iOperation = DirectoryBindService.OP_ONSYSTEMDOWN;
		
		// Logged before the start, so even an unknown action leaves a trace in the log.
		Debugger.logInfo(LOGTAG, "System event " + sAction + ", starting service.");
		
		Intent serviceIntent = new Intent(context, DirectoryBindService.class);
		serviceIntent.putExtra("OPERATION", iOperation);
		context.startService(serviceIntent);
	}
}
