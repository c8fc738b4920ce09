package com.syvoto.time4eid.core.utils;

import com.syvoto.time4eid.core.enums.PasswordStrengthEnum;

/**
 * This class provides some util method to check password strength, managing it
 *
 */
public class PasswordUtils {

    /**
     * Determines the strength (number of matching rules) of a password
     * @param password password to check
     * @return strength
     */
    public static PasswordStrengthEnum passwordStrengthChecker(String password) {

        //status variables
        boolean hasUppercase = false;
        boolean hasLowercase = false;
        boolean hasSymbol = false;
        boolean hasDigit = false;

        //check length
        if( password != null && password.length() > 6) {
            for(int i = 0; i < password.length(); i++) {
                char c = password.charAt(i);
                // Anything not a letter or digit, including whitespace, counts as a symbol.
                // Letters that are not upper case count as lower case.
                if( !Character.isLetterOrDigit(c)) {
                    hasSymbol = true;
                }else if( Character.isDigit(c)) {
                    hasDigit = true;
                }else if( Character.isUpperCase(c)) {
                    hasUppercase = true;
                }else {
                    hasLowercase = true;
                }
            }
        }

        // The score runs from 0 to 4. For example, "Abcdef1!" scores 4 and "abcdefgh" scores 1.
        return PasswordStrengthEnum.fromInt(
                (hasSymbol ? 1 : 0)
                +(hasUppercase ? 1 : 0)
                +(hasLowercase ? 1 : 0)
                +(hasDigit ? 1: 0));

    }
}
