// Stand-in for the game's server, which is not rebuilt here: a small HTTP server on the JDK's own
// com.sun.net.httpserver, bound to 127.0.0.1 on a free port. It keeps player accounts, names,
// emails with the Safeguard keys it makes (and prints), statistics, posted games and winning deals
// in memory, and answers every request from what it was sent and what it holds. The tests and the
// README's start command run it; the app reaches it through the prefServerUrl setting.
package serverstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request body is read as a URL-encoded form, the path after "/v1/" picks the answer, and a
 * Refusal becomes its status code with its message as the body, while any other exception gives
 * 400. Paths that name no account (country lookup, account creation, deal settings, deals, deal
 * records, posted games) are answered first; the rest need a userId found in mAccounts, or they
 * get 401. Statistics come from the last uploaded baseline for a user and game, counted on with
 * the games posted after it. Deal records scan the posted games for one seeded-shuffle signature.
 * answer and getKey are synchronized, so the maps are used by one call at a time.
 */
public class GameServer {

    private static final String[] EU = {"AT40", "BE56", "BG100", "HR191", "CY196", "CZ203", "DK208",
            "EE233", "FI246", "FR250", "DE276", "GR300", "HU348", "IE372", "IT380", "LV428", "LT440",
            "LU442", "MT470", "NL528", "PL616", "PT620", "RO642", "SK703", "SI705", "ES724", "SE752"};
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int NUM_DEALS = 20;

    /** An answer that is not a success: its text is shown to the player. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Account {
        String name;
        String email;
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String[]> mKeys = new HashMap<>();
    private final Map<String, String> mLastKey = new HashMap<>();
    private final Set<String> mVerified = new HashSet<>();
    private final Map<String, JSONObject> mBaselines = new HashMap<>();
    private final Map<String, List<JSONObject>> mGames = new HashMap<>();
    private final List<JSONObject> mAllGames = new ArrayList<>();

    private GameServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/v1/", this::handle);
        mServer.start();
    }

    /** Starts a server; port 0 takes a free one. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last Safeguard key sent to an address, as a player would read it in the mail. */
    public synchronized String getKey(String email) {
        return mLastKey.get(email.toLowerCase());
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Game server stand-in at " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            Object result = answer(exchange.getRequestURI().getPath().substring(4), form);
            answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal r) {
            status = r.status;
            answer = r.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            answer = ("The request could not be read: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private synchronized Object answer(String path, Map<String, String> form) throws Exception {
        switch (path) {
            case "eu":
                return eu(form.getOrDefault("country", ""));
            case "account/create":
                return createAccount();
            case "deals/config":
                return new JSONObject().put("enabled", true).put("numDeals", NUM_DEALS).put("ttlHours", 24);
            case "deals":
                return deals(Integer.parseInt(form.get("gameType")), Integer.parseInt(form.get("count")),
                        Integer.parseInt(form.getOrDefault("after", "0")));
            case "deals/record":
                return dealRecord(Integer.parseInt(form.get("dealId")));
            case "games":
                return postGames(new JSONObject(form.get("json")));
        }

        String userId = form.getOrDefault("userId", "");
        Account account = mAccounts.get(userId);
        if (account == null) {
            throw new Refusal(401, "Your player account is not known to the server.");
        }
        switch (path) {
            case "username/check":
                String wanted = form.getOrDefault("username", "");
                return new JSONObject().put("username", wanted).put("available", nameRefusal(userId, wanted) == null);
            case "username/set":
                String name = form.getOrDefault("username", "");
                Refusal refusal = nameRefusal(userId, name);
                if (refusal != null) {
                    throw refusal;
                }
                account.name = name;
                return new JSONObject().put("username", name);
            case "email/check":
                String owner = ownerOf(form.get("email"));
                return new JSONObject().put("hasAccount", owner != null).put("sameAccount", userId.equals(owner));
            case "email/verify":
                return verifyEmail(userId, form.getOrDefault("email", ""));
            case "email/verify-link":
                return verifyLink(userId, form.getOrDefault("key", ""));
            case "email/link":
                String email = form.getOrDefault("email", "").toLowerCase();
                if (!email.equals(account.email) && !mVerified.contains(userId + "|" + email)) {
                    throw new Refusal(403, "This email address has not been verified.");
                }
                account.email = email;
                return new JSONObject().put("email", email);
            case "email/remove":
                if (account.email == null) {
                    throw new Refusal(404, "No email address is connected to your account.");
                }
                JSONObject removed = new JSONObject().put("removed", account.email);
                account.email = null;
                return removed;
            case "stats":
                JSONObject uploaded = new JSONObject(form.get("json"));
                for (String gameName : uploaded.keySet()) {
                    mBaselines.put(userId + "|" + gameName, uploaded.getJSONObject(gameName));
                    mGames.remove(userId + "|" + gameName);
                }
                return new JSONObject().put("stored", uploaded.length());
            case "stats/get":
                JSONObject stats = stats(userId + "|" + form.get("gameName"));
                return new JSONObject().put("gameName", form.get("gameName")).put("stats", stats != null ? stats : JSONObject.NULL);
            case "stats/delete":
                return new JSONObject().put("deleted", deleteStats(userId + "|" + form.get("gameName")));
            case "stats/delete-all":
                int deleted = 0;
                for (String key : new ArrayList<>(mBaselines.keySet())) {
                    if (key.startsWith(userId + "|")) {
                        deleted += deleteStats(key);
                    }
                }
                for (String key : new ArrayList<>(mGames.keySet())) {
                    if (key.startsWith(userId + "|")) {
                        deleted += deleteStats(key);
                    }
                }
                return new JSONObject().put("deleted", deleted);
        }
        throw new Refusal(404, "The server does not know " + path + ".");
    }

    private JSONObject eu(String country) throws Exception {
        for (String entry : EU) {
            if (entry.startsWith(country.toUpperCase()) && country.length() == 2) {
                return new JSONObject().put("eu", true).put("euCode", Integer.parseInt(entry.substring(2)));
            }
        }
        return new JSONObject().put("eu", false).put("euCode", 0);
    }

    private JSONObject createAccount() throws Exception {
        String id = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE) + mAccounts.size();
        Account account = new Account();
        int n = mAccounts.size() + 1;
        while (nameTaken(null, "Player" + n)) {
            n++;
        }
        account.name = "Player" + n;
        mAccounts.put(id, account);
        return new JSONObject().put("userId", id).put("username", account.name);
    }

