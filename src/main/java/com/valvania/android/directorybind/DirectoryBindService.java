/*
 * Runs one bind or unbind action each time the service is started, chosen by an integer operation
 * code in the start intent's extras. Each start rereads the shared preferences, loads the storage
 * database and mount states if the storage flag says they are not loaded yet, then hands the work
 * to DirectoryBindMounter. Outcomes are reported with toasts and, for a failed unbind on USB
 * connect, a notification. The database is saved when the service is destroyed.
 */
package com.valvania.android.directorybind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

public class DirectoryBindService extends Service 
{ 
	  /**
	   * Operation codes read from the "OPERATION" extra; OP_UNKNOWN is also what a start with a
	   * missing extra or null intent ends up with, and it does nothing.
	   */
	  public static final int OP_UNKNOWN = 0;
	  public static final int OP_ACTBIND = 1;
	  public static final int OP_ACTUNBIND = 2;
	  public static final int OP_ONBOOT = 3;
	  public static final int OP_ONUSBCON = 4;
	  public static final int OP_ONUSBDISCON = 5;
	  public static final int OP_ONSYSTEMDOWN = 6;
	  
	  /**
	   * Every notification uses this one id, so a later unbind-failure notification replaces the
	   * earlier one.
	   */
	  public static final int ALERT_NOTIFICATION_ID = 1;
	  
	  private static final String LOGTAG = "DirectoryBind";
	  
	  /**
	   * Points at this service; used for toasts, notifications, resources and the storage and
	   * mounter calls.
	   */
	  Context context = this;
	  
	  private final IBinder mBinder = new LocalBinder();
	 
	  /**
	   * Lets a client bound in the same process get this service object straight from onBind.
	   */
	  public class LocalBinder extends Binder {
	    DirectoryBindService getService() {
	      return DirectoryBindService.this;
	    }
	  }
	  
	  @Override
	  public IBinder onBind(Intent intent) 
	  {
	    return mBinder;
	  }
	  
	  @Override
	  public void onCreate() {
	      Debugger.logInfo(LOGTAG, "Service spawned (onCreate).");
	  }
	  
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
	      Debugger.logInfo(LOGTAG, "Service called (onStartCommand).");
	      
	      int iOperation = OP_UNKNOWN;
	      
	      // Read on every start, so preference changes apply on the next operation without
	      // restarting the service.
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	      
	      boolean bBindOnBoot = prefs.getBoolean("bBindOnBoot", false);
	      boolean bHandleUsb = prefs.getBoolean("bHandleUSBConnect", true);
	      boolean bAlertOnUnbindFail = prefs.getBoolean("bAlertOnUnbindFail", true);
	      boolean bBypassPathVerification = prefs.getBoolean("bBypassPathVerification", false);
	      boolean bEnableLogging = prefs.getBoolean("bEnableLogging", false);
	      boolean bPersistentService = prefs.getBoolean("bPersistentService", true);
	      
	      String sMountTryAttempts = prefs.getString("iMountTryAttempts", "60");
	      // The attempt count is stored as a string; a non-numeric stored value makes parseInt
	      // throw before any operation runs.
	      int mount_try_attempts = Integer.parseInt(sMountTryAttempts);
	      
	      // A null intent or missing extras throws here and is caught, leaving OP_UNKNOWN; a
	      // bundle without the key gives getInt's default of 0, which is also OP_UNKNOWN.
	      try {iOperation = intent.getExtras().getInt("OPERATION");} catch (Exception e) { Debugger.logWarn(LOGTAG, "Service operation unknown - intent is null!");}
	      
	      if (!DirectoryBindDataStorage.bDatabaseLoaded)
	      {
	    	  DirectoryBindDataStorage.loadDatabase(context);
	    	  DirectoryBindMounter.readAllStates(bBypassPathVerification);
	      }
	      
	      // Applied after the load, so the load itself runs under whatever logging state was set
	      // before.
	      Debugger.logEnable(bEnableLogging);
	      
