package com.zentetix.miacore.api.content;

/**
 * HTTP methods of the api layer; getValue() is the matching Volley Request.Method code.
 */
public enum Method {
    GET(com.android.volley.Request.Method.GET),
    POST(com.android.volley.Request.Method.POST),
    PUT(com.android.volley.Request.Method.PUT),
    DELETE(com.android.volley.Request.Method.DELETE),
    HEAD(com.android.volley.Request.Method.HEAD),
    OPTIONS(com.android.volley.Request.Method.OPTIONS),
    TRACE(com.android.volley.Request.Method.TRACE),
    PATCH(com.android.volley.Request.Method.PATCH);

    private final int value;

    Method(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
