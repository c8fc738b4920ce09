/*
 * Converts recognition statuses to and from integer codes that run from -1 to 8 and then jump to
 * 90, 91 and 99. fromInt and toInt are exact inverses for these thirteen codes.
 */
package com.syvoto.time4eid.virtualrao.enums;

/**
 * Recognition status enum definition in Virtual RAO
 */
public enum VRRecStatus {
    Deleted,      // -1
    /**
     * New has code 0.
     */
    New,
    Submitted,    //  1
    InReview,     //  2
    InReviewOk,   //  3
    Rejected,     //  4
    Approved,     //  5
    InterviewReq, //  6
    Resubmitted,  //  7
    ApprovedRAO,  //  8
    Completed,  // 90
    InProgress, // 91
    AllItems;   // 99

    /**
     * Returns null rather than a constant for any unlisted code, such as 9 or 50, so callers must
     * check for null before switching on the result or calling toInt on it.
     */
    public static VRRecStatus fromInt(int value){
        switch (value) {
            case -1: return Deleted;
            case 0: return New;
            case 1: return Submitted;
            case 2: return InReview;
            case 3: return InReviewOk;
            case 4: return Rejected;
            case 5: return Approved;
            case 6: return InterviewReq;
            case 7: return Resubmitted;
            case 8: return ApprovedRAO;
            case 90: return Completed;
            case 91: return InProgress;
            case 99: return AllItems;
            default: return null;
        }
    }

    public int toInt(){
        switch(this){
            case Deleted: return -1;
            case New: return 0;
            case Submitted: return 1;
            case InReview: return 2;
            case InReviewOk: return 3;
            case Rejected: return 4;
            case Approved: return 5;
            case InterviewReq: return 6;
            case Resubmitted: return 7;
            case ApprovedRAO: return 8;
            case Completed: return 90;
            case InProgress: return 91;
            case AllItems: return 99;
            default: return -2;
        }
    }
}
