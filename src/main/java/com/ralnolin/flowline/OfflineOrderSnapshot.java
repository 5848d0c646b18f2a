/*
 * Row of offline_orders: one per scope, kind and orderId, holding the save time, search text and
 * payload.
 */
package com.ralnolin.flowline;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(tableName = "offline_orders", primaryKeys = {"scope", "kind", "orderId"})
class OfflineOrderSnapshot {
    // String fields start as "" so new instances satisfy the NOT NULL columns.
    @NonNull public String scope = "";
    @NonNull public String kind = "";
    public long orderId;
    public long savedAt;
    @NonNull public String searchText = "";
    @NonNull public String payload = "";
}
