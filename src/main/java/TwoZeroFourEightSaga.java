/*
 * MIDlet entry point that links itself to the MainCanvas singleton, starts the canvas on its own
 * thread and shows it, then prepares in-app purchasing through NPayManager. The startup work runs
 * only on the first startApp, since display stays set afterwards. When the payment service is
 * available it requests product data for MainCanvas.codes and starts a RecordLoader; otherwise it
 * launches the payment setup. Listener callbacks fill prices for display and pass completed
 * purchases to MainCanvas.checkLicense.
 */
import com.nokia.payment.NPayException;
import com.nokia.payment.NPayListener;
import com.nokia.payment.NPayManager;
import com.nokia.payment.ProductData;
import com.nokia.payment.PurchaseData;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TwoZeroFourEightSaga extends MIDlet implements NPayListener{    
    private ProductSku productSku = null;
    public static String[] prices = null;
    public static NPayManager payManager;
    
    private Display display;
    private static MainCanvas canvas;
    private static TwoZeroFourEightSaga instance;
    
    public TwoZeroFourEightSaga() {
        
        try {
            // instance serves the static exit(); an exception here is swallowed, which can leave
            // canvas null.
            instance = this;
            canvas = MainCanvas.getInstance();
            canvas.game = this;
        } catch (Exception ex) 
        {
        }
    }
    
    public void startApp() 
    {
        try {
            if (display != null) {
                return; // resumed after pauseApp(): the game loop and the store's setup already run
            }
            display = Display.getDisplay(this);
            (new Thread(canvas)).start();
            display.setCurrent(canvas);
            
            // In-app purchase start
            prices = new String[1];
            // prices already has its one slot before the listener is registered, so
            // productDataReceived can write into it.
            payManager = new NPayManager(this);
            payManager.setNPayListener(this);
            if(!payManager.isNPayAvailable())
            {
                try {
                    payManager.launchNPaySetup();
                } catch (IllegalStateException e) {e.printStackTrace();} 
                catch (ConnectionNotFoundException e){e.printStackTrace();} 
            }
            else
            {
                try {
                    payManager.getProductData(MainCanvas.codes);
                    
                    productSku = new ProductSku("IAP_2048");
                    RecordLoader recordLoader = new RecordLoader(productSku, new EmptyTask(this));
                    recordLoader.start();
                    
                } catch (NPayException e) {e.printStackTrace();}
                
            }
        } catch (Exception e) {}
    }

    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional ) {
        System.gc();
        // Removes the canvas from the screen before the MIDlet is destroyed.
        Display.getDisplay(instance).setCurrent(null);
    }

    public static void exit()
    {    
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            
        } catch (Exception e) {e.printStackTrace();}
    }
    
    public final void purchase( String productId )
    {
        // Delegates to a PurchaseWorker and returns after calling its start().
        PurchaseWorker purchaseWorker = new PurchaseWorker(this, productId);
        purchaseWorker.start();
    }
    
    public void productDataReceived(ProductData[] data) 
    {
        if (data == null)
        {
            return;
        }

        int length = data.length;
        
        for (int i=0; i<length; i++)
        {
            if (data[i].isValid())
            {
                // Example: a localized price "1000" becomes "1.000", followed by a space and the
                // currency code.
                prices[i] = GameUtil.formatThousands(data[i].getLocalizedPrice()) + " " + data[i].getCurrency();
            }
        }
    }

    public void purchaseCompleted(PurchaseData data)
    {
        try
        {
            // Only statuses 0 and 2 lead to a license check for the returned product id; other
            // statuses and any exception change nothing here.
            if(data.getStatus() == 0 ||
                    data.getStatus() == 2)
            {
                MainCanvas.getInstance().checkLicense(data.getProductId());
            }
            
        } catch(Exception e){e.printStackTrace();}
        
    }
}
