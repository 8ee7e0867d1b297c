/*
 * Builds the rows of a report on unabsorbed cost differences. query reads the filter into an
 * UnAbsorbRptParam and then runs three ORM queries with matching column lists. Two read difference
 * bills of types 4 and 3, and one reads a total manufacturing fee entity. It unions and groups
 * their results by keys chosen from the show type and period-merge flag, then derives absorbed
 * amounts. count walks the sorted result and interleaves detail rows with subtotal rows, laid out
 * as arrays in getRowMeta order. Those arrays become a DataSet again, with output column names and
 * the report currency id attached.
 */
package kd.macc.sca.report.difftransfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.constants.UnAbsorbRptParam;

/**
 * Its query override is the entry point, and every other method here is reached from it. The
 * protected methods (count, getObjectRow, getListFieldIndex, getRowMeta, getRowMetaField) can be
 * overridden to change layout or totals.
 */
public class UnAbsorbDiffRptQueryPlugin extends AbstractReportListDataPlugin {
	/**
	 * Records the filters built for each of the three source queries and the production orgs
	 * resolved per org.
	 */
	private static final Log logger = LogFactory.getLog(UnAbsorbDiffRptQueryPlugin.class);

	/**
	 * 创建查询算子Key
	 * 规则：类名 + 方法名
	 */
	protected String getAlgoKey(String methodName) {
		// getClass() gives the runtime class, so a subclass produces keys under its own name, e.g.
		// "kd.macc.sca.report.difftransfer.UnAbsorbDiffRptQueryPlugin.queryTotalData" for this
		// class.
		return this.getClass().getName() + "." + methodName;
	}

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		// Filter values are read once. showType and periodMerge from this object steer the
		// queries, the sort, count and getObjectRow, so all of them see the same choices.
		UnAbsorbRptParam rptParam = getRptParam(reportQueryParam);
		// entityId is used only by the production-org lookup in getFilters, which runs when no
		// production org is selected.
		String entityId = reportQueryParam.getFilter().getString("entityId");
		// The rows come back grouped, summed and sorted. count depends on that order, because it
		// groups rows by insertion into LinkedHashMaps.
		DataSet unAbsorbData = queryUnAbsorbAmountData(rptParam, entityId);
		// The iterator is consumed once here.
		List<Object[]> dataList = this.count(unAbsorbData.iterator(), rptParam);
		// The arrays are wrapped with the same 17-column RowMeta that count used to place values,
		// so every array index must follow getRowMeta's field order.
		DataSet createDataSet = Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), getRowMeta());
		// Text columns are renamed to key column names. periodnum carries periodname (the period
		// name, or the subtotal label on period subtotal rows), and costcenternum carries
		// costcenternumber. id and periodname are not selected.
		String selectSql = "periodname AS periodnum,costcenternumber AS costcenternum,costcentername,entrycostobject,manuorgname,entrymaterial,entrymaterialnum,elementnum,subelementnum,totalproduce,absorbupdate,unabsorbamount,absorbamount,unabsorbupdate";
		// Adds the report currency's id as a constant expression column named hcurrency, so every
		// row, subtotals included, carries the same value.
		selectSql += ("," + rptParam.getCurrency().getString("id") + " hcurrency");
		return createDataSet.select(selectSql);
	}

	/**
	 * Groups rows first by period id, then by cost center id (show types A and B) or material
	 * master id (C), keeping arrival order. For example, rows P1/X, P1/X, P1/Y, P2/X give {P1: {X:
	 * 2 rows, Y: 1 row}, P2: {X: 1 row}}.
	 */
	private Map<Long, Map<Long, List<Row>>> getUnMerPeriodData(Iterator<Row> rows, UnAbsorbRptParam rptParam) {
		Map<Long, Map<Long, List<Row>>> map = new LinkedHashMap<>();
		// An empty map makes count's unmerged branch emit no rows at all.
		if (!rows.hasNext()) {
			return map;
		}
		while (rows.hasNext()) {
			Row row = rows.next();

			Map<Long, List<Row>> costCenterMap = map.computeIfAbsent(row.getLong("periodnum"),
					k -> new LinkedHashMap<>());
			// Show type C has no cost center columns in the grouped data (see getGroupString), so
			// material is its only usable group key.
			if ("C".equals(rptParam.getShowType())) {
				costCenterMap.computeIfAbsent(row.getLong("entrymaterial"), k -> new ArrayList<>()).add(row);
			} else {
				costCenterMap.computeIfAbsent(row.getLong("costcenternum"), k -> new ArrayList<>()).add(row);
			}
		}
		return map;
	}

	/**
	 * Same grouping as getUnMerPeriodData without the period level. It is used when periods are
	 * merged and the grouped data has no period columns.
	 */
	private Map<Long, List<Row>> getMerPeriodData(Iterator<Row> rows, UnAbsorbRptParam rptParam) {
		Map<Long, List<Row>> map = new LinkedHashMap<>();
		// Even with no rows, count's merged branch still appends its subtotal row with all five
		// sums at zero.
		if (!rows.hasNext()) {
			return map;
		}
		while (rows.hasNext()) {
			Row row = rows.next();
			if ("C".equals(rptParam.getShowType())) {
				map.computeIfAbsent(row.getLong("entrymaterial"), k -> new ArrayList<>()).add(row);
			} else {
				map.computeIfAbsent(row.getLong("costcenternum"), k -> new ArrayList<>()).add(row);
			}
		}
		return map;
	}

	/**
	 * Turns the sorted rows into the final row list. With periods merged, all detail rows come
	 * first, followed by one subtotal row. Otherwise each period gives each group's detail rows,
	 * then that group's subtotal, and a period subtotal after its last group. Missing amounts
	 * count as zero in every sum, but detail rows keep their nulls.
	 */
	protected List<Object[]> count(Iterator<Row> rows, UnAbsorbRptParam rptParam) {
		List<Object[]> dataList = new ArrayList<>();
		// 根据合并期间的勾选情况来处理不同的小计，期间不合并则需要分期间合计，期间合并则只需要最后合计即可
		if (rptParam.getPeriodMerge()) {
			Map<Long, List<Row>> merPeriodData = getMerPeriodData(rows, rptParam);
			// Every cell of this row stays null except the label and the five sums. The label goes
			// in the column that names the group: entrymaterialnum for C, costcenternumber
			// otherwise.
			Object[] countRowData = new Object[getRowMeta().getFields().length];
			if ("C".equals(rptParam.getShowType())) {
				countRowData[this.getListFieldIndex("entrymaterialnum")] = ResManager
						.loadKDString("小计", "UnAbsorbDiffRptQueryPlugin_0", "macc-sca-form");
			} else {
				countRowData[this.getListFieldIndex("costcenternumber")] = ResManager
						.loadKDString("小计", "UnAbsorbDiffRptQueryPlugin_0", "macc-sca-form");
			}
			// Running totals across every group. With periods merged, no per-group subtotal is
			// written, only this one row.
			BigDecimal sumTotalProduce = BigDecimal.ZERO;
			BigDecimal sumAbsorbAmount = BigDecimal.ZERO;
			BigDecimal sumAbsorbUpdate = BigDecimal.ZERO;
			BigDecimal sumUnabsorbAmount = BigDecimal.ZERO;
			BigDecimal sumUnabsorbUpdate = BigDecimal.ZERO;
			// Groups are visited in insertion order, which follows the query's orderBy, so detail
			// rows stay sorted.
			for (Map.Entry<Long, List<Row>> entry : merPeriodData.entrySet()) {
				List<Row> value = entry.getValue();
				long lastRowCostObject = -1;
				// 值小计
				for (int i = 0; i < value.size(); i++) {
					Row row = value.get(i);
					// Null is treated as zero for each measure, e.g. totalproduce values 100 and
					// null give a sum of 100.
					sumTotalProduce = sumTotalProduce.add(
							row.getBigDecimal("totalproduce") == null ? BigDecimal.ZERO : row.getBigDecimal("totalproduce"));
					sumAbsorbAmount = sumAbsorbAmount.add(
							row.getBigDecimal("absorbamount") == null ? BigDecimal.ZERO : row.getBigDecimal("absorbamount"));
					sumAbsorbUpdate = sumAbsorbUpdate.add(
							row.getBigDecimal("absorbupdate") == null ? BigDecimal.ZERO : row.getBigDecimal("absorbupdate"));
					sumUnabsorbAmount = sumUnabsorbAmount.add(
							row.getBigDecimal("unabsorbamount") == null ? BigDecimal.ZERO : row.getBigDecimal("unabsorbamount"));
					sumUnabsorbUpdate = sumUnabsorbUpdate.add(
							row.getBigDecimal("unabsorbupdate") == null ? BigDecimal.ZERO : row.getBigDecimal("unabsorbupdate"));
					dataList.add(getObjectRow(row, 1, i, lastRowCostObject, rptParam));
					if ("A".equals(rptParam.getShowType())) {
						lastRowCostObject = row.get("entrycostobject") == null ? 0L
								: Long.parseLong(row.get("entrycostobject").toString());
					} else {
						lastRowCostObject = row.get("entrymaterial") == null ? 0L
								: Long.parseLong(row.get("entrymaterial").toString());
					}
				}
			}
			countRowData[this.getListFieldIndex("totalproduce")] = sumTotalProduce;
			countRowData[this.getListFieldIndex("absorbamount")] = sumAbsorbAmount;
			countRowData[this.getListFieldIndex("absorbupdate")] = sumAbsorbUpdate;
			countRowData[this.getListFieldIndex("unabsorbamount")] = sumUnabsorbAmount;
			countRowData[this.getListFieldIndex("unabsorbupdate")] = sumUnabsorbUpdate;
			// Appended after all detail rows, so it is always the last row when periods are
			// merged.
			dataList.add(countRowData);

		} else {
			Map<Long, Map<Long, List<Row>>> map = getUnMerPeriodData(rows, rptParam);
			for (Map.Entry<Long, Map<Long, List<Row>>> entrySet : map.entrySet()) {
				int index = 0;
				Map<Long, List<Row>> costCenterMap = entrySet.getValue();
				// Period subtotal row, labelled in periodname. After the final select in query,
				// that label appears under periodnum.
				Object[] firtCountRowData = new Object[getRowMeta().getFields().length];
				firtCountRowData[this.getListFieldIndex("periodname")] = ResManager
						.loadKDString("小计", "UnAbsorbDiffRptQueryPlugin_0", "macc-sca-form");
				BigDecimal sumFirtTotalProduce = BigDecimal.ZERO;
				BigDecimal sumFirtAbsorbAmount = BigDecimal.ZERO;
				BigDecimal sumFirtAbsorbUpdate = BigDecimal.ZERO;
				BigDecimal sumFirtUnabsorbAmount = BigDecimal.ZERO;
				BigDecimal sumFirtUnabsorbUpdate = BigDecimal.ZERO;
				// Each group's sums are built in a first pass and its details written in a second.
				// This lets the subtotal row follow the details while its sums are also added into
				// the period total.
				for (Map.Entry<Long, List<Row>> entry : costCenterMap.entrySet()) {
					List<Row> items = entry.getValue();
					// Labelled in the same column the group key comes from in getUnMerPeriodData:
					// entrymaterialnum for C, costcenternumber otherwise.
					Object[] secdCountRowData = new Object[getRowMeta().getFields().length];
					if ("C".equals(rptParam.getShowType())) {
						secdCountRowData[this.getListFieldIndex("entrymaterialnum")] = ResManager
								.loadKDString("小计", "UnAbsorbDiffRptQueryPlugin_0", "macc-sca-form");
					} else {
						secdCountRowData[this.getListFieldIndex("costcenternumber")] = ResManager
								.loadKDString("小计", "UnAbsorbDiffRptQueryPlugin_0", "macc-sca-form");
					}
					BigDecimal sumSecdTotalProduce = BigDecimal.ZERO;
					BigDecimal sumSecdAbsorbAmount = BigDecimal.ZERO;
					BigDecimal sumSecdAbsorbUpdate = BigDecimal.ZERO;
					BigDecimal sumSecdUnabsorbAmount = BigDecimal.ZERO;
					BigDecimal sumSecdUnabsorbUpdate = BigDecimal.ZERO;
					// 小计
					for (int i = 0; i < items.size(); i++) {
						Row row = items.get(i);
						sumSecdTotalProduce = sumSecdTotalProduce
								.add(row.getBigDecimal("totalproduce") == null ? BigDecimal.ZERO
										: row.getBigDecimal("totalproduce"));
						sumSecdAbsorbAmount = sumSecdAbsorbAmount
								.add(row.getBigDecimal("absorbamount") == null ? BigDecimal.ZERO
										: row.getBigDecimal("absorbamount"));
						sumSecdAbsorbUpdate = sumSecdAbsorbUpdate
								.add(row.getBigDecimal("absorbupdate") == null ? BigDecimal.ZERO
										: row.getBigDecimal("absorbupdate"));
						sumSecdUnabsorbAmount = sumSecdUnabsorbAmount
								.add(row.getBigDecimal("unabsorbamount") == null ? BigDecimal.ZERO
										: row.getBigDecimal("unabsorbamount"));
						sumSecdUnabsorbUpdate = sumSecdUnabsorbUpdate
								.add(row.getBigDecimal("unabsorbupdate") == null ? BigDecimal.ZERO
										: row.getBigDecimal("unabsorbupdate"));
					}
					secdCountRowData[this.getListFieldIndex("totalproduce")] = sumSecdTotalProduce;
					secdCountRowData[this.getListFieldIndex("absorbamount")] = sumSecdAbsorbAmount;
					secdCountRowData[this.getListFieldIndex("absorbupdate")] = sumSecdAbsorbUpdate;
					secdCountRowData[this.getListFieldIndex("unabsorbamount")] = sumSecdUnabsorbAmount;
					secdCountRowData[this.getListFieldIndex("unabsorbupdate")] = sumSecdUnabsorbUpdate;
					// 小计累加到合计中
					sumFirtTotalProduce = sumFirtTotalProduce.add(sumSecdTotalProduce);
					sumFirtAbsorbAmount = sumFirtAbsorbAmount.add(sumSecdAbsorbAmount);
					sumFirtAbsorbUpdate = sumFirtAbsorbUpdate.add(sumSecdAbsorbUpdate);
					sumFirtUnabsorbAmount = sumFirtUnabsorbAmount.add(sumSecdUnabsorbAmount);
					sumFirtUnabsorbUpdate = sumFirtUnabsorbUpdate.add(sumSecdUnabsorbUpdate);
					long lastRowCostObject = -1;
					for (int i = 0; i < items.size(); i++) {
						dataList.add(getObjectRow(items.get(i), index, i, lastRowCostObject, rptParam));
						if ("A".equals(rptParam.getShowType())) {
							lastRowCostObject = items.get(i).get("entrycostobject") == null ? 0L
									: Long.parseLong(items.get(i).get("entrycostobject").toString());
						} else {
							lastRowCostObject = items.get(i).get("entrymaterial") == null ? 0L
									: Long.parseLong(items.get(i).get("entrymaterial").toString());
						}
						index++;
					}
					// Resulting order for one period: X1, X2, X-subtotal, Y1, Y-subtotal, then the
					// period subtotal written after the loop.
					dataList.add(secdCountRowData);
				}
				// The period subtotal is the sum of its group subtotals, e.g. groups with
				// totalproduce 60 and 40 give 100.
				firtCountRowData[this.getListFieldIndex("totalproduce")] = sumFirtTotalProduce;
				firtCountRowData[this.getListFieldIndex("absorbamount")] = sumFirtAbsorbAmount;
				firtCountRowData[this.getListFieldIndex("absorbupdate")] = sumFirtAbsorbUpdate;
				firtCountRowData[this.getListFieldIndex("unabsorbamount")] = sumFirtUnabsorbAmount;
				firtCountRowData[this.getListFieldIndex("unabsorbupdate")] = sumFirtUnabsorbUpdate;
				dataList.add(firtCountRowData);

			}
		}

		return dataList;
	}

	/**
	 * Copies one grouped row into an array in getRowMeta order, filling only columns the grouped
	 * data has for the current choices; the rest stay null. A fills cost center, cost object,
	 * material and production org. B fills cost center, material and manuorgname. C fills material
	 * and manuorgname only. The period name is filled only when periods are not merged.
	 */
	protected Object[] getObjectRow(Row row, int index, int second, Long lastRowCostObject,
			UnAbsorbRptParam rptParam) {
		final Field[] fields = getRowMeta().getFields();
		final Object[] rowData = new Object[fields.length];
		// periodname exists in the grouped data only when periods are not merged, because only
		// then does getSelectGroupString select it.
		if (!rptParam.getPeriodMerge()) {
			rowData[this.getListFieldIndex("periodname")] = row.get("periodname");
		}
		if (!"C".equals(rptParam.getShowType())) {
			rowData[this.getListFieldIndex("costcenternumber")] = row.get("costcenternumber");
			rowData[this.getListFieldIndex("costcentername")] = row.get("costcentername");
		}

		if ("A".equals(rptParam.getShowType())) {
			if (!rptParam.getPeriodMerge()) {
				rowData[this.getListFieldIndex("periodname")] = row.get("periodname");
			}
			// 显示成本对象
			rowData[this.getListFieldIndex("costcenternumber")] = row.get("costcenternumber");
			rowData[this.getListFieldIndex("costcentername")] = row.get("costcentername");
			rowData[this.getListFieldIndex("entrycostobject")] = row.get("entrycostobject");
			rowData[this.getListFieldIndex("entrymaterialnum")] = row.get("entrymaterialnum");
			rowData[this.getListFieldIndex("entrymaterial")] = row.get("entrymaterial");
			rowData[this.getListFieldIndex("manuorgname")] = row.get("manuorgname");
		} else {
			rowData[this.getListFieldIndex("entrymaterialnum")] = row.get("entrymaterialnum");
			rowData[this.getListFieldIndex("entrymaterial")] = row.get("entrymaterial");
			rowData[this.getListFieldIndex("manuorgname")] = row.get("manuorgname");
		}
		rowData[this.getListFieldIndex("elementnum")] = row.get("elementnum");
		rowData[this.getListFieldIndex("subelementnum")] = row.get("subelementnum");
		rowData[this.getListFieldIndex("totalproduce")] = row.get("totalproduce");
		rowData[this.getListFieldIndex("absorbamount")] = row.get("absorbamount");
		rowData[this.getListFieldIndex("absorbupdate")] = row.get("absorbupdate");
		rowData[this.getListFieldIndex("unabsorbamount")] = row.get("unabsorbamount");
		rowData[this.getListFieldIndex("unabsorbupdate")] = row.get("unabsorbupdate");

		return rowData;
	}

	/**
	 * Linear search by name over a freshly built RowMeta, returning -1 when the name is absent.
	 * Every name passed within this class is in getRowMetaField. A name missing there would make
	 * the caller index the array at -1 and throw ArrayIndexOutOfBoundsException.
	 */
	protected int getListFieldIndex(final String field) {
		final Field[] fields = getRowMeta().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (field.equals(fields[i].getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilt on each call from getRowMetaField. A subclass that overrides the field list
	 * therefore changes both the array width and every index lookup.
	 */
	protected RowMeta getRowMeta() {
		final List<Field> field = getRowMetaField();
		return new RowMeta(field.toArray(new Field[0]));
	}

	/**
	 * Fixed 17-column layout used for every row array and for the DataSet made in query. id,
	 * periodnum and costcenternum are never filled by count, and the final select in query
	 * replaces the latter two with text columns.
	 */
	protected List<Field> getRowMetaField() {
		final List<Field> field = new ArrayList<>(10);
		field.add(new Field("id", DataType.LongType));
		field.add(new Field("periodnum", DataType.LongType));
		field.add(new Field("periodname", DataType.StringType));
		field.add(new Field("costcenternum", DataType.LongType));
		field.add(new Field("costcenternumber", DataType.StringType));
		field.add(new Field("costcentername", DataType.StringType));
		field.add(new Field("entrycostobject", DataType.LongType));
		field.add(new Field("manuorgname", DataType.LongType));
		field.add(new Field("entrymaterialnum", DataType.StringType));
		field.add(new Field("entrymaterial", DataType.LongType));
		field.add(new Field("elementnum", DataType.LongType));
		field.add(new Field("subelementnum", DataType.LongType));
		field.add(new Field("totalproduce", DataType.BigDecimalType));
		field.add(new Field("absorbamount", DataType.BigDecimalType));
		field.add(new Field("absorbupdate", DataType.BigDecimalType));
		field.add(new Field("unabsorbamount", DataType.BigDecimalType));
		field.add(new Field("unabsorbupdate", DataType.BigDecimalType));
		return field;
	}

	/**
	 * Each query puts its amount in one measure column and zeros in the rest: type 4 difference
	 * bills give unabsorbamount, type 3 give absorbupdate, and the total fee entity gives
	 * totalproduce. Summing per key after the union therefore brings all three onto one row, e.g.
	 * 30, 10 and 100.
	 */
	private DataSet queryUnAbsorbAmountData(UnAbsorbRptParam queryParam, String entityId) {
		// Aliases and their order must match the other two field lists, since union pairs columns
		// by position.
		String unAbsorbfields = "period AS periodnum, period.name AS periodnumname, costcenter AS costcenternum, costcenter.number AS costcenternumber, costcenter.name AS costcentername, costobject AS entrycostobject, manuorg AS manuorgname, costobject.material.number AS entrymaterialnum, costobject.material.masterid AS entrymaterial, entryentity.element AS elementnum, entryentity.subelement AS subelementnum, 0 AS totalproduce, 0 AS absorbupdate, 0 AS absorbamount,0 AS unabsorbupdate,entryentity.amount AS unabsorbamount";
		List<QFilter> unAbsorbFilters = getFilters(queryParam, "unabsorbamount", entityId);
		logger.info("未吸收费用-查询条件：{}-{}", "unabsorbamount", unAbsorbFilters.toString());
		// One ORM instance serves all three queries, and each query gets its own key from
		// getAlgoKey.
		final ORM orm = new ORMImpl();
		DataSet unAbsorbDataSet = orm.queryDataSet(getAlgoKey("queryUnAbsorbData"), "sca_unabsorbdiff", unAbsorbfields,
				unAbsorbFilters.toArray(new QFilter[0]));
		String updateFields = "period AS periodnum, period.name AS periodnumname, costcenter AS costcenternum, costcenter.number AS costcenternumber, costcenter.name AS costcentername, costobject AS entrycostobject, manuorg AS manuorgname, costobject.material.number AS entrymaterialnum, costobject.material.masterid AS entrymaterial, entryentity.element AS elementnum, entryentity.subelement AS subelementnum, 0 AS totalproduce, entryentity.amount AS absorbupdate, 0 AS absorbamount,0 AS unabsorbupdate,0 AS unabsorbamount";
		List<QFilter> updateFilters = getFilters(queryParam, "absorbupdate", entityId);
		logger.info("未吸收费用-查询条件：{}-{}", "absorbupdate", updateFilters.toString());
		DataSet updateDataSet = orm.queryDataSet(getAlgoKey("queryUpdateData"), "sca_unabsorbdiff", updateFields,
				updateFilters.toArray(new QFilter[0]));
		// The production org comes from the cost object here, while the difference-bill queries
		// read the bill's own manuorg. getFilters filters on the matching field for each query.
		String totalFields = "period AS periodnum, period.name AS periodnumname, costcenter AS costcenternum, costcenter.number AS costcenternumber, costcenter.name AS costcentername, costobject AS entrycostobject, costobject.manuorg AS manuorgname, costobject.material.number AS entrymaterialnum, costobject.material.masterid AS entrymaterial, entryentity.element AS elementnum, entryentity.subelement AS subelementnum, entryentity.totalproduce AS totalproduce, 0 AS absorbupdate, 0 AS absorbamount,0 AS unabsorbupdate,0 AS unabsorbamount";
		List<QFilter> totalFilters = getFilters(queryParam, "totalproduce", entityId);
		logger.info("未吸收费用-查询条件：{}-{}", "totalproduce", totalFilters.toString());
		DataSet totalDataSet = orm.queryDataSet(getAlgoKey("queryTotalData"), "sca_totalmfgfee", totalFields,
				totalFilters.toArray(new QFilter[0]));

		unAbsorbDataSet = unAbsorbDataSet.union(updateDataSet).union(totalDataSet);
		// Only the five measures are summed, so every other column the later selects use must be
		// among the group keys.
		GroupbyDataSet groupbyDataSet = unAbsorbDataSet.groupBy(getGroupString(queryParam));

		groupbyDataSet.sum("unabsorbamount");
		groupbyDataSet.sum("absorbupdate");
		groupbyDataSet.sum("totalproduce");
		groupbyDataSet.sum("absorbamount");
		groupbyDataSet.sum("unabsorbupdate");

		unAbsorbDataSet = groupbyDataSet.finish();
		// The two selects must run in this order. The first derives absorbamount = totalproduce -
		// unabsorbamount. The second uses it to derive unabsorbupdate = totalproduce -
		// (unabsorbamount + absorbupdate + absorbamount) and renames periodnumname to periodname.
		// With 100, 30 and 10 this gives absorbamount 70 and unabsorbupdate -10.
		unAbsorbDataSet = unAbsorbDataSet.select(getSelectGroupString(queryParam, "A"));
		unAbsorbDataSet = unAbsorbDataSet.select(getSelectGroupString(queryParam, "B"));
		// Sorting here is what keeps periods, groups and detail rows ordered in count's
		// LinkedHashMaps.
		unAbsorbDataSet = unAbsorbDataSet.orderBy(getOrderString(queryParam));
		// Show types B and C do not group by production org, so a constant 0 manuorgname column is
		// added for getObjectRow to read.
		if (!"A".equals(queryParam.getShowType())) {
			unAbsorbDataSet = unAbsorbDataSet.addField("0", "manuorgname");
		}
		return unAbsorbDataSet;
	}

	/**
	 * 获取orderBY
	 */
	private String[] getOrderString(UnAbsorbRptParam queryParam) {
		List<String> list = new ArrayList<>();
		if (!queryParam.getPeriodMerge()) {
			list.add("periodnum ASC");
		}
		if ("A".equals(queryParam.getShowType()) || "B".equals(queryParam.getShowType())) {
			list.add("costcenternum ASC");
		}
		if ("A".equals(queryParam.getShowType())) {
			list.add("entrycostobject ASC");
		}
		list.add("entrymaterial ASC");
		list.add("elementnum DESC");
		list.add("subelementnum DESC");
		return list.toArray(new String[0]);
	}

	/**
	 * 获取group by字段值
	 */
	private String[] getGroupString(UnAbsorbRptParam queryParam) {
		List<String> list = new ArrayList<>();

		if (!queryParam.getPeriodMerge()) {

			list.add("periodnum");
			list.add("periodnumname");
		}
		if ("A".equals(queryParam.getShowType()) || "B".equals(queryParam.getShowType())) {
			list.add("costcenternum");
			list.add("costcenternumber");
			list.add("costcentername");
		}
		if ("A".equals(queryParam.getShowType())) {
			list.add("entrycostobject");
			list.add("manuorgname");
		}
		list.add("entrymaterialnum");
		list.add("entrymaterial");
		list.add("elementnum");
		list.add("subelementnum");
		return list.toArray(new String[0]);
	}

	/**
	 * 获取select的字段
	 */
	private String[] getSelectGroupString(UnAbsorbRptParam queryParam, String str) {
		List<String> list = new ArrayList<>(10);
		if (!queryParam.getPeriodMerge()) {
			list.add("periodnum");
			if (str.equals("A")) {
				list.add("periodnumname");
			} else {
				list.add("periodnumname AS periodname");
			}
		}
		if ("A".equals(queryParam.getShowType()) || "B".equals(queryParam.getShowType())) {
			list.add("costcenternum");
			list.add("costcenternumber");
			list.add("costcentername");
		}
		if ("A".equals(queryParam.getShowType())) {
			list.add("entrycostobject");
			list.add("manuorgname");
		}
		list.add("entrymaterial");
		list.add("entrymaterialnum");
		list.add("elementnum");
		list.add("subelementnum");
		if (str.equals("A")) {
			list.add("totalproduce");
			list.add("absorbupdate");
			list.add("unabsorbamount");
			list.add("totalproduce-unabsorbamount as absorbamount");
			list.add("unabsorbupdate");
		} else {
			list.add("totalproduce");
			list.add("absorbupdate");
			list.add("unabsorbamount");
			list.add("absorbamount");
			list.add("totalproduce-(unabsorbamount+absorbupdate+absorbamount) as unabsorbupdate");
		}
		return list.toArray(new String[0]);
	}

	private UnAbsorbRptParam getRptParam(ReportQueryParam param) {
		final FilterInfo filter = param.getFilter();
		UnAbsorbRptParam rptParam = new UnAbsorbRptParam();
		// 获取组织
		rptParam.setOrg(filter.getDynamicObjectCollection("org"));
		// 获取生产组织
		rptParam.setManuOrg(filter.getDynamicObjectCollection("manuorg"));
		// 获取成本核算体系
		rptParam.setCostAccount(filter.getDynamicObjectCollection("costaccount"));
		// 报表货币
		rptParam.setCurrency(filter.getDynamicObject("currency"));
		// 开始期间
		rptParam.setBeginPeriod(filter.getDynamicObject("beginperiod"));
		// 结束期间
		rptParam.setEndPeriod(filter.getDynamicObject("endperiod"));
		// 获取成本中心
		rptParam.setCostCenter(filter.getDynamicObjectCollection("costcenter"));
		// 成本对象
		rptParam.setCostObject(filter.getDynamicObject("costobject"));
		// 物料
		rptParam.setMaterial(filter.getDynamicObject("material"));
		// 业务状态
		rptParam.setBizStatus(StringUtils.isBlank(filter.getString("bizstatus")) ? "ALL" : filter.getString("bizstatus"));
		// 展示方式
		rptParam.setShowType(StringUtils.isBlank(filter.getString("showtype")) ? "A" : filter.getString("showtype"));
		// 是否期间合并
		rptParam.setPeriodMerge(filter.getBoolean("periodmerge"));
		// A blank bizstatus becomes "ALL", which getFilters treats as no business-status
		// condition. A blank showtype becomes "A", the layout with cost center and cost object.
		return rptParam;
	}

	/**
	 * Called three times per report, with amountType totalproduce, unabsorbamount or absorbupdate,
	 * so the production-org lookup below runs each time. Only records with billstatus 'C' are
	 * kept, and each optional condition is added only when its value is set.
	 */
	private List<QFilter> getFilters(UnAbsorbRptParam queryParam, String amountType, String entityId) {
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter("billstatus", "=", Character.valueOf('C')));
		// 过滤组织
		if (!CadEmptyUtils.isEmpty(queryParam.getOrg())) {
			List<DynamicObject> list = queryParam.getOrg();
			Set<Long> orgIds = new HashSet<>(list.size());
			list.forEach(obj -> orgIds.add(obj.getLong("id")));
			filters.add(new QFilter("org", "in", orgIds));
		}
		// 生产组织-没有维护生产组织则查组织下的所有生产组织
		Set<Long> manuOrgIds = new HashSet<>(10);
		if (!CadEmptyUtils.isEmpty(queryParam.getManuOrg())) {
			List<DynamicObject> manuOrgs = queryParam.getManuOrg();
			manuOrgs.forEach(obj -> manuOrgIds.add(obj.getLong("id")));
		} else {
			// Each selected org is expanded. With multiple factories enabled, the orgs come from
			// ImportServiceHelper.getUserHasPermProOrgsByAccOrg for entityId. Otherwise they come
			// from OrgUnitServiceHelper.getAllToOrg. Empty results add nothing.
			List<DynamicObject> list = queryParam.getOrg();
			list.forEach(orgObj -> {
				long orgId = orgObj.getLong("id");
				List<Long> productOrgs = null;
				if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
					productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, "sca");
				} else {
					productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
				}

				if (!CollectionUtils.isEmpty(productOrgs)) {
					manuOrgIds.addAll(productOrgs);
				}
				logger.info("未吸收费用查询：{}-{}", orgId, productOrgs);
			});
		}
		// 成本核算体系
		if (!CadEmptyUtils.isEmpty(queryParam.getCostAccount())) {
			List<DynamicObject> costAccounts = queryParam.getCostAccount();
			Set<Long> accountIds = new HashSet<>(costAccounts.size());
			costAccounts.forEach(obj -> accountIds.add(obj.getLong("id")));
			filters.add(new QFilter("costaccount", "in", accountIds));
		}
		// 开始期间
		DynamicObject beginPeriod = queryParam.getBeginPeriod();
		if (beginPeriod != null) {
			Date beginDate = beginPeriod.getDate("begindate");
			filters.add(new QFilter("period.begindate", ">=", beginDate));
		}
		// 结束期间
		DynamicObject endPeriod = queryParam.getEndPeriod();
		if (endPeriod != null) {
			Date endDate = endPeriod.getDate("enddate");
			filters.add(new QFilter("period.enddate", "<=", endDate));
		}
		// 成本中心
		List<DynamicObject> costCenter = queryParam.getCostCenter();
		if (!CadEmptyUtils.isEmpty(costCenter)) {
			Set<Long> setIds = new HashSet<>(costCenter.size());
			for (DynamicObject dynamicObject : costCenter) {
				setIds.add(dynamicObject.getLong("id"));
			}
			filters.add(new QFilter("costcenter", "in", setIds));
		}
		// 成本对象
		DynamicObject costObject = queryParam.getCostObject();
		if (costObject != null) {
			filters.add(new QFilter("costobject", "=", costObject.getPkValue()));
		}
		// 物料
		DynamicObject material = queryParam.getMaterial();
		if (material != null) {
			// Matched on masterid, the same value query groups by as entrymaterial.
			filters.add(new QFilter("costobject.material.masterid", "=", material.getLong("masterid")));
		}
		// 业务状态
		String bizStatus = queryParam.getBizStatus();
		if (!"ALL".equals(bizStatus)) {
			filters.add(new QFilter("costobject.bizstatus", "=", bizStatus));
		}
		// The total fee entity is limited by its cost object's production org. The difference-bill
		// queries add difference type 4 or 3 and limit by their own manuorg. An empty org set adds
		// no production-org condition.
		switch (amountType) {
		case "totalproduce":
			if (!manuOrgIds.isEmpty()) {
				filters.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
			}
			break;
		case "unabsorbamount":
			filters.add(new QFilter("difftype", "=", "4"));
			if (!manuOrgIds.isEmpty()) {
				filters.add(new QFilter("manuorg", "in", manuOrgIds));
			}
			break;
		case "absorbupdate":
			filters.add(new QFilter("difftype", "=", "3"));
			if (!manuOrgIds.isEmpty()) {
				filters.add(new QFilter("manuorg", "in", manuOrgIds));
			}
			break;
		}
		return filters;
	}
}
