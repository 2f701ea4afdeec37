/*
 * STAND-IN for the phone's payment service (com.nokia.payment): the store's answer to a purchase.
 * Status 0 or 2 means the purchase completed.
 */
package com.nokia.payment;

public class PurchaseData {

    private final String productId;

    private final int status;

    public PurchaseData(String productId, int status) {
        this.productId = productId;
        this.status = status;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatus() {
        return status;
    }
}
