import app.sms.purchase.PaymentListener;

public class PurchaseCallback implements PaymentListener {

	public void onPaymentResult(boolean result) {
		if (result) {
			GameView.shop.remaining[GameView.shop.currentIndex] = 0;
            GameView.shop.grantReward();
            System.out.println("callback-----支付成功");
        } else {
        	GameView.shop.showPayNotice();
            System.out.println("callback-----未完成支付");
        }
	}
}
