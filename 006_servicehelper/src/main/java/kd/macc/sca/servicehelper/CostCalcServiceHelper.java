/*
 * Runs cost-calculation operations through a service located by ServiceFactory. Each of the four
 * calc methods serializes its CostCalcArgs to JSON, resolves CostCalcService and passes the JSON
 * string to the operation of the same name. A non-blank reply is parsed back into a
 * CostCalcResult. The helper keeps no state, and each call looks the service up again.
 */
package kd.macc.sca.servicehelper;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.CostCalcService;

public class CostCalcServiceHelper {

	/**
	 * The service is resolved by the simple name "CostCalcService", so it depends on the entry
	 * registered in ServiceFactory's static map.
	 */
	public static CostCalcResult finishCalc(CostCalcArgs costCalcArgs) {
		String args = SerializationUtils.toJsonString(costCalcArgs);
		CostCalcService service = ServiceFactory.getService(CostCalcService.class);
		String result = service.finishCalc(args);
		// A blank reply comes back as null rather than as an empty result, so callers must check
		// for null before using it; the three methods below behave the same way.
		if (StringUtils.isBlank(result)) {
			return null;
		} else {
			return (CostCalcResult) SerializationUtils.fromJsonString(result, CostCalcResult.class);
		}
	}

	public static CostCalcResult finishCalcCheck(CostCalcArgs costCalcArgs) {
		String args = SerializationUtils.toJsonString(costCalcArgs);
		CostCalcService service = ServiceFactory.getService(CostCalcService.class);
		String result = service.finishCalcCheck(args);
		if (StringUtils.isBlank(result)) {
			return null;
		} else {
			return (CostCalcResult) SerializationUtils.fromJsonString(result, CostCalcResult.class);
		}
	}

	public static CostCalcResult periodEndCalc(CostCalcArgs costCalcArgs) {
		String args = SerializationUtils.toJsonString(costCalcArgs);
		CostCalcService service = ServiceFactory.getService(CostCalcService.class);
		String result = service.periodEndCalc(args);
		if (StringUtils.isBlank(result)) {
			return null;
		} else {
			return (CostCalcResult) SerializationUtils.fromJsonString(result, CostCalcResult.class);
		}
	}

	public static CostCalcResult periodEndCalcCheck(CostCalcArgs costCalcArgs) {
		String args = SerializationUtils.toJsonString(costCalcArgs);
		CostCalcService service = ServiceFactory.getService(CostCalcService.class);
		String result = service.periodEndCalcCheck(args);
		if (StringUtils.isBlank(result)) {
			return null;
		} else {
			return (CostCalcResult) SerializationUtils.fromJsonString(result, CostCalcResult.class);
		}
	}

	/**
	 * Unlike the calc methods, this passes its arguments unserialized and returns the service's
	 * reply string unchanged, with no parsing and no blank check.
	 */
	public static String autoFinishCalc(Long orgId, List<Long> accountIds, String operType) {
		CostCalcService service = ServiceFactory.getService(CostCalcService.class);
		return service.autoFinishCalc(orgId, accountIds, operType);
	}
}
