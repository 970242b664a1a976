/*
 * Shows a modal message dialog with a title, an HTML-formatted body and one or two buttons, then
 * reports which button closed it. The constructor only stores the texts and the listener, and
 * onCreate builds the view from them, so they are fixed once the dialog is shown. Each button's
 * ripple-complete callback closes the dialog and then calls the listener with the button number.
 */
package com.ixdarel.speedmemory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.R;
import com.ixdarel.speedmemory.tool.RippleView;

public class MsgDialog extends Dialog {

    /**
     * Receives 1 when the first button closed the dialog and 2 when the second one did.
     */
    public interface MsgDialogOnCloseListener {
        void onClose(int ai_button);
    }

    /**
     * May be null, in which case the buttons only close the dialog.
     */
    public MsgDialogOnCloseListener inv_listener;
    private String is_title;
    private String is_msg;
    private String is_btn_1;
    private String is_btn_2;

    public MsgDialog(Context anv_context, final MsgDialogOnCloseListener anv_listener, String as_title, String as_msg, String as_btn_1, String as_btn_2) {
        super(anv_context);
        this.inv_listener = anv_listener;
        this.is_title = as_title;
        this.is_msg = as_msg;
        this.is_btn_1 = as_btn_1;
        this.is_btn_2 = as_btn_2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_msg);
        // Not cancelable, so Back and touches outside do nothing and only the buttons close the
        // dialog.
        this.setCancelable(false);

        ((TextView) this.findViewById(R.id.dialog_msg_title)).setTypeface(MemoryApplication.inv_menu_font);
        ((TextView) this.findViewById(R.id.dialog_msg_title)).setText(this.is_title);
        ((TextView) this.findViewById(R.id.dialog_msg_title_bck)).setTypeface(MemoryApplication.inv_menu_font_bck);
        ((TextView) this.findViewById(R.id.dialog_msg_title_bck)).setText(this.is_title);

        ((TextView) this.findViewById(R.id.dialog_msg_message)).setText(Html.fromHtml(this.is_msg));

        ((TextView) this.findViewById(R.id.dialog_msg_btn_1)).setText(this.is_btn_1);
        ((RippleView) this.findViewById(R.id.dialog_msg_btn_1_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                MsgDialog.this.dismiss();
                if ( MsgDialog.this.inv_listener != null ) {
                    MsgDialog.this.inv_listener.onClose(1);
                }
            }
        });

        // An empty second label gives a single-button dialog: the second ripple leaves the layout
        // and gets no callback.
        if ( this.is_btn_2.equals("") ) {
            this.findViewById(R.id.dialog_msg_btn_2_ripple).setVisibility(View.GONE);
        } else {
            ((TextView) this.findViewById(R.id.dialog_msg_btn_2)).setText(this.is_btn_2);
            ((RippleView) this.findViewById(R.id.dialog_msg_btn_2_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView rippleView) {
                    // Uses cancel() rather than dismiss(), so any cancel listener set on this
                    // Dialog is also notified, unlike with the first button.
                    MsgDialog.this.cancel();
                    if ( MsgDialog.this.inv_listener != null ) {
                        MsgDialog.this.inv_listener.onClose(2);
                    }
                }
            });
        }

    }
}
