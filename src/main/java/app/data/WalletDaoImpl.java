/*
 * Implements WalletDao over a RoomDatabase by binding and reading the twelve walletdb columns one
 * by one. insert and deleteAll each run inside their own transaction, committed only when the
 * statement completes, and deleteAll borrows a pooled statement that is returned in finally.
 * getApi returns LiveData backed by the invalidation tracker: while it is observed, the single-row
 * query re-runs after each change to walletdb and delivers a new WalletEntity, or null for an
 * empty table.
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

public final class WalletDaoImpl implements WalletDao {
    public final RoomDatabase __db;

    /**
     * Builds the INSERT once and binds each entity's fields into it on every call.
     */
    public final EntityInsertionAdapter<WalletEntity> __insertionAdapterOfWalletEntity;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public WalletDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWalletEntity = new EntityInsertionAdapter<WalletEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif maps id 0 to NULL so SQLite assigns the next key for a new entity: id 0
                // gets a generated key, while id 7 is stored as 7. OR ABORT makes an existing id
                // throw a constraint error instead of overwriting. Backticks allow the SQL keyword
                // transaction to be used as a column name.
                return "INSERT OR ABORT INTO `walletdb` (`id`,`user_id`,`username`,`amountwon`,`balance`,`bonus`,`kill`,`paid`,`totalplayed`,`transaction`,`withdrawableamount`,`referer_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                              final WalletEntity entity) {
                // Bind indexes start at 1 and follow the column list order exactly; adding a
                // column means changing both the SQL and every index after it.
                statement.bindLong(1, entity.id);
                statement.bindLong(2, entity.user_id);
                // username is the only reference-typed field, so it alone needs a null check; each
                // int is widened to long by bindLong.
                if (entity.username == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.username);
                }
                statement.bindLong(4, entity.amountwon);
                statement.bindLong(5, entity.balance);
                statement.bindLong(6, entity.bonus);
                statement.bindLong(7, entity.kill);
                statement.bindLong(8, entity.paid);
                statement.bindLong(9, entity.totalplayed);
                statement.bindLong(10, entity.transaction);
                statement.bindLong(11, entity.withdrawableamount);
                statement.bindLong(12, entity.referer_id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM walletdb";
            }
        };
    }

    @Override
    public void insert(final WalletEntity walletEntity) {
        __db.assertNotSuspendingTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfWalletEntity.insert(walletEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the pooled statement is
        // returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LiveData<WalletEntity> getApi() {
        // No bind arguments; the query object lives as long as the callable and is released in its
        // finalize, since every invalidation re-runs the same statement.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM walletdb LIMIT 1", 0);
        return __db.getInvalidationTracker().createLiveData(new String[] {"walletdb"}, false, new Callable<WalletEntity>() {
            @Override
            public WalletEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter; a missing column throws.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfAmountwon = CursorUtil.getColumnIndexOrThrow(_cursor, "amountwon");
                    final int _cursorIndexOfBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "balance");
                    final int _cursorIndexOfBonus = CursorUtil.getColumnIndexOrThrow(_cursor, "bonus");
                    final int _cursorIndexOfKill = CursorUtil.getColumnIndexOrThrow(_cursor, "kill");
                    final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
                    final int _cursorIndexOfTotalplayed = CursorUtil.getColumnIndexOrThrow(_cursor, "totalplayed");
                    final int _cursorIndexOfTransaction = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction");
                    final int _cursorIndexOfWithdrawableamount = CursorUtil.getColumnIndexOrThrow(_cursor, "withdrawableamount");
                    final int _cursorIndexOfRefererId = CursorUtil.getColumnIndexOrThrow(_cursor, "referer_id");
                    final WalletEntity _result;
                    // Only the first row is read; an empty table yields null to observers.
                    if (_cursor.moveToFirst()) {
                        final int _tmpUser_id;
                        // Each int column was written from a Java int, so getInt reads it back
                        // unchanged.
                        _tmpUser_id = _cursor.getInt(_cursorIndexOfUserId);
                        final String _tmpUsername;
                        if (_cursor.isNull(_cursorIndexOfUsername)) {
                            _tmpUsername = null;
                        } else {
                            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        }
                        final int _tmpAmountwon;
                        _tmpAmountwon = _cursor.getInt(_cursorIndexOfAmountwon);
                        final int _tmpBalance;
                        _tmpBalance = _cursor.getInt(_cursorIndexOfBalance);
                        final int _tmpBonus;
                        _tmpBonus = _cursor.getInt(_cursorIndexOfBonus);
                        final int _tmpKill;
                        _tmpKill = _cursor.getInt(_cursorIndexOfKill);
                        final int _tmpPaid;
                        _tmpPaid = _cursor.getInt(_cursorIndexOfPaid);
                        final int _tmpTotalplayed;
                        _tmpTotalplayed = _cursor.getInt(_cursorIndexOfTotalplayed);
                        final int _tmpTransaction;
                        _tmpTransaction = _cursor.getInt(_cursorIndexOfTransaction);
                        final int _tmpWithdrawableamount;
                        _tmpWithdrawableamount = _cursor.getInt(_cursorIndexOfWithdrawableamount);
                        final int _tmpReferer_id;
                        _tmpReferer_id = _cursor.getInt(_cursorIndexOfRefererId);
                        // Arguments must follow WalletEntity's constructor order; swapping two
                        // ints such as balance and bonus still compiles but stores each value in
                        // the other's field.
                        _result = new WalletEntity(_tmpUser_id, _tmpUsername, _tmpAmountwon, _tmpBalance, _tmpBonus, _tmpKill, _tmpPaid, _tmpTotalplayed, _tmpTransaction, _tmpWithdrawableamount, _tmpReferer_id);
                        // id is not a constructor parameter, so it is assigned afterwards.
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closed in finally, so the cursor is freed even when a column lookup throws.
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Empty because every column is an int or a String, and neither needs a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
