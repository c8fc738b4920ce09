package com.syvoto.time4eid.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.models.OtpService;
import com.syvoto.time4eid.core.utils.DatabaseUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for the table "OtpService".
 */
public class OtpServiceDao {

  /*****************************
    DB TABLE and COLUMNS
   *****************************/
  public static final String TABLE_NAME = "OtpService";

  /**
   * Column names are quoted into raw SQL by the where clauses. Their read order must match the
   * cursor indexes used in loadOtpServiceFromCursor.
   */
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_SERVICE = "service";
  public static final String COLUMN_DOMAIN = "domain";
  public static final String COLUMN_DESCRIPTION = "description";
  public static final String COLUMN_ICON = "icon";
  public static final String COLUMN_COLOR = "color";
  public static final String COLUMN_CTX_NODE = "ctxNode";
  public static final String COLUMN_ICON_CONTENT_TYPE = "contentType";
  public static final String COLUMN_HASH = "hash";

  public static final String COLUMN_URL = "url";
  public static final String COLUMN_SERVICE_LABEL = "serviceLabel";
  public static final String COLUMN_FLAGS = "flags";
  public static final String COLUMN_MIN_PIN_LEN = "minPinLen";

  private SQLiteDatabase database;

  public OtpServiceDao(SQLiteDatabase database) {
    this.database = database;
  }

  /*****************************
    PRIVATE METHODS
   *****************************/

