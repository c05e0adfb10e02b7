// Stand-in for the host chat app's server answer wrapper; success is code 200.
package com.quaviro.sled.httpclient;

public class DataResult2<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
