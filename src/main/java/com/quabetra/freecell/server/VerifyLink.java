package com.quabetra.freecell.server;

/**
 * Sends a Safeguard key. The answer names the account that owns the address, which this device
 * then plays as: the player's own account, or the one switched to.
 */
public class VerifyLink extends ServerBase {

    public VerifyLink(String key, HttpRequestListener listener) {
        super(listener);
        addParam("key", key);
    }

    @Override
    protected String getPath() {
        return "v1/email/verify-link";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        keepAccount(body);
    }
}
