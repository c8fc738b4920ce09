/*
 * Derives a numeric one-time password from a hex key and a 64-bit counter. The counter is packed
 * into 8 big-endian bytes and run through the HMAC named by the algorithm, and the result is
 * dynamically truncated to a non-negative 31-bit integer. That integer is reduced to otpSize
 * decimal digits, optionally followed by a check digit, and left-padded with zeros. generateOtp
 * reads otpSize and the checksum flag as instance state, so both must be set through the setters
 * first; otpSize starts at 0.
 */
package com.syvoto.time4eid.core.algos;

import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.exceptions.OtpGenerationException;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CertificateUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a counter based one-time password (OTP)
 * generator over a configurable HMAC algorithm, with dynamic truncation
 * and an optional checksum digit.
 */

public class OtpGenerator {

    private final static String SECRET_KEY_SPEC_ALGORITHM = "RAW";

    /**
     * Lookup for a doubled digit with its two digits summed; for example 7 doubles to 14 and 1 + 4
     * = 5, which is entry 7.
     */
    private final static int[] CHECKSUM_DIGITS = new int[]{
            0, 2, 4, 6, 8, 1, 3, 5, 7, 9
    };

    private final static long[] DIGITS_POWER = new long[]{
            1, 10, 100, 1000, 10000,
            100000, 1000000, 10000000, 100000000, 1000000000L, 10000000000L
    };

    /**
     * Digit count before any check digit; it indexes DIGITS_POWER, so it must lie in 0..10.
     */
    private int otpSize;

    private int truncationOffset;

    private boolean addChecksumToOtp;

    private int addChecksum(int otp) {
        return addChecksumToOtp ? otp * 10 + calcChecksum(otp, otpSize) : otp;
    }

    /**
     * Walks the digits from the right, mapping the first, third and later odd positions through
     * CHECKSUM_DIGITS, then returns what brings the sum to a multiple of ten. For 123456 with 6
     * digits: 3+5+8+3+4+1 = 24, so the check digit is 6 and addChecksum yields 1234566.
     */
    private int calcChecksum(int number, int digits) {
        int sums = 0;
        int i = 1;
        while (digits-- > 0) {
            int digit = number % 10;
            number /= 10;
            if (i++ % 2 == 1) {
                digit = CHECKSUM_DIGITS[digit];
            }
            sums += digit;
        }
        int checkSum = sums % 10;
        // A sum already divisible by ten gives 0 rather than 10, keeping the result to one digit.
        checkSum = checkSum > 0 ? 10 - checkSum : checkSum;
        return checkSum;
    }

    private int cutOtp(int otp) {
        // otpSize must be 0..10 to index DIGITS_POWER. Example: 1357924680 % 10^6 = 924680.
        return (int) (otp % DIGITS_POWER[otpSize]);
    }

    private byte[] getHmac(final String secretHexKey, final byte[] counterBytes, TokenAlgorithm algo) {
        try {
            Mac crypto = Mac.getInstance(algo.toString(), CertificateUtils.getProvider());

            byte[] secretKeyByteRepresentation = ByteUtils.hexToBytes(secretHexKey);

            SecretKeySpec keySpec = new SecretKeySpec(secretKeyByteRepresentation,
                    SECRET_KEY_SPEC_ALGORITHM);

            crypto.init(keySpec);

            return crypto.doFinal(counterBytes);

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            throw new OtpGenerationException(e);
        }

    }

    private int toIntegerOtp(byte[] hmac) {
        // The low four bits of the last byte pick an offset 0..15, and four bytes are read from
        // there, so the HMAC needs at least 19 bytes; masking the top byte with 0x7f clears the
        // sign bit.
        int offset = hmac[hmac.length - 1] & 0xf;

        int binOtp = (hmac[offset] & 0x7f) << 24 | (hmac[offset + 1] & 0xff) << 16
                | (hmac[offset + 2] & 0xff) << 8 | (hmac[offset + 3] & 0xff);

        return binOtp;
    }

    private String toStringOtp(int otp) {

        String otpStr = Integer.toString(otp);

        // Padding to the configured width keeps leading zeros; with otpSize 6 and no checksum,
        // 4321 becomes 004321.
        int fullOtpSize = addChecksumToOtp ? otpSize + 1 : otpSize;
        while (otpStr.length() < fullOtpSize) {
            otpStr = "0" + otpStr;
        }

        return otpStr;
    }

    /**
     * Generates OTP.
     *
     * @param secretHexKey hex encoded key
     * @param timeCounter  time dependent counter
     * @return OTP of otpSize digits (plus the checksum digit if enabled), padded with leading zeros
     */
    public String generateOtp(final String secretHexKey, long timeCounter, TokenAlgorithm algo) {
        byte[] hmac = getHmac(secretHexKey, toByteArray(timeCounter), algo);

        int fullOtp = toIntegerOtp(hmac);
        int truncatedOtp = cutOtp(fullOtp);

        int otpWithChecksum = addChecksum(truncatedOtp);

        String otpWithLeadingZeros = toStringOtp(otpWithChecksum);

        return otpWithLeadingZeros;
    }

    /**
     * Skips truncation and returns the whole HMAC as hex.
     */
    public String generateRawOtp(final String secretHexKey, long timeCounter, TokenAlgorithm algo) {
        byte[] hmac = getHmac(secretHexKey, toByteArray(timeCounter), algo);
        return ByteUtils.byteToHex(hmac, false);
    }

    public int getOtpSize() {
        return otpSize;
    }

    public int getTruncationOffset() {
        return truncationOffset;
    }

    public boolean isAddChecksumToOtp() {
        return addChecksumToOtp;
    }


    public void setAddChecksumToOtp(boolean addChecksumToOtp) {
        this.addChecksumToOtp = addChecksumToOtp;
    }

    public void setOtpSize(int otpSize) {
        this.otpSize = otpSize;
    }

    public void setTruncationOffset(int truncationOffset) {
        this.truncationOffset = truncationOffset;
    }

    /**
     * Big-endian: the lowest byte goes to index 7, so counter 1 becomes seven zero bytes followed
     * by 01.
     */
    private byte[] toByteArray(long value) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (value & 0xFF);
            value >>= 8;
        }

        return result;
    }
}
