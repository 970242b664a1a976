/*
 * Runs the game's start screen: ten splash images slide across and away, then a four-button menu
 * slides in, and its ripple buttons open a tutorial board, a training setup dialog, the duels
 * screen or theme selection. Two menu containers (A and B) take turns: switchLayout fills the
 * incoming one from is_menu, slides it in, and only when its animation ends records which
 * container and menu are shown. Training settings are kept in fields and in the saved-state
 * bundle, so after each training BoardActivity result the training dialog reopens with the same
 * values. The same result path submits the score and counts down to the next interstitial ad. Once
 * the first menu is shown, the connected player is loaded, and login or theme selection opens if
 * needed.
 */
package com.ixdarel.memory.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.dialog.LoginDialog;
import com.ixdarel.memory.dialog.ThemeSelectionDialog;
import com.ixdarel.memory.dialog.TrainingDialog;
import com.ixdarel.memory.tool.RippleView;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;

public class StartActivity extends AncestorActivity implements RippleView.OnRippleCompleteListener {
    /**
     * Keys for the saved-instance-state bundle; onSaveInstanceState writes them and onCreate reads
     * them back.
     */
    final static String STATE_NAVIGATION = "navigation";
    final static String STATE_LEADERBOARD = "leaderboard";
    final static String STATE_HANDICAP = "handicap";
    final static String STATE_DIFFICULTY = "difficulty";
    final static String STATE_ROWS = "rows";
    /**
     * Format for the splash view resource names; animateSplash fills it with 1 to 10.
     */
    private final static String S_START_SPLASH_pD = "start_splash_%d";
    /**
     * Full resource names, as returned by getResourceName in onRippleComplete
     * ("package:id/entry"), so they must match the package and the layout ids exactly.
     */
    private final static String S_CGM_START_MENU_A1 = "com.ixdarel.memory:id/start_menu_a1_ripple";
    private final static String S_CGM_START_MENU_A2 = "com.ixdarel.memory:id/start_menu_a2_ripple";
    private final static String S_CGM_START_MENU_A3 = "com.ixdarel.memory:id/start_menu_a3_ripple";
    private final static String S_CGM_START_MENU_A4 = "com.ixdarel.memory:id/start_menu_a4_ripple";
    private final static String S_CGM_START_MENU_B1 = "com.ixdarel.memory:id/start_menu_b1_ripple";
    private final static String S_CGM_START_MENU_B2 = "com.ixdarel.memory:id/start_menu_b2_ripple";
    private final static String S_CGM_START_MENU_B3 = "com.ixdarel.memory:id/start_menu_b3_ripple";
    private final static String S_CGM_START_MENU_B4 = "com.ixdarel.memory:id/start_menu_b4_ripple";
    private final static String S_CGM_START_MENU_ABACK =  "com.ixdarel.memory:id/start_menu_aback_ripple";
    private final static String S_CGM_START_MENU_BBACK =  "com.ixdarel.memory:id/start_menu_bback_ripple";
    private final static String S_NAVIGATION = "navigation";
    /**
     * Format for is_navigation once a menu is shown; onCreate reacts only to "menu0" and "none".
     */
    private final static String S_MENUpD = "menu%d";
    private final static String S_MENU0 = "menu0";
    private final static String S_ADMIN_EMAIL = "admin@mail.example";
    private final static String S_PLAYER_EMAIL = "player.email";
    private final static String S_PLAYER_NAME = "player.name";
    private final static String S_THEME = "theme";
    /**
     * Global parameter key for the persisted count of results left before the next interstitial
     * ad.
     */
    private final static String S_NEXT_AD = "next.ad";

