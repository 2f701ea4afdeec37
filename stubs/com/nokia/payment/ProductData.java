/*
 * STAND-IN for the phone's payment service (com.nokia.payment): one product's store data.
 */
package com.nokia.payment;

public class ProductData {

    private final String price;

    private final String currency;

    ProductData(String price, String currency) {
        this.price = price;
        this.currency = currency;
    }

    public boolean isValid() {
        return price != null;
    }

    public String getLocalizedPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
