/*
 * Reports a payment result to the battle screen: success clears the current remaining entry and
 * grants the reward, failure shows the payment notice.
 */
import app.sms.purchase.PaymentListener;

public class PurchaseCallback implements PaymentListener {

	public void onPaymentResult(boolean result) {
		if (result) {
			GameView.battleScreen.remaining[GameView.battleScreen.currentIndex] = 0;
            GameView.battleScreen.grantReward();
            System.out.println("callback-----支付成功");
        } else {
        	GameView.battleScreen.showPayNotice();
            System.out.println("callback-----未完成支付");
        }
	}
}
