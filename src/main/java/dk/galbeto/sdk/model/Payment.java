/*
 * Carries the order id, price and bulk reference a payment intent is built from; the setter
 * annotations are lint hints, not runtime checks.
 */
package dk.galbeto.sdk.model;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import java.math.BigDecimal;

/**
 * Object model used for creating MobilePay payment intents.
 */
public class Payment {
    private String orderId;
    /**
     * Sent and signed truncated to two decimals, e.g. 10.999 becomes "10.99".
     */
    private BigDecimal productPrice;
    /**
     * May stay null; creating a payment intent turns null into an empty string.
     */
    private String bulkRef;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(@NonNull @Size(min = 1, max = 50) String orderId) {
        this.orderId = orderId;
    }

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(@NonNull BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public void setBulkRef(@NonNull @Size(max = 18) String bulkRef) {
        this.bulkRef = bulkRef;
    }

    public String getBulkRef() {
        return bulkRef;
    }

}
