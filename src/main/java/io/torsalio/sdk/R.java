package io.torsalio.sdk;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int slide_in_bottom = 2130772014;
        public static final int slide_out_top = 2130772015;
    }

    public static final class color {
        private color() {
        }

        public static final int background = 2131099677;
        public static final int primary_color = 2131100560;
        public static final int white = 2131100606;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int arrow = 2131230856;
        public static final int custom_alert_dialog_bg = 2131230903;
        public static final int gd_logo = 2131230965;
        public static final int torsalio = 2131230968;
        public static final int torsalio_horizontal = 2131230969;
        public static final int intro_groups = 2131231034;
        public static final int rounded_sheet_background = 2131231268;
        public static final int splash_star_torsalio = 2131231271;
    }

    public static final class font {
        private font() {
        }

        public static final int syne_bold = 2131296256;
        public static final int syne_extrabold = 2131296257;
        public static final int syne_medium = 2131296258;
        public static final int syne_regular = 2131296259;
        public static final int syne_semibold = 2131296260;
    }

    public static final class id {
        private id() {
        }

        public static final int agree = 2131361890;
        public static final int agreement_text = 2131361891;
        public static final int agreement_title = 2131361892;
        public static final int appCompatTextView = 2131361903;
        public static final int app_logo = 2131361905;
        public static final int btnExitNow = 2131361947;
        public static final int btnKeepExploring = 2131361948;
        public static final int ctas = 2131362010;
        public static final int dialogMessage = 2131362031;
        public static final int dialogTitle = 2131362032;
        public static final int errorView = 2131362068;
        public static final int exit = 2131362071;
        public static final int loadingOverlay = 2131362204;
        public static final int lottie = 2131362207;
        public static final int main = 2131362211;
        public static final int materialCardView = 2131362216;
        public static final int materialCardView2 = 2131362217;
        public static final int materialToolbar2 = 2131362218;
        public static final int offer_logo = 2131362489;
        public static final int retryLayout = 2131362789;
        public static final int star = 2131362647;
        public static final int textview = 2131362699;
        public static final int view = 2131362772;
        public static final int webview = 2131362788;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_agreement = 2131558428;
        public static final int activity_webview = 2131558431;
        public static final int fragment_confirm_exit = 2131558498;
        public static final int fragment_redirecting_overlay = 2131558499;
    }

    public static final class raw {
        private raw() {
        }

        public static final int right_arrow = 2131820547;
    }

    public static final class string {
        private string() {
        }

        public static final int agreement_text = 2131886166;
        public static final int hello_blank_fragment = 2131886408;
        public static final int intro_desc = 2131886424;
        public static final int intro_title = 2131886425;
        public static final int offerwall = 2131886589;
        public static final int playtime = 2131886604;
    }

    public static final class style {
        private style() {
        }

        public static final int BottomSheetDialog = 2131951906;
        public static final int CustomAlertDialog = 2131951912;
        public static final int ModalBottomSheetDialog = 2131951956;
        public static final int MyNegativeButtonStyle = 2131951957;
        public static final int MyPositiveButtonStyle = 2131951958;
        public static final int Offerwall_Theme = 2131951960;
        public static final int ShapeAppearance_App_LargeComponent = 2131951992;
        public static final int ToolbarText = 2131952403;
    }
}
