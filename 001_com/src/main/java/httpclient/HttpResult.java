/*
 * Mutable holder pairing a status code, stored as a short, with the response text, which
 * ModuleRequest passes between threads.
 */
package httpclient;

public class HttpResult {
    private short statusCode;
    private String result;

    public HttpResult(short statusCode, String response) {
        this.statusCode = statusCode;
        this.result = response;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
