// Stand-in for the platform class kd.bos.exception.KDException (skeleton; members as the code uses them).
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException() { }
    public KDException(String message) { super(message); }
    public KDException(String message, Throwable cause) { super(message, cause); }
}
