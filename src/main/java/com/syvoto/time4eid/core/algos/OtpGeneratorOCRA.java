package com.syvoto.time4eid.core.algos;

import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpGeneratorOCRA {

    private static final String TAG = OtpGeneratorOCRA.class.getName();

    private static final long[] DIGITS_POWER = new long[]{
            1, 10, 100, 1000, 10000,
            100000, 1000000, 10000000, 100000000, 1000000000L, 10000000000L
    };

    /**
     * This method converts a byte array to a hexadecimal digit string - no separators
     */
    public static String asHex(byte[] buf) {
        StringBuffer strBuf = new StringBuffer(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++) {
            // Pads bytes below 0x10 so each byte always takes two hex characters.
            if ((buf[i] & 0xff) < 0x10) {
                strBuf.append("0");
            }
            strBuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strBuf.toString();
    }

    /**
     * This method generates an OCRA HOTP value for the given
     * set of parameters.
     *
     * @param key             :  the shared secret, HEX encoded
     * @param OcraSuiteLength :  the number of digits of the produced OTP
     * @param question        :  the question text, used as challenge
     * @param counter         :  the counter value, HEX encoded
     * @return :  the OCRA OTP string, or null on error
     */

    public static String generate(String key, int OcraSuiteLength, String question, String counter) {
        // The question is converted with the platform default charset. It is later right-padded to
        // 128 bytes.
        String msg = asHex(question.getBytes());
        // Example: an 8-character question with length 6 gives "OCRA-1:HOTP-SHA256-6:C-QA08".
        String s = generateOcraSuite(question, OcraSuiteLength);
        String retOTP = null;
        try {
            // The suite built above declares only counter and question, so the empty PIN, session
            // and timestamp are never read.
            retOTP = generateOCRA("", s, key, counter, msg, "", "", "");
        } catch (InvalidKeyException e) {
            // On key or algorithm failure nothing is thrown, and the caller gets null.
            e.printStackTrace();
            Log.e(TAG, "Invalid key exception", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm exception", e);
        }

        return retOTP;
    }

    // The first parameter is not used
    public static String generateOCRA(String unused, String OcraSuite, String key, String counter, String challenge, String pin
            , String sessionEncoded, String timeStamp) throws NoSuchAlgorithmException, InvalidKeyException {

        int codeDigits = 0;
        String crypto = "";
        String ret;

        // Byte lengths of the optional data input fields
        int Cnl = 0;
        int Ql = 0;
        int Pl = 0;
        int Sl = 0;
        int Tl = 0;
        byte[] msg;
        byte[] bArray = new byte[1];

        byte[] ocraSuiteBArray = OcraSuite.getBytes();


        // The suite must have at least three ':'-separated parts. Part 1 names the hash and digit
        // count, part 2 the data inputs.
        crypto = OcraSuite.split(":")[1];
        String dataInput = OcraSuite.split(":")[2];

        String hmacShaAlgo = "";
        // The checks run in order, so when several match, the later one wins.
        if (crypto.toLowerCase().indexOf("sha1") > 1) {
            hmacShaAlgo = "HmacSHA1";
        }

        if (crypto.toLowerCase().indexOf("sha256") > 1) {
            hmacShaAlgo = "HmacSHA256";
        }

        if (crypto.toLowerCase().indexOf("sha512") > 1) {
            hmacShaAlgo = "HmacSHA512";
        }

        // The digit count follows the last '-'. For example, "HOTP-SHA256-6" gives 6. It must be
        // 0..10 to index DIGITS_POWER.
        String codeDigitsStr = crypto.substring(crypto.lastIndexOf("-") + 1);
        codeDigits = Integer.decode(codeDigitsStr).intValue();


        if (dataInput.toLowerCase().startsWith("c")) {
            Cnl = 8;
            // Counter is 8 bytes = 16 HEX digits
            while (counter.length() < 16) {
                counter = "0" + counter;
            }
        }

        if (dataInput.toLowerCase().startsWith("q") || dataInput.toLowerCase().indexOf("-q") >= 0) {
            // Question is padded to 128 bytes
            Ql = 128;
            // Unlike the other fields, the question is padded on the right.
            while (challenge.length() < 256) {
                challenge += "0";
            }
        }

        // PIN

        if (dataInput.toLowerCase().indexOf("psha1") > 1) {
            Pl = 20;
            while (pin.length() < 40) {
                pin = "0" + pin;
            }
        }

        if (dataInput.toLowerCase().indexOf("psha256") > 1) {
            Pl = 32;
            while (pin.length() < 64) {
                pin = "0" + pin;
            }
        }

        if (dataInput.toLowerCase().indexOf("psha512") > 1) {
            Pl = 64;
            while (pin.length() < 128) {
                pin = "0" + pin;
            }
        }

        // Session Info

        if (dataInput.toLowerCase().indexOf("s064") > 1) {
            Sl = 64;
            while (sessionEncoded.length() < 128) {
                sessionEncoded = "0" + sessionEncoded;
            }
        }

        if (dataInput.toLowerCase().indexOf("s128") > 1) {
            Sl = 128;
            while (sessionEncoded.length() < 256) {
                sessionEncoded = "0" + sessionEncoded;
            }
        }

        if (dataInput.toLowerCase().indexOf("s256") > 1) {
            Sl = 256;
            while (sessionEncoded.length() < 512) {
                sessionEncoded = "0" + sessionEncoded;
            }
        }

        if (dataInput.toLowerCase().indexOf("s512") > 1) {
            Sl = 512;
            while (sessionEncoded.length() < 1024) {
                sessionEncoded = "0" + sessionEncoded;
            }
        }

        // TimeStamp

        if (dataInput.toLowerCase().startsWith("t") || dataInput.toLowerCase().indexOf("-t") > 1) {
            Tl = 8;
            // Timestamp is a 8 Byte String = 16 HEX Digit
            while (timeStamp.length() < 16) {
                timeStamp = "0" + timeStamp;
            }
        }

        // Layout: suite bytes, one zero separator, then counter, question, PIN, session and
        // timestamp. Example: a 27-byte suite with C and Q gives 27 + 1 + 8 + 128 = 164 bytes.
        int dbSize = ocraSuiteBArray.length + Cnl + Ql + Pl + Sl + Tl + 1;

        msg = new byte[dbSize];

        // Put the bytes of "OCRASuite" parameters into the message
        System.arraycopy(ocraSuiteBArray, 0, msg, 0, ocraSuiteBArray.length);

        bArray[0] = 0;
        System.arraycopy(bArray, 0, msg, ocraSuiteBArray.length, 1);


        // Put the bytes of "Counter" to the message
        // Input is in HEX

        if (Cnl > 0) {
            // Each field's offset is the suite length plus one plus the lengths of the fields
            // before it. Keep this order in step with the sum above.
            byte[] bArrayFromHex = hexStr2Bytes(counter);
            System.arraycopy(bArrayFromHex, 0, msg, ocraSuiteBArray.length + 1, bArrayFromHex.length);
        }

        // Put the bytes of "Question" to the message
        // Input is in HEX

        if (Ql > 0) {
            byte[] bArrayFromHex = hexStr2Bytes(challenge);
            System.arraycopy(bArrayFromHex, 0, msg, (ocraSuiteBArray.length + 1 + Cnl), bArrayFromHex.length);
        }

        // Put the bytes of "password" to the message
        // Input is in HEX

        if (Pl > 0) {
            byte[] bArrayFromHex = hexStr2Bytes(pin);
            System.arraycopy(bArrayFromHex, 0, msg, (ocraSuiteBArray.length + 1 + Cnl + Ql), bArrayFromHex.length);
        }

        // Put the bytes of "sessionInformation" to the message
        // Input is in HEX

        if (Sl > 0) {
            byte[] bArrayFromHex = hexStr2Bytes(sessionEncoded);
            System.arraycopy(bArrayFromHex, 0, msg, (ocraSuiteBArray.length + 1 + Cnl + Ql + Pl), bArrayFromHex.length);
        }

        // Put the bytes of "time" to the message
        // Input is in HEX

        if (Tl > 0) {
            byte[] bArrayFromHex = hexStr2Bytes(timeStamp);
            System.arraycopy(bArrayFromHex, 0, msg, (ocraSuiteBArray.length + 1 + Cnl + Ql + Pl + Sl), bArrayFromHex.length);
        }

        byte[] hs = hmac_sha1(hmacShaAlgo, hexStr2Bytes(key), msg);
        // Dynamic truncation: the low nibble of the last byte selects four bytes, with the top bit
        // cleared.
        int offset = hs[hs.length - 1] & 0xf;
        int binary =
                ((hs[offset] & 0x7f) << 24)
                        | ((hs[offset + 1] & 0xff) << 16)
                        | ((hs[offset + 2] & 0xff) << 8)
                        | (hs[offset + 3] & 0xff);

        int otp = (int) (binary % DIGITS_POWER[codeDigits]);

        ret = Integer.toString(otp);

        // Restores the leading zeros that the modulo dropped, so the result is always codeDigits
        // long.
        while (ret.length() < codeDigits) {
            ret = "0" + ret;
        }

        return ret;
    }

    private static String generateOcraSuite(String question, int OcraLength) {
        String ocraSuite = "OCRA-1:HOTP-SHA256-" + OcraLength + ":C-QA";
        int questionLength = question.length();
        String questionLengthStr = (questionLength < 10 ? "0" : "") + String.valueOf(questionLength);

        ocraSuite = ocraSuite + questionLengthStr;
        return ocraSuite;
    }

    private static byte[] hexStr2Bytes(String hex) {
        // Adding one byte to get the right conversion
        // values starting with "0" can be converted
        byte[] bArray = new BigInteger("10" + hex, 16).toByteArray();

        // Copy all the REAL bytes, not the "first"
        byte[] ret = new byte[bArray.length - 1];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = bArray[i + 1];
        }
        return ret;
    }

    private static byte[] hmac_sha1(String crypto, byte[] keyBytes,
                                    byte[] text) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac;

        try {
            mac = Mac.getInstance(crypto);
        } catch (NoSuchAlgorithmException ignore) {
            mac = Mac.getInstance(crypto);
        }

        // "RAW" only labels the key. The HMAC algorithm comes from Mac.getInstance.
        SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
        mac.init(macKey);
        return mac.doFinal(text);
    }
}
