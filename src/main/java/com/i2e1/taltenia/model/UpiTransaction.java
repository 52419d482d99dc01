package com.i2e1.taltenia.model;

/**
 * The request side (app, payee address, transaction reference) is filled before the UPI app is
 * opened; the answer side (status, transaction id, approval number, response code) from its
 * result.
 */
public class UpiTransaction {
    public String appName;
    public String packageName;
    public String payeeAddress;
    public String transactionRef;
    public String transactionId;
    public String status;
    public String approvalRefNo;
    public String responseCode;
}
