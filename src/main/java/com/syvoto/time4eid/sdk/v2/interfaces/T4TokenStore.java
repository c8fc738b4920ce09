/*
 * Storage contract for tokens and string config values, with a migration entry point that is given
 * an SQLiteDatabase and a flag for checking tokens. Insert, update, delete and delete-all each
 * come in two forms, one taking an explicit database name and one without, while reads by id or
 * type take no name. Writes report success as a boolean, and both inserts may throw
 * IllegalAccessException. Config values are set, read and deleted by string key.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import android.database.sqlite.SQLiteDatabase;

import com.syvoto.time4eid.sdk.v2.models.T4Token;
import com.syvoto.time4eid.sdk.v2.models.T4TokenId;

import java.util.List;

public interface T4TokenStore {

	public boolean migrateTokens(SQLiteDatabase db, boolean checkTokens);

	public boolean insertToken(T4Token token) throws IllegalAccessException;

	boolean insertToken(T4Token token, String databaseName) throws IllegalAccessException;

	public boolean updateToken(T4Token token);

	boolean updateToken(T4Token token, String databaseName);

	public boolean deleteToken(T4TokenId id);

	boolean deleteToken(T4TokenId id, String databaseName);

	public T4Token getToken(T4TokenId id);

	public List<T4Token> getTokenList();

	public List<T4Token> getTokenList(int type);

	public boolean deleteAllTokens();

	boolean deleteAllTokens(String databaseName);

	public void setConfigValue(String key, String value);

	public String getConfigValue(String key);

	public boolean deleteConfigValue(String key);

}
