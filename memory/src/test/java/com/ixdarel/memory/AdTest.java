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

/** Duel side of the interstitial cadence: an interstitial after a duel result, then again on the fourth result after it. */
@RunWith(RobolectricTestRunner.class)
public class AdTest extends DuelsBase {

    /** A duel started and given up: the result DuelsActivity gets back from the board. */
    static void result(DuelsActivity auo_duels) throws Exception {
        auo_duels.playChallenge(slot(auo_duels, 0));
        Intent lnv_board = shadowOf(auo_duels).getNextStartedActivityForResult().intent;
        shadowOf(auo_duels).receiveResult(lnv_board, Activity.RESULT_OK, null);
        waitLoaded(auo_duels);
    }

    @Test
    public void interstitialEveryFourthDuelResult() throws Exception {
        acceptedDuel();
        DuelsActivity luo_duels = openDuels().get();
        // shown at once (next.ad 0, an ad loaded), then counted down; the closed ad loads the next one
        for (int li_expected : new int[]{3, 2, 1, 0, 3}) {
            result(luo_duels);
            assertEquals(li_expected, MemoryApplication.inv_params.getGlobalParamInt("next.ad", -1));
        }
        // due but no ad loaded: stays due
        MemoryApplication.inv_interstitial_ad = new InterstitialAd(RuntimeEnvironment.getApplication());
        for (int li_expected : new int[]{2, 1, 0, 0}) {
            result(luo_duels);
            assertEquals(li_expected, MemoryApplication.inv_params.getGlobalParamInt("next.ad", -1));
        }
    }
}
