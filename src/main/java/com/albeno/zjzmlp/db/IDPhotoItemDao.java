/*
 * Data access contract for stored photo items: read all rows, batch insert, batch delete.
 */
package com.albeno.zjzmlp.db;

import com.albeno.zjzmlp.model.IDPhotoItem;

import java.util.List;

public interface IDPhotoItemDao {

    List<IDPhotoItem> getAll();

    List<Long> insert(List<IDPhotoItem> idPhotoItems);


    int delete(List<IDPhotoItem> items);
}
