/*
 * Pairs a delivery id with a status whose getStatusCode returns 1 for SENT or 2 for DISPLAYED.
 * status must be non-null, since getStatusCode dereferences it.
 */
package com.i2e1.taltenia.model;

public class Delivery {

    private String id;
    private DeliveryStatus status;

    public enum DeliveryStatus {
        SENT(1), DISPLAYED(2);
        private int code;

        private DeliveryStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public Delivery(String id,DeliveryStatus status,long timestamp) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public int getStatusCode() {
        return status.code;
    }

}
