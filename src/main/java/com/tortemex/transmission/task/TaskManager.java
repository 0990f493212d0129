/*
 * One shared counter caps how many uploads hold a token at once. Borrow and return are
 * synchronized on the single instance, and each borrowed token must be returned, or later borrows
 * keep failing.
 */
package com.tortemex.transmission.task;

/**
 * 上传令牌：限制同时在上传的分块数。
 */
public class TaskManager {
    private static final int MAX_QUOTA = 3;
    private static final TaskManager instance = new TaskManager();

    private int inFlight = 0;

    public static TaskManager getInstance() {
        return instance;
    }

    /** 借出一个令牌，返回剩余令牌数；没有空闲令牌时返回 -1 */
    public synchronized int borrowQuota() {
        if (inFlight >= MAX_QUOTA) {
            return -1;
        }
        inFlight++;
        // With three tokens, the first borrow returns 2, and a fourth borrow while three are out
        // returns -1.
        return MAX_QUOTA - inFlight;
    }

    /** 归还一个令牌（不会多于借出数），返回剩余令牌数 */
    public synchronized int returnQuota() {
        // Extra returns are ignored, so the count never goes below zero.
        if (inFlight > 0) {
            inFlight--;
        }
        return MAX_QUOTA - inFlight;
    }
}
