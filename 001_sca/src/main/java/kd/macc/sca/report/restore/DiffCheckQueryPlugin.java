/*
 * Builds the arguments for a difference-check report query from the report filter, then passes
 * them to DiffCheckQueryHelper and returns its DataSet as is. getFilterItemValue first turns each
 * basedata filter value into a primary key, and the result is then cast to Long or List<Long>. The
 * comma-separated difftypes string is split into an array, and empty pieces are dropped.
 */
package kd.macc.sca.report.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.report.DiffCheckQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckReportArgs;

public class DiffCheckQueryPlugin extends AbstractReportListDataPlugin {

	public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {

		DiffCheckReportArgs args = new DiffCheckReportArgs();
		// A missing filter item, or one without a value, comes back as null, so the argument field
		// stays null rather than failing the cast.
		args.setOrgId((Long) getFilterItemValue(reportQueryParam.getFilter(), "forg"));
		args.setCostaccountId((Long) getFilterItemValue(reportQueryParam.getFilter(), "costacc"));
		args.setPeriod((Long) getFilterItemValue(reportQueryParam.getFilter(), "headperiod"));
		// Multi-select fields arrive as a DynamicObjectCollection, so the helper returns a List of
		// primary keys here.
		args.setCostcenters(
				(List<Long>) getFilterItemValue(reportQueryParam.getFilter(), "costcenter"));
		args.setProducts((List<Long>) getFilterItemValue(reportQueryParam.getFilter(), "product"));
		args.setShowdiffdetail(reportQueryParam.getFilter().getBoolean("showdiffdetail"));
		args.setShowdiffonly(reportQueryParam.getFilter().getBoolean("showdiffonly"));
		String difftypeStr = reportQueryParam.getFilter().getString("difftypes");
		// A null or empty string still sends a one-element array holding an empty string, not an
		// empty array.
		if (StringUtils.isEmpty(difftypeStr)) {
			args.setDiffTypes(new String[] { "" });
		} else {
			String[] diffs = difftypeStr.split(",");
			List<String> difftypeList = new ArrayList<>();
			for (String diff : diffs) {
				// Drops empty pieces, so "a,,b" becomes [a, b]; String.split already discards
				// trailing empty pieces.
				if (!"".equals(diff)) {
					difftypeList.add(diff);
				}
			}
			args.setDiffTypes(difftypeList.toArray(new String[0]));
		}

		return DiffCheckQueryHelper.queryDiff(args);

	}

	/**
	 * Returns the primary key for a single basedata value and a List of primary keys for a
	 * collection. Any other value is returned raw, and null is returned when the item or its value
	 * is absent.
	 */
	public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
		FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
		if (filterItem != null && filterItem.getValue() != null) {
			Object value = filterItem.getValue();
			if (value instanceof DynamicObject) {
				return ((DynamicObject) value).getPkValue();
			} else if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection values = (DynamicObjectCollection) value;
				return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			} else {
				return value;
			}
		}
		return null;
	}
}
