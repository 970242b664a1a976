package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** Failed score sends wait under tosend.* and go out again, one by one, after successes and at start. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends DuelsBase {

    /** The app's DBServer, made while the service address is the given one (as at a start of the app). */
    static void network(String as_url) {
        System.setProperty("memory.service.url", as_url);
        MemoryApplication.inv_dbserver = new DBServer(RuntimeEnvironment.getApplication());
    }

    static String closedPort() throws Exception {
        try (ServerSocket lnv_socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + lnv_socket.getLocalPort() + "/service_v4.php";
        }
    }

    @Test
    public void failedScoreIsSentAtNextStart() throws Exception {
        int li_id = acceptedDuel();
        DuelsActivity luo_duels = openDuels().get();
        BoardActivity luo_board = play(luo_duels, 0);
        waitFor("started", () -> serverDuel(S_ANN, li_id).getLong("score2") == 999998);

        network(closedPort());
        giveUp(luo_board);
        handBack(luo_duels, luo_board);
        Params lnv_params = MemoryApplication.inv_params;
        waitFor("send failed", () -> lnv_params.getPlayerParamString("tosend.0", "").equals("score2"));
        assertEquals(li_id, lnv_params.getPlayerParamLong("tosend.0.id_duel", 0));
        assertEquals(999999, lnv_params.getPlayerParamLong("tosend.0.score", 0));
        assertEquals(0, lnv_params.getPlayerParamInt("tosend.max", -1));
        assertEquals(999998, serverDuel(S_ANN, li_id).getLong("score2"));

        // next start, network back: the end of the splash sends the waiting data
        network(server.url("service_v4.php"));
        storePlayer(S_ANN, "Ann");
        startApp();
        waitFor("sent at start", () -> serverDuel(S_ANN, li_id).getLong("score2") == 999999);
        waitFor("slot freed", () -> lnv_params.getPlayerParamString("tosend.0", "x").equals(""));
    }

    /** Slots fill from the first free one; a success sends them in slot order; a start trims tosend.max. */
    @Test
    public void slotsAreResentInOrder() throws Exception {
        int li_id = acceptedDuel();
        Params lnv_params = MemoryApplication.inv_params;
        lnv_params.sendWhenPossibleScore2Duel(li_id, 999998);
        lnv_params.sendWhenPossibleScore2Duel(li_id, 12345);
        lnv_params.sendWhenPossibleScore("lb", 5000, "");
        assertEquals("score", lnv_params.getPlayerParamString("tosend.2", ""));
        assertEquals(2, lnv_params.getPlayerParamInt("tosend.max", -1));

        MemoryApplication.inv_dbserver.registerGCMToken("token");
        waitFor("slots sent", () -> lnv_params.getPlayerParamString("tosend.2", "x").equals(""));
        assertEquals("", lnv_params.getPlayerParamString("tosend.0", "x") + lnv_params.getPlayerParamString("tosend.1", "x"));
        assertEquals(12345, serverDuel(S_ANN, li_id).getLong("score2"));
        assertEquals("5.000", post(S_ANN, "Ann", "getlbranking", "leaderboard_name", "lb").getJSONObject("row_me").getString("score"));

        lnv_params.sendWhenPossibleScore2Duel(li_id, 23456);
        assertEquals("score2", lnv_params.getPlayerParamString("tosend.0", ""));
        assertEquals(2, lnv_params.getPlayerParamInt("tosend.max", -1));
        MemoryApplication.inv_dbserver.sendAllWaitingData(true);
        assertEquals(0, lnv_params.getPlayerParamInt("tosend.max", -1));
        waitFor("score sent", () -> serverDuel(S_ANN, li_id).getLong("score2") == 23456);
        waitFor("slot freed", () -> lnv_params.getPlayerParamString("tosend.0", "x").equals(""));
        MemoryApplication.inv_dbserver.sendAllWaitingData(true);
        assertEquals(-1, lnv_params.getPlayerParamInt("tosend.max", 0));

        // two sends in the caller's own transaction take a slot each
        lnv_params.beginTransaction();
        lnv_params.sendWhenPossibleScore1Duel(li_id, 1);
        lnv_params.sendWhenPossibleScore2Duel(li_id, 2);
        lnv_params.endTransaction();
        assertEquals("score1score2", lnv_params.getPlayerParamString("tosend.0", "") + lnv_params.getPlayerParamString("tosend.1", ""));
        assertEquals(1, lnv_params.getPlayerParamInt("tosend.max", -1));
    }

    /** Successes that come in while a waiting item's resend is in flight don't send it again. */
    @Test
    public void aWaitingItemIsResentOnce() throws Exception {
        MemoryApplication.inv_params.sendWhenPossibleScore("lb", 5000, "");
        MemoryApplication.inv_dbserver.registerGCMToken("a");
        MemoryApplication.inv_dbserver.registerGCMToken("b");
        // both answers wait for the main thread, which then takes them one after the other
        for (int li_i = 0; li_i < 500 && sent("registertoken").size() < 2; li_i++) Thread.sleep(10);
        Thread.sleep(200);
        waitFor("slot freed", () -> MemoryApplication.inv_params.getPlayerParamString("tosend.0", "x").equals(""));
        Thread.sleep(300);
        assertEquals(1, sent("submitscore").size());
    }
}
