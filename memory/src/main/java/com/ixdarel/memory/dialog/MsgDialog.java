/*
 * Shows a popup that cannot be cancelled, with no window title, an HTML-formatted message and one
 * or two buttons. All texts come in through the constructor and are put into the views in
 * onCreate. The title is drawn twice, in a front font and a back font. When a button's ripple
 * animation finishes, the dialog closes and the listener is told which button was pressed (1 or
 * 2).
 */
package com.ixdarel.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.RippleView;

public class MsgDialog extends Dialog {

    /**
     * May be null; the buttons then just close the dialog without reporting anything.
     */
    public MsgDialogOnCloseListener inv_listener;
    private String is_title;
    private String is_msg;
    private String is_btn_1;
    private String is_btn_2;

    public MsgDialog( final Context anv_context, final MsgDialogOnCloseListener anv_listener, final String as_title, final String as_msg , final String as_btn_1, final String as_btn_2 ) {
        super( anv_context );
        inv_listener = anv_listener;
        is_title = as_title;
        is_msg = as_msg;
        is_btn_1 = as_btn_1;
        is_btn_2 = as_btn_2;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.dialog_msg );
        // Back presses and outside touches do not close the dialog, so the buttons are the only
        // way out.
        setCancelable( false );

        ( ( TextView ) findViewById( R.id.dialog_msg_title ) ).setTypeface( MemoryApplication.inv_card_font );
        ( ( TextView ) findViewById( R.id.dialog_msg_title ) ).setText( is_title );

        ( ( TextView ) findViewById( R.id.dialog_msg_title_bck ) ).setTypeface( MemoryApplication.inv_card_font_bck );
        ( ( TextView ) findViewById( R.id.dialog_msg_title_bck ) ).setText( is_title );

        ( ( TextView ) findViewById( R.id.dialog_msg_message ) ).setText( Html.fromHtml( is_msg ) );
        ( ( TextView ) findViewById( R.id.dialog_msg_btn_1 ) ).setText( is_btn_1 );
        ( ( RippleView ) findViewById( R.id.dialog_msg_btn_1_ripple ) ).setOnRippleCompleteListener( new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete( final RippleView arv_riv ) {
                // Button 1 uses dismiss(), so any cancel listener on the dialog is not triggered,
                // unlike button 2.
                dismiss();
                if( inv_listener != null ) {
                    inv_listener.onClose( 1 );
                }
            }
        } );

        // An empty string hides the second button entirely. A null value throws
        // NullPointerException here, because equals is called on it.
        if( is_btn_2.equals( "" ) ) {
            findViewById( R.id.dialog_msg_btn_2_ripple ).setVisibility( View.GONE );
        }
        else {
            ( ( TextView ) findViewById( R.id.dialog_msg_btn_2 ) ).setText( is_btn_2 );
            ( ( RippleView ) findViewById( R.id.dialog_msg_btn_2_ripple ) ).setOnRippleCompleteListener( new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete( final RippleView arv_riv ) {
                    // cancel() also fires any registered OnCancelListener before closing, which
                    // marks button 2 as the cancelling choice.
                    cancel();
                    if( inv_listener != null ) {
                        inv_listener.onClose( 2 );
                    }
                }
            } );
        }
    }

    /**
     * The ii_button argument is 1 or 2, matching the button whose ripple finished.
     */
    public interface MsgDialogOnCloseListener {
        public void onClose( final int ii_button );
    }

}
