/*
 * Implements each query of OfflineOrderDao with the same pattern: prepare the SQL text, bind
 * parameters by 1-based position, step, map columns into OfflineOrderSnapshot objects, and close
 * the statement in finally. Reads call DBUtil.performBlocking with read-only set and no
 * transaction; writes pass the opposite flags. The positional bindings must follow the placeholder
 * order in each SQL string exactly, so editing a query means renumbering its binds.
 */
package com.ralnolin.flowline;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineOrderDao_Impl implements OfflineOrderDao {
    // Database whose connections every method borrows through DBUtil.performBlocking.
    private final RoomDatabase __db;

    public OfflineOrderDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public OfflineOrderSnapshot get(final String scope, final String kind, final long orderId) {
        final String _sql = "SELECT * FROM offline_orders WHERE scope = ? AND kind = ? AND orderId = ?";
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null scope binds SQL NULL, and "scope = NULL" is never true, so that lookup
                // finds nothing.
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _argIndex = 2;
                if (kind == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, kind);
                }
                _argIndex = 3;
                _stmt.bindLong(_argIndex, orderId);
                // Columns are located by name because the query uses SELECT *; a missing column
                // throws here before any row is read.
                final int _columnIndexOfScope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scope");
                final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
                final int _columnIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orderId");
                final int _columnIndexOfSavedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "savedAt");
                final int _columnIndexOfSearchText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "searchText");
                final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
                final OfflineOrderSnapshot _result;
                // One step is enough because the primary key allows at most one match.
                if (_stmt.step()) {
                    final OfflineOrderSnapshot _tmp;
                    _tmp = new OfflineOrderSnapshot();
                    if (_stmt.isNull(_columnIndexOfScope)) {
                        _tmp.scope = null;
                    } else {
                        _tmp.scope = _stmt.getText(_columnIndexOfScope);
                    }
                    if (_stmt.isNull(_columnIndexOfKind)) {
                        _tmp.kind = null;
                    } else {
                        _tmp.kind = _stmt.getText(_columnIndexOfKind);
                    }
                    _tmp.orderId = _stmt.getLong(_columnIndexOfOrderId);
                    _tmp.savedAt = _stmt.getLong(_columnIndexOfSavedAt);
                    if (_stmt.isNull(_columnIndexOfSearchText)) {
                        _tmp.searchText = null;
                    } else {
                        _tmp.searchText = _stmt.getText(_columnIndexOfSearchText);
                    }
                    if (_stmt.isNull(_columnIndexOfPayload)) {
                        _tmp.payload = null;
                    } else {
                        _tmp.payload = _stmt.getText(_columnIndexOfPayload);
                    }
                    _result = _tmp;
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                // Closing in finally releases the statement even when binding or reading throws.
                _stmt.close();
            }
        });
    }

    @Override
    public List<OfflineOrderSnapshot> list(final String scope, final String kind, final long after,
            final int limit, final String query) {
        final String _sql = "SELECT scope, kind, orderId, savedAt, searchText, CASE WHEN kind = 'detail' THEN '' ELSE payload END AS payload FROM offline_orders WHERE scope = ? AND kind = ? AND orderId > ? AND payload <> '' AND (? = '' OR instr(searchText, ?) > 0 OR EXISTS (SELECT 1 FROM offline_orders detail WHERE detail.scope = ? AND detail.kind = 'detail' AND detail.orderId = offline_orders.orderId AND instr(detail.searchText, ?) > 0)) ORDER BY orderId LIMIT ?";
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _argIndex = 2;
                if (kind == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, kind);
                }
                _argIndex = 3;
                _stmt.bindLong(_argIndex, after);
                _argIndex = 4;
                // Position 4 feeds the "= ''" test that disables filtering. Positions 5 and 7 feed
                // the row's own and the detail row's substring searches.
                if (query == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, query);
                }
                _argIndex = 5;
                if (query == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, query);
                }
                _argIndex = 6;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _argIndex = 7;
                if (query == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, query);
                }
                _argIndex = 8;
                // A smaller limit truncates the ORDER BY orderId result, so callers page by
                // passing the last orderId as after.
                _stmt.bindLong(_argIndex, limit);
                final List<OfflineOrderSnapshot> _result = new ArrayList<OfflineOrderSnapshot>();
                // Columns are read by fixed positions 0 to 5, matching the explicit SELECT list;
                // reordering that list requires changing these indexes.
                while (_stmt.step()) {
                    final OfflineOrderSnapshot _item;
                    _item = new OfflineOrderSnapshot();
                    if (_stmt.isNull(0)) {
                        _item.scope = null;
                    } else {
                        _item.scope = _stmt.getText(0);
                    }
                    if (_stmt.isNull(1)) {
                        _item.kind = null;
                    } else {
                        _item.kind = _stmt.getText(1);
                    }
                    _item.orderId = _stmt.getLong(2);
                    _item.savedAt = _stmt.getLong(3);
                    if (_stmt.isNull(4)) {
                        _item.searchText = null;
                    } else {
                        _item.searchText = _stmt.getText(4);
                    }
                    if (_stmt.isNull(5)) {
                        _item.payload = null;
                    } else {
                        _item.payload = _stmt.getText(5);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void clearOtherScopes(final String scope) {
        final String _sql = "DELETE FROM offline_orders WHERE scope <> ?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                // One step runs the DELETE; the block returns null only because performBlocking
                // expects a value.
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void activate(final String scope) {
        final String _sql = "INSERT OR IGNORE INTO offline_orders VALUES (?, 'scope', 0, 0, '', '')";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void clear(final String scope) {
        final String _sql = "DELETE FROM offline_orders WHERE scope = ?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void put(final String scope, final String kind, final long orderId, final long savedAt,
            final String searchText, final String payload) {
        final String _sql = "INSERT OR REPLACE INTO offline_orders (scope, kind, orderId, savedAt, searchText, payload) SELECT ?, ?, ?, ?, ?, ? WHERE EXISTS (SELECT 1 FROM offline_orders WHERE scope = ? AND kind = 'scope') AND NOT EXISTS (SELECT 1 FROM offline_orders WHERE scope = ? AND kind = ? AND orderId = ? AND (savedAt > ? OR (savedAt = ? AND payload = '')))";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _argIndex = 2;
                if (kind == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, kind);
                }
                _argIndex = 3;
                _stmt.bindLong(_argIndex, orderId);
                _argIndex = 4;
                _stmt.bindLong(_argIndex, savedAt);
                _argIndex = 5;
                if (searchText == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, searchText);
                }
                _argIndex = 6;
                if (payload == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, payload);
                }
                _argIndex = 7;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _argIndex = 8;
                if (scope == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, scope);
                }
                _argIndex = 9;
                if (kind == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, kind);
                }
                _argIndex = 10;
                _stmt.bindLong(_argIndex, orderId);
                _argIndex = 11;
                // savedAt is bound twice, at 11 for the "newer" test and at 12 for the "equally
                // new with empty payload" test.
                _stmt.bindLong(_argIndex, savedAt);
                _argIndex = 12;
                _stmt.bindLong(_argIndex, savedAt);
                // When the WHERE clause is false, the SELECT yields no row and nothing is
                // inserted, without raising an error.
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    // No type converters are needed because every column maps to a String or a long.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
