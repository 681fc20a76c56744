/*
 * Lets the user create, edit or delete an entry that pairs a data directory with a target
 * directory in DirectoryBindDataStorage, and can move files between the two first. onCreate reads
 * the mode from intent extras, fills the two path fields and wires the buttons. Long-clicks and
 * the assistant menu open a directory chooser whose result comes back through onActivityResult.
 * Saving, editing and deleting are requests posted to handlerSaver, either at once or after a
 * CopyThread has moved files, so storage changes run on the thread that owns that handler.
 * CopyThread reports progress to handlerDialog, which drives a CopyProgressDialog that only the
 * thread closes; after a successful change the activity returns RESULT_OK with a reload flag and
 * finishes.
 */
package com.valvania.android.directorybind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvania.android.directorybind.DirectoryBindDataStorage.MountBindEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Holds the screen state that the UI callbacks, both handlers and the copy thread share: the mode,
 * the edited entry's index, the default paths and the current progress dialog.
 */
public class NewEntryActivity extends Activity {

	// Context for dialogs
	Context context = this;

	//Bypass path verification
	boolean bBypassPathVerification=false;
	
    private static final String LOGTAG = "DirectoryBind";

    /**
     * iActivity starts as ACTIVITY_NEW, so a missing extras bundle leaves the screen in new-entry
     * mode. iEntry stays -1 and mountBindEntry stays null unless edit mode loads an entry.
     */
    int iActivity=ACTIVITY_NEW;
    int iEntry = -1;
    MountBindEntry mountBindEntry = null;
    
    /**
     * Values of the iActivity extra; each one selects which of the two button rows is shown.
     */
    public static final int ACTIVITY_NEW = 1;
    public static final int ACTIVITY_EDIT = 2;
    
    /**
     * Requests that handlerSaver dispatches. MSG_DELETE_AFTER_TRANSFER removes the emptied data
     * directory and then the entry, while MSG_DELETE only drops the entry.
     */
    public static final int MSG_SAVE = 1;
    public static final int MSG_EDIT = 2;
    public static final int MSG_DELETE = 3;
    public static final int MSG_DELETE_AFTER_TRANSFER = 4;
    

    /**
     * Replaced by spawnCopyThread for each transfer, then read by handlerDialog for progress
     * updates and by the copy thread to close the dialog.
     */
    CopyProgressDialog pdCopyDialog=null;
    
    /**
     * Carried in each progress message; handlerDialog uses it to pick the dialog title for the
     * copy, delete or cleanup phase.
     */
    public static final int OP_COPY = 1;
    public static final int OP_DELETE = 2;
    public static final int OP_CLEAN = 3;
    
    /**
     * Sent to the chooser as iCaller and read back from its result, where it decides which path
     * field is filled.
     */
    public static final int CALLER_ASSISTANT = 3;
    public static final int CALLER_TARGET = 2;
    public static final int CALLER_DATA = 1;
    
