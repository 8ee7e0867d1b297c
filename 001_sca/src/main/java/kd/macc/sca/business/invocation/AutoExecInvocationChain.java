/*
 * Builds an ordered list of executors from the scheme's entity and operation-key pairs when
 * constructed. exec then runs them in that order against the same scheme and stops at the first
 * one that returns false.
 */
package kd.macc.sca.business.invocation;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.common.dto.AutoExecSchemeDTO;

public class AutoExecInvocationChain {

	private AutoExecSchemeDTO autoExecSchemeDTO;

	private List<Executor> executeChain = new ArrayList<>(16);

	public AutoExecInvocationChain(AutoExecSchemeDTO autoExecSchemeDTO) {
		this.autoExecSchemeDTO = autoExecSchemeDTO;
		initChain(autoExecSchemeDTO);
	}

	public void exec() {
		for (Executor executor : executeChain) {
			boolean isSuccess = executor.execute(autoExecSchemeDTO);
			if (!isSuccess) {
				break;
			}
		}
	}

	/**
	 * In each pair, index 0 is the entity name and index 1 is the operation key.
	 */
	private void initChain(AutoExecSchemeDTO autoExecSchemeDTO) {
		List<String[]> entityAndOperKeyList = autoExecSchemeDTO.getEntityAndOperKeyList();
		Executor executor;
		for (String[] entityAndOperKey : entityAndOperKeyList) {
			InvocationDispatcher dispatcher = new InvocationDispatcher(entityAndOperKey[0], entityAndOperKey[1]);
			executor = dispatcher.getExecutor();
			executeChain.add(executor);
		}
	}

}
