/*
 * Keys for the two JavaScript snippets stored in AppConfig.JS_SNIPPETS.
 */
package com.example.bintradelib;

enum EJsSnippetType {
    GET_AVAIL_DOMAIN,
    TRACKING_EVENT_PROXY
}
