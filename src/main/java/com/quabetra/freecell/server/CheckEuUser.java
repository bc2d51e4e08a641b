/*
 * Sends the country code of the device's default locale to v1/eu and keeps the EU flag and code
 * from the reply.
 */
package com.quabetra.freecell.server;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Asks whether the device's country is in the EU. Until it has an answer, the user counts as not
 * in the EU.
 */
public class CheckEuUser extends ServerBase {
    private boolean mIsEuUser;
    private int mEuCode;

    public CheckEuUser(HttpRequestListener listener) {
        super(listener);
        addParam("country", Locale.getDefault().getCountry());
    }

    @Override
    protected String getPath() {
        return "v1/eu";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        JSONObject json = toJSON(body);
        mIsEuUser = json.getBoolean("eu");
        // Both fields stay false and 0 until a reply is parsed. If "euCode" is missing, getInt
        // throws after mIsEuUser has already been set.
        mEuCode = json.getInt("euCode");
    }

    public boolean isEuUser() {
        return mIsEuUser;
    }

    public int getEuCode() {
        return mEuCode;
    }
}
