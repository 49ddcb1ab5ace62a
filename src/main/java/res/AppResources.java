/*
 * Copies generated R ids into int constants, grouped by resource type in nested classes: layouts,
 * view ids, drawables, colors and styles. Code reads, for example, AppResources.IdRes.otp_1 and
 * gets the same int as R.id.otp_1. Renaming a resource in XML means changing the right-hand side
 * here. Nothing is computed and nothing holds state.
 */
package res;

import com.velbeto.extremetour.R;

/**
 * The app's resource ids under the names the code uses.
 */
public final class AppResources {

    /**
     * Most names match their layout files, but dialogLayout, registrationLayout and
     * seeResultLayout are camel-case aliases for dialog_layout, registration_layout and
     * see_result_layout.
     */
    public static final class LayoutRes {
        public static final int activity_add_money = R.layout.activity_add_money;
        public static final int activity_all_history = R.layout.activity_all_history;
        public static final int activity_forget_password = R.layout.activity_forget_password;
        public static final int activity_match_details = R.layout.activity_match_details;
        public static final int activity_my_profile_section = R.layout.activity_my_profile_section;
        public static final int dialogLayout = R.layout.dialog_layout;
        public static final int dialog_participants_locked = R.layout.dialog_participants_locked;
        public static final int dialog_result = R.layout.dialog_result;
        public static final int dialog_room_details = R.layout.dialog_room_details;
        public static final int item_banner = R.layout.item_banner;
        public static final int item_game_card = R.layout.item_game_card;
        public static final int item_section_header = R.layout.item_section_header;
        public static final int registrationLayout = R.layout.registration_layout;
        public static final int seeResultLayout = R.layout.see_result_layout;
    }

