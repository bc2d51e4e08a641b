package com.quabetra.freecell.server;

/**
 * Connects a verified email address to the player's account.
 */
public class LinkEmail extends ServerBase {

    public LinkEmail(String email, HttpRequestListener listener) {
        super(listener);
        addParam("email", email);
    }

    @Override
    protected String getPath() {
        return "v1/email/link";
    }
}
