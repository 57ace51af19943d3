package com.zentetix.miacore.api.content;

import com.zentetix.miacore.api.core.Response;

/**
 * A subscription of MIAApiService: response is told the result of every call to endpoint.
 */
public class Observer {

    private final Endpoint endpoint;
    private final Response response;

    public Observer(Endpoint endpoint, Response response) {
        this.endpoint = endpoint;
        this.response = response;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public Response getResponse() {
        return response;
    }
}
