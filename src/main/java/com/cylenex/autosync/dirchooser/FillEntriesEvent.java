package com.cylenex.autosync.dirchooser;

import java.util.List;

/**
 * Posted by a chooser's loadEntries with the listing of path, or with null entries and an error
 * message when the listing failed.
 */
public class FillEntriesEvent {
    public final String path;
    public final List<Object> entries;
    public final String error;

    public FillEntriesEvent(String path, List<Object> entries, String error) {
        this.path = path;
        this.entries = entries;
        this.error = error;
    }
}
