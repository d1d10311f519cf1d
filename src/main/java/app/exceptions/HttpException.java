package app.exceptions;

import java.io.IOException;

/**
 * Exception for indicating an unsuccessful response.
 */
public class HttpException extends IOException {
    /**
     * post passes the response's string form as the message.
     */
    public HttpException(String message) {
        super(message);
    }
}
