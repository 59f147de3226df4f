package dk.galbeto.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import dk.galbeto.sdk.model.FailureResult;
import dk.galbeto.sdk.model.Payment;
import dk.galbeto.sdk.model.SuccessResult;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class which holds the specifications for how the MobilePay App is opened from the merchants application.
 * Use this class to create intents, handle results and set information such as amount, order id and Merchant id.
 * Also included is a method to create an intent which opens the application download site for MobilePay.
 */
public class MobilePay {

    // Error codes
    public static final int ERROR_RESULT_CODE_UNKNOWN = 0;
    public static final int ERROR_RESULT_CODE_INVALID_PARAMETERS = 1;
    public static final int ERROR_RESULT_CODE_MERCHANT_VALIDATION_FAILED = 2;
    public static final int ERROR_RESULT_CODE_UPDATE_APP = 3;
    public static final int ERROR_RESULT_CODE_MERCHANT_NOT_VALID = 4;
    public static final int ERROR_RESULT_CODE_HMAC_NOT_VALID = 5;
    public static final int ERROR_RESULT_CODE_TIMEOUT = 6;
    public static final int ERROR_RESULT_CODE_LIMITS_EXCEEDED = 7;
    public static final int ERROR_RESULT_CODE_MERCHANT_TIMEOUT = 8;
    public static final int ERROR_RESULT_CODE_INVALID_SIGNATURE = 9;
    public static final int ERROR_RESULT_CODE_SDK_IS_OUTDATED = 10;
    public static final int ERROR_RESULT_CODE_ORDER_ID_ALREADY_USED = 11;
    public static final int ERROR_RESULT_CODE_PAYMENT_REJECTED = 12;

    // The signature version
    private static final int SIGNATURE_VERSION = 3;
    private static final String SDK_VERSION = "2.2.0";
    private static final int SDK_VERSION_CODE = 17;

    // Instance of the MobilePayApi
    private static volatile MobilePay instance;

    // MerchantId which allows the merchant to accept payments through the MobilePay app
    private String merchantId;

    // Instance of init key
    private byte[] hmacKey;

    // Package name
    private String packageName;

    // Country code
    private String countryCode;

    // Currency code
    private String currency;

    // The timeout before the SDK returns cancel
    private int timeoutSeconds;

    // CaptureType can be partial capture or reserve
    private CaptureType captureType;

    private String activeOrderId;

