package kr.soltadex.common.exception;

/**
 * A request that can't go on: thrown with the message for the caller and, where given, a code.
 */
public class CommonException extends RuntimeException {
    private final String code;

    public CommonException(String msg) {
        this("-1", msg);
    }

    public CommonException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
