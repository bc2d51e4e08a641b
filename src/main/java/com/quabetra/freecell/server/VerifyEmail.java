package com.quabetra.freecell.server;

/**
 * Has the server send a Safeguard key to an email address.
 */
public class VerifyEmail extends ServerBase {

    public VerifyEmail(String email, HttpRequestListener listener) {
        super(listener);
        addParam("email", email);
    }

    @Override
    protected String getPath() {
        return "v1/email/verify";
    }
}
