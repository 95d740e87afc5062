package com.albeno.zjzmlp.db;

import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The id_photo_item_table schema is written twice: as CREATE TABLE in b() and as expected columns
 * in e(). Keep the two identical.
 */
public class AppDataBase_Impl extends AppDataBase {
    private volatile IDPhotoItemDao idPhotoItemDao;

    @Override
    protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
        final h _openCallback = new h(configuration, new h.a_2(2) {
            @Override
            public void a(android.arch.b.a.b_2 _db) {
                _db.c("DROP TABLE IF EXISTS `id_photo_item_table`");
            }

            @Override
            public void b(android.arch.b.a.b_2 _db) {
                // id is the primary key and NOT NULL. limit_size is NOT NULL, so the DAO binds it
                // as a plain int.
                _db.c("CREATE TABLE IF NOT EXISTS `id_photo_item_table` (`id` TEXT NOT NULL, `title` TEXT, `size` TEXT, `icon` TEXT, `limit_size` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This is the same hash literal that is passed after the callback at the end of
                // this constructor call. Change both together.
                _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f154d45e9ff098730467a0294ccacdb6\")");
            }

            @Override
            public void c(android.arch.b.a.b_2 _db) {
                AppDataBase_Impl.this.a = _db;
                AppDataBase_Impl.this.a(_db);
                // Callbacks in b run in list order. A null list is skipped.
                if (AppDataBase_Impl.this.b != null) {
                    for (int _i = 0, _size = AppDataBase_Impl.this.b.size(); _i < _size; _i++) {
                        AppDataBase_Impl.this.b.get(_i).b(_db);
                    }
                }
            }

            @Override
            protected void d(android.arch.b.a.b_2 _db) {
                if (AppDataBase_Impl.this.b != null) {
                    for (int _i = 0, _size = AppDataBase_Impl.this.b.size(); _i < _size; _i++) {
                        AppDataBase_Impl.this.b.get(_i).a(_db);
                    }
                }
            }

            @Override
            protected void e(android.arch.b.a.b_2 _db) {
                // The true flags match the NOT NULL columns. The trailing 1 appears only on the
                // primary key id.
                final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsIdPhotoItemTable = new HashMap<String, android.arch.b.b.b.a_2.a_3>(5);
                _columnsIdPhotoItemTable.put("id", new android.arch.b.b.b.a_2.a_3("id", "TEXT", true, 1));
                _columnsIdPhotoItemTable.put("title", new android.arch.b.b.b.a_2.a_3("title", "TEXT", false, 0));
                _columnsIdPhotoItemTable.put("size", new android.arch.b.b.b.a_2.a_3("size", "TEXT", false, 0));
                _columnsIdPhotoItemTable.put("icon", new android.arch.b.b.b.a_2.a_3("icon", "TEXT", false, 0));
                _columnsIdPhotoItemTable.put("limit_size", new android.arch.b.b.b.a_2.a_3("limit_size", "INTEGER", true, 0));
                final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysIdPhotoItemTable = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
                final HashSet<android.arch.b.b.b.a_2.d_2> _indicesIdPhotoItemTable = new HashSet<android.arch.b.b.b.a_2.d_2>(0);
                final android.arch.b.b.b.a_2 _infoIdPhotoItemTable = new android.arch.b.b.b.a_2("id_photo_item_table", _columnsIdPhotoItemTable, _foreignKeysIdPhotoItemTable, _indicesIdPhotoItemTable);
                final android.arch.b.b.b.a_2 _existingIdPhotoItemTable = android.arch.b.b.b.a_2.a(_db, "id_photo_item_table");
                // Any difference between the expected and the existing table throws
                // IllegalStateException, listing both descriptions.
                if (! _infoIdPhotoItemTable.equals(_existingIdPhotoItemTable)) {
                    throw new IllegalStateException("Migration didn't properly handle id_photo_item_table(com.albeno.zjzmlp.model.IDPhotoItem).\n"
                            + " Expected:\n" + _infoIdPhotoItemTable + "\n"
                            + " Found:\n" + _existingIdPhotoItemTable);
                }
            }
        }, "f154d45e9ff098730467a0294ccacdb6");
        final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(configuration.b)
                .a(configuration.c)
                .a(_openCallback)
                .a();
        final android.arch.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected android.arch.b.b.d_2 c() {
        return new android.arch.b.b.d_2(this, "id_photo_item_table");
    }

    @Override
    public IDPhotoItemDao getIdPhotoItemDao() {
        // Double-checked locking on a volatile field means at most one IDPhotoItemDaoImpl is
        // created per database instance, even under concurrent calls.
        if (idPhotoItemDao != null) {
            return idPhotoItemDao;
        } else {
            synchronized(this) {
                if(idPhotoItemDao == null) {
                    idPhotoItemDao = new IDPhotoItemDaoImpl(this);
                }
                return idPhotoItemDao;
            }
        }
    }
}
