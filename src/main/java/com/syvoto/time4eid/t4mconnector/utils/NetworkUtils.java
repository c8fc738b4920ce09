/*
 * Declares an empty utility class with no fields or methods.
 */
package com.syvoto.time4eid.t4mconnector.utils;

public class NetworkUtils {
}
