package net.cydefen.xinglianai;

public final class R {
    public static final class color {
        public static final int shell_accent = 0x7f070000;
        public static final int shell_background = 0x7f070001;
        public static final int shell_muted = 0x7f070002;
        public static final int shell_outline = 0x7f070003;
        public static final int shell_panel = 0x7f070004;
        public static final int shell_text = 0x7f070005;
    }

    public static final class drawable {
        public static final int about_sheet = 0x7f020000;
        public static final int launcher_icon = 0x7f020001;
        public static final int logo_tile = 0x7f020002;
        public static final int primary_button = 0x7f020003;
        public static final int register_button = 0x7f020004;
        public static final int scifi_backdrop = 0x7f020005;
        public static final int site_arrow = 0x7f020006;
        public static final int site_card = 0x7f020007;
    }

    public static final class id {
        public static final int about_actions = 0x7f030000;
        public static final int about_button = 0x7f030001;
        public static final int about_close = 0x7f030002;
        public static final int about_disclaimer = 0x7f030003;
        public static final int about_disclaimer_title = 0x7f030004;
        public static final int about_site_icon = 0x7f030005;
        public static final int about_title = 0x7f030006;
        public static final int about_version = 0x7f030007;
        public static final int about_website = 0x7f030008;
        public static final int announcement_card = 0x7f030009;
        public static final int announcement_text = 0x7f03000a;
        public static final int browser_button = 0x7f03000b;
        public static final int check_updates_button = 0x7f03000c;
        public static final int loading_indicator = 0x7f03000d;
        public static final int mandatory_update = 0x7f03000e;
        public static final int mandatory_update_message = 0x7f03000f;
        public static final int register_button = 0x7f030010;
        public static final int retry_button = 0x7f030011;
        public static final int selector_hint = 0x7f030012;
        public static final int selector_logo = 0x7f030013;
        public static final int selector_title = 0x7f030014;
        public static final int site_list = 0x7f030015;
        public static final int status_logo = 0x7f030016;
        public static final int status_message = 0x7f030017;
        public static final int status_title = 0x7f030018;
        public static final int switch_button = 0x7f030019;
        public static final int switch_divider = 0x7f03001a;
        public static final int update_action = 0x7f03001b;
        public static final int update_message = 0x7f03001c;
        public static final int update_progress = 0x7f03001d;
        public static final int update_result = 0x7f03001e;
        public static final int update_title = 0x7f03001f;
        public static final int web_content = 0x7f030020;
        public static final int xinglian_card_title = 0x7f030021;
        public static final int xinglian_entry = 0x7f030022;
        public static final int xinglian_registration = 0x7f030023;
    }

    public static final class layout {
        public static final int about_sheet = 0x7f040000;
        public static final int page_status = 0x7f040001;
        public static final int site_registration = 0x7f040002;
        public static final int site_screen = 0x7f040003;
        public static final int site_selector = 0x7f040004;
        public static final int update_result = 0x7f040005;
    }

    public static final class string {
        public static final int about = 0x7f050000;
        public static final int about_close = 0x7f050001;
        public static final int about_disclaimer = 0x7f050002;
        public static final int about_disclaimer_title = 0x7f050003;
        public static final int about_title = 0x7f050004;
        public static final int about_version = 0x7f050005;
        public static final int about_website = 0x7f050006;
        public static final int announcement = 0x7f050007;
        public static final int app_name = 0x7f050008;
        public static final int back_to_entry = 0x7f050009;
        public static final int check_updates = 0x7f05000a;
        public static final int choose_site = 0x7f05000b;
        public static final int copy_invite = 0x7f05000c;
        public static final int loading = 0x7f05000d;
        public static final int mandatory_update_message = 0x7f05000e;
        public static final int mandatory_update_title = 0x7f05000f;
        public static final int no_handler = 0x7f050010;
        public static final int no_picker = 0x7f050011;
        public static final int open_browser = 0x7f050012;
        public static final int open_site = 0x7f050013;
        public static final int register = 0x7f050014;
        public static final int register_site = 0x7f050015;
        public static final int registration_hint = 0x7f050016;
        public static final int retry = 0x7f050017;
        public static final int secure_connection_failed = 0x7f050018;
        public static final int switch_site = 0x7f050019;
        public static final int timed_out = 0x7f05001a;
        public static final int unavailable = 0x7f05001b;
        public static final int xinglian_domain = 0x7f05001c;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
        public static final int SiteCard = 0x7f060001;
        public static final int SiteCardDomain = 0x7f060002;
        public static final int SiteCardTitle = 0x7f060003;
    }
}
