package com.example.shareb;

/**
 * 资源索引常量。
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btn_register = 2131230845, btn_create_family = 2131230836, btn_login = 2131230842,
                btn_check_code = 2131230833, btn_logout = 2131230843, btn_settle_all = 2131230847;
        public static int btn_add_bill = 2131230831, btn_del_bill = 2131230838, btn_edit_bill = 2131230840,
                btn_reopen_bill = 2131230846;
        public static int btn_reg_pick_qr = 2131230844, btn_create_pick_qr = 2131230837;
        public static int btn_add_member = 2131230832, btn_edit_member = 2131230841, btn_del_member = 2131230839;
        public static int btn_copy_code = 2131230835, btn_settle_one = 2131230848, btn_confirm_all = 2131230834;
        public static int f_save = 2131230940, f_amount = 2131230936, f_title = 2131230941, f_payer = 2131230939,
                f_participants = 2131230938, f_check_all = 2131230937;
        public static int empty_history = 2131230926, empty_tip = 2131230927, empty_transfer = 2131230928;
        public static int reg_family_name = 2131231166, login_family_name = 2131231019;
        public static int member_list = 2131231070, bill_list = 2131230818, history_list = 2131230975,
                transfer_list = 2131231287;
        public static int input_family_name = 2131230993, input_login_name = 2131230994,
                input_login_password = 2131230995;
        public static int input_reg_name = 2131230996, input_reg_password = 2131230997,
                input_create_name = 2131230991, input_create_password = 2131230992;
        public static int input_code = 2131230990;
        public static int link_back_code = 2131231012, link_back_code2 = 2131231013, link_back_login = 2131231014,
                link_register = 2131231016, link_create_family = 2131231015;
        public static int nav_members = 2131231106, nav_bills = 2131231105, nav_settle = 2131231107;
        public static int fragment_host = 2131230957;
        public static int m_name = 2131231022, m_password = 2131231023, m_qr_img = 2131231027,
                m_qr_placeholder = 2131231029, m_qr_box = 2131231026, m_qr_preview = 2131231030;
        public static int m_pick_qr = 2131231025, m_remove_qr = 2131231032, m_password_row = 2131231024,
                m_self_tip = 2131231034, m_qr_label = 2131231028, m_qr_tip = 2131231031, m_save = 2131231033;
        public static int t_from = 2131231243, t_to = 2131231248, t_amount = 2131231242, t_note = 2131231244,
                t_qr_img = 2131231246, t_qr_placeholder = 2131231247, t_qr_box = 2131231245;
        public static int balance_strip = 2131230811, bill_title = 2131230822, bill_amount = 2131230817,
                bill_meta = 2131230819, bill_participants = 2131230820, bill_share = 2131230821;
        public static int b_name = 2131230808, b_status = 2131230809, badge_settled = 2131230810,
                swipe = 2131231241, h_flow = 2131230969, h_amount = 2131230968, h_meta = 2131230970;
        public static int hdr_family_name = 2131230971, hdr_user_name = 2131230972, bottom_nav = 2131230826;
        public static int main = 2131231035, app_container = 2131230800, login_progress = 2131231020,
                boot_progress = 2131230824;
        public static int me_name = 2131231061, me_oldpwd = 2131231062, me_pwd = 2131231063, me_pwd2 = 2131231064;
        public static int me_qr_img = 2131231065, me_qr_placeholder = 2131231066, me_qr_upload = 2131231068,
                me_qr_remove = 2131231067, me_save = 2131231069;
        public static int step_code = 2131231232, step_create = 2131231233, step_login = 2131231234,
                step_register = 2131231235;
        public static int create_qr_preview = 2131230884, reg_qr_preview = 2131231167;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356, activity_main = 2131427357, fragment_members = 2131427377,
                fragment_bills = 2131427376, fragment_settle = 2131427378;
        public static int dialog_member = 2131427375, dialog_bill = 2131427374;
        public static int item_member = 2131427382, item_bill = 2131427380, item_history = 2131427381,
                item_balance = 2131427379, item_transfer = 2131427383;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class menu {
        private menu() {}
        public static int menu_bottom = 2131558400;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131034837, primary_dark = 2131034838, accent = 2131034137,
                accent_dark = 2131034138, bg = 2131034147, white = 2131034864, text_main = 2131034861,
                text_light = 2131034860;
        public static int border = 2131034148, danger = 2131034161, settled_gray = 2131034853,
                ic_launcher_background = 2131034210;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_input = 2131165307, bg_chip = 2131165306, bg_qr_box = 2131165308, bg_tag = 2131165309,
                ic_launcher_background = 2131165327, ic_launcher_foreground = 2131165328;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616, data_extraction_rules = 2131951617;
    }

    public static final class style {
        private style() {}
        public static int Theme_ShareB = 2131821171, Base_Theme_ShareB = 2131820664, NavIndicator = 2131820855;
    }
}
