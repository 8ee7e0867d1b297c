/*
 * Maps an entity name to the executor class that handles it and passes the operation key along.
 * The invocation chain creates one dispatcher per entity and operation pair and asks it for one
 * executor. Some executors also receive the entity name, so one class can serve both the sca_ and
 * aca_ form of an entity.
 */
package kd.macc.sca.business.invocation;

import kd.macc.sca.business.invocation.executor.AutofinishCalclogExecutor;
import kd.macc.sca.business.invocation.executor.CostBomOperExecutor;
import kd.macc.sca.business.invocation.executor.CostBomSettingOperExecutor;
import kd.macc.sca.business.invocation.executor.CostObjectOperExecutor;
import kd.macc.sca.business.invocation.executor.CostRouterOperExecutor;
import kd.macc.sca.business.invocation.executor.CostRouterSettingOperExecutor;
import kd.macc.sca.business.invocation.executor.FactnedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.MatAllocOperExecutor;
import kd.macc.sca.business.invocation.executor.MatUseCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeAllocExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCcoOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeOperExecutor;
import kd.macc.sca.business.invocation.executor.PlannedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.PurchPriceOperExecutor;
import kd.macc.sca.business.invocation.executor.ResourceUseOperExecutor;
import kd.macc.sca.business.invocation.executor.WorkFeeOperExecutor;

public class InvocationDispatcher {
	private String entityName;

	private String oper;

	public InvocationDispatcher(String entityName, String oper) {
		this.entityName = entityName;
		this.oper = oper;
	}

	/**
	 * Builds a new executor on every call. The switch ignores the operation key, so each executor
	 * decides for itself which keys it acts on. An entity name that matches no case leaves the
	 * result null, and a null entityName makes the String switch throw NullPointerException.
	 */
	public Executor getExecutor() {
		Executor executor = null;
		switch (entityName) {
		case "cad_costobject":
			executor = new CostObjectOperExecutor(oper);
			break;
		case "sca_resourceuse":
			executor = new ResourceUseOperExecutor(oper);
			break;
		case "cad_plannedoutputbill":
			executor = new PlannedOutputOperExecutor(oper);
			break;
		case "cad_factnedoutputbill":
			executor = new FactnedOutputOperExecutor(oper);
			break;
		// Both prefixes route to the same class, which gets the entity name as well as the key.
		case "sca_matusecollect":
		case "aca_matusecollect":
			executor = new MatUseCollectOperExecutor(entityName, oper);
			break;
		case "sca_mfgfeebill":
		case "aca_mfgfeebill":
			executor = new MfgFeeCollectOperExecutor(entityName, oper);
			break;
		case "sca_matalloc":
		case "aca_matalloc":
			executor = new MatAllocOperExecutor(entityName, oper);
			break;
		case "sca_mfgfeealloc":
			executor = new MfgFeeAllocExecutor(oper);
			break;
		case "cad_costbom":
			executor = new CostBomOperExecutor(oper);
			break;
		case "cad_bomsetting":
			executor = new CostBomSettingOperExecutor(oper);
			break;
		case "cad_router":
			executor = new CostRouterOperExecutor(oper);
			break;
		case "cad_routersetting":
			executor = new CostRouterSettingOperExecutor(oper);
			break;
		// From here down, every executor except the one for the cost-object allocation case is
		// also given the entity name.
		case "sca_purchpricediff":
			executor = new PurchPriceOperExecutor(entityName, oper);
			break;
		case "sca_finishcalwizards":
			executor = new AutofinishCalclogExecutor(entityName, oper);
			break;
		case "cad_mfgfeebill":
			executor = new MfgFeeOperExecutor(entityName, oper);
			break;
		case "eca_workhoursfee":
			executor = new WorkFeeOperExecutor(entityName, oper);
			break;
		case "cad_mfgfeeallocco":
			executor = new MfgFeeCcoOperExecutor(entityName, oper);
			break;
		default:
			break;
		}
		return executor;
	}

}
