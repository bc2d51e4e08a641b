package com.quabetra.freecell.server;

/**
 * Told on the main thread when a request starts and when it has finished, with the HTTP status
 * (0 when the server could not be reached).
 */
public interface HttpRequestListener {
    void onStartProgress(ServerBase server);

    void onFinishedProgress(ServerBase server, int statusCode);
}