  /**
   * Escapes single quotes in a value that is placed inside a quoted SQL string literal.
   * 
   * @param value
   *          The value to escape, may be null.
   * @return The escaped value, or null if the value is null.
   */
  private static String escapeSqlString(String value) {
    // Doubling each single quote keeps the value inside its quoted literal, so it's becomes it''s.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Generates the where clause to query the table. Only the non-null id, service and ctxNode
   * fields are used. <br/>
   * The conditions have the form {@code "id"={value}}, {@code "service"='{value}'} and
   * {@code "ctxNode"='{value}'}.
   * 
   * @param filter
   *          The {@link OtpService} object that holds one or more fields that are concatenated in
   *          the where clause.
   * @return The where clause to query the table.
   */
  private String generateWhereClause(OtpService filter) {
    // With every filter field null the clause stays empty, and then query and delete act on all
    // rows of the table.
    String whereClause = "";

    if (filter.getId() != null) {
      // The id is appended with toString instead of being passed as a MessageFormat argument, so a
      // number is not rendered with locale grouping such as 1,234.
      whereClause =
          DatabaseUtils.concatenateWhere(whereClause,
              MessageFormat.format("\"{0}\"=", COLUMN_ID) + filter.getId().toString());
    }

    // In a MessageFormat pattern two single quotes produce one, so this yields "service"='value'.
    if (filter.getService() != null) {
      whereClause =
          DatabaseUtils.concatenateWhere(whereClause,
              MessageFormat.format("\"{0}\"=''{1}''", COLUMN_SERVICE,
                  escapeSqlString(filter.getService())));
    }

    if (filter.getCtxNode() != null) {
      whereClause =
          DatabaseUtils.concatenateWhere(whereClause,
              MessageFormat.format("\"{0}\"=''{1}''", COLUMN_CTX_NODE,
                  escapeSqlString(filter.getCtxNode())));
    }

    return whereClause;
  }

  /**
   * Generates the array of fields that the query will return.
   * 
   * @return The array of fields that the query will return.
   */
  private String[] getColumns() {
    // This order defines the cursor indexes read in loadOtpServiceFromCursor. Adding or moving a
    // column means changing both.
    return new String[] {COLUMN_ID, COLUMN_SERVICE, COLUMN_DOMAIN, COLUMN_DESCRIPTION, COLUMN_ICON,
        COLUMN_COLOR, COLUMN_CTX_NODE, COLUMN_ICON_CONTENT_TYPE, COLUMN_HASH, COLUMN_URL,
        COLUMN_SERVICE_LABEL, COLUMN_FLAGS, COLUMN_MIN_PIN_LEN};
  }

  /**
   * Loads an instance of {@link OtpService} from a cursor.
   * 
   * @param cursor
   *          The cursor positioned on the row to read.
   * @return An instance of {@link OtpService}.
   */
  private OtpService loadOtpServiceFromCursor(Cursor cursor) {
    OtpService os = new OtpService();

    os.setId(cursor.getInt(0));
    os.setService(cursor.getString(1));
    os.setDomain(cursor.getString(2));
    os.setDescription(cursor.getString(3));

    // A null icon column leaves the icon unset instead of decoding it.
    String iconStr = cursor.getString(4);
    if (iconStr != null) {
      os.setIconFromBase64(iconStr);
    }

    os.setColor(cursor.getString(5));
    os.setCtxNode(cursor.getString(6));
    os.setIconContentType(cursor.getString(7));
    os.setHash(cursor.getString(8));
    os.setUrl(cursor.getString(9));
    os.setServiceLabel(cursor.getString(10));

    // fromInt keeps only the PIN protection bits of the flags column. It returns null when those
    // bits match no protection.
    os.setPinProtection(OtpPinProtection.fromInt(cursor.getInt(11)));
    os.setMinPinLen(cursor.getInt(12));

    return os;
  }

  /*****************************
    PUBLIC METHODS
   *****************************/

  /**
   * Deletes one or more entries in the DB table, that match the filter parameter.
   * 
   * @param filter
   *          The DB table row filter.
   * @return True if one or more entries are deleted.
   */
  public boolean delete(OtpService filter) {
    String whereClause = generateWhereClause(filter);
    // An empty where clause deletes every row. The result is false when nothing matched.
    return database.delete(TABLE_NAME, whereClause, null) > 0;
  }

  /**
   * Checks if a given {@link OtpService} exists in the DB table, using its non-null id, service
   * and ctxNode fields.
   * 
   * @param os
   *          the {@link OtpService} to check
   * @return true if the persisted instance of the {@link OtpService} exists, false otherwise.
   */
  public boolean exists(OtpService os) {
    // Null fields are not used, so an object with none of them set matches any row.
    List<OtpService> res = find(os);

    return res.size() >= 1;
  }

  /**
   * Gets one or more entries from the DB table, using a filter.
   * 
   * @param filter
   *          The DB table row filter.
   * @return The list of DB table entry matching the filter.
   */
  public List<OtpService> find(OtpService filter) {
    List<OtpService> res = new ArrayList<OtpService>();
    String[] columns = getColumns();
    String whereClause = generateWhereClause(filter);
    Cursor cursor = database.query(TABLE_NAME, columns, whereClause, null, null, null, null);

    // An empty result gives an empty list, never null. The cursor is closed on both paths.
    if (cursor.getCount() == 0) {
      cursor.close();
      return res;
    }

    cursor.moveToFirst();

    do {
      res.add(loadOtpServiceFromCursor(cursor));
    } while (cursor.moveToNext());
    cursor.close();

    return res;
  }

  /**
   * Inserts a DB table row equivalent to the {@link OtpService} object.
   * 
   * @param otpService
   *          The {@link OtpService} object to map to a DB table row.
   * @return True if the insert succeeds.
   */
  public boolean insert(OtpService otpService) {
    boolean res = false;
    // getPinProtection must not be null here. Only its bits are written to the flags column, so
    // all other flag bits are stored as zero.
    int intFlags = otpService.getPinProtection().toInt();
    ContentValues otpServiceToInsert = new ContentValues();

    otpServiceToInsert.put(COLUMN_DOMAIN, otpService.getDomain());
    otpServiceToInsert.put(COLUMN_SERVICE, otpService.getService());
    otpServiceToInsert.put(COLUMN_DESCRIPTION, otpService.getDescription());
    otpServiceToInsert.put(COLUMN_COLOR, otpService.getColor());
    otpServiceToInsert.put(COLUMN_ICON, otpService.getIconAsBase64());
    otpServiceToInsert.put(COLUMN_CTX_NODE, otpService.getCtxNode());
    otpServiceToInsert.put(COLUMN_ICON_CONTENT_TYPE, otpService.getIconContentType());
    otpServiceToInsert.put(COLUMN_HASH, otpService.getHash());
    otpServiceToInsert.put(COLUMN_URL, otpService.getUrl());
    otpServiceToInsert.put(COLUMN_SERVICE_LABEL, otpService.getServiceLabel());
    otpServiceToInsert.put(COLUMN_FLAGS, Integer.valueOf(0 | intFlags));
    otpServiceToInsert.put(COLUMN_MIN_PIN_LEN, otpService.getMinPinLen());

    // SQLiteDatabase.insert returns -1 on failure instead of throwing.
    res = database.insert(TABLE_NAME, null, otpServiceToInsert) != -1;

    return res;
  }

  /**
   * Inserts or updates a DB table row equivalent to the {@link OtpService} object.
   * 
   * @param otpService
   *          The {@link OtpService} object to insert or update.
   * @return True if the insert or update succeeds.
   */
  public boolean insertOrUpdate(OtpService otpService) {
    // Existence is checked on the non-null id, service and ctxNode. The update then matches rows
    // only by service and ctxNode and ignores the id.
    if (exists(otpService)) {
      return update(otpService);
    } else {
      return insert(otpService);
    }
  }

  /**
   * Updates the DB table rows matching the service and ctxNode of the {@link OtpService} object.
   * 
   * @param otpService
   *          The {@link OtpService} object to update.
   * @return True if the update succeeds.
   */
  public boolean update(OtpService otpService) {
    boolean res = false;
    int intFlags = otpService.getPinProtection().toInt();
    ContentValues filterToUpdate = new ContentValues();

    filterToUpdate.put(COLUMN_DOMAIN, otpService.getDomain());
    filterToUpdate.put(COLUMN_SERVICE, otpService.getService());
    filterToUpdate.put(COLUMN_DESCRIPTION, otpService.getDescription());
    filterToUpdate.put(COLUMN_COLOR, otpService.getColor());
    filterToUpdate.put(COLUMN_ICON, otpService.getIconAsBase64());
    filterToUpdate.put(COLUMN_CTX_NODE, otpService.getCtxNode());
    filterToUpdate.put(COLUMN_ICON_CONTENT_TYPE, otpService.getIconContentType());
    filterToUpdate.put(COLUMN_HASH, otpService.getHash());
    filterToUpdate.put(COLUMN_URL, otpService.getUrl());
    filterToUpdate.put(COLUMN_SERVICE_LABEL, otpService.getServiceLabel());
    filterToUpdate.put(COLUMN_FLAGS, Integer.valueOf(0 | intFlags));
    filterToUpdate.put(COLUMN_MIN_PIN_LEN, otpService.getMinPinLen());

    // Rows are matched by service and ctxNode only, and every matching row receives the same
    // values.
    String whereClause =
        MessageFormat.format("\"{0}\" IS ? AND \"{1}\" IS ?", COLUMN_SERVICE, COLUMN_CTX_NODE);

    // Returns false when no row has this service and ctxNode.
    res = database.update(TABLE_NAME, filterToUpdate, whereClause,
        new String[] {otpService.getService(), otpService.getCtxNode()}) > 0;

    return res;
  }

}
