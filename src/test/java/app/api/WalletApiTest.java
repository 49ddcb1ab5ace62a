/*
 * Checks end to end that WalletApi.refresh writes the logged-in user's wallet, fetched from the
 * stub server, into the ApiDatabase row the wallet screens observe.
 */
package app.api;

import static com.velbeto.extremetour.TestSupport.logIn;
import static com.velbeto.extremetour.TestSupport.server;
import static com.velbeto.extremetour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import app.data.WalletEntity;

import com.velbeto.extremetour.Model.ApiDatabase;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletApiTest {

    @Before
    public void setUp() {
        server();
    }

    @Test
    public void theFetchedWalletFillsTheRowTheWalletScreensRead() {
        logIn("rahim", "rahim123");
        AtomicReference<WalletEntity> stored = new AtomicReference<>();
        // The observer is attached before refresh, so the first non-null value it sees is the
        // written row. observeForever needs no lifecycle owner.
        ApiDatabase.getInstance(RuntimeEnvironment.getApplication()).getWalletDao().getApi().observeForever(stored::set);

        new WalletApi(RuntimeEnvironment.getApplication()).refresh();
        waitFor(() -> stored.get() != null);

        // 500 and 400 are the stub server's wallet figures for rahim.
        assertEquals(500, stored.get().balance);
        assertEquals(400, stored.get().withdrawableamount);
        assertEquals("rahim", stored.get().username);
    }
}
