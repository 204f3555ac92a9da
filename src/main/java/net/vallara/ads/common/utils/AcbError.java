package net.vallara.ads.common.utils;

import java.util.Map;

/**
 * An error with a numeric code, a message and optional details (user info).
 */
public class AcbError {

    private final int code;
    private final String message;
    private final Map<String, Object> userInfo;

    public AcbError(int code, String message) {
        this(code, message, null);
    }

    public AcbError(int code, String message, Map<String, Object> userInfo) {
        this.code = code;
        this.message = message;
        this.userInfo = userInfo;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null when the error carries no details.
     */
    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "AcbError{code=" + code + ", message=" + message + (userInfo == null ? "" : ", userInfo=" + userInfo) + "}";
    }
}
