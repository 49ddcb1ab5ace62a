/*
 * Holds server-relative script paths as string constants. Each path starts with a slash because
 * ApiRequests.buildUrl appends a path to the base URL with no separator, so "/me.php" becomes the
 * base URL followed by "/me.php".
 */
package app.network;

public final class ApiPaths {

    /**
     * EndpointRegistry matches paths by exact string, so a path looked up there must equal an
     * ApiEndpoint path character for character, including the leading slash and the .php suffix;
     * an unknown path throws.
     */
    public static final String NEW_MATCH_JOIN_PATH = "/new_match_join.php";

    public static final String ADD_MONEY_PATH = "/addmoneyauto.php";

    public static final String WITHDRAW_SETTINGS_PATH = "/withdraw_settings.php";

    public static final String REQUEST_WITHDRAW_PATH = "/request_withdraw_yes.php";

    public static final String FETCH_USER_UPDATE_PATH = "/fetch_user_update.php";

    public static final String UPLOAD_PHOTO_PATH = "/upload_profile_photo.php";

    public static final String REGISTER_DEVICE_PATH = "/register_device.php";

    public static final String LOGOUT_PATH = "/auth_logout.php";
    public static final String LOGIN_PATH  = "/auth_login_v2.php";
    public static final String REFRESH_PATH = "/auth_refresh_v2.php";
    public static final String CHECK_BAN_PATH = "/check_ban_v2.php";

    public static final String INTEGRITY_CHECK_PATH = "/integrity_check.php";
    public static final String DEVICE_FINGERPRINT_PATH = "/device_fingerprint.php";
    public static final String PASSWORD_RESET_PATH = "/password_reset_secure.php";

    /**
     * These constants carry no HTTP method, security or caching information; EndpointRegistry
     * reads those from the ApiEndpoint whose path matches.
     */
    public static final String NOTICE_PATH = "/get_notice.php";
    public static final String GAME_CARDS_PATH = "/get_game_cards.php";
    public static final String BANNERS_PATH = "/get_banners.php";
    public static final String SUPPORT_PATH = "/get_support.php";
    public static final String PAYMENT_INSTRUCTION_PATH = "/paymentinstruction.php";
    public static final String TOTAL_MATCH_COUNT_PATH = "/get_total_match_count_new.php";
    public static final String APP_UPDATE_PATH = "/get_app_update.php";
    public static final String REFER_INFO_PATH = "/referinformation.php";
    public static final String DEVELOPERS_PATH = "/developers.php";

    public static final String ME_PATH = "/me.php";
    public static final String MATCHES_PATH = "/get_matches_new.php";
    public static final String MY_MATCHES_PATH = "/get_my_matches.php";
    public static final String RULES_PATH = "/get_rules_new.php";
    public static final String PARTICIPANTS_PATH = "/get_participants.php";
    public static final String RESULTS_PATH = "/get_results_new.php";
    public static final String SHOW_RESULT_PATH = "/show_result.php";
    public static final String TOP_USERS_PATH = "/topusers.php";
    public static final String SINGLE_MATCH_PATH = "/get_single_match.php";
    public static final String WALLET_BALANCE_PATH = "/get_wallet_balance.php";
    public static final String MY_HISTORY_PATH = "/get_myhistory.php";
}
