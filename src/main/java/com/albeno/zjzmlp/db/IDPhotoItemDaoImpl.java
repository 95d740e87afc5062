package com.albeno.zjzmlp.db;

import android.arch.b.b.f;
import android.arch.b.b.i;
import android.database.Cursor;

import com.albeno.zjzmlp.model.IDPhotoItem;

import java.util.ArrayList;
import java.util.List;

public class IDPhotoItemDaoImpl implements IDPhotoItemDao {

    private final f database;

    private final  android.arch.b.b.c_2<IDPhotoItem> insertionAdapter;

    private final android.arch.b.b.b_2<IDPhotoItem> deletionAdapter;

    public IDPhotoItemDaoImpl(f database) {
        this.database = database;

        this.insertionAdapter = new android.arch.b.b.c_2<IDPhotoItem>(database) {
            @Override
            public String a() {
                // Because id is the primary key, an item whose id already exists overwrites the
                // stored row instead of failing.
                return "INSERT OR REPLACE INTO `id_photo_item_table`(`id`,`title`,`size`,`icon`,`limit_size`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void a(android.arch.b.a.f statement,IDPhotoItem value) {
                // Parameters are 1-based and follow the column order. A null field goes through
                // statement.a(index) instead of the two-argument form.
                if(value.id == null) {
                    statement.a(1);
                } else {
                    statement.a(1,value.id);
                }
                if(value.title == null) {
                    statement.a(2);
                } else {
                    statement.a(2,value.title);
                }
                if(value.size == null) {
                    statement.a(3);
                } else {
                    statement.a(3,value.size);
                }
                if(value.icon == null) {
                    statement.a(4);
                } else {
                    statement.a(4,value.icon);
                }
                // limit_size is a primitive int, so it has no null branch and always fills the NOT
                // NULL column.
                statement.a(5,value.limit_size);
            }
        };


        this.deletionAdapter = new android.arch.b.b.b_2<IDPhotoItem>(database) {
            @Override
            public String a() {
                // Rows are matched by id only, and the item's other fields are ignored. A null id
                // binds NULL, and `id = NULL` matches no row in SQLite.
                return "DELETE FROM `id_photo_item_table` WHERE `id` = ?";
            }

            @Override
            public void a(android.arch.b.a.f statement,IDPhotoItem value) {
                if(value.id == null) {
                    statement.a(1);
                } else {
                    statement.a(1,value.id);
                }
            }
        };

    }

    @Override
    public List<IDPhotoItem> getAll() {
        final String _sql = "SELECT * FROM id_photo_item_table";
        final i _statement = i.a(_sql,0);
        final Cursor _cursor = this.database.a(_statement);
        try {
            // Indexes are looked up by name, so column order does not matter. A missing column
            // throws IllegalArgumentException.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfIcon= _cursor.getColumnIndexOrThrow("icon");
            final int _cursorIndexOfLimitSize = _cursor.getColumnIndexOrThrow("limit_size");
                final List<IDPhotoItem> _result = new ArrayList<IDPhotoItem>(_cursor.getCount());
                // An empty table yields an empty list, never null.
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
            // Runs even if mapping a row throws, so the cursor is always closed and _statement.b()
            // is always called.
            _cursor.close();
            _statement.b();
            }

    }

    @Override
    public List<Long> insert(List<IDPhotoItem> idPhotoItems) {
        // database.h() is reached only if the adapter returns normally, while database.g() runs in
        // every case. Keep h() inside the try and g() in the finally.
        this.database.f();
        try {
            final List<Long> _result = this.insertionAdapter.a(idPhotoItems);
            this.database.h();
            return _result;
        } finally {
            this.database.g();
        }
    }

    @Override
    public int delete(List<IDPhotoItem> items) {
        // Returns the adapter's count. If the adapter throws, the exception propagates and h() is
        // skipped.
        int total = 0;
        this.database.f();
        try {
            total += this.deletionAdapter.a(items);
            this.database.h();
        } finally {
            this.database.g();
        }
        return total;
    }
}
