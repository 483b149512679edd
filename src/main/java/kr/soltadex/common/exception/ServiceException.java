package kr.soltadex.common.exception;

/**
 * A business rule that refuses the request; getMsg() is the message shown to the user.
 */
public class ServiceException extends RuntimeException {
    public ServiceException(String msg) {
        super(msg);
    }

    public String getMsg() {
        return getMessage();
    }
}
