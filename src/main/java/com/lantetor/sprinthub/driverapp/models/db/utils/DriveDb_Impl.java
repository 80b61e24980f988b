/*
 * Defines the on-device SQLite database used through the Room library: 17 tables for profile,
 * contacts, routes, destinations, orders and their tags, packages and pickup times, item details,
 * queued requests, delivery notes, network status, vehicle checklist, incident types, request
 * settings, text-to-speech settings and log lines. createOpenHelper wraps a RoomOpenHelper
 * delegate whose callbacks create, drop, open and validate the schema, and hands it to the
 * configured open-helper factory. Room's base class calls these when the database is first opened,
 * so the schema work happens lazily on first access. onOpen records the database handle and starts
 * the invalidation tracker, which watches the same 17 table names. clearAllTables empties every
 * table in one transaction and then compacts the file. driveDao hands out one shared data-access
 * object built on first use.
 */
package com.lantetor.sprinthub.driverapp.models.db.utils;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lantetor.sprinthub.driverapp.models.db.DriveDao;
import com.lantetor.sprinthub.driverapp.models.db.DriveDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Warning suppression for the whole class, which extends DriveDb and supplies the open helper,
 * invalidation tracker, table clearing and DAO accessor that the base class asks for. The list of
 * 17 table names appears in the create, drop, validate, tracker and clear sections, so adding or
 * renaming a table means editing all five together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriveDb_Impl extends DriveDb {
  // Cached DAO instance, null until driveDao() is first called. It is volatile because driveDao()
  // reads it without a lock on its fast path. Without volatile, another thread could see a
  // non-null reference before the object's construction was visible to it.
  private volatile DriveDao _driveDao;

  // Called by the Room base class while the database object is being set up. It returns a helper
  // that has not yet opened the file; the callbacks below run when the file is first opened for
  // reading or writing.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 166. RoomOpenHelper compares that with the file's
    // stored version to choose between createAllTables on a new file, the configured migrations,
    // or dropping and recreating. It also checks the stored identity hash against the first of the
    // two hash strings passed after this delegate, and the second hash is passed alongside it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(166) {
      // Builds every table on an empty database. IF NOT EXISTS keeps a repeated call from failing
      // on tables that already exist. No table declares foreign keys or extra indices, so no table
      // depends on another, and the statements can run in any order.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // profileEnt is keyed by user_id alone, so storing a second profile with the same user_id
        // conflicts with the first. Its trailing group, contact_id through company_name, is the
        // same contact column set that contactEnt and orderEnt carry. In this table and in
        // orderEnt every column of that group is nullable, so a profile without contact data
        // stores NULLs there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `profileEnt` (`edition` TEXT NOT NULL, `blind_count_limit` INTEGER, `orderStatusType` TEXT NOT NULL, `addressTypes` TEXT NOT NULL, `messageActions` TEXT NOT NULL, `mobileAppVersions` TEXT, `orderTypes` TEXT, `appSettings` TEXT, `containers` TEXT, `userPreferences` TEXT, `user_id` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `surname` TEXT NOT NULL, `phoneNumber` TEXT, `time_sheet_id` INTEGER, `login_time` TEXT, `logout_time` TEXT, `vehicle_id` INTEGER, `last_modification_time` TEXT, `vehicle_user_id` INTEGER, `license_number` TEXT, `mileage` INTEGER, `vehicle_name` TEXT, `active_route_id` INTEGER, `contact_id` INTEGER, `contact_destination_id` INTEGER, `contact_order_id` INTEGER, `first_name` TEXT, `last_name` TEXT, `phoneNumbers` TEXT, `settings` TEXT, `addressLine1` TEXT, `addressLine2` TEXT, `maxDistance` INTEGER, `address_type_name` TEXT, `latitude` REAL, `longitude` REAL, `city` TEXT, `country` TEXT, `state` TEXT, `value` TEXT, `company_name` TEXT, PRIMARY KEY(`user_id`))");
        // contactEnt uses AUTOINCREMENT, so SQLite assigns contact_id when the inserted row leaves
        // it unset, and ids are never reused after a delete. Unlike the same columns in profileEnt
        // and orderEnt, addressLine1 and maxDistance are NOT NULL here, so a contact row without
        // an address line or distance is rejected.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contactEnt` (`contact_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contact_destination_id` INTEGER, `contact_order_id` INTEGER, `first_name` TEXT, `last_name` TEXT, `phoneNumbers` TEXT, `settings` TEXT, `addressLine1` TEXT NOT NULL, `addressLine2` TEXT, `maxDistance` INTEGER NOT NULL, `address_type_name` TEXT, `latitude` REAL, `longitude` REAL, `city` TEXT, `country` TEXT, `state` TEXT, `value` TEXT, `company_name` TEXT)");
        // routeEnt takes route_id from the caller rather than generating it. vehicle_id,
        // arrived_delivery_lab and the two local completion columns are NOT NULL, so inserts must
        // always supply them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `routeEnt` (`route_id` INTEGER NOT NULL, `location_id` INTEGER, `route_template_name` TEXT, `vehicle_id` INTEGER NOT NULL, `load_date` TEXT, `departure` TEXT, `arrived_delivery_lab` INTEGER NOT NULL, `timezone` TEXT, `mobileTimezone` TEXT, `local_is_pickup_completed` INTEGER NOT NULL, `local_is_delivery_completed` INTEGER NOT NULL, `routeTypeCode` TEXT, `routeTypeDescription` TEXT, PRIMARY KEY(`route_id`))");
        // destinationEnt is keyed by destination_id and stores destination_route_id as a plain NOT
        // NULL integer. With no foreign key declared, deleting a route does not delete or block
        // the destination rows that refer to its id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `destinationEnt` (`destination_id` INTEGER NOT NULL, `destination_route_id` INTEGER NOT NULL, `destination_note` TEXT, `eta_indicator` TEXT, `eta_end` TEXT, `eta_start` TEXT, `contact` TEXT, `contact_id` INTEGER, `destination_type` TEXT NOT NULL, `is_accept` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `containers` TEXT, `local_blind_count_tries` INTEGER NOT NULL, `notification_codes` TEXT, PRIMARY KEY(`destination_id`))");
        // orderEnt has 34 columns, keyed by order_id. The boolean-like flags (has_read_note, the
        // two visibility flags, incident_sent) are NOT NULL INTEGER columns, while picked_up_time
        // and linehaulParentRouteId may be NULL. It repeats the nullable contact column group from
        // profileEnt.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `orderEnt` (`order_id` INTEGER NOT NULL, `sort_order` INTEGER NOT NULL, `picked_up_time` INTEGER, `has_read_note` INTEGER NOT NULL, `destination_order_id` INTEGER NOT NULL, `clinicNotesVisibleToDriver` INTEGER NOT NULL, `notesVisibleToDriver` INTEGER NOT NULL, `incident_sent` INTEGER NOT NULL, `linehaulParentRouteId` INTEGER, `lineHaulParentRouteCode` TEXT, `content` TEXT, `status_code` TEXT NOT NULL, `order_type_code` TEXT NOT NULL, `description` TEXT NOT NULL, `color` TEXT, `textColor` TEXT, `contact_id` INTEGER, `contact_destination_id` INTEGER, `contact_order_id` INTEGER, `first_name` TEXT, `last_name` TEXT, `phoneNumbers` TEXT, `settings` TEXT, `addressLine1` TEXT, `addressLine2` TEXT, `maxDistance` INTEGER, `address_type_name` TEXT, `latitude` REAL, `longitude` REAL, `city` TEXT, `country` TEXT, `state` TEXT, `value` TEXT, `company_name` TEXT, PRIMARY KEY(`order_id`))");
        // The composite key (tag_order_id, tag_name) allows one row per tag name per order id. For
        // example (5, 'A') and (6, 'A') can coexist, but a second (5, 'A') conflicts with the
        // first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `orderTagsEnt` (`tag_order_id` INTEGER NOT NULL, `cleared` INTEGER NOT NULL, `tag_name` TEXT NOT NULL, PRIMARY KEY(`tag_order_id`, `tag_name`))");
        // Key order is packages_order_id then package_id, although quantity is the first column. A
        // package id may repeat across orders but only once within an order, so (7, 3) and (8, 3)
        // are fine while a second (7, 3) conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `orderPackagesEnt` (`quantity` INTEGER NOT NULL, `packages_order_id` INTEGER NOT NULL, `delivery_quantity` INTEGER, `package_id` INTEGER NOT NULL, `package_name` TEXT NOT NULL, `package_sort_order` INTEGER, PRIMARY KEY(`packages_order_id`, `package_id`))");
        // A two-column table keyed by id in which picked_up_time is NOT NULL, unlike the nullable
        // picked_up_time column in orderEnt.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `orderPickedUpTimeEnt` (`id` INTEGER NOT NULL, `picked_up_time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // item_sort_order is the only nullable column here, so rows without an ordering value
        // store NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `itemsDetailsEnt` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `item_sort_order` INTEGER, PRIMARY KEY(`id`))");
        // cachingRequestEnt gets an AUTOINCREMENT id, so queued rows receive increasing ids that
        // are not reused after deletes. date_completed stays nullable while date_created,
        // priority_number, access_token, api_request_code and flag are required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cachingRequestEnt` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `end_point` TEXT NOT NULL, `data_body` TEXT NOT NULL, `date_created` INTEGER NOT NULL, `date_completed` INTEGER, `update_route` INTEGER NOT NULL, `priority_number` INTEGER NOT NULL, `user_id` INTEGER, `access_token` TEXT NOT NULL, `api_request_code` TEXT NOT NULL, `flag` INTEGER NOT NULL)");
        // notes_id is generated by AUTOINCREMENT, while note_id and content_id are ordinary
        // required columns. The same note_id may therefore appear in several rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `deliveryNotesEnt` (`notes_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sort_order` INTEGER NOT NULL, `note_id` INTEGER NOT NULL, `content_id` TEXT NOT NULL)");
        // A minimal id/status table keyed by id. Storing again under an existing id conflicts with
        // the row already there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `networkStatusEnt` (`id` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // is_passed is the only nullable column, so a checklist row can exist with no pass or fail
        // value recorded.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vehicleChecklistEnt` (`id` INTEGER NOT NULL, `code` TEXT NOT NULL, `description` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `is_required` INTEGER NOT NULL, `is_passed` INTEGER, PRIMARY KEY(`id`))");
        // The primary key is id, not code, even though code is the first column. Two rows may
        // share a code as long as their ids differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `incidentTypeEnt` (`code` TEXT NOT NULL, `id` INTEGER NOT NULL, `incident_type` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keyed by the text column api_request_code, so there is at most one settings row per
        // code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cachedRequestSettingsEnt` (`api_request_code` TEXT NOT NULL, `type` TEXT NOT NULL, `priority` INTEGER NOT NULL, PRIMARY KEY(`api_request_code`))");
        // Keyed by the text column code; type may be NULL but content may not.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `textToSpeechSettingsEnt` (`code` TEXT NOT NULL, `type` TEXT, `content` TEXT NOT NULL, PRIMARY KEY(`code`))");
        // loggerEnt ids come from AUTOINCREMENT. All three payload columns are NOT NULL, so a log
        // line without a tag, message or datetime is rejected.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `loggerEnt` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tag` TEXT NOT NULL, `message` TEXT NOT NULL, `datetime` TEXT NOT NULL)");
        // Room's own bookkeeping table, which holds the identity hash that RoomOpenHelper compares
        // on later opens. It is not among the 17 tables that are dropped, cleared or tracked.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, however often this runs. The
        // stored hash must equal the identity hash given to RoomOpenHelper with this delegate, or
        // opening an existing file fails the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1cd1b79b73021e3d5c6725c6183eecc')");
      }

      // Invoked when RoomOpenHelper recreates the database instead of migrating it, which happens
      // when destructive fallback is allowed and no migration path exists. After this runs,
      // createAllTables rebuilds the schema, so all stored rows in these 17 tables are lost.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The drop order is free because no table has a foreign key to another. IF EXISTS keeps a
        // partly built file from failing here.
        _db.execSQL("DROP TABLE IF EXISTS `profileEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `contactEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `routeEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `destinationEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `orderEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `orderTagsEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `orderPackagesEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `orderPickedUpTimeEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `itemsDetailsEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `cachingRequestEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `deliveryNotesEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `networkStatusEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `vehicleChecklistEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `incidentTypeEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `cachedRequestSettingsEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `textToSpeechSettingsEnt`");
        _db.execSQL("DROP TABLE IF EXISTS `loggerEnt`");
        // mCallbacks holds the callbacks registered on the builder and may be null, hence the
        // guard. Each callback hears about the destructive migration with the same database
        // handle, in registration order, after all tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs once, right after createAllTables on a newly created file, and only forwards the
      // event to the registered callbacks in registration order. An existing file opened later
      // does not pass through here.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open of the file, after any create or migration step has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialized, because the base class reads
        // and writes through this handle.
        mDatabase = _db;
        // Prepares change tracking on this connection so observers of the 17 tables listed in
        // createInvalidationTracker are notified when rows change. Callbacks run only after this,
        // so their onOpen can already rely on tracking.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Called before migrations run. It removes FTS sync triggers so a migration can alter their
      // tables; this schema declares no FTS tables, so there is nothing of that kind for it to
      // remove.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity of 42 matches the 42 columns declared for profileEnt in createAllTables.
        // Every name, type and not-null flag here must agree with that CREATE statement, or
        // validation fails.
        final HashMap<String, TableInfo.Column> _columnsProfileEnt = new HashMap<String, TableInfo.Column>(42);
        _columnsProfileEnt.put("edition", new TableInfo.Column("edition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("blind_count_limit", new TableInfo.Column("blind_count_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("orderStatusType", new TableInfo.Column("orderStatusType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("addressTypes", new TableInfo.Column("addressTypes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("messageActions", new TableInfo.Column("messageActions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("mobileAppVersions", new TableInfo.Column("mobileAppVersions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("orderTypes", new TableInfo.Column("orderTypes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("appSettings", new TableInfo.Column("appSettings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("containers", new TableInfo.Column("containers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("userPreferences", new TableInfo.Column("userPreferences", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // user_id has primary-key position 1 and no other profileEnt column has a non-zero
        // position, matching PRIMARY KEY(user_id).
        _columnsProfileEnt.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("user_name", new TableInfo.Column("user_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("surname", new TableInfo.Column("surname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("time_sheet_id", new TableInfo.Column("time_sheet_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("login_time", new TableInfo.Column("login_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("logout_time", new TableInfo.Column("logout_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("vehicle_id", new TableInfo.Column("vehicle_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("last_modification_time", new TableInfo.Column("last_modification_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("vehicle_user_id", new TableInfo.Column("vehicle_user_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("license_number", new TableInfo.Column("license_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("mileage", new TableInfo.Column("mileage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("vehicle_name", new TableInfo.Column("vehicle_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("active_route_id", new TableInfo.Column("active_route_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("contact_destination_id", new TableInfo.Column("contact_destination_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("contact_order_id", new TableInfo.Column("contact_order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("phoneNumbers", new TableInfo.Column("phoneNumbers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("settings", new TableInfo.Column("settings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("addressLine1", new TableInfo.Column("addressLine1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("addressLine2", new TableInfo.Column("addressLine2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("maxDistance", new TableInfo.Column("maxDistance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("address_type_name", new TableInfo.Column("address_type_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileEnt.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets. TableInfo.equals compares these too, so a foreign key
        // or index present in the file but not listed here makes the table fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfileEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfileEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfileEnt = new TableInfo("profileEnt", _columnsProfileEnt, _foreignKeysProfileEnt, _indicesProfileEnt);
        final TableInfo _existingProfileEnt = TableInfo.read(_db, "profileEnt");
        if (! _infoProfileEnt.equals(_existingProfileEnt)) {
          // The message names the table and the entity class, then prints the expected and the
          // found descriptions so the differing column can be read off directly.
          return new RoomOpenHelper.ValidationResult(false, "profileEnt(com.lantetor.sprinthub.driverapp.models.local.ProfileEnt).\n"
                  + " Expected:\n" + _infoProfileEnt + "\n"
                  + " Found:\n" + _existingProfileEnt);
        }
        // contactEnt expects 18 columns. Unlike profileEnt and orderEnt, addressLine1 and
        // maxDistance are marked not-null here, matching the NOT NULL columns in its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsContactEnt = new HashMap<String, TableInfo.Column>(18);
        // contact_id has primary-key position 1 and not-null true. That agrees with INTEGER
        // PRIMARY KEY AUTOINCREMENT NOT NULL; the AUTOINCREMENT keyword itself is not part of what
        // is compared.
        _columnsContactEnt.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("contact_destination_id", new TableInfo.Column("contact_destination_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("contact_order_id", new TableInfo.Column("contact_order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("phoneNumbers", new TableInfo.Column("phoneNumbers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("settings", new TableInfo.Column("settings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("addressLine1", new TableInfo.Column("addressLine1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("addressLine2", new TableInfo.Column("addressLine2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("maxDistance", new TableInfo.Column("maxDistance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("address_type_name", new TableInfo.Column("address_type_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactEnt.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactEnt = new TableInfo("contactEnt", _columnsContactEnt, _foreignKeysContactEnt, _indicesContactEnt);
        final TableInfo _existingContactEnt = TableInfo.read(_db, "contactEnt");
        // If a migration left contactEnt with one of its required columns still nullable, the
        // not-null flags differ and this check returns false.
        if (! _infoContactEnt.equals(_existingContactEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "contactEnt(com.lantetor.sprinthub.driverapp.models.local.ContactEnt).\n"
                  + " Expected:\n" + _infoContactEnt + "\n"
                  + " Found:\n" + _existingContactEnt);
        }
        // routeEnt expects 13 columns with route_id as the only key column. The four not-null
        // flags must match the NOT NULL columns in its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsRouteEnt = new HashMap<String, TableInfo.Column>(13);
        _columnsRouteEnt.put("route_id", new TableInfo.Column("route_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("location_id", new TableInfo.Column("location_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("route_template_name", new TableInfo.Column("route_template_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("vehicle_id", new TableInfo.Column("vehicle_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("load_date", new TableInfo.Column("load_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("departure", new TableInfo.Column("departure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("arrived_delivery_lab", new TableInfo.Column("arrived_delivery_lab", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("mobileTimezone", new TableInfo.Column("mobileTimezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("local_is_pickup_completed", new TableInfo.Column("local_is_pickup_completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("local_is_delivery_completed", new TableInfo.Column("local_is_delivery_completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("routeTypeCode", new TableInfo.Column("routeTypeCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteEnt.put("routeTypeDescription", new TableInfo.Column("routeTypeDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRouteEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRouteEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRouteEnt = new TableInfo("routeEnt", _columnsRouteEnt, _foreignKeysRouteEnt, _indicesRouteEnt);
        final TableInfo _existingRouteEnt = TableInfo.read(_db, "routeEnt");
        if (! _infoRouteEnt.equals(_existingRouteEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "routeEnt(com.lantetor.sprinthub.driverapp.models.local.RouteEnt).\n"
                  + " Expected:\n" + _infoRouteEnt + "\n"
                  + " Found:\n" + _existingRouteEnt);
        }
        // destinationEnt expects 14 columns. destination_type, is_accept, seen and
        // local_blind_count_tries are the required ones besides the two ids.
        final HashMap<String, TableInfo.Column> _columnsDestinationEnt = new HashMap<String, TableInfo.Column>(14);
        _columnsDestinationEnt.put("destination_id", new TableInfo.Column("destination_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("destination_route_id", new TableInfo.Column("destination_route_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("destination_note", new TableInfo.Column("destination_note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("eta_indicator", new TableInfo.Column("eta_indicator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("eta_end", new TableInfo.Column("eta_end", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("eta_start", new TableInfo.Column("eta_start", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("contact", new TableInfo.Column("contact", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("destination_type", new TableInfo.Column("destination_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("is_accept", new TableInfo.Column("is_accept", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("containers", new TableInfo.Column("containers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("local_blind_count_tries", new TableInfo.Column("local_blind_count_tries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDestinationEnt.put("notification_codes", new TableInfo.Column("notification_codes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDestinationEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDestinationEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDestinationEnt = new TableInfo("destinationEnt", _columnsDestinationEnt, _foreignKeysDestinationEnt, _indicesDestinationEnt);
        final TableInfo _existingDestinationEnt = TableInfo.read(_db, "destinationEnt");
        if (! _infoDestinationEnt.equals(_existingDestinationEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "destinationEnt(com.lantetor.sprinthub.driverapp.models.local.DestinationEnt).\n"
                  + " Expected:\n" + _infoDestinationEnt + "\n"
                  + " Found:\n" + _existingDestinationEnt);
        }
        // orderEnt expects 34 columns: 18 of its own plus the 16 shared contact columns, all of
        // which are nullable here.
        final HashMap<String, TableInfo.Column> _columnsOrderEnt = new HashMap<String, TableInfo.Column>(34);
        _columnsOrderEnt.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // picked_up_time is nullable in orderEnt, while the column of the same name in
        // orderPickedUpTimeEnt is checked as not-null. Each table is validated independently.
        _columnsOrderEnt.put("picked_up_time", new TableInfo.Column("picked_up_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("has_read_note", new TableInfo.Column("has_read_note", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("destination_order_id", new TableInfo.Column("destination_order_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("clinicNotesVisibleToDriver", new TableInfo.Column("clinicNotesVisibleToDriver", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("notesVisibleToDriver", new TableInfo.Column("notesVisibleToDriver", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("incident_sent", new TableInfo.Column("incident_sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("linehaulParentRouteId", new TableInfo.Column("linehaulParentRouteId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("lineHaulParentRouteCode", new TableInfo.Column("lineHaulParentRouteCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("status_code", new TableInfo.Column("status_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("order_type_code", new TableInfo.Column("order_type_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("textColor", new TableInfo.Column("textColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("contact_destination_id", new TableInfo.Column("contact_destination_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("contact_order_id", new TableInfo.Column("contact_order_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("phoneNumbers", new TableInfo.Column("phoneNumbers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("settings", new TableInfo.Column("settings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("addressLine1", new TableInfo.Column("addressLine1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("addressLine2", new TableInfo.Column("addressLine2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("maxDistance", new TableInfo.Column("maxDistance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("address_type_name", new TableInfo.Column("address_type_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderEnt.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderEnt = new TableInfo("orderEnt", _columnsOrderEnt, _foreignKeysOrderEnt, _indicesOrderEnt);
        final TableInfo _existingOrderEnt = TableInfo.read(_db, "orderEnt");
        if (! _infoOrderEnt.equals(_existingOrderEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "orderEnt(com.lantetor.sprinthub.driverapp.models.local.OrderEnt).\n"
                  + " Expected:\n" + _infoOrderEnt + "\n"
                  + " Found:\n" + _existingOrderEnt);
        }
        // orderTagsEnt has a two-column key, so tag_order_id gets position 1 and tag_name position
        // 2. Those positions follow the order of PRIMARY KEY(tag_order_id, tag_name); swapping
        // them in either place fails validation.
        final HashMap<String, TableInfo.Column> _columnsOrderTagsEnt = new HashMap<String, TableInfo.Column>(3);
        // Position 1 of the composite key for orderTagsEnt.
        _columnsOrderTagsEnt.put("tag_order_id", new TableInfo.Column("tag_order_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTagsEnt.put("cleared", new TableInfo.Column("cleared", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderTagsEnt.put("tag_name", new TableInfo.Column("tag_name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderTagsEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderTagsEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderTagsEnt = new TableInfo("orderTagsEnt", _columnsOrderTagsEnt, _foreignKeysOrderTagsEnt, _indicesOrderTagsEnt);
        final TableInfo _existingOrderTagsEnt = TableInfo.read(_db, "orderTagsEnt");
        if (! _infoOrderTagsEnt.equals(_existingOrderTagsEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "orderTagsEnt(com.lantetor.sprinthub.driverapp.models.local.OrderTagsEnt).\n"
                  + " Expected:\n" + _infoOrderTagsEnt + "\n"
                  + " Found:\n" + _existingOrderTagsEnt);
        }
        // In orderPackagesEnt, packages_order_id has position 1 and package_id position 2,
        // matching the key order rather than the column order, in which quantity comes first.
        final HashMap<String, TableInfo.Column> _columnsOrderPackagesEnt = new HashMap<String, TableInfo.Column>(6);
        _columnsOrderPackagesEnt.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackagesEnt.put("packages_order_id", new TableInfo.Column("packages_order_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackagesEnt.put("delivery_quantity", new TableInfo.Column("delivery_quantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackagesEnt.put("package_id", new TableInfo.Column("package_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackagesEnt.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPackagesEnt.put("package_sort_order", new TableInfo.Column("package_sort_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderPackagesEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderPackagesEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderPackagesEnt = new TableInfo("orderPackagesEnt", _columnsOrderPackagesEnt, _foreignKeysOrderPackagesEnt, _indicesOrderPackagesEnt);
        final TableInfo _existingOrderPackagesEnt = TableInfo.read(_db, "orderPackagesEnt");
        if (! _infoOrderPackagesEnt.equals(_existingOrderPackagesEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "orderPackagesEnt(com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt).\n"
                  + " Expected:\n" + _infoOrderPackagesEnt + "\n"
                  + " Found:\n" + _existingOrderPackagesEnt);
        }
        // orderPickedUpTimeEnt expects two columns, id as key and a not-null picked_up_time.
        final HashMap<String, TableInfo.Column> _columnsOrderPickedUpTimeEnt = new HashMap<String, TableInfo.Column>(2);
        _columnsOrderPickedUpTimeEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderPickedUpTimeEnt.put("picked_up_time", new TableInfo.Column("picked_up_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderPickedUpTimeEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderPickedUpTimeEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderPickedUpTimeEnt = new TableInfo("orderPickedUpTimeEnt", _columnsOrderPickedUpTimeEnt, _foreignKeysOrderPickedUpTimeEnt, _indicesOrderPickedUpTimeEnt);
        final TableInfo _existingOrderPickedUpTimeEnt = TableInfo.read(_db, "orderPickedUpTimeEnt");
        if (! _infoOrderPickedUpTimeEnt.equals(_existingOrderPickedUpTimeEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "orderPickedUpTimeEnt(com.lantetor.sprinthub.driverapp.models.local.OrderPickedUpTimeEnt).\n"
                  + " Expected:\n" + _infoOrderPickedUpTimeEnt + "\n"
                  + " Found:\n" + _existingOrderPickedUpTimeEnt);
        }
        // itemsDetailsEnt expects four columns, with item_sort_order the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsItemsDetailsEnt = new HashMap<String, TableInfo.Column>(4);
        _columnsItemsDetailsEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemsDetailsEnt.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemsDetailsEnt.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemsDetailsEnt.put("item_sort_order", new TableInfo.Column("item_sort_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItemsDetailsEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItemsDetailsEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItemsDetailsEnt = new TableInfo("itemsDetailsEnt", _columnsItemsDetailsEnt, _foreignKeysItemsDetailsEnt, _indicesItemsDetailsEnt);
        final TableInfo _existingItemsDetailsEnt = TableInfo.read(_db, "itemsDetailsEnt");
        if (! _infoItemsDetailsEnt.equals(_existingItemsDetailsEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "itemsDetailsEnt(com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt).\n"
                  + " Expected:\n" + _infoItemsDetailsEnt + "\n"
                  + " Found:\n" + _existingItemsDetailsEnt);
        }
        // cachingRequestEnt expects 11 columns. date_completed and user_id are the only nullable
        // ones, and the flag and priority columns are required integers.
        final HashMap<String, TableInfo.Column> _columnsCachingRequestEnt = new HashMap<String, TableInfo.Column>(11);
        _columnsCachingRequestEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("end_point", new TableInfo.Column("end_point", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("data_body", new TableInfo.Column("data_body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("date_created", new TableInfo.Column("date_created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("date_completed", new TableInfo.Column("date_completed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("update_route", new TableInfo.Column("update_route", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("priority_number", new TableInfo.Column("priority_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("access_token", new TableInfo.Column("access_token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("api_request_code", new TableInfo.Column("api_request_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachingRequestEnt.put("flag", new TableInfo.Column("flag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCachingRequestEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCachingRequestEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCachingRequestEnt = new TableInfo("cachingRequestEnt", _columnsCachingRequestEnt, _foreignKeysCachingRequestEnt, _indicesCachingRequestEnt);
        final TableInfo _existingCachingRequestEnt = TableInfo.read(_db, "cachingRequestEnt");
        if (! _infoCachingRequestEnt.equals(_existingCachingRequestEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "cachingRequestEnt(com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt).\n"
                  + " Expected:\n" + _infoCachingRequestEnt + "\n"
                  + " Found:\n" + _existingCachingRequestEnt);
        }
        // deliveryNotesEnt expects notes_id as the key with all four columns not-null.
        final HashMap<String, TableInfo.Column> _columnsDeliveryNotesEnt = new HashMap<String, TableInfo.Column>(4);
        _columnsDeliveryNotesEnt.put("notes_id", new TableInfo.Column("notes_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeliveryNotesEnt.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeliveryNotesEnt.put("note_id", new TableInfo.Column("note_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeliveryNotesEnt.put("content_id", new TableInfo.Column("content_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeliveryNotesEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeliveryNotesEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeliveryNotesEnt = new TableInfo("deliveryNotesEnt", _columnsDeliveryNotesEnt, _foreignKeysDeliveryNotesEnt, _indicesDeliveryNotesEnt);
        final TableInfo _existingDeliveryNotesEnt = TableInfo.read(_db, "deliveryNotesEnt");
        if (! _infoDeliveryNotesEnt.equals(_existingDeliveryNotesEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "deliveryNotesEnt(com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt).\n"
                  + " Expected:\n" + _infoDeliveryNotesEnt + "\n"
                  + " Found:\n" + _existingDeliveryNotesEnt);
        }
        // networkStatusEnt expects exactly an id key and a required status text.
        final HashMap<String, TableInfo.Column> _columnsNetworkStatusEnt = new HashMap<String, TableInfo.Column>(2);
        _columnsNetworkStatusEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkStatusEnt.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkStatusEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNetworkStatusEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNetworkStatusEnt = new TableInfo("networkStatusEnt", _columnsNetworkStatusEnt, _foreignKeysNetworkStatusEnt, _indicesNetworkStatusEnt);
        final TableInfo _existingNetworkStatusEnt = TableInfo.read(_db, "networkStatusEnt");
        if (! _infoNetworkStatusEnt.equals(_existingNetworkStatusEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "networkStatusEnt(com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt).\n"
                  + " Expected:\n" + _infoNetworkStatusEnt + "\n"
                  + " Found:\n" + _existingNetworkStatusEnt);
        }
        // vehicleChecklistEnt expects six columns, and is_passed must be the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsVehicleChecklistEnt = new HashMap<String, TableInfo.Column>(6);
        _columnsVehicleChecklistEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehicleChecklistEnt.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehicleChecklistEnt.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehicleChecklistEnt.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehicleChecklistEnt.put("is_required", new TableInfo.Column("is_required", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVehicleChecklistEnt.put("is_passed", new TableInfo.Column("is_passed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleChecklistEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicleChecklistEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicleChecklistEnt = new TableInfo("vehicleChecklistEnt", _columnsVehicleChecklistEnt, _foreignKeysVehicleChecklistEnt, _indicesVehicleChecklistEnt);
        final TableInfo _existingVehicleChecklistEnt = TableInfo.read(_db, "vehicleChecklistEnt");
        if (! _infoVehicleChecklistEnt.equals(_existingVehicleChecklistEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "vehicleChecklistEnt(com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt).\n"
                  + " Expected:\n" + _infoVehicleChecklistEnt + "\n"
                  + " Found:\n" + _existingVehicleChecklistEnt);
        }
        // incidentTypeEnt lists code first but gives id key position 1 and code position 0, so
        // code is checked as an ordinary required column.
        final HashMap<String, TableInfo.Column> _columnsIncidentTypeEnt = new HashMap<String, TableInfo.Column>(4);
        _columnsIncidentTypeEnt.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncidentTypeEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncidentTypeEnt.put("incident_type", new TableInfo.Column("incident_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncidentTypeEnt.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIncidentTypeEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIncidentTypeEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIncidentTypeEnt = new TableInfo("incidentTypeEnt", _columnsIncidentTypeEnt, _foreignKeysIncidentTypeEnt, _indicesIncidentTypeEnt);
        final TableInfo _existingIncidentTypeEnt = TableInfo.read(_db, "incidentTypeEnt");
        if (! _infoIncidentTypeEnt.equals(_existingIncidentTypeEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "incidentTypeEnt(com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt).\n"
                  + " Expected:\n" + _infoIncidentTypeEnt + "\n"
                  + " Found:\n" + _existingIncidentTypeEnt);
        }
        // cachedRequestSettingsEnt is keyed by the TEXT column api_request_code at position 1.
        final HashMap<String, TableInfo.Column> _columnsCachedRequestSettingsEnt = new HashMap<String, TableInfo.Column>(3);
        _columnsCachedRequestSettingsEnt.put("api_request_code", new TableInfo.Column("api_request_code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedRequestSettingsEnt.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedRequestSettingsEnt.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCachedRequestSettingsEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCachedRequestSettingsEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCachedRequestSettingsEnt = new TableInfo("cachedRequestSettingsEnt", _columnsCachedRequestSettingsEnt, _foreignKeysCachedRequestSettingsEnt, _indicesCachedRequestSettingsEnt);
        final TableInfo _existingCachedRequestSettingsEnt = TableInfo.read(_db, "cachedRequestSettingsEnt");
        if (! _infoCachedRequestSettingsEnt.equals(_existingCachedRequestSettingsEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "cachedRequestSettingsEnt(com.lantetor.sprinthub.driverapp.models.local.CachedRequestSettingsEnt).\n"
                  + " Expected:\n" + _infoCachedRequestSettingsEnt + "\n"
                  + " Found:\n" + _existingCachedRequestSettingsEnt);
        }
        // textToSpeechSettingsEnt has a TEXT key code, a nullable type and a required content.
        final HashMap<String, TableInfo.Column> _columnsTextToSpeechSettingsEnt = new HashMap<String, TableInfo.Column>(3);
        _columnsTextToSpeechSettingsEnt.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTextToSpeechSettingsEnt.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTextToSpeechSettingsEnt.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTextToSpeechSettingsEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTextToSpeechSettingsEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTextToSpeechSettingsEnt = new TableInfo("textToSpeechSettingsEnt", _columnsTextToSpeechSettingsEnt, _foreignKeysTextToSpeechSettingsEnt, _indicesTextToSpeechSettingsEnt);
        final TableInfo _existingTextToSpeechSettingsEnt = TableInfo.read(_db, "textToSpeechSettingsEnt");
        if (! _infoTextToSpeechSettingsEnt.equals(_existingTextToSpeechSettingsEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "textToSpeechSettingsEnt(com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt).\n"
                  + " Expected:\n" + _infoTextToSpeechSettingsEnt + "\n"
                  + " Found:\n" + _existingTextToSpeechSettingsEnt);
        }
        // loggerEnt is the last table checked. Its id is the key and tag, message and datetime
        // must all be not-null.
        final HashMap<String, TableInfo.Column> _columnsLoggerEnt = new HashMap<String, TableInfo.Column>(4);
        _columnsLoggerEnt.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggerEnt.put("tag", new TableInfo.Column("tag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggerEnt.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggerEnt.put("datetime", new TableInfo.Column("datetime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLoggerEnt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLoggerEnt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLoggerEnt = new TableInfo("loggerEnt", _columnsLoggerEnt, _foreignKeysLoggerEnt, _indicesLoggerEnt);
        final TableInfo _existingLoggerEnt = TableInfo.read(_db, "loggerEnt");
        if (! _infoLoggerEnt.equals(_existingLoggerEnt)) {
          return new RoomOpenHelper.ValidationResult(false, "loggerEnt(com.lantetor.sprinthub.driverapp.models.local.LoggerEnt).\n"
                  + " Expected:\n" + _infoLoggerEnt + "\n"
                  + " Found:\n" + _existingLoggerEnt);
        }
        // Reached only when all 17 tables matched. The null message means there is no error to
        // report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Intentionally empty. Nothing needs restoring after migrations because onPreMigrate had no
      // FTS triggers to remove in this schema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "e1cd1b79b73021e3d5c6725c6183eecc", "80d3d3f9429b02578dbf987243c7b135");
    // configuration.name selects the database file; Room uses a null name for in-memory databases.
    // The RoomOpenHelper built above becomes the callback, so SQLite open, create and upgrade
    // events reach the delegate methods.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration. The helper it returns opens the file on
    // the first request for a readable or writable database, not here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the object that tells observers which tables changed. Both maps are empty because this
  // schema has no FTS shadow tables and no views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers can only watch names listed here. A new table added to createAllTables but not to
    // this list would never trigger change notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "profileEnt","contactEnt","routeEnt","destinationEnt","orderEnt","orderTagsEnt","orderPackagesEnt","orderPickedUpTimeEnt","itemsDetailsEnt","cachingRequestEnt","deliveryNotesEnt","networkStatusEnt","vehicleChecklistEnt","incidentTypeEnt","cachedRequestSettingsEnt","textToSpeechSettingsEnt","loggerEnt");
  }

  // Removes every row from all 17 tables but keeps their structure and the room_master_table row.
  // Any open connection and the DAO stay usable afterwards.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes and the VACUUM below can take a while.
    super.assertNotMainThread();
    // getWritableDatabase opens the file if it is not yet open, which can run the create, migrate
    // and onOpen steps before any row is deleted.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so either every table is emptied or, if a statement
      // throws, none of them is.
      super.beginTransaction();
      // A plain DELETE does not reset AUTOINCREMENT counters in SQLite. For example, if contactEnt
      // had issued ids up to 10, the next generated id after clearing is still 11.
      _db.execSQL("DELETE FROM `profileEnt`");
      _db.execSQL("DELETE FROM `contactEnt`");
      _db.execSQL("DELETE FROM `routeEnt`");
      _db.execSQL("DELETE FROM `destinationEnt`");
      _db.execSQL("DELETE FROM `orderEnt`");
      _db.execSQL("DELETE FROM `orderTagsEnt`");
      _db.execSQL("DELETE FROM `orderPackagesEnt`");
      _db.execSQL("DELETE FROM `orderPickedUpTimeEnt`");
      _db.execSQL("DELETE FROM `itemsDetailsEnt`");
      _db.execSQL("DELETE FROM `cachingRequestEnt`");
      _db.execSQL("DELETE FROM `deliveryNotesEnt`");
      _db.execSQL("DELETE FROM `networkStatusEnt`");
      _db.execSQL("DELETE FROM `vehicleChecklistEnt`");
      _db.execSQL("DELETE FROM `incidentTypeEnt`");
      _db.execSQL("DELETE FROM `cachedRequestSettingsEnt`");
      _db.execSQL("DELETE FROM `textToSpeechSettingsEnt`");
      _db.execSQL("DELETE FROM `loggerEnt`");
      // Only marks the transaction to commit. The commit happens in endTransaction, and skipping
      // this call when a DELETE throws makes endTransaction roll everything back.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded, so the transaction is always closed before the
      // file maintenance below.
      super.endTransaction();
      // Forces a full WAL checkpoint so the deletions are written from the write-ahead log into
      // the main database file. The returned cursor is closed at once because only the side effect
      // matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If clearAllTables was called while an outer
      // transaction is still open, inTransaction stays true and the compaction is skipped rather
      // than failing.
      if (!_db.inTransaction()) {
        // Rebuilds the file so that pages freed by the deletes are returned to the file system
        // instead of staying as free pages.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Lazily creates the single DAO bound to this database and returns the same instance on every
  // later call.
  @Override
  public DriveDao driveDao() {
    // Fast path with no lock: once the volatile field is set, callers return without
    // synchronizing.
    if (_driveDao != null) {
      return _driveDao;
    } else {
      // Locking on this database object together with the second null check ensures that two
      // threads racing on the first call still create only one DriveDao_Impl.
      synchronized(this) {
        if(_driveDao == null) {
          // The DAO receives this database so its queries run through the same open helper,
          // transactions and invalidation tracker.
          _driveDao = new DriveDao_Impl(this);
        }
        return _driveDao;
      }
    }
  }
}
