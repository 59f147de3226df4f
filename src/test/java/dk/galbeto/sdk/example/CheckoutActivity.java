/*
 * Shows a Pay button and a status line. Pressing Pay starts a payment for a fixed order through
 * the MobilePay App when it is installed, or else opens its download page. The answer the app
 * returns goes to handleResult, whose callback writes the outcome into the status line. init runs
 * in every onCreate, so the shared MobilePay instance is ready before the button can be pressed.
 */
package dk.galbeto.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.galbeto.sdk.MobilePay;
import dk.galbeto.sdk.ResultCallback;
import dk.galbeto.sdk.model.FailureResult;
import dk.galbeto.sdk.model.Payment;
import dk.galbeto.sdk.model.SuccessResult;

import java.math.BigDecimal;

/**
 * Example of a merchant's checkout screen. The Pay button pays through the MobilePay App when it is installed,
 * else it opens the store page of the MobilePay App. The outcome of the payment is shown below the button.
 */
public class CheckoutActivity extends Activity {
    /**
     * Marks results that come back from the payment app, so onActivityResult can ignore the
     * results of any other started activity.
     */
    private static final int PAYMENT_REQUEST = 1;

    /**
     * Package-private so the example's test can click the button and read the status text.
     */
    Button payButton;
    TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init without a country selects the DENMARK package, and both branches of pay use it.
        MobilePay.getInstance().init("APPDK0000000000");

        payButton = new Button(this);
        payButton.setText("Pay 49.95 DKK");
        payButton.setOnClickListener(v -> pay());
        statusView = new TextView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(payButton);
        layout.addView(statusView);
        setContentView(layout);
    }

    private void pay() {
        MobilePay mobilePay = MobilePay.getInstance();
        if (mobilePay.isMobilePayInstalled(this)) {
            Payment payment = new Payment();
            payment.setOrderId("order-1");
            payment.setProductPrice(new BigDecimal("49.95"));
            // createPaymentIntent also records order-1 as the active payment, and handleResult
            // checks the returned order id against it.
            startActivityForResult(mobilePay.createPaymentIntent(payment), PAYMENT_REQUEST);
        } else {
            startActivity(mobilePay.createDownloadMobilePayIntent(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are not payment answers, and passing them on could end
        // the active payment as a cancel or failure.
        if (requestCode != PAYMENT_REQUEST) {
            return;
        }
        MobilePay.getInstance().handleResult(resultCode, data, new ResultCallback() {
            @Override
            public void onSuccess(SuccessResult result) {
                statusView.setText("Paid " + result.getAmountWithdrawnFromCard() + " DKK, transaction " + result.getTransactionId());
            }

            @Override
            public void onFailure(FailureResult result) {
                statusView.setText("Payment failed: " + result.getErrorCode() + " " + result.getErrorMessage());
            }

            @Override
            public void onCancel(String orderId) {
                statusView.setText("Payment cancelled");
            }
        });
    }
}
