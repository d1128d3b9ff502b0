package uz.yt.eimzo.kernel.spi.plugin.exception;

/**
 * Thrown by a plugin when a function can't be called, e.g. its arguments are invalid.
 */
public class FunctionException extends Exception {
}
