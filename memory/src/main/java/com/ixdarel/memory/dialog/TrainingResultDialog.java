/*
 * Shows the outcome of a training round: a win or lost image and a matching message depending on
 * whether the time improved, plus the time in the chrono font. With cancel disabled, only the OK
 * button closes it, dismissing the dialog before notifying the listener.
 */
package com.ixdarel.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.RippleView;

import java.text.DecimalFormat;

public class TrainingResultDialog extends Dialog {

    boolean ib_improved = false;
    /**
     * Round time shown to three decimals; the constructor always overwrites this default.
     */
    float if_time = 99999.9f;

    public TrainingResultDialogOnCloseListener inv_listener;

    public TrainingResultDialog(Context context, TrainingResultDialogOnCloseListener anv_listener, boolean ab_improved, float af_time) {
        super(context);
        inv_listener = anv_listener;
        ib_improved = ab_improved;
        if_time = af_time;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_training_result);

        setCancelable(false);

        ((RippleView) findViewById(R.id.dialog_training_result_btn_ok_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            public void onRippleComplete(RippleView rippleView) {
                dismiss();

                if(inv_listener != null){
                    inv_listener.onClose();
                }
            }
        });


        // Always three decimals and at least one integer digit, so 12.3456 shows as "12.346" and
        // 0.5 as "0.500".
        DecimalFormat lnv_3d_format = new DecimalFormat("#0.000");

        ((ImageView)(findViewById(R.id.dialog_training_result_img))).setImageResource(ib_improved ? R.drawable.action_win : R.drawable.action_lost);
        ((TextView)(findViewById(R.id.dialog_training_result_time))).setText(lnv_3d_format.format(if_time));
        ((TextView)(findViewById(R.id.dialog_training_result_time))).setTypeface(MemoryApplication.inv_chrono_font);
        ((TextView)(findViewById(R.id.dialog_training_result_msg))).setText(ib_improved ? getContext().getString(R.string.training_result_improved) : getContext().getString(R.string.training_result_not_improved));
    }

    /**
     * Notified after the OK button has dismissed the dialog.
     */
    public interface TrainingResultDialogOnCloseListener {
        void onClose();
    }

}
