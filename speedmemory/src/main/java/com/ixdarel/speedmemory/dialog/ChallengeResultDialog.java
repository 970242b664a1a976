/*
 * Shows the outcome of a challenge: a win or loss image and a matching message chosen by the
 * improved flag, plus the score. All three come from values passed to the constructor. The dialog
 * can't be cancelled, so the OK ripple is the only way out; it dismisses the dialog and then calls
 * the optional close listener.
 */
package com.ixdarel.speedmemory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.R;
import com.ixdarel.speedmemory.tool.RippleView;

public class ChallengeResultDialog extends Dialog {
    public ChallengeResultDialogOnCloseListener inv_listener = null;

    boolean ib_improved = false;
    int ii_score = 9999;

    public interface  ChallengeResultDialogOnCloseListener {
        void onClose();
    }

    public ChallengeResultDialog(Context anv_context, ChallengeResultDialogOnCloseListener anv_listener, boolean ab_improved, int ai_score) {
        super(anv_context);
        inv_listener = anv_listener;
        ib_improved = ab_improved;
        ii_score = ai_score;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.challenge_result);
        // Back presses and outside touches don't close it, so a caller relying on onClose only
        // hears of it after the OK ripple.
        setCancelable(false);

        ((RippleView) findViewById(R.id.dialog_training_result_btn_ok_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dismiss();

                // The listener is optional; when it is null the dialog just closes.
                if(inv_listener !=  null) inv_listener.onClose();
            }
        });

        ((ImageView) findViewById(R.id.dialog_training_result_img)).setImageResource(ib_improved ? R.drawable.action_win : R.drawable.action_lost);
        ((TextView) findViewById(R.id.dialog_training_result_time)).setText(ii_score + "");
        ((TextView) findViewById(R.id.dialog_training_result_time)).setTypeface(MemoryApplication.inv_chrono_font);

        ((TextView) findViewById(R.id.dialog_training_result_msg)).setText(ib_improved ? getContext().getString(R.string.training_result_improved) : getContext().getString(R.string.training_result_not_improved));
    }




}
