package com.ixdarel.speedmemory;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.speedmemory.tool.DBServer;
import com.ixdarel.speedmemory.tool.Params;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.Collections;

public class MemoryApplication extends Application {

    private static final String DRAWABLE = "drawable";
    private static final String ID = "id";
    private static final String STRING = "string";

    public static Resources inv_resources;
    private static String is_package_name;

    public static Typeface inv_menu_font = null;
    public static Typeface inv_menu_font_bck = null;
    public static Typeface inv_chrono_font = null;
    public static Typeface inv_title_font = null;

    public static int ii_ai_robot = -1;
    public static boolean ib_cheat = false;

    public static int ii_next_ad = 0;

    private WeakHandler inv_handler = new WeakHandler();

    public static String is_device_serial = "";
    public static String is_player_name = "";

    //================ Parameters holder
    public static Params inv_params = null;
    //==================================

    //================ Database accessor
    public static DBServer inv_dbserver = null;
    //===========================================

    //================ Full screen ad
    public static InterstitialAd inv_interstitial_ad = null;
    //=========================================

    //Number of distinct pictures available to build the boards
    private static int ii_img_count = 10;

    /************************************************************************************
     * 	GLOBAL APPLICATION EVENTS
     ************************************************************************************/
    @Override
    public void onCreate(){
        //================ Activity stuff
        super.onCreate();

        //================ Resources for loading images
        inv_resources = getResources();
        // The package name is kept for the getIdentifier lookups below.
        is_package_name = getPackageName();

        //================ Gets fonts
        inv_menu_font = Typeface.createFromAsset(getAssets(), "card.ttf");
        // Fonts are loaded once per process and shared through static fields.
        inv_menu_font_bck = Typeface.createFromAsset(getAssets(), "cardbckd.ttf");
        inv_chrono_font = Typeface.createFromAsset(getAssets(), "time.ttf");
        inv_title_font = Typeface.createFromAsset(getAssets(), "neuropol.ttf");

        //================= Creates parameters holder
        if (inv_params == null)
            inv_params = new Params(this);

        //================= Creates the interface to the database
        if (inv_dbserver == null)
            inv_dbserver = new DBServer(this);

        //================= Creates full screen AD object
        if (inv_interstitial_ad == null) {
            // Creates the interstitial ad.
            inv_interstitial_ad = new InterstitialAd(this);
            // The ad unit id must be set before the first loadAd.
            inv_interstitial_ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            //Runs a request to have an AD
            requestNewInterstitial();
        }
        //=================================

        //Get device serial number
        is_device_serial = Build.SERIAL;
    }

