package com.zentetix.miacore.api.content;

/**
 * The named routes of R.raw.api_client_conf that code calls through MIAApiService; Mapper turns
 * each into its route key. The configuration shipped names no route yet, so neither does this.
 */
public enum Endpoint {
}
