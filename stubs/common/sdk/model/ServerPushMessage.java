// Stand-in for the server SDK's ServerPushMessage, which can't be had: {"payload":{"code":7,"msg":"hello"}}, read by Gson.
package common.sdk.model;

public class ServerPushMessage {
    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private long code;
        private String msg;

        public long getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
