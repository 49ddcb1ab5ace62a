/*
 * Implements PaymentDao over Room for the payment table. Inserts go through an adapter that binds
 * an entity's seven columns, and deleteAll reuses one shared DELETE statement. Both writes check
 * that no suspending transaction is active, then run in their own transaction. getApi returns
 * LiveData of the table's first row, and Room re-runs that query whenever the payment table is
 * invalidated.
 */
package app.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PaymentDao_Impl implements PaymentDao {
    /**
     * The RoomDatabase that owns the connection and transactions; every query and write goes
     * through it.
     */
    public final RoomDatabase __db;
    /**
     * Builds and binds the INSERT for one PaymentEntity; insertPayment calls it inside a
     * transaction.
     */
    public final EntityInsertionAdapter<PaymentEntity> __insertionAdapterOfPaymentEntity;
    /**
     * A single compiled DELETE shared across calls; each use must pair acquire with release.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public PaymentDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        __insertionAdapterOfPaymentEntity = new EntityInsertionAdapter<PaymentEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets SQLite assign the id when it is still 0
                return "INSERT OR ABORT INTO `payment` (`id`,`bkash`,`nagad`,`rocket`,`addmoney`,`roomid`,`matchjoin`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PaymentEntity value) {
                // Slot 1 feeds nullif(?, 0). A new PaymentEntity whose id is still 0 binds 0, the
                // SQL turns that into NULL, and SQLite picks the key; an id of 5 is inserted as 5.
                stmt.bindLong(1, value.id);
                String bkash = value.bkash;
                // Each string column is bound with bindNull when null, so the row stores SQL NULL
                // rather than a value; slots 2 to 7 follow the column order in the INSERT text.
                if (bkash == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, bkash);
                }
                String nagad = value.nagad;
                if (nagad == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, nagad);
                }
                String rocket = value.rocket;
                if (rocket == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, rocket);
                }
                String addmoney = value.addmoney;
                if (addmoney == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, addmoney);
                }
                String roomid = value.roomid;
                if (roomid == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, roomid);
                }
                String matchjoin = value.matchjoin;
                if (matchjoin == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, matchjoin);
                }
            }
        };
        __preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM payment";
            }
        };
    }

    /**
     * Returns an empty list because every column is an int or a String, so no type converters are
     * needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally, so it returns
        // to the shared pool even if the delete throws.
        SupportSQLiteStatement statement = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            // Without this call, endTransaction rolls the work back; an exception skips it, so a
            // failed delete or insert leaves the table unchanged.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(statement);
        }
    }

    @Override
    public void insertPayment(final PaymentEntity payment) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If the insert throws, for example on a duplicate id, the transaction ends unmarked
            // and the exception propagates to the caller.
            __insertionAdapterOfPaymentEntity.insert(payment);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<PaymentEntity> getApi() {
        // The query takes no bind arguments, and LIMIT 1 means only one row is ever read, with no
        // ORDER BY to fix which one.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM payment LIMIT 1", 0);
        // Observes only the payment table, with no wrapping transaction; the Callable runs again
        // for each invalidation while the LiveData is active.
        return __db.getInvalidationTracker().createLiveData(new String[]{"payment"}, false, new Callable<PaymentEntity>() {
            @Override
            public PaymentEntity call() throws Exception {
                PaymentEntity result = null;
                Cursor cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name, so a missing column throws rather than
                    // reading the wrong field.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int bkashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bkash");
                    int nagadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "nagad");
                    int rocketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rocket");
                    int addmoneyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "addmoney");
                    int roomidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "roomid");
                    int matchjoinIndex = CursorUtil.getColumnIndexOrThrow(cursor, "matchjoin");
                    // On an empty table moveToFirst is false, result stays null, and observers
                    // receive null.
                    if (cursor.moveToFirst()) {
                        String bkash = cursor.isNull(bkashIndex) ? null : cursor.getString(bkashIndex);
                        String nagad = cursor.isNull(nagadIndex) ? null : cursor.getString(nagadIndex);
                        String rocket = cursor.isNull(rocketIndex) ? null : cursor.getString(rocketIndex);
                        String addmoney = cursor.isNull(addmoneyIndex) ? null : cursor.getString(addmoneyIndex);
                        String roomid = cursor.isNull(roomidIndex) ? null : cursor.getString(roomidIndex);
                        String matchjoin = cursor.isNull(matchjoinIndex) ? null : cursor.getString(matchjoinIndex);
                        result = new PaymentEntity(bkash, nagad, rocket, addmoney, roomid, matchjoin);
                        // The constructor takes no id, so it is copied from the cursor afterwards.
                        result.id = cursor.getInt(idIndex);
                    }
                } finally {
                    // The cursor is closed in finally so a failed read does not leak it.
                    cursor.close();
                }
                return result;
            }

            @Override
            public void finalize() {
                // Returns the pooled query object when this Callable is finalized, since the
                // LiveData may re-run the query many times before then.
                _statement.release();
            }
        });
    }
}