    /**
     * Each call replaces the listener. On every failure another request is scheduled 30000 ms (30
     * s) later, with no limit on retries.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        inv_interstitial_ad.setAdListener(new AdListener() {
            @Override
            //Called if no ad was found
            public void onAdFailedToLoad(int errorCode) {
                //Waits 30 seconds before requesting ad again
                inv_handler.postDelayed(new Runnable() {
                    public void run() {
                        //Runs a request to have an AD
                        requestNewInterstitial();
                    }
                }, 30000);
            }
        });

        // Loading is asynchronous; a failure comes back through onAdFailedToLoad.
        inv_interstitial_ad.loadAd(adRequest);
    }

    /************************************************************************************
    * 	PUBLIC APPLICATION FUNCTIONS
    ************************************************************************************/
    //This function generates a random board
    public static String generateBoard(){
        //Random numbers are stored in an array
        Integer[] li_img = new Integer[ii_img_count];
        // Ids 0..ii_img_count-1 appear once each, so the first n entries after a shuffle are n
        // distinct pictures.
        for(int li_i = 0; li_i < ii_img_count; li_i++)
            li_img[li_i] = li_i;

        //6 arrays of random numbers, one for each level
        Integer[] li_value_2x2 = new Integer[4];
        Integer[] li_value_3x2 = new Integer[6];
        // The 3x3 level holds 8 values, not 9, because only pairs can be placed.
        Integer[] li_value_3x3 = new Integer[8];
        Integer[] li_value_4x3 = new Integer[12];
        Integer[] li_value_4x4 = new Integer[16];
        Integer[] li_value_5x4 = new Integer[20];

        // Integer[] rather than int[] is required: Arrays.asList on an int[] gives a one-element
        // list, and the shuffles would do nothing.
        int li_i = 0;

        //Generates 2x2 random board
        Collections.shuffle(Arrays.asList(li_img));
        // li_i/2 maps cells 0,1 to picture 0, cells 2,3 to picture 1, and so on, so every picture
        // appears exactly twice.
        for(li_i = 0; li_i < 4; li_i++)
            li_value_2x2[li_i] = li_img[li_i/2];

        //Generates 3x2 random board
        Collections.shuffle(Arrays.asList(li_img));
        for(li_i = 0; li_i < 6; li_i++)
            li_value_3x2[li_i] = li_img[li_i/2];

        //Generates 3x3 random board
        Collections.shuffle(Arrays.asList(li_img));
        for(li_i = 0; li_i < 8; li_i++)
            li_value_3x3[li_i] = li_img[li_i/2];

        //Generates 4x3 random board
        Collections.shuffle(Arrays.asList(li_img));
        for(li_i = 0; li_i < 12; li_i++)
            li_value_4x3[li_i] = li_img[li_i/2];

        //Generates 4x4 random board
        Collections.shuffle(Arrays.asList(li_img));
        for(li_i = 0; li_i < 16; li_i++)
            li_value_4x4[li_i] = li_img[li_i/2];

        //Generates 5x4 random board
        Collections.shuffle(Arrays.asList(li_img));
        for(li_i = 0; li_i < 20; li_i++)
            li_value_5x4[li_i] = li_img[li_i/2];

        //All levels are shuffled more
        Collections.shuffle(Arrays.asList(li_value_2x2));
        Collections.shuffle ( Arrays.asList(li_value_3x2) );
        Collections.shuffle ( Arrays.asList(li_value_3x3) );
        Collections.shuffle ( Arrays.asList(li_value_4x3) );
        Collections.shuffle ( Arrays.asList(li_value_4x4) );
        Collections.shuffle ( Arrays.asList(li_value_5x4) );

        StringBuilder lnv_string_builder = new StringBuilder("");

        //2x2 levels random numbers are now in the string
        for(li_i = 0; li_i < 4; li_i++){
            // Only the very first number has no leading dash. Every later loop always prepends
            // one, since the builder is never empty by then.
            if(li_i > 0)
                lnv_string_builder.append("-");

            lnv_string_builder.append(String.valueOf(li_value_2x2[li_i]));
        }

        //3x2 levels random numbers are now in the string
        for(li_i = 0; li_i < 6; li_i++){
            lnv_string_builder.append("-");
            lnv_string_builder.append(String.valueOf(li_value_3x2[li_i]));
        }

        //3x3 levels random numbers are now in the string
        for(li_i = 0; li_i < 8; li_i++){
            lnv_string_builder.append("-");
            lnv_string_builder.append(String.valueOf(li_value_3x3[li_i]));
        }

        //4x3 levels random numbers are now in the string
        for(li_i = 0; li_i < 12; li_i++){
            lnv_string_builder.append("-");
            lnv_string_builder.append(String.valueOf(li_value_4x3[li_i]));
        }

        //4x4 levels random numbers are now in the string
        for(li_i = 0; li_i < 16; li_i++){
            lnv_string_builder.append("-");
            lnv_string_builder.append(String.valueOf(li_value_4x4[li_i]));
        }

        //5x4 levels random numbers are now in the string
        for(li_i = 0; li_i < 20; li_i++){
            lnv_string_builder.append("-");
            lnv_string_builder.append(String.valueOf(li_value_5x4[li_i]));
        }

        // This gives 66 numbers joined by dashes, in level order: 4 for 2x2, then 6, 8, 12, 16 and
        // 20. For example, "3-7-7-3-...".
        return lnv_string_builder.toString();
    }

    /************************************************************************************
     * 	LOCAL APPLICATION FUNCTIONS
     ************************************************************************************/
    public static int getResourceId(String as_name, Object... ao_args)
    {
        // inv_resources and is_package_name are set only in onCreate, so these lookups fail if
        // called before it. getIdentifier returns 0 when no resource matches the formatted name.
        String ls_name = String.format(as_name, ao_args);
        return inv_resources.getIdentifier(ls_name, ID, is_package_name);
    }

    public static int getResourceDrawable(String as_name, Object... ao_args)
    {
        String ls_name = String.format(as_name, ao_args);
        return inv_resources.getIdentifier(ls_name, DRAWABLE, is_package_name);
    }

    public static int getResourceString(String as_name, Object... ao_args)
    {
        String ls_name = String.format(as_name, ao_args);
        return inv_resources.getIdentifier(ls_name, STRING, is_package_name);
    }
}
