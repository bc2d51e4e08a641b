package com.quabetra.freecell.server;

import android.os.Build;

import com.quabetra.freecell.Utils;

import org.json.JSONObject;

/**
 * Creates a player account and keeps its id and name.
 */
public class CreateAccount extends ServerBase {

    public CreateAccount(HttpRequestListener listener) {
        super(listener);
        addParam("device", Build.DEVICE);
    }

    @Override
    protected String getPath() {
        return "v1/account/create";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        JSONObject json = toJSON(body);
        Utils.setUserid(json.getString("userId"));
        Utils.setUsername(json.getString("username"));
    }
}
