package com.zentetix.miacore.api.core;

/**
 * The result of an api call. Request hands onSuccess the {code, headers, body} envelope of the
 * answer, and onError the same envelope for an HTTP error, a NoConnectionError when the server
 * cannot be reached, or null for any other failure.
 */
public interface Response {

    void onSuccess(Object data);

    void onError(Object error);
}
