/*
 * Shared constants for socket-based UPI payment verification: form and JSON content types, the
 * POST method name, a verification timeout, a socket error code and messages, event names,
 * endpoint paths, a query fragment, JSON keys, status strings and flag names.
 */
package com.payu.socketverification.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface PayUNetworkConstant {
    String HTTP_URLENCODED = "application/x-www-form-urlencoded";

    public static final String DEVICE_ANALYTICS = "DeviceAnalytics";
    /**
     * In milliseconds: 2 * 60 * 1000 = 120000.
     */
    int VERIFY_HTTP_TIMEOUT = 2 * 60 * 1000; // 2 mins
    int SOCKET_NULL = 1004;
    String SOCKET_NOT_CREATED_MESSAGE = "Socket is not created ";
    String SOCKET_NULL_MESSAGE = "Socket is null, please create socket before calling startSocketEvents()";

    @Deprecated
    String PAYMENT_DEFAULT_PARAMS = "payment_default_params";

    //Events related constants.
    String UPI_VERFICATION_EVENT = "upi-verification";
    String UPI_UPDATE_EVENT = "upi-update";
    String UPI_VERIFICATION_RESPONSE_EVENT = "upi-verification-response";

    String VERIFY = "VERIFY";

    String SOCKET_FINISH = "/upi/finish";
    String METHOD_TYPE_POST = "POST";
    String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    String PAYU_ID_KEY = "payuId";
    String RESULT_KEY = "result";
    String FINISH = "FINISH";
    /**
     * Ends in '=', so a payuId value is appended directly after it.
     */
    String UPI_RESPONSE_PARAM = "/upi-response?payuId=";
    /**
     * Status values are held in lowercase, in a modifiable ArrayList built from the three
     * literals.
     */
    List<String> PENDING_STATUS_LIST = new ArrayList<>(Arrays.asList("pending", "rnf", "no data found"));
    String SOCKET_VERIFY = "/upi/verify";
    String UPI_SOCKET = "upi_socket";
    String FINISH_USING_HTTP = "finish_using_http";
    String SOCKET_CONNECTED = "socket_connected";
    String SOCKET_DISCONNECTED = "socket_disconnected";
    String FORCE = "force";
}
