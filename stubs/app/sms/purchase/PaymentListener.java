/*
 * Stand-in for the SMS payment SDK, which cannot be had. Only the callback the game implements
 * (PurchaseCallback) is declared here; the stand-in never reports a payment as made.
 */
package app.sms.purchase;

public interface PaymentListener {

	/** true: the payment went through; false: it did not. */
	void onPaymentResult(boolean result);
}
