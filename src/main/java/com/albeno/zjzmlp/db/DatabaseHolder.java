package com.albeno.zjzmlp.db;

import android.arch.b.b.e;

import com.albeno.zjzmlp.app.IDPhotoApp;

public class DatabaseHolder {
    private static AppDataBase database;

    static {
        // Built once when the class loads, using IDPhotoApp.instance as it is at that moment.
        database = e.a(IDPhotoApp.instance,AppDataBase.class,"database_name_app")
               .b()
               .a()
               .c();
    }

    public static AppDataBase getDatabase() {
        return database;
    }

}
