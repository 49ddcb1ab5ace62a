/*
 * Drives the add-money screen against the stub server. The numbers it shows come from the
 * PaymentDatabase row, copy cards put a number on the clipboard, and verifying a transaction id
 * asks the server to credit it. Results appear as dialogs with dialog_title and dialog_message
 * views. resultDialog waits for a newer dialog so each step reads its own answer. Balances,
 * history and hit counts are read back from the stub server to prove what was or was not credited.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import app.data.PaymentEntity;

import com.velbeto.extremetour.Model.PaymentDatabase;
import com.velbeto.extremetour.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddMoneyPageTest {

    @Test
    public void showsTheStoredNumbersCopiesOneAndCreditsAMatchingTransactionOnce() {
        StubServer server = server();
        logIn("rahim", "rahim123");
        AtomicReference<PaymentEntity> stored = new AtomicReference<>();
        PaymentDatabase.getInstance(RuntimeEnvironment.getApplication()).getPaymentRepository().getApi()
                .observeForever(stored::set);
        // The observer is attached before the page is built, so the row the page stores during
        // start-up is seen.
        AddMoneyPage page = Robolectric.buildActivity(AddMoneyPage.class).setup().get();

        waitFor(() -> stored.get() != null);
        assertEquals("01700000001", stored.get().bkash);
        assertEquals(stored.get().bkash, page.bkashNumberText.getText().toString());
        assertEquals(stored.get().nagad, page.nagadNumberText.getText().toString());
        // The rocket number is compared with the stub server's value directly, not with the row.
        assertEquals("01900000003", page.rocketNumberText.getText().toString());

        page.copyNagadCard.performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The Nagad copy card must copy the same number the page shows for Nagad.
        assertEquals("01800000002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        page.bkashTxnInput.setText("BK7X1A2B3C");
        page.bkashVerifyCard.performClick();
        // Passing null accepts any showing dialog that has a title view.
        Dialog success = resultDialog(null);
        assertEquals("Success", text(success, R.id.dialog_title));
        assertEquals("200 TK has been added to your balance.", text(success, R.id.dialog_message));
        // The balance goes from 500 to 700, which matches the 200 TK in the message.
        assertEquals(700, server.balance("rahim"));

        // The same id a second time is refused by the server. The balance stays at 700 and the
        // history holds one entry for the id, so the credit happened once.
        page.bkashVerifyCard.performClick();
        Dialog reused = resultDialog(success);
        assertEquals("Transaction Failed", text(reused, R.id.dialog_title));
        assertEquals("This transaction ID has already been used", text(reused, R.id.dialog_message));
        assertEquals(700, server.balance("rahim"));
        assertEquals(1, server.history("rahim", "AddMoney").stream().filter(h -> h.txnid.equals("BK7X1A2B3C")).count());

        // OK on the success dialog must finish the page.
        success.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(page.isFinishing());
    }

    /** A refusal in a 2xx answer, an HTTP error and a verify button of another method all end in a failure dialog. */
    @Test
    public void unknownEmptyOrMismatchedTransactionsShowTheFailureDialogAndCreditNothing() {
        // Covers three failures: a refusal in a 2xx answer, an empty id the server rejects, and a
        // bKash verify while Nagad is selected. None may credit anything.
        StubServer server = server();
        logIn("rahim", "rahim123");
        AddMoneyPage page = Robolectric.buildActivity(AddMoneyPage.class).setup().get();

        // Selecting Nagad first makes nagadVerifyCard match the chosen method.
        page.nagadMethodCard.performClick();
        page.nagadTxnInput.setText("NG0000000");
        page.nagadVerifyCard.performClick();
        Dialog unknown = resultDialog(null);
        assertEquals("Transaction Failed", text(unknown, R.id.dialog_title));
        assertEquals("No Nagad payment with transaction ID NG0000000 was found", text(unknown, R.id.dialog_message));

        // The empty id still reaches the server, which answers with its required-fields refusal.
        // That is the second of the two hits counted below.
        page.nagadTxnInput.setText("");
        page.nagadVerifyCard.performClick();
        Dialog empty = resultDialog(unknown);
        assertEquals("Transaction Failed", text(empty, R.id.dialog_title));
        assertEquals("Transaction ID and method are required", text(empty, R.id.dialog_message));

        // bKash verify while Nagad is selected is refused on the device without a request. This is
        // why only two server hits are expected.
        page.bkashTxnInput.setText("BK7X1A2B3C");
        page.bkashVerifyCard.performClick();
        assertEquals("Method Mismatch", text(resultDialog(empty), R.id.dialog_title));

        assertEquals(2, server.hits("/addmoneyauto.php"));
        // The balance is still rahim's starting 500.
        assertEquals(500, server.balance("rahim"));
    }

    /** Waits for a result dialog other than the given one. */
    private static Dialog resultDialog(Dialog previous) {
        // Dialogs are compared by identity with the previous one. The title check skips dialogs
        // that lack the result layout.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != previous && latest.isShowing()
                    && latest.findViewById(R.id.dialog_title) != null;
        });
        // Reads the latest dialog again, which is the one the wait accepted unless a newer dialog
        // appeared in between.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Fails with a cast or null error if the id is not a TextView in that dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
