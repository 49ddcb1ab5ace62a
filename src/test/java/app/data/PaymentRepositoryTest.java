/*
 * Checks that replacing the stored payment numbers, by deleteAll and then insert on a background
 * thread, leaves exactly the newest row. It also checks that the LiveData from getApi ends up
 * showing that row. A direct row count afterwards rules out the old row surviving behind the
 * LiveData's latest value.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.velbeto.extremetour.Model.PaymentDatabase;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentRepositoryTest {

    @Test
    public void replacingKeepsOnlyTheNewPaymentRow() throws Exception {
        PaymentDatabase database = PaymentDatabase.getInstance(RuntimeEnvironment.getApplication());
        PaymentRepository repository = database.getPaymentRepository();
        AtomicReference<PaymentEntity> shown = new AtomicReference<>();
        LiveData<PaymentEntity> stored = repository.getApi();
        stored.observeForever(shown::set);

        // As WalletLandingView and AddMoneyPage do: deleteAll then insert, off the main thread.
        for (String bkash : new String[]{"01700000001", "01700000002"}) {
            // Each writer is joined before the next one starts, so the two replacements never
            // overlap and the second is the last write.
            Thread writer = new Thread(() -> {
                repository.deleteAll();
                repository.insert(new PaymentEntity(bkash, "n", "r", "add", "room", "join"));
            });
            writer.start();
            writer.join();
        }

        // LiveData delivery goes through the main looper, which Robolectric runs only when idled.
        // The loop drains it every 20 ms until the second number shows or 5 seconds pass.
        long deadline = System.currentTimeMillis() + 5000;
        while ((shown.get() == null || !"01700000002".equals(shown.get().bkash))
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The first value observed may be null or the older row, which is why the loop waits for
        // the newer number rather than for any change.
        assertEquals("01700000002", shown.get().bkash);
        assertEquals("add", shown.get().addmoney);

        AtomicReference<Integer> rows = new AtomicReference<>();
        // Counting with SQL proves the first row was deleted and not just replaced in the
        // LiveData. Like the writes, it runs off the main thread.
        Thread counter = new Thread(() -> {
            try (Cursor cursor = database.query("SELECT COUNT(*) FROM payment", null)) {
                cursor.moveToFirst();
                rows.set(cursor.getInt(0));
            }
        });
        counter.start();
        counter.join();
        assertEquals(Integer.valueOf(1), rows.get());
    }
}
