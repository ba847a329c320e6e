// Stand-in for Flutterwave Rave's card/mobile-money payment (no payment service here): every payment answers cancelled; only a test's own call to succeedPaymentsForTests lets one go through.
package com.flutterwave.raveandroid;

public class RavePayManager {

    public static final int RESULT_SUCCESS = 111;
    public static final int RESULT_CANCELLED = 333;

    private static boolean paymentsSucceedForTests;

    private final double amount;
    private final String txRef;

    public interface OnPaymentResult {
        void onPaymentResult(int resultCode, String txRef);
    }

    public RavePayManager(double amount, String txRef) {
        this.amount = amount;
        this.txRef = txRef;
    }

    /** For tests only: makes the following payments answer paid. */
    public static void succeedPaymentsForTests(boolean succeed) {
        paymentsSucceedForTests = succeed;
    }

    public void pay(OnPaymentResult listener) {
        listener.onPaymentResult(paymentsSucceedForTests && amount > 0 ? RESULT_SUCCESS : RESULT_CANCELLED, txRef);
    }
}
