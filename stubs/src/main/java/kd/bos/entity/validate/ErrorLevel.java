// Stand-in for the platform class kd.bos.entity.validate.ErrorLevel: the members the code uses.
package kd.bos.entity.validate;

public class ErrorLevel {
    public static final kd.bos.entity.validate.ErrorLevel Error = new kd.bos.entity.validate.ErrorLevel("Error");
    private final String name;
    protected ErrorLevel(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
