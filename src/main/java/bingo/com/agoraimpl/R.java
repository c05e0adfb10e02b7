package bingo.com.agoraimpl;

public final class R {
    private R() {}

    public static final class attr {
        public static final int maxHeight = 2130771968;

        private attr() {}
    }

    public static final class color {
        public static final int black = 2130837504;
        public static final int contents_text = 2130837505;
        public static final int light_blue = 2130837506;
        public static final int transparent = 2130837507;
        public static final int white = 2130837508;

        private color() {}
    }

    public static final class drawable {
        public static final int actionsheet_button1 = 2130903040;
        public static final int actionsheet_button1_normal = 2130903041;
        public static final int actionsheet_button1_press = 2130903042;
        public static final int actionsheet_button_bottom = 2130903043;
        public static final int actionsheet_button_bottom_n = 2130903044;
        public static final int actionsheet_button_bottom_p = 2130903045;
        public static final int actionsheet_button_center = 2130903046;
        public static final int actionsheet_button_center_n = 2130903047;
        public static final int actionsheet_button_center_p = 2130903048;
        public static final int actionsheet_button_single = 2130903049;
        public static final int actionsheet_button_single_n = 2130903050;
        public static final int actionsheet_button_single_p = 2130903051;
        public static final int actionsheet_button_top = 2130903052;
        public static final int actionsheet_button_top_n = 2130903053;
        public static final int actionsheet_button_top_p = 2130903054;
        public static final int chat_video_bg = 2130903055;
        public static final int confirm_dialog_bg = 2130903056;
        public static final int confirm_dialog_cancel_selector = 2130903057;
        public static final int confirm_dialog_centre_selector = 2130903058;
        public static final int confirm_dialog_edittext_bg = 2130903059;
        public static final int confirm_dialog_ok_selector = 2130903060;
        public static final int ic_agree = 2130903061;
        public static final int ic_all_reinvite = 2130903062;
        public static final int ic_change_camera_n = 2130903063;
        public static final int ic_change_camera_p = 2130903064;
        public static final int ic_change_camera_selector = 2130903065;
        public static final int ic_change_display_n = 2130903066;
        public static final int ic_change_display_p = 2130903067;
        public static final int ic_change_display_selector = 2130903068;
        public static final int ic_change_mute_n = 2130903069;
        public static final int ic_change_mute_p = 2130903070;
        public static final int ic_change_mute_selector = 2130903071;
        public static final int ic_change_speak_n = 2130903072;
        public static final int ic_change_speak_p = 2130903073;
        public static final int ic_change_speak_selector = 2130903074;
        public static final int ic_chat_float_scale_n = 2130903075;
        public static final int ic_chat_float_scale_p = 2130903076;
        public static final int ic_chat_float_scale_selector = 2130903077;
        public static final int ic_chat_video_group_add = 2130903078;
        public static final int ic_launcher = 2130903079;
        public static final int ic_reject = 2130903080;
        public static final int ic_video_item_mute = 2130903081;
        public static final int ic_voice_item_mute = 2130903082;
        public static final int loading_animate = 2130903083;
        public static final int reinvite_button_bg = 2130903084;
        public static final int user_unable_state_bg = 2130903085;
        public static final int voice_error_tip_bg = 2130903086;

        private drawable() {}
    }

