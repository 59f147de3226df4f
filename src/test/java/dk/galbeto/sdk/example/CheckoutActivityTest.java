/*
 * Drives CheckoutActivity under Robolectric through both branches of the Pay button. With the
 * DENMARK package installed, it checks that a payment intent is started for result and that a
 * successful answer appears in the status view. Without that package, it checks that the store's
 * web page is opened. tearDown resets the shared MobilePay, so one test's init and active payment
 * do not reach the other.
 */
package dk.galbeto.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import dk.galbeto.sdk.MobilePay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {

    @After
    public void tearDown() {
        MobilePay.reset();
    }

    @Test
    public void paysThroughTheInstalledApp() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = "dk.danskebank.mobilepay";
        // Installed before the activity is built, so isMobilePayInstalled is already true when Pay
        // is clicked.
        packageManager.installPackage(app);
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class).setup().get();

        activity.payButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("dk.danskebank.mobilepay.PAYMENT", started.intent.getAction());
        // The answer copies the order id from the started intent, because handleResult reports
        // success only when it matches the active order.
        Intent answer = new Intent()
                .putExtra("orderid", started.intent.getStringExtra("orderid"))
                .putExtra("transactionid", "T-42")
                .putExtra("signature", "signed")
                .putExtra("amount", "49.95");
        shadow.receiveResult(started.intent, Activity.RESULT_OK, answer);

        assertEquals("Paid 49.95 DKK, transaction T-42", activity.statusView.getText().toString());
    }

    @Test
    public void opensTheStoreWithoutTheApp() {
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class).setup().get();

        activity.payButton.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=dk.danskebank.mobilepay", started.getDataString());
    }
}
