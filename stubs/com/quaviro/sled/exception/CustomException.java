// Stand-in for the host chat app's exception with a message meant for the user.
package com.quaviro.sled.exception;

import android.text.TextUtils;

public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
    }

    /**
     * The message of a CustomException, or the default text for any other error.
     */
    public static String formatMessage(Throwable e, String defaultMessage) {
        if (e instanceof CustomException && !TextUtils.isEmpty(e.getMessage())) {
            return e.getMessage();
        }
        return defaultMessage;
    }
}
