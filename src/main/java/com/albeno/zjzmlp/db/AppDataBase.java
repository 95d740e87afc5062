/*
 * Room database type whose only data access object is IDPhotoItemDao.
 */
package com.albeno.zjzmlp.db;

import android.arch.persistence.room.RoomDatabase;

public abstract class AppDataBase extends RoomDatabase {
    public abstract IDPhotoItemDao getIdPhotoItemDao();
}
