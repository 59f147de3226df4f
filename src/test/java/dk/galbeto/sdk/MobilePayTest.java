/*
 * Checks the MobilePay singleton under Robolectric. It covers how init picks the app package from
 * the country and rejects bad merchant ids, and how createPaymentIntent fills and signs the intent
 * extras. It also checks that handleResult routes each answer to exactly one ResultCallback method
 * and clears the active payment, and that the installed check and the download intent follow the
 * chosen package. MobilePay is shared state reached through getInstance, so tearDown resets it
 * after every test. The callback records every call in calls, so tests read the order and kind of
 * the callbacks from that list.
 */
package dk.galbeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import dk.galbeto.sdk.model.FailureResult;
import dk.galbeto.sdk.model.Payment;
import dk.galbeto.sdk.model.SuccessResult;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobilePayTest {
    /**
     * Long enough to pass init, which refuses both the empty id and the four-character "APPD"
     * below.
     */
    private static final String MERCHANT_ID = "APPDK0000012345";
    /**
     * Packages that init selects for Country.DENMARK and Country.FINLAND; DENMARK is also the
     * choice when init gets no country.
     */
    private static final String DK = "dk.danskebank.mobilepay";
    private static final String FI = "fi.danskebank.mobilepay";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds, in call order, each SuccessResult and FailureResult passed to the callback, plus a
     * "cancel <orderId>" string for each onCancel, so a null order id shows as "cancel null".
     */
    private final List<Object> calls = new ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess(SuccessResult result) {
            calls.add(result);
        }

        @Override
        public void onFailure(FailureResult result) {
            calls.add(result);
        }

        @Override
        public void onCancel(String orderId) {
            calls.add("cancel " + orderId);
        }
    };

    /**
     * Without this reset, the init, package name and active payment set by one test would reach
     * the next; the first test shows that reset leaves getPackageName null.
     */
    @After
    public void tearDown() {
        MobilePay.reset();
    }

    /**
     * A null price stays null instead of failing in the BigDecimal constructor, so tests can build
     * a payment with a missing price.
     */
    private static Payment payment(String orderId, String price) {
        Payment payment = new Payment();
        payment.setOrderId(orderId);
        payment.setProductPrice(price == null ? null : new BigDecimal(price));
        return payment;
    }

    /**
     * Recomputes the expected hmac extra: HMAC-SHA256 over the ISO-8859-1 bytes of the message,
     * Base64-encoded.
     */
    private static String hmac(byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Registering a bare PackageInfo with Robolectric's shadow package manager is enough for
     * isMobilePayInstalled to find the package.
     */
    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    @Test
    public void initPicksThePackageOfTheCountryAndRefusesShortMerchantIds() {
        // init with only an id defaults to DENMARK, and each later init replaces the country; the
        // form that also takes a key still honours its country argument.
        MobilePay.getInstance().init(MERCHANT_ID);
        assertEquals(DK, MobilePay.getInstance().getPackageName());
        MobilePay.getInstance().init(MERCHANT_ID, Country.FINLAND);
        assertEquals(FI, MobilePay.getInstance().getPackageName());
        MobilePay.getInstance().init(MERCHANT_ID, new byte[] {1}, Country.DENMARK);
        assertEquals(DK, MobilePay.getInstance().getPackageName());

        // Both ids are refused with IllegalArgumentException rather than stored.
        assertThrows(IllegalArgumentException.class, () -> MobilePay.getInstance().init(""));
        assertThrows(IllegalArgumentException.class, () -> MobilePay.getInstance().init("APPD"));

        // After reset no country has been chosen, so there is no package name until the next init.
        MobilePay.reset();
        assertNull(MobilePay.getInstance().getPackageName());
    }

    @Test
    public void paymentSettingsReachTheIntent() {
        MobilePay mobilePay = MobilePay.getInstance();
        mobilePay.init(MERCHANT_ID);
        mobilePay.setTimeoutSeconds(300);
        mobilePay.setCaptureType(CaptureType.PARTIAL_CAPTURE);
        // Overrides the package the country chose; the action is then built from it as
        // "<package>.PAYMENT".
        mobilePay.setPackageName("com.example.wallet");

        Intent intent = mobilePay.createPaymentIntent(payment("order-7", "10"));

        assertEquals("com.example.wallet.PAYMENT", intent.getAction());
        assertEquals("com.example.wallet", intent.getPackage());
        assertEquals(300, intent.getIntExtra("timeoutseconds", -1));
        // PARTIAL_CAPTURE travels as "P", while the default capture type travels as "N".
        assertEquals("P", intent.getStringExtra("capturetype"));
        assertEquals(mobilePay.getSignatureVersion(), intent.getIntExtra("signatureversion", -1));
        assertEquals(mobilePay.getSDKVersion(), intent.getStringExtra("sdkversion"));
        assertEquals(mobilePay.getSDKVersionCode(), intent.getIntExtra("sdkversioncode", -1));
    }

    @Test
    public void paymentIntentCarriesTheSignedPayment() throws Exception {
        MobilePay.getInstance().init(MERCHANT_ID);

        // The price 1234.5678 becomes "1234.56": it is cut to two decimals, whereas rounding would
        // give 1234.57.
        Intent intent = MobilePay.getInstance().createPaymentIntent(payment("order-1", "1234.5678"));

        assertEquals(DK + ".PAYMENT", intent.getAction());
        assertEquals(DK, intent.getPackage());
        assertEquals("order-1", intent.getStringExtra("orderid"));
        assertEquals("1234.56", intent.getStringExtra("productprice"));
        assertEquals(MERCHANT_ID, intent.getStringExtra("merchantid"));
        // These are the defaults when no setter is called: timeout 0, signature version 3, capture
        // type "N" and an empty bulkref.
        assertEquals(0, intent.getIntExtra("timeoutseconds", -1));
        assertEquals(3, intent.getIntExtra("signatureversion", -1));
        assertEquals("2.2.0", intent.getStringExtra("sdkversion"));
        assertEquals(17, intent.getIntExtra("sdkversioncode", -1));
        assertEquals("N", intent.getStringExtra("capturetype"));
        assertEquals("", intent.getStringExtra("bulkref"));
        // With no key given to init, the signing key is the SHA-256 digest of a fixed string. The
        // signed message joins merchant id, order id, price, SDK version, signature version and
        // capture type with '#', with empty fields between and after them.
        byte[] derivedKey = MessageDigest.getInstance("SHA-256").digest("00000123".getBytes(StandardCharsets.UTF_8));
        assertEquals(hmac(derivedKey, MERCHANT_ID + "#order-1##1234.56##2.2.0#3#N###"), intent.getStringExtra("hmac"));
        // Creating the intent also marks the payment as active, and handleResult later compares
        // the returned order id with it.
        assertTrue(MobilePay.getInstance().hasActivePayment());
    }

    @Test
    public void paymentIntentIsSignedWithTheGivenKey() throws Exception {
        byte[] key = "merchant-secret".getBytes(StandardCharsets.UTF_8);
        // A key given to init is used directly as the HMAC key, with no digest step, unlike the
        // no-key case above.
        MobilePay.getInstance().init(MERCHANT_ID, key);

        Intent intent = MobilePay.getInstance().createPaymentIntent(payment("order-2", "5"));

        // A whole-number price is padded to two decimals, so "5" is sent and signed as "5.00".
        assertEquals("5.00", intent.getStringExtra("productprice"));
        assertEquals(hmac(key, MERCHANT_ID + "#order-2##5.00##2.2.0#3#N###"), intent.getStringExtra("hmac"));
    }

    @Test
    public void paymentIntentRefusesMissingInitPaymentAndPackage() {
        MobilePay mobilePay = MobilePay.getInstance();
        // Before init the call fails with IllegalStateException. After init, a null payment, an
        // empty order id or a null price each give IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> mobilePay.createPaymentIntent(payment("order-1", "1")));

        mobilePay.init(MERCHANT_ID);
        assertThrows(IllegalArgumentException.class, () -> mobilePay.createPaymentIntent(null));
        assertThrows(IllegalArgumentException.class, () -> mobilePay.createPaymentIntent(payment("", "1")));
        assertThrows(IllegalArgumentException.class, () -> mobilePay.createPaymentIntent(payment("order-1", null)));
        // An empty package name is treated as a state error, not an argument error, and none of
        // the refused calls leaves an active payment behind.
        mobilePay.setPackageName("");
        assertThrows(IllegalStateException.class, () -> mobilePay.createPaymentIntent(payment("order-1", "1")));
        assertFalse(mobilePay.hasActivePayment());
    }

    @Test
    public void successfulAnswerOfTheActiveOrderCallsOnSuccess() {
        MobilePay mobilePay = MobilePay.getInstance();
        mobilePay.init(MERCHANT_ID);
        mobilePay.createPaymentIntent(payment("order-1", "10"));
        // The answer echoes the active order id, which lets RESULT_OK reach onSuccess. The amount
        // string is parsed keeping its scale, so it equals new BigDecimal("9.50").
        Intent data = new Intent().putExtra("orderid", "order-1").putExtra("transactionid", "T-1")
                .putExtra("signature", "sig").putExtra("amount", "9.50");

        mobilePay.handleResult(Activity.RESULT_OK, data, callback);

        SuccessResult result = (SuccessResult) calls.get(0);
        assertEquals("sig", result.getSignature());
        assertEquals("order-1", result.getOrderId());
        assertEquals("T-1", result.getTransactionId());
        assertEquals(new BigDecimal("9.50"), result.getAmountWithdrawnFromCard());
        // Handling the answer clears the active payment.
        assertFalse(mobilePay.hasActivePayment());
    }

    @Test
    public void otherAnswersCallOnFailureOrOnCancel() {
        MobilePay mobilePay = MobilePay.getInstance();
        mobilePay.init(MERCHANT_ID);
        mobilePay.createPaymentIntent(payment("order-1", "10"));

        // RESULT_OK with an order id other than the active one becomes a failure with
        // ERROR_RESULT_CODE_INVALID_SIGNATURE instead of a success.
        mobilePay.handleResult(Activity.RESULT_OK, new Intent().putExtra("orderid", "order-2")
                .putExtra("amount", "10.00"), callback);
        // RESULT_CANCELED with an errcode becomes a failure carrying that code and the returned
        // order id.
        mobilePay.handleResult(Activity.RESULT_CANCELED, new Intent().putExtra("orderid", "order-3")
                .putExtra("errcode", MobilePay.ERROR_RESULT_CODE_TIMEOUT), callback);
        // An errmessage without an errcode is still a failure, and it gets the code
        // ERROR_RESULT_CODE_UNKNOWN.
        mobilePay.handleResult(Activity.RESULT_CANCELED, new Intent().putExtra("errmessage", "Rejected"), callback);
        // With neither errcode nor errmessage, RESULT_CANCELED is a plain cancel with the returned
        // order id.
        mobilePay.handleResult(Activity.RESULT_CANCELED, new Intent().putExtra("orderid", "order-4"), callback);
        // A result code that is neither OK nor CANCELED cancels with a null order id, even though
        // this intent carries one.
        mobilePay.handleResult(Activity.RESULT_FIRST_USER, new Intent().putExtra("orderid", "order-5"), callback);

        FailureResult changed = (FailureResult) calls.get(0);
        assertEquals(MobilePay.ERROR_RESULT_CODE_INVALID_SIGNATURE, changed.getErrorCode());
        assertEquals("Order ID has changed.", changed.getErrorMessage());
        FailureResult timeout = (FailureResult) calls.get(1);
        assertEquals(MobilePay.ERROR_RESULT_CODE_TIMEOUT, timeout.getErrorCode());
        assertEquals("order-3", timeout.getOrderId());
        FailureResult rejected = (FailureResult) calls.get(2);
        assertEquals(MobilePay.ERROR_RESULT_CODE_UNKNOWN, rejected.getErrorCode());
        assertEquals("Rejected", rejected.getErrorMessage());
        assertEquals(List.of("cancel order-4", "cancel null"), calls.subList(3, 5));
        assertFalse(mobilePay.hasActivePayment());
    }

    @Test
    public void installedCheckFollowsThePackageOfTheCountry() {
        MobilePay mobilePay = MobilePay.getInstance();
        // Before init there is no package to look for, so the check throws IllegalStateException;
        // after init, a null context gives IllegalArgumentException instead.
        assertThrows(IllegalStateException.class, () -> mobilePay.isMobilePayInstalled(context));
        mobilePay.init(MERCHANT_ID);
        assertThrows(IllegalArgumentException.class, () -> mobilePay.isMobilePayInstalled(null));
        assertThrows(IllegalArgumentException.class, () -> mobilePay.isMobilePayInstalled(null, Country.FINLAND));
        // Nothing is installed yet in the Robolectric package manager, so the check is false.
        assertFalse(mobilePay.isMobilePayInstalled(context));

        install(DK);
        assertTrue(mobilePay.isMobilePayInstalled(context));
        // Passing a country also switches the stored package to that country's app, as the next
        // assertion shows, so later checks without a country look for FI.
        assertFalse(mobilePay.isMobilePayInstalled(context, Country.FINLAND));
        assertEquals(FI, mobilePay.getPackageName());
        install(FI);
        // This is true only because the call with FINLAND above left FI as the stored package.
        assertTrue(mobilePay.isMobilePayInstalled(context));
    }

    @Test
    public void downloadIntentOpensTheStoreAppOrElseItsWebPage() {
        MobilePay mobilePay = MobilePay.getInstance();
        mobilePay.init(MERCHANT_ID, Country.FINLAND);
        // A null context is refused before any package lookup.
        assertThrows(IllegalArgumentException.class, () -> mobilePay.createDownloadMobilePayIntent(null));

        Intent web = mobilePay.createDownloadMobilePayIntent(context);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + FI, web.getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FI));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), mobilePay.createDownloadMobilePayIntent(context).getData());
    }
}