    private boolean nameTaken(String userId, String name) {
        for (Map.Entry<String, Account> entry : mAccounts.entrySet()) {
            if (!entry.getKey().equals(userId) && entry.getValue().name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private Refusal nameRefusal(String userId, String name) {
        if (!name.matches("[A-Za-z0-9 _-]{2,20}")) {
            return new Refusal(400, "A player name has 2 to 20 letters, digits, spaces, dashes or underscores.");
        }
        if (nameTaken(userId, name)) {
            return new Refusal(409, "The name " + name + " is already taken.");
        }
        return null;
    }

    private String ownerOf(String email) {
        for (Map.Entry<String, Account> entry : mAccounts.entrySet()) {
            if (email != null && email.equalsIgnoreCase(entry.getValue().email)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private JSONObject verifyEmail(String userId, String email) throws Exception {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(400, "Please enter a valid email address.");
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            key.append(KEY_CHARS.charAt(mRandom.nextInt(KEY_CHARS.length())));
        }
        mKeys.put(key.toString(), new String[]{email.toLowerCase(), userId});
        mLastKey.put(email.toLowerCase(), key.toString());
        System.out.println("Safeguard key for " + email + ": " + key);
        return new JSONObject().put("sent", true);
    }

    /** A key proves the address: it then plays as the account that owns it, or is linked to this one. */
    private JSONObject verifyLink(String userId, String key) throws Exception {
        String[] sent = mKeys.remove(key.trim().toUpperCase());
        if (sent == null || !sent[1].equals(userId)) {
            throw new Refusal(404, "That Safeguard key is not valid.");
        }
        String email = sent[0];
        String owner = ownerOf(email);
        if (owner == null) {
            owner = userId;
            mAccounts.get(owner).email = email;
        }
        mVerified.add(owner + "|" + email);
        return new JSONObject().put("email", email).put("userId", owner)
                .put("username", mAccounts.get(owner).name).put("switched", !owner.equals(userId));
    }

    private JSONObject postGames(JSONObject posted) throws Exception {
        String userId = posted.getString("userId");
        if (!mAccounts.containsKey(userId)) {
            throw new Refusal(401, "Your player account is not known to the server.");
        }
        JSONArray games = posted.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            mGames.computeIfAbsent(userId + "|" + game.getString("gameName"), k -> new ArrayList<>()).add(game);
            mAllGames.add(game);
        }
        return new JSONObject().put("accepted", games.length());
    }

    private int deleteStats(String key) {
        List<JSONObject> games = mGames.remove(key);
        return (mBaselines.remove(key) != null ? 1 : 0) + (games != null ? games.size() : 0);
    }

    /** The uploaded statistics, counted on with every game posted since; null when there are none. */
    private JSONObject stats(String key) throws Exception {
        JSONObject base = mBaselines.get(key);
        List<JSONObject> games = mGames.getOrDefault(key, Collections.emptyList());
        if (base == null && games.isEmpty()) {
            return null;
        }
        if (base == null) {
            base = new JSONObject();
        }
        long played = base.optLong("gamesPlayed"), won = base.optLong("gamesWon"), noUndo = base.optLong("winsWithoutUndo");
        long time = base.optLong("totalTimePlayedAll"), winTime = base.optLong("totalWinTime");
        long shortest = base.optLong("shortestWinTime"), longest = base.optLong("longestWinTime");
        long fewest = base.optLong("fewestWinningMoves"), most = base.optLong("mostWinningMoves");
        long streak = base.optLong("currentStreak"), streakType = base.optLong("curStreakType");
        long winStreak = base.optLong("longestWinStreak"), lossStreak = base.optLong("longestLossStreak");
        long points = base.optLong("currentRunningDealpoints"), best = base.optLong("bestGameDealpoints");
        for (JSONObject game : games) {
            boolean win = game.getBoolean("won");
            long duration = game.getLong("duration"), moves = game.getLong("moves"), dealpoints = game.getLong("altScore");
            played++;
            time += duration;
            points += dealpoints;
            best = played == 1 ? dealpoints : Math.max(best, dealpoints);
            if (win) {
                won++;
                noUndo += game.getBoolean("usedUndo") ? 0 : 1;
                winTime += duration;
                shortest = shortest == 0 ? duration : Math.min(shortest, duration);
                longest = Math.max(longest, duration);
                fewest = fewest == 0 ? moves : Math.min(fewest, moves);
                most = Math.max(most, moves);
            }
            long type = win ? 0 : 1;
            streak = streak > 0 && streakType == type ? streak + 1 : 1;
            streakType = type;
            if (win) {
                winStreak = Math.max(winStreak, streak);
            } else {
                lossStreak = Math.max(lossStreak, streak);
            }
        }
        return new JSONObject().put("gamesPlayed", played).put("gamesWon", won).put("winsWithoutUndo", noUndo)
                .put("totalTimePlayedAll", time).put("totalWinTime", winTime)
                .put("averageGameTime", played > 0 ? time / played : 0).put("averageWinTime", won > 0 ? winTime / won : 0)
                .put("shortestWinTime", shortest).put("longestWinTime", longest)
                .put("fewestWinningMoves", fewest).put("mostWinningMoves", most)
                .put("currentStreak", streak).put("curStreakType", streakType)
                .put("longestWinStreak", winStreak).put("longestLossStreak", lossStreak)
                .put("currentRunningDealpoints", points).put("averageGameDealpoints", played > 0 ? points / played : 0)
                .put("bestGameDealpoints", best);
    }

    /**
     * Deal n is a deck shuffled with n as the seed, as the app's 104-byte signature: a card is
     * 65 + suit (club, spade, heart, diamond) + 4 * (rank - 1), then spaces.
     */
    private static byte[] signature(int dealId) {
        List<Byte> deck = new ArrayList<>();
        for (int card = 0; card < 52; card++) {
            deck.add((byte) (65 + card));
        }
        Collections.shuffle(deck, new Random(dealId));
        byte[] sig = new byte[104];
        for (int i = 0; i < 104; i++) {
            sig[i] = i < 52 ? deck.get(i) : 32;
        }
        return sig;
    }

    private byte[] deals(int gameType, int count, int after) throws Exception {
        if (gameType != 8 && gameType != 36) {
            throw new Refusal(400, "Winning deals are only dealt for FreeCell.");
        }
        ByteBuffer records = ByteBuffer.allocate(count * 138);
        for (int dealId = after + 1; dealId <= after + count; dealId++) {
            byte[] sig = signature(dealId);
            JSONObject record = record(sig);
            int plays = record.getInt("wins") + record.getInt("losses");
            records.putShort((short) 1).putInt(dealId).put(sig)
                    .putInt(record.getInt("wins")).putInt(record.getInt("losses")).putInt(record.getInt("winsWithUndo"))
                    .putInt(record.getInt("highestWinningScore")).putInt(record.getInt("fewestWinningMoves"))
                    .putInt(record.getInt("shortestWinningTime"))
                    .putInt(plays > 0 ? Math.round(100f * record.getInt("losses") / plays) : 0);
        }
        return records.array();
    }

    private JSONObject dealRecord(int dealId) throws Exception {
        if (dealId < 1) {
            throw new Refusal(404, "There is no such deal.");
        }
        return record(signature(dealId)).put("dealId", dealId);
    }

    /** What every player posted on the deal with this signature. */
    private JSONObject record(byte[] sig) throws Exception {
        String signature = new String(sig, StandardCharsets.US_ASCII);
        int wins = 0, losses = 0, withUndo = 0, score = 0, altScore = 0, moves = 0, time = 0;
        for (JSONObject game : mAllGames) {
            if (!signature.equals(game.optString("signature"))) {
                continue;
            }
            if (!game.getBoolean("won")) {
                losses++;
                continue;
            }
            wins++;
            withUndo += game.getBoolean("usedUndo") ? 1 : 0;
            score = Math.max(score, game.getInt("score"));
            altScore = Math.max(altScore, game.getInt("altScore"));
            moves = moves == 0 ? game.getInt("moves") : Math.min(moves, game.getInt("moves"));
            time = time == 0 ? game.getInt("duration") : Math.min(time, game.getInt("duration"));
        }
        return new JSONObject().put("wins", wins).put("losses", losses).put("winsWithUndo", withUndo)
                .put("highestWinningScore", score).put("highestWinningAltScore", altScore)
                .put("fewestWinningMoves", moves).put("shortestWinningTime", time);
    }
}
