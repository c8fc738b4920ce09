package com.syvoto.time4eid.t4mconnector.constants;

/**
 * Class that contains constants related to various network activities
 */
public class NetworkTimeouts {

	// Network timeout constants
	public static final int TIMEOUT_CONNECTION 		= 10000;
	public static final int TIMEOUT_SOCKET			= 60000;
	/**
	 * 1200000 is 20 times TIMEOUT_SOCKET's 60000.
	 */
	public static final int TIMEOUT_SOCKET_BIG		= 1200000;
	
}
