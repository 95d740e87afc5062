package com.albeno.zjzmlp.db;

import android.arch.b.b.f;

/**
 * Implemented by AppDataBase_Impl, which builds the schema and the DAO.
 */
public abstract class AppDataBase extends f {
    public abstract IDPhotoItemDao getIdPhotoItemDao();
}
