/*
 * Builds the concrete SQLite setup for AppDataBase: createOpenHelper wraps a RoomOpenHelper
 * delegate that creates, drops, validates and opens the single id_photo_item_table, then hands
 * that delegate to the configured helper factory. The schema version 2 and the identity hash
 * string are passed in together, and the same hash is written into room_master_table when the
 * tables are created, so Room can detect a schema mismatch when the file is opened. The
 * invalidation tracker watches the same table, and getIdPhotoItemDao lazily builds one shared DAO
 * bound to this database.
 */
package com.albeno.zjzmlp.db;

import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The id_photo_item_table schema is written twice: as CREATE TABLE in createAllTables() and as
 * expected columns in validateMigration(). Keep the two identical.
 */
public class AppDataBase_Impl extends AppDataBase {
    /**
     * Volatile so the unsynchronized first read in getIdPhotoItemDao sees a fully built DAO that
     * another thread published.
     */
    private volatile IDPhotoItemDao idPhotoItemDao;

    @Override
    protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
        // Delegate(2) carries the schema version; the hash string passed after the delegate must
        // equal the one inserted in createAllTables.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Room calls this before createAllTables when it rebuilds the schema instead of
                // migrating it, so every stored item is lost.
                _db.execSQL("DROP TABLE IF EXISTS `id_photo_item_table`");
            }

            @Override
            public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // id is the primary key, so rows are unique by id; limit_size is NOT NULL while
                // the three other text columns accept null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `id_photo_item_table` (`id` TEXT NOT NULL, `title` TEXT, `size` TEXT, `icon` TEXT, `limit_size` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed-id row stores the identity hash that is checked on each open against
                // the hash given to RoomOpenHelper; if the schema changes, both strings must
                // change together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f154d45e9ff098730467a0294ccacdb6\")");
            }

            @Override
            public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // mDatabase and the invalidation tracker are set before any registered callback
                // runs, so callbacks already see an initialized database.
                AppDataBase_Impl.this.mDatabase = _db;
                AppDataBase_Impl.this.internalInitInvalidationTracker(_db);
                // Callbacks in mCallbacks run in list order. A null list is skipped.
                if (AppDataBase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Runs the registered callbacks only when the file is first created;
                // createAllTables has already run by then.
                if (AppDataBase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                // Columns are built as Column(name, type, notNull, primaryKeyPosition); only id
                // has position 1, which makes it the sole key, and the capacity 5 matches the five
                // columns.
                final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsIdPhotoItemTable = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(5);
                _columnsIdPhotoItemTable.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "TEXT", true, 1));
                _columnsIdPhotoItemTable.put("title", new android.arch.persistence.room.util.TableInfo.Column("title", "TEXT", false, 0));
                _columnsIdPhotoItemTable.put("size", new android.arch.persistence.room.util.TableInfo.Column("size", "TEXT", false, 0));
                _columnsIdPhotoItemTable.put("icon", new android.arch.persistence.room.util.TableInfo.Column("icon", "TEXT", false, 0));
                _columnsIdPhotoItemTable.put("limit_size", new android.arch.persistence.room.util.TableInfo.Column("limit_size", "INTEGER", true, 0));
                final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysIdPhotoItemTable = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesIdPhotoItemTable = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
                final android.arch.persistence.room.util.TableInfo _infoIdPhotoItemTable = new android.arch.persistence.room.util.TableInfo("id_photo_item_table", _columnsIdPhotoItemTable, _foreignKeysIdPhotoItemTable, _indicesIdPhotoItemTable);
                // Reads the real table layout from the file after migrations have run; any
                // difference in columns, types, nullability, key, foreign keys or indices fails
                // the equals check.
                final android.arch.persistence.room.util.TableInfo _existingIdPhotoItemTable = android.arch.persistence.room.util.TableInfo.read(_db, "id_photo_item_table");
                if (! _infoIdPhotoItemTable.equals(_existingIdPhotoItemTable)) {
                    // The message carries both layouts so the differing part can be seen.
                    throw new IllegalStateException("Migration didn't properly handle id_photo_item_table(com.albeno.zjzmlp.model.IDPhotoItem).\n"
                            + " Expected:\n" + _infoIdPhotoItemTable + "\n"
                            + " Found:\n" + _existingIdPhotoItemTable);
                }
            }
        }, "f154d45e9ff098730467a0294ccacdb6");
        // Only the context, the file name and the open callback are configured; the factory from
        // the configuration decides which SQLite helper is used.
        final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
        // Only id_photo_item_table is tracked, so observers of any other table name get no change
        // notifications.
        return new android.arch.persistence.room.InvalidationTracker(this, "id_photo_item_table");
    }

    @Override
    public void clearAllTables() {
        // RoomDatabase declares this abstract; it empties the one table in a transaction.
        final android.arch.persistence.db.SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `id_photo_item_table`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public IDPhotoItemDao getIdPhotoItemDao() {
        // Double-checked lazy init: the fast path skips locking once the field is set, and the
        // second null check inside synchronized stops two threads from each creating a DAO.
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
