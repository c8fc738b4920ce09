package com.syvoto.time4eid.virtualrao.enums;

/**
 * How the user is recognised: remotely through the app, or de visu, where the server sends the
 * user's details with the recognition.
 */
public enum VRRecognitionMode {
    Remote,  // 0
    DeVisu;  // 1

    public static VRRecognitionMode fromInt(int value){
        switch (value) {
            case 0: return Remote;
            case 1: return DeVisu;
            default: return null;
        }
    }

    public int toInt(){
        switch(this){
            case Remote: return 0;
            case DeVisu: return 1;
            default: return -1;
        }
    }
}
