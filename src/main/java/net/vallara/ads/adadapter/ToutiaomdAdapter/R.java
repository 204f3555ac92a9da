package net.vallara.ads.adadapter.ToutiaomdAdapter;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int tt_mediation_transparent = 0x7f060157;

        private color() {
        }
    }

    public static final class drawable {
        public static final int tt_choice_ic = 0x7f080299;

        private drawable() {
        }
    }

    public static final class id {
        public static final int iv_listitem_express = 0x7f09022a;

        public static final int tt_mediation_admob_developer_view_root_tag_key = 0x7f09050c;

        public static final int tt_mediation_admob_developer_view_tag_key = 0x7f09050d;

        public static final int tt_mediation_gdt_developer_view_logo_tag_key = 0x7f09050e;

        public static final int tt_mediation_gdt_developer_view_root_tag_key = 0x7f09050f;

        public static final int tt_mediation_gdt_developer_view_tag_key = 0x7f090510;

        public static final int tt_mediation_mtg_ad_choice = 0x7f090511;

        private id() {
        }
    }

    public static final class layout {
        public static final int listitem_ad_native_express = 0x7f0c0166;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f100045;

        public static final int tt_mediation_format_adapter_name = 0x7f100279;

        public static final int tt_mediation_format_error_msg = 0x7f10027a;

        public static final int tt_mediation_format_no_ad_error_msg = 0x7f10027b;

        public static final int tt_mediation_format_setting_error_msg = 0x7f10027c;

        public static final int tt_mediation_format_show_success_msg = 0x7f10027d;

        public static final int tt_mediation_format_success_msg = 0x7f10027e;

        public static final int tt_mediation_label_cancel = 0x7f10027f;

        public static final int tt_mediation_label_ok = 0x7f100280;

        public static final int tt_mediation_permission_denied = 0x7f100281;

        public static final int tt_mediation_request_permission_descript_external_storage = 0x7f100282;

        public static final int tt_mediation_request_permission_descript_location = 0x7f100283;

        public static final int tt_mediation_request_permission_descript_read_phone_state = 0x7f100284;

        private string() {
        }
    }

    public static final class xml {
        public static final int toutiao_adapter_file_paths = 0x7f130008;

        private xml() {
        }
    }
}
