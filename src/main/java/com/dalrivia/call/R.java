package com.dalrivia.call;

/** Application module resources. */
public final class R {
    private R() {
    }

    public static final class color {
        public static int brand = 2131034145;
        public static int brand_deep = 2131034146;
        public static int call = 2131034155;
        public static int cream = 2131034162;
        public static int end = 2131034205;
        public static int gold = 2131034210;
        public static int ink = 2131034213;
        public static int line = 2131034214;
        public static int logo_paper = 2131034215;
        public static int mist = 2131034815;
        public static int muted = 2131034871;
        public static int paper = 2131034874;
        public static int pine = 2131034875;
        public static int pine_deep = 2131034876;
        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_chip = 2131165307;
        public static int bg_chip_text = 2131165308;
        public static int bg_ext = 2131165309;
        public static int bg_key = 2131165310;
        public static int bg_pulse = 2131165311;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_stat_phone = 2131165344;
        public static int malewa_birds = 2131165357;
        public static int malewa_birds_light = 2131165358;
        public static int malewa_logo = 2131165359;
        public static int malewa_logo_icon = 2131165360;
        private drawable() {
        }
    }

    public static final class id {
        public static int answer = 2131230794;
        public static int app_version = 2131230795;
        public static int backspace = 2131230803;
        public static int book_filters = 2131230809;
        public static int call_avatar = 2131230813;
        public static int call_bar = 2131230814;
        public static int call_bar_end = 2131230815;
        public static int call_bar_open = 2131230816;
        public static int call_bar_text = 2131230817;
        public static int call_button = 2131230818;
        public static int call_ext = 2131230819;
        public static int call_hint = 2131230820;
        public static int call_initials = 2131230821;
        public static int call_name = 2131230822;
        public static int call_pulse = 2131230823;
        public static int call_state = 2131230824;
        public static int call_timer = 2131230825;
        public static int cancel_password = 2131230827;
        public static int confirm_password = 2131230846;
        public static int decline = 2131230861;
        public static int dial_actions = 2131230870;
        public static int dial_number = 2131230871;
        public static int enter = 2131230896;
        public static int ext_admin = 2131230903;
        public static int ext_name = 2131230904;
        public static int ext_number = 2131230905;
        public static int ext_place = 2131230906;
        public static int ext_status = 2131230907;
        public static int extensions = 2131230908;
        public static int filter_all = 2131230914;
        public static int filter_desks = 2131230915;
        public static int filter_recent = 2131230916;
        public static int filter_rooms = 2131230917;
        public static int hangup = 2131230936;
        public static int key0 = 2131230958;
        public static int key1 = 2131230959;
        public static int key2 = 2131230960;
        public static int key3 = 2131230961;
        public static int key4 = 2131230962;
        public static int key5 = 2131230963;
        public static int key6 = 2131230964;
        public static int key7 = 2131230965;
        public static int key8 = 2131230966;
        public static int key9 = 2131230967;
        public static int keyhash = 2131230968;
        public static int keypad = 2131230969;
        public static int keystar = 2131230970;
        public static int leave_call = 2131230973;
        public static int line_error = 2131230979;
        public static int line_password = 2131230980;
        public static int mute = 2131231043;
        public static int new_password = 2131231052;
        public static int open_line = 2131231061;
        public static int open_profile = 2131231062;
        public static int password = 2131231085;
        public static int password_error = 2131231086;
        public static int password_for = 2131231087;
        public static int password_line = 2131231088;
        public static int password_message = 2131231089;
        public static int password_panel = 2131231090;
        public static int people = 2131231095;
        public static int people_search = 2131231096;
        public static int profile_back = 2131231103;
        public static int profile_ext = 2131231104;
        public static int profile_name = 2131231105;
        public static int profile_password = 2131231106;
        public static int profile_sign_out = 2131231107;
        public static int profile_version = 2131231108;
        public static int save_password = 2131231124;
        public static int search = 2131231133;
        public static int server = 2131231147;
        public static int server_box = 2131231148;
        public static int server_toggle = 2131231149;
        public static int show_people = 2131231154;
        public static int sign_in_status = 2131231155;
        public static int speaker = 2131231164;
        public static int update_install = 2131231238;
        public static int update_message = 2131231239;
        public static int update_panel = 2131231240;
        public static int who = 2131231249;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_call = 2131427356;
        public static int activity_gate = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_password = 2131427359;
        public static int activity_phone = 2131427360;
        public static int activity_profile = 2131427361;
        public static int item_extension = 2131427380;
        public static int item_header = 2131427381;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {
        }
    }

    public static final class style {
        public static int Key = 2131755298;
        public static int Theme_BrooksCall = 2131755554;
        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() {
        }
    }
}