    /**
     * Loaded only in new-entry mode. The assistant, whose menu exists only in that mode, builds
     * its suggested data path from the data default and the prefix.
     */
    private String sDefaultDataPath = "";
    private String sDefaultTargetPath = "";
    private String sDefaultPrefixPath = "";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_entry);

        // Retrieve controls
    	final EditText tvDataDirectory = (EditText)findViewById(R.id.dataDirectory);
    	final EditText tvTargetDirectory = (EditText)findViewById(R.id.targetDirectory);
    	LinearLayout newEntryButtons = (LinearLayout) findViewById(R.id.newentry_buttons);
    	LinearLayout editEntryButtons = (LinearLayout) findViewById(R.id.editentry_buttons);
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // Receiving intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Reading bypass and activity mode extras
        try {
        	// If extras is null, the NullPointerException is caught and both fields keep their
        	// defaults. If the bundle lacks a key, getBoolean gives false and getInt gives 0; with
        	// iActivity 0 neither case of the switch below runs, and the button rows keep the
        	// visibility the layout gives them.
        	bBypassPathVerification = extras.getBoolean("bBypassPathVerification");
        	iActivity = extras.getInt("iActivity");
        } catch (Exception e) {
        	
        }
        
        // A long-click opens the chooser at the field's current text. The chosen path returns
        // through onActivityResult, where CALLER_DATA routes it to this field.
        tvDataDirectory.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
		        Debugger.logInfo(LOGTAG, "Spawning file chooser in choose data mode.");

                Intent intent = new Intent(context, DirectoryBindFileChooserActivity.class);
                intent.putExtra("sPath", tvDataDirectory.getText().toString());
                intent.putExtra("sInfoText", getResources().getString(R.string.label_info_choosedatafolder));
                intent.putExtra("iCaller", CALLER_DATA);
                startActivityForResult(intent, 0);
				
				return true;
			}
        });
        
        // Mirrors the data field's chooser; CALLER_TARGET routes the result to the target field.
        tvTargetDirectory.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
		        Debugger.logInfo(LOGTAG, "Spawning file chooser in choose target mode.");

                Intent intent = new Intent(context, DirectoryBindFileChooserActivity.class);
                intent.putExtra("sPath", tvTargetDirectory.getText().toString());
                intent.putExtra("sInfoText", getResources().getString(R.string.label_info_choosetargetfolder));
                intent.putExtra("iCaller", CALLER_TARGET);
                startActivityForResult(intent, 0);
				
				return true;
			}
        });
        
        switch (iActivity) {
        case ACTIVITY_NEW:
	    	// Buttons visibility for new entry    	
	    	editEntryButtons.setVisibility(View.GONE);
	    	newEntryButtons.setVisibility(View.VISIBLE);
	    	
	    	// Loading default data, target and prefix paths
	    	sDefaultDataPath = prefs.getString("sEntryDataDefault", getResources().getString(R.string.prevalue_data_directory));
	    	sDefaultTargetPath = prefs.getString("sEntryTargetDefault", getResources().getString(R.string.prevalue_target_directory));
	    	sDefaultPrefixPath = prefs.getString("sEntryAssistantPrefixDefault", getResources().getString(R.string.assistant_prefix_default_value));

	        tvDataDirectory.setText(sDefaultDataPath);
	        tvTargetDirectory.setText(sDefaultTargetPath);
	        break;
	        
        case ACTIVITY_EDIT:
	    	// Buttons visibility for edit entry    	
	    	editEntryButtons.setVisibility(View.VISIBLE);
	    	newEntryButtons.setVisibility(View.GONE);
	    	try {
	        	// Fills the fields from the stored entry at the passed index. A missing index or
	        	// failed lookup is swallowed, and the fields then keep their layout text.
	        	iEntry = extras.getInt("iEntry");
	        	mountBindEntry = DirectoryBindDataStorage.getEntry(iEntry);
	        	tvDataDirectory.setText(mountBindEntry.sDataDirectory);
	        	tvTargetDirectory.setText(mountBindEntry.sTargetDirectory);
	        } catch (Exception e) {
	        }
	        
	        break;
        }
        
        // Entry add
        Button addButton = (Button) findViewById(R.id.add_entry_button);
        // With the transfer box checked, the save waits until the copy thread has moved the files
        // and posts MSG_SAVE itself. Otherwise the entry is saved at once.
        addButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {

                CheckBox transferCheckBox = (CheckBox) findViewById(R.id.check_transfer_data);
                if (transferCheckBox.isChecked()) { 
                    tryFileTransfer();
                 
                } else {
                	handlerSaver.sendEmptyMessage(MSG_SAVE);
                }        	        	
        		
        	};
        });
        
        // Entry edit
        Button editButton = (Button) findViewById(R.id.edit_entry_button);
        Button deleteButton = (Button) findViewById(R.id.delete_entry_button);
        // The handler replaces the entry at iEntry with the current field values.
        editButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
            	handlerSaver.sendEmptyMessage(MSG_EDIT);        	        	
        		
        	};
        });

        // Entry delete
        deleteButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
            	
        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	builder.setCancelable(true);
                String sQuestion = getString(R.string.question_entrydeleteconfirm);
            	
                // Custom layout
                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogLayout = inflater.inflate(R.layout.delentrylay, null);

                final CheckBox cbTransferDataBack = (CheckBox) dialogLayout.findViewById(R.id.checkbox_transfer_data_back);
                final CheckBox cbTransferDelete = (CheckBox) dialogLayout.findViewById(R.id.checkbox_delete_all);
                
                // The two options exclude each other because checking one clears the other.
                // Leaving both clear means the entry is deleted without touching any files.
                cbTransferDataBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                           cbTransferDelete.setChecked(false);
                        }
                    }
                 });
                
                cbTransferDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                           cbTransferDataBack.setChecked(false);
                        }
                    }
                 });
                
                // Additional layout parameters
                builder.setView(dialogLayout);
                
                // Build dialog
            	builder.setTitle(sQuestion + "?");
            	builder.setInverseBackgroundForced(false);
            	builder.setPositiveButton(R.string.label_string_delete, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			
            			// The entry is only removed while it is unbound. For any other status the
            			// dialog closes and nothing happens.
            			if (mountBindEntry.iStatus == DirectoryBindDataStorage.STATUS_DISABLED) {
	                        // Transfer back copies data into target and then empties data.
	                        // Delete-only skips the copy and just empties data. Both paths end in
	                        // MSG_DELETE_AFTER_TRANSFER, while the plain branch removes only the
	                        // entry.
	                        if (cbTransferDataBack.isChecked()) { 
	                            tryReverseFileTransfer(false);
	                         
	                        } else if (cbTransferDelete.isChecked()) {
	                        	tryReverseFileTransfer(true);
	                        	
	                        } else {
	                        	handlerSaver.sendEmptyMessage(MSG_DELETE);
	                        }        	        	
            			}

                    	// The dialog closes here in every case, including when the status check
                    	// skipped all actions.
                    	dialog.dismiss();
            		}
            	});
            	builder.setNegativeButton(R.string.label_string_cancel, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			dialog.dismiss();
            		}
            	});
            	AlertDialog alert = builder.create();
            	alert.show();
        		
        	};
        });
        
        // Shown once on opening, to warn that path checks in saveEntry and editEntry are relaxed.
        if (bBypassPathVerification) {
            Toast.makeText(context, R.string.info_bypass_path_verification_info, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    /**
     * Moves the existing files from the target directory into the new data directory before the
     * entry is saved. A missing data directory can be created through a dialog, and the whole
     * check then runs again. A missing target, a data directory that already holds files, or a
     * target with nothing in it stops with a toast. Example: target /t holds 3 files and data /d
     * is empty; the thread copies /t into /d, empties /t, and then posts MSG_SAVE.
     */
    private void tryFileTransfer() {
    	
    	final EditText tvDataDirectory = (EditText)findViewById(R.id.dataDirectory);
    	final EditText tvTargetDirectory = (EditText)findViewById(R.id.targetDirectory);

    	final File dataDir=new File(tvDataDirectory.getText().toString());
    	final File targetDir=new File(tvTargetDirectory.getText().toString());
    	
    	Debugger.logInfo(LOGTAG, "Preparing file transfer: " + tvDataDirectory.getText().toString() + ";" + tvTargetDirectory.getText().toString());

        if (!dataDir.isDirectory()) {
        	// Data directory not exist, ask for create
        	Debugger.logInfo(LOGTAG, "Data not exist (not a directory), spawning alert.");

        	// Ask for create directory
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	builder.setCancelable(true);
        	builder.setTitle(R.string.question_create_data);
        	builder.setInverseBackgroundForced(false);
        	builder.setPositiveButton(R.string.label_string_create, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        	    	// The rerun tests isDirectory again, so if the directory could not be created,
        	    	// the same question appears once more.
        	    	dataDir.mkdirs();    	    	
        	        
        	        // Retry now that the data directory exists
        	        tryFileTransfer();
        			
        			
        			dialog.dismiss();
        		}
        	});
        	builder.setNegativeButton(R.string.label_string_cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			Debugger.logError(LOGTAG, "Data creation cancelled, cannot continue.");
                	Toast.makeText(context, R.string.error_data_directory_not_exist, Toast.LENGTH_SHORT).show();
        			dialog.dismiss();
        		}
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        	
        } else if (!targetDir.isDirectory()) {
        	// Target directory not exist, cannot continue
        	Debugger.logError(LOGTAG, "Target not exist (not a directory), aborting.");
        	
        	// Toast an error, data and target should be present for file transfer
        	Toast.makeText(context, R.string.error_target_directory_not_exist, Toast.LENGTH_SHORT).show();
        	
        } else {
        	// Both exist, file transfer should be possible
        	
        	String sDirContentData[]=dataDir.list();
        	String sDirContentTarget[]=targetDir.list();
        	
        	try
        	{
        		// Data must be empty and target must hold something to move. Each failed check
        		// returns before any thread or dialog starts.
        		if (sDirContentData.length!=0)
        		{
        			Debugger.logError(LOGTAG,"Data directory NOT EMPTY!");
        			Toast.makeText(context, R.string.error_data_directory_not_empty, Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        	catch (Exception e)
        	{
        		Debugger.logError(LOGTAG,"Data directory access fail ("+e.getMessage()+")");
        		Toast.makeText(context, R.string.error_data_directory_no_access, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	
        	try
        	{
        		if (sDirContentTarget.length==0)
        		{
        			Debugger.logError(LOGTAG,"Target directory EMPTY!");
        			Toast.makeText(context, R.string.error_target_directory_empty, Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        	catch (Exception e)
        	{
        		Debugger.logError(LOGTAG,"Target directory access fail ("+e.getMessage()+")");
        		Toast.makeText(context, R.string.error_target_directory_no_access, Toast.LENGTH_SHORT).show();
        		return;
        	}

        	// Starting thread
    		spawnCopyThread(targetDir,dataDir,MSG_SAVE,false);
        	 	
        }
    	
    }
    
    /**
     * Runs the transfer in reverse before an entry is deleted, reading both paths from the stored
     * entry at iEntry. It requires data to hold files and target to be empty. It then copies data
     * back into target, or skips the copy when bDeleteOnly is set, and has the thread empty the
     * data directory before MSG_DELETE_AFTER_TRANSFER removes that directory and the entry.
     */
    private void tryReverseFileTransfer(boolean bDeleteOnly) {
    	
    	final File dataDir=new File(DirectoryBindDataStorage.getEntry(iEntry).sDataDirectory);
    	final File targetDir=new File(DirectoryBindDataStorage.getEntry(iEntry).sTargetDirectory);
    	
    	Debugger.logInfo(LOGTAG, "Preparing file transfer: " + DirectoryBindDataStorage.getEntry(iEntry).sTargetDirectory + ";" + DirectoryBindDataStorage.getEntry(iEntry).sDataDirectory);

        // Only logs here. The delete dialog has already closed and no message is posted, so the
        // entry stays.
        if (!dataDir.isDirectory()) {
        	// Data directory not exist, cannot continue
        	Debugger.logInfo(LOGTAG, "Data not exist (not a directory), aborting (rev).");
        	
        } else if (!targetDir.isDirectory()) {
        	// Target directory not exist, cannot continue
        	Debugger.logError(LOGTAG, "Target not exist (not a directory), aborting (rev).");
        	
        	// Toast an error, data and target should be present for file transfer
        	Toast.makeText(context, R.string.error_target_directory_not_exist, Toast.LENGTH_SHORT).show();
        	
        } else {
        	// Both exist, file transfer should be possible
        	
        	String sDirContentData[]=dataDir.list();
        	String sDirContentTarget[]=targetDir.list();

        	try
        	{
        		if (sDirContentData.length==0)
        		{
        			Debugger.logError(LOGTAG,"Data directory EMPTY!");
        			Toast.makeText(context, R.string.error_data_directory_empty, Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        	catch (Exception e)
        	{
        		Debugger.logError(LOGTAG,"Data directory access fail ("+e.getMessage()+")");
            	Toast.makeText(context, R.string.error_data_directory_no_access, Toast.LENGTH_SHORT).show();
        		return;
        	}

        	try
        	{
        		if (sDirContentTarget.length!=0)
        		{
        			Debugger.logError(LOGTAG,"Target directory NOT EMPTY!");
        			Toast.makeText(context, R.string.error_target_directory_not_empty, Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        	catch (Exception e)
        	{
        		Debugger.logError(LOGTAG,"Target directory access fail ("+e.getMessage()+")");
        		Toast.makeText(context, R.string.error_target_directory_no_access, Toast.LENGTH_SHORT).show();
        		return;
        	}

        	// Starting thread
    		spawnCopyThread(dataDir,targetDir,MSG_DELETE_AFTER_TRANSFER,bDeleteOnly);
        	 	
        }
    	
    }
    
    /**
     * Shows a horizontal progress dialog that the back key cannot close, then starts a CopyThread.
     * The thread copies source into target, deletes the source contents and posts iMessage to
     * handlerSaver. The dialog's single button only raises the thread's cancel flag; because
     * CopyProgressDialog ignores dismiss, the dialog stays up until the thread ends and calls
     * dismissManually.
     */
    private void spawnCopyThread(File dataDir, File targetDir, int iMessage, boolean bDeleteOnly) {
    	
    	final CopyThread copyThread = new CopyThread(dataDir,targetDir,iMessage,bDeleteOnly);
		
		copyThread.setCancelCopy(false);
		
        // Assigned before the thread starts, so the thread's progress messages and its closing
        // call reach this transfer's dialog.
        pdCopyDialog = new CopyProgressDialog(context);
			pdCopyDialog.setTitle(R.string.label_title_copyingfiles);
			pdCopyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Max starts at 0 until the first progress message sets the real file total.
			pdCopyDialog.setMax(0);
			pdCopyDialog.setProgress(0);
			pdCopyDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.label_string_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					copyThread.setCancelCopy(true);
			  	}
			});
			pdCopyDialog.setCancelable(false);

			pdCopyDialog.show();

		copyThread.start();

  	
    }
    
    /**
     * Only RESULT_OK with a non-null extras bundle changes anything, so a cancelled chooser leaves
     * the fields as they were. The iCaller in the result picks the field, and a separator is
     * appended to the chosen path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK: {

            	Bundle extras = data.getExtras();
            	
            	final EditText tvDataDirectory = (EditText)findViewById(R.id.dataDirectory);
            	final EditText tvTargetDirectory = (EditText)findViewById(R.id.targetDirectory);
            	// Retrieve checkbox
		        CheckBox cbTransferData = (CheckBox) findViewById(R.id.check_transfer_data);

            	// Any other error, such as a missing extra or view, is swallowed and leaves the
            	// fields unchanged.
            	try
            	{
            		if (extras!=null) {
            			String sPath=extras.getString("sPath");
            			int iCaller=extras.getInt("iCaller");
            			
            			if (iCaller==CALLER_DATA)
            			{
            	        	tvDataDirectory.setText(sPath+File.separator);
            			}
            			else
                		if (iCaller==CALLER_TARGET)
                		{
                			tvTargetDirectory.setText(sPath+File.separator);
                		}
                		else
    	        		if (iCaller==CALLER_ASSISTANT)
    	        		{
    	        			// Fill the target directory with the current selected directory
    	                	tvTargetDirectory.setText(sPath+File.separator);
    	        			
    	        			// Derive the data directory from the default data path, prefix and target name
    	        			File fileTarget = new File(sPath+File.separator);
    	        			// Example: a data default of /m/, a prefix of p and a chosen path of
    	        			// /s/games give /m/p/games. If that path exists, the loop below tries
    	        			// /m/p/games0, then games1, and so on until a name is free.
    	        			File fileData = new File(sDefaultDataPath + sDefaultPrefixPath + File.separator + sPath.substring(sPath.lastIndexOf(File.separator) + 1));
    	        			
    	        			// Searching for a not existent directory
    	        			int iCounter=0;
    	        			while (fileData.exists()) {
                    			fileData=new File(sDefaultDataPath + sDefaultPrefixPath + File.separator + sPath.substring(sPath.lastIndexOf(File.separator) + 1) + iCounter);
    	        				iCounter++;
    	        			}
    	        			
    	        			// Data directory
    	    	        	tvDataDirectory.setText(fileData.getPath()+File.separator);
    	        			
    	        			// Target check
    		        		String sDirContentTarget[]=fileTarget.list();
    		        		try
    		        		{
    		        			if (sDirContentTarget.length > 0)
    		        			{
    		        				// Not empty - set checkbox to true
    		        				cbTransferData.setChecked(true);
    		        			}
    		        			else {
    		    	                // Empty - set checkbox to false
    		    	                cbTransferData.setChecked(false);    		        				
    		        			}
    		        		}
    		        		catch (Exception e)
    		        		{
    		        			// Cannot access the directory - set checkbox to false
    		                    cbTransferData.setChecked(false);
    		        		}
    	        		}
            		}
            	}
            	catch (Exception e)
            	{
            		// NO ACTION
            	}
                	
            	break;
            	
     		}

            default:
                break;
        }


    }
    
	/**
	 * Trims both paths, adds a trailing separator and verifies them. It then creates the target
	 * directory and appends a new enabled entry. Returns false after a toast if either path
	 * fails verification.
	 */
	private boolean saveEntry()
	{
    	final EditText tvDataDirectory = (EditText)findViewById(R.id.dataDirectory);
    	final EditText tvTargetDirectory = (EditText)findViewById(R.id.targetDirectory);

    	String sDataDirectory = tvDataDirectory.getText().toString().trim();
    	// Appending the separator makes /a and /a/ both reach verifyPath and storage as /a/.
    	if (!sDataDirectory.endsWith(File.separator)) {
    		sDataDirectory += File.separator;
    	}
        if (!DirectoryBindMounter.verifyPath(sDataDirectory,1,bBypassPathVerification)) {
        	Toast.makeText(context, R.string.error_incorrect_source, Toast.LENGTH_SHORT).show();

        } else {
       	
        	String sTargetDirectory = tvTargetDirectory.getText().toString().trim();
        	if (!sTargetDirectory.endsWith(File.separator)) {
        		sTargetDirectory += File.separator;
        	}
	        if (!DirectoryBindMounter.verifyPath(sTargetDirectory,2,bBypassPathVerification)) {
	        	Toast.makeText(context, R.string.error_incorrect_target, Toast.LENGTH_SHORT).show();
	        } else {
	        	
            	// Everything OK, creating directory
            	File targetDirectory = new File(sTargetDirectory);
            	// The target is created before the entry is stored. A target that already exists
            	// is left as it is.
            	targetDirectory.mkdirs();
            	
	        	// Targeted save and exit
	        	MountBindEntry newEntry = new MountBindEntry(sDataDirectory,sTargetDirectory,DirectoryBindDataStorage.STATE_ENABLED);
	        	DirectoryBindDataStorage.addEntry(newEntry);

	        	return true;	        	
	        	
	        }
        } 
        
        return false;
	}
    
	/**
	 * Applies the same trimming, separator appending and verification as saveEntry, but the entry
	 * built from the fields replaces the one at iPos. Its state is set to enabled rather than
	 * copied from the old entry. Returns false after a toast when either path fails verification,
	 * which keeps the screen open.
	 */
	private boolean editEntry(int iPos)
	{
       	final EditText tvDataDirectory = (EditText)findViewById(R.id.dataDirectory);
       	final EditText tvTargetDirectory = (EditText)findViewById(R.id.targetDirectory);

        	String sDataDirectory = tvDataDirectory.getText().toString().trim();
	    	if (!sDataDirectory.endsWith(File.separator)) {
	    		sDataDirectory += File.separator;
	    	}
	        if (!DirectoryBindMounter.verifyPath(sDataDirectory,1,bBypassPathVerification)) {
	        	Toast.makeText(context, R.string.error_incorrect_source, Toast.LENGTH_SHORT).show();

	        } else {
	       	
	        	String sTargetDirectory = tvTargetDirectory.getText().toString().trim();
	        	if (!sTargetDirectory.endsWith(File.separator)) {
	        		sTargetDirectory += File.separator;
	        	}
		        if (!DirectoryBindMounter.verifyPath(sTargetDirectory,2,bBypassPathVerification)) {
		        	Toast.makeText(context, R.string.error_incorrect_target, Toast.LENGTH_SHORT).show();
		        } else {
		        	
	            	// Everything OK, creating directory
	            	File targetDirectory = new File(sTargetDirectory);
	            	targetDirectory.mkdirs();
	            	
		        	// Targeted save and exit
		        	MountBindEntry newEntry = new MountBindEntry(sDataDirectory,sTargetDirectory,DirectoryBindDataStorage.STATE_ENABLED);
		        	DirectoryBindDataStorage.editEntry(newEntry,iPos);
	
		        	return true;	        	
		        	
		        }
	        } 
	        
	        return false;
	}
    
	/**
	 * Removes the data directory of entry iPos itself after the copy thread has emptied its
	 * contents. File.delete on a directory succeeds only when it has no children, so leftover
	 * files make it log a failure. It always returns true.
	 */
	private boolean delDataDirEntry(int iPos)
	{
    	File dataDirFile = new File(DirectoryBindDataStorage.getEntry(iPos).sDataDirectory);
    	if (dataDirFile.exists())
    	{
    		// Remove the (already emptied) data directory itself
    		if (dataDirFile.delete())
    		{
                Debugger.logInfo(LOGTAG, "Deleting old data directory OK (" + DirectoryBindDataStorage.getEntry(iPos).sDataDirectory + ").");
    		}
    		else
    		{
                Debugger.logError(LOGTAG, "Deleting old data directory FAILED (" + DirectoryBindDataStorage.getEntry(iPos).sDataDirectory + ").");
    		}
    	}
    	
    	return true;
	}
	
	/**
	 * Always returns true, so the handler finishes the activity after every delete.
	 */
	private boolean delEntry(int iPos)
	{
		DirectoryBindDataStorage.delEntry(iPos);
    	return true;
	}


	/**
	 * Created with the activity, so messages posted from CopyThread run their storage changes on
	 * the activity's thread. A true result sets RESULT_OK with do_list_reload and finishes. A
	 * false result keeps the screen open with the toast that was already shown.
	 */
	private Handler handlerSaver = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	
	  	    	boolean ret=false;
	    	
	    		switch (msg.what) {
	    		case MSG_SAVE:
	    			ret = saveEntry();
	    			break;
	    		case MSG_EDIT:
	    			ret = editEntry(iEntry);
	    			break;
	    		case MSG_DELETE:
	    			ret = delEntry(iEntry);
	    			break;
	    		case MSG_DELETE_AFTER_TRANSFER:
	    			// Must run before delEntry, because it reads the data path from the entry at
	    			// iEntry. The handler ignores its result, so the entry is removed even when
	    			// the directory stays.
	    			delDataDirEntry(iEntry);
	    			ret = delEntry(iEntry);
	    			break;
	    		}
	  	    	
	    		// Entry saved OK!
	    		if (ret) {
                    Intent intent = getIntent();
                    intent.putExtra("do_list_reload", true);
	    			setResult(RESULT_OK, intent);
	    			finish();
	    		}
	    	
	    }
	};


    /**
     * The assistant menu is inflated only when creating a new entry; in edit mode the menu stays
     * empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
    	if (iActivity == ACTIVITY_NEW) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.new_entry_menu, menu);
        
    	}
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
        case R.id.menu_assistant:
    		
	        Debugger.logInfo(LOGTAG, "Spawning file chooser in assistant mode.");

            Intent intent = new Intent(context, DirectoryBindFileChooserActivity.class);
            intent.putExtra("sPath", sDefaultTargetPath);
            intent.putExtra("sInfoText", getResources().getString(R.string.assistant_info_choosetransferfolder));
            intent.putExtra("iCaller", CALLER_ASSISTANT);
            startActivityForResult(intent, 0);
    		
        	break;
            
            
        }
        return true;
    }
	
    /**
     * Applies progress bundles from CopyThread on the activity's thread. Each message resets both
     * max and progress, so every phase (copy, delete or cleanup) runs the bar against its own
     * total.
     */
    private Handler handlerDialog = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	
	    	Bundle data = msg.getData();  
	    	int iCurrent = data.getInt("current");
	    	int iTotal = data.getInt("total");
	    	
	    	int iOperation = data.getInt("operation");
	    	
		    	pdCopyDialog.setMax(iTotal);
		    	pdCopyDialog.setProgress(iCurrent);
		    
	    	switch (iOperation) {
	    	case OP_COPY:
	    		pdCopyDialog.setTitle(R.string.label_title_copyingfiles);
	    		break;
	    		

	    	case OP_DELETE:
	    		pdCopyDialog.setTitle(R.string.label_title_deletingfiles);
	    		break;

	    	case OP_CLEAN:
	    		pdCopyDialog.setTitle(R.string.label_title_cleaningup);
	    		break;
	    		
	    	}
		    		
	    	}
	    
	};
    
	/**
	 * dismiss does nothing, so a button press or any other dismiss call leaves the dialog showing.
	 * Only dismissManually closes it.
	 */
	public class CopyProgressDialog extends ProgressDialog {

		CopyProgressDialog(Context context) {
			super(context);
		}
		
		public void dismiss() {
			// Prevent other than manually dismissing
		}
		
		public void dismissManually() {
			super.dismiss();
		}
		
		
	}
    
    /**
     * Keeps its own counters: iTotalFiles comes from countFiles, and iCurrentFiles rises by one
     * per file without passing the total. cancelCopy is volatile because the UI thread sets it
     * while this thread polls it.
     */
    private class CopyThread extends Thread {
    	
    	private File fileCopySource=null;
    	private File fileCopyTarget=null;
    	
    	private int iTotalFiles=0;
    	private int iCurrentFiles=0;
    	
    	private volatile boolean cancelCopy=false;
    	
    	private int iMessage=0;
    	
    	private boolean bDeleteOnly=false;
    	
    	CopyThread(File fileCopySource, File fileCopyTarget, int iMessage, boolean bDeleteOnly)
    	{
    		this.fileCopySource=fileCopySource;
    		this.fileCopyTarget=fileCopyTarget;
    		this.iMessage=iMessage;
    		this.bDeleteOnly=bDeleteOnly;
    	}
    	
    	@Override
    	public void run()
    	{
            Debugger.logInfo(LOGTAG, "File transfer thread started.");

    		// File enumeration
            iTotalFiles = countFiles(fileCopySource);
            // countFiles gives -1 on a listing error and 0 when the source holds only empty
            // directories. In both cases nothing is copied or deleted and no save message is
            // posted; for example, a source whose only content is an empty folder stops here.
            if (iTotalFiles > 0) {
            	
            	iCurrentFiles=0;
            	
            	boolean bOperation;
            	
            	// With bDeleteOnly the copy is skipped and counted as success, so the source
            	// contents are deleted outright.
            	if (bDeleteOnly) {
            		bOperation=true;
            	} else {
            		bOperation = copyDirectory(fileCopySource,fileCopyTarget);
            	}
            	
            	if (bOperation) {
            	
	            	// Resetting the counter lets the delete phase count from 0 up to the same
	            	// total.
	            	iCurrentFiles=0;
	    			deleteDirectory(fileCopySource,OP_DELETE);
	                
	                // Saving changes - with the handler
	    			handlerSaver.sendEmptyMessage(iMessage);
	    			
	            	
            	} else {
            		// Viceversa cleanup
                    Debugger.logError(LOGTAG, "Something went wrong while copy, cleaning up.");

                    // After a failed or cancelled copy, only the destination is cleared and the
                    // source keeps all its files. Both callers require the destination to start
                    // empty, so this removes only the copied files.
                    failCleanup(fileCopyTarget);            		
            	}
                        
            } else {
            	Debugger.logError(LOGTAG,"TotalFiles = 0, aborting.");
            }
            
            Debugger.logInfo(LOGTAG, "File transfer thread finished.");

            
            // Reached on every path, including an aborted count, so the dialog always closes when
            // the thread ends.
            if (pdCopyDialog!=null) {
            	pdCopyDialog.dismissManually();
            }
            
    	}
    	
    	/**
    	 * Recounts the partial copy so the cleanup progress shows its own total.
    	 */
    	private void failCleanup(File fileCopyTarget) {
    		
    		// Enumeration of the failed part of files
            iTotalFiles = countFiles(fileCopyTarget);
            
        	iCurrentFiles=0;
        	
        	// Deletion reported with the cleanup label
			deleteDirectory(fileCopyTarget,OP_CLEAN);
        	
    	}
    	
		/**
		 * Removes every file and subdirectory under fileCopySource, depth first, but keeps
		 * fileCopySource itself. Each subdirectory is deleted after its contents. Each deleted
		 * file sends a progress message tagged with iOperation. The cancel flag is not checked
		 * here. A listing that returns null throws, and the method returns false after any
		 * deletions already done.
		 */
		private boolean deleteDirectory(File fileCopySource, int iOperation) {

	        Debugger.logInfo(LOGTAG, "Delete: " + fileCopySource.getPath());

	        File[] fileContent;
	        
			try {
				fileContent = fileCopySource.listFiles();
			
		        for (int i=0;i<fileContent.length;i++) {
	            	if (fileContent[i].isDirectory()) {
	            		File newSourceFile = new File(fileCopySource.getCanonicalPath() + File.separator + fileContent[i].getName() + File.separator);

	        			deleteDirectory(newSourceFile,iOperation);

	            		fileContent[i].delete();
	            		
	            	} else {
	            		
	            		if (fileContent[i].isFile()) {

	            			fileContent[i].delete();

	            			Message msg = new Message();
	                    	Bundle data = new Bundle();

	                    	// The cap keeps progress from passing max when more files are found
	                    	// than were counted.
	                    	if (iCurrentFiles < iTotalFiles) {
		            			iCurrentFiles++;
	                    	}
	            			
	                    	data.putString("filename", fileCopySource.getName());  
	                    	data.putInt("current", iCurrentFiles);  
	                    	data.putInt("total", iTotalFiles);  
	                    	data.putInt("operation", iOperation);
	                    	
	                    	msg.setData(data);  
	                    	msg.what = 0;  
	                    	handlerDialog.sendMessage(msg);

	            		}
	            	}
	            }

				return true;

			} catch (Exception e) {
                Debugger.logError(LOGTAG, "Exception while delete (" + e.getMessage() + ")");
			}
			
			return false;
		}
    	
    	/**
    	 * Counts regular files recursively; directories add only their contents. When listing this
    	 * directory fails, the result is -1. A failing subdirectory adds its -1 to the parent's
    	 * sum, so a top level with 2 files and one unreadable subfolder gives 1.
    	 */
    	private int countFiles(File fileCopySource) {
    		
			int iFileCounter = 0;

			File[] fileContent;
			
			try {
				fileContent = fileCopySource.listFiles();
			
		        for (int i=0;i<fileContent.length;i++) {
	            	if (fileContent[i].isDirectory()) {
	            		File newSourceFile = new File(fileCopySource.getCanonicalPath() + File.separator + fileContent[i].getName() + File.separator);

	            		iFileCounter += countFiles(newSourceFile);
	            		
	            	} else {
	            		
	            		if (fileContent[i].isFile()) {
	            			iFileCounter++;
	            		}
	            	}
	            }	
				
			} catch (Exception e) {
                Debugger.logError(LOGTAG, "Exception while file counting (" + e.getMessage() + ")");
                return -1;
			}
	        
	        return iFileCounter;
	        
    	}

    	/**
    	 * Rebuilds the source tree under the target, checking the cancel flag before each entry.
    	 * The first failed or cancelled file or subdirectory returns false at once, leaving what
    	 * was already copied for failCleanup. mkdirs runs first, so empty source directories still
    	 * appear in the target.
    	 */
    	private boolean copyDirectory(File fileCopySource, File fileCopyTarget) {
	        File[] fileContent;
	        
			try {

				fileCopyTarget.mkdirs();
				
				fileContent = fileCopySource.listFiles();
			
		        for (int i=0;i<fileContent.length;i++) {
		            
		        	if (cancelCopy) {
		                Debugger.logError(LOGTAG, "Directory copy operation cancelled!");
		        		return false;
		        	}
		        	
	            	if (fileContent[i].isDirectory()) {
	            		File newSourceFile = new File(fileCopySource.getCanonicalPath() + File.separator + fileContent[i].getName() + File.separator);
	            		File newTargetFile = new File(fileCopyTarget.getCanonicalPath() + File.separator + fileContent[i].getName() + File.separator);
	            		
	            		if (!copyDirectory(newSourceFile,newTargetFile)) {
	            			return false;
	            		}
	            		
	            	} else {
	            		
	            		if (fileContent[i].isFile()) {
	            			File newSourceFile = new File(fileCopySource.getCanonicalPath() + File.separator + fileContent[i].getName());
	            			File newTargetFile = new File(fileCopyTarget.getCanonicalPath() + File.separator + fileContent[i].getName());
	            			
	            			if (!copyFile(newSourceFile,newTargetFile)) {
	            				return false;
	            			}
	            		}
	            	}
	            }	
				
				return true;
				
			} catch (Exception e) {
                Debugger.logError(LOGTAG, "Exception while directory copy (" + e.getMessage() + ")");
			}
			
			return false;
		}
    	
    	private boolean copyFile(File fileCopySource, File fileCopyTarget) {
            Debugger.logInfo(LOGTAG, "File copy: " + fileCopySource.getPath() + " to " + fileCopyTarget.getPath());
            FileOutputStream out = null;
            FileInputStream fin = null;
	        
            try {
            	
            	// The progress message goes out before the bytes are copied, so current counts the
            	// files that have been started.
            	Message msg = new Message();
            	Bundle data = new Bundle();

            	if (iCurrentFiles < iTotalFiles) {
        			iCurrentFiles++;
            	}
            	
            	data.putString("filename", fileCopySource.getName());  
            	data.putInt("current", iCurrentFiles);  
            	data.putInt("total", iTotalFiles);  
            	data.putInt("operation", OP_COPY);
            	
            	msg.setData(data);  
            	msg.what = 0;  
            	handlerDialog.sendMessage(msg);  

            	out = new FileOutputStream(fileCopyTarget);
                fin = new FileInputStream(fileCopySource);

                byte[] buf = new byte[4096];
                int len;

                while ((len = fin.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    
                    // Checked after each 4096-byte chunk. A cancel leaves a partial target file
                    // for failCleanup to delete.
                    if (cancelCopy) {
                    	
                        fin.close();
                        out.close();

                        Debugger.logError(LOGTAG, "File copy operation cancelled!");

                        return false;
                    }

                }

                fin.close();
                out.close();
                
                return true;
                
            } catch (Exception e) {
                Debugger.logError(LOGTAG, "Exception while file copy (" + e.getMessage() + ")");
                // Either stream can still be null if opening failed. Each close is wrapped in its
                // own try, so that error does not escape.
                try { out.close(); } catch (Exception e1) {}
                try { fin.close(); } catch (Exception e1) {}
            }
	        
	        return false;
    	}

        /**
         * Called from the UI thread: once with false before the thread starts, and with true when
         * the dialog's button is pressed.
         */
        public void setCancelCopy(boolean cancelCopy) {
    		this.cancelCopy = cancelCopy;
    	}

    }


}
