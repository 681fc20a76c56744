/*
 * The main screen lists the directory bind entries held by DirectoryBindDataStorage and shows each
 * entry's bind status and whether its path is in use. It lets the user bind, unbind, enable, edit
 * and add entries. onResume loads the database once, then starts a background thread that asks
 * DirectoryBindMounter.lsofEntry about each entry's use; that thread posts to handlerFillList,
 * which rebuilds the list on the main thread. The adapter's row listeners pass the list position
 * straight to the mounter and change the shared entry objects, so adapter positions must match
 * storage indexes. onPause unregisters the broadcast receiver and saves the database when the list
 * changed or when alternate database management is on.
 */
package com.valvania.android.directorybind;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valvania.android.directorybind.DirectoryBindDataStorage.MountBindEntry;
import com.valvania.android.directorybind.DirectoryBindMounter.LsofEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirectoryBindActivity extends Activity {
	
	private static final String LOGTAG = "DirectoryBind";

	ToggleButton            tbSystemEnabled;
	/**
	 * The activity itself, kept in a field so that handlers, dialogs, toasts and anonymous
	 * listeners in inner classes can reach it.
	 */
	Context                 context = this;
	/**
	 * Replaced with a new instance on every onResume. onPause must unregister the same instance
	 * that onResume registered.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver();
	/**
	 * Read from preferences in onResume and passed to every DirectoryBindMounter call and to
	 * NewEntryActivity.
	 */
	boolean                 bBypassPathVerification = false;	
	/**
	 * Set when an edit returns with a reload or when an enabled checkbox changes. onPause clears
	 * it after saving.
	 */
	boolean					bListModified = false;
	/**
	 * When true, the database is saved right after each change and on every pause, whether or not
	 * bListModified is set.
	 */
	private boolean 		bAlternateDatabaseMgmt = false;
	
	// Handler saving the config file. It is used when the alternate database management is
	// enabled in the preferences, after switching the enabled flag of an entry.
	private Handler handlerSaveDb = new Handler() {
		// The message content is ignored, and any message triggers a full save. The handler is
		// created on the main thread, so the save runs there after the checkbox callback that sent
		// the message has returned.
		public void handleMessage(Message msg) {
			DirectoryBindDataStorage.saveDatabase(context);
		}
	};
	
	// Handler for main activity thread refreshing the list. The list views must be changed
	// from the main thread, while the refresh can be requested from another thread, such as
	// the one updating the current usage status.
	private Handler handlerFillList = new Handler() {
		public void handleMessage(Message msg) {
			// The info bar was shown by updateInUseThreaded, so hiding it here marks the end of
			// the background scan.
			fillList();
			showInfoBar(false);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        // Root status is checked only at creation, so the label and footer icon are not refreshed
        // on resume.
        indicateRootPrivileges();

        // On/Off master switch for bind on boot.
        tbSystemEnabled = (ToggleButton) findViewById(R.id.toggle_system_enabled);
        // The preference is committed at once, so the flag is stored without waiting for onPause.
        // When onResume's setChecked changes the button state, this listener fires and writes back
        // the value just read.
        tbSystemEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("bBindOnBoot", isChecked);
				editor.commit();
			}
		});
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	    	
    	// Temporarily hide the bar, to show it only during current operation.
    	showInfoBar(false);
    	
    	// Read system activation setting to put initial toggle button state.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	tbSystemEnabled.setChecked(prefs.getBoolean("bBindOnBoot", false));
    	
    	// Setup bypass path verification option.
    	bBypassPathVerification = prefs.getBoolean("bBypassPathVerification", false);
    	
    	// Setup log enabling.
    	boolean bEnableLogging = prefs.getBoolean("bEnableLogging", false);
    	
    	// Setup alternate database managment option.
    	bAlternateDatabaseMgmt = prefs.getBoolean("bAlternateDatabaseMgmt", false);

    	// Register for status update message receiving.
    	messageReceiver = new MessageReceiver();
    	// Registered here and unregistered in onPause, so status broadcasts are handled only while
    	// the activity is in the foreground.
    	this.registerReceiver(messageReceiver, new IntentFilter("message_status_update"));
    	
    	// Read database to know current bind state.  
    	if (!DirectoryBindDataStorage.bDatabaseLoaded) {
    		// bDatabaseLoaded is static, so the load and state read happen only once while the
    		// class stays loaded. readAllStates runs after loadDatabase so that the entries exist
    		// when their states are read.
    		DirectoryBindDataStorage.loadDatabase(this);
        	DirectoryBindMounter.readAllStates(bBypassPathVerification);
    	}
    	
    	// Configure logging
    	Debugger.logEnable(bEnableLogging);
    	
    	// Logging was configured on the line before, so this message follows the current
    	// preference.
    	Debugger.logInfo(LOGTAG, "Main activity started.");
    	
    	// The scan runs in the background, and fillList right after it shows the stored states
    	// immediately. The thread posts a second fillList when the in-use flags are ready.
    	updateInUseThreaded();
    	fillList();    	
    }
    
    @Override
    public void onPause() {
    	Debugger.logInfo(LOGTAG, "Main activity paused.");
    	
    	// Unregister from status update message receiving.
    	this.unregisterReceiver(messageReceiver);
    	
    	// Nothing is saved if the database was never loaded.
    	if (DirectoryBindDataStorage.bDatabaseLoaded) {
    	   	if (bListModified ||
    	   		bAlternateDatabaseMgmt)
    	   	{
    	   		// Saved on every pause when alternate management is on, even with no change,
    	   		// because that mode does not depend on bListModified.
    	   		DirectoryBindDataStorage.saveDatabase(context);
    	   		bListModified = false;
    	   	}
    	}
    	
    	super.onPause();
    }
    
    /**
     * Picks a green label and info icon, or a red label and alert icon, from the result of
     * checkRootPrivileges.
     */
    private void indicateRootPrivileges() {
        TextView textViewRoot = (TextView) findViewById(R.id.textview_root_status);
        ImageView iconInfoView = (ImageView) findViewById(R.id.icon_footer_info);
        if (DirectoryBindMounter.checkRootPrivileges()) {
        	textViewRoot.setTextColor(getResources().getColor(R.color.color_green));
        	textViewRoot.setText(getResources().getString(R.string.label_root_ok));
        	iconInfoView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        }
        else {
        	textViewRoot.setTextColor(getResources().getColor(R.color.color_red));
        	textViewRoot.setText(getResources().getString(R.string.label_root_fail));
        	iconInfoView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        }
    }
    
    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void showInfoBar(boolean bShow) {
        LinearLayout infoBar = (LinearLayout) findViewById(R.id.info_bar);
        if (bShow)
        	infoBar.setVisibility(View.VISIBLE);
        else
        	infoBar.setVisibility(View.GONE);
    }
    
    private void setInfoBarText(int iResId) {
        TextView infoBarText = (TextView) findViewById(R.id.info_bar_text);
        infoBarText.setText(iResId);
    }
    
    /**
     * Builds a new adapter over the storage's entries list on each call, so every row is redrawn
     * from the current entry fields. It touches views, so it must run on the main thread.
     */
    public void fillList() {
        ListView lv = ((ListView) findViewById(R.id.main_mountbindlist));
        lv.setAdapter(new MountBindAdapter(this, R.layout.list_element, R.id.textview_source_path,
        		DirectoryBindDataStorage.getEntriesList()));
    }
    
    public void displayAlertMessage(int resource) {
    	Toast alertToast = Toast.makeText(context, resource, Toast.LENGTH_LONG);
    	alertToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
    	alertToast.show();
    }
    
    /**
     * Shows the bar before starting the thread. handlerFillList hides it once the scan finishes.
     */
    private void updateInUseThreaded() {
    	showInfoBar(true);
    	setInfoBarText(R.string.label_updating_in_use);
    	InUseThread inUseThread = new InUseThread();
    	inUseThread.start();
    }
    
    // Check for every entry whether its path is currently in use.
    private void updateInUse() {
    	List<MountBindEntry> mountBindList = DirectoryBindDataStorage.getEntriesList();
    	// Without root privileges the scan stops and every entry keeps its previous in-use flag.
    	// InUseThread still posts the list refresh afterwards.
    	if (!DirectoryBindMounter.checkRootPrivileges()) {
    		Debugger.logWarn(LOGTAG, "Update in use: no root privileges, giving up.");
    		return;
    	}
    	for (int i = 0; i < mountBindList.size(); i++) {
    		MountBindEntry mountBindEntry = DirectoryBindDataStorage.getEntry(i);
    		// The loop index is used both for getEntry and lsofEntry, so both must index the same
    		// list. A non-null result marks the entry in use and null clears the flag. For
    		// example, with three entries where only the second returns a list, only the second is
    		// flagged.
    		List<LsofEntry> useList = DirectoryBindMounter.lsofEntry(i, bBypassPathVerification, false);
    		if (useList != null)
    			mountBindEntry.setInUse(true);
    		else
    			mountBindEntry.setInUse(false);
    	}
    }
    
    /**
     * Does the slow lsof scan off the main thread, then hands the view update back through
     * handlerFillList, because list views can only be changed on the main thread.
     */
    private class InUseThread extends Thread {
    	public void run() {
    		updateInUse();
    		// Finalize in main activity thread.
    		handlerFillList.sendEmptyMessage(0);
    	}
    }
    
    /**
     * Walks the running processes looking for the given pid and turns that process name into an
     * application label through PackageManager. It returns an empty string if no process matches
     * or if the lookup throws, for example when the process name is not an installed package name.
     * If several entries matched, the last one would win.
     */
    private String getAppName(int iPid) {
    	String processName = "";
    	ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
    	Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
    	PackageManager pm = this.getPackageManager();
    	while (i.hasNext()) {
    		ActivityManager.RunningAppProcessInfo info = i.next();
    		try {
    			if (iPid == info.pid) {
    				CharSequence c = pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
    				processName = c.toString();
    			}
    		} catch(Exception e) {}
    	}
    	return processName;
    }

    // Generate again the table list view on status update message.
    public class MessageReceiver extends BroadcastReceiver {
    	@Override
     	public void onReceive(Context context, Intent intent) {    		
    		// Runs on the main thread and rebuilds the whole list whenever the status update
    		// action arrives.
    		String msgString = intent.getAction();
    		if (msgString.equalsIgnoreCase("message_status_update"))
    			fillList();
    	}
    }
    
    // Launch activity to edit an existing entry on long click.
    private void editEntryAtPosition(int position) {
    	MountBindEntry mountBindEntry = DirectoryBindDataStorage.getEntry(position);
    	// Only entries whose status is STATUS_DISABLED can be edited. Any other status just shows
    	// an error toast.
    	if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_DISABLED) {
    		Intent intent = new Intent(context, NewEntryActivity.class);
    		intent.putExtra("bBypassPathVerification", bBypassPathVerification);
    		// Editing sends ACTIVITY_EDIT together with iEntry. The add menu item sends
    		// ACTIVITY_NEW with no iEntry.
    		intent.putExtra("iActivity", NewEntryActivity.ACTIVITY_EDIT);
    		// The position is sent as iEntry, and the editor's result comes back to
    		// onActivityResult under request code 0.
    		intent.putExtra("iEntry", position);
    		startActivityForResult(intent, 0);
    	} else {
    		Toast.makeText(context, R.string.error_disable_first, Toast.LENGTH_LONG).show();
    	}
    }
    
    // Display applications using the entry.
    private void alertEntryUsesAtPosition(List<LsofEntry> useList) {
    	// Builds a newline-separated list of distinct application names for the processes in
    	// useList. For example, pids 100 and 101 that both resolve to the same label, plus an
    	// unresolved pid with lsof name "sh", give two lines: the shared label, then the
    	// unknown-application string followed by " sh".
    	String sAppList = "";
    	List<String> namesList = new ArrayList<String>();
    	for (int i = 0; i < useList.size(); i++) {
    		String sAppName = getAppName(useList.get(i).iPid);
    		try {
    			// An empty name means getAppName found no label, so the lsof process name is
    			// appended to keep the line distinguishable.
    			if (sAppName.equals(""))
    				sAppName = getResources().getString(R.string.unknown_application_name) + " " + useList.get(i).sLsofName;
    			// Skip duplicate names.
    			if (!namesList.contains(sAppName))
    				namesList.add(sAppName);
    		} catch (Exception e) {}
    	}
    	// Joins the names without a trailing newline: the first is added as is, and each later one
    	// is prefixed with "\n".
    	for (int i = 0; i < namesList.size(); i++) {
			if (i == 0)
				sAppList += namesList.get(i);
			else
				sAppList += "\n" + namesList.get(i);    			
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Inflated with no parent because the dialog takes ownership of the view through setView.
    	View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dbtextfield, null);
    	TextView resultView = (TextView) dialogLayout.findViewById(R.id.appslist);
    	resultView.setText(sAppList);
        builder.setView(dialogLayout);
        // The dialog can't be cancelled with back, so only the OK button closes it.
        builder.setCancelable(false);
        builder.setTitle(R.string.title_entry_used_by);
        builder.setInverseBackgroundForced(false);
        builder.setPositiveButton(R.string.label_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	// Get result from called activity on editor completion.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with do_list_reload set causes a reload. A cancelled editor leaves the
		// list and bListModified unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				boolean do_list_reload = extras.getBoolean("do_list_reload");
				if (do_list_reload) {
					fillList();
					// Marks the list for saving in onPause. With alternate management it is also
					// saved immediately below.
					bListModified = true;
					// If separate database management is enabled, store the database configuration right away.
			    	if (bAlternateDatabaseMgmt)
						DirectoryBindDataStorage.saveDatabase(context);
				}
			}
		}
	}

    // Class to get elements of list adapter.
    public class MountBindAdapter extends ArrayAdapter<MountBindEntry> {
    	
    	/**
    	 * The row layout id, kept so getView can inflate it for new rows.
    	 */
    	int resource;

    	public MountBindAdapter(Context context, int resource, int textViewResourceId,
    		List<MountBindEntry> objects) {
    			super(context, resource, textViewResourceId, objects);
    			this.resource = resource;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
        	final MountBindEntry mountBindEntry = getItem(position);
        	
        	LinearLayout mountBindView;
        	
        	// A new row is an empty LinearLayout with the layout inflated into it, attached. A
        	// recycled convertView is therefore always that wrapper, which makes the cast in the
        	// else branch valid.
        	if (convertView == null) {
        		mountBindView = new LinearLayout(getContext());
        		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		vi.inflate(resource, mountBindView, true);
        	}
        	else {
        		mountBindView = (LinearLayout) convertView;
        	}
        	
        	// Final so that the click listeners below can change this row's icon.
        	final ImageView indicatorView = (ImageView) mountBindView.findViewById(R.id.image_indicator);
        	TextView          sourceText = (TextView) mountBindView.findViewById(R.id.textview_source_path);
        	TextView          targetText = (TextView) mountBindView.findViewById(R.id.textview_target_path);
        	CheckBox        cbEntryCheckBox = (CheckBox) mountBindView.findViewById(R.id.entry_checkbox);
        	
        	// Detect list entry tapping for editing.
        	LinearLayout layoutLine1 = (LinearLayout) mountBindView.findViewById(R.id.linearLayout1);
        	// All listeners are set again on every getView call, so a recycled row acts on its
        	// current position and entry, not on the ones it showed before.
        	layoutLine1.setOnLongClickListener(new OnLongClickListener() {
    			public boolean onLongClick(View v) {
    				editEntryAtPosition(position);
    				return true;
        		}
        	});
        	
        	// Detect in use hint clicking.
        	layoutLine1.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {    				
    				// Acts only when the entry is already flagged in use. It re-runs lsof, shows
    				// the dialog only if the path is still in use, and otherwise clears the flag
    				// and resets the icon.
    				if (mountBindEntry.bInUse) {
        				List<LsofEntry> useList = DirectoryBindMounter.lsofEntry(position, bBypassPathVerification, true);
        				if (useList != null) {
        					indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_upload));
        					mountBindEntry.setInUse(true);
        					alertEntryUsesAtPosition(useList);
        				} else {
        					indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_save));
        					mountBindEntry.setInUse(false);
        				}
    				}
        		}
        	});

        	// Enabled flag checkbox. A recycled row still holds its old entry's listener, so it is
        	// dropped before setChecked.
        	cbEntryCheckBox.setOnCheckedChangeListener(null);
        	// Sets the box from the entry while no listener is attached, so filling the row does
        	// not count as a user change.
        	cbEntryCheckBox.setChecked(mountBindEntry.bEnabled);
        	cbEntryCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mountBindEntry.setEnabled(isChecked);
					// Marks the change for saving in onPause. With alternate management the save
					// is posted to handlerSaveDb right away.
					bListModified = true;
			    	if (bAlternateDatabaseMgmt)
			    		handlerSaveDb.sendEmptyMessage(0);
    			}
    		});
        	
        	// Detect list indicators tapping.
        	// Status: 0 - unbound, 1 - bound, 2 - error.
        	indicatorView.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				// Transitions by status: DISABLED tries bindPath and becomes OK or FAIL. OK
    				// tries unbindPath and becomes DISABLED on success; on failure it stays OK and
    				// its in-use flag is refreshed. FAIL goes straight to DISABLED. For example,
    				// tapping a red entry turns it gray, and a second tap attempts a new bind.
    				if (mountBindEntry.iStatus != DirectoryBindDataStorage.STATUS_DISABLED) {
    					if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_OK) {
	    					if (DirectoryBindMounter.unbindPath(position, bBypassPathVerification, true)) {
	    						mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_DISABLED);
								Debugger.logInfo(LOGTAG, "Manual UNbind returned OK.");
	    					} else {
								Debugger.logInfo(LOGTAG, "Manual UNbind returned error.");
	    						displayAlertMessage(R.string.info_one_umount_error);
	    						// Refresh the in use indication after the failed unbind.
	    						List<LsofEntry> useList = DirectoryBindMounter.lsofEntry(position, bBypassPathVerification, true);
	    						if (useList != null) {
	    							indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_upload));
	    							mountBindEntry.setInUse(true);
	    						} else {
	    							indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_save));
	    							mountBindEntry.setInUse(false);
	    						}
	    					}
    					} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_TRY) {
    						// In STATUS_TRY the first tap only clears the mount-in-progress flag.
    						// A tap when the flag is already clear disables the entry.
    						if (mountBindEntry.bMountInProgress)
    							mountBindEntry.setMountInProgress(false);
    						else
    							mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_DISABLED);
    					} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_FAIL) {
    						mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_DISABLED);
    					}
    				} else {
        				if (DirectoryBindMounter.bindPath(position, bBypassPathVerification, true)) {
        					Debugger.logInfo(LOGTAG, "Manual Bind returned OK.");
        					mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_OK);
        				} else {
        					Debugger.logInfo(LOGTAG, "Manual Bind returned error.");
        					mountBindEntry.setStatus(DirectoryBindDataStorage.STATUS_FAIL);
        				}
    				}
        			// Repaints the indicator from the new status. The OK branch changes only the
        			// background, so the image set earlier stays, such as the upload icon from a
        			// failed unbind.
        			if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_DISABLED) {
    					indicatorView.setBackgroundColor(getResources().getColor(R.color.color_gray));
    					indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_save));
        			} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_OK) {
						indicatorView.setBackgroundColor(getResources().getColor(R.color.color_green));
					} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_FAIL) {
    					indicatorView.setBackgroundColor(getResources().getColor(R.color.color_red));
    					indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_save));
    				} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_TRY) {
    					indicatorView.setBackgroundColor(getResources().getColor(R.color.color_blue));
    					indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_save));
    				}
    			}
    		});
        	
        	// The S: and T: prefixes tell apart the data directory line and the target directory
        	// line.
        	sourceText.setText("S: " + mountBindEntry.sDataDirectory);
        	targetText.setText("T: " + mountBindEntry.sTargetDirectory);
        	// The image is reset to the save icon first because a recycled row may still show the
        	// upload icon. Only an OK entry flagged in use switches back to the upload icon.
        	indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_save));
        	if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_DISABLED) {
        		indicatorView.setBackgroundColor(getResources().getColor(R.color.color_gray));
        	} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_OK) {
        		indicatorView.setBackgroundColor(getResources().getColor(R.color.color_green));
        		if (mountBindEntry.bInUse) {
        			indicatorView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_upload));
        		}
        	} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_FAIL) {
        		indicatorView.setBackgroundColor(getResources().getColor(R.color.color_red));
        	} else if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_TRY) {
        		indicatorView.setBackgroundColor(getResources().getColor(R.color.color_blue));
        	}
        	
        	return mountBindView;
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.main_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
    	// Each menu id is tested with its own if. The method returns true for every item,
    	// including unknown ones, so none reach the superclass.
    	if (item.getItemId() == R.id.add_new_entry) {
    		Intent intent = new Intent(context, NewEntryActivity.class);
    		intent.putExtra("bBypassPathVerification", bBypassPathVerification);
    		intent.putExtra("iActivity", NewEntryActivity.ACTIVITY_NEW);
    		// Uses the same request code 0 as editing, so both results are handled by
    		// onActivityResult in the same way.
    		startActivityForResult(intent, 0);
    	}
    	if (item.getItemId() == R.id.bind_all_auto) {
    		Intent intent = new Intent(this, DirectoryBindService.class);
    		// Bind all and unbind all are handed to DirectoryBindService with the operation as an
    		// extra. This activity does not wait for the result.
    		intent.putExtra("OPERATION", DirectoryBindService.OP_ACTBIND);
    		startService(intent);
    	}
    	if (item.getItemId() == R.id.unbind_all_entries) {
    		Intent intent = new Intent(this, DirectoryBindService.class);
    		intent.putExtra("OPERATION", DirectoryBindService.OP_ACTUNBIND);
    		startService(intent);
    	}
    	if (item.getItemId() == R.id.refresh_use_status) {
    		// Same order as in onResume: a background scan, plus an immediate rebuild from the
    		// current states.
    		updateInUseThreaded();
    		fillList();
    	}
    	if (item.getItemId() == R.id.show_preferences) {
    		startActivity(new Intent(this, Preferences.class));
    	}
    	if (item.getItemId() == R.id.about_info) {
    		String aboutInfo = context.getResources().getString(R.string.info_about_text);
    		// Appends the version read from resources to the about text in one short toast.
    		aboutInfo += "\nProgram version: " + context.getResources().getString(R.string.program_version);
        	Toast.makeText(context, aboutInfo, Toast.LENGTH_SHORT).show();
    	}
    	if (item.getItemId() == R.id.dump_dbconf) {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		// The dump path comes from the sDumpConfigPath preference, with a resource default.
    		// Restore reads the same key, so backup and restore use the same file.
    		String sOutputFilePath = prefs.getString("sDumpConfigPath",
    				getResources().getString(R.string.dump_config_path_default_value));
    		DirectoryBindDataStorage.backupDatabase(context, sOutputFilePath);
    	}
    	if (item.getItemId() == R.id.restore_dbconf) {
    		// Do not allow restore if there are entries not unbound.
    		List<MountBindEntry> mountBindList = DirectoryBindDataStorage.getEntriesList();
    		// Restore is refused while any entry has a status other than STATUS_DISABLED. The
    		// first such entry shows a toast and ends the method.
    		for (int i = 0; i < mountBindList.size(); i++) {
    			if (mountBindList.get(i).iStatus != DirectoryBindDataStorage.STATUS_DISABLED) {
    	    		Toast.makeText(context, R.string.error_umount_all_first, Toast.LENGTH_SHORT).show();
    	    		return true;
    			}
    		}
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		final String sOutputFilePath = prefs.getString("sDumpConfigPath",
    				getResources().getString(R.string.dump_config_path_default_value));
    		File fOutputFile = new File(sOutputFilePath);
    		// A confirmation dialog appears only when the backup file exists. OK restores it and
    		// rebuilds the list, while cancel or back changes nothing.
    		if (fOutputFile.exists()) {
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	    	builder.setCancelable(true);
    	    	builder.setTitle(R.string.title_overwrite_db);
    	    	builder.setInverseBackgroundForced(false);
    	    	builder.setPositiveButton(R.string.label_button_ok, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			DirectoryBindDataStorage.restoreDatabase(context, sOutputFilePath);
    	    			fillList();
    	    			dialog.dismiss();
    	    		}
    	    	});
    	    	builder.setNegativeButton(R.string.label_string_cancel, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			dialog.dismiss();
    	    		}
    	    	});
    	    	AlertDialog alert = builder.create();
    	    	alert.show();
    		} else {
        		Toast.makeText(context, R.string.error_backup_nofile, Toast.LENGTH_SHORT).show();
    		}
    	}
    	if (item.getItemId() == R.id.dump_logs) {
    		// Dumping needs Debugger.bEnableLogs to be set; otherwise an error toast is shown and
    		// no file is written. A success or failure toast reports the result of logcatDump.
    		if (Debugger.bEnableLogs) {
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		String sLogDumpFile = prefs.getString("sLogDumpFile", getResources().getString(R.string.pref_log_dump_file_default));
    	    	if (Debugger.logcatDump(sLogDumpFile)) {
    	    		Toast.makeText(context, R.string.logs_dump_ok, Toast.LENGTH_SHORT).show();
    	    		Debugger.logInfo(LOGTAG, "Logs dumped OK.");
    	    	} else {
    	    		Toast.makeText(context, R.string.logs_dump_error, Toast.LENGTH_SHORT).show();
    	    		Debugger.logInfo(LOGTAG, "Logs dump error.");
    	    	}
    		} else {
    			Toast.makeText(context, R.string.error_enable_logs_first, Toast.LENGTH_SHORT).show();
    		}
    	}
    	return true;
    }
    
}
