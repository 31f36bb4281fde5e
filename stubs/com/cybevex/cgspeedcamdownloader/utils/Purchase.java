package com.cybevex.cgspeedcamdownloader.utils;

/**
 * Stand-in for the in-app billing helper's purchase (the store's billing service is not here): the
 * product id, the purchase data as the store sent it, and the store's signature over that data.
 */
public class Purchase {
    final String sku;
    final String originalJson;
    final String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
