package com.valvania.android.directorybind;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int color_background=0x7f050002;
        public static final int color_blue=0x7f050006;
        public static final int color_gray=0x7f050005;
        public static final int color_green=0x7f050001;
        public static final int color_red=0x7f050000;
        public static final int color_statusbar=0x7f050003;
        public static final int color_white=0x7f050004;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ramdriver=0x7f020001;
    }
    public static final class id {
        public static final int about_info=0x7f090030;
        public static final int add_entry_button=0x7f090026;
        public static final int add_new_entry=0x7f09002b;
        public static final int appslist=0x7f090001;
        public static final int bind_all_auto=0x7f09002c;
        public static final int button_fcgoup=0x7f09000e;
        public static final int button_fcnew=0x7f09000c;
        public static final int button_fcselect=0x7f09000d;
        public static final int check_transfer_data=0x7f090025;
        public static final int checkbox_delete_all=0x7f090003;
        public static final int checkbox_transfer_data_back=0x7f090002;
        public static final int dataDirectory=0x7f09001f;
        public static final int delete_entry_button=0x7f090028;
        public static final int directoryempty=0x7f09000a;
        public static final int directorylist=0x7f090009;
        public static final int dump_dbconf=0x7f090032;
        public static final int dump_logs=0x7f090031;
        public static final int edit_entry_button=0x7f090029;
        public static final int editentry_buttons=0x7f090027;
        public static final int entry_checkbox=0x7f090012;
        public static final int file_name=0x7f090005;
        public static final int icon_footer_info=0x7f090019;
        public static final int imageView1=0x7f090004;
        public static final int image_indicator=0x7f09000f;
        public static final int info_bar=0x7f090015;
        public static final int info_bar_text=0x7f090017;
        public static final int info_text_fc=0x7f090008;
        public static final int linearLayout1=0x7f090000;
        public static final int linearLayout2=0x7f09000b;
        public static final int linearLayout3=0x7f090006;
        public static final int main_mountbindlist=0x7f090013;
        public static final int menu_assistant=0x7f090034;
        public static final int newentry_buttons=0x7f090023;
        public static final int path_text=0x7f090007;
        public static final int progressBar1=0x7f090016;
        public static final int refresh_use_status=0x7f09002e;
        public static final int restore_dbconf=0x7f090033;
        public static final int scrollView1=0x7f09001c;
        public static final int show_preferences=0x7f09002f;
        public static final int status_bar=0x7f090014;
        public static final int status_container=0x7f090018;
        public static final int targetDirectory=0x7f090022;
        public static final int textView1=0x7f09001d;
        public static final int textView2=0x7f090020;
        public static final int textView3=0x7f09001e;
        public static final int textView4=0x7f090021;
        public static final int textView5=0x7f09002a;
        public static final int textView6=0x7f090024;
        public static final int textview_root_status=0x7f09001a;
        public static final int textview_source_path=0x7f090010;
        public static final int textview_target_path=0x7f090011;
        public static final int toggle_system_enabled=0x7f09001b;
        public static final int unbind_all_entries=0x7f09002d;
    }
    public static final class layout {
        public static final int dbtextfield=0x7f030000;
        public static final int delentrylay=0x7f030001;
        public static final int fc_list_element=0x7f030002;
        public static final int filechooser=0x7f030003;
        public static final int list_element=0x7f030004;
        public static final int main=0x7f030005;
        public static final int new_entry=0x7f030006;
    }
    public static final class menu {
        public static final int main_menu=0x7f080000;
        public static final int new_entry_menu=0x7f080001;
    }
    public static final class string {
        public static final int about_info=0x7f06001b;
        public static final int app_name=0x7f060001;
        public static final int assistant_info_choosetransferfolder=0x7f06005c;
        public static final int assistant_prefix_default_value=0x7f06005f;
        public static final int checkbox_delete_all=0x7f060077;
        public static final int checkbox_transfer_data_back=0x7f060076;
        public static final int data_path_default_value=0x7f060043;
        public static final int default_assistant_prefix_dir=0x7f06005b;
        public static final int dump_config_path_default_value=0x7f060066;
        public static final int empty=0x7f060002;
        public static final int error_backup_nofile=0x7f060068;
        public static final int error_cannot_create_dir=0x7f060045;
        public static final int error_data_directory_empty=0x7f06006c;
        public static final int error_data_directory_no_access=0x7f060058;
        public static final int error_data_directory_not_empty=0x7f060051;
        public static final int error_data_directory_not_exist=0x7f06004f;
        public static final int error_dbase_backupfail=0x7f060009;
        public static final int error_dbase_backupsuccess=0x7f060007;
        public static final int error_dbase_restorefail=0x7f06006a;
        public static final int error_dbase_restoresuccess=0x7f060069;
        public static final int error_dbase_savefail=0x7f060008;
        public static final int error_disable_first=0x7f060039;
        public static final int error_enable_logs_first=0x7f060075;
        public static final int error_incorrect_source=0x7f060016;
        public static final int error_incorrect_target=0x7f060017;
        public static final int error_target_directory_empty=0x7f060052;
        public static final int error_target_directory_no_access=0x7f060059;
        public static final int error_target_directory_not_empty=0x7f06006d;
        public static final int error_target_directory_not_exist=0x7f060050;
        public static final int error_umount_all_first=0x7f06006b;
        public static final int hello=0x7f060000;
        public static final int info_about_text=0x7f06001c;
        public static final int info_bypass_path_verification_info=0x7f06002f;
        public static final int info_dbase_loaded=0x7f06001a;
        public static final int info_dbase_saved=0x7f060006;
        public static final int info_loadingdirectorycontect=0x7f060048;
        public static final int info_long_tap_to_open_browser=0x7f060047;
        public static final int info_one_umount_error=0x7f060030;
        public static final int info_text_makeautobind=0x7f060019;
        public static final int info_text_makeautobind_noroot=0x7f06006e;
        public static final int info_text_servicestartfail=0x7f06001e;
        public static final int info_umount_error=0x7f06001f;
        public static final int info_umount_error_notification_text=0x7f060022;
        public static final int info_umount_error_notification_ticker=0x7f060021;
        public static final int info_umount_error_notification_title=0x7f060020;
        public static final int label_addnewentry=0x7f060005;
        public static final int label_button_dirselect=0x7f06003f;
        public static final int label_button_newdir=0x7f06003e;
        public static final int label_button_ok=0x7f06003d;
        public static final int label_button_upper=0x7f060040;
        public static final int label_checkbox_transfer_data=0x7f06004b;
        public static final int label_deleteentry=0x7f060037;
        public static final int label_directory_empty=0x7f060046;
        public static final int label_directory_empty_fc=0x7f060056;
        public static final int label_enterdatadirectory=0x7f060003;
        public static final int label_entertargetdirectory=0x7f060004;
        public static final int label_info_choosedatafolder=0x7f060060;
        public static final int label_info_choosetargetfolder=0x7f060061;
        public static final int label_info_file_transfer=0x7f060054;
        public static final int label_infodatadirectory=0x7f060010;
        public static final int label_infotargetdirectory=0x7f060011;
        public static final int label_newdir_alert=0x7f060041;
        public static final int label_root_fail=0x7f06000b;
        public static final int label_root_ok=0x7f06000a;
        public static final int label_saveentry=0x7f060038;
        public static final int label_string_cancel=0x7f060014;
        public static final int label_string_create=0x7f060042;
        public static final int label_string_delete=0x7f060013;
        public static final int label_text_preparing=0x7f060053;
        public static final int label_title_cleaningup=0x7f06004e;
        public static final int label_title_copyingfiles=0x7f06004c;
        public static final int label_title_deletingfiles=0x7f06004d;
        public static final int label_updating_in_use=0x7f060057;
        public static final int logs_dump_error=0x7f060074;
        public static final int logs_dump_ok=0x7f060073;
        public static final int menu_bind_all_auto=0x7f060018;
        public static final int menu_label_addnewentry=0x7f06000d;
        public static final int menu_label_assistant=0x7f06005a;
        public static final int menu_label_dumpdb=0x7f060062;
        public static final int menu_label_restoredb=0x7f060063;
        public static final int menu_label_viewlogs=0x7f06000c;
        public static final int menu_preferences=0x7f060024;
        public static final int menu_refresh_use_status=0x7f060023;
        public static final int menu_show_preferences=0x7f060026;
        public static final int menu_title_dumplogs=0x7f06006f;
        public static final int menu_unbind_all_entries=0x7f060015;
        public static final int pref_alert_on_unbind_fail_summary=0x7f06002e;
        public static final int pref_alert_on_unbind_fail_title=0x7f06002d;
        public static final int pref_alternate_dbase_mgmt_summary=0x7f06004a;
        public static final int pref_alternate_dbase_mgmt_title=0x7f060049;
        public static final int pref_bind_on_boot_summary=0x7f06002c;
        public static final int pref_bind_on_boot_title=0x7f06002b;
        public static final int pref_bypass_path_vrf_summary=0x7f060028;
        public static final int pref_bypass_path_vrf_title=0x7f060027;
        public static final int pref_dump_config_path_summary=0x7f060065;
        public static final int pref_dump_config_path_title=0x7f060064;
        public static final int pref_dump_mount_logs_summary=0x7f06003b;
        public static final int pref_dump_mount_logs_title=0x7f06003a;
        public static final int pref_entry_assistant_prefix_default_summary=0x7f06005e;
        public static final int pref_entry_assistant_prefix_default_title=0x7f06005d;
        public static final int pref_entry_data_default_summary=0x7f060034;
        public static final int pref_entry_data_default_title=0x7f060033;
        public static final int pref_entry_target_default_summary=0x7f060036;
        public static final int pref_entry_target_default_title=0x7f060035;
        public static final int pref_handle_usb_summary=0x7f06002a;
        public static final int pref_handle_usb_title=0x7f060029;
        public static final int pref_log_dump_file_default=0x7f060072;
        public static final int pref_log_dump_file_summary=0x7f060071;
        public static final int pref_log_dump_file_title=0x7f060070;
        public static final int pref_mount_data_wait_summary=0x7f060032;
        public static final int pref_mount_data_wait_title=0x7f060031;
        public static final int pref_persistent_service_summary=0x7f060079;
        public static final int pref_persistent_service_title=0x7f060078;
        public static final int prevalue_data_directory=0x7f06000e;
        public static final int prevalue_target_directory=0x7f06000f;
        public static final int program_version=0x7f06001d;
        public static final int question_create_data=0x7f060055;
        public static final int question_entrydeleteconfirm=0x7f060012;
        public static final int target_path_default_value=0x7f060044;
        public static final int title_entry_used_by=0x7f06003c;
        public static final int title_overwrite_db=0x7f060067;
        public static final int unknown_application_name=0x7f060025;
    }
    public static final class style {
        public static final int MainTheme=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
