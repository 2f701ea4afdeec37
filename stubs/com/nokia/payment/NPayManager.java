/*
 * STAND-IN for the phone's payment service (com.nokia.payment), which no package registry serves.
 * It lets the game's store code run in MicroEmulator: it answers on the caller's thread, gives every
 * product asked for a price, and never takes a payment, so every purchase ends unpaid.
 */
package com.nokia.payment;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class NPayManager {

    /** The price the stand-in quotes for every product, in CURRENCY. */
    private static final String PRICE = "1000";

    private static final String CURRENCY = "INR";

    /** The status of a purchase that was not paid: neither 0 nor 2, which mean complete. */
    private static final int NOT_PAID = 1;

    protected NPayListener listener;

    public NPayManager(MIDlet midlet) {
    }

    public void setNPayListener(NPayListener listener) {
        this.listener = listener;
    }

    public boolean isNPayAvailable() {
        return true;
    }

    /** Nothing to set up: the stand-in is always available. */
    public void launchNPaySetup() throws ConnectionNotFoundException {
    }

    public void getProductData(String[] productIds) throws NPayException {
        ProductData[] data = new ProductData[productIds.length];
        for (int i = 0; i < productIds.length; i++) {
            data[i] = new ProductData(PRICE, CURRENCY);
        }
        listener.productDataReceived(data);
    }

    public void purchaseProduct(String productId) throws NPayException {
        listener.purchaseCompleted(new PurchaseData(productId, NOT_PAID));
    }
}
