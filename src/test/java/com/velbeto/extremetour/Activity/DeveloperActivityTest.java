/*
 * Opens DeveloperActivity against the stub server and checks that the HTML it fetches once is
 * shown as styled text, with its mail address turned into a clickable mailto link.
 */
package com.velbeto.extremetour.Activity;

import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeveloperActivityTest {

    @Test
    public void showsTheServersHtml() {
        StubServer server = server();
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();

        // The page loads asynchronously, so the test waits for the text view to gain any text
        // before reading it.
        waitFor(() -> developer.infoView.getText().length() > 0);
        String text = developer.infoView.getText().toString();
        assertTrue(text, text.startsWith("About the developers"));
        assertTrue(text, text.contains("Write to support@example.com"));
        // Finding the span checks that the HTML link survived as a URLSpan, not only that its
        // words are shown. links[0] is the first link in the text.
        URLSpan[] links = ((Spanned) developer.infoView.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("mailto:support@example.com", links[0].getURL());
        assertEquals(1, server.hits("/developers.php"));
    }
}
