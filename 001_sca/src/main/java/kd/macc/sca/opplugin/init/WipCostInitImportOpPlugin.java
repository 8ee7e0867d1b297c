/*
 * Import plugin that, before import data is processed, sets showentryentity to a single row and
 * returns true so the import goes on. That row resolves showsubelement by number, taken from the
 * first cad_subelement the query returns, and sets showstdcost to 10.
 */
package kd.macc.sca.opplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 在产品成本初始化引入项
 *
 */
public class WipCostInitImportOpPlugin implements IImportPlugin {

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
                                    List<ImportLogger.ImportLog> importlogs) {
		List<Map<String, Object>> showEntryList = new ArrayList<>();
		Map<String, Object> showEntryEntity = new HashMap<>(16);
		Map<String, Object> billno = new HashMap<>(16);
		billno.put("importprop", "number");
		// If no sub-element exists, showsubelement carries only importprop and no number.
		String number = getSubElementNumber();
		if (!CadEmptyUtils.isEmpty(number)) {
			billno.put("number", number);
		}
		showEntryEntity.put("showsubelement", billno);
		showEntryEntity.put("showstdcost", new BigDecimal(10));
		showEntryList.add(showEntryEntity);
		// put replaces any showentryentity rows already present in the incoming data.
		data.put("showentryentity", showEntryList);
		return true;
	}

	/**
	 * 获取子要素编码
	 */
	private String getSubElementNumber() {
		// With no filter, which record comes back depends on the query's own ordering.
		DynamicObject subelement = QueryServiceHelper.queryOne("cad_subelement", "number", null);
		return subelement != null ? subelement.getString("number") : null;
	}
}
