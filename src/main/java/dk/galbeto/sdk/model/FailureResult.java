package dk.galbeto.sdk.model;

import java.io.Serializable;

/**
 * Object model used to give information about why a payment failed.
 */
public class FailureResult implements Serializable {
    private final int errorCode;
    private final String errorMessage;
    private final String orderId;

    /**
     * @param errorCode    Potential error code
     * @param errorMessage Potential error message
     * @param orderId      unique id of the payment
     */
    public FailureResult(int errorCode, String errorMessage, String orderId) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.orderId = orderId;
    }

    /**
     * @return the error code associated with the failure.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the error message associated with the failure.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the order ID associated with the failure.
     */
    public String getOrderId() {
        return orderId;
    }

}
