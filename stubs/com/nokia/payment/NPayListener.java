/*
 * STAND-IN for the phone's payment service (com.nokia.payment): the listener the store answers.
 */
package com.nokia.payment;

public interface NPayListener {

    void productDataReceived(ProductData[] data);

    void purchaseCompleted(PurchaseData data);
}
