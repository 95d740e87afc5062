/*
 * Holds one process-wide AppDataBase, built once when the class is first used.
 */
package com.albeno.zjzmlp.db;

import android.arch.persistence.room.Room;

import com.albeno.zjzmlp.app.IDPhotoApp;

public class DatabaseHolder {
    private static AppDataBase database;

    static {
        // IDPhotoApp.instance must already be set; main-thread queries are allowed, and a version
        // change without a migration wipes and rebuilds the tables.
        database = Room.databaseBuilder(IDPhotoApp.instance,AppDataBase.class,"database_name_app")
               .allowMainThreadQueries()
               .fallbackToDestructiveMigration()
               .build();
    }

    public static AppDataBase getDatabase() {
        return database;
    }

}
