package com.quabetra.freecell.server;

import com.quabetra.freecell.Utils;

/**
 * Takes a new player name and keeps it once the server has accepted it.
 */
public class SetUsername extends ServerBase {

    public SetUsername(String username, HttpRequestListener listener) {
        super(listener);
        addParam("username", username);
    }

    @Override
    protected String getPath() {
        return "v1/username/set";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        Utils.setUsername(toJSON(body).getString("username"));
    }
}
