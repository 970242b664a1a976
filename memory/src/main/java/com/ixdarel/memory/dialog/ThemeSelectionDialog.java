/*
 * Lets the user browse card themes one at a time, showing nine preview cards per theme and
 * previous/next arrows. ii_displayed_theme follows the preview and changes only through
 * displayTheme. MemoryApplication.ii_theme is the shared saved choice. Select copies the preview
 * into ii_theme and persists it. Cancel and back leave ii_theme as it was. Every way of closing
 * calls the listener's onClose with no argument.
 */
package com.ixdarel.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.RippleView;

public class ThemeSelectionDialog extends Dialog {

    public ThemeSelectionDialogOnCloseListener inv_listener;
    /**
     * Index of the previewed theme, kept within 0 to ii_theme_count - 1 by displayTheme.
     */
    private int ii_displayed_theme = 0;

    public ThemeSelectionDialog( final Context anv_context, final ThemeSelectionDialogOnCloseListener anv_listener ) {
        super( anv_context );
        inv_listener = anv_listener;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.dialog_theme_selection );
        setCancelable( false );

        ( ( RippleView ) findViewById( R.id.dialog_theme_selection_btn_select_ripple ) ).setOnRippleCompleteListener( new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete( final RippleView arv_riv ) {
                MemoryApplication.ii_theme = ii_displayed_theme;
                // Persists the choice under the key "theme" so it can be read back later.
                MemoryApplication.inv_params.setPlayerParamInt( "theme", MemoryApplication.ii_theme );

                dismiss();
                if( inv_listener != null ) {
                    inv_listener.onClose();
                }
            }
        } );

        ( ( RippleView ) findViewById( R.id.dialog_theme_selection_btn_cancel_ripple ) ).setOnRippleCompleteListener( new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete( final RippleView arv_riv ) {
                cancel();
                if( inv_listener != null ) {
                    inv_listener.onClose();
                }
            }
        } );

        // Opens the preview on the currently saved theme.
        displayTheme( MemoryApplication.ii_theme );

        findViewById( R.id.dialog_theme_selection_previous ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View arv_view ) {
                // At the first theme this asks for -1, which displayTheme ignores, so the click
                // does nothing.
                displayTheme( ii_displayed_theme - 1 );
            }
        } );
        findViewById( R.id.dialog_theme_selection_next ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View arv_view ) {
                displayTheme( ii_displayed_theme + 1 );
            }
        } );

    }


    @Override
    public void onBackPressed() {
        // While any RippleView animation runs, back presses are ignored entirely.
        if( !RippleView.animationRunning ) {
            cancel();
            if( inv_listener != null ) {
                inv_listener.onClose();
            }
            super.onBackPressed();
        }
    }

    private void displayTheme( final int ai_theme ) {
        // With ii_theme_count 3, valid indexes are 0 to 2; displayTheme(3) leaves the preview, the
        // arrows and the field unchanged.
        if( ai_theme >= 0 && ai_theme <= MemoryApplication.ii_theme_count - 1 ) {
            ii_displayed_theme = ai_theme;

            for( int li_i = 0; li_i < 9; li_i++ ) {
                // Views are found by name, so the layout needs ids dialog_theme_selection_card_0
                // through _8.
                final ImageView luo_img = ( ImageView ) findViewById( getContext().getResources().getIdentifier( "dialog_theme_selection_card_" + li_i, "id", getContext().getPackageName() ) );

                // Drawables follow the pattern card_<theme>_<card>; for example, theme 2 and card
                // 4 give card_2_4.
                luo_img.setImageResource( getContext().getResources().getIdentifier( "card_" + ii_displayed_theme + "_" + li_i, "drawable", getContext().getPackageName() ) );
            }

            // Arrows at the ends are only dimmed to 0.2 alpha and stay clickable; the range check
            // above absorbs their clicks.
            findViewById( R.id.dialog_theme_selection_previous ).setAlpha( ai_theme > 0 ? 1 : 0.2f );
            findViewById( R.id.dialog_theme_selection_next ).setAlpha( ai_theme < MemoryApplication.ii_theme_count - 1 ? 1 : 0.2f );
            // The credit view is shown only for themes 2 and above.
            findViewById( R.id.dialog_theme_selection_freepik ).setVisibility( ai_theme >= 2 ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * onClose cannot tell select, cancel and back apart. A listener has to compare
     * MemoryApplication.ii_theme with its earlier value to know whether the theme changed.
     */
    public interface ThemeSelectionDialogOnCloseListener {
        public void onClose();
    }

}
