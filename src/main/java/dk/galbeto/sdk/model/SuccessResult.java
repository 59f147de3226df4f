package dk.galbeto.sdk.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Object model used to give information about a successful payment.
 */
public class SuccessResult implements Serializable {
    private final String signature;
    private final String orderId;
    private final String transactionId;
    private final BigDecimal amountWithdrawnFromCard;

    /**
     * @param signature              signature of the payment
     * @param orderId                unique id of the payment
     * @param transactionId          id from MobilePay of the transaction associated with the payment
     * @param amountWithdrawnFromCard the amount that was charged on the users MobilePay card
     */
    public SuccessResult(String signature, String orderId, String transactionId, BigDecimal amountWithdrawnFromCard) {
        this.signature = signature;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.amountWithdrawnFromCard = amountWithdrawnFromCard;
    }

    /**
     * @return signature associated with the success
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @return order id associated with the success
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @return the transaction ID associated with the success
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @return the amount of money that was withdrawn on the customers card.
     */
    public BigDecimal getAmountWithdrawnFromCard() {
        return amountWithdrawnFromCard;
    }

}
