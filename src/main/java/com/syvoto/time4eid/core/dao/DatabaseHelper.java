/*
 * Creates and migrates the SQLite schema for OTP accounts, their data and configuration, key/value
 * configuration and services, and keeps the schema version in default shared preferences rather
 * than in the database. init chooses between a full rebuild and an in-place upgrade. Missing core
 * tables, or a forced rebuild, drop every existing table and create all five again; otherwise
 * updateCheck adds columns for each version step. Both paths end by storing TABLE_VERSION, so the
 * next start takes the branch that does nothing.
 */
package com.syvoto.time4eid.core.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.syvoto.time4eid.core.constants.PreferenceKeys;
import com.syvoto.time4eid.core.utils.DatabaseUtils;

import java.text.MessageFormat;

public class DatabaseHelper {

	private static final String TAG = "com.syvoto.time4eid.core.dao.DatabaseHelper";

	/**
	 * This is the current schema version. Raising it needs a matching step in updateCheck and the
	 * new column in createTables, or new installs and upgraded ones will end up with different
	 * schemas.
	 */
	private static int TABLE_VERSION = 22;

	private void createTables(final Context context,
			final SQLiteDatabase database) {

		// Turns on foreign key enforcement for this connection, so the ON DELETE CASCADE rules on
		// OtpData and OtpConfiguration remove their rows when an OtpAccount row is deleted.
		database.execSQL("PRAGMA foreign_keys=ON;");

		// OtpAccount is created first because the next two tables reference its id.
		database.execSQL(MessageFormat.format(
				"CREATE TABLE \"{0}\" ( "
						+ "\"id\" INTEGER PRIMARY KEY NOT NULL, "
						+ "\"username\" TEXT NOT NULL, "
						+ "\"creationeDate\" INTEGER NOT NULL, "
						+ "\"otpState\" INTEGER NOT NULL, "
						+ "\"deviceId\" INTEGER NOT NULL, "
						+ "\"otpProvider\" TEXT NOT NULL, "
						+ "\"otpId\" TEXT NOT NULL, "
						+ "\"service\" TEXT," + "\"ctxNode\" TEXT,"
						+ "\"label\" TEXT," + "\"srvTokenBearer\" INTEGER,"
						+ "\"uniqueTokenId\" TEXT, "
						+ "UNIQUE(\"username\", \"otpProvider\", \"otpId\")"
						+ ");", "OtpAccount"));

		database.execSQL(MessageFormat
				.format("CREATE TABLE \"{0}\" ( "
						+ "\"id\" INTEGER PRIMARY KEY NOT NULL, "
						+ "\"cipheredSeed\" BLOB, "
						+ "\"accountId\" INTEGER NOT NULL REFERENCES \"{1}\" (id) ON DELETE CASCADE ON UPDATE CASCADE, "
						+ "\"wrongPinCount\" INTEGER, "
						+ "\"movingFactor\" INTEGER NOT NULL, "
						+ "\"seedLength\" INTEGER)",
						"OtpData", "OtpAccount"));

		database.execSQL(MessageFormat
				.format("CREATE TABLE \"{0}\" ( "
						+ "\"id\" INTEGER PRIMARY KEY NOT NULL, "
						+ "\"accountId\" INTEGER NOT NULL REFERENCES \"{1}\" (id) ON DELETE CASCADE ON UPDATE CASCADE, "
						+ "\"otpLenght\" INTEGER NOT NULL, "
						+ "\"otpTimeStep\" INTEGER NOT NULL, "
						+ "\"maxTryPinCount\" INTEGER NOT NULL, "
						+ "\"otpType\" INTEGER NOT NULL, "
						+ "\"flags\" INTEGER NOT NULL);",
						"OtpConfiguration",
						"OtpAccount"));

		database.execSQL(MessageFormat.format(
				"CREATE TABLE \"{0}\" ( " + "\"key\" TEXT PRIMARY KEY NOT NULL, "
						+ "\"value\" TEXT NOT NULL);",
						ConfigurationDao.TABLE_NAME));

		database.execSQL(MessageFormat.format(
				"CREATE TABLE \"{0}\" ( " + "\"id\" INTEGER PRIMARY KEY NOT NULL, "
						+ "\"service\" TEXT NOT NULL, "
						+ "\"domain\" TEXT NOT NULL, "
						+ "\"description\" TEXT, " + "\"icon\" TEXT, "
						+ "\"color\" TEXT, " + "\"ctxNode\" TEXT, "
						+ "\"contentType\" TEXT," + "\"hash\" TEXT,"
						+ "\"url\" TEXT," + "\"serviceLabel\" TEXT,"
						+ "\"flags\" INTEGER," + "\"minPinLen\" INTEGER,"
						+ " UNIQUE(service, ctxNode)" + ");",
						"OtpService"));

		// commit writes synchronously, so the version is on disk before init returns.
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt(PreferenceKeys.PREFERENCE_T4EID_SDKCORE_DB_VERSION,
						TABLE_VERSION).commit();
	}

