/*
 * Tests the wallet landing screen. With a session, it loads balances from the stub server once and
 * enables its help links and buttons. It then opens the transactions, withdraw and add-money
 * screens, and only add money also finishes the wallet. Without a session, it toasts that login is
 * needed and never calls the balance endpoint.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.velbeto.extremetour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WalletLandingViewTest {

    @Test
    public void showsTheServersWalletAndOpensTheHelpLinksAndTheWalletScreens() {
        StubServer server = server();
        server.setBalance("rahim", 750);
        logIn("rahim", "rahim123");
        WalletLandingView wallet = Robolectric.buildActivity(WalletLandingView.class).setup().get();

        // Both the total and the enabled link are awaited, since the links are turned on when the
        // response is handled. The total of 1150 is the 750 available set above plus 400 pending
        // from the server.
        waitFor(() -> text(wallet, R.id.totalBalanceText).equals("BDT 1150") && wallet.roomIdLink.isEnabled());
        assertEquals("BDT 750", text(wallet, R.id.availableBalanceText));
        assertEquals("BDT 400", text(wallet, R.id.pendingBalanceText));
        assertTrue(wallet.addMoneyLink.isEnabled() && wallet.matchJoinLink.isEnabled());
        // Full alpha with zero tolerance checks that the link is drawn fully opaque, not just
        // enabled.
        assertEquals(1.0f, wallet.addMoneyLink.getAlpha(), 0f);
        assertEquals(1, server.hits("/get_wallet_balance.php"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        wallet.roomIdLink.performClick();
        Intent help = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help URL is expected under the stub server's base URL, as the server supplies it.
        assertEquals(server.baseUrl() + "/help/room-id", help.getDataString());

        wallet.allTransactionsButton.performClick();
        assertEquals(AllTransactionView.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        wallet.withdrawButton.performClick();
        assertEquals(MyWithdraw.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Opening the withdraw screen leaves the wallet open, unlike add money below.
        assertFalse(wallet.isFinishing());
        wallet.addMoneyButton.performClick();
        assertEquals(AddMoneyPage.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void withoutASessionTheWalletAsksForLoginAndSendsNothing() {
        StubServer server = server();
        WalletLandingView wallet = Robolectric.buildActivity(WalletLandingView.class).setup().get();

        waitFor(() -> "Authentication required".equals(ShadowToast.getTextOfLatestToast()));
        // With no request made, the total keeps its initial zero.
        assertEquals("BDT 0", text(wallet, R.id.totalBalanceText));
        assertEquals(0, server.hits("/get_wallet_balance.php"));
    }

    private static String text(WalletLandingView activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
