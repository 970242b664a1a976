/*
 * Sets up process-wide state at start and serves it to the rest of the app through static fields
 * and helpers. onCreate caches the resources and package name for the lookup helpers, loads the
 * asset fonts, creates the shared Params and DBServer objects, starts an interstitial ad load and
 * reads the device identity. A background thread then replaces the messaging token, sends it to
 * the server and stores it under the device serial. generateBoard builds a shuffled,
 * dash-separated card layout for a game.
 */
package com.ixdarel.memory;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.Params;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class MemoryApplication extends Application {

    public static Resources inv_resources;
    /**
     * These are the resource type names passed to getIdentifier by the three lookup helpers at the
     * end of the class.
     */
    private static final String ID = "id", DRAWABLE = "drawable", STRING = "string";
    private static String is_package_name;

    public static Typeface inv_level_font = null;
    public static Typeface inv_level_font_bck = null;
    public static Typeface inv_card_font = null;
    public static Typeface inv_card_font_bck = null;
    public static Typeface inv_chrono_font = null;

    public static int ii_ai_robot = -1; //Si positif alors génère un adversaire automatique avec ce score de départ
    public static boolean ib_cheat = false; //Si à vrai ouvre en permanence toutes les images
    /**
     * Loaded from the "next.ad" global param in onCreate.
     */
    public static int ii_next_ad = 0;
    /**
     * These values are defaults only until onCreate fills in the device fields.
     */
    public static String
            is_device_name = "Samsung S6",
            is_device_serial = "",
            is_device_reg_token = "",
            is_player_email = "", is_player_name = "";
    public static int ii_theme = 2, ii_theme_count = 5;

    public static Params inv_params = null;
    public static DBServer inv_dbserver = null;
    public static InterstitialAd inv_interstitial_ad = null;
    /**
     * GcmMessageHandler reads this field to choose between reloading the duels screen and posting
     * a notification.
     */
    public static DuelsActivity inv_duels_activity = null;
    public static boolean ib_animation_3d = true;

    private WeakHandler inv_handler = new WeakHandler();

    @Override
    public void onCreate() {
        super.onCreate();
        inv_resources = this.getResources();
        is_package_name = this.getPackageName();

        FacebookSdk.sdkInitialize(this.getApplicationContext());

        inv_level_font = Typeface.createFromAsset(this.getAssets(), "level.ttf");
        inv_level_font_bck = Typeface.createFromAsset(this.getAssets(), "levelbckd.ttf");
        inv_card_font = Typeface.createFromAsset(this.getAssets(), "card.ttf");
        inv_card_font_bck = Typeface.createFromAsset(this.getAssets(), "cardbckd.ttf");
        inv_chrono_font = Typeface.createFromAsset(this.getAssets(), "time.ttf");

        // The null checks keep any shared instance these statics already hold instead of replacing
        // it.
        if (inv_params == null)
            inv_params = new Params(this);
        if (inv_dbserver == null)
            inv_dbserver = new DBServer(this);

        if (inv_interstitial_ad == null) {
            inv_interstitial_ad = new InterstitialAd(this);
            inv_interstitial_ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            // The first load can only start here, after the ad object exists and its unit id is
            // set.
            this.requestNewInterstitial();
        }

        //Test si ad doit être affichée ou pas
        ii_next_ad = inv_params.getGlobalParamInt("next.ad", 0);

        //Récupération des données de l'appareil
        is_device_name = Build.MODEL;
        is_device_serial = Build.SERIAL;
        // The token is stored under a key that includes the serial. It reads as "0" when none has
        // been saved yet, until the background thread below stores one.
        is_device_reg_token = inv_params.getGlobalParamString("token." + is_device_serial, "0");

        final InstanceID instanceID = InstanceID.getInstance(this);

        // This runs off the main thread because getToken does blocking network I/O. Deleting the
        // instance ID first forces a new token, which is then registered with the server and
        // persisted. On IOException, the previously stored token stays in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    instanceID.deleteInstanceID();
                    is_device_reg_token = instanceID.getToken(getResources().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    inv_dbserver.registerGCMToken(is_device_reg_token);
                    inv_params.setGlobalParamString("token." + is_device_serial, is_device_reg_token);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * The listener is set again on every call. A failed load schedules another call after 30 *
     * 1000 ms through the WeakHandler, so retries repeat every 30 s for as long as loads keep
     * failing.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        inv_interstitial_ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestNewInterstitial();
                    }
                }, 30 * 1000);
            }
        });

        inv_interstitial_ad.loadAd(adRequest);
    }

    /**
     * ai_rows*(ai_rows-1) is a product of consecutive integers, so the card count is always even
     * and the values fill whole pairs. ai_handicap 2 adds bombs (9998) and 5 adds shuffle cards
     * (9999); any other value adds neither.
     */
    public static String generateBoard(int ai_handicap, int ai_difficulty, int ai_rows) {

        final int li_cards_count = ai_rows * (ai_rows - 1);

        int li_modulo;
        switch (ai_difficulty) {
            case 0: //Très facile
                li_modulo = 3;
                break;
            case 1: //Facile
                li_modulo = 5;
                break;
            case 2: //Moyen
                li_modulo = 7;
                break;
            case 3: //Difficile
                li_modulo = 9;
                break;
            default:
                li_modulo = 99;
                break;
        }

        //Remplissage du tableau avec les valeurs des cartes, par paires
        Integer[] lia_board = new Integer[li_cards_count];
        for (int li_i = 0; li_i < li_cards_count; li_i++) {
            // Index i gets (i/2) % modulo, so values cycle through modulo pairs. For example, 4
            // rows give 12 cards, and with difficulty 1 (modulo 5) the board starts
            // 0,0,1,1,2,2,3,3,4,4,0,0 before shuffling, so one value can appear in more than one
            // pair.
            lia_board[li_i] = li_i / 2 % li_modulo;
        }

        //Ajout des bombes
        if (ai_handicap == 2) {
            // The count is rounded up to an even number so it overwrites whole pairs from the end:
            // 12 cards give 2*ceil(1.2)=4 bombs.
            int li_bomb_count = 2 * (int) Math.ceil(0.2f * li_cards_count / 2f);
            for (int li_i = (li_cards_count - li_bomb_count); li_i < li_cards_count; li_i++) {
                lia_board[li_i] = 9998;
            }
        }

        //Ajout des shuffle
        if (ai_handicap == 5) {
            // This uses the same scheme at 10%: 12 cards give 2*ceil(0.6)=2 shuffle cards.
            int li_shuffle_count = 2 * (int) Math.ceil(0.1f * li_cards_count / 2f);
            for (int li_i = (li_cards_count - li_shuffle_count); li_i < li_cards_count; li_i++) {
                lia_board[li_i] = 9999;
            }
        }

        // Arrays.asList is backed by the array, so shuffling the list reorders lia_board itself.
        Collections.shuffle(Arrays.asList(lia_board));

        StringBuilder lnv_string_builder = new StringBuilder("");
        // Values are joined with "-", as in "3-9998-0-...". With 0 or 1 row there are no cards, so
        // nothing is appended.
        for (int li_i = 0; li_i < li_cards_count; li_i++) {
            if (li_i > 0)
                lnv_string_builder.append("-");
            lnv_string_builder.append(String.valueOf(lia_board[li_i]));
        }

        return lnv_string_builder.toString();

    }

    //Ressources helpers
    public static int getResourceId(String as_name, Object... ao_args) {
        // String.format fills in the name pattern, so ("card_%d", 3) looks up "card_3".
        // getIdentifier returns 0 when no such resource exists. All three helpers need onCreate to
        // have set inv_resources and is_package_name.
        return inv_resources.getIdentifier(String.format(as_name, ao_args), ID, is_package_name);
    }

    public static int getResourceDrawable(String as_name, Object... ao_args) {
        return inv_resources.getIdentifier(String.format(as_name, ao_args), DRAWABLE, is_package_name);
    }

    public static int getResourceString(String as_name, Object... ao_args) {
        return inv_resources.getIdentifier(String.format(as_name, ao_args), STRING, is_package_name);
    }

}
