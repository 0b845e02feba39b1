package cobalt.blackberry.googleid;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int action_about=0x7f050000;
        public static final int action_android_settings=0x7f050001;
        public static final int action_appops=0x7f050002;
        public static final int action_google_login=0x7f050003;
        public static final int android_gsf_id_activity_welcome=0x7f050004;
        public static final int app_name=0x7f050005;
        public static final int body_activity_about=0x7f050006;
        public static final int body_activity_finished=0x7f050007;
        public static final int body_activity_info=0x7f050008;
        public static final int button_activity_finished=0x7f050009;
        public static final int button_no=0x7f05000a;
        public static final int button_ok=0x7f05000b;
        public static final int button_register_device=0x7f05000c;
        public static final int button_yes=0x7f05000d;
        public static final int copyright_activity_about=0x7f05000e;
        public static final int debug_options_activity_about=0x7f05000f;
        public static final int def_client_id=0x7f050010;
        public static final int default_text=0x7f050011;
        public static final int device_activity_welcome=0x7f050012;
        public static final int dialog_confirm_unregister_device=0x7f050013;
        public static final int dialog_no_system_account_add_one=0x7f050014;
        public static final int dialog_not_connected_to_internet=0x7f050015;
        public static final int dialog_wrong_password=0x7f050016;
        public static final int header_activity_about=0x7f050017;
        public static final int header_activity_finished=0x7f050018;
        public static final int header_activity_welcome=0x7f050019;
        public static final int message_checkin_in_progress=0x7f05001a;
        public static final int message_error_android_version_not_supported=0x7f05001b;
        public static final int message_error_checkin_failed=0x7f05001c;
        public static final int message_error_google_account_manager_not_installed=0x7f05001d;
        public static final int message_error_launching_appops=0x7f05001e;
        public static final int message_google_account_setup_skipped=0x7f05001f;
        public static final int model_activity_welcome=0x7f050020;
        public static final int registered_on_activity_welcome=0x7f050021;
        public static final int signed_in_as_activity_welcome=0x7f050022;
        public static final int system_account_activity_welcome=0x7f050023;
        public static final int thank_you_activity_about=0x7f050024;
        public static final int title_activity_about=0x7f050025;
        public static final int title_activity_finished=0x7f050026;
        public static final int button_register_again = 0x7f050027;
        public static final int network_location_activity_about = 0x7f050028;
        public static final int message_error_launching_sync_settings = 0x7f050029;
        public static final int message_error_adding_google_account = 0x7f05002a;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
        public static final int MyActionBar=0x7f080001;
        public static final int Theme_MyActionbar_Styled_ActionBar_TitleTextStyle = 0x7f080002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_bottom_margin=0x7f060001;
        public static final int activity_vertical_margin=0x7f060002;
    }
    public static final class menu {
        public static final int menu_about=0x7f090000;
        public static final int menu_finished=0x7f090001;
        public static final int menu_welcome=0x7f090002;
    }
    public static final class id {
        public static final int about_body=0x7f0a0003;
        public static final int about_copyright=0x7f0a0004;
        public static final int about_donate=0x7f0a0000;
        public static final int about_header=0x7f0a0001;
        public static final int about_thankyou=0x7f0a0008;
        public static final int action_about=0x7f0a0014;
        public static final int action_android_settings=0x7f0a0015;
        public static final int action_appops=0x7f0a0016;
        public static final int button_checkin=0x7f0a0010;
        public static final int button_finished=0x7f0a000d;
        public static final int googleDebug=0x7f0a0007;
        public static final int icon=0x7f0a0011;
        public static final int icon_success=0x7f0a000e;
        public static final int itemName=0x7f0a0012;
        public static final int itemText=0x7f0a0013;
        public static final int list=0x7f0a000f;
        public static final int listDivider=0x7f0a000a;
        public static final int spinner=0x7f0a0005;
        public static final int textView=0x7f0a0002;
        public static final int text_finished_body=0x7f0a000b;
        public static final int text_finished_info=0x7f0a000c;
        public static final int text_finished_title=0x7f0a0009;
        public static final int use_network_location = 0x7f0a0006;
    }
    public static final class drawable {
        public static final int account_blue=0x7f020000;
        public static final int alert_yellow=0x7f020001;
        public static final int blackberry_blue=0x7f020002;
        public static final int btn_donate_pp_142x27=0x7f020003;
        public static final int bug_blue=0x7f020004;
        public static final int button_background=0x7f020005;
        public static final int button_text=0x7f020006;
        public static final int calender_blue=0x7f020007;
        public static final int edittext_bottom_bg=0x7f020008;
        public static final int edittext_top_bg=0x7f020009;
        public static final int ic_email=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int ic_password=0x7f02000c;
        public static final int info_blue=0x7f02000d;
        public static final int key_blue=0x7f02000e;
        public static final int location_blue=0x7f02000f;
        public static final int selector=0x7f020010;
        public static final int settings_blue=0x7f020011;
        public static final int success=0x7f020012;
        public static final int world_blue=0x7f020014;
		public static final int title_underline = 0x7f020013;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_finished=0x7f030001;
        public static final int activity_welcome=0x7f030002;
        public static final int mylist=0x7f030003;
    }
    public static final class anim {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
    }
    public static final class color {
        public static final int background=0x7f070000;
        public static final int blue=0x7f070001;
        public static final int dark_gray=0x7f070002;
        public static final int gray=0x7f070003;
        public static final int item_selected=0x7f070004;
        public static final int light_gray=0x7f070005;
        public static final int white=0x7f070006;
        public static final int white_title=0x7f070007;
    }
}
