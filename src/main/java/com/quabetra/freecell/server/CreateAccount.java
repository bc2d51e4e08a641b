/*
 * Registers the device, named by Build.DEVICE, at v1/account/create and hands the whole reply to
 * ServerBase.keepAccount.
 */
package com.quabetra.freecell.server;

import android.os.Build;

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
        keepAccount(body);
    }
}
