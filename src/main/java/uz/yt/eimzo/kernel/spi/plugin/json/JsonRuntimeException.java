package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Fail answer for an exception thrown while a function ran.
 */
public class JsonRuntimeException extends JsonFailResponse {

    private final String exception;

    public JsonRuntimeException(String exception, String reason) {
        super(reason);
        this.exception = exception;
    }
}
