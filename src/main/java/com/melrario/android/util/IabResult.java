package com.melrario.android.util;

/** The outcome of a billing call: the billing service's response code (or a negative one of IabHelper's) and a message. */
public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response_, String message_) {
        response = response_;
        message = message_ + " (response: " + response_ + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
