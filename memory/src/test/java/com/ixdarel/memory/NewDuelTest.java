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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** M7: the new duel dialog, from the opponent page to the duel sent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewDuelTest extends DuelsBase {

    static ViewGroup row(Dialog dialog, int index) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.players_box)).getChildAt(index);
    }

    static String rowName(Dialog dialog, int index) {
        return ((TextView) ((ViewGroup) row(dialog, index).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static void search(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.nickname_search)).setText(text);
        dialog.findViewById(R.id.nickname_search_img).performClick();
    }

    Dialog openNewDuel(DuelsActivity duels) {
        ripple(duels.findViewById(R.id.new_duel));
        return dialog();
    }

    @Test
    public void searchPickAndSendDuel() throws Exception {
        register(ANN, "Ann");
        int bob = register(BOB, "Bob"), abbot = register("abbot@mail.example", "Abbot");
        DuelsActivity duels = openDuels().get();
        Dialog dialog = openNewDuel(duels);
        assertEquals(string(R.string.new_duel_random_opponent), rowName(dialog, 1));
        assertEquals(View.GONE, row(dialog, 2).getVisibility());

        search(dialog, "b");
        assertEquals(string(R.string.new_duel_at_least_2_char), ShadowToast.getTextOfLatestToast());
        search(dialog, "zz");
        waitFor(() -> visibility(dialog, R.id.no_player_found) == View.VISIBLE);
        search(dialog, "bo");
        waitFor(() -> rowName(dialog, 1).equals("Bob"));
        assertEquals("Abbot", rowName(dialog, 2));
        assertEquals(View.GONE, visibility(dialog, R.id.no_player_found));

        // favourites: both starred, then listed under the random opponent, sorted by name
        row(dialog, 1).getChildAt(1).performClick();
        row(dialog, 2).getChildAt(1).performClick();
        assertEquals("[" + bob + "][" + abbot + "]", MemoryApplication.inv_params.getPlayerParamString("favorites", ""));
        search(dialog, "");
        assertEquals(string(R.string.new_duel_random_opponent), rowName(dialog, 1));
        assertEquals("Abbot", rowName(dialog, 2));
        assertEquals("Bob", rowName(dialog, 3));

        AppInviteDialog.lastShown = null;
        dialog.findViewById(R.id.fb_invite).performClick();
        assertNotNull(AppInviteDialog.lastShown);

        row(dialog, 3).getChildAt(0).performClick();
        idle(300);
        dialog.findViewById(R.id.choice_handicap_bomb).performClick();
        idle(300);
        dialog.findViewById(R.id.choice_difficulty_1).performClick();
        idle(300);
        assertEquals(View.GONE, visibility(dialog, R.id.choice_size_3x2));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.choice_size_4x3));
        dialog.findViewById(R.id.choice_size_4x3).performClick();
        idle(300);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.summary));
        assertTrue(text(dialog, R.id.summary_opponent).contains("Bob"));
        assertEquals(string(R.string.handicap_bomb), text(dialog, R.id.summary_handicap_title));

        ripple(dialog.findViewById(R.id.btns_challenge_ripple));
        waitFor(() -> !dialog.isShowing());
        assertEquals(string(R.string.new_duel_sent), ShadowToast.getTextOfLatestToast());
        waitLoaded(duels);
        assertSlot(duels, 0, 2, R.drawable.action_wait, false);
        JSONObject sent = serverDuel(BOB, 1);
        assertEquals("Ann", sent.getString("player1"));
        assertEquals(2, sent.getInt("handicap"));
        assertEquals(1, sent.getInt("difficulty"));
        assertEquals(4, sent.getInt("rows"));
        assertEquals(12, sent.getString("board").split("-").length);
    }

    /** Favourites are "[id]" entries: names come from the cache ("<???>" when unknown), the star removes just its id. */
    @Test
    public void favouritesAreBracketedIds() throws Exception {
        RuntimeEnvironment.getApplication();
        MemoryApplication.inv_params.setPlayerParamString("favorites", "[12][1]");
        MemoryApplication.inv_params.setGlobalParamString("player.name.12", "Zoe");
        Dialog dialog = openNewDuel(openDuels().get());
        assertEquals("<???>", rowName(dialog, 2));
        assertEquals("Zoe", rowName(dialog, 3));
        assertEquals(View.GONE, row(dialog, 4).getVisibility());

        ImageView star = (ImageView) row(dialog, 2).getChildAt(1);
        star.performClick();
        assertEquals("[12]", MemoryApplication.inv_params.getPlayerParamString("favorites", ""));
        assertEquals(R.drawable.star_dis, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals("[12][1]", MemoryApplication.inv_params.getPlayerParamString("favorites", ""));
        assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
