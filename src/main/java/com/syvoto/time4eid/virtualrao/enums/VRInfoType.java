package com.syvoto.time4eid.virtualrao.enums;

/**
 * Kind of answer a template question asks for. Picture, Video and Binary items name a file.
 */
public enum VRInfoType {
    Data,    // 0
    Picture, // 1
    Video,   // 2
    Binary,  // 3
    Special; // 4

    public static VRInfoType fromInt(int value){
        switch (value) {
            case 0: return Data;
            case 1: return Picture;
            case 2: return Video;
            case 3: return Binary;
            case 4: return Special;
            default: return null;
        }
    }

    public int toInt(){
        switch(this){
            case Data: return 0;
            case Picture: return 1;
            case Video: return 2;
            case Binary: return 3;
            case Special: return 4;
            default: return -1;
        }
    }
}
