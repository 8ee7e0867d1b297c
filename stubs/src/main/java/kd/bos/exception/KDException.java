// Stand-in for the platform's kd.bos.exception.KDException: the unchecked base of the platform's errors.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException() { }
    public KDException(String message) { super(message); }
    public KDException(String message, Throwable cause) { super(message, cause); }
}
