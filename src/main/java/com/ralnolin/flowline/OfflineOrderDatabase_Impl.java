/*
 * Concrete OfflineOrderDatabase that Room drives while opening the database. Its open delegate
 * creates, drops and validates the offline_orders table and records the schema identity. The
 * invalidation tracker observes that table, and orders() lazily creates the one DAO instance the
 * bridge uses for all queries.
 */
package com.ralnolin.flowline;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineOrderDatabase_Impl extends OfflineOrderDatabase {
    // volatile so the double-checked locking in orders() publishes a fully built DAO to other
    // threads.
    private volatile OfflineOrderDao _offlineOrderDao;

    @Override
    @NonNull
    protected RoomOpenDelegate createOpenDelegate() {
        // Version 1 and two identity strings; the first is the one stored in room_master_table by
        // createAllTables.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "5b0d708a9ce981899c5edee3e5c22257", "d4f10ceb0edc34b63f97c647d04ac7ce") {
            @Override
            public void createAllTables(@NonNull final SQLiteConnection connection) {
                // The composite primary key allows one row per (scope, kind, orderId). put's
                // INSERT OR REPLACE relies on it to overwrite, and activate's INSERT OR IGNORE
                // relies on it to skip.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_orders` (`scope` TEXT NOT NULL, `kind` TEXT NOT NULL, `orderId` INTEGER NOT NULL, `savedAt` INTEGER NOT NULL, `searchText` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scope`, `kind`, `orderId`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity so later opens can compare it with the string above.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b0d708a9ce981899c5edee3e5c22257')");
            }

            @Override
            public void dropAllTables(@NonNull final SQLiteConnection connection) {
                // Only offline_orders is dropped; room_master_table stays.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_orders`");
            }

            @Override
            public void onCreate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            public void onOpen(@NonNull final SQLiteConnection connection) {
                // The invalidation tracker must be set up on each open, before observers can be
                // notified of changes.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(@NonNull final SQLiteConnection connection) {
                // Runs before any migration; version 1 declares none.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            @NonNull
            public RoomOpenDelegate.ValidationResult onValidateSchema(
                    @NonNull final SQLiteConnection connection) {
                // Expected schema: every column NOT NULL; scope, kind and orderId are primary-key
                // positions 1 to 3, and the rest have position 0.
                final Map<String, TableInfo.Column> _columnsOfflineOrders = new HashMap<String, TableInfo.Column>(6);
                _columnsOfflineOrders.put("scope", new TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineOrders.put("kind", new TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineOrders.put("orderId", new TableInfo.Column("orderId", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineOrders.put("savedAt", new TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineOrders.put("searchText", new TableInfo.Column("searchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineOrders.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysOfflineOrders = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesOfflineOrders = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOfflineOrders = new TableInfo("offline_orders", _columnsOfflineOrders, _foreignKeysOfflineOrders, _indicesOfflineOrders);
                final TableInfo _existingOfflineOrders = TableInfo.read(connection, "offline_orders");
                // Any difference in columns, types, nullability or key positions fails validation
                // with a message listing both schemas.
                if (!_infoOfflineOrders.equals(_existingOfflineOrders)) {
                    return new RoomOpenDelegate.ValidationResult(false, "offline_orders(com.ralnolin.flowline.OfflineOrderSnapshot).\n"
                            + " Expected:\n" + _infoOfflineOrders + "\n"
                            + " Found:\n" + _existingOfflineOrders);
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only offline_orders is observed; there are no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_orders");
    }

    @Override
    public void clearAllTables() {
        // false tells performClear there are no foreign keys to handle while deleting rows.
        super.performClear(false, "offline_orders");
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps the one DAO to its empty converter list.
        _typeConvertersMap.put(OfflineOrderDao.class, OfflineOrderDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations exist for this single-version schema.
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    OfflineOrderDao orders() {
        if (_offlineOrderDao != null) {
            return _offlineOrderDao;
        } else {
            synchronized(this) {
                if(_offlineOrderDao == null) {
                    _offlineOrderDao = new OfflineOrderDao_Impl(this);
                }
                return _offlineOrderDao;
            }
        }
    }
}
