package com.zennorel.utils;

/**
 * Simple class to hold stats.
 */
public final class Stats {
    /**
     * Plain mutable holder; nothing here keeps fileCount, folderCount and total consistent.
     */
    public int fileCount;
    public int folderCount;
    public long total;
}
