/*
 * Gives each template layout a fixed integer code, from 0 for no layout up to 2, read through
 * toInt.
 */
package com.syvoto.time4eid.t4mconnector.enums;

public enum T4MTemplateLayoutEnum {
    NO_LAYOUT(0),
    DFV_WIDE(1),
    DFV_NARROW(2);

    private final int value;

    T4MTemplateLayoutEnum(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
