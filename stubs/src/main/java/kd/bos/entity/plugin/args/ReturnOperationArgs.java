// Stand-in for the platform class kd.bos.entity.plugin.args.ReturnOperationArgs: the end of an operation, before its result returns.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs extends java.util.EventObject {
    public ReturnOperationArgs(Object source) { super(source); }
}
