/*
 * Covers the home screen. The tests cover its play tab with banners, notice and game cards cached
 * in the local database; the support button and chat tab; the ban check that logs a player out;
 * the ignoring of answers that arrive after the play tab is gone; the one-time notification
 * permission flow; the exit dialog; and the one-time registration of the push id. Each test runs
 * against a fresh stub server with the notification permission granted unless the test denies it.
 * Several tests point the base URL at an unreachable or silent address and restore it in a finally
 * block. The helpers at the end read the current tab, the shown dialogs, the logs and the stored
 * cards.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.prefs;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.texts;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.GameCard;
import app.home.CardAdapter;
import app.play.PlayFragment;
import app.play.ProfileFragment;
import app.play.ResultFragment;

import com.onesignal.OneSignal;
import com.onesignal.user.internal.Subscription;
import com.velbeto.extremetour.Model.GameCardDatabase;
import com.velbeto.extremetour.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import me.relex.circleindicator.CircleIndicator3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import play.ChatFragment;
import stubserver.StubServer;

/** The home screen and its chat tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The notice text the stub server returns, expected both on the home screen and in its popup
     * dialog.
     */
    static final String NOTICE = "Welcome! Room ID and password appear in the match list 10 minutes before each match starts.";
    /**
     * The support link the stub server returns, expected as the data of the intents the support
     * buttons start.
     */
    static final String SUPPORT = "tel:+8801700000000";

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = server();
        // Otherwise the permission request's denial sends MainActivity to the notification settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so any requests begin before the test continues.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void playTabShowsTheServersBannersNoticeAndGameCardsAndKeepsTheCardsForTheNextStart() {
        logIn("rahim", "rahim123");
        MainActivity home = start(new Intent());
        RecyclerView cards = home.findViewById(R.id.game_cards_list);
        // Waits for the counts from the server, not only the card titles, so the match-count
        // requests have also finished.
        waitFor(() -> texts(cards).contains("Full Map\n27 matches found\n"));
        assertTrue(texts(cards).contains("Clash Squad\n2 matches found\n"));
        // The adapter mixes GameCard items with plain string items, and titles reads both in their
        // list order.
        assertEquals(Arrays.asList("Battle Royale", "Full Map", "Clash Squad", "Classic", "Sports", "Football"),
                titles((CardAdapter) cards.getAdapter()));

        assertEquals(NOTICE, ((TextView) home.findViewById(R.id.notice_text)).getText().toString());
        // The notice is also shown in a dialog, whose OK button closes it.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(NOTICE, ((TextView) notice.findViewById(R.id.notice_text)).getText().toString());
        notice.findViewById(R.id.notice_ok).performClick();
        assertFalse(notice.isShowing());

        ViewPager2 banners = home.findViewById(R.id.banner_pager);
        assertEquals(2, banners.getAdapter().getItemCount());
        // The indicator has one dot per banner.
        assertEquals(2, ((CircleIndicator3) home.findViewById(R.id.banner_indicator)).getChildCount());
        // The pager moves on every three seconds and wraps: with two banners it goes 0 to 1, then
        // back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banners.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, banners.getCurrentItem());
        ImageView bannerImage = home.findViewById(R.id.banner_image);
        waitFor(() -> bannerImage.getDrawable() != null);
        // The first banner's link, which no installed app opens here: the tap does nothing.
        shadowOf(app).checkActivities(true);
        ((RecyclerView) banners.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).checkActivities(false);

        // The cards are kept in game_cards: the next start shows them with the server out of reach.
        waitFor(() -> storedCards().size() == 4);
        String base = System.getProperty("native.websiteURL");
        System.setProperty("native.websiteURL", "http://127.0.0.1:1");
        try {
            RecyclerView nextStart = start(new Intent()).findViewById(R.id.game_cards_list);
            waitFor(() -> texts(nextStart).contains("Full Map\n"));
            // Titles from the cache must equal those first shown from the server, in the same
            // order.
            assertEquals(titles((CardAdapter) cards.getAdapter()), titles((CardAdapter) nextStart.getAdapter()));
        } finally {
            System.setProperty("native.websiteURL", base);
        }
    }

    @Test
    public void supportButtonAndChatTabOpenTheServersSupportChatAndEveryTabOpens() {
        logIn("rahim", "rahim123");
        MainActivity home = start(new Intent());
        // The support number comes from the server asynchronously, and the button needs it before
        // it can start anything.
        waitFor(() -> SUPPORT.equals(home.supportNumber));
        home.findViewById(R.id.support_fab).performClick();
        assertEquals(SUPPORT, shadowOf(app).getNextStartedActivity().getDataString());

        home.findViewById(R.id.nav_chat).performClick();
        // Tab switches are fragment transactions, so each check waits for the container's fragment
        // to change type.
        waitFor(() -> tab(home) instanceof ChatFragment);
        assertTrue(texts(tab(home).requireView()).contains("Chat with support"));
        tab(home).requireView().findViewById(R.id.support_chat_button).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(SUPPORT, chat.getDataString());

        home.findViewById(R.id.nav_result).performClick();
        waitFor(() -> tab(home) instanceof ResultFragment);
        home.findViewById(R.id.nav_profile).performClick();
        waitFor(() -> tab(home) instanceof ProfileFragment);
        home.findViewById(R.id.nav_play).performClick();
        waitFor(() -> tab(home) instanceof PlayFragment);
    }

    @Test
    public void aPlayerBannedOnTheServerGetsTheBanDialogAndIsLoggedOutExceptRightAfterLogin() {
        logIn("rahim", "rahim123");
        server.banUser("rahim");
        // A start right after login skips the status check. The game-card request serves as the
        // sign that this start has finished its requests.
        start(new Intent().putExtra("FRESH_LOGIN", true));
        waitFor(() -> server.hits("/get_game_cards.php") == 1);
        assertEquals(0, server.hits("/check_user_status.php"));

        // A normal start checks the user's status and finds the ban set on the server.
        MainActivity home = start(new Intent());
        waitFor(() -> banDialog() != null);
        Dialog ban = banDialog();
        assertEquals("Your account has been banned.",
                ((TextView) ban.findViewById(R.id.user_block_message)).getText().toString());
        // Confirming the ban dialog clears the token, opens the login page and finishes home.
        ban.findViewById(R.id.user_block_ok).performClick();
        assertNull(prefs().getString("access_token", null));
        assertEquals(LoginPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void answersThatFailAfterThePlayTabWasLeftAreIgnored() throws Exception {
        logIn("rahim", "rahim123");
        String base = System.getProperty("native.websiteURL");
        // Takes the connections and never answers; closing it makes the waiting requests fail.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("native.websiteURL", "http://127.0.0.1:" + silent.getLocalPort());
            MainActivity home = start(new Intent());
            Fragment play = tab(home);
            home.findViewById(R.id.nav_chat).performClick();
            // Runs the tab switch now, so the play fragment is detached before any of its requests
            // can fail.
            home.getSupportFragmentManager().executePendingTransactions();
            assertFalse(play.isAdded());
        } finally {
            System.setProperty("native.websiteURL", base);
        }
        // All three requests of the detached play tab have failed and logged their errors.
        waitFor(() -> logged("Error fetching banner data") && logged("Error fetching notice")
                && logged("Error fetching match count"));
        // Runs the failure callbacks posted to the main thread. The test passes if handling them
        // for the detached fragment throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A home screen asks once for the notification permission, and a denial opens the settings once. */
    @Test
    public void theNotificationPermissionIsAskedOnceAndADenialOpensTheSettingsOnce() {
        logIn("rahim", "rahim123");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The denied permission leads to one request start, and the null next start shows there
        // was no second one.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Feeds a denial into the result callback, as the system would after the request.
        controller.get().onRequestPermissionsResult(MainActivity.NOTIFICATION_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Taking the activity through stop and back to resume must start neither a new request nor
        // the settings again.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeLeaving() {
        logIn("rahim", "rahim123");
        MainActivity home = start(new Intent());
        // Back opens the exit dialog rather than finishing. Cancel keeps home open and confirm
        // finishes it.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.exit_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_confirm).performClick();
        assertTrue(home.isFinishing());
    }

    /**
     * OneSignal 5.1.20 gives no push id here: it cannot reach its backend (api.onesignal.com), whose answer would
     * set the id of the push subscription's model. Until then MainActivity retries five times, two seconds apart,
     * and sends nothing; the test then sets that id as the answer would, and the next resume registers it once.
     */
    @Test
    public void aPushIdIsRegisteredOnTheServerOnceAndNotAgain() {
        logIn("rahim", "rahim123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Twelve seconds covers the five retries two seconds apart, with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(MainActivity.MAX_REGISTRATION_RETRIES, home.registrationRetryCount);
        assertEquals(0, server.hits("/register_device.php"));

        ((Subscription) OneSignal.getUser().getPushSubscription()).getModel().setId("push-1");
        controller.pause().resume();
        // The registered id is kept in preferences, and a later resume compares against it.
        waitFor(() -> "push-1".equals(prefs().getString("last_onesignal_id", "")));
        assertEquals(Arrays.asList("push-1"), server.pushIds("rahim"));
        controller.pause().resume();
        home.onSubscriptionChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Neither the second resume nor a subscription change sends the same id again.
        assertEquals(1, server.hits("/register_device.php"));
    }

    private static boolean logged(String text) {
        // Searches every log Robolectric has captured, whatever the tag or level, for the text.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    private static Fragment tab(MainActivity home) {
        // The current tab is whatever fragment the container holds.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Dialog banDialog() {
        // Scans every dialog shown, not just the latest, because the notice dialog may have come
        // up after the ban dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.user_block_message) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static List<String> titles(CardAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Items are GameCard or String. Any other type would fail the cast.
        for (Object item : adapter.items) {
            titles.add(item instanceof GameCard ? ((GameCard) item).getGameTitle() : (String) item);
        }
        return titles;
    }

    private static List<GameCard> storedCards() {
        // The synchronous DAO read runs on its own thread, because Room by default rejects queries
        // on the main thread, which is the test's thread here.
        FutureTask<List<GameCard>> read = new FutureTask<>(() -> GameCardDatabase
                .getInstance(RuntimeEnvironment.getApplication()).gameCardDao().getAllVisibleCardsSync());
        new Thread(read).start();
        try {
            return read.get();
        } catch (Exception e) {
            // A failed or interrupted read fails the test with the cause attached.
            throw new AssertionError(e);
        }
    }
}
