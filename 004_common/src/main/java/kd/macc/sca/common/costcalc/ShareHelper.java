/*
 * Scans a map of calculation result object infos and reports whether any value has product type
 * "A".
 */
package kd.macc.sca.common.costcalc;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 公共帮助类<br/>
 */
public class ShareHelper {

	private static final Log logger = LogFactory.getLog(ShareHelper.class);

	public static boolean existsJoinFin(Map<Long, CalcResultObjectInfo> objectInfoMap) {
		for (Map.Entry<Long, CalcResultObjectInfo> objectEntry : objectInfoMap.entrySet()) {
			CalcResultObjectInfo joinSide = objectEntry.getValue();
			String productType = joinSide.getProductType();
			if ("A".equals(productType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies exactly the same test as existsJoinFin. Both stop at the first match and return
	 * false for an empty map.
	 */
	public static boolean existsJoinPro(Map<Long, CalcResultObjectInfo> objectInfoMap) {
		for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
			CalcResultObjectInfo value = objectInfoEntry.getValue();
			if ("A".equals(value.getProductType())) {
				return true;
			}
		}
		return false;
	}

}