    public static final class id {
        public static final int add_view = 2130968576;
        public static final int agree_call_text_view = 2130968577;
        public static final int agree_view = 2130968578;
        public static final int all_reinvite_layout = 2130968579;
        public static final int all_reinvite_text_view = 2130968580;
        public static final int begin_launched_tip_view = 2130968581;
        public static final int body_layout = 2130968582;
        public static final int btn_cancel = 2130968583;
        public static final int btn_centre = 2130968584;
        public static final int btn_ok = 2130968585;
        public static final int camera_unable_view = 2130968586;
        public static final int centre_view_confirm_dialog = 2130968587;
        public static final int change_camera_image_view = 2130968588;
        public static final int change_camera_text_view = 2130968589;
        public static final int change_camera_view = 2130968590;
        public static final int change_display_image_view = 2130968591;
        public static final int change_display_text_view = 2130968592;
        public static final int change_display_view = 2130968593;
        public static final int change_mute_image_view = 2130968594;
        public static final int change_mute_text_view = 2130968595;
        public static final int change_mute_view = 2130968596;
        public static final int change_speak_image_view = 2130968597;
        public static final int change_speak_text_view = 2130968598;
        public static final int change_speak_view = 2130968599;
        public static final int close_view = 2130968600;
        public static final int come_from_view = 2130968601;
        public static final int edit_text = 2130968602;
        public static final int error_tip_view = 2130968603;
        public static final int exit_view = 2130968604;
        public static final int float_video_view = 2130968605;
        public static final int float_voice_view = 2130968606;
        public static final int group_manager_layout = 2130968607;
        public static final int hang_up_layout = 2130968608;
        public static final int inviting_join_tip_view = 2130968609;
        public static final int large_layout = 2130968610;
        public static final int large_mute_view = 2130968611;
        public static final int large_name_view = 2130968612;
        public static final int loading_layout = 2130968613;
        public static final int loading_text_view = 2130968614;
        public static final int mute_view = 2130968615;
        public static final int name_view = 2130968616;
        public static final int name_view1 = 2130968617;
        public static final int name_view2 = 2130968618;
        public static final int name_view3 = 2130968619;
        public static final int operate_layout = 2130968620;
        public static final int other_name_view = 2130968621;
        public static final int other_photo_view = 2130968622;
        public static final int other_surface_layout = 2130968623;
        public static final int other_users_layout = 2130968624;
        public static final int photo_mask_view = 2130968625;
        public static final int photo_view = 2130968626;
        public static final int photo_view1 = 2130968627;
        public static final int photo_view2 = 2130968628;
        public static final int photo_view3 = 2130968629;
        public static final int reject_call_text_view = 2130968630;
        public static final int reject_view = 2130968631;
        public static final int self_name_view = 2130968632;
        public static final int self_photo_view = 2130968633;
        public static final int self_surface_layout = 2130968634;
        public static final int self_text_text_view = 2130968635;
        public static final int separator0_confirm_dialog2 = 2130968636;
        public static final int small_layout = 2130968637;
        public static final int small_scroll_view = 2130968638;
        public static final int state_text_view = 2130968639;
        public static final int surface_layout = 2130968640;
        public static final int text_view = 2130968641;
        public static final int time_view = 2130968642;
        public static final int title_name = 2130968643;
        public static final int turn_off_the_camera_text_view = 2130968644;
        public static final int user1_layout = 2130968645;
        public static final int user2_layout = 2130968646;
        public static final int user3_layout = 2130968647;
        public static final int users_layout = 2130968648;
        public static final int video_item_mute_view = 2130968649;
        public static final int voice_text_view = 2130968650;

        private id() {}
    }

    public static final class layout {
        public static final int alert_float_video_layout = 2131034112;
        public static final int alert_float_voice_layout = 2131034113;
        public static final int call_group_fragment = 2131034114;
        public static final int call_private_fragment = 2131034115;
        public static final int chat_video_fragment = 2131034116;
        public static final int chat_video_group_body_layout = 2131034117;
        public static final int chat_video_group_manage_add_item = 2131034118;
        public static final int chat_video_group_manage_user_item = 2131034119;
        public static final int chat_video_item_view = 2131034120;
        public static final int chat_voice_fragment = 2131034121;
        public static final int chat_voice_group_body_layout = 2131034122;
        public static final int chat_voice_item_add_view = 2131034123;
        public static final int chat_voice_item_view = 2131034124;
        public static final int chat_voice_private_body_layout = 2131034125;
        public static final int confirm_dialog2 = 2131034126;
        public static final int group_call_users_item = 2131034127;
        public static final int plugin_loading_dialog = 2131034128;
        public static final int video_call_receive_fragment = 2131034129;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131099648;

        private string() {}
    }

    public static final class styleable {
        public static final int[] MaxHeightScrollView = {2130771968};
        public static final int MaxHeightScrollView_maxHeight = 0;

        private styleable() {}
    }
}
