/*
 * Room access to walletdb: insert a row, delete every row, and observe the first row as LiveData.
 */
package app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface WalletDao {

    @Insert
    void insert(WalletEntity walletEntity);

    @Query("DELETE FROM walletdb")
    void deleteAll();

    @Query("SELECT * FROM walletdb LIMIT 1")
    LiveData<WalletEntity> getApi();
}
