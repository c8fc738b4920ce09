package com.syvoto.time4eid.core.manager;

import com.syvoto.time4eid.core.models.ConfigurationItem;

/**
 * The ConfigurationManager interface.
 */
public interface ConfigurationManager {

    /**
     * gets the specified configuration item.
     *
     * @param key the key of the configuration item
     * @return the requested ConfigurationItem
     */
    ConfigurationItem get(String key);

    /**
     * Checks for existence of the specified configuration item.
     *
     * @param key the key
     * @return true if exists, otherwise false
     */
    boolean exists(String key);

    /**
     * Sets a configuration item. If the key does not exist, specified item will be added to the database.
     * In other case the existing item will be overwritten by the specified one.
     *
     * @param item the item
     * @return true if the specified item was added or overwritten, otherwise false
     */
    boolean set(ConfigurationItem item);

    /**
     * Deletes the specified item from the configuration.
     *
     * @param item the item
     * @return true if item is deleted successfully, otherwise false
     */
    boolean delete(ConfigurationItem item);
}
