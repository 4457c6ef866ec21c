package com.e1c.g5rt.server.http.server;

/**
 * Marker interface of the HTTP server module.
 */
public interface HttpServerMarker {}
