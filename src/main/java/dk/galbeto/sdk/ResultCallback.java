package dk.galbeto.sdk;

import dk.galbeto.sdk.model.FailureResult;
import dk.galbeto.sdk.model.SuccessResult;

/**
 * Callback used to notify the merchant's application of the result retrieved from the MobilePay App.
 */
public interface ResultCallback {

    /**
     * @param result information about the successful payment
     */
    void onSuccess(SuccessResult result);

    /**
     * @param result information about why the payment failed
     */
    void onFailure(FailureResult result);

    /**
     * @param orderId unique id of the cancelled payment, or null if it is unknown
     */
    void onCancel(String orderId);
}
