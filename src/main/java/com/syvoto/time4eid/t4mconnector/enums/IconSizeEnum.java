/*
 * Maps the five icon sizes to and from their short text codes. toString gives the code for a
 * value, and fromString turns a code back into a value.
 */
package com.syvoto.time4eid.t4mconnector.enums;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

public enum IconSizeEnum {
    XS, S, M, L, XL;

    private static final String STR_XS = "XS";
    private static final String STR_S = "S";
    private static final String STR_M = "M";
    private static final String STR_L = "L";
    private static final String STR_XL = "XL";

    /**
     * Compares the input with each code in turn using T4Utils.equals. Blank input, or a code that
     * matches none, gives null rather than an exception. It needs an instance to call, so
     * XS.fromString("L") gives L.
     */
    public IconSizeEnum fromString(String value) {
        if (T4Utils.isBlank(value)) {
            return null;
        }
        if (T4Utils.equals(STR_XS, value)) {
            return IconSizeEnum.XS;
        } else if (T4Utils.equals(STR_S, value)) {
            return IconSizeEnum.S;
        } else if (T4Utils.equals(STR_M, value)) {
            return IconSizeEnum.M;
        } else if (T4Utils.equals(STR_L, value)) {
            return IconSizeEnum.L;
        } else if (T4Utils.equals(STR_XL, value)) {
            return IconSizeEnum.XL;
        }

        return null;
    }

    @Override
    public String toString() {
        switch (this) {
            case XS:
                return STR_XS;
            case S:
                return STR_S;
            case M:
                return STR_M;
            case L:
                return STR_L;
            case XL:
                return STR_XL;
            default:
                return null;
        }
    }
}
