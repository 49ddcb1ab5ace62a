/*
 * Room database of SupportEntity rows, stored under support_database. getInstance opens it once
 * per process; getSupportDao then lazily creates the single SupportDaoImpl that works against it.
 */
package com.velbeto.extremetour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.SupportDao;
import app.data.SupportDaoImpl;
import app.data.SupportEntity;

@Database(entities = {SupportEntity.class}, version = 1, exportSchema = false)
public abstract class SupportDatabase extends RoomDatabase {

    public static volatile SupportDatabase instance;

    public SupportDao supportDao;

    // The unlocked check is the fast path after the first build. The locked check makes sure only
    // one database is ever built.
    public static SupportDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SupportDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            SupportDatabase.class, "support_database").build();
                }
            }
        }
        return instance;
    }

    // Synchronized on this database, so the lazy creation cannot produce two DAOs when first calls
    // overlap.
    public synchronized SupportDao getSupportDao() {
        if (supportDao == null) {
            supportDao = new SupportDaoImpl(this);
        }
        return supportDao;
    }
}
