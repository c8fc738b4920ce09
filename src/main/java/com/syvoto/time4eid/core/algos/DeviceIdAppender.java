/*
 * Hides a user number 0..63 in an OTP by appending two digits equal to that number plus the digit
 * sum of the OTP's first four characters; the reverse methods strip those two digits and subtract
 * the recomputed sum.
 */
package com.syvoto.time4eid.core.algos;

public class DeviceIdAppender {

    private static final int MAX_ID_TOKEN_USER_NUMBER = 63;

    private static int generateOtpSum(String otp) {
        String sub = otp.substring(0, 4);
        int sum = 0;
        for (int i = 0; i < sub.length(); i++) {
            sum += Integer.parseInt("" + sub.charAt(i));
        }

        return sum;
    }

    public static String getBaseOtp(String otp, int idTokenUser) {
        // A negative user number means none: the OTP comes back without the two-digit suffix.
        if (idTokenUser < 0)
            return otp;

        // The cap keeps the suffix at two digits: four digits sum to at most 36, and 36 + 63 = 99.
        if (idTokenUser > MAX_ID_TOKEN_USER_NUMBER) {
            throw new IllegalArgumentException("Max value for idTokenUser is " + MAX_ID_TOKEN_USER_NUMBER);
        }

        // For "123456" and user 5: 1+2+3+4+5 = 15, giving "12345615".
        int otpSum = idTokenUser + generateOtpSum(otp);

        String sumTwoDigits = (otpSum < 10 ? "0" : "") + otpSum;

        return otp + sumTwoDigits;
    }

    public static int getIdTokenUserFromBaseOtp(String baseOtp) {
        int otpSum = generateOtpSum(baseOtp);

        int baseOtpSum = Integer.parseInt(baseOtp.substring(baseOtp.length() - 2, baseOtp.length()));

        return baseOtpSum - otpSum;
    }

    public static String getOtpFromBaseOtp(String baseOtp) {
        return baseOtp.substring(0, baseOtp.length() - 2);
    }
}
