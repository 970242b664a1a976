package com.ixdarel.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the memory app's game service ("service_v4.php") and admin service ("admin.php"); the real servers
 * can't be had. It keeps, in memory: the players (by player_email, with an id and a unique name), each device's push
 * token, each player's best time per leaderboard (lower is better) and the duels (players, settings, board, both
 * scores, status 0 sent / 1 declined / 2 accepted / 3 both final scores in, and each player's archive mark).
 * A duel is won by the lower time (999999 = given up); a tie counts as lost for both, as the app shows it.
 */
public class GameServer extends StandInServer {

    private static class Player {
        final int id;
        String name;

        Player(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static class Duel {
        int id, handicap, difficulty, rows, status;
        Player player1, player2;
        String board;
        long score1, score2;
        boolean archived1, archived2;
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<Player, Long>> bests = new HashMap<>();
    private final Map<Integer, Duel> duels = new LinkedHashMap<>();
    private final Random random = new Random();
    private int lastDuelId = 0;

    public GameServer() throws IOException {
        super();
    }

    @Override
    protected String answer(String script, Map<String, String> form) {
        String mode = String.valueOf(form.get("mode"));
        if (script.equals("admin.php"))
            return mode.equals("getplayercount") ? "{\"count\":" + players.size() + "}" : null;
        if (!script.equals("service_v4.php")) return null;
        try {
            if (mode.equals("registertoken")) {
                tokens.put(form.get("device_serial"), form.get("device_reg_token"));
                return code(0);
            }
            if (mode.equals("registerplayer")) {
                for (Map.Entry<String, Player> entry : players.entrySet())
                    if (entry.getValue().name.equals(form.get("player_name")) && !entry.getKey().equals(form.get("player_email"))) return "{\"id_player\":\"-1\"}";
                Player me = player(form);
                me.name = form.get("player_name");
                return "{\"id_player\":\"" + me.id + "\"}";
            }
            Player me = player(form);
            switch (mode) {
                case "getlbranking":
                    return ranking(form.get("leaderboard_name"), me).toString();
                case "submitscore":
                    bests.computeIfAbsent(form.get("leaderboard_name"), k -> new LinkedHashMap<>()).merge(me, Long.parseLong(form.get("score_time")), Math::min);
                    return code(0);
                case "searchplayers":
                    return search(form.get("search").toLowerCase(Locale.ROOT), me).toString();
                case "sendduel":
                    return sendDuel(form, me);
                case "getwaitingduels":
                    return waitingDuels(me).toString();
            }
            if (!form.containsKey("id_duel")) return null;
            Duel duel = duels.get(Integer.valueOf(form.get("id_duel")));
            if (duel == null || (duel.player1 != me && duel.player2 != me)) return code(1);
            switch (mode) {
                case "cancelduel":
                    // only a duel not yet answered can be taken back
                    if (duel.status != 0) return code(1);
                    duels.remove(duel.id);
                    return code(0);
                case "acceptduel":
                    duel.status = 2;
                    return code(0);
                case "declineduel":
                    // the decliner's list drops it at once, the sender sees it declined until archived
                    duel.status = 1;
                    duel.archived2 = true;
                    return code(0);
                case "archiveduel":
                    if (duel.player1 == me) duel.archived1 = true; else duel.archived2 = true;
                    return code(0);
                case "score1duel":
                case "score2duel":
                    if (mode.equals("score1duel")) duel.score1 = Long.parseLong(form.get("score")); else duel.score2 = Long.parseLong(form.get("score"));
                    // 0 = not played yet, 999998 = started without a result yet
                    if (duel.status == 2 && duel.score1 != 0 && duel.score1 != 999998 && duel.score2 != 0 && duel.score2 != 999998) duel.status = 3;
                    return code(0);
                default:
                    return null;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The caller, known by player_email; a new one gets the next id and the player_name sent. */
    private Player player(Map<String, String> form) {
        return players.computeIfAbsent(form.get("player_email"), k -> new Player(players.size() + 1, form.get("player_name")));
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    /** row_1..row_5 {name, score} ("-" when empty) and row_me {name, score, rank} (rank -1 when none); seconds with 3 decimals. */
    private JSONObject ranking(String leaderboard, Player me) throws JSONException {
        List<Map.Entry<Player, Long>> rows = new ArrayList<>(bests.getOrDefault(leaderboard, new HashMap<>()).entrySet());
        rows.sort(Map.Entry.comparingByValue());
        JSONObject json = new JSONObject();
        for (int i = 0; i < 5; i++)
            json.put("row_" + (i + 1), i < rows.size() ? row(rows.get(i)) : new JSONObject().put("name", "-").put("score", "-"));
        JSONObject row_me = new JSONObject().put("name", me.name).put("score", "-").put("rank", "-1");
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getKey() == me) row_me = row(rows.get(i)).put("rank", String.valueOf(i + 1));
        return json.put("row_me", row_me);
    }

    private static JSONObject row(Map.Entry<Player, Long> entry) throws JSONException {
        return new JSONObject().put("name", entry.getKey().name).put("score", String.format(Locale.ROOT, "%.3f", entry.getValue() / 1000.0));
    }

    /** count and p1..pN {name, id, wins, losts}: at most 50 other players whose name holds the text, with the caller's record against each. */
    private JSONObject search(String text, Player me) throws JSONException {
        JSONObject json = new JSONObject();
        int count = 0;
        for (Player other : players.values())
            if (other != me && other.name.toLowerCase(Locale.ROOT).contains(text) && count < 50)
                json.put("p" + (++count), new JSONObject().put("name", other.name).put("id", String.valueOf(other.id))
                        .put("wins", results(me, other, true)).put("losts", results(me, other, false)));
        return json.put("count", count);
    }

    /** The finished duels of the player (against the opponent, or anyone when null) that the player won, or lost. */
    private int results(Player player, Player opponent, boolean won) {
        int count = 0;
        for (Duel duel : duels.values()) {
            if (duel.status != 3 || (duel.player1 != player && duel.player2 != player)) continue;
            if (opponent != null && duel.player1 != opponent && duel.player2 != opponent) continue;
            boolean wins = duel.player1 == player ? duel.score1 < duel.score2 : duel.score2 < duel.score1;
            if (wins == won) count++;
        }
        return count;
    }

    /** code: the new duel's id, or 0 when there is no such opponent (id_opponent 0 = a random other player). */
    private String sendDuel(Map<String, String> form, Player me) {
        int opponentId = Integer.parseInt(form.get("id_opponent"));
        List<Player> others = new ArrayList<>();
        for (Player other : players.values())
            if (other != me && (opponentId == 0 || other.id == opponentId)) others.add(other);
        if (others.isEmpty()) return code(0);
        Duel duel = new Duel();
        duel.id = ++lastDuelId;
        duel.player1 = me;
        duel.player2 = others.get(random.nextInt(others.size()));
        duel.handicap = Integer.parseInt(form.get("handicap"));
        duel.difficulty = Integer.parseInt(form.get("difficulty"));
        duel.rows = Integer.parseInt(form.get("rows"));
        duel.board = form.get("board");
        duels.put(duel.id, duel);
        return code(duel.id);
    }

    /** wins, losts (all finished duels), count and d1..dN: the caller's duels not archived by the caller, newest first. */
    private JSONObject waitingDuels(Player me) throws JSONException {
        JSONObject json = new JSONObject().put("wins", results(me, null, true)).put("losts", results(me, null, false));
        List<Duel> list = new ArrayList<>(duels.values());
        Collections.reverse(list);
        int count = 0;
        for (Duel duel : list)
            if ((duel.player1 == me && !duel.archived1) || (duel.player2 == me && !duel.archived2))
                json.put("d" + (++count), new JSONObject().put("id", duel.id)
                        .put("player1", duel.player1.name).put("player2", duel.player2.name)
                        .put("player1id", duel.player1.id).put("player2id", duel.player2.id)
                        .put("difficulty", duel.difficulty).put("handicap", duel.handicap).put("rows", duel.rows).put("board", duel.board)
                        .put("score1", duel.score1).put("score2", duel.score2).put("status", duel.status));
        return json.put("count", count);
    }
}
