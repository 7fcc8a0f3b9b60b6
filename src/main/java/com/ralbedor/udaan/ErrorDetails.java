package com.ralbedor.udaan;

/**
 * One HTTP error: the URL that failed and the status code it got. Rows of error_info hold these.
 */
public class ErrorDetails {
    private String url;
    /**
     * Defaults to 0 until set; the setter keeps any int with no range check.
     */
    private int statusCode;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
