import com.nokia.payment.NPayException;

/**
 * Background thread that asks the payment manager to buy one product. The store answers through
 * TwoZeroFourEightSaga.purchaseCompleted. The MIDlet argument is ignored.
 */
final class PurchaseWorker
extends Thread
{
	private final String productId;

	PurchaseWorker(TwoZeroFourEightSaga saga, String product)
	{
		productId = product;
	}

	public void run()
	{
		try
		{
			TwoZeroFourEightSaga.payManager.purchaseProduct(productId);
		}
		catch (NPayException exception)
		{
			exception.printStackTrace();
		}
	}
}
