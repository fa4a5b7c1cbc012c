package fi.lansanor.voima;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int voima_border = 0x7f050305;
        public static int voima_primary = 0x7f050306;
        public static int voima_primary_dark = 0x7f050307;
        public static int voima_surface = 0x7f050308;
        public static int voima_surface_alt = 0x7f050309;
        public static int voima_text = 0x7f05030a;
        public static int voima_text_muted = 0x7f05030b;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int overlay_action_button = 0x7f0700e1;
        public static int overlay_action_button_secondary = 0x7f0700e2;
        public static int overlay_countdown_badge = 0x7f0700e3;
        public static int overlay_side_button = 0x7f0700e4;
        public static int overlay_weight_card = 0x7f0700e5;
        public static int voima_icon = 0x7f0700e9;
    }

    public static final class id {
        private id() {
        }

        public static int actionPanel = 0x7f080033;
        public static int action_plugins = 0x7f080045;
        public static int action_reload = 0x7f080046;
        public static int athleteNameText = 0x7f080057;
        public static int countdownText = 0x7f08008a;
        public static int decreaseButton = 0x7f080095;
        public static int dismissButton = 0x7f0800a6;
        public static int headerPanel = 0x7f0800da;
        public static int increaseButton = 0x7f0800eb;
        public static int installPluginButton = 0x7f0800ee;
        public static int leftGuide = 0x7f0800f8;
        public static int liftMetaText = 0x7f0800fb;
        public static int pluginDescription = 0x7f08016f;
        public static int pluginEmptyState = 0x7f080170;
        public static int pluginEnabledSwitch = 0x7f080171;
        public static int pluginListContainer = 0x7f080172;
        public static int pluginMeta = 0x7f080173;
        public static int pluginName = 0x7f080174;
        public static int pluginRemoveButton = 0x7f080175;
        public static int pluginToolbar = 0x7f080176;
        public static int previousWeightText = 0x7f08017a;
        public static int rightGuide = 0x7f080183;
        public static int stepText = 0x7f0801c1;
        public static int submitButton = 0x7f0801c5;
        public static int toolbar = 0x7f0801eb;
        public static int webView = 0x7f080209;
        public static int weightCard = 0x7f08020a;
        public static int weightText = 0x7f08020b;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int activity_plugin_manager = 0x7f0b001d;
        public static int item_plugin = 0x7f0b0030;
        public static int overlay_declaration = 0x7f0b006a;
    }

    public static final class menu {
        private menu() {
        }

        public static int main_menu = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int dismiss_button = 0x7f0f002f;
        public static int file_picker_error = 0x7f0f0035;
        public static int menu_plugins = 0x7f0f005f;
        public static int menu_reload = 0x7f0f0060;
        public static int plugin_empty_state = 0x7f0f00a4;
        public static int plugin_enabled_label = 0x7f0f00a5;
        public static int plugin_install_button = 0x7f0f00a6;
        public static int plugin_install_failed_message = 0x7f0f00a7;
        public static int plugin_install_failed_title = 0x7f0f00a8;
        public static int plugin_installed = 0x7f0f00a9;
        public static int plugin_manager_intro = 0x7f0f00aa;
        public static int plugin_manager_title = 0x7f0f00ab;
        public static int plugin_meta = 0x7f0f00ac;
        public static int plugin_no_description = 0x7f0f00ad;
        public static int plugin_remove_button = 0x7f0f00ae;
        public static int plugin_remove_confirm = 0x7f0f00af;
        public static int plugin_remove_message = 0x7f0f00b0;
        public static int plugin_remove_title = 0x7f0f00b1;
        public static int submit_button = 0x7f0f00b9;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_VoimaAndroid = 0x7f100274;
    }
}
