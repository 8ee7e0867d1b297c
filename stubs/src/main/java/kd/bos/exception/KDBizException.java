// Stand-in for the platform class kd.bos.exception.KDBizException (skeleton; members as the code uses them).
package kd.bos.exception;

public class KDBizException extends kd.bos.exception.KDException {
    public KDBizException() { }
    public KDBizException(String p0) { super(String.valueOf(p0)); }
}
