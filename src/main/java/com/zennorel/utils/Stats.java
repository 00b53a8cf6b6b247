package com.zennorel.utils;

/**
 * Simple class to hold stats.
 */
public final class Stats {
    /**
     * Plain mutable holder; nothing here keeps count, limit and total consistent.
     */
    public int count;
    public int limit;
    public long total;
}
