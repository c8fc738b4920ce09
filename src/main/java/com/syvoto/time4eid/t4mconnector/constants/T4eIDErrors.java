/*
 * Defines integer result codes. Negative values and zero are written in decimal, and positive ones
 * in hexadecimal with their decimal value in a trailing comment. Every value is distinct, so a
 * code maps back to exactly one constant, and no positive code matches a negative one or NO_ERROR.
 */
package com.syvoto.time4eid.t4mconnector.constants;

/**
 * Class that contains error code constants
 */
public class T4eIDErrors {	
	
	public static final int RSA_ALGO_ERROR	 		= -100;

	public static final int INTERNAL_PARSE_ERROR	= -2;
	public static final int OTP_ACCOUNT_ERROR 	 	= -101;
	public static final int INTERNAL_ERROR		 	= -102;
	public static final int MALFORMED_RESPONSE		= -103;
	public static final int IO_ERROR			 	= -104;
	public static final int GENERIC_ERROR			= -105;
	public static final int NETWORK_ERROR			= -106;
	public static final int UNEXPECTED_RESPONSE	 	= -107;
	public static final int ACCOUNT_NOT_FOUND		= -108;	
	public static final int OTP_ID_REQUIRED		 	= -109;	
	

	public static final int WRONG_OTP_PIN 			= -1000;
	public static final int MAX_WRONG_OTP_PIN		= -1001;
	public static final int T4AUTH_SDK_INIT		 	= -1002;

	/**
	 * The small negatives from -2 to -6 are scattered among the larger negative blocks, so their
	 * order in the file does not follow numeric order.
	 */
	public static final int PIN_EMPTY_OR_EXPIRED	= -3;		
	public static final int TRANSACTION_DENIED_NO_OTP = -6;

	public static final int FINGERPRINT_NOT_AVAILABLE = -4;
	public static final int PIN_NOT_AVAILABLE = -5;

	public static final int ENDTOENDCERT_INVALID	= -3000;
	public static final int CYPHER_DECYPER_ERR		= -3001;

	public static final int GENERIC_SRV_ERROR		= -4001;
	public static final int TOKEN_NOT_FOUND			= -4002;


	public static final int NO_ERROR 				= 0;
	
	/**
	 * The literals here are hexadecimal: 0x200 is 512, not 200, and the decimal comments serve
	 * only as a reading aid.
	 */
	public static final int USER_NOT_FOUND			= 0x200;    	// 512
	public static final int INVALID_PASSWORD		= 0x202;    	// 514
	public static final int SESSION_EXPIRED			= 0x203;    	// 515
	public static final int SESSION_INVALID			= 0x204;    	// 516
	public static final int INVALID_DATA			= 0x205;    	// 517
	public static final int DUPLICATE_LOGIN_DATA	= 0x206;    	// 518
	public static final int DAILY_LIMIT_REACHED		= 0x209;    	// 521
	public static final int INVALID_OTP   			= 0x328;   		// 808
	public static final int TOKEN_LOCKED  			= 0x329;		// 809  
	/**
	 * 0x330 is 816, seven above 0x329 (809), because hex counts 0x32A through 0x32F in between, so
	 * the gap is numeric only.
	 */
	public static final int NEXT_TOKEN_REQUIRED		= 0x330;		// 816	
	public static final int SERVICE_TOKEN_ALREADY_EXISTS_SERVER	= 0x335; //821
	public static final int TOKEN_ALREADY_ACTIVE	= 0x336;		//822
	public static final int COMPANY_SERVICE_NOT_FOUND	= 0x4500;	//17664
	public static final int TEMPLATE_DATA_NOT_FOUND	= 0x5601;			//22017 template not found
	public static final int TEMPLATE_PARSE_ERROR	= 0x5602;    		//22018 template format invalid
	/**
	 * 0x1000 is 4096, and unlike its neighbours it has no decimal comment.
	 */
	public static final int UNKNOWN_ERROR 			= 0x1000;
	public static final int DATABASE_ERROR			= 0x300;		// 768 
	
	/**
	 * 0x12E is 302, the same number as the HTTP 302 status code.
	 */
	public static final int	SESSION_COOKIE_EXPIRED	= 0x12E;				// 302
	public static final int GOOGLE_TOKEN_EXPIRED	= 0x3301;			// 13057
	public static final int USER_STATE_NOT_ALLOWED	= 0x3101;			// 12545

}
