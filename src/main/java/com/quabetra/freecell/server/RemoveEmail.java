package com.quabetra.freecell.server;

import com.quabetra.freecell.data.Preferences;

/**
 * Removes the email address from the player's account, and forgets it here too.
 */
public class RemoveEmail extends ServerBase {

    public RemoveEmail(HttpRequestListener listener) {
        super(listener);
    }

    @Override
    protected String getPath() {
        return "v1/email/remove";
    }

    @Override
    protected void onResponse(byte[] body) {
        Preferences.setMatchPlayEmailAddress(null);
        Preferences.setEmailVerified(false);
    }
}
