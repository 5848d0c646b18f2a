/*
 * Room database containing only the offline_orders table, at schema version 1.
 */
package com.ralnolin.flowline;

import androidx.room.RoomDatabase;

@androidx.room.Database(
        entities = OfflineOrderSnapshot.class,
        version = 1,
        exportSchema = false
)
abstract class OfflineOrderDatabase extends RoomDatabase {
    abstract OfflineOrderDao orders();
}
