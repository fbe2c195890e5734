package com.cylenex.autosync.sync.remote;


/**
 * The source file has changed while it was being uploaded.
 */
public final class FileChangedDuringUploadException extends NonFatalRemoteException {
    /**
     * Extends NonFatalRemoteException, so any handler catching that type also catches this
     * exception.
     */
    public FileChangedDuringUploadException(String detailMessage) {
        super(detailMessage);
    }

    public FileChangedDuringUploadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
