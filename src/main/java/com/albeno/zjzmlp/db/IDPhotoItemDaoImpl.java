/*
 * Implements IDPhotoItemDao against id_photo_item_table, using two statement adapters built once
 * in the constructor and a hand-written cursor mapping in getAll. Inserts replace rows that share
 * an id, and deletes match on id only. Both batch writes run inside one database transaction, so a
 * batch either commits as a whole or not at all.
 */
package com.albeno.zjzmlp.db;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.albeno.zjzmlp.model.IDPhotoItem;

import java.util.ArrayList;
import java.util.List;

public class IDPhotoItemDaoImpl implements IDPhotoItemDao {

    private final RoomDatabase database;

    /**
     * Binds one IDPhotoItem for each execution of the INSERT OR REPLACE statement and is reused
     * for every item in a batch.
     */
    private final  android.arch.persistence.room.EntityInsertionAdapter<IDPhotoItem> insertionAdapter;

    private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter<IDPhotoItem> deletionAdapter;

    public IDPhotoItemDaoImpl(RoomDatabase database) {
        this.database = database;

        this.insertionAdapter = new android.arch.persistence.room.EntityInsertionAdapter<IDPhotoItem>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes an item whose id already exists overwrite that row instead of
                // failing, e.g. two items with the same id in one batch leave a single row holding
                // the second.
                return "INSERT OR REPLACE INTO `id_photo_item_table`(`id`,`title`,`size`,`icon`,`limit_size`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement,IDPhotoItem value) {
                // Parameters are 1-based and follow the column order. A null field goes through
                // statement.bindNull(index) instead of bindString.
                if(value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1,value.id);
                }
                if(value.title == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2,value.title);
                }
                if(value.size == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3,value.size);
                }
                if(value.icon == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4,value.icon);
                }
                // limit_size is bound with bindLong and has no null branch, matching the NOT NULL
                // column.
                statement.bindLong(5,value.limit_size);
            }
        };


        this.deletionAdapter = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<IDPhotoItem>(database) {
            @Override
            public String createQuery() {
                // Only id selects the row to delete; the other fields of the passed item are
                // ignored.
                return "DELETE FROM `id_photo_item_table` WHERE `id` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement,IDPhotoItem value) {
                if(value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1,value.id);
                }
            }
        };

    }

    @Override
    public List<IDPhotoItem> getAll() {
        final String _sql = "SELECT * FROM id_photo_item_table";
        // The query has no bind arguments, hence 0 slots; it must be released after use so it
        // returns to the shared pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql,0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Indices are looked up once by name, so the mapping does not depend on the column
            // order of SELECT *; a missing column throws IllegalArgumentException.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfIcon= _cursor.getColumnIndexOrThrow("icon");
            final int _cursorIndexOfLimitSize = _cursor.getColumnIndexOrThrow("limit_size");
                // Sized to the row count; an empty table yields an empty list, never null, and
                // rows come in SQLite's natural order because the query has no ORDER BY.
                final List<IDPhotoItem> _result = new ArrayList<IDPhotoItem>(_cursor.getCount());
                while(_cursor.moveToNext()) {
                    final IDPhotoItem _item = new IDPhotoItem();
                    _item.id = _cursor.getString(_cursorIndexOfId);
                    _item.title = _cursor.getString(_cursorIndexOfTitle);
                    _item.size = _cursor.getString(_cursorIndexOfSize);
                    _item.icon = _cursor.getString(_cursorIndexOfIcon);
                    _item.limit_size = _cursor.getInt(_cursorIndexOfLimitSize);
                    _result.add(_item);
                }
                return _result;
            } finally {
            // Runs even if mapping a row throws, so the cursor is always closed and
            // _statement.release() is always called.
            _cursor.close();
            _statement.release();
            }

    }

    @Override
    public List<Long> insert(List<IDPhotoItem> idPhotoItems) {
        // setTransactionSuccessful() is reached only if the adapter returns normally, while
        // endTransaction() runs in every case. Keep the first inside the try, the second in finally.
        this.database.beginTransaction();
        try {
            // Returns one row id per input item, in input order; an empty input list gives an
            // empty result.
            final List<Long> _result = this.insertionAdapter.insertAndReturnIdsList(idPhotoItems);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(List<IDPhotoItem> items) {
        // Returns the adapter's count. If the adapter throws, the exception propagates and
        // setTransactionSuccessful() is skipped.
        int total = 0;
        this.database.beginTransaction();
        try {
            // handleMultiple runs the delete once per item and sums the affected rows, e.g. three
            // items where one id is absent from the table yield 2.
            total += this.deletionAdapter.handleMultiple(items);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return total;
    }
}
