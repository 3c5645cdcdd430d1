package mx.raldevex.freshdata.model;

/**
 * Body of every server answer: {success, code, message, data}.
 */
public class DefaultResponse<T> {
    /**
     * There are no setters: these fields are filled only when the JSON body is read into this
     * class.
     */
    private boolean success;
    private int code;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