    /**
     * camelCase and snake_case ids sit side by side. Look-alike pairs such as backButton and
     * back_button are different ids, and findViewById returns null for whichever one the inflated
     * layout does not declare.
     */
    public static final class IdRes {
        public static final int all_history_root = R.id.all_history_root;
        public static final int amount_input = R.id.amount_input;
        public static final int backButton = R.id.backButton;
        public static final int back_button = R.id.back_button;
        public static final int banner_image = R.id.banner_image;
        /**
         * The bkash, nagad and rocket groups each use the same suffixes: method_card,
         * details_layout, number_text, txn_input and verify_card. Each method also has its own
         * copy_..._card.
         */
        public static final int bkash_details_layout = R.id.bkash_details_layout;
        public static final int bkash_method_card = R.id.bkash_method_card;
        public static final int bkash_number_text = R.id.bkash_number_text;
        public static final int bkash_txn_input = R.id.bkash_txn_input;
        public static final int bkash_verify_card = R.id.bkash_verify_card;
        public static final int change_password_button = R.id.change_password_button;
        public static final int change_password_progress = R.id.change_password_progress;
        public static final int confirm_password_input = R.id.confirm_password_input;
        public static final int continue_button = R.id.continue_button;
        public static final int continue_progress = R.id.continue_progress;
        public static final int copy_bkash_card = R.id.copy_bkash_card;
        public static final int copy_nagad_card = R.id.copy_nagad_card;
        public static final int copy_rocket_card = R.id.copy_rocket_card;
        public static final int copy_room_id_button = R.id.copy_room_id_button;
        public static final int copy_room_pass_button = R.id.copy_room_pass_button;
        public static final int current_password_input = R.id.current_password_input;
        public static final int dateTimeView = R.id.dateTimeView;
        public static final int details_entry_fee = R.id.details_entry_fee;
        public static final int details_entry_type = R.id.details_entry_type;
        public static final int details_map_name = R.id.details_map_name;
        public static final int details_match_number = R.id.details_match_number;
        public static final int details_per_kill = R.id.details_per_kill;
        public static final int details_title = R.id.details_title;
        public static final int details_version = R.id.details_version;
        public static final int details_winning_point = R.id.details_winning_point;
        /**
         * dialogMessage, dialogOkButton and dialogTitle are separate ids from dialog_message,
         * dialog_ok_button and dialog_title; each works only with the layout that declares it.
         */
        public static final int dialogMessage = R.id.dialogMessage;
        public static final int dialogOkButton = R.id.dialogOkButton;
        public static final int dialogTitle = R.id.dialogTitle;
        public static final int dialog_icon = R.id.dialog_icon;
        public static final int dialog_message = R.id.dialog_message;
        public static final int dialog_ok_button = R.id.dialog_ok_button;
        public static final int dialog_title = R.id.dialog_title;
        public static final int emailField = R.id.emailField;
        public static final int email_input = R.id.email_input;
        public static final int email_step_layout = R.id.email_step_layout;
        public static final int entryFeeView = R.id.entryFeeView;
        public static final int game_badge = R.id.game_badge;
        public static final int game_image = R.id.game_image;
        public static final int game_match_count = R.id.game_match_count;
        public static final int game_title = R.id.game_title;
        public static final int home_button = R.id.home_button;
        public static final int locked_dialog_button = R.id.locked_dialog_button;
        public static final int locked_dialog_icon = R.id.locked_dialog_icon;
        public static final int locked_dialog_message = R.id.locked_dialog_message;
        public static final int locked_dialog_title = R.id.locked_dialog_title;
        public static final int main = R.id.main;
        public static final int nagad_details_layout = R.id.nagad_details_layout;
        public static final int nagad_method_card = R.id.nagad_method_card;
        public static final int nagad_number_text = R.id.nagad_number_text;
        public static final int nagad_txn_input = R.id.nagad_txn_input;
        public static final int nagad_verify_card = R.id.nagad_verify_card;
        public static final int new_password_input = R.id.new_password_input;
        /**
         * One constant per box, otp_1 to otp_6, with no array. A seventh box would need its own
         * constant here.
         */
        public static final int otp_1 = R.id.otp_1;
        public static final int otp_2 = R.id.otp_2;
        public static final int otp_3 = R.id.otp_3;
        public static final int otp_4 = R.id.otp_4;
        public static final int otp_5 = R.id.otp_5;
        public static final int otp_6 = R.id.otp_6;
        public static final int otp_step_layout = R.id.otp_step_layout;
        public static final int participantsRecycler = R.id.participantsRecycler;
        public static final int passwordField = R.id.passwordField;
        public static final int password_input = R.id.password_input;
        public static final int perKillView = R.id.perKillView;
        public static final int phoneField = R.id.phoneField;
        public static final int phone_input = R.id.phone_input;
        public static final int prizeView = R.id.prizeView;
        public static final int progress_bar = R.id.progress_bar;
        public static final int recycler_view = R.id.recycler_view;
        public static final int reference_input = R.id.reference_input;
        public static final int referralField = R.id.referralField;
        public static final int registerButton = R.id.registerButton;
        public static final int reset_password_layout = R.id.reset_password_layout;
        public static final int rocket_details_layout = R.id.rocket_details_layout;
        public static final int rocket_method_card = R.id.rocket_method_card;
        public static final int rocket_number_text = R.id.rocket_number_text;
        public static final int rocket_txn_input = R.id.rocket_txn_input;
        public static final int rocket_verify_card = R.id.rocket_verify_card;
        public static final int room_close_button = R.id.room_close_button;
        public static final int room_dialog_title = R.id.room_dialog_title;
        public static final int room_id_text = R.id.room_id_text;
        public static final int room_info_layout = R.id.room_info_layout;
        public static final int room_pass_text = R.id.room_pass_text;
        public static final int room_status_icon = R.id.room_status_icon;
        public static final int room_status_text = R.id.room_status_text;
        public static final int rootView = R.id.rootView;
        public static final int rules_header_layout = R.id.rules_header_layout;
        public static final int rules_layout = R.id.rules_layout;
        public static final int save_button = R.id.save_button;
        public static final int scroll_view = R.id.scroll_view;
        public static final int section_title = R.id.section_title;
        /**
         * Three separate step ids, step1_pill to step3_pill. DrawableRes separately holds
         * pill_active and pill_inactive.
         */
        public static final int step1_pill = R.id.step1_pill;
        public static final int step2_pill = R.id.step2_pill;
        public static final int step3_pill = R.id.step3_pill;
        public static final int success_layout = R.id.success_layout;
        public static final int titleView = R.id.titleView;
        public static final int txt_player_label = R.id.txt_player_label;
        public static final int txt_rules = R.id.txt_rules;
        public static final int usernameField = R.id.usernameField;
        public static final int username_input = R.id.username_input;
        public static final int username_text = R.id.username_text;
        public static final int verify_otp_button = R.id.verify_otp_button;
        public static final int verify_otp_progress = R.id.verify_otp_progress;
        public static final int winnersRecycler = R.id.winnersRecycler;
    }

    public static final class DrawableRes {
        public static final int ic_efootball = R.drawable.ic_efootball;
        public static final int ic_freefire = R.drawable.ic_freefire;
        public static final int ic_freefire_cs = R.drawable.ic_freefire_cs;
        public static final int ic_pubg = R.drawable.ic_pubg;
        public static final int ic_pubg_tdm = R.drawable.ic_pubg_tdm;
        public static final int ic_room_pending = R.drawable.ic_room_pending;
        public static final int ic_room_ready = R.drawable.ic_room_ready;
        public static final int ic_success = R.drawable.ic_success;
        public static final int ic_tournament = R.drawable.ic_tournament;
        public static final int ic_valorant = R.drawable.ic_valorant;
        public static final int pill_active = R.drawable.pill_active;
        public static final int pill_inactive = R.drawable.pill_inactive;
        public static final int room_dialog_background = R.drawable.room_dialog_background;
    }

    public static final class ColorRes {
        /**
         * Holds a resource id, not a color value; resolve it through a Context, for example
         * ContextCompat.getColor, before drawing with it.
         */
        public static final int success_color = R.color.success_color;
    }

    public static final class StyleRes {
        /**
         * A style resource id, not an attribute reference. It can be passed wherever Android takes
         * a style id.
         */
        public static final int participants_dialog_style = R.style.participants_dialog_style;
    }
}
