package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.widget.AppInviteDialog;
import com.ixdarel.memory.activity.DuelsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The new duel dialog, from the opponent page to the duel sent. */
@RunWith(RobolectricTestRunner.class)
public class NewDuelTest extends DuelsBase {

    /** Row 1 of players_box is the random opponent (or the first search result), rows 2.. the others. */
    static ViewGroup row(Dialog anv_dialog, int ai_index) {
        // The index is a child position in players_box, so a row past the last child comes back
        // null.
        return (ViewGroup) ((ViewGroup) anv_dialog.findViewById(R.id.players_box)).getChildAt(ai_index);
    }

    static String rowName(Dialog anv_dialog, int ai_index) {
        // The name is the first child of the row's first child; callers click child 1 of the row
        // as the star.
        return ((TextView) ((ViewGroup) row(anv_dialog, ai_index).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static void search(Dialog anv_dialog, String as_text) {
        ((EditText) anv_dialog.findViewById(R.id.nickname_search)).setText(as_text);
        // The two-character check answers at once with a toast, but a real search answers later,
        // so callers wait for its rows.
        anv_dialog.findViewById(R.id.nickname_search_img).performClick();
    }

    static Dialog openNewDuel(DuelsActivity auo_duels) {
        // tap() idles 300 ms, so the ripple listener has opened the dialog before the latest
        // dialog is read.
        tap(view(auo_duels, R.id.new_duel));
        return latestDialog();
    }

    @Test
    public void searchPickAndSendDuel() throws Exception {
        register(S_ANN, "Ann");
        // Ann is registered first; the later serverDuel(S_BOB, 1) relies on the sent duel being
        // the first one this fresh server stores.
        int li_bob = register(S_BOB, "Bob"), li_abbot = register("abbot@mail.example", "Abbot");
        DuelsActivity luo_duels = openDuels().get();
        Dialog lnv_dialog = openNewDuel(luo_duels);
        assertEquals(string(R.string.new_duel_random_opponent), rowName(lnv_dialog, 1));
        // With no favourites stored, only the random-opponent row is shown.
        assertEquals(View.GONE, row(lnv_dialog, 2).getVisibility());

        search(lnv_dialog, "b");
        assertEquals(string(R.string.new_duel_at_least_2_char), ShadowToast.getTextOfLatestToast());
        search(lnv_dialog, "zz");
        waitFor("no player found", () -> visibility(lnv_dialog, R.id.no_player_found) == View.VISIBLE);
        // "bo" matches both "Bob" and "abbot", but not "Ann".
        search(lnv_dialog, "bo");
        waitFor("search result", () -> rowName(lnv_dialog, 1).equals("Bob"));
        assertEquals("Abbot", rowName(lnv_dialog, 2));
        assertEquals(View.GONE, visibility(lnv_dialog, R.id.no_player_found));

        // both starred, then listed as favourites under the random opponent, sorted by name
        row(lnv_dialog, 1).getChildAt(1).performClick();
        // Starring in result order appends Bob's id and then Abbot's, which is the order the
        // stored string must show.
        row(lnv_dialog, 2).getChildAt(1).performClick();
        assertEquals("[" + li_bob + "][" + li_abbot + "]", MemoryApplication.inv_params.getPlayerParamString("favorites", ""));
        // Clearing the search rebuilds the list from favourites, now sorted by name, so Abbot
        // comes before Bob even though Bob was stored first.
        search(lnv_dialog, "");
        assertEquals(string(R.string.new_duel_random_opponent), rowName(lnv_dialog, 1));
        assertEquals("Abbot", rowName(lnv_dialog, 2));
        assertEquals("Bob", rowName(lnv_dialog, 3));

        // Cleared first, so the check below only passes if this click shows the invite.
        AppInviteDialog.lastShown = null;
        lnv_dialog.findViewById(R.id.fb_invite).performClick();
        assertNotNull(AppInviteDialog.lastShown);

        // Row 3 is Bob after the sort. Each choice is followed by idle(300) so the next step is
        // shown before it is checked.
        row(lnv_dialog, 3).getChildAt(0).performClick();
        idle(300);
        lnv_dialog.findViewById(R.id.choice_handicap_bomb).performClick();
        idle(300);
        lnv_dialog.findViewById(R.id.choice_difficulty_1).performClick();
        idle(300);
        // Difficulty 1 hides the 3x2 size and offers 4x3.
        assertEquals(View.GONE, visibility(lnv_dialog, R.id.choice_size_3x2));
        assertEquals(View.VISIBLE, visibility(lnv_dialog, R.id.choice_size_4x3));
        lnv_dialog.findViewById(R.id.choice_size_4x3).performClick();
        idle(300);
        assertEquals(View.VISIBLE, visibility(lnv_dialog, R.id.summary));
        assertTrue(text(lnv_dialog, R.id.summary_opponent).contains("Bob"));
        assertEquals(string(R.string.handicap_bomb), text(lnv_dialog, R.id.summary_handicap_title));

        tap(lnv_dialog.findViewById(R.id.btns_challenge_ripple));
        waitFor("duel sent", () -> !lnv_dialog.isShowing());
        assertEquals(string(R.string.new_duel_sent), ShadowToast.getTextOfLatestToast());
        waitLoaded(luo_duels);
        assertSlot(luo_duels, 0, 2, R.drawable.action_wait, false);
        JSONObject lnv_sent = serverDuel(S_BOB, 1);
        assertEquals("Ann", lnv_sent.getString("player1"));
        // The bomb handicap reaches the server as 2.
        assertEquals(2, lnv_sent.getInt("handicap"));
        assertEquals(1, lnv_sent.getInt("difficulty"));
        assertEquals(4, lnv_sent.getInt("rows"));
        // A 4x3 board has 4 × 3 = 12 cards, so splitting the board string on "-" gives 12 entries.
        assertEquals(12, lnv_sent.getString("board").split("-").length);
    }

    /** Favourites are "[id]" entries: names come from the cache ("<???>" when unknown), the star toggles just its id. */
    @Test
    public void favouritesAreBracketedIds() throws Exception {
        // Id 1 has no cached name and id 12 is cached as "Zoe"; sorted by name, "<???>" comes
        // before "Zoe" because '<' orders before 'Z'.
        MemoryApplication.inv_params.setPlayerParamString("favorites", "[12][1]");
        MemoryApplication.inv_params.setGlobalParamString("player.name.12", "Zoe");
        Dialog lnv_dialog = openNewDuel(openDuels().get());
        assertEquals("<???>", rowName(lnv_dialog, 2));
        assertEquals("Zoe", rowName(lnv_dialog, 3));
        // Only two favourites, so row 4 stays hidden.
        assertEquals(View.GONE, row(lnv_dialog, 4).getVisibility());

        ImageView luo_star = (ImageView) row(lnv_dialog, 2).getChildAt(1);
        // This is the star of id 1, so unstarring removes just "[1]".
        luo_star.performClick();
        assertEquals("[12]", MemoryApplication.inv_params.getPlayerParamString("favorites", ""));
        assertEquals(R.drawable.star_dis, shadowOf(luo_star.getDrawable()).getCreatedFromResId());
        luo_star.performClick();
        // Starring again appends "[1]" at the end; the string matches the start only because id 1
        // was last.
        assertEquals("[12][1]", MemoryApplication.inv_params.getPlayerParamString("favorites", ""));
        assertEquals(R.drawable.star, shadowOf(luo_star.getDrawable()).getCreatedFromResId());
    }
}
