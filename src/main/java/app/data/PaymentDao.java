/*
 * Room access to the single payment row: clear it, add one, and observe the first row.
 */
package app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface PaymentDao {

    @Query("DELETE FROM payment")
    void deleteAll();

    /**
     * Uses the default conflict strategy, so callers clear the table with deleteAll first.
     */
    @Insert
    void insertPayment(PaymentEntity payment);

    /**
     * Returns at most one row. The LiveData holds null while the table is empty.
     */
    @Query("SELECT * FROM payment LIMIT 1")
    LiveData<PaymentEntity> getApi();
}
