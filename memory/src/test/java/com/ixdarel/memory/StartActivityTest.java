/*
 * Checks the first screen: the lazily created Application is a MemoryApplication, StartActivity
 * shows its splash right after setup, and after 3000 ms of main-looper time the splash is gone and
 * menu A shows four labelled items with a fifth child hidden.
 */
package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixdarel.memory.activity.StartActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends MemoryTestBase {

    @Test
    public void splashThenMenuA() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MemoryApplication);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_splash).getVisibility());

        // Moves the main looper's clock on 3000 ms, which runs the delayed work that ends the
        // splash.
        idle(3000);

        assertEquals(View.GONE, activity.findViewById(R.id.start_splash).getVisibility());
        ViewGroup lnv_menu = activity.findViewById(R.id.start_menu_a);
        assertTrue(lnv_menu.isShown());
        int[] li_labels = {R.string.start_menu_0_0, R.string.start_menu_0_1, R.string.start_menu_0_2, R.string.start_menu_0_3};
        for (int li_i = 0; li_i < 4; li_i++) {
            ViewGroup lnv_item = (ViewGroup) lnv_menu.getChildAt(li_i);
            assertTrue(lnv_item.isShown());
            // The label is each item's second child (index 1).
            assertEquals(activity.getString(li_labels[li_i]), ((TextView) lnv_item.getChildAt(1)).getText().toString());
        }
        // The fifth child of menu A stays hidden on this first menu.
        assertEquals(View.GONE, lnv_menu.getChildAt(4).getVisibility());
    }
}
