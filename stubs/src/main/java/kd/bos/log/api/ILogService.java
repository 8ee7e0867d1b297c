// Stand-in for the platform's kd.bos.log.api.ILogService: the operation-log service (the code calls none of its methods; operation logs go to the stderr log).
package kd.bos.log.api;

public interface ILogService {
}
