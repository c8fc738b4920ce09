package com.syvoto.time4eid.core.manager;

import com.syvoto.time4eid.sdk.v2.enums.T4LicenseType;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;

/**
 * The LicenseManager interface.
 */
public interface LicenseManager {

    /**
     * Checks license validity.
     */
    void check() throws InvalidLicenseException;

    /**
     * Gets license type.
     *
     * @return the license type
     */
    T4LicenseType getLicenseType();

    /**
     * Gets api key.
     *
     * @return the api key
     */
    String getApiKey();

    /**
     * Gets cid seed.
     *
     * @return the seed for CID generation
     */
    String getCidSeed();

    /**
     * Gets api schema.
     *
     * @return the api schema (http/https)
     */
    String getApiSchema();

    /**
     * Gets customer id.
     *
     * @return the customer id
     */
    String getCustomer();

    /**
     * Gets mid server name.
     *
     * @param licType the lic type
     * @return the mid server name
     */
    String getMidServerName(T4LicenseType licType);

    /**
     * Gets the alternate login.
     *
     * @return the alternate login
     */
    String[] getAlternateLogin();

    /**
     * Indicates whether implicit pin is allowed.
     *
     * @return true if implicit pin is allowed, otherwise false
     */
    boolean getAllowImplicitPin();

    /**
     * Indicates whether log is enabled.
     *
     * @return true if log is enabled, otherwise false
     */
    boolean getLogEnabled();

    /**
     * Checks if out of band authentication feature is enabled.
     *
     * @return true if out of band authentication feature is enabled, otherwise false.
     */
    boolean isOobEnabled();

    /**
     * Hides the Google Authenticator link or not.
     *
     * @return true if the Google Authenticator link must be hidden, otherwise false
     */
    boolean isHideGoogleAuthenticator();

    /**
     * Hides the user registration link or not.
     *
     * @return true if the user registration link must be hidden, otherwise false
     */
    boolean isHideUserRegistration();

    /**
     * Gets time4user endpoint.
     *
     * @return the time4user endpoint
     */
    String getTime4userEndpoint() throws InvalidLicenseException;

    /**
     * Gets time4eid endpoint.
     *
     * @return the time4eid endpoint
     */
    String getTime4eidEndpoint() throws InvalidLicenseException;

    /**
     * Gets the context node.
     * @return the context node
     */
    String getCtxNode();
}
