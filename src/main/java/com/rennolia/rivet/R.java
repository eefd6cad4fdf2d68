package com.rennolia.rivet;

/*
 * Resource ID constants for the app's colors, drawables, mipmaps, strings and styles.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int window_background = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}

        public static int chat_background = 0x7f040000;
        public static int ic_add = 0x7f040001;
        public static int ic_back = 0x7f040002;
        public static int ic_chevron_down = 0x7f040009;
        public static int ic_chevron_right = 0x7f04000a;
        public static int ic_close = 0x7f04000b;
        public static int ic_delete = 0x7f04000c;
        public static int ic_edit = 0x7f04000d;
        public static int ic_files = 0x7f04000e;
        public static int ic_history = 0x7f04000f;
        public static int ic_launcher_background = 0x7f040010;
        public static int ic_launcher_foreground = 0x7f040011;
        public static int ic_launcher_monochrome = 0x7f040012;
        public static int ic_pin = 0x7f040013;
        public static int ic_pin_filled = 0x7f040014;
        public static int ic_processes = 0x7f040015;
        public static int ic_send = 0x7f040016;
        public static int ic_settings = 0x7f040017;
        public static int ic_stop = 0x7f040018;
        public static int ic_visibility = 0x7f040019;
        public static int ic_visibility_off = 0x7f04001a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int cancel = 0x7f090009;
        public static int chat_error_dismiss = 0x7f09000a;
        public static int chat_send = 0x7f09000b;
        public static int chat_stop = 0x7f09000c;
        public static int chatgpt_account_fallback = 0x7f09000d;
        public static int chatgpt_models_busy = 0x7f09000e;
        public static int chatgpt_models_failed = 0x7f09000f;
        public static int chatgpt_models_none = 0x7f090010;
        public static int chatgpt_models_unreachable = 0x7f090011;
        public static int chatgpt_plan_intro_body = 0x7f090012;
        public static int chatgpt_plan_intro_title = 0x7f090013;
        public static int chatgpt_plan_not_granted = 0x7f090014;
        public static int chatgpt_signed_in_as = 0x7f090015;
        public static int chatgpt_signin_expired = 0x7f090016;
        public static int chatgpt_signin_failed = 0x7f090017;
        public static int chatgpt_signin_network = 0x7f090018;
        public static int chatgpt_signin_server_error = 0x7f090019;
        public static int chatgpt_signin_timeout = 0x7f09001a;
        public static int chatgpt_usage_limit_body = 0x7f09001b;
        public static int chatgpt_usage_limit_title = 0x7f09001c;
        public static int close = 0x7f09001d;
        public static int continue_with_chatgpt = 0x7f090020;
        public static int free_key_blank = 0x7f090024;
        public static int free_key_hint = 0x7f090025;
        public static int free_key_label = 0x7f090026;
        public static int free_key_save_failed = 0x7f090027;
        public static int free_key_title = 0x7f090028;
        public static int free_models_busy = 0x7f090029;
        public static int free_models_failed = 0x7f09002a;
        public static int free_models_none = 0x7f09002b;
        public static int free_models_unreachable = 0x7f09002c;
        public static int free_provider_save_failed = 0x7f09002d;
        public static int got_it = 0x7f09002e;
        public static int i_have_a_key = 0x7f09002f;
        public static int manage_providers = 0x7f09006b;
        public static int manage_usage = 0x7f09006c;
        public static int model_switch = 0x7f09006d;
        public static int new_conversation = 0x7f09006f;
        public static int open_openrouter = 0x7f090071;
        public static int provider_add = 0x7f090072;
        public static int provider_api_key_label = 0x7f090073;
        public static int provider_api_key_present = 0x7f090074;
        public static int provider_api_key_security_hint = 0x7f090075;
        public static int provider_base_url_label = 0x7f090076;
        public static int provider_cancel = 0x7f090077;
        public static int provider_compatible_base_url_hint = 0x7f090078;
        public static int provider_compatible_hint = 0x7f090079;
        public static int provider_context_window_hint = 0x7f09007a;
        public static int provider_context_window_label = 0x7f09007b;
        public static int provider_delete = 0x7f09007c;
        public static int provider_delete_action = 0x7f09007d;
        public static int provider_delete_confirm = 0x7f09007e;
        public static int provider_edit = 0x7f09007f;
        public static int provider_edit_action = 0x7f090080;
        public static int provider_fetch_models = 0x7f090081;
        public static int provider_headers_hint = 0x7f090082;
        public static int provider_headers_label = 0x7f090083;
        public static int provider_hint_version = 0x7f090084;
        public static int provider_max_output_tokens_hint = 0x7f090085;
        public static int provider_max_output_tokens_label = 0x7f090086;
        public static int provider_model_current = 0x7f090087;
        public static int provider_model_hint = 0x7f090088;
        public static int provider_model_label = 0x7f090089;
        public static int provider_models_loaded = 0x7f09008a;
        public static int provider_models_no_match = 0x7f09008b;
        public static int provider_models_showing = 0x7f09008c;
        public static int provider_name_label = 0x7f09008d;
        public static int provider_new = 0x7f09008e;
        public static int provider_none = 0x7f09008f;
        public static int provider_none_hint = 0x7f090090;
        public static int provider_reasoning_label = 0x7f090091;
        public static int provider_save = 0x7f090092;
        public static int provider_search_models = 0x7f090093;
        public static int provider_section = 0x7f090094;
        public static int provider_test = 0x7f090095;
        public static int reasoning_default = 0x7f090098;
        public static int reasoning_high = 0x7f090099;
        public static int reasoning_low = 0x7f09009a;
        public static int reasoning_max = 0x7f09009b;
        public static int reasoning_medium = 0x7f09009c;
        public static int reasoning_ultra = 0x7f09009d;
        public static int reasoning_xhigh = 0x7f09009e;
        public static int settings = 0x7f0900a0;
        public static int sign_out = 0x7f0900a1;
        public static int start_free = 0x7f0900a2;
        public static int start_free_body = 0x7f0900a3;
        public static int start_free_title = 0x7f0900a4;
        public static int support_body = 0x7f0900a9;
        public static int support_coffee = 0x7f0900aa;
        public static int support_heading = 0x7f0900ab;
        public static int support_no_browser = 0x7f0900ac;
        public static int support_upi_copied = 0x7f0900ad;
        public static int support_upi_label = 0x7f0900ae;
        public static int type_anthropic = 0x7f0900b4;
        public static int type_chatgpt_plan = 0x7f0900b5;
        public static int type_gemini = 0x7f0900b6;
        public static int type_openai = 0x7f0900b7;
        public static int type_openai_compatible = 0x7f0900b8;
        public static int type_openrouter = 0x7f0900b9;
        public static int using_chatgpt_plan = 0x7f0900ba;
    }

    public static final class style {
        private style() {}

        public static int Theme_Rivet = 0x7f0a000a;
    }
}
