// Stand-in for the platform class kd.bos.entity.plugin.args.ReturnOperationArgs (skeleton; members as the code uses them).
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs extends java.util.EventObject {
    public ReturnOperationArgs(Object source) { super(source); }
}
