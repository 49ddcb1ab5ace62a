/*
 * Room database holding WalletEntity rows in a file named api_database. getInstance opens it once
 * per process, and getWalletDao then builds a single WalletDaoImpl against it on first use.
 */
package com.velbeto.extremetour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.WalletDao;
import app.data.WalletDaoImpl;
import app.data.WalletEntity;

@Database(entities = {WalletEntity.class}, version = 1, exportSchema = false)
public abstract class ApiDatabase extends RoomDatabase {

    // Written only inside the class lock. It is volatile so that a thread seeing it non-null also
    // sees the fully built database.
    public static volatile ApiDatabase instance;

    public WalletDao walletDao;

    // Double-checked locking: the outer test skips the lock once the database is built, and the
    // inner test stops a thread that waited on the lock from building a second one.
    public static ApiDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ApiDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            ApiDatabase.class, "api_database").build();
                }
            }
        }
        return instance;
    }

    // Synchronized on this database, so concurrent first callers share one WalletDaoImpl.
    public synchronized WalletDao getWalletDao() {
        if (walletDao == null) {
            walletDao = new WalletDaoImpl(this);
        }
        return walletDao;
    }
}
