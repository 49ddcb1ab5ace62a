/*
 * Drives the refer-and-earn screen under Robolectric against the stub server. The promo code shown
 * comes straight from the "name" extra, and the referral message is filled in later by one
 * referral-information request. Tapping share launches a chooser that wraps a plain-text send
 * whose text ends with the code. Without the extra, the layout's own placeholder text stays in
 * place.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReferandEarnTest {

    @Test
    public void showsThePromoCodeAndTheServersMessageAndSharesAnInviteWithTheCode() {
        StubServer server = server();
        ReferandEarn refer = Robolectric.buildActivity(ReferandEarn.class,
                new Intent().putExtra("name", "rahim")).setup().get();

        assertEquals("rahim", refer.promoCodeText.getText().toString());
        // The message arrives from a background request, so the test polls instead of reading it
        // right after setup. The hit count is checked only afterwards, once the request has surely
        // completed.
        waitFor(() -> refer.referMessageText.getText().toString().startsWith("Share your username"));
        assertEquals(1, server.hits("/referinformation.php"));

        refer.shareButton.performClick();
        // The activity's shadow records the started intent without launching anything, so the
        // chooser can be inspected directly.
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nPromo Code: rahim"));
    }

    @Test
    public void withoutANameTheLayoutsPromoTextStays() {
        server();
        ReferandEarn refer = Robolectric.buildActivity(ReferandEarn.class).setup().get();
        assertEquals("-", refer.promoCodeText.getText().toString());
    }
}
