package com.evrerel.ercs.common.utils.xutils.exception;

/**
 * Failure of an HttpUtils request. exceptionCode is the HTTP status of the reply, or 0 when no
 * reply arrived (network error, bad URL, file error).
 */
public class HttpException extends Exception {
    private int exceptionCode;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
