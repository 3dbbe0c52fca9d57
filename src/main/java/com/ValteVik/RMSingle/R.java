package com.ValteVik.RMSingle;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int polarbear_logo=0x7f020002;
    }
    public static final class id {
        public static final int cancel_button=0x7f050002;
        public static final int input_edit=0x7f050003;
        public static final int loading_image=0x7f050005;
        public static final int ok_button=0x7f050001;
        public static final int region_view=0x7f050004;
        public static final int tool_bar=0x7f050000;
    }
    public static final class layout {
        public static final int input_text_layout=0x7f030000;
        public static final int loading=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int btn_cancel=0x7f04001e;
        public static final int btn_ok=0x7f04001d;
        public static final int iap_desc=0x7f040015;
        public static final int iap_purchase_completed=0x7f040017;
        public static final int iap_purchase_failed=0x7f040018;
        public static final int iap_purchasing=0x7f040016;
        public static final int iap_title=0x7f040014;
        public static final int json_err_invalid_format=0x7f040013;
        public static final int json_err_no_connection=0x7f040011;
        public static final int json_err_server_error=0x7f040012;
        public static final int leader_board_all=0x7f040006;
        public static final int leader_board_format_my_rank=0x7f040003;
        public static final int leader_board_login_button_cancel=0x7f04000e;
        public static final int leader_board_login_button_login=0x7f04000c;
        public static final int leader_board_login_button_register=0x7f04000d;
        public static final int leader_board_login_confirm=0x7f04000a;
        public static final int leader_board_login_id=0x7f040008;
        public static final int leader_board_login_message=0x7f040007;
        public static final int leader_board_login_nickname=0x7f04000b;
        public static final int leader_board_login_password=0x7f040009;
        public static final int leader_board_more=0x7f040002;
        public static final int leader_board_register_err_invalid_confirm=0x7f040010;
        public static final int leader_board_register_err_need_input=0x7f04000f;
        public static final int leader_board_select_photo=0x7f04001a;
        public static final int leader_board_set=0x7f04001b;
        public static final int leader_board_set_profile=0x7f040019;
        public static final int leader_board_title=0x7f040001;
        public static final int leader_board_today=0x7f040004;
        public static final int leader_board_week=0x7f040005;
        public static final int update_notice=0x7f04001c;
    }
}
