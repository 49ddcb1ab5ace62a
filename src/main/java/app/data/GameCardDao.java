/*
 * Room data access for the game_cards table. Reads return only visible rows in sort_order, inserts
 * overwrite rows with the same primary key, and replaceAll swaps the whole table inside one
 * transaction.
 */
package app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public abstract class GameCardDao {

    /**
     * A blocking read that Room does not allow on the main thread.
     */
    @Query("SELECT * FROM game_cards WHERE is_visible = 1 ORDER BY sort_order ASC")
    public abstract List<GameCard> getAllVisibleCardsSync();

    /**
     * Room re-runs this query and emits a new list whenever game_cards changes.
     */
    @Query("SELECT * FROM game_cards WHERE is_visible = 1 ORDER BY sort_order ASC")
    public abstract LiveData<List<GameCard>> getAllVisibleCards();

    /**
     * Returns each section name once, ordered by sort_order.
     */
    @Query("SELECT DISTINCT section FROM game_cards WHERE is_visible = 1 ORDER BY sort_order ASC")
    public abstract List<String> getAllSections();

    /**
     * Returns null when no row has this game type.
     */
    @Query("SELECT * FROM game_cards WHERE game_type = :gameType LIMIT 1")
    public abstract GameCard getByGameType(String gameType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAll(List<GameCard> cards);

    @Query("DELETE FROM game_cards")
    public abstract void deleteAll();

    /**
     * Running both steps in one transaction means a failing insert rolls back the delete, and
     * readers never see the table empty in between.
     */
    @Transaction
    public void replaceAll(List<GameCard> cards) {
        deleteAll();
        insertAll(cards);
    }
}
