package com.cylenex.autosync.sync.remote;

import tt.jo2;
import tt.y23;

/**
 * The source file has changed while it was being uploaded.
 */
@jo2
public final class FileChangedDuringUploadException extends NonFatalRemoteException {
    /**
     * Extends NonFatalRemoteException, so any handler catching that type also catches this
     * exception.
     */
    public FileChangedDuringUploadException(@y23 String detailMessage) {
        super(detailMessage);
    }

    public FileChangedDuringUploadException(@y23 String detailMessage, @y23 Throwable throwable) {
        super(detailMessage, throwable);
    }
}
