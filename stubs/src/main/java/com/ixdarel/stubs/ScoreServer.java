/*
 * Answers form requests passed in by StandInServer's HTTP handler: submitscore replaces a device's
 * stored best only when the new score is better, nickname refuses with code 1 a name another
 * serial already holds, and getranking sorts a game's bests to build five top rows and the
 * caller's row with its one-based rank.
 */
package com.ixdarel.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Speed Memory's score service (script "sm_v1.php"; the real server can't be had). It keeps, in memory,
 * each device's nickname and each device's best score per game ("30", "60"): more pairs first, then more remaining ms.
 * Modes: getranking, submitscore, nickname.
 */
public class ScoreServer extends StandInServer {

    /** device_serial -> nickname */
    private final Map<String, String> nicknames = new HashMap<>();
    /** game_name -> device_serial -> {pairs, remaining ms}, in order of first score */
    private final Map<String, Map<String, long[]>> bests = new HashMap<>();

    public ScoreServer() throws IOException {
        super();
    }

    @Override
    protected String answer(String script, Map<String, String> form) {
        if (!script.equals("sm_v1.php")) return null;
        String serial = form.get("device_serial");
        try {
            switch (String.valueOf(form.get("mode"))) {
                case "getranking":
                    return ranking(form.get("game_name"), serial).toString();
                case "submitscore":
                    long[] score = {Long.parseLong(form.get("game_score")), Long.parseLong(form.get("game_remaining_ms"))};
                    Map<String, long[]> game = bests.computeIfAbsent(form.get("game_name"), k -> new LinkedHashMap<>());
                    long[] best = game.get(serial);
                    if (best == null || score[0] > best[0] || (score[0] == best[0] && score[1] > best[1])) game.put(serial, score);
                    return "{\"code\":\"0\"}";
                case "nickname":
                    String name = form.get("device_nickname");
                    for (Map.Entry<String, String> entry : nicknames.entrySet())
                        if (entry.getValue().equals(name) && !entry.getKey().equals(serial)) return "{\"code\":\"1\"}";
                    nicknames.put(serial, name);
                    return "{\"code\":\"0\"}";
                default:
                    return null;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** player.name, row_1..row_5 {name, score} ("" and "0" when empty) and row_me {name, score, rank} (rank -1 when none). */
    private JSONObject ranking(String gameName, String serial) throws JSONException {
        List<Map.Entry<String, long[]>> rows = new ArrayList<>(bests.getOrDefault(gameName, new HashMap<>()).entrySet());
        rows.sort((a, b) -> a.getValue()[0] != b.getValue()[0] ? Long.compare(b.getValue()[0], a.getValue()[0]) : Long.compare(b.getValue()[1], a.getValue()[1]));
        JSONObject json = new JSONObject().put("player.name", nicknames.getOrDefault(serial, ""));
        for (int i = 0; i < 5; i++)
            json.put("row_" + (i + 1), i < rows.size() ? row(rows.get(i)) : new JSONObject().put("name", "").put("score", "0"));
        JSONObject me = new JSONObject().put("name", nicknames.getOrDefault(serial, "")).put("score", "0").put("rank", "-1");
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getKey().equals(serial)) me = row(rows.get(i)).put("rank", String.valueOf(i + 1));
        return json.put("row_me", me);
    }

    private JSONObject row(Map.Entry<String, long[]> entry) throws JSONException {
        return new JSONObject().put("name", nicknames.getOrDefault(entry.getKey(), "")).put("score", String.valueOf(entry.getValue()[0]));
    }
}
