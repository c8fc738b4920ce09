/*
 * Reads and writes key/value rows of the Configuration table through a SQLiteDatabase supplied by
 * the caller. Lookups and deletes build their WHERE text with MessageFormat after escaping quotes,
 * while insert and update pass values through ContentValues. Each write reports success as a
 * boolean derived from the affected-row count or the insert result.
 */
package com.syvoto.time4eid.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.utils.DatabaseUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationDao {
	private SQLiteDatabase database;
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_VALUE = "value";
	public static final String TABLE_NAME = "Configuration";

	public ConfigurationDao(SQLiteDatabase database) {
		super();
		this.database = database;
	}

	// Doubles single quotes so the value stays inside its quoted SQL literal
	private static String escapeValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Adds one equality test for each non-null field. A key of O'Brien becomes "key"='O''Brien',
	 * since MessageFormat turns each '' into one quote. With both fields null the clause is empty
	 * and matches every row.
	 */
	private String generateWhereClause(ConfigurationItem item) {
		String clause = "";

		if (item.getKey() != null)
			clause = DatabaseUtils.concatenateWhere(clause, MessageFormat
					.format("\"{0}\"=''{1}''", COLUMN_KEY, escapeValue(item.getKey())));
		if (item.getValue() != null)
			clause = DatabaseUtils.concatenateWhere(clause, MessageFormat
					.format("\"{0}\"=''{1}''", COLUMN_VALUE, escapeValue(item.getValue())));

		return clause;
	}

	private String[] getColumnList() {
		return new String[] { COLUMN_KEY, COLUMN_VALUE };
	}

	/**
	 * Reads columns by position, so it depends on the column order returned by getColumnList.
	 */
	private ConfigurationItem loadConfigurationFromCursor(Cursor cursor) {
		ConfigurationItem item = new ConfigurationItem();
		item.setKey(cursor.getString(0));
		item.setValue(cursor.getString(1));

		return item;
	}

	public boolean delete(String key) {

		int rowsAffected = 0;
		String clause = MessageFormat.format("\"{0}\"=''{1}''", COLUMN_KEY,
				escapeValue(key));

		rowsAffected = database.delete(TABLE_NAME, clause, null);

		if (rowsAffected > 0)
			return true;
		else
			return false;
	}

	/**
	 * A null item means no filter, so every row is returned. No match returns an empty list, never
	 * null.
	 */
	public List<ConfigurationItem> find(ConfigurationItem item) {
		Cursor cursor;
		String clause;
		ArrayList<ConfigurationItem> configurationList = new ArrayList<ConfigurationItem>();

		final String[] columnList = getColumnList();

		if (item == null)
			clause = null;
		else
			clause = generateWhereClause(item);

		cursor = database.query(TABLE_NAME, columnList, clause, null, null,
				null, null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return configurationList;
		}

		cursor.moveToFirst();
		do {
			configurationList.add(loadConfigurationFromCursor(cursor));
		} while (cursor.moveToNext());

		cursor.close();
		return configurationList;
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, for example when the key already exists, since
	 * key is the primary key.
	 */
	public boolean insert(ConfigurationItem item) {
		final ContentValues initialValues = new ContentValues();

		initialValues.put(COLUMN_KEY, item.getKey());
		initialValues.put(COLUMN_VALUE, item.getValue());

		long ret = -1;
		ret = database.insert(TABLE_NAME, null, initialValues);

		if (ret == -1)
			return false;
		else
			return true;
	}

	/**
	 * Matches on the item's key only and rewrites both columns. It returns false when no row has
	 * that key and does not insert one.
	 */
	public boolean update(ConfigurationItem item) {

		final ContentValues values = new ContentValues();
		int ret = 0;

		values.put(COLUMN_KEY, item.getKey());
		values.put(COLUMN_VALUE, item.getValue());

		final String clause = MessageFormat.format("\"{0}\"=''{1}''",
				COLUMN_KEY, escapeValue(item.getKey()));

		ret = database.update(TABLE_NAME, values, clause, null);

		if (ret > 0)
			return true;
		else
			return false;
	}

}
