package com.ralbedor.udaan.Response;

/**
 * The error server's answer: {"err": {"code": ..., "msg": "..."}}, where code 1 means accepted.
 */
public class GetApiResponse {
    /**
     * Null when the JSON has no "err" object, so check it before calling getCode.
     */
    private Err err;

    public Err getErr() {
        return err;
    }

    public static class Err {
        /**
         * 0 when the JSON has no "code"; only 1 means the report was accepted.
         */
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
