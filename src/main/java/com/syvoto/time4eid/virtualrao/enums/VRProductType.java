/*
 * Converts product types to and from the integer codes 3, 6 and 7. Any other code reads as
 * UNKNOWN, which maps back to -1, so an unlisted code does not round-trip.
 */
package com.syvoto.time4eid.virtualrao.enums;

public enum VRProductType {
    ACS,
    QCS,
    QCS_SEAL,
    UNKNOWN;

    public static VRProductType fromInt(int value){
        switch(value){
            case 3: return ACS;
            case 6: return QCS;
            case 7: return QCS_SEAL;
            default: return UNKNOWN;
        }
    }

    public int toInt(){
        switch(this){
            case ACS: return 3;
            case QCS: return 6;
            case QCS_SEAL: return 7;
            case UNKNOWN: return -1;
            default: return 0;
        }
    }
}
