/*
 * Supplies empty bodies for both progress callbacks of HttpRequestListener, so a subclass can
 * override only the one it needs.
 */
package com.quabetra.freecell.helper;

import com.quabetra.freecell.server.HttpRequestListener;
import com.quabetra.freecell.server.ServerBase;

public class SimpleHttpListener implements HttpRequestListener {

    public SimpleHttpListener() {
    }

    @Override
    public void onStartProgress(ServerBase server) {
    }

    @Override
    public void onFinishedProgress(ServerBase server, int result) {
    }
}
