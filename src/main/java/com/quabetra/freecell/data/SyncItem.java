/*
 * Holds a snapshot of one game's results that is waiting to be sent to a server. It is filled from
 * a Game, with the time in whole seconds and a Unix timestamp in seconds. toXmlElement writes a
 * flat element, and fromXmlAttributes reads it back using the same attribute names. toJSON builds
 * the record for upload, renaming some fields and deriving others.
 */
package com.quabetra.freecell.data;

import android.os.Build;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.game.Game;

import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * encapsulates a point record that needs to be synced to the server 
 *
 */
public class SyncItem {
    private static final String TAG = "SyncItem";
    
    private String gameName, signature;

    private int moves, score, restarts, undocount, dealpoints, secondsPlayed;
    private long tm;
    private boolean bWon;
    
    /**
     * Used only by fromXmlAttributes, which fills every field directly.
     */
    private SyncItem() { }

    public SyncItem(Game game) {
        gameName = Game.getGameFileNameFromType(game.getGameType());
        // Falls back to an empty signature when the game has no deck.
        signature = game.getDeck() != null ? game.getDeck().getSignatureAsString() : "";
        moves = game.getMoves();
        score = game.getScore();
        restarts = game.getRestartCount();
        undocount = game.getUndoCount();
        dealpoints = game.getDealpoints();
        // The cast applies to the elapsed value before the division, then milliseconds become
        // whole seconds: 95,400 gives 95.
        secondsPlayed = (int)game.getTimeElapsed() / 1000;
        bWon = game.isWon();
        // Records the creation time in Unix seconds, not milliseconds.
        tm = System.currentTimeMillis() / 1000; 
    }
    
    public String toJSON() {
        Debugging.d(TAG, "toJSON()");
        String s2 = "";
        StringBuilder sb = new StringBuilder();

        JSONObject jobj = new JSONObject();
        // JSONObject is used only to quote and escape the signature: toString gives
        // {"signature":"…"}, and trimming the outer braces leaves "signature":"…" to splice into
        // the hand-built object. If this throws, s2 stays empty.
        try {
            jobj.put("signature", signature);
            s2 = jobj.toString();
            s2 = s2.substring(1, s2.length() - 1);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
        
        // A non-positive tm is replaced by the current time and kept on the object.
        if (tm <= 0)
            tm = System.currentTimeMillis() / 1000;
        // usedUndo is derived from the count, so an undocount of 3 sends true, and altScore
        // carries dealpoints. usingAltScore is always true, and osVersion is the SDK integer sent
        // as a quoted string.
        sb.append("{")
        .append("\"gameName\":\""     + gameName + "\", ")
        .append("\"usedUndo\":"   + (undocount > 0) + ", ")
        .append("\"altScore\":"   + dealpoints + ", ")
        .append("\"moves\":"      + moves + ", ")
        .append("\"usingAltScore\":"     + "true" + ", ")
        .append("\"won\":"        + bWon + ", ")
        .append("\"numUndos\":"   + undocount + ", ")
        .append("\"osVersion\":\""    + Build.VERSION.SDK_INT + "\", ")
        .append("\"appVer\":\""       +  Utils.getVersionName() + "\", ")
        .append("\"os\":"         + "\"android\"" + ", ")
        .append("\"tm\":"     + Long.toString(tm) + ", ")
        .append(s2 )
        .append(", ")
        .append("\"duration\":"   + secondsPlayed + ", ")
        .append("\"device\":\""      + Build.DEVICE + "\", ")
        .append("\"score\":"      + score + ", ")
        .append("\"restarts\":"   + restarts)
        .append("}");
        return sb.toString();
    }

    public String toXmlElement() {
        Debugging.d(TAG, "toXmlElement()");
        StringBuilder sb = new StringBuilder();
        // The attribute names here must match those read in fromXmlAttributes, and won is written
        // as true or false.
        sb.append("<syncItem ")
        .append("gameName=\"" + gameName + "\" ")
        .append("signature=\"" + signature + "\" ")
        .append("moves=\"" + moves + "\" ")
        .append("score=\"" + score + "\" ")
        .append("restarts=\"" + restarts + "\" ")
        .append("undocount=\"" + undocount + "\" ")
        .append("dealpoints=\"" + dealpoints + "\" ")
        .append("secondsPlayed=\"" + secondsPlayed + "\" ")
        .append("tm=\"" + tm + "\" ")
        .append("won=\"" + bWon + "\"/>");
        return sb.toString();
    }

    /**
     * Rebuilds an item from a syncItem element's attributes through the GameItem helpers, taking
     * tm from the stored value rather than the current time.
     */
    static public SyncItem fromXmlAttributes(Attributes attributes) {
        Debugging.d(TAG, "fromXmlAttributes()");
        SyncItem si = new SyncItem();
        si.gameName       = GameItem.getString(attributes, "gameName");
        si.signature      = GameItem.getString(attributes, "signature");
        si.moves          = GameItem.getInt(attributes, "moves");
        si.score          = GameItem.getInt(attributes, "score");
        si.restarts       = GameItem.getInt(attributes, "restarts");
        si.undocount      = GameItem.getInt(attributes, "undocount");
        si.dealpoints     = GameItem.getInt(attributes, "dealpoints");
        si.secondsPlayed  = GameItem.getInt(attributes, "secondsPlayed");
        si.tm             = GameItem.getLong(attributes, "tm");
        si.bWon           = GameItem.getBoolean(attributes, "won");
        return si;
    }
}