	      switch(iOperation)
	      {
	      	case OP_UNKNOWN:
		      break;
	      case OP_ACTBIND:
	    	  Debugger.logInfo(LOGTAG, "Service operation: ACTBIND.");
	    	  
	    	  if (!DirectoryBindMounter.bindAll(context, bBypassPathVerification, mount_try_attempts))
	    	  {
	    		  Toast.makeText(context, R.string.info_text_makeautobind_noroot, Toast.LENGTH_SHORT).show();
	    	  }
		      break;
	      case OP_ACTUNBIND:
	    	  Debugger.logInfo(LOGTAG, "Service operation: ACTUNBIND.");
	    	  
	    	  if (!DirectoryBindMounter.unbindAll(context, bBypassPathVerification))
	    	  {
	    		  displayAlertMessage(R.string.info_umount_error);
	    	  }
		      break;
	      case OP_ONBOOT:
	    	  Debugger.logInfo(LOGTAG, "Service operation: ONBOOT.");
	    	  
	    	  if (bBindOnBoot)
	    	  {
	    		  Debugger.logInfo(LOGTAG, "Performing bind-on-boot.");
	    		  // Example: with bind-on-boot off, an ONBOOT start only logs and returns.
	    		  if (DirectoryBindMounter.bindAll(context, bBypassPathVerification, mount_try_attempts))
		    	  {
		    		  Toast.makeText(context, R.string.info_text_makeautobind, Toast.LENGTH_SHORT).show();
		    	  }
		    	  else
		    	  {
		    		  Toast.makeText(context, R.string.info_text_makeautobind_noroot, Toast.LENGTH_SHORT).show();
		    	  }
	    	  }
		      break;
	      case OP_ONUSBCON:
	    	  Debugger.logInfo(LOGTAG, "Service operation: ONUSBCON.");

	    	  if (bHandleUsb)
	    	  {
	    		  Debugger.logInfo(LOGTAG, "Performing unbind-on-usb-con.");
	    		  // On USB connect all binds are undone; if unbindAll returns false the
	    		  // notification depends on the preference, but the centered toast is always
	    		  // shown.
	    		  if (!DirectoryBindMounter.unbindAll(context, bBypassPathVerification))
		    	  {
		    		  if (bAlertOnUnbindFail)
		    		  {
				    	  showNotification(context.getResources().getString(R.string.info_umount_error_notification_ticker),
				                   context.getResources().getString(R.string.info_umount_error_notification_title),
				                   context.getResources().getString(R.string.info_umount_error_notification_text),
				                   DirectoryBindActivity.class);
		    		  }
		    		  displayAlertMessage(R.string.info_umount_error);
		    	  }
	    	  }
		      break;
	      case OP_ONUSBDISCON:
	    	  Debugger.logInfo(LOGTAG, "Service operation: ONUSBDISCON.");
	    	  
	    	  if (bHandleUsb)
	    	  {
	    		  Debugger.logInfo(LOGTAG, "Performing bind-on-usb-discon.");
				  // The toast comes before bindAll and appears whatever bindAll returns.
				  Toast.makeText(context, R.string.info_text_makeautobind, Toast.LENGTH_SHORT).show();
		    	  DirectoryBindMounter.bindAll(context, bBypassPathVerification, mount_try_attempts);
	    	  }
	    	  
		      break;
	      case OP_ONSYSTEMDOWN:
	    	  Debugger.logInfo(LOGTAG, "Service operation: ONSYSTEMDOWN.");
	    	  
	    	  // The unbind result is ignored here; nothing is shown at shutdown.
	    	  DirectoryBindMounter.unbindAll(context, bBypassPathVerification);
		      break;
	      default:
		      break;
	      }
	      
	      // With START_STICKY the system may restart the service with a null intent, which lands
	      // in the OP_UNKNOWN case.
	      return ((bPersistentService) ? Service.START_STICKY : Service.START_NOT_STICKY);
	  }
	  
	  @Override
	  public void onDestroy()
	  {
		// Saving only when loaded keeps a service that never loaded the database from writing it.
		if (DirectoryBindDataStorage.bDatabaseLoaded) 
		{ DirectoryBindDataStorage.saveDatabase(context); }
		
	    Debugger.logInfo(LOGTAG, "Service terminated (onDestroy).");

	    super.onDestroy();
	  }
	  
	  /**
	   * Builds a vibrating notification whose tap opens cActivity, then posts it under
	   * ALERT_NOTIFICATION_ID.
	   */
	  private void showNotification(String sTicker, String sTitle, String sText, Class<?> cActivity) 
	  {
		    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		    int icon = R.drawable.ramdriver;
		    long when = System.currentTimeMillis();

		    Notification notification = new Notification(icon, sTicker, when);

		    Intent notificationIntent = new Intent(context, cActivity);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		    notification.setLatestEventInfo(context, sTitle, sText, contentIntent);

		    // Vibrate when the notification is shown
		    notification.defaults |= Notification.DEFAULT_VIBRATE;

		    mNotificationManager.notify(ALERT_NOTIFICATION_ID, notification);
	  }
	  
	  /**
	   * Shows a long toast centered on the screen, used for unbind errors so they stand out more
	   * than the short toasts.
	   */
	  public void displayAlertMessage(int resource)
	  {
		  Toast alertToast = Toast.makeText(context, resource, Toast.LENGTH_LONG);
		  alertToast.setGravity(Gravity.CENTER, 0, 0);
		  alertToast.show();
	  }
}