    // parameter names
    private final static String S_ROWS = "rows";
    private final static String S_COLUMNS = "columns";
    private final static String S_PAIR_SIZE = "pair_size";
    private final static String S_MODULO = "modulo";
    private final static String S_MODE = "mode";
    private final static String S_MAX_TIME = "max_time";
    private final static String S_BATTLE_FORCE = "battle_force";
    private final static String S_BOMB = "bomb";
    private final static String S_SWAP = "swap";
    private final static String S_GRAVITY = "gravity";
    private final static String S_SHUFFLE = "shuffle";
    private final static String S_HALF = "half";
    private final static String S_RANDOM = "random";
    private final static String S_ADD = "add";
    private final static String S_JAIL = "jail";
    private final static String S_TIME_1 = "time_1";
    private final static String S_TIME_2 = "time_2";
    private final static String S_TIME_3 = "time_3";
    private final static String S_TIME_ME = "time_me";
    private final static String S_TUTORIAL = "tutorial";
    private final static String S_CHEAT = "cheat";
    private final static String S_BOARD = "board";

    /**
     * Extras read from the training game's result intent in onActivityResult.
     */
    private final static String S_ELAPSEDTIME = "elapsedtime";
    private final static String S_DETAILS = "details";

    private final static String S_TRAINING = "training";

    private final static String S_ = "";
    private final static String S_NONE = "none";
    private final static String S_0_1_0_2_1_2_0_1_1_0_2_2 = "0-1-0-2-1-2-0-1-1-0-2-2";

    /**
     * Settings of the training last started; onActivityResult reuses them to submit the score and
     * to reopen the training dialog.
     */
    int ii_difficulty;
    int ii_handicap;
    int ii_rows;
    String is_leaderboard;

    /**
     * True from the start of switchLayout until the incoming menu finishes sliding in;
     * onBackPressed does nothing while it is set.
     */
    private boolean ib_switching = false;
    /**
     * Stays "none" until the first menu switch ends, so a recreated activity replays the splash
     * only if it never reached the menu.
     */
    private String is_navigation = "none";

    /**
     * Labels per menu and slot, as is_menu[menu][slot]; an empty label hides that slot's button.
     * ib_menu_back[menu] controls the back button (child 4 of a container).
     */
    private String is_menu[][];
    private boolean ib_menu_back[];
    /**
     * ii_current_menu is -1 until the first switch completes, and onRippleComplete ignores clicks
     * in that state. ii_current_display is 0 when container start_menu_a is shown and 1 when
     * start_menu_b is.
     */
    private int ii_current_menu, ii_current_display;

