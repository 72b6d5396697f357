/*
 * A mutable holder whose setters store strings unchecked. A timing that is not a number therefore
 * surfaces only where it is parsed, as with ExampleRun's Long.parseLong of the push expiry.
 */
package com.payu.socketverification.socket;

/**
 * What the caller knows of the payment: its reference id, the push service URL and the timings
 * in seconds, all as strings.
 */
public class SocketPaymentResponse {
    /**
     * The tests use this as the payment's key on the push server, in paths like
     * /payments/pay-1/settle, and the example builds the transaction id from it.
     */
    private String referenceId;
    private String pushServiceUrl;
    /**
     * In SocketHandlerTest an expiry of "10" ends in a finish over HTTPS once ten seconds of clock
     * pass.
     */
    private String sdkUpiPushExpiry;
    private String sdkUpiVerificationInterval;
    private String upiServicePollInterval;

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getPushServiceUrl() {
        return pushServiceUrl;
    }

    public void setPushServiceUrl(String pushServiceUrl) {
        this.pushServiceUrl = pushServiceUrl;
    }

    public String getSdkUpiPushExpiry() {
        return sdkUpiPushExpiry;
    }

    public void setSdkUpiPushExpiry(String sdkUpiPushExpiry) {
        this.sdkUpiPushExpiry = sdkUpiPushExpiry;
    }

    public String getSdkUpiVerificationInterval() {
        return sdkUpiVerificationInterval;
    }

    public void setSdkUpiVerificationInterval(String sdkUpiVerificationInterval) {
        this.sdkUpiVerificationInterval = sdkUpiVerificationInterval;
    }

    public String getUpiServicePollInterval() {
        return upiServicePollInterval;
    }

    public void setUpiServicePollInterval(String upiServicePollInterval) {
        this.upiServicePollInterval = upiServicePollInterval;
    }
}
