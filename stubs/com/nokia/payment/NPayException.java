/*
 * STAND-IN for the phone's payment service (com.nokia.payment): a failed request to the store.
 */
package com.nokia.payment;

public class NPayException extends Exception {
}
