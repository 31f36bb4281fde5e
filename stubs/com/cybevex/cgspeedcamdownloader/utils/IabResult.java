package com.cybevex.cgspeedcamdownloader.utils;

/**
 * Stand-in for the in-app billing helper's result (the store's billing service is not here): a
 * response code and a message; 0 is success.
 */
public class IabResult {
    final int response;
    final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
