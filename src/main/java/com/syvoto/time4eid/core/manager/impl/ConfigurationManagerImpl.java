/*
 * Reads and writes key-value configuration items through a ConfigurationDao obtained lazily from
 * the database manager. Each public method first retries getting the DAO, so calls made before the
 * database is ready return false or null instead of failing, and later calls work once a DAO
 * exists.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.util.Log;

import com.syvoto.time4eid.core.dao.ConfigurationDao;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.models.ConfigurationItem;

import java.util.List;

/**
 * Implements the ConfigurationManager
 *
 */
public class ConfigurationManagerImpl implements ConfigurationManager {

    private static final String TAG = ConfigurationManagerImpl.class.getCanonicalName();

    private ConfigurationDao confDao;

    public ConfigurationManagerImpl() {
        retrieveConfigurationDao();
    }

    /**
     * Once set, the DAO is cached for good; while the database manager or its DAO is still null,
     * each call tries again.
     */
    private void retrieveConfigurationDao() {
        if (confDao != null)
            return;
        DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();
        if (databaseManager == null) {
            return;
        }
        confDao = databaseManager.getConfigurationDao();
    }

    @Override
    public boolean delete(ConfigurationItem configurationItem) {
        retrieveConfigurationDao();
        if (confDao == null) {
            Log.e(TAG, "ConfigurationDao is null");
            return false;
        }
        // Deletion uses only the item's key; its value is ignored.
        return confDao.delete(configurationItem.getKey());
    }

    @Override
    public boolean exists(String key) {
        retrieveConfigurationDao();
        if (confDao == null) {
            Log.e(TAG, "ConfigurationDao is null");
            return false;
        }
        // An item holding only a key works as the search filter.
        ConfigurationItem configurationItem = new ConfigurationItem();
        configurationItem.setKey(key);
        List<ConfigurationItem> items = confDao.find(configurationItem);
        return items.size() > 0;
    }

    @Override
    public ConfigurationItem get(String key) {
        retrieveConfigurationDao();
        if (confDao == null) {
            Log.e(TAG, "ConfigurationDao is null");
            return null;
        }
        ConfigurationItem configurationItem = new ConfigurationItem();
        configurationItem.setKey(key);
        List<ConfigurationItem> items = confDao.find(configurationItem);
        // Both no match and more than one match for the key give null.
        if (items.size() != 1) {
            return null;
        }
        return items.get(0);
    }

    @Override
    public boolean set(ConfigurationItem configurationItem) {
        retrieveConfigurationDao();
        if (confDao == null) {
            Log.e(TAG, "ConfigurationDao is null");
            return false;
        }
        // Upsert: an existing key is updated, otherwise the item is inserted.
        if (exists(configurationItem.getKey())) {
            return confDao.update(configurationItem);
        } else {
            return confDao.insert(configurationItem);
        }
    }

}
