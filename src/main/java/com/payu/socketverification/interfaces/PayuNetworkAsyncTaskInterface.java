/*
 * Receives a network task's result text together with its webservice type tag.
 */
package com.payu.socketverification.interfaces;

public interface PayuNetworkAsyncTaskInterface {

    void onPayuNetworkAsyncTaskResponse(String result, String webserviceType);
}
