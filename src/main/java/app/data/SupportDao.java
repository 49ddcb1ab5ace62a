/*
 * Room access to the support table: insert a row, delete every row, and observe the first row as
 * LiveData.
 */
package app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface SupportDao {
        @Insert
        void insert(SupportEntity supportEntity);
        @Query("DELETE FROM support")
        void deleteAll();

        @Query("SELECT * FROM support LIMIT 1")
        LiveData<SupportEntity> getApi();
}
