/*
 * Gives the lowercase code for each language; any value other than IT yields "en".
 */
package com.syvoto.time4eid.t4mconnector.enums;

public enum T4MLanguageEnum {
    IT, EN;

    @Override
    public String toString() {

        switch(this) {
            case IT: return "it";
            default: return "en";
        }
    }
}
