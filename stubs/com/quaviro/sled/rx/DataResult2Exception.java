// Stand-in for the host chat app's error for a server answer whose code is not 200.
package com.quaviro.sled.rx;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult2;

public class DataResult2Exception extends CustomException {
    private final DataResult2 dataResult;

    public DataResult2Exception(DataResult2 dataResult) {
        super(dataResult.getMessage());
        this.dataResult = dataResult;
    }

    public DataResult2 getDataResult() {
        return dataResult;
    }
}
