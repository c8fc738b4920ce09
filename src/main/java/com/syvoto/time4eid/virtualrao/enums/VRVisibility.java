package com.syvoto.time4eid.virtualrao.enums;

/**
 * Visibility of a template question. The server sends it as a name; Hidden (2) is the value JS
 * reports as calculatedVisibility for items whose value is not stored.
 */
public enum VRVisibility {
    Mandatory, // 0
    Optional,  // 1
    Hidden;    // 2

    /**
     * Matches the name ignoring case. Any other name gives Mandatory, the default for a question
     * without visibility.
     */
    public static VRVisibility fromString(String value){
        for (VRVisibility visibility : values()) {
            if (visibility.name().equalsIgnoreCase(value)) {
                return visibility;
            }
        }
        return Mandatory;
    }

    public static VRVisibility fromInt(int value){
        switch (value) {
            case 0: return Mandatory;
            case 1: return Optional;
            case 2: return Hidden;
            default: return null;
        }
    }

    public int toInt(){
        switch(this){
            case Mandatory: return 0;
            case Optional: return 1;
            case Hidden: return 2;
            default: return -1;
        }
    }
}
