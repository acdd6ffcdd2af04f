/*
 * Exercises the product activation dialog that follows a login. It checks the portal's answer (not
 * activated, 0 days left), the quit and shop buttons, and messages for set numbers of remaining
 * days. loggedInDialog() goes through a real login and waits for the dialog. messageFor() instead
 * opens the dialog through the activity with a ProductActivation built here, so no portal answer
 * is involved.
 */
package com.elneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.elneren.common.model.ProductActivation;

import org.junit.Test;

public class ProductActivationTest extends AppTestBase {

    private static final String TAG = "productActivationDialogFragment";

    private View loggedInDialog() {
        launch();
        typeLogin("demo", "demo123");
        waitFor(() -> isShown(TAG));
        return dialog(TAG).getView();
    }

    @Test
    public void theStandInsAnswerShowsExpiredAndQuitFinishesTheApp() {
        View view = loggedInDialog();
        assertFalse(dialog(TAG).isCancelable());
        // With 0 days left and no activation, the message is the expired text and the second
        // button quits the app.
        assertEquals(context().getString(R.string.product_activation_expire), text(view, R.id.product_activation_message_tv));
        Button quit = view.findViewById(R.id.product_activation_remind_or_close_bt);
        assertEquals(context().getString(R.string.product_activation_quit), quit.getText().toString());

        quit.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToButtonOpensTheWebShopAndClosesTheDialog() {
        View view = loggedInDialog();
        assertEquals("Go to Portal shop", text(view, R.id.product_activation_go_to_bt));
        // Clears any activity started earlier, such as the notice shown at launch, so the next
        // read returns the shop intent.
        shadowOf(activity).getNextStartedActivity();

        view.findViewById(R.id.product_activation_go_to_bt).performClick();
        idle();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The portal gives baseUrl + "shop" as the shop address; the button opens it with
        // ACTION_VIEW and closes the dialog without ending the app.
        assertEquals(context().getString(R.string.EQPortalBaseURL) + "shop", shop.getDataString());
        assertFalse(isShown(TAG));
        assertFalse(activity.isFinishing());
    }

    private String messageFor(int days) {
        launch();
        ProductActivation activation = new ProductActivation();
        activation.setDaysTillExpiry(days);
        activation.setInformAboutExpiry(true);
        activity.showProductActivationDialog().setProductActivation(activation);
        idle();
        return text(dialog(TAG).getView(), R.id.product_activation_message_tv);
    }

    @Test
    public void daysLeftOfferRemindLaterWhichOnlyClosesTheDialog() {
        // Five days gives the count in the message and a remind-later button.
        assertEquals("Your product activation expires in 5 days.", messageFor(5));
        Button later = dialog(TAG).getView().findViewById(R.id.product_activation_remind_or_close_bt);
        assertEquals(context().getString(R.string.product_activation_remind_me_later), later.getText().toString());
        later.performClick();
        idle();
        assertFalse(isShown(TAG));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void oneDayLeftExpiresToday() {
        // One day left is worded as expiring today, not as one day.
        assertEquals(context().getString(R.string.product_activation_expire_today), messageFor(1));
    }

    @Test
    public void failedCheckDismissesTheDialog() {
        // messageFor launches without typing a login, so no session token exists; the dialog must
        // close when the check fails rather than keep its old message.
        messageFor(3);
        assertTrue(isShown(TAG));
        // no session: the portal refuses the check
        activity.getMainFragment().checkProductActivation();
        waitFor(() -> !isShown(TAG));
    }
}
