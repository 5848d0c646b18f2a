/*
 * Declares the SQL for the offline_orders table, whose rows are keyed by scope, kind and orderId.
 * A row of kind 'scope' marks a scope as active and gates writes.
 */
package com.ralnolin.flowline;

import androidx.room.Query;

import java.util.List;

@androidx.room.Dao
interface OfflineOrderDao {
    /**
     * Writes only if the scope's marker row exists and no stored row with the same key is newer or
     * equally new with an empty payload. E.g. stored savedAt 5: a put with 4 is skipped, and a put
     * with 5 replaces it unless the stored payload is ''.
     */
    @Query("INSERT OR REPLACE INTO offline_orders (scope, kind, orderId, savedAt, searchText, payload) SELECT :scope, :kind, :orderId, :savedAt, :searchText, :payload WHERE EXISTS (SELECT 1 FROM offline_orders WHERE scope = :scope AND kind = 'scope') AND NOT EXISTS (SELECT 1 FROM offline_orders WHERE scope = :scope AND kind = :kind AND orderId = :orderId AND (savedAt > :savedAt OR (savedAt = :savedAt AND payload = '')))")
    void put(String scope, String kind, long orderId, long savedAt, String searchText, String payload);

    @Query("SELECT * FROM offline_orders WHERE scope = :scope AND kind = :kind AND orderId = :orderId")
    OfflineOrderSnapshot get(String scope, String kind, long orderId);

    /**
     * Rows with an empty payload are excluded and detail payloads are blanked. query is a
     * case-sensitive substring match against the row's own searchText or the detail row's
     * searchText for the same order.
     */
    @Query("SELECT scope, kind, orderId, savedAt, searchText, CASE WHEN kind = 'detail' THEN '' ELSE payload END AS payload FROM offline_orders WHERE scope = :scope AND kind = :kind AND orderId > :after AND payload <> '' AND (:query = '' OR instr(searchText, :query) > 0 OR EXISTS (SELECT 1 FROM offline_orders detail WHERE detail.scope = :scope AND detail.kind = 'detail' AND detail.orderId = offline_orders.orderId AND instr(detail.searchText, :query) > 0)) ORDER BY orderId LIMIT :limit")
    List<OfflineOrderSnapshot> list(String scope, String kind, long after, int limit, String query);

    @Query("DELETE FROM offline_orders WHERE scope <> :scope")
    void clearOtherScopes(String scope);

    /**
     * OR IGNORE leaves an existing marker untouched, so activating twice is harmless.
     */
    @Query("INSERT OR IGNORE INTO offline_orders VALUES (:scope, 'scope', 0, 0, '', '')")
    void activate(String scope);

    @Query("DELETE FROM offline_orders WHERE scope = :scope")
    void clear(String scope);
}