    /**
     * Used to get the instance of the MobilePay Api. If instance is null instantiate the api.
     * This class is used as a singleton, i.e only one object is instantiated during the execution of the application.
     *
     * @return MobilePay object
     */
    public static MobilePay getInstance() {
        if (instance == null) {
            synchronized (MobilePay.class) {
                if (instance == null) {
                    instance = new MobilePay();
                }
            }
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Use getInstance() to obtain the singleton.
     * Remember to call init() to initialize MobilePay.
     */
    protected MobilePay() {
    }

    /**
     * Initializes the payment intent with the given merchantId, which is the unique id of the merchant.
     *
     * @param merchantId The id of the merchant
     * @param hmacKey    The key the Merchant requires if additional security is desired. If no key is given the default one will be used
     *
     * @throws IllegalArgumentException will be thrown if the Merchant Id was empty.
     */
    public synchronized void init(@NonNull String merchantId, byte[] hmacKey, @NonNull Country country) throws IllegalArgumentException {
        if (TextUtils.isEmpty(merchantId)) {
            throw new IllegalArgumentException("You have to provide a MerchantId to use the MobilePay AppSwitch SDK");
        }

        if (merchantId.length() < 5) {
            throw new IllegalArgumentException("The MerchantId is invalid.");
        }

        this.merchantId = merchantId;
        this.hmacKey = hmacKey;
        this.timeoutSeconds = 0;
        this.captureType = CaptureType.RESERVE;

        if (this.hmacKey == null) {
            String effectiveKey = merchantId.substring(5);
            if (effectiveKey.length() > 8) {
                effectiveKey = effectiveKey.substring(0, 8);
            }
            this.hmacKey = sha256(effectiveKey);
        }

        switch (country) {
            case DENMARK:
                packageName = "dk.danskebank.mobilepay";
                countryCode = "DK";
                currency = "DKK";
                break;
            case FINLAND:
                packageName = "fi.danskebank.mobilepay";
                countryCode = "FI";
                currency = "EUR";
                break;
            default:
                packageName = "dk.danskebank.mobilepay";
                countryCode = "DK";
                currency = "DKK";
                break;
        }
    }

    /**
     * Initializes the payment intent with the given merchantId, which is the unique id of the merchant.
     * This method uses the default HMAC key.
     *
     * @param merchantId The id of the merchant
     *
     * @throws IllegalArgumentException will be thrown if the Merchant Id was empty.
     */
    public synchronized void init(@NonNull String merchantId) throws IllegalArgumentException {
        init(merchantId, null, Country.DENMARK);
    }

    /**
     * Initializes the payment intent with the given merchantId, which is the unique id of the merchant.
     * This method uses the default HMAC key.
     *
     * @param merchantId The id of the merchant
     * @param country    The country that is used to select which MobilePay to use, either DK or FI
     *
     * @throws IllegalArgumentException will be thrown if the Merchant Id was empty.
     */
    public synchronized void init(@NonNull String merchantId, @NonNull Country country) throws IllegalArgumentException {
        init(merchantId, null, country);
    }

    /**
     * Initializes the payment intent with the given merchantId, which is the unique id of the merchant.
     * This method uses the Danish default country.
     *
     * @param merchantId The id of the merchant
     * @param hmacKey    The key the Merchant requires if additional security is desired. If no key is given the default one will be used
     *
     * @throws IllegalArgumentException will be thrown if the Merchant Id was empty.
     */
    public synchronized void init(@NonNull String merchantId, byte[] hmacKey) throws IllegalArgumentException {
        init(merchantId, hmacKey, Country.DENMARK);
    }

    /**
     * Used when setting the package name manually, instead of using the default one set by the init()
     *
     * @param packageName The packageName used by MobilePay at the moment
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Gets the package name of the MobilePay App.
     *
     * @return the packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the timeout used in the MobilePay App
     *
     * @return the timeout in seconds
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Sets the time used before the MobilePay App cancels a given command.
     *
     * @param timeoutSeconds the amount of seconds to wait for a MobilePay command to be completed
     */
    @SuppressWarnings("WeakerAccess")
    public void setTimeoutSeconds(@IntRange(from = 0, to = 1200) int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Returns the signatureVersion.
     *
     * @return signatureVersion
     */
    public int getSignatureVersion() {
        return SIGNATURE_VERSION;
    }

    /**
     * Gets the sdk version.
     *
     * @return The sdk version
     */
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * @return Returns the current sdk version as an integer.
     */
    public int getSDKVersionCode() {
        return SDK_VERSION_CODE;
    }

    /**
     * Sets the type of capture that the payment must do
     *
     * @param captureType CaptureType can be partial capture or reserve
     */
    public void setCaptureType(@NonNull CaptureType captureType) {
        this.captureType = captureType;
    }

    /**
     * Returns the current CaptureType
     *
     * @return CaptureType can be partial capture or reserve
     */
    public CaptureType getCaptureType() {
        return captureType;
    }

    /**
     * Checks whether a payment intent has been created whose result has not been handled yet.
     *
     * @return true if a payment is active
     */
    public boolean hasActivePayment() {
        return activeOrderId != null;
    }

    /**
     * Create a MobilePay intent with the given amount and order id.
     *
     * @param payment The payment object with product price and unique order id
     *
     * @return The intent to open the MobilePay app.
     *
     * @throws IllegalArgumentException When the payment, its order id or its product price is missing.
     * @throws IllegalStateException    When init has not been called or the package name is invalid
     */
    @CheckResult(suggest = "android.app.Activity#startActivityForResult(android.content.Intent, int)")
    public Intent createPaymentIntent(@NonNull Payment payment) throws IllegalArgumentException, IllegalStateException {

        if (TextUtils.isEmpty(merchantId)) {
            throw new IllegalStateException("Init has to be called before creating a payment.");
        }

        if (payment == null) {
            throw new IllegalArgumentException("Payment may not be null.");
        }

        if (TextUtils.isEmpty(payment.getOrderId())) {
            throw new IllegalArgumentException("Payment order id may not be null or empty.");
        }

        if (payment.getProductPrice() == null) {
            throw new IllegalArgumentException("Payment product price may not be null.");
        }

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("Package name may not be null or empty.");
        }

        if (payment.getBulkRef() == null) {
            payment.setBulkRef("");
        }

        // Set up the intent with the given data
        Intent paymentIntent = new Intent(packageName + ".PAYMENT");
        paymentIntent.setPackage(packageName);
        paymentIntent.putExtra("orderid", payment.getOrderId());
        paymentIntent.putExtra("productprice", formatAmount(payment.getProductPrice()));
        paymentIntent.putExtra("merchantid", merchantId);
        paymentIntent.putExtra("timeoutseconds", timeoutSeconds);
        paymentIntent.putExtra("signatureversion", SIGNATURE_VERSION);
        paymentIntent.putExtra("sdkversion", SDK_VERSION);
        paymentIntent.putExtra("sdkversioncode", SDK_VERSION_CODE);
        paymentIntent.putExtra("capturetype", captureTypeCode());
        paymentIntent.putExtra("bulkref", payment.getBulkRef());

        activeOrderId = payment.getOrderId();

        paymentIntent.putExtra("hmac", signPayment(payment, hmacKey));

        return paymentIntent;
    }

    /**
     * Handles the potential results that are retrieved from the MobilePay App.
     *
     * @param resultCode The resultCode returned from the MobilePay App
     * @param data       The data that was returned
     * @param callback   The callback that will be called to notify that the process has finished.
     */
    @SuppressWarnings("unused")
    public void handleResult(int resultCode, Intent data, ResultCallback callback) {
        if (callback != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String orderId = data.getStringExtra("orderid");
                    String transactionId = data.getStringExtra("transactionid");
                    String signature = data.getStringExtra("signature");
                    BigDecimal amountWithdrawnFromCard = new BigDecimal(data.getStringExtra("amount"));
                    if (orderId.equals(activeOrderId)) {
                        callback.onSuccess(new SuccessResult(signature, orderId, transactionId, amountWithdrawnFromCard));
                    } else {
                        callback.onFailure(new FailureResult(ERROR_RESULT_CODE_INVALID_SIGNATURE, "Order ID has changed.", orderId));
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String orderId = data.getStringExtra("orderid");
                String errorMsg = data.getStringExtra("errmessage");
                int errorCode = data.getIntExtra("errcode", ERROR_RESULT_CODE_UNKNOWN);
                if (errorMsg == null && errorCode == ERROR_RESULT_CODE_UNKNOWN) {
                    callback.onCancel(orderId);
                } else {
                    callback.onFailure(new FailureResult(errorCode, errorMsg, orderId));
                }
            } else {
                callback.onCancel(null);
            }
            activeOrderId = null;
        }
    }

    /**
     * Used to create an intent which accesses the google play store download for the MobilePay App
     *
     * @param context The context which is needed to create the intent.
     *
     * @return Intent which can open the Download page for MobilePay
     *
     * @throws IllegalArgumentException Context may not be null.
     */
    @CheckResult
    public Intent createDownloadMobilePayIntent(@NonNull Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }

        Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(downloadIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasGooglePlay = (list.size() > 0);
        if (!hasGooglePlay) {
            downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return downloadIntent;
    }

    /**
     * Used to verify that MobilePay is installed on the device.
     *
     * @param context The context which is needed to verify the installation of the MobilePay App.
     *
     * @return true if the MobilePay App is installed.
     *
     * @throws IllegalArgumentException Context may not be null.
     * @throws IllegalStateException    If the packageName is not set
     */
    @SuppressWarnings("unused")
    public boolean isMobilePayInstalled(@NonNull Context context) throws IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("Make sure you have called init() before using the SDK.");
        }

        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Used to verify that MobilePay is installed on the device in the current country.
     * Also sets the package name used for payments to the one of the given country.
     *
     * @param context The context which is needed to verify the installation of the MobilePay App.
     * @param country The country that is used to select which MobilePay to use, either DK or FI
     *
     * @return true if the MobilePay App is installed.
     *
     * @throws IllegalArgumentException Context may not be null.
     * @throws IllegalStateException    If the packageName is not set
     */
    public boolean isMobilePayInstalled(@NonNull Context context, @NonNull Country country) throws IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }
        // Make sure the package name is set according to the country/application being used/tested
        switch (country) {
            case DENMARK:
                packageName = "dk.danskebank.mobilepay";
                break;
            case FINLAND:
                packageName = "fi.danskebank.mobilepay";
                break;
            default:
                packageName = "dk.danskebank.mobilepay";
                break;
        }

        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String captureTypeCode() {
        String value = "";
        switch (captureType) {
            case RESERVE:
                value = "N";
                break;
            case PARTIAL_CAPTURE:
                value = "P";
                break;
        }
        return value;
    }

    private String signPayment(Payment payment, byte[] key) {
        String stringToHash = merchantId + '#'
                + payment.getOrderId() + "##"
                + formatAmount(payment.getProductPrice()) + "##"
                + SDK_VERSION + '#'
                + SIGNATURE_VERSION + '#'
                + captureTypeCode() + "###";
        byte[] bytes;
        try {
            bytes = stringToHash.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            bytes = stringToHash.getBytes();
        }
        byte[] hmac = hmacSha256(key, bytes);
        return Base64.encodeToString(hmac, Base64.NO_WRAP);
    }

    private static String formatAmount(BigDecimal amount) {

        // Formats the data
        //noinspection SpellCheckingInspection
        DecimalFormat priceFormatter = new DecimalFormat();
        DecimalFormatSymbols decimalFormatSymbols = priceFormatter.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        priceFormatter.setRoundingMode(RoundingMode.DOWN);
        priceFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
        priceFormatter.setDecimalSeparatorAlwaysShown(true);
        priceFormatter.setMinimumFractionDigits(2);
        priceFormatter.setMaximumFractionDigits(2);
        priceFormatter.setGroupingUsed(false);

        return priceFormatter.format(amount);
    }


    private static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac sha256 = Mac.getInstance("hmacSHA256");
            sha256.init(new SecretKeySpec(key, "HmacSHA256"));
            return sha256.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException("Error doing hmac", e);
        }
    }

    /**
     * Creates a sha-256 hash of the data in the string
     *
     * @param input the string to hash
     *
     * @return the hashed string as a byte-array
     */
    private static byte[] sha256(String input) {
        try {
            @SuppressLint("GetInstance") MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(input.getBytes("UTF8"));
            return sha256.digest();
        } catch (Exception e) {
            throw new RuntimeException("Error doing sha256", e);
        }
    }

}
