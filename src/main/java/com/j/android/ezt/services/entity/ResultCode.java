/*
 * Gson maps the server's code string to these constants by exact name, SUCCCESS included; a name
 * not listed here reads as null.
 */
package com.j.android.ezt.services.entity;

/**
 * The result codes the server answers with.
 */
public enum ResultCode {
    SUCCCESS, OUT_OF_DATE, INVALID_KEY, INVALID_PURCHASE, ERROR
}
