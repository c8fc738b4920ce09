package com.syvoto.time4eid.virtualrao.enums;

/**
 * Form of a question's value: free text, or one of the question's choiceAnswer entries.
 */
public enum VRDataType {
    Text,    // 0
    Choice;  // 1

    public static VRDataType fromInt(int value){
        switch (value) {
            case 0: return Text;
            case 1: return Choice;
            default: return null;
        }
    }

    public int toInt(){
        switch(this){
            case Text: return 0;
            case Choice: return 1;
            default: return -1;
        }
    }
}
