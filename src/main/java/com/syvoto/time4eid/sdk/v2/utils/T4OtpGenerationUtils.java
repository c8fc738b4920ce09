package com.syvoto.time4eid.sdk.v2.utils;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4MacAlgorithm;
import com.syvoto.time4eid.sdk.v2.enums.T4OtpType;
import com.syvoto.time4eid.sdk.v2.models.T4Otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class T4OtpGenerationUtils {

    private static final String TAG = T4OtpGenerationUtils.class.getName();
    /**
     * Index d holds 2d with its two digits summed, for example 7 -> 14 -> 5, so doubling is a
     * single table lookup.
     */
    private static final int[] CHECKSUM_DIGITS = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};
    /**
     * Index n holds 10^n, so digit counts must be 0..10. A larger count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final long[] DIGITS_POWER = {1L,10L,100L,1000L,10000L,100000L,1000000L,10000000L,100000000L,1000000000L,10000000000L};

    /**
     * When body is true, one check digit is appended. For example, 123456 with length 6 gives
     * 1234566.
     */
    private static long addChecksum(final long otp_digits, int length, boolean body) {
        return (body) ? (10L * otp_digits) + calcChecksum(otp_digits, length) : otp_digits;
    }

    /**
     * Calculates the checksum using the credit card algorithm.
     * This algorithm has the advantage that it detects any single
     * mistaken digit. It also detects most transpositions of
     * adjacent digits.
     */
    private static int calcChecksum(long num, int digits) {
        // Doubling starts with the rightmost digit because the check digit is appended to its
        // right.
        boolean doDouble = true;
        int total = 0;
        // Only the lowest 'digits' digits are read, so any higher digits are ignored.
        while (0 < digits--) {
            int digit = (int) (num % 10);
            num /= 10;
            if (doDouble)
                digit = CHECKSUM_DIGITS[digit];
            total += digit;
            doDouble = !doDouble;
        }
        // The check digit brings the total up to a multiple of 10. A total of 24 gives 6, and a
        // total of 30 gives 0.
        int result = total % 10;
        if (result > 0) {
            result = 10 - result;
        }
        return result;
    }

    /**
     * Keeps the lowest 'step' decimal digits. For example, 1234567890 with step 6 gives 567890.
     */
    private static long cutOtp(long otp_digits, int step) {
        long modulo = otp_digits % DIGITS_POWER[step];
        return modulo;
    }

    /**
     * Perform OCRA calculation
     *
     * @param key              sharedkey
     * @param ocraLength       number of ocra digits
     * @param otpFunctionInput OTP Function Input Data, used as the challenge question
     * @param counter          counter value
     * @param cryptoFunction   The cryptographic function to use: hashing algorithm
     * @return T4Otp {@link T4Otp}
     */
    public static T4Otp generateOCRA(byte[] key, int ocraLength, String otpFunctionInput, String counter, String cryptoFunction) {
        try {
            // The question is hex encoded because the message builder decodes every field back
            // with hexToBytes. getBytes uses the platform default charset.
            String hexStr = T4ByteUtils.byteToHex(otpFunctionInput.getBytes(), false);
            // For example, "SHA1", 6 and an 8-character question give "OCRA-1:HOTP-SHA1-6:C-QA08".
            String ocraSuite = generateOcraSuite(otpFunctionInput, ocraLength, cryptoFunction);

            // Password, session and timestamp are empty because the suite built above asks only
            // for a counter and a question.
            return generateOCRAInternal(ocraSuite, key, counter, hexStr, "", "", "");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key exception", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm exception", e);
        }
        return null;
    }

    /**
     * Build byte array used in calculation
     *
     * @param ocraSuite ocra suite
     * @param key       sharedkey
     * @param counter   counter string
     * @param question  a challenge question in Hex encoded of the ASCII string
     * @param password  a password in Hex encoded of the ASCII string
     * @param sessionId session information in Hex encoded of the ASCII string
     * @param timestamp a timestamp in Hex encoded of a HEX string like value
     * @return T4Otp {@link T4Otp}
     */
    private static T4Otp generateOCRAInternal(String ocraSuite, byte[] key, String counter, String question, String password, String sessionId, String timestamp) throws NoSuchAlgorithmException, InvalidKeyException {
        // The message is the suite bytes, one zero byte, then fixed-size fields in the order
        // counter, question, password, session, timestamp.
        int oldOcraSuiteLength = ocraSuite.getBytes().length;
        String cryptoFunction = ocraSuite.split(":")[1];
        String ocraChallengeFormat = ocraSuite.split(":")[2];
        int blockLength;
        // Each test overrides the one before it. If none matches, hashAlgo stays empty.
        String hashAlgo = (cryptoFunction.toLowerCase().indexOf("sha1") > 1 ? "HmacSHA1" : "");
        hashAlgo = (cryptoFunction.toLowerCase().indexOf("sha256") > 1 ? "HmacSHA256" : hashAlgo);
        hashAlgo = (cryptoFunction.toLowerCase().indexOf("sha512") > 1 ? "HmacSHA512" : hashAlgo);
        // The number of OTP digits is the last part of the crypto function
        String snumDigits = cryptoFunction.substring(cryptoFunction.lastIndexOf("-") + 1);
        // The digit count must be 0..10 because it indexes DIGITS_POWER later.
        int num = Integer.decode(snumDigits);
        int numDigits = num;
        int oldCounterLength = 0;
        int oldQuestionLength = 0;
        int oldPasswordLength = 0;
        int oldSessionLength = 0;
        int oldTimestampLength = 0;
        byte[] msg;

        /** EXTRACT_CHALLENGE_DATA **/
        if (ocraChallengeFormat.toLowerCase().startsWith("c")) {
            // The old*Length values are field sizes in bytes, and the padded hex strings hold
            // twice as many digits. The counter takes 8 bytes, which is 16 hex digits.
            oldCounterLength = 8;
            // Left padding follow the RFC
            int counterLength = counter.length();
            // For example, counter "1" becomes "0000000000000001", which gives 8 bytes with value
            // 1.
            if (counterLength < 16)
                counter = T4Utils.leftPad(counter, 16 - counterLength, '0');
        }
        if (ocraChallengeFormat.toLowerCase().startsWith("q") || ocraChallengeFormat.toLowerCase().contains("-q")) {
            // The question field is always 128 bytes. A shorter question leaves trailing zero
            // bytes, since a new byte array starts zeroed.
            oldQuestionLength = 128;
        }
        // The password field size matches the digest length: 20, 32 or 64 bytes.
        if (ocraChallengeFormat.toLowerCase().indexOf("psha1") > 1) {
            oldPasswordLength = 20;
            // Left padding follow the RFC
            int passwordLength = password.length();
            if (passwordLength < 40)
                password = T4Utils.leftPad(password, 40 - passwordLength, '0');
        } else if (ocraChallengeFormat.toLowerCase().indexOf("psha256") > 1) {
            oldPasswordLength = 32;
            // Left padding follow the RFC
            int passwordLength = password.length();
            if (passwordLength < 64)
                password = T4Utils.leftPad(password, 64 - passwordLength, '0');
        } else if (ocraChallengeFormat.toLowerCase().indexOf("psha512") > 1) {
            oldPasswordLength = 64;
            // Left padding follow the RFC
            int passwordLength = password.length();
            if (passwordLength < 128)
                password = T4Utils.leftPad(password, 128 - passwordLength, '0');
        }
        // Session sizes of 64, 128, 256 or 512 bytes are left-padded to 2x hex digits.
        if (ocraChallengeFormat.toLowerCase().indexOf("s064") > 1) {
            oldSessionLength = 64;
            // Left padding follow the RFC
            int sessionLength = sessionId.length();
            if (sessionLength < 128)
                sessionId = T4Utils.leftPad(sessionId, 128 - sessionLength, '0');
        } else if (ocraChallengeFormat.toLowerCase().indexOf("s128") > 1) {
            oldSessionLength = 128;
            // Left padding follow the RFC
            int sessionLength = sessionId.length();
            if (sessionLength < 256)
                sessionId = T4Utils.leftPad(sessionId, 256 - sessionLength, '0');
        } else if (ocraChallengeFormat.toLowerCase().indexOf("s256") > 1) {
            oldSessionLength = 256;
            // Left padding follow the RFC
            int sessionLength = sessionId.length();
            if (sessionLength < 512)
                sessionId = T4Utils.leftPad(sessionId, 512 - sessionLength, '0');
        } else if (ocraChallengeFormat.toLowerCase().indexOf("s512") > 1) {
            oldSessionLength = 512;
            // Left padding follow the RFC
            int sessionLength = sessionId.length();
            if (sessionLength < 1024)
                sessionId = T4Utils.leftPad(sessionId, 1024 - sessionLength, '0');
        }
        if (ocraChallengeFormat.toLowerCase().startsWith("t") || ocraChallengeFormat.toLowerCase().indexOf("-t") > 1) {
            oldTimestampLength = 8;
            // Left padding follow the RFC
            int timestampLength = timestamp.length();
            if (timestampLength < 16)
                timestamp = T4Utils.leftPad(timestamp, 16 - timestampLength, '0');
        }

        /** CREATE_INPUT_DATA **/

        // Put the bytes of "CryptoFunction" and the hex data in the hashMessage byte array
        // total
        blockLength = oldOcraSuiteLength + oldCounterLength + oldQuestionLength + oldPasswordLength + oldSessionLength + oldTimestampLength + 1;
        //create length
        msg = new byte[blockLength];
        System.arraycopy(ocraSuite.getBytes(), 0, msg, 0, ocraSuite.getBytes().length);
        // This zero byte separates the suite from the data fields.
        msg[ocraSuite.getBytes().length] = 0;
        if (oldCounterLength > 0) {
            //counter table start
            byte[] counterBytes = T4ByteUtils.hexToBytes(counter);
            // Each offset skips the suite, the separator and every earlier field. Absent fields
            // count as 0. For the 25-byte suite above, the counter sits at 26..33 and the question
            // at 34..161, in a 162-byte message.
            System.arraycopy(counterBytes, 0, msg, 1 + oldOcraSuiteLength, counterBytes.length);
        }
        if (oldQuestionLength > 0) {
            //question table start
            byte[] questionBytes = T4ByteUtils.hexToBytes(question);
            System.arraycopy(questionBytes, 0, msg, 1 + oldOcraSuiteLength + oldCounterLength, questionBytes.length);
        }
        if (oldPasswordLength > 0) {
            //password table start
            byte[] passwordBytes = T4ByteUtils.hexToBytes(password);
            System.arraycopy(passwordBytes, 0, msg, 1 + oldOcraSuiteLength + oldCounterLength + oldQuestionLength, passwordBytes.length);
        }
        if (oldSessionLength > 0) {
            //session table start
            byte[] sessionBytes = T4ByteUtils.hexToBytes(sessionId);
            System.arraycopy(sessionBytes, 0, msg, 1 + oldOcraSuiteLength + oldCounterLength + oldQuestionLength + oldPasswordLength, sessionBytes.length);
        }
        if (oldTimestampLength > 0) {
            //timer table start
            byte[] timestampBytes = T4ByteUtils.hexToBytes(timestamp);
            System.arraycopy(timestampBytes, 0, msg, 1 + oldOcraSuiteLength + oldCounterLength + oldQuestionLength + oldPasswordLength + oldSessionLength, timestampBytes.length);
        }

        // Create the HMAC digest based on:
        //    hashAlgo: "HmacSHA1", "HmacSHA256" or "HmacSHA512"
        //    key: the shared secred key delivered to the Token.
        //    msg: as built up above.

        byte[] hash = T4CryptoUtils.getHmac(key, msg, T4MacAlgorithm.fromString(hashAlgo));
        String hashData = T4ByteUtils.byteToHex(hash, true);

        // The low 4 bits of the last byte pick an offset of 0..15. Offset+3 is at most 18, which
        // fits inside any HMAC of 20 bytes or more.
        int lastDigit = (hash[hash.length - 1]) & 0xf;
        // Masking the top byte with 0x7f gives a non-negative 31-bit value, so the remainder below
        // is never negative.
        int binary = ((hash[lastDigit] & 0x7f) << 24) | ((hash[lastDigit + 1] & 0xff) << 16) | ((hash[lastDigit + 2] & 0xff) << 8) | (hash[lastDigit + 3] & 0xff);

        long modulo = DIGITS_POWER[numDigits];
        // For example, 1234567890 with 6 digits gives "567890".
        String result = Long.toString(binary % modulo);

        if (result.length() < numDigits) {
            // Pad numDigits digits long using zeros at the beginning
            // Eg: result="1245", numDigits=8 ==> result="00001245"
            result = T4Utils.leftPad(result, numDigits - result.length(), '0');
        }

        return new T4Otp(result, hashData, null, 0, T4OtpType.OTP_TIME_BASED);

    }

    /**
     * The question length is written with at least two digits: 8 gives "QA08" and 12 gives "QA12".
     */
    private static String generateOcraSuite(String inputOcra, int otpLength, String crytpoFunction) {
        int inputQuestionLength = inputOcra.length();
        String leftPadQuestionLength = (inputQuestionLength < 10 ? "0" : "") + String.valueOf(inputQuestionLength);

        String ocraSuite = "OCRA-1:HOTP-" + crytpoFunction + "-" + otpLength + ":C-QA" + leftPadQuestionLength;

        return ocraSuite;
    }

    /**
     * Time-based One-Time Password generation
     *
     * @param key          seed key
     * @param t            modified time counter
     * @param algorithm    hash algorithm
     * @param digits       number of digit
     * @param hasCheckSum  add checksum
     * @return T4Otp {@link T4Otp}
     */
    public static T4Otp generateOtp(byte[] key, long t, T4MacAlgorithm algorithm, int digits, boolean hasCheckSum) {
        // The counter is hashed as its 8-byte big-endian form.
        byte[] msg = toByteArray(t);
        byte[] hash = T4CryptoUtils.getHmac(key, msg, algorithm);
        // For example, a truncated value of 1234567890 with 6 digits gives 567890. With a checksum
        // the result is "5678909".
        long integerOtp = cutOtp(toIntegerOtp(hash), digits);
        String resultOtp = toStringOtp(addChecksum(integerOtp, digits, hasCheckSum), digits, hasCheckSum);
        String hashData = T4ByteUtils.byteToHex(hash, true);
        return new T4Otp(resultOtp, hashData, null, 0, T4OtpType.OTP_TIME_BASED);
    }

    /**
     * Dynamic truncation of the hash into a 31 bit integer
     *
     * @param hash the byte array corresponding to the hash
     * @return a long corresponding to the OTP for the HOTP/TOTP
     */
    private static long toIntegerOtp(byte[] hash) {
        // put selected bytes into result int
        int integerOtp;
        // Dynamic truncation reads 4 bytes starting at offset 0..15 taken from the last byte.
        int offset = hash[hash.length - 1] & 0xf;
        integerOtp =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);
        return integerOtp;
    }

    /**
     * Converts the OTP number to a string, zero padded to the number of digits
     * (one more digit when a checksum is added).
     *
     * @param otpDigits     number
     * @param digits        number of digits
     * @param addChecksum   add checksum
     * @return the zero padded OTP string
     */
    private static String toStringOtp(long otpDigits, int digits, boolean addChecksum) {
        String otp = Long.toString(otpDigits);
        // The check digit adds one character to the expected length.
        if (addChecksum) digits += 1;

        // Prepend "0" if the string is smaller than length
        while (otp.length() < digits) {
            // For example, 4321 with 6 digits gives "004321".
            otp = "0" + otp;
        }
        return otp;
    }

    /**
     * Converts the counter into an 8 byte big-endian array
     *
     * @param counter the counter value to be converted into a byte[]
     * @return a byte[]
     */
    private static byte[] toByteArray(long counter) {
        long value = counter;

        // 8 bytes, i.e. 64 bits
        int T_OTP_MODULE = T4ByteUtils.SIZE_BYTE_8;

        // Using 'long' keeps the shifts correct when the counter is greater than 2^31
        long MASK = 0xFFL;

        // Filling from the last index down puts the most significant byte at index 0. For example,
        // 1 gives {0,0,0,0,0,0,0,1}.
        int index = T_OTP_MODULE - 1;
        byte[] msg = new byte[T_OTP_MODULE];

        do {
            msg[index] = (byte) (MASK & value);
            // Exactly 8 bytes are taken, so a negative counter comes out in its two's complement
            // form.
            value = value >> 8;
        } while (index-- > 0);
        return msg;
    }


}
