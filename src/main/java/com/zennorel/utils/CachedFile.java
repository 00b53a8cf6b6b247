/*
 * A File whose directory, file, readable, writable, length and last-modified answers can be preset
 * in memory, so an entry can report values without the disk being asked. Each getter returns its
 * override when one is set and otherwise falls back to File's own check of the file system; a null
 * override means no override.
 */
package com.zennorel.utils;

import java.io.File;

/**
 * File whose attributes can be overridden with cached values.
 */
public final class CachedFile extends File {

    public Boolean directoryOverride;
    public Boolean fileOverride;
    public Boolean readableOverride;
    public Boolean writableOverride;
    /**
     * The target of a link, separate from File's own path and not used by any getter here.
     */
    public String linkTarget;
    public Long lengthOverride;
    /**
     * Set only through setLastModified and null until then.
     */
    private Long lastModifiedOverride;

    public CachedFile(String parent, String path) {
        super(parent, path);
    }

    public final boolean isDirectory() {
        if (this.directoryOverride != null) {
            return this.directoryOverride;
        } else {
            return super.isDirectory();
        }
    }

    public final boolean isFile() {
        if (this.fileOverride != null) {
            return this.fileOverride;
        } else {
            return super.isFile();
        }
    }

    public final long lastModified() {
        if (this.lastModifiedOverride != null) {
            return this.lastModifiedOverride;
        } else {
            return super.lastModified();
        }
    }

    public final long length() {
        if (this.lengthOverride != null) {
            return this.lengthOverride;
        } else {
            return super.length();
        }
    }

    /**
     * Stores the time only in memory for lastModified() to return; the file on disk is not
     * changed, and the call always reports success.
     */
    public final boolean setLastModified(long time) {
        this.lastModifiedOverride = time;
        return true;
    }

    public final boolean canRead() {
        if (this.readableOverride != null) {
            return this.readableOverride;
        } else {
            return super.canRead();
        }
    }

    public final boolean canWrite() {
        if (this.writableOverride != null) {
            return this.writableOverride;
        } else {
            return super.canWrite();
        }
    }
}
