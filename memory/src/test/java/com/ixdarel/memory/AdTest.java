package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.InterstitialAd;
import com.ixdarel.memory.activity.DuelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** M13, duel side: an interstitial after a duel result, then again on the fourth result after it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdTest extends DuelsBase {

    static void result(DuelsActivity duels) throws Exception {
        duels.playChallenge(slot(duels, 0));
        Intent board = shadowOf(duels).getNextStartedActivityForResult().intent;
        shadowOf(duels).receiveResult(board, Activity.RESULT_OK, null);
        waitLoaded(duels);
    }

    @Test
    public void interstitialEveryFourthDuelResult() throws Exception {
        int ann = register(ANN, "Ann");
        register(BOB, "Bob");
        act(ANN, "acceptduel", send(BOB, ann));
        DuelsActivity duels = openDuels().get();
        // shown at once (next.ad 0, ad loaded), then counted down; the closed ad loads the next one
        for (int expected : new int[]{3, 2, 1, 0, 3}) {
            result(duels);
            assertEquals(expected, MemoryApplication.inv_params.getGlobalParamInt("next.ad", -1));
        }
        // due but no ad loaded: stays due
        MemoryApplication.inv_interstitial_ad = new InterstitialAd(RuntimeEnvironment.getApplication());
        for (int expected : new int[]{2, 1, 0, 0}) {
            result(duels);
            assertEquals(expected, MemoryApplication.inv_params.getGlobalParamInt("next.ad", -1));
        }
    }
}
