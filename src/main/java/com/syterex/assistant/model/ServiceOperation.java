/*
 * Pairs an operation code with its request builder, held as Object, and counts how many times the
 * operation has been retried.
 */
package com.syterex.assistant.model;

public class ServiceOperation {
    /**
     * The codes run from 2 to 14; no constant takes 0 or 1.
     */
    public static final int SEND_TRANSCRIPT_VOTE = 2;
    public static final int SEND_MESSAGES = 3;
    public static final int GET_MESSAGES = 4;
    public static final int ADD_FRIEND = 5;
    public static final int SEARCH_USER = 6;
    public static final int UPLOAD_AUDIOFILE = 7;
    public static final int GETFRIENDSTATUS = 8;
    public static final int DELETE_FRIEND = 9;
    public static final int ASK_MUTUAL_FRIEND = 10;
    public static final int ACCEPT_MUTUAL_FRIEND = 11;
    public static final int GET_ARTICLES = 12;
    public static final int UPDATE_ARTICLES = 13;
    public static final int ADD_ARTICLE = 14;

    public Object builder;
    public int operationType;
    /**
     * Starts at 0 and grows only through increaseRetryCount; no limit is applied here.
     */
    private int retryCount;

    public ServiceOperation(int type, Object grpcBuilder) {
        operationType = type;
        builder = grpcBuilder;
        retryCount = 0;
    }

    public int getRetryCount(){
        return retryCount;
    }

    public void increaseRetryCount() {
        retryCount++;
    }
}
