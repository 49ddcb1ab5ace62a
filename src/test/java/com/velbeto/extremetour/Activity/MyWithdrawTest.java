/*
 * Tests MyWithdraw in three parts: the limits and balance it shows from the server, the checks it
 * makes locally before sending, and the server's refusals. The first test sets its own rules; the
 * others see the stub's defaults, which show a daily limit of 2 and a minimum of 150. Refusals
 * arrive as an error dialog, found through errorDialog, while local input errors come as toasts.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.velbeto.extremetour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyWithdrawTest {

    @Test
    public void showsTheServersLimitsAndAValidRequestLowersTheWithdrawableAmount() {
        StubServer server = server();
        // Rules of a 200 minimum and 3 requests a day, shown in minAmountText and limitText.
        server.setWithdrawRules(200, 3);
        logIn("rahim", "rahim123");
        MyWithdraw withdraw = Robolectric.buildActivity(MyWithdraw.class).setup().get();

        // The limit and the balance are both polled, so neither is read before its response is
        // applied.
        waitFor(() -> withdraw.limitText.getText().toString().equals("3")
                && withdraw.balanceText.getText().toString().equals("BDT 400"));
        assertEquals("সর্বনিম্ন উইথড্র: ৳200", withdraw.minAmountText.getText().toString());
        assertEquals("3", withdraw.remainingText.getText().toString());
        assertEquals("0", withdraw.usedText.getText().toString());

        withdraw.bkashCard.performClick();
        withdraw.accountInput.setText("01711000001");
        withdraw.amountInput.setText("250");
        withdraw.submitButton.performClick();

        // A successful request finishes the activity. Its toast quotes the txnid of the newest
        // Withdraw history entry, and 400 − 250 leaves 150 withdrawable.
        waitFor(() -> withdraw.isFinishing());
        String txnid = server.history("rahim", "Withdraw").get(0).txnid;
        assertEquals("Withdrawal successful. TXNID: " + txnid, ShadowToast.getTextOfLatestToast());
        assertEquals(150, server.withdrawableAmount("rahim"));
    }

    @Test
    public void methodFieldsIntegerAndMinimumAreCheckedBeforeSending() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        MyWithdraw withdraw = Robolectric.buildActivity(MyWithdraw.class).setup().get();
        waitFor(() -> withdraw.limitText.getText().toString().equals("2"));

        // The checks fire in order: method, empty fields, whole number, then minimum. 199.5 is
        // refused as not a whole number even though it is above the minimum.
        withdraw.submitButton.performClick();
        assertEquals("Please select a payment method", ShadowToast.getTextOfLatestToast());
        withdraw.nagadCard.performClick();
        withdraw.submitButton.performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        withdraw.accountInput.setText("01811000001");
        withdraw.amountInput.setText("199.5");
        withdraw.submitButton.performClick();
        assertEquals("Please enter a valid amount", ShadowToast.getTextOfLatestToast());
        // 149 is one below the default minimum of 150, so an error dialog opens instead of a
        // toast.
        withdraw.amountInput.setText("149");
        withdraw.submitButton.performClick();
        assertEquals("The minimum withdrawal amount is ৳150", text(errorDialog(null), R.id.errorMessage));

        // No withdraw request reached the server, so the balance is untouched.
        assertEquals(0, server.hits("/request_withdraw_yes.php"));
        assertEquals(400, server.withdrawableAmount("rahim"));
    }

    @Test
    public void overTheBalanceOrTheDailyLimitShowsTheServersError() {
        StubServer server = server();
        // One withdrawal recorded today leaves one of the default two, as usedText and
        // remainingText show.
        server.addHistory("rahim", "Withdraw", "WDTODAY1", 150);
        logIn("rahim", "rahim123");
        MyWithdraw withdraw = Robolectric.buildActivity(MyWithdraw.class).setup().get();
        waitFor(() -> withdraw.usedText.getText().toString().equals("1"));
        assertEquals("1", withdraw.remainingText.getText().toString());

        withdraw.rocketCard.performClick();
        withdraw.accountInput.setText("01911000001");
        // 500 exceeds the 400 available, so the server refuses it.
        withdraw.amountInput.setText("500");
        withdraw.submitButton.performClick();
        Dialog overBalance = errorDialog(null);
        assertEquals("Withdrawal Failed", text(overBalance, R.id.errorTitle));
        assertEquals("Insufficient withdrawable balance (400 TK available)", text(overBalance, R.id.errorMessage));

        // A second entry added directly on the server reaches the daily limit of 2. The 200 below
        // is within the balance and above the minimum, so only the limit can refuse it.
        server.addHistory("rahim", "Withdraw", "WDTODAY2", 150);
        withdraw.amountInput.setText("200");
        withdraw.submitButton.performClick();
        // Passing the earlier dialog makes the wait skip it, so its old message is not read by
        // mistake.
        assertEquals("Daily withdraw request limit reached (2 per day)",
                text(errorDialog(overBalance), R.id.errorMessage));

        // Neither refusal changed the amount or closed the screen.
        assertEquals(400, server.withdrawableAmount("rahim"));
        assertFalse(withdraw.isFinishing());
    }

    /** Waits for an error dialog other than the given one. */
    private static Dialog errorDialog(Dialog previous) {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The errorTitle view separates error dialogs from any other dialog the screen shows.
            return latest != null && latest != previous && latest.isShowing()
                    && latest.findViewById(R.id.errorTitle) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
