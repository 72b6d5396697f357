/*
 * A mutable holder with no checks: each field starts null and each setter stores its argument as
 * given, leaving any validation to the code that sends the request.
 */
package com.payu.socketverification.bean;

/**
 * One HTTP request for PayUNetworkAsyncTask: where it goes, how, and its body.
 */
public class PayUNetworkAsyncTaskData {
    private String url;
    /**
     * A free string; nothing here limits it to a known HTTP verb.
     */
    private String httpMethod;
    private String postData;
    private String contentType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
