/*
 * Process-wide Room database for GameCard rows, stored under game_card_database. getInstance
 * builds it once, and Room supplies the DAO.
 */
package com.velbeto.extremetour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.GameCard;
import app.data.GameCardDao;

@Database(entities = {GameCard.class}, version = 1, exportSchema = false)
public abstract class GameCardDatabase extends RoomDatabase {

    public static volatile GameCardDatabase instance;

    // The second null test matters because threads queued on the class lock would otherwise each
    // build their own database.
    public static GameCardDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (GameCardDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            GameCardDatabase.class, "game_card_database").build();
                }
            }
        }
        return instance;
    }

    // Room generates the body of this method and returns a DAO bound to this database.
    public abstract GameCardDao gameCardDao();
}
