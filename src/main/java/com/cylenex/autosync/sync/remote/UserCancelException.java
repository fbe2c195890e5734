/*
 * Checked IOException, outside the RemoteException hierarchy, for user cancellation with a fixed
 * or caller-given message.
 */
package com.cylenex.autosync.sync.remote;

import java.io.IOException;

public class UserCancelException extends IOException {

    public UserCancelException() {
        super("User canceled");
    }

    public UserCancelException(String detailMessage) {
        super(detailMessage);
    }
}
