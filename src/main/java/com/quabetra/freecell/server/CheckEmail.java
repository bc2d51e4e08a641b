/*
 * Sends the email to v1/email/check through ServerBase and keeps the two flags from the reply for
 * the listener to read.
 */
package com.quabetra.freecell.server;

import org.json.JSONObject;

/**
 * Asks whether an email address belongs to an account, and whether that is this player's.
 */
public class CheckEmail extends ServerBase {
    private boolean mHasAccount;
    private boolean mSameAccount;

    public CheckEmail(String email, HttpRequestListener listener) {
        super(listener);
        addParam("email", email);
    }

    @Override
    protected String getPath() {
        return "v1/email/check";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        JSONObject json = toJSON(body);
        // getBoolean throws when a key is missing or not a boolean, so such a reply ends
        // onResponse with an exception, and both flags start out false.
        mHasAccount = json.getBoolean("hasAccount");
        mSameAccount = json.getBoolean("sameAccount");
    }

    public boolean emailHasAccount() {
        return mHasAccount;
    }

    public boolean isSameAccount() {
        return mSameAccount;
    }
}
