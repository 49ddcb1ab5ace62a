/*
 * Implements SupportDao over a RoomDatabase for the two-column support table. insert and deleteAll
 * each run in their own transaction, committed only if the statement completes, and deleteAll
 * borrows a pooled statement that is returned in finally. getApi wraps a single-row query in
 * LiveData from the invalidation tracker, so while it is observed the query re-runs after each
 * change to support and yields a SupportEntity, or null when the table is empty.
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

public final class SupportDaoImpl implements SupportDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<SupportEntity> __insertionAdapterOfSupportEntity;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SupportDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSupportEntity = new EntityInsertionAdapter<SupportEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif turns id 0 into NULL so SQLite picks the key for a new entity; for
                // example, id 0 gets the next key while id 3 is kept. OR ABORT makes a duplicate
                // id throw rather than replace the row.
                return "INSERT OR ABORT INTO `support` (`id`,`support_number`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                              final SupportEntity entity) {
                // Index 1 is id and index 2 is support_number, which is bound as NULL when the
                // field is null.
                statement.bindLong(1, entity.id);
                if (entity.support_number == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.support_number);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM support";
            }
        };
    }

    @Override
    public void insert(final SupportEntity supportEntity) {
        __db.assertNotSuspendingTransaction();
        // endTransaction in finally rolls back when the insert throws before
        // setTransactionSuccessful.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSupportEntity.insert(supportEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Released in finally, so the pooled statement is returned even when the delete throws.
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
    public LiveData<SupportEntity> getApi() {
        // Released in the callable's finalize, not after each run, since every invalidation
        // re-executes this same query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM support LIMIT 1", 0);
        return __db.getInvalidationTracker().createLiveData(new String[] {"support"}, false, new Callable<SupportEntity>() {
            @Override
            public SupportEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSupportNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "support_number");
                    final SupportEntity _result;
                    // An empty table gives null, which observers must expect.
                    if (_cursor.moveToFirst()) {
                        final String _tmpSupportNumber;
                        if (_cursor.isNull(_cursorIndexOfSupportNumber)) {
                            _tmpSupportNumber = null;
                        } else {
                            _tmpSupportNumber = _cursor.getString(_cursorIndexOfSupportNumber);
                        }
                        _result = new SupportEntity(_tmpSupportNumber);
                        // id is set after construction because the constructor takes only
                        // support_number.
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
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
     * Empty because the two columns are an int and a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
