package com.quabetra.freecell.server;

import com.quabetra.freecell.Utils;

import org.json.JSONObject;

/**
 * Fetches the winning-deal settings: whether they are on, how many deals to fetch at a time and
 * for how many hours the settings hold.
 */
public class RequestDealConfig extends ServerBase {

    public RequestDealConfig(HttpRequestListener listener) {
        super(listener);
    }

    @Override
    protected String getPath() {
        return "v1/deals/config";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        JSONObject json = toJSON(body);
        Utils.setSimplePref("winningdeals-enabled", json.getBoolean("enabled"));
        Utils.setSimplePref("winningdeals-numdeals", json.getInt("numDeals"));
        Utils.setSimplePref("winningdeals-ttl", json.getInt("ttlHours"));
        Utils.setSimplePref("last-deal-config", System.currentTimeMillis());
    }
}
