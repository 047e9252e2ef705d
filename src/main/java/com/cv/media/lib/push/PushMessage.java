/*
 * Immutable pair of a numeric code and text, the form in which pushes reach PusherManager
 * subscribers.
 */
package com.cv.media.lib.push;

public class PushMessage {
    private final long code;
    private final String msg;

    public PushMessage(long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public long getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
