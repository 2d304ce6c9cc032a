package com.pelritec.app.api;

/**
 * Every answer of the server: {"code", "msg", "data"}. Code 200 is success and 401 means the
 * token is missing or no longer valid.
 */
public class ApiResponse<T> {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_UNLOGIN = 401;

    public int code;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isUnLogin() {
        return code == CODE_UNLOGIN;
    }
}
