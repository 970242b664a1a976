package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.ServerSocket;

/** M10: failed score sends wait under tosend.* and go out again, one by one, after successes and at start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineQueueTest extends DuelsBase {

    /** The app's DBServer, made while the service address is the given one (as at a start of the app). */
    static void network(String url) {
        System.setProperty("memory.service.url", url);
        MemoryApplication.inv_dbserver = new DBServer(RuntimeEnvironment.getApplication());
    }

    static String closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/service_v4.php";
        }
    }

    @Test
    public void failedScoreIsSentAtNextStart() throws Exception {
        int ann = register(ANN, "Ann");
        register(BOB, "Bob");
        int id = send(BOB, ann);
        act(ANN, "acceptduel", id);
        DuelsActivity duels = openDuels().get();
        BoardActivity board = play(duels, 0);
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == 999998);

        network(closedPort());
        giveUp(board);
        handBack(duels, board);
        Params params = MemoryApplication.inv_params;
        waitFor(() -> params.getPlayerParamString("tosend.0", "").equals("score2"));
        assertEquals(id, params.getPlayerParamLong("tosend.0.id_duel", 0));
        assertEquals(999999, params.getPlayerParamLong("tosend.0.score", 0));
        assertEquals(0, params.getPlayerParamInt("tosend.max", -1));
        assertEquals(999998, serverDuel(ANN, id).getLong("score2"));

        network(server.url("service_v4.php"));
        params.setGlobalParamString("player.email", ANN);
        params.setPlayerParamString("player.name", "Ann");
        Robolectric.buildActivity(StartActivity.class).setup();
        idle(3000);
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == 999999);
        waitFor(() -> params.getPlayerParamString("tosend.0", "x").equals(""));
    }

    /** Slots fill from the first free one; a success sends them in slot order; a start trims tosend.max. */
    @Test
    public void slotsAreResentInOrder() throws Exception {
        int ann = register(ANN, "Ann");
        register(BOB, "Bob");
        int id = send(BOB, ann);
        act(ANN, "acceptduel", id);
        RuntimeEnvironment.getApplication();
        Params params = MemoryApplication.inv_params;
        params.sendWhenPossibleScore2Duel(id, 999998);
        params.sendWhenPossibleScore2Duel(id, 12345);
        params.sendWhenPossibleScore("lb", 5000, "");
        assertEquals("score", params.getPlayerParamString("tosend.2", ""));
        assertEquals(2, params.getPlayerParamInt("tosend.max", -1));

        MemoryApplication.inv_dbserver.registerGCMToken("token");
        waitFor(() -> params.getPlayerParamString("tosend.2", "x").equals(""));
        assertEquals("", params.getPlayerParamString("tosend.0", "x") + params.getPlayerParamString("tosend.1", "x"));
        assertEquals(12345, serverDuel(ANN, id).getLong("score2"));
        assertEquals("5.000", post(ANN, "Ann", "getlbranking", "leaderboard_name", "lb").getJSONObject("row_me").getString("score"));

        params.sendWhenPossibleScore2Duel(id, 23456);
        assertEquals("score2", params.getPlayerParamString("tosend.0", ""));
        assertEquals(2, params.getPlayerParamInt("tosend.max", -1));
        MemoryApplication.inv_dbserver.sendAllWaitingData(true);
        assertEquals(0, params.getPlayerParamInt("tosend.max", -1));
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == 23456);
        waitFor(() -> params.getPlayerParamString("tosend.0", "x").equals(""));
        MemoryApplication.inv_dbserver.sendAllWaitingData(true);
        assertEquals(-1, params.getPlayerParamInt("tosend.max", 0));
    }
}
