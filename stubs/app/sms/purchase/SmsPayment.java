/*
 * Stand-in for the SMS payment SDK, which cannot be had. It sends no message and always answers
 * unpaid: every request is answered at once with onPaymentResult(false). Nothing here can be
 * made to answer paid.
 */
package app.sms.purchase;

public final class SmsPayment {

	private SmsPayment() {
	}

	/** Asks for the payment of one product; the listener is told the result. */
	public static void request(int product, PaymentListener listener) {
		listener.onPaymentResult(false);
	}
}
