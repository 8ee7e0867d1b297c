// Stand-in for the platform class kd.bos.log.api.ILogService (skeleton; members as the code uses them).
package kd.bos.log.api;

public interface ILogService {
}
