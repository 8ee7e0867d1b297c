/*
 * Defines the contract for each step of the invocation chain. execute runs one operation for a
 * scheme, and its boolean tells the chain whether to go on. The constants are localized messages
 * that executors write into the scheme log.
 */
package kd.macc.sca.business.invocation;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;

public interface Executor {
	public static final String FAIL = ResManager.loadKDString("自动执行方案未设置适用组织，方案执行失败。", "Executor_0",
			"macc-sca-form", new Object[0]);
	public static final String SUCCESS = ResManager.loadKDString("执行成功。", "Executor_1", "macc-sca-form",
			new Object[0]);
	/**
	 * The %s placeholder takes a count through String.format.
	 */
	public static final String SUCCESSIMPORTER = ResManager.loadKDString("成功引入%s条数据。", "Executor_2",
			"macc-sca-form", new Object[0]);
	public static final String SUCCESSALLOC = ResManager.loadKDString("成功分配%s条数据。", "Executor_3",
			"macc-sca-form", new Object[0]);
	public static final String NO_PERM = ResManager.loadKDString("没有操作权限。", "Executor_4", "macc-sca-form",
			new Object[0]);

	public abstract boolean execute(AutoExecSchemeDTO autoExecSchemeDTO);

}
