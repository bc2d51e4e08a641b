/*
 * Sends a proposed player name to v1/username/check and keeps the reply's availability flag.
 */
package com.quabetra.freecell.server;

import org.json.JSONObject;

/**
 * Asks whether a player name is free. An error counts as not available.
 */
public class CheckUsername extends ServerBase {
    private boolean mAvailable;

    public CheckUsername(String username, HttpRequestListener listener) {
        super(listener);
        addParam("username", username);
    }

    @Override
    protected String getPath() {
        return "v1/username/check";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        JSONObject json = toJSON(body);
        // mAvailable starts false and is set only from a parsed reply, which is why a failed
        // request reads as unavailable.
        mAvailable = json.getBoolean("available");
    }

    public boolean isAvailable() {
        return mAvailable;
    }
}
