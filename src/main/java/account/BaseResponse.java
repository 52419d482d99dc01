/*
 * Holds the status and message shared by the parsed responses, plus factory methods that build
 * ready-made failure responses. Each factory pairs a fixed status in the 601 to 605 range with a
 * user-facing message. Subclasses add payload fields. The parser starts from one of these
 * factories and overwrites status and message once a reply has been read.
 */
package account;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public int status;
    public String message;

    /**
     * Each factory returns a new instance, so callers may change its fields without affecting any
     * other response.
     */
    public static BaseResponse serverUnreachable() {
        BaseResponse response = new BaseResponse();
        response.status = 603;
        response.message = "Server not reachable.";
        return response;
    }

    public static BaseResponse noInternet() {
        BaseResponse response = new BaseResponse();
        response.status = 601;
        response.message = "Not connected to internet.";
        return response;

    }

    public static BaseResponse sslHandshakeFailure() {
        BaseResponse response = new BaseResponse();
        response.status = 604;
        response.message = "SSL Handshake failure";
        return response;
    }

    public static BaseResponse slowInternet() {
        BaseResponse response = new BaseResponse();
        response.status = 602;
        response.message = "Slow Internet.";
        return response;
    }

    public static BaseResponse genericError() {
        BaseResponse response = new BaseResponse();
        response.status = 605;
        response.message = "Something went wrong! Please try again later or contact our Customer Care if the problem persists.";
        return response;
    }

    @Override
    public String toString() {
        return "I2e1BaseResponse (status : " + status + " , message : " + message + ")";
    }

}
