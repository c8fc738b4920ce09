/*
 * Rates password strength: eight characters mixing upper case, lower case, a digit and a symbol
 * rate VERY_STRONG, while the same four kinds in six characters, or null, rate VERY_WEAK.
 */
package com.syvoto.time4eid.core.utils;

import static org.junit.Assert.assertEquals;

import com.syvoto.time4eid.core.enums.PasswordStrengthEnum;

import org.junit.Test;

public class PasswordUtilsTest {

    @Test
    public void strengthCountsTheKindsOfCharactersOfALongEnoughPassword() {
        assertEquals(PasswordStrengthEnum.VERY_STRONG, PasswordUtils.passwordStrengthChecker("Abcdef1!"));
        assertEquals(PasswordStrengthEnum.VERY_WEAK, PasswordUtils.passwordStrengthChecker("Ab1!xy"));
        assertEquals(PasswordStrengthEnum.VERY_WEAK, PasswordUtils.passwordStrengthChecker(null));
    }
}
