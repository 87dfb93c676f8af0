/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): a refused request and its HTTP status. */
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    private final int httpStatusCode;

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