	/**
	 * Drops the same five tables as the rebuild branch of init, but without first checking which
	 * of them exist.
	 */
	private void dropTables(final SQLiteDatabase database) {
		DatabaseUtils.dropTable(database,
				"OtpAccount");
		DatabaseUtils.dropTable(database,
				"OtpConfiguration");
		DatabaseUtils.dropTable(database,
				"OtpData");
		DatabaseUtils.dropTable(database,
				ConfigurationDao.TABLE_NAME);
		DatabaseUtils.dropTable(database,
				"OtpService");
	}

	/**
	 * With no stored value it returns TABLE_VERSION itself, so a missing preference counts as
	 * current and no migration runs.
	 */
	private int retrieveTablesVersion(final Context context) {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);

		return preference.getInt(PreferenceKeys.PREFERENCE_T4EID_SDKCORE_DB_VERSION,
				TABLE_VERSION);
	}

	private void updateCheck(final Context context,
			final SQLiteDatabase database) {
		SharedPreferences preference;
		int storedDbVersion = retrieveTablesVersion(context);

		if (storedDbVersion == TABLE_VERSION) {
			return;
		} else {
			preference = PreferenceManager.getDefaultSharedPreferences(context);

			// The steps are cumulative, not else-if. A stored version of 19 runs the <20, <21 and
			// <22 steps, adding flags and minPinLen to OtpService and seedLength to OtpData.
			if (storedDbVersion < 18) {
				database.execSQL(MessageFormat.format(
						"ALTER TABLE \"{0}\" ADD COLUMN \"uniqueTokenId\" TEXT;",
						"OtpAccount"));
			}
			if (storedDbVersion < 19) {
				database.execSQL(MessageFormat.format(
						"ALTER TABLE \"{0}\" ADD COLUMN \"serviceLabel\" TEXT;",
						"OtpService"));
			}
			if (storedDbVersion < 20) {
				database.execSQL(MessageFormat.format(
						"ALTER TABLE \"{0}\" ADD COLUMN \"flags\" INTEGER;",
						"OtpService"));
			}
			if (storedDbVersion < 21) {
				database.execSQL(MessageFormat.format(
						"ALTER TABLE \"{0}\" ADD COLUMN \"minPinLen\" INTEGER;",
						"OtpService"));
			}
			if (storedDbVersion < 22) {
				database.execSQL(MessageFormat.format(
						"ALTER TABLE \"{0}\" ADD COLUMN \"seedLength\" INTEGER;",
						"OtpData"));
			}

			// An exception from any execSQL above skips this write and leaves the old version
			// stored.
			preference.edit()
					.putInt(PreferenceKeys.PREFERENCE_T4EID_SDKCORE_DB_VERSION,
							TABLE_VERSION).commit();
		}
	}

	public void init(final Context context, final SQLiteDatabase database) {
		init(context, database, false);

	}

	/**
	 * Only OtpAccount, OtpConfiguration and OtpData decide the branch. A missing Configuration or
	 * OtpService table on its own does not trigger a rebuild, and updateCheck does not create it.
	 */
	public void init(final Context context, final SQLiteDatabase database,
			final boolean forceCreation) {

		boolean tableExistsOtpAccount = DatabaseUtils.checkTableExists(database,
				"OtpAccount");
		boolean tableExistsOtpConfiguration = DatabaseUtils.checkTableExists(
				database, "OtpConfiguration");
		boolean tableExistsOtpData = DatabaseUtils.checkTableExists(database,
				"OtpData");
		boolean tableExistsConfiguration = DatabaseUtils.checkTableExists(database,
				ConfigurationDao.TABLE_NAME);
		boolean tableExistsOtpService = DatabaseUtils.checkTableExists(database,
				"OtpService");

		// A rebuild also drops the Configuration table, so stored keys and values are lost along
		// with the OTP rows.
		if ((!tableExistsOtpAccount || !tableExistsOtpConfiguration || !tableExistsOtpData)
				|| forceCreation) {
			// Drop existing tables
			if (tableExistsOtpAccount)
				DatabaseUtils.dropTable(database,
						"OtpAccount");
			if (tableExistsOtpConfiguration)
				DatabaseUtils.dropTable(database,
						"OtpConfiguration");
			if (tableExistsOtpData)
				DatabaseUtils.dropTable(database,
						"OtpData");
			if (tableExistsConfiguration)
				DatabaseUtils.dropTable(database,
						ConfigurationDao.TABLE_NAME);
			if (tableExistsOtpService)
				DatabaseUtils.dropTable(database,
						"OtpService");

			// Create new tables
			createTables(context, database);
		} else {
			updateCheck(context, database);
		}
	}
}
