/*
 * Holds exact HTTP header name strings for cookie handling and content description as public
 * compile-time constants.
 */
package com.syvoto.time4eid.t4mconnector.constants;

/**
 * HTTP header names
 */
public class HttpConstants {
	public static final String HEADER_SET_COOKIE = "Set-Cookie";

	public static final String HEADER_COOKIE = "Cookie";

	public static final String CONTENT_TYPE = "Content-Type";

	public static final String CONTENT_ID = "Content-ID";
}
