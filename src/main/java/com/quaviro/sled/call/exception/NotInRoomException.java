/*
 * A CustomException subclass that only passes its detail message up and adds no fields.
 */
package com.quaviro.sled.call.exception;

import com.quaviro.sled.exception.CustomException;

public class NotInRoomException extends CustomException {
    public NotInRoomException(String detailMessage) {
        super(detailMessage);
    }
}
