/*
 * Callbacks that report socket creation, final results, coded errors and cancellation for a
 * payment tracked over a socket.
 */
package com.payu.socketverification.interfaces;

public interface PayUSocketEventListener {

    void getSocketResult(String successResponse, String failureResponse, String errorMsg, boolean isSuccessful);

    void errorReceived(int errorCode,String errorMsg);

    void transactionCancelled();

    void onSocketCreated();
}
