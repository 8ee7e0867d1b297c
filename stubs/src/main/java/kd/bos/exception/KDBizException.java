// Stand-in for the platform's kd.bos.exception.KDBizException: an unchecked business error carrying a user-facing message.
package kd.bos.exception;

public class KDBizException extends kd.bos.exception.KDException {
    public KDBizException() { }
    public KDBizException(String p0) { super(String.valueOf(p0)); }
}
