/*
 * Callback that receives a verification's success flag and its raw response string.
 */
package com.payu.socketverification.interfaces;

public interface IVerifyResponse {

    void getVerifyResponse(final boolean isTransactionSuccessFul, String payUResponse);
}