    /**
     * Only one menu (index 0) is sized here, so every menu index passed to switchLayout must be 0.
     */
    public StartActivity() {
        is_menu = new String[1][4];
        ib_menu_back = new boolean[1];
        ii_current_menu = -1;
        ii_current_display = -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle inv_state) {
        inv_state.putString(STATE_NAVIGATION, is_navigation);
        // The training being played is kept, so a StartActivity made again meanwhile takes its
        // result.
        inv_state.putString(STATE_LEADERBOARD, is_leaderboard);
        inv_state.putInt(STATE_HANDICAP, ii_handicap);
        inv_state.putInt(STATE_DIFFICULTY, ii_difficulty);
        inv_state.putInt(STATE_ROWS, ii_rows);
        super.onSaveInstanceState(inv_state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the navigation state and the last training settings; the fields keep their
        // defaults on a fresh start.
        if(savedInstanceState!=null) {
            is_navigation = savedInstanceState.getString(STATE_NAVIGATION);
            is_leaderboard = savedInstanceState.getString(STATE_LEADERBOARD);
            ii_handicap = savedInstanceState.getInt(STATE_HANDICAP);
            ii_difficulty = savedInstanceState.getInt(STATE_DIFFICULTY);
            ii_rows = savedInstanceState.getInt(STATE_ROWS);
        }

        // Menu 0 has four labelled buttons and no back button.
        is_menu[0][0] = getString(R.string.start_menu_0_0);
        is_menu[0][1] = getString(R.string.start_menu_0_1);
        is_menu[0][2] = getString(R.string.start_menu_0_2);
        is_menu[0][3] = getString(R.string.start_menu_0_3);
        ib_menu_back[0] = false;

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_start);

        // listen on ripple events
        for(int li_res_id : new int[] {
                            R.id.start_menu_a1_ripple,
                            R.id.start_menu_a2_ripple,
                            R.id.start_menu_a3_ripple,
                            R.id.start_menu_a4_ripple,
                            R.id.start_menu_b1_ripple,
                            R.id.start_menu_b2_ripple,
                            R.id.start_menu_b3_ripple,
                            R.id.start_menu_b4_ripple}) {
            // Each button holds two TextViews: child 0 gets the back font and child 1 the front
            // font, and switchLayout writes the same label into both.
            RippleView luo_btn_view = findViewById(li_res_id);

            luo_btn_view.setOnRippleCompleteListener(this);

            ((TextView) luo_btn_view.getChildAt(0)).setTypeface(MemoryApplication.inv_card_font_bck);
            ((TextView) luo_btn_view.getChildAt(1)).setTypeface(MemoryApplication.inv_card_font);
        }

        // The back buttons only need the listener; onRippleComplete routes them to onBackPressed.
        for(int li_res_id : new int[] {
                            R.id.start_menu_aback_ripple,
                            R.id.start_menu_bback_ripple}) {
            RippleView luo_btn_view = findViewById(li_res_id);

            luo_btn_view.setOnRippleCompleteListener(this);
        }

        // With "none" the splash plays, and its end shows menu 0 and loads the player with
        // ab_first true. With "menu0" the menu is shown at once, and ab_first false skips
        // resending waiting data. Any other value shows nothing.
        switch(is_navigation) {
            case S_NONE:
                animateSplash();
                break;
            case S_MENU0:
                switchLayout(0, -1, 0);
                getConnectedPlayer(false);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // notify fb before leaving the app
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // notify fb when activity is active
        AppEventsLogger.activateApp(this);
    }

    /**
     * Animates the ten splash images with a staggered start. Image i slides in after 500+50·i ms
     * and slides out after 1500+50·i ms, each move taking 300 ms. Example: the tenth image (i=9)
     * starts in at 950 ms, starts out at 1950 ms and is gone at about 2250 ms, and then the menu
     * switch begins. Rotation stays locked until that last image ends.
     */
    private void animateSplash() {
        // lock orientation
        lockRotation(true);

        // get display size
        Point lnv_size = new Point();
        getWindowManager().getDefaultDisplay().getSize(lnv_size);

        // animate splash
        for(int li_i =0; li_i < 10; li_i++) {
            final View luo_img = findViewById(MemoryApplication.getResourceId(S_START_SPLASH_pD, li_i+1));
            final int li_idx = li_i;
            final TranslateAnimation lnv_animate_in, lnv_animate_out;
            // Landscape slides the images up from below and off the top; portrait slides them
            // horizontally, mirrored for right-to-left layouts.
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                lnv_animate_in = new TranslateAnimation(0, 0, lnv_size.y, 0);
                lnv_animate_out = new TranslateAnimation(0, 0, 0, -lnv_size.y);
            } else
                if(ib_rtl) {
                    lnv_animate_in = new TranslateAnimation(-lnv_size.x, 0, 0, 0);
                    lnv_animate_out = new TranslateAnimation(0, lnv_size.x, 0, 0);
                } else {
                    lnv_animate_in = new TranslateAnimation(lnv_size.x, 0, 0, 0);
                    lnv_animate_out = new TranslateAnimation(0, -lnv_size.x, 0, 0);
                }

            lnv_animate_in.setDuration(300);
            lnv_animate_in.setFillAfter(false);
            lnv_animate_out.setDuration(300);
            lnv_animate_out.setFillAfter(false);

            lnv_animate_in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The image stays at alpha 0 (set below) while it waits for its delayed start,
                    // and becomes opaque only when its in-animation begins.
                    luo_img.setAlpha(1);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            lnv_animate_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    luo_img.setAlpha(0);
                    luo_img.setVisibility(View.GONE);

                    // Only the last image triggers the menu switch; it starts last and all
                    // durations are equal, so it also ends last.
                    if(li_idx==9) {
                        switchLayout(0, -1, 0);
                        lockRotation(false);
                        getConnectedPlayer(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            luo_img.setVisibility(View.VISIBLE);
            luo_img.setAlpha(0);

            inv_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    luo_img.startAnimation(lnv_animate_in);
                }
            }, 500 + 50*li_i);

            inv_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    luo_img.startAnimation(lnv_animate_out);
                }
            }, 1500 + 50*li_i);
        }
    }

    /**
     * The email is read as a global parameter and the name as a player parameter. An email of at
     * least three characters counts as a connected player; otherwise the login dialog opens. A
     * theme of -1 opens theme selection, and a missing value defaults to 2.
     */
    private void getConnectedPlayer(boolean ab_first) {
        MemoryApplication.is_player_email = MemoryApplication.inv_params.getGlobalParamString(S_PLAYER_EMAIL, "");
        MemoryApplication.is_player_name = MemoryApplication.inv_params.getPlayerParamString(S_PLAYER_NAME, "");

        if(MemoryApplication.is_player_email.length()>=3) {
            ((TextView) findViewById(R.id.start_connected_as)).setText(String.format(getString(R.string.start_connected_as), MemoryApplication.is_player_name, MemoryApplication.is_player_email));

            if(ab_first) {
                // Waiting data is sent only on the splash path (ab_first true), not when the
                // activity is recreated directly into the menu.
                MemoryApplication.inv_dbserver.sendAllWaitingData(true);
            }

            MemoryApplication.ii_theme = MemoryApplication.inv_params.getPlayerParamInt(S_THEME, 2);
            if(MemoryApplication.ii_theme==-1) {
                themeSelection();
            }
        } else {
            accountDetail();
        }
    }


    /**
     * Slides one view out and another in. ai_direction 0 moves content forward (out to the left or
     * up, in from the right or bottom, mirrored for right-to-left); any other value reverses it.
     * ai_before_menu -1 means the outgoing view is the splash and the incoming one is
     * start_menu_a. Otherwise the outgoing view is the container now displayed and the incoming
     * one is the other container.
     */
    private void switchLayout(final int ai_direction, final int ai_before_menu, final int ai_after_menu) {
        TranslateAnimation lnv_animate_before;
        ib_switching = true;

        final View luo_before_view = findViewById(ai_before_menu == -1 ? R.id.start_splash : ii_current_display == 0 ? R.id.start_menu_a : R.id.start_menu_b);
        final View luo_after_view = findViewById(ai_before_menu == -1 ? R.id.start_menu_a : ii_current_display == 0 ? R.id.start_menu_b : R.id.start_menu_a);

        // copy text
        if(ai_before_menu>=0) {
            for(int li_i=0 ; li_i< 4; li_i++) {
                RippleView luo_ripple_view = (RippleView) ((ViewGroup) luo_before_view).getChildAt(li_i);
                // A slot whose label is empty is hidden; its TextViews keep their old text.
                luo_ripple_view.setVisibility(is_menu[ai_before_menu][li_i].equals("") ? View.GONE : View.VISIBLE);

                if(!is_menu[ai_before_menu][li_i].equals("")) {
                    ((TextView) luo_ripple_view.getChildAt(0)).setText(is_menu[ai_before_menu][li_i]);
                    ((TextView) luo_ripple_view.getChildAt(1)).setText(is_menu[ai_before_menu][li_i]);
                }
            }
            // Child 4 of a container is its back button, shown only if the menu allows going back.
            RippleView luo_ripple_view = (RippleView) ((ViewGroup) luo_before_view).getChildAt(4);
            luo_ripple_view.setVisibility(ib_menu_back[ai_before_menu] ? View.VISIBLE : View.GONE);
        }
        if(ai_after_menu>=0) {
            for(int li_i=0 ; li_i< 4; li_i++) {
                RippleView luo_ripple_view = (RippleView) ((ViewGroup) luo_after_view).getChildAt(li_i);
                luo_ripple_view.setVisibility(is_menu[ai_after_menu][li_i].equals("") ? View.GONE : View.VISIBLE);

                if(!is_menu[ai_after_menu][li_i].equals("")) {
                    ((TextView) luo_ripple_view.getChildAt(0)).setText(is_menu[ai_after_menu][li_i]);
                    ((TextView) luo_ripple_view.getChildAt(1)).setText(is_menu[ai_after_menu][li_i]);
                }
            }
        }
        // This runs even when ai_after_menu is negative, and it indexes ib_menu_back with that
        // value.
        RippleView luo_ripple_view = (RippleView) ((ViewGroup) luo_after_view).getChildAt(4);
        luo_ripple_view.setVisibility(ib_menu_back[ai_after_menu] ? View.VISIBLE : View.GONE);

        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            if(ai_direction==0) {
                lnv_animate_before = new TranslateAnimation(0, 0, 0, -luo_before_view.getHeight());
            } else {
                lnv_animate_before = new TranslateAnimation(0, 0, 0, luo_before_view.getHeight());
            }
        } else if(ib_rtl) {
            if(ai_direction==0) {
                lnv_animate_before = new TranslateAnimation(0, luo_before_view.getWidth(), 0, 0);
            } else {
                lnv_animate_before = new TranslateAnimation(0, -luo_before_view.getWidth(), 0, 0);
            }
        } else {
            if(ai_direction==0) {
                lnv_animate_before = new TranslateAnimation(0, -luo_before_view.getWidth(), 0, 0);
            } else {
                lnv_animate_before = new TranslateAnimation(0, luo_before_view.getWidth(), 0, 0);
            }
        }
        lnv_animate_before.setDuration(500);
        lnv_animate_before.setFillAfter(false);
        lnv_animate_before.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                luo_before_view.setAlpha(0);
                luo_before_view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // run animation
        luo_before_view.setVisibility(View.VISIBLE);
        // A view that has not been laid out (width 0) stays transparent while it animates out.
        luo_before_view.setAlpha(luo_before_view.getWidth() > 0 ? 1 : 0);
        luo_before_view.startAnimation(lnv_animate_before);

        luo_after_view.setVisibility(View.VISIBLE);
        luo_after_view.setAlpha(0);
        // Brings the incoming view to the front so it draws above the outgoing one while both are
        // visible.
        luo_after_view.bringToFront();

        inv_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The in-animation is built inside this posted runnable, so it reads the incoming
                // view's size only after the view has been made visible.
                final TranslateAnimation lnv_animate_after;

                luo_after_view.setAlpha(1);

                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                    if(ai_direction==0) {
                        lnv_animate_after = new TranslateAnimation(0, 0, luo_after_view.getHeight(), 0);
                    } else {
                        lnv_animate_after = new TranslateAnimation(0, 0, -luo_after_view.getHeight(), 0);
                    }
                } else if(ib_rtl) {
                    if(ai_direction==0) {
                        lnv_animate_after = new TranslateAnimation(-luo_after_view.getWidth(), 0, 0, 0);
                    } else {
                        lnv_animate_after = new TranslateAnimation(luo_after_view.getWidth(), 0, 0, 0);
                    }
                } else {
                    if(ai_direction==0) {
                        lnv_animate_after = new TranslateAnimation(luo_after_view.getWidth(), 0, 0, 0);
                    } else {
                        lnv_animate_after = new TranslateAnimation(-luo_after_view.getWidth(), 0, 0, 0);
                    }
                }
                lnv_animate_after.setDuration(500);
                lnv_animate_after.setFillAfter(false);
                lnv_animate_after.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Coming from the splash, container A is displayed; otherwise the display
                        // index flips. Example: display 0 means A goes out and B comes in, and
                        // this sets the index to 1.
                        if(ai_before_menu == -1) {
                            ii_current_display = 0;
                        } else {
                            ii_current_display = 1 - ii_current_display;
                        }
                        ii_current_menu = ai_after_menu;

                        // For menu 0 this stores "menu0", which onCreate uses to skip the splash
                        // after recreation.
                        is_navigation = String.format(S_MENUpD, ai_after_menu);
                        ib_switching = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                luo_after_view.startAnimation(lnv_animate_after);
            }
        }, 1);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while any ripple animation or menu switch is running, including back
        // presses made through the back buttons.
        if(RippleView.animationRunning || ib_switching) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onRippleComplete(RippleView rippleView) {
        // getResourceName returns "package:type/entry", the form the S_CGM_ constants hold.
        String ls_clicked_name = getResources().getResourceName(rippleView.getId());

        if(ls_clicked_name.equals(S_CGM_START_MENU_ABACK) || ls_clicked_name.equals(S_CGM_START_MENU_BBACK)) {
            onBackPressed();
            return;
        }

        // Only menu 0 is handled, so clicks during the splash (menu -1) do nothing. The A and B
        // buttons map to the same actions because either container may be showing menu 0.
        switch(ii_current_menu) {
            case 0:
                switch(ls_clicked_name) {
                    case S_CGM_START_MENU_A1:
                    case S_CGM_START_MENU_B1:
                         // Tutorial 1 is the only tutorial with a preset board (see playTutorial).
                         playTutorial(1);
                        break;
                    case S_CGM_START_MENU_A2:
                    case S_CGM_START_MENU_B2:
                        // Opens the training dialog with an empty leaderboard and -1 for handicap,
                        // difficulty and rows as its starting values.
                        training(S_, -1, -1, -1);
                        break;
                    case S_CGM_START_MENU_A3:
                    case S_CGM_START_MENU_B3:
                        startBattles();
                        break;
                    case S_CGM_START_MENU_A4:
                    case S_CGM_START_MENU_B4:
                        themeSelection();
                        break;
                }
                break;
        }
    }

    private void startBattles() {
        Intent intent = new Intent(this, DuelsActivity.class);
        startActivity(intent);
    }

    /**
     * Rotation stays locked while the login dialog is open. On close, the connected-as text is
     * rebuilt from the MemoryApplication player fields, and a theme of -1 chains into theme
     * selection.
     */
    public void accountDetail() {
        lockRotation(true);

        LoginDialog lnv_dialog = new LoginDialog(this ,new LoginDialog.LoginDialogOnCloseListener() {
            @Override
            public void onClose() {
                lockRotation(false);

                ((TextView) findViewById(R.id.start_connected_as)).setText(String.format(getString(R.string.start_connected_as), MemoryApplication.is_player_name, MemoryApplication.is_player_email));

                if(MemoryApplication.ii_theme==-1) {
                    themeSelection();
                }
            }
        });
        lnv_dialog.show();
    }

    /**
     * Rotation stays locked while the theme dialog is open and unlocks when it closes.
     */
    public void themeSelection() {
        lockRotation(true);

        ThemeSelectionDialog lnv_dialog = new ThemeSelectionDialog(this ,new ThemeSelectionDialog.ThemeSelectionDialogOnCloseListener() {
            @Override
            public void onClose() {
                lockRotation(false);
            }
        });
        lnv_dialog.show();
    }


    /**
     * Its (View) signature fits a layout onClick handler; it opens the same login dialog as the
     * no-player case.
     */
    public void onAccountClick(View view) {
        accountDetail();
    }

    public void onLogoClick(View view) {
        // AdminActivity opens only when the connected player's email equals the admin constant;
        // otherwise the click does nothing.
        if(MemoryApplication.is_player_email.equals(S_ADMIN_EMAIL)) {
            Intent intent = new Intent(this, AdminActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Starts a tutorial on a fixed 4×3 board with modulo 3, no time limit and no best times. The
     * handicap number picks one game flag: 2 bomb, 3 swap, 4 gravity, 5 shuffle, 6 half, 7 jail, 9
     * add, and 8 sets triple pairs instead of pairs. It also goes into the tutorial parameter.
     */
    public void playTutorial(int ai_handicap) {
        Bundle lst_params = new Bundle();

        lst_params.putInt(S_ROWS, 4);
        lst_params.putInt(S_COLUMNS, 3);
        lst_params.putInt(S_PAIR_SIZE, ai_handicap == 8 ? 3 : 2);
        lst_params.putInt(S_MODULO, 3);
        lst_params.putString(S_MODE, S_TUTORIAL);
        lst_params.putInt(S_MAX_TIME, -1);
        lst_params.putInt(S_BATTLE_FORCE, -1);
        lst_params.putBoolean(S_BOMB, ai_handicap == 2);
        lst_params.putBoolean(S_SWAP, ai_handicap == 3);
        lst_params.putBoolean(S_GRAVITY, ai_handicap == 4);
        lst_params.putBoolean(S_SHUFFLE, ai_handicap == 5);
        lst_params.putBoolean(S_HALF, ai_handicap == 6);
        lst_params.putBoolean(S_RANDOM, false);
        lst_params.putBoolean(S_ADD, ai_handicap == 9);
        lst_params.putBoolean(S_JAIL, ai_handicap == 7);
        lst_params.putFloat(S_TIME_1, -1);
        lst_params.putFloat(S_TIME_2, -1);
        lst_params.putFloat(S_TIME_3, -1);
        lst_params.putFloat(S_TIME_ME, -1);
        lst_params.putInt(S_TUTORIAL, ai_handicap);
        lst_params.putBoolean(S_CHEAT, MemoryApplication.ib_cheat);

        // Only handicap 1 gets a preset board: twelve dash-separated values, one per cell of the
        // 4×3 grid. Other handicaps pass an empty board.
        String ls_board = S_;
        switch(ai_handicap) {
            case 1:
                ls_board = S_0_1_0_2_1_2_0_1_1_0_2_2;
                break;
        }
        lst_params.putString(S_BOARD, ls_board);

        Intent intent = new Intent(this, BoardActivity.class);
        intent.putExtras(lst_params);
        // Request code 998 is ignored entirely in onActivityResult, so tutorials neither submit
        // scores nor count toward ads.
        startActivityForResult(intent, 998);

    }

    /**
     * The given values seed the training dialog. If it closes with status 1, the game starts with
     * one fewer column than rows; for example, rows 5 gives a 5×4 board.
     */
    public void training(String as_leaderboard, int ai_handicap, int ai_difficulty, int ai_rows) {
        // lock orientation
        lockRotation(true);

        // ask handicap & difficulty before starting
        TrainingDialog lnv_dialog = new TrainingDialog(this, new TrainingDialog.TrainingDialogOnCloseListener() {
            @Override
            public void onClose(int ai_status, String as_leaderboard, int ai_handicap, int ai_difficulty, int ai_rows, float af_best_time_1, float af_best_time_2, float af_best_time_3, float af_best_time_me) {
                // unlock orientation
                lockRotation(false);

                if(ai_status == 1) {
                    // start game
                    playTraining(as_leaderboard, ai_rows, ai_rows-1, ai_handicap, ai_difficulty, af_best_time_1, af_best_time_2, af_best_time_3, af_best_time_me);
                }
            }
        }, as_leaderboard, ai_handicap, ai_difficulty, ai_rows);
        lnv_dialog.show();
    }

    /**
     * Stores the chosen settings in the fields kept by onSaveInstanceState, so onActivityResult
     * can submit to the right leaderboard and reopen the dialog with the same choices.
     */
    public void playTraining(String as_leaderboard, int ai_rows, int ai_column, int ai_handicap, int ai_difficulty, float af_best_time_1, float af_best_time_2, float af_best_time_3, float af_best_time_me) {
        is_leaderboard = as_leaderboard;
        ii_handicap = ai_handicap;
        ii_difficulty = ai_difficulty;
        ii_rows = ai_rows;

        Bundle lst_params = new Bundle();

        lst_params.putInt(S_ROWS, ai_rows);
        lst_params.putInt(S_COLUMNS, ai_column);
        lst_params.putInt(S_PAIR_SIZE, ai_handicap == 8 ? 3 : 2);
        // Difficulty 0 to 3 maps to modulo 3, 5, 7 or 9; any other value leaves modulo out of the
        // bundle.
        switch(ai_difficulty) {
            case 0:
                lst_params.putInt(S_MODULO, 3);
                break;
            case 1:
                lst_params.putInt(S_MODULO, 5);
                break;
            case 2:
                lst_params.putInt(S_MODULO, 7);
                break;
            case 3:
                lst_params.putInt(S_MODULO, 9);
                break;
        }
        lst_params.putString(S_MODE, S_TRAINING);
        lst_params.putInt(S_MAX_TIME, -1);
        lst_params.putInt(S_BATTLE_FORCE, -1);
        lst_params.putBoolean(S_BOMB, ai_handicap == 2);
        lst_params.putBoolean(S_SWAP, ai_handicap == 3);
        lst_params.putBoolean(S_GRAVITY, ai_handicap == 4);
        lst_params.putBoolean(S_SHUFFLE, ai_handicap == 5);
        lst_params.putBoolean(S_HALF, ai_handicap == 6);
        lst_params.putBoolean(S_RANDOM, false);
        lst_params.putBoolean(S_ADD, ai_handicap == 9);
        lst_params.putBoolean(S_JAIL, ai_handicap == 7);
        lst_params.putFloat(S_TIME_1, af_best_time_1);
        lst_params.putFloat(S_TIME_2, af_best_time_2);
        lst_params.putFloat(S_TIME_3, af_best_time_3);
        lst_params.putFloat(S_TIME_ME, af_best_time_me);
        lst_params.putInt(S_TUTORIAL, 0);
        lst_params.putBoolean(S_CHEAT, MemoryApplication.ib_cheat);
        // The board is generated from handicap, difficulty and rows; the tutorial's fixed-layout
        // path is not used here.
        lst_params.putString(S_BOARD, MemoryApplication.generateBoard(ai_handicap, ai_difficulty, ai_rows));

        Intent intent = new Intent(this, BoardActivity.class);
        intent.putExtras(lst_params);
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int ai_code, int ai_result, Intent data) {
        if(ai_code != 998) {
            if(ai_code == 999) {
                if (ai_result != RESULT_OK) {
                    MemoryApplication.inv_dbserver.submitScore(is_leaderboard, data.getLongExtra(S_ELAPSEDTIME, 999999999), data.getStringExtra(S_DETAILS));
                }
                training(is_leaderboard, ii_handicap, ii_difficulty, ii_rows);
            }

            // When the counter reaches 0 and an ad is loaded, the ad is shown and the counter
            // resets to 3. For example, after a reset the next three results count down 3→2→1→0
            // and the fourth shows an ad. If no ad is loaded at 0, the counter stays 0 and the
            // next result tries again.
            if(MemoryApplication.ii_next_ad == 0) {
                if (MemoryApplication.inv_interstitial_ad.isLoaded()) {
                    MemoryApplication.ii_next_ad = 3;
                    MemoryApplication.inv_params.setGlobalParamInt(S_NEXT_AD, MemoryApplication.ii_next_ad);

                    // When the shown ad is closed, a new interstitial is requested so one can be
                    // loaded for the next time the counter reaches 0.
                    MemoryApplication.inv_interstitial_ad.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            ((MemoryApplication) getApplication()).requestNewInterstitial();
                        }
                    });
                    MemoryApplication.inv_interstitial_ad.show();
                }
            } else {
                // The decremented counter is persisted so the countdown carries over to later
                // launches.
                MemoryApplication.ii_next_ad--;
                MemoryApplication.inv_params.setGlobalParamInt(S_NEXT_AD, MemoryApplication.ii_next_ad);
            }
        }
    }
}
