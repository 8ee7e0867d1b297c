/*
 * Builds the rows of a cost-calculation detail report from sca_calcresult entries. query turns the
 * report filter into a QFilter through getQFilter, which also sets currencyId and fills a params
 * map with the material-group and grouping choices. It then loads the result entries, tags each
 * with a material group, optionally collapses material detail, attaches the cost-object base unit,
 * sums the measures and left-joins summed cost-update differences. getSelectFeilds labels rows
 * that have no subelement as cost-object subtotals, and getAllDataSet adds cost-center, period and
 * grand-total rows. count and getRowMeta turn the final DataSet into Object[] rows whose cells are
 * adjusted by row kind.
 */
package kd.macc.sca.report.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Report list data plugin whose entry point is query; the isshowdetail and showgroup filter flags
 * decide which grouping columns survive.
 */
public class CalcDetailItemQueryPlugin extends AbstractReportListDataPlugin {
	/**
	 * Set by getQFilter and pasted as text into the SQL from getSelectFeilds as entrycurrency, so
	 * getQFilter must run before that SQL is built; a null currency becomes the literal null.
	 */
	private Long currencyId;
	/**
	 * Localized subtotal label. getSelectFeilds writes it into subelement for rows with no
	 * subelement, getAllDataSet and count recognise those rows by this exact text, and it is
	 * appended to cost-center and period names on summary rows.
	 */
	private final String total = ResManager.loadKDString("小计", "CalcDetailItemQueryPlugin_0", "macc-sca-form");
	/**
	 * Localized grand-total label, written into entryperiod of the single final row from
	 * getAllDataSet.
	 */
	private final String sum = ResManager.loadKDString("合计", "CalcDetailItemQueryPlugin_4", "macc-sca-form");
	/**
	 * Columns kept by joinUnit once the base unit is joined in; product and difftype from
	 * getQueryFields are dropped here, so no later step can read them.
	 */
	private final static String[] SELECTED_FIELDS = new String[]{
			"costobject","entrymanuorg","costaccount","period","entrybizstatus","entryperiod","entrycostcenter","entrycostcentername","entrycostobject","entrycostobjectname","unit","elementid",
			"element","subelement","materialgroup","material","matversion","auxpty","resource","costlevel","pdstartqty","pdstartamount","pdcurrqty","pdcurramount","pdcompqty","pdcompanount",
			"pdendqty","pdendamount","totalqty","totalamount","stdqty","stdamount","diff","diffqty","diffamount","totalupdatediff"
	};

	/**
	 * Assembles the report in a fixed order: filter, load, group tagging, optional collapse, unit
	 * lookup, summing, difference join, relabelling, then summary rows. params is filled only by
	 * getQFilter and read by getDataSetByClassified and for showGroup, so getQFilter has to run
	 * first.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam,Object arg) throws Throwable {
		Map<String, Object> params=new HashMap<>(16);
		QFilter baseFilter = getQFilter(reportQueryParam,params);
		// Always-true seed so conditions can be and-ed onto it; without multi-factory mode it adds
		// no restriction.
		QFilter manuFilter  = new QFilter("1","=",1);
		// Reads the accounting org directly from the query parameter's filter rather than through
		// getFilterItemValue.
		long orgId = this.getQueryParam().getFilter().getLong("org");
		if(OrgHelper.isOrgEnableMultiFactory(orgId)) {
			// Result rows whose cost object belongs to a manufacturing org outside this permitted
			// list are excluded.
			List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_calcdetailitemprt");
			manuFilter.and("costobject.manuorg","in",manuOrg);
		}
        ORM orm = ORM.create();
        // One algo key is shared by both result queries below.
        String algoKey = this.getClass().getName() + ".query";
		
		DataSet dataSetBase = orm.queryDataSet(algoKey, "sca_calcresult", getQueryFields(), new QFilter[] { baseFilter, manuFilter });
		DataSet dataSet = getDataSetByClassified(dataSetBase, params);
		
		// Only entries of difftype 3 feed the cost-update difference; their current amount is read
		// as curupdatediff.
		QFilter fxfilter=new QFilter("entryentity.difftype", QCP.equals, "3");
		DataSet updateData = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult",
				"period,entryentity.obj as costobject,costobject.manuorg AS entrymanuorg,entryentity.element.id AS elementid,entryentity.subelement.name AS subelement"
						+ ",entryentity.material AS material,entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdcurramount AS curupdatediff,entryentity.resource AS resource,entryentity.costlevel AS costlevel",
				new QFilter[] { baseFilter,fxfilter}, null);
		// 根据显示明细与否重组数据，只分组并汇总curupdatediff即可
		if(Boolean.TRUE.equals(isShowDetail())) {
			updateData=updateData.groupBy(new String[] {
				"period","costobject","entrymanuorg","elementid","subelement","material","matversion","auxpty","resource","costlevel" }).sum("curupdatediff").finish();
		}else {
			updateData=updateData.groupBy(new String[] {
					"period","costobject","entrymanuorg","elementid","subelement"}).sum("curupdatediff").finish();
			// Summary mode keeps the ten-column shape by filling the material-level keys with zero
			// or empty values, matching the zeros getSelectFeilds writes in the main rows.
			updateData=updateData.select("period,costobject,entrymanuorg,elementid,subelement,0L material,0L matversion,0L auxpty, 0L resource, '' costlevel, curupdatediff");
		}
		// Regrouping on all ten keys gives both branches the same key set, so the per-cost-object
		// totals below can be unioned onto them.
		updateData=updateData.groupBy(new String[] {"period","costobject","entrymanuorg","elementid","subelement","material","matversion","auxpty","resource","costlevel" }) .sum("curupdatediff") .finish();
		// One difference total per period, cost object and manufacturing org, summed over every
		// element.
		DataSet updateDataSum=updateData.groupBy(new String[] {"period","costobject","entrymanuorg"})	.sum("curupdatediff") .finish();
		// Pads the totals to the same ten columns with null element and subelement and zero or
		// empty detail keys, since the union needs matching columns.
		updateDataSum = updateDataSum.select("period,costobject,entrymanuorg,null as elementid,null subelement,0L material,0L matversion,0L auxpty,0L resource, '' costlevel,curupdatediff");
		updateData=updateData.union(updateDataSum);
		
		// In summary mode this zeroes the material-level keys; in detail mode the rows pass
		// through unchanged.
		dataSet = getGroupData(dataSet);
		// Adds the cost object's base unit before summing, because unit is one of the grouping
		// columns in getSumDataSet.
		dataSet= joinUnit(dataSet);
		// Stored by getQFilter from the showgroup filter.
		Boolean showGroup = (Boolean)params.get("showGroup");
				 
		dataSet = getSumDataSet(dataSet,showGroup);
		// A left join keeps every report row; a row with no matching difference gets a null
		// curupdatediff. entrymanuorg is not a join key.
		JoinDataSet join=dataSet.join(updateData,JoinType.LEFT);
		join.on("period", "period").on("costobject", "costobject").on("elementid", "elementid").on("subelement", "subelement");
		// Material-level keys join only in detail mode; in summary mode both sides carry the same
		// placeholder values, so element-level keys are enough.
		if(Boolean.TRUE.equals(isShowDetail())) {
			join.on("material", "material").on("matversion", "matversion").on("auxpty", "auxpty").on("resource", "resource").on("costlevel", "costlevel");
		}
		dataSet = join.select(dataSet.getRowMeta().getFieldNames(),new String[] {"curupdatediff"}).finish();
		
		// Relabels rows, adds entrycurrency, colour and the ordering columns, and sets unit on
		// element rows.
		dataSet = dataSet.executeSql(getSelectFeilds());
		return getAllDataSet(dataSet);
	}

	/**
	 * Adds a materialgroup column to every entry, then, if material groups were chosen in the
	 * filter, keeps only rows that relate to those groups.
	 */
	private DataSet getDataSetByClassified(DataSet dataSet, Map<String, Object> params) {
		// Mapping from material to materialgroup, built from the selected groups and the group
		// standard stored in params.
		DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(
				(DynamicObjectCollection)params.get("mulMaterialGroup"), false,(DynamicObject)params.get("materialGrpStd"));
		// Entries with a material join on that material; entries with material 0 join on product,
		// the cost object's own material, so cost-object-level rows get the product's group.
		DataSet matDataSet = dataSet.filter("material != 0");
		DataSet notMatDataSet = dataSet.filter("material = 0");
		matDataSet = matDataSet.leftJoin(materialDataSet).on("material","material").select(dataSet.getRowMeta().getFieldNames(),new String[] {"materialgroup"}).finish();
		notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("product","material").select(dataSet.getRowMeta().getFieldNames(),new String[] {"materialgroup"}).finish();
		DataSet allDataSet = DataSetUtils.union(matDataSet, notMatDataSet);
		
		DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection)params.get("mulMaterialGroup");
		// With no groups selected every row is kept, whatever groups were found.
		if(mulMaterialGroup != null && mulMaterialGroup.size() > 0) {
			Set<Long> materialGroupId = (Set<Long>)params.get("materialGroupId");
			if(materialGroupId != null && materialGroupId.size() > 0) {
				// Collects cost objects that have at least one entry in a selected group; copy
				// leaves allDataSet readable for the filters after this loop.
				DataSet dataSetCostObject = allDataSet.copy().filter("materialgroup in (" + StringUtils.join(materialGroupId, ",")+")");
				
				Set<Long> costObjectIds = new HashSet<Long>();
				Iterator<Row> it = dataSetCostObject.iterator();
				while(it.hasNext()) {
					Row row = it.next();
					costObjectIds.add(row.getLong("costobject"));
				}
				if(costObjectIds.size() > 0) {
					// Element rows (non-null subelement) stay only when their own group matches,
					// while null-subelement rows stay for every cost object found above. Example:
					// groups {5}; cost object 7 has entries in groups 5 and 6 plus a
					// null-subelement row, so the group-5 entry and the null-subelement row
					// remain.
					DataSet fenDataSet = allDataSet.copy().filter("subelement != null and materialgroup in (" + StringUtils.join(materialGroupId, ",")+")");
					DataSet proDataSet = allDataSet.copy().filter("subelement = null and costobject in (" + StringUtils.join(costObjectIds, ",")+")");
					allDataSet = DataSetUtils.union(fenDataSet, proDataSet);
				}else {
					// The never-true condition empties the report: groups were chosen but no entry
					// matched.
					allDataSet = allDataSet.filter("1 = 2");
				}
			}else {
				// Groups were selected but resolved to no ids, so the report is emptied.
				allDataSet = allDataSet.filter("1 = 2");
			}
		}
		return allDataSet;
	}

	/**
	 * Appends summary rows built only from the cost-object subtotal rows, so element rows are not
	 * counted twice. Quantities are zero on every summary row; only amount columns are summed.
	 * Detail and subtotal rows carry periodord 0 and costcenterord 0, cost-center totals 0 and 1,
	 * period totals 1 and 1.
	 */
	private DataSet getAllDataSet(DataSet dataSet) {
		DataSet costCenterSumData=dataSet.filter("subelement='" + total + "'").groupBy(new String[] { "entrycurrency","entryperiod","entrycostcenter","entrycostcentername" }).sum("pdstartamount")
				.sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish();
		// colour '1' marks the row as a summary like the subtotals; the cost-center name gets the
		// subtotal label appended.
		costCenterSumData=costCenterSumData.select("entrycurrency,entryperiod,entrycostcenter,concat(entrycostcentername,'"+total+"') AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname,0 AS unit,0 AS elementid,'' as element,'' as subelement,0 as materialgroup,0 AS material,0 as matversion,0 AS auxpty,0 as resource,'' as costlevel,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount,diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,0L as periodord,1L as costcenterord");

		DataSet periodSumData=dataSet.filter("subelement='"+total+"'").groupBy(new String[] {"entrycurrency","entryperiod"}).sum("pdstartamount")
				.sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish();
		// The period name gets the subtotal label appended and periodord 1, so it sorts after the
		// period's cost-center rows, which carry 0.
		periodSumData=periodSumData.select("entrycurrency,concat(entryperiod,'"+total+"') AS entryperiod,0 AS entrycostcenter,'' AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname,0 AS unit,0 AS elementid,'' as element,'' as subelement,0 as materialgroup,0 AS material,0 as matversion,0 AS auxpty,0 as resource,'' as costlevel,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount,diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,1L as periodord,1L as costcenterord");

		DataSet allSumData=dataSet.filter("subelement='"+total+"'").groupBy(new String[] {"entrycurrency"}).sum("pdstartamount")
				.sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish();
		// Grand total per currency, with the grand-total label in place of the period name.
		allSumData=allSumData.select("entrycurrency,'"+sum+"' AS entryperiod,0 AS entrycostcenter,'' AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname,0 AS unit,0 AS elementid,'' as element,'' as subelement,0 as materialgroup,0 AS material,0 as matversion,0 AS auxpty,0 as resource,'' as costlevel,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount,diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,1L as periodord,1L as costcenterord");

		//拼接数据
		DataSet unionData=dataSet.select(costCenterSumData.getRowMeta().getFieldNames()).union(costCenterSumData).union(periodSumData).orderBy(new String[] { "entryperiod","periodord","entrycostcentername","costcenterord","entrycostobjectname","element","subelement" });
		// The grand total is unioned after the ordering so it stays at the end.
		return unionData.union(allSumData);
	}

	/**
	 * Converts the DataSet into Object[] rows in the getRowMeta column order. Subtotal rows keep
	 * names and ids and take material, version and auxiliary property from their cost object;
	 * element rows lose names and ids. unit and costlevel are filled or cleared by element type.
	 * Two passes are made: the first collects ids for lookups, the second builds rows.
	 */
	protected List<Object[]> count(DataSet dataSet, Boolean isShowDetail) {
		List<Object[]> dataList = new ArrayList<>();
		Set<Long> costObjectIds = new HashSet<>(); 
		Set<Long> elementIds = new HashSet<>();
		// Iterates a copy so the second pass below still sees every row.
		Iterator<Row> curRows = dataSet.copy().iterator();
		while (curRows.hasNext()) {
			Row row = curRows.next();
			elementIds.add(row.getLong("elementid"));
			// Only subtotal rows need the cost object's material data.
			if(total.equals(row.getString("subelement"))){
				costObjectIds.add(row.getLong("entrycostobject"));
			}
		}

		DynamicObjectCollection costObjet = QueryServiceHelper.query("cad_costobject",
				"id,material,bomversion matversion,auxpty", new QFilter[] { new QFilter("id", "in", costObjectIds) });

		QFilter elementNameFilter = new QFilter("id", "in", elementIds);
		DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id, type",
				elementNameFilter.toArray());
		Set<Long> existsElementIds = new HashSet<>();
		Set<Long> isMatPropElementIds = new HashSet<>();
		for (DynamicObject element : elements) {
			String type = element.getString("type");
			// Elements of type 003 or 004 are candidates for a filled-in unit.
			if("003".equals(type) || "004".equals(type)) {
				existsElementIds.add(element.getLong("id"));
			}
			// Elements of type 001 or 002 get an empty costlevel on rows without a material.
			if("001".equals(type) || "002".equals(type)) {
				isMatPropElementIds.add(element.getLong("id"));
			}
		}

		// Of the 003/004 elements, those with a resource rate of calcbasis 001.
		DynamicObjectCollection resource = QueryServiceHelper.query("cad_resourcerate", "element",
				new QFilter[] { new QFilter("element", "in", existsElementIds), new QFilter("calcbasis", "=", "001") });
		Set<Long> existsEleIds = new HashSet<>();
		resource.forEach(p -> existsEleIds.add(p.getLong("element")));
		Field[] fields=getRowMeta(isShowDetail).getFields();
		
		DynamicObject curCostObject = null;
		Iterator<Row> newRow = dataSet.iterator();
		while (newRow.hasNext()) {
			Row row = newRow.next();
			// Only subtotal rows look up a cost object; a subtotal whose cost object is missing
			// from cad_costobject is blanked like an element row.
			curCostObject = total.equals(row.getString("subelement")) ? getCurCostObject(row.getLong("entrycostobject"), costObjet) : null;
			Object[] rowData = new Object[fields.length];
			for(int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				Object val = row.get(name);
				// Every case ends in break after its single if, so no case falls through to the
				// next.
				switch (name) {
					case "entryperiod":
					case "entrycostcentername":
					case "entrycostobjectname":
						// Element rows show no period, cost-center or cost-object names; only the
						// subtotal row of each cost object does.
						if(curCostObject == null) val = null;break;
					case "entrycostcenter":
					case "entrycostobject":
					case "entrymanuorg":
						if(curCostObject == null) val = 0L;break;
					case "material":
					case "matversion":
					case "auxpty":
						// Subtotal rows take these three values from cad_costobject; matversion is
						// the cost object's bomversion.
						if(curCostObject != null) val = curCostObject.getLong(name);break;
					case "unit":
						Long elementId = row.getLong("elementid");
						// A missing unit on a 003/004 element becomes 9 when the element has a
						// 001-basis resource rate.
						if(val == null && existsElementIds.contains(elementId) && existsEleIds.contains(elementId)) {
							val = 9L;
						}else if(val == null && existsElementIds.contains(elementId) && !existsEleIds.contains(elementId)) {
							// Without such a rate the unit is 9 only in detail mode for a row with
							// a resource, zero or null current quantity and a non-zero current
							// amount; otherwise it is 11. Example: pdcurrqty 0, pdcurramount 120,
							// resource 42 gives 9; pdcurrqty 3 gives 11.
							if(isShowDetail && (row.get("pdcurrqty") == null || BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurrqty")) == 0) &&
									row.get("pdcurramount") != null && BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurramount")) != 0 && row.getLong("resource")>0)
							{
								val = 9L;
							}else{
								val = 11L;}
						}break;
					case "entrybizstatus":
						// Business status shows only on subtotal rows.
						if(curCostObject == null) val = "";break;
					case "costlevel":
						Long matId = (Long)row.get("material");
						// costlevel is cleared when the row has a material, or when it has none
						// and its element is of type 001 or 002.
						if(matId != null && matId != 0L) {
							val = "";
						}else {
							if(isMatPropElementIds.contains(row.getLong("elementid"))) {
								val = "";
							}
						}break;
				}
				rowData[i] = val;
			}
			dataList.add(rowData);
		}
		return dataList;
	}

	/**
	 * Linear search; returns null when the id is not in the list.
	 */
	private DynamicObject getCurCostObject(Long costObjectId, DynamicObjectCollection costObject) {
		for (DynamicObject cost : costObject) {
			if(costObjectId.equals(cost.getLong("id"))) return cost;
		}
		return null;
	}

	protected RowMeta getRowMeta(Boolean isShowDetail) {
		List<Field> field= getRowMetaField(isShowDetail);
		return new RowMeta(field.toArray(new Field[0]));
	}

	/**
	 * Column layout shared by getRowMeta and count: 12 key columns, 5 more in detail mode, then 17
	 * measures, giving 34 columns in detail mode and 29 otherwise. colour, periodord,
	 * costcenterord, costobject and period are not part of this layout.
	 */
	protected List<Field> getRowMetaField(Boolean isShowDetail) {
		List<Field> field = new ArrayList<>(34);
		field.add(new Field("entrycurrency", DataType.LongType));
		field.add(new Field("entryperiod", DataType.StringType));
		field.add(new Field("entrycostcenter", DataType.LongType));
		field.add(new Field("entrycostcentername", DataType.StringType));
		field.add(new Field("entrycostobject", DataType.LongType));
		field.add(new Field("entrymanuorg", DataType.LongType));
		field.add(new Field("entrybizstatus", DataType.StringType));
		field.add(new Field("entrycostobjectname", DataType.StringType));
		field.add(new Field("unit", DataType.LongType));
		field.add(new Field("elementid", DataType.LongType));
		field.add(new Field("element", DataType.StringType));
		field.add(new Field("subelement", DataType.StringType));
		if(isShowDetail) {
			field.add(new Field("material", DataType.LongType));
			field.add(new Field("matversion", DataType.LongType));
			field.add(new Field("auxpty", DataType.LongType));
			field.add(new Field("resource", DataType.LongType));
			field.add(new Field("costlevel", DataType.StringType));
		}
		field.add(new Field("pdstartqty", DataType.BigDecimalType));
		field.add(new Field("pdstartamount", DataType.BigDecimalType));
		field.add(new Field("pdcurrqty", DataType.BigDecimalType));
		field.add(new Field("pdcurramount", DataType.BigDecimalType));
		field.add(new Field("pdcompqty", DataType.BigDecimalType));
		field.add(new Field("pdcompanount", DataType.BigDecimalType));
		field.add(new Field("pdendqty", DataType.BigDecimalType));
		field.add(new Field("pdendamount", DataType.BigDecimalType));
		field.add(new Field("totalqty", DataType.BigDecimalType));
		field.add(new Field("totalamount", DataType.BigDecimalType));
		field.add(new Field("stdqty", DataType.BigDecimalType));
		field.add(new Field("stdamount", DataType.BigDecimalType));
		field.add(new Field("diff", DataType.BigDecimalType));
		field.add(new Field("diffqty", DataType.BigDecimalType));
		field.add(new Field("diffamount", DataType.BigDecimalType));
		field.add(new Field("totalupdatediff", DataType.BigDecimalType));
		field.add(new Field("curupdatediff", DataType.BigDecimalType));
		return field;
	}

	/**
	 * Fields of each result entry; product is the cost object's material, used by
	 * getDataSetByClassified for rows without their own material.
	 */
	private String getQueryFields() {
		return "costobject,costobject.manuorg AS entrymanuorg,costaccount,period,period.name AS entryperiod,costcenter.id AS entrycostcenter,costcenter.name AS entrycostcentername,"
				+ "entryentity.obj AS entrycostobject,bizstatus AS entrybizstatus,entryentity.obj.name AS entrycostobjectname,entryentity.obj.material as product,"
				+ "entryentity.difftype difftype,entryentity.element.id AS elementid,entryentity.element.name AS element,entryentity.subelement.name AS subelement,entryentity.material AS material,"
				+ "entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdstartqty AS pdstartqty,entryentity.pdstartamount AS pdstartamount,"
				+ "entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,entryentity.pdcompqty AS pdcompqty,entryentity.pdcompanount AS pdcompanount,"
				+ "entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount,entryentity.totalqty AS totalqty,entryentity.totalamount AS totalamount,"
				+ "entryentity.stdqty AS stdqty,entryentity.stdamount AS stdamount,entryentity.diff AS diff,entryentity.diffqty AS diffqty,entryentity.diff AS diffamount,"
				+ "entryentity.costupdatediffamt AS totalupdatediff,entryentity.resource AS resource, entryentity.costlevel AS costlevel";
	}

	/**
	 * Returns each cost object's material base unit, with the id renamed costobject for the join
	 * in joinUnit.
	 */
	private DataSet getCostObjectUnit(DataSet data) {
		String algoKey = this.getClass().getName() + ".getCostObjectUnit";
		Set<Long> costObjectIds = new HashSet<Long>();
		Iterator<Row> it = data.iterator();
		while(it.hasNext()) {
			Row row = it.next();
			costObjectIds.add(row.getLong("entrycostobject"));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "cad_costobject",
				"id costobject,material.baseunit.id unit", new QFilter[] { new QFilter("id", "in", costObjectIds) }, null);

		return dataSet;
	}

	private DataSet getGroupData(DataSet data) {
		// In detail mode entries keep their material-level keys.
		if(isShowDetail()) return data;
		// Writes zero material, version, auxiliary property and resource and an empty cost level
		// and sums every measure; curupdatediff is not among them because it is joined in later.
		String strSql="select costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject, entrybizstatus,entrycostobjectname,elementid,element,subelement,materialgroup,"
				+ "0L AS material,0L AS matversion,0L AS auxpty, 0 AS resource,'' costlevel,sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,"
				+ "sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,sum(totalqty) AS totalqty,sum(totalamount) AS totalamount,sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff,sum(diffqty) AS diffqty,sum(diffamount) AS diffamount,sum(totalupdatediff) AS totalupdatediff "
				+ "group by costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrybizstatus,entrycostobject,entrycostobjectname,elementid,element,subelement,materialgroup,material,matversion,auxpty,resource,costlevel";
		return data.executeSql(strSql);
	}
	
	private DataSet joinUnit(DataSet data) {
		// The copy is consumed while the ids are collected, leaving data intact for the join.
		DataSet costObject = data.copy();
		costObject = getCostObjectUnit(costObject);
		return data.leftJoin(costObject).on("entrycostobject", "costobject").select(SELECTED_FIELDS).finish();
	}
	
	/**
	 * Builds the relabelling SQL. A null subelement marks a cost-object subtotal: it gets the
	 * subtotal label, materialgroup 0 and the cost object's unit. A null element gives colour '1'.
	 */
	private String getSelectFeilds() {
		if(Boolean.TRUE.equals(isShowDetail())) {
			// In detail mode an element row keeps the joined unit only when it has a material
			// above 0; other element rows get 9.
			return "select costobject,entrymanuorg,costaccount,period,"+currencyId+" AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,"
					+ "entrycostcentername,entrycostobject,entrycostobjectname,case when subelement is null"
					+ " then unit when material > 0 then unit else 9L end unit,elementid,element,"
					+ "case when subelement is null then '"+total+"' else subelement end subelement,"
					+ "case when subelement is null then 0L else materialgroup end materialgroup,material,matversion,auxpty,resource,costlevel,pdstartqty,pdstartamount,pdcurrqty,"
					+ "pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalqty,totalamount,stdqty,stdamount,diff,diffqty,diffamount,totalupdatediff,curupdatediff,case when element is null then '1' else '0' end as colour,"
					+ "0L as periodord,0L as costcenterord";
		}else {
			// In summary mode every element row gets unit 9 and the material-level columns are
			// zero or empty.
			return "select costobject,entrymanuorg,costaccount,period,"+currencyId+" AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,"
					+ "entrycostcentername,entrycostobject,entrycostobjectname,case when subelement is null"
					+ " then unit else 9L end unit,elementid,element,"
					+ "case when subelement is null then '"+total+"' else subelement end subelement,"
					+ "case when subelement is null then 0L else materialgroup end materialgroup,0L material,0L matversion,0L auxpty, 0L resource, '' costlevel,pdstartqty,"
					+ "pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalqty,totalamount,stdqty,stdamount,diff,diffqty,diffamount,totalupdatediff,curupdatediff,case when element is null then '1' else '0' end as colour,"
					+ "0L as periodord,0L as costcenterord";
		}
	}
	/**
	 * Sums the measures per row key.
	 */
	private DataSet getSumDataSet(DataSet dataSet,Boolean showGroup) {
		String strSql = "select costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject, entrybizstatus,entrycostobjectname,unit,elementid,element,subelement,materialgroup,"
				+ "sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,"
				+ "sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,sum(totalqty) AS totalqty,sum(totalamount) AS totalamount,sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff,"
				+ "sum(diffqty) AS diffqty,sum(diffamount) AS diffamount,sum(totalupdatediff) AS totalupdatediff ";
		
		// With showGroup the material, matversion, auxpty, resource and costlevel columns are left
		// out of both the output and the grouping.
		if(showGroup){
			strSql = strSql + "group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrycostobjectname,unit,elementid,element,subelement,materialgroup";
		}else{
			strSql = strSql + ",material,matversion,auxpty,resource,costlevel group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrycostobjectname,unit,elementid,element,subelement,materialgroup,material,matversion,auxpty,resource,costlevel";
		}
		return dataSet.executeSql(strSql);
	}
	
	private Boolean isShowDetail() {
		return this.getQueryParam().getFilter().getBoolean("isshowdetail");
	}
	
	/**
	 * Builds the result filter from the report filter and, as side effects, sets currencyId and
	 * puts materialGrpStd, mulMaterialGroup, materialGroupId and showGroup into params. Each
	 * QFilter.and call changes filter in place, so the helper queries below see only the
	 * conditions added before them.
	 */
	private QFilter getQFilter(ReportQueryParam reportQueryParam, Map<String, Object> params) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		Object value = null;
		// 会计组织
		value = getFilterItemValue(filterInfo, "org");
		Long orgId = (Long) value;
		// Mandatory conditions (org, cost accounting type, periods) are added even when their
		// value is null; the optional ones are skipped when null.
		QFilter filter = new QFilter("org", QCP.equals, value);
		// 生产组织
		value = getFilterItemValue(filterInfo, "manuorg");
		if (value != null) {
			filter.and(new QFilter("costobject.manuorg", QCP.in, value));
		}
		// 成本核算类型
		value = getFilterItemValue(filterInfo, "costaccount");
		filter.and(new QFilter("costaccount", QCP.equals, value));
		// 币别
		currencyId= (Long) getFilterItemValue(filterInfo, "currency");
		
		// 期间
		value = getFilterItemValue(filterInfo, "period");
		filter.and(new QFilter("period", QCP.in, value));
		
		value = getFilterItemValue(filterInfo, "costcenter");
		if (value != null) {
			filter.and(new QFilter("costcenter", QCP.in, value));
		}
		List<Long> costObjectIds = new ArrayList<>(10);
		//成本对象
		DynamicObjectCollection costobjs = filterInfo.getDynamicObjectCollection("costobject");
		if(costobjs != null) {
			costObjectIds = costobjs.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		}
		
		if(!CadEmptyUtils.isEmpty(costObjectIds)) {
			// Selected cost objects are replaced by the main cost objects whose results include
			// them in caltype 5 entries, using only the conditions added so far.
			Set<Long> mainCostObjectIds = getMainCostobjectIds(filter, costObjectIds);
			filter.and(new QFilter("costobject", QCP.in, mainCostObjectIds));
		}

		String bizstatus = (String) getFilterItemValue(filterInfo, "bizstatus");
		// Only status A or B narrows the result; any other value leaves all statuses.
		if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
			filter.and(new QFilter("bizstatus", QCP.equals, bizstatus));
		}
		// Entries are limited to these calculation and data types on every query that uses this
		// filter.
		filter.and(new QFilter("entryentity.caltype", QCP.in, new String[] {"1","2","3","4","5"}));
		filter.and(new QFilter("entryentity.datatype", QCP.in, new String[] {"2","98","99"}));
		
		//物料
		Set<Long> mulMaterialIdSet = new HashSet<>(16);
		Set<Long> costObjectIdSet = new HashSet<>(16);
		DynamicObjectCollection mulgroupmaterial = filterInfo.getDynamicObjectCollection("mulgroupmaterial");
		if(mulgroupmaterial != null) {
			mulMaterialIdSet = mulgroupmaterial.stream().map(object->object.getLong("id")).collect(Collectors.toSet());
			if(mulMaterialIdSet != null && mulMaterialIdSet.size() > 0) {
				// Cost objects whose results hold a selected material under the filter built so
				// far.
				costObjectIdSet = getCostObjectIdSet(filter,mulMaterialIdSet);
				// An entry matches when its own material is selected, or when it is a caltype 5
				// entry of a cost object found above.
				QFilter matfilter = new QFilter("entryentity.material", QCP.in, mulMaterialIdSet)
						.or(new QFilter("costobject", QCP.in, costObjectIdSet).and(new QFilter("entryentity.caltype", QCP.equals, "5")));
				filter.and(matfilter);
			}
		}
		DynamicObject materialGrpStd=filterInfo.getDynamicObject("materialgrpstd");
		params.put("materialGrpStd", materialGrpStd);
		//物料分组
		DynamicObjectCollection mulmaterialgroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		params.put("mulMaterialGroup", mulmaterialgroup);
		Set<Long> materialGroupId = null;
		
		// Group ids are resolved only when the group filter is present; otherwise materialGroupId
		// stays out of params.
		if(mulmaterialgroup != null) {
			materialGroupId = getMaterialGroup(materialGrpStd,mulmaterialgroup,orgId);
			params.put("materialGroupId", materialGroupId);
		}
		
		// May be null when the flag is not set.
		Boolean showgroup = filterInfo.getBoolean("showgroup");
		params.put("showGroup", showgroup);
		
		return filter;
	}

	// 取计算结果中类型为5的行对应的主成本对象
	private static Set<Long> getMainCostobjectIds(QFilter filter, List<Long> costObjectIds) {
		// The shared filter is added as is, so the caltype 5 and obj conditions stay local to this
		// query.
		List<QFilter> calResultFilter = new ArrayList<>(10);
		calResultFilter.add(filter);
		Set<Long> ids = new HashSet<>(16);
		calResultFilter.add(new QFilter("entryentity.caltype", QCP.equals, "5"));
		if(costObjectIds != null && !costObjectIds.isEmpty()) {
			calResultFilter.add(new QFilter("entryentity.obj", QCP.in, costObjectIds));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult", "costobject",
				calResultFilter.toArray(new QFilter[0]), "");
		// Both the emptiness check and the loop read the same DataSet; it is closed afterwards.
		if(dataSet != null && dataSet.hasNext()) {
			for (Row row : dataSet) {
				ids.add(row.getLong("costobject"));
			}
		}
		if (dataSet != null) {
			dataSet.close();
		}
		return ids;
	}
	
	/**
	 * Resolves the ids of the selected material groups and all their descendants, limited to
	 * groups available to the org under the given standard.
	 */
	private Set<Long> getMaterialGroup(DynamicObject materialGrpStd, DynamicObjectCollection mulmaterialgroup, Long orgId) {
		Set<Long> materialGroupSet = new HashSet<>(16);
		List<Long> createOrgIds = new ArrayList<>(1);
		createOrgIds.add(orgId);
		// Platform service returning the base filter on groups for bd_material in this org and
		// standard.
		QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupByOrgs", new Object[] { "bd_material", createOrgIds, materialGrpStd.getLong("id"), true });
		String longNumberDLM = "!";
		QFilter filter = null;
		for (DynamicObject materialGroup : mulmaterialgroup) {
			if(materialGroup != null) {
				String groupLongNum = materialGroup.getString("longnumber");
				// A group matches itself and every group whose long number starts with its own
				// plus the ! separator: for longnumber 01 this matches 01 and 01!02 but not 012.
				QFilter temFilter = new QFilter("longnumber", QCP.like, groupLongNum + longNumberDLM + "%");
				temFilter.or(new QFilter("longnumber", QCP.equals, groupLongNum));
				//多个物料分组时，fitler取或
				if (filter == null) {
					filter = temFilter;
				} else {
					filter.or(temFilter);
				}
			}
		}
		// With no non-null selected group, only the service filter applies, so every group it
		// allows is returned.
		if (filter != null) {
			groupFilter.and(filter);
		}

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf", groupFilter.toArray(), "number asc");

		if(dynamicObjects != null) {
			materialGroupSet = dynamicObjects.stream().map(object -> object.getLong("id")).collect(Collectors.toSet());
		}
		return materialGroupSet;
	}

	/**
	 * Cost objects of results that have an entry with a selected material and that meet the base
	 * filter.
	 */
	private Set<Long> getCostObjectIdSet(QFilter baseFilter, Set<Long> mulMaterialIdSet) {
		QFilter filter = new QFilter("entryentity.material", QCP.in, mulMaterialIdSet);
		filter.and(baseFilter);
		Set<Long> costObjectIdSet = new HashSet<>(16);
		DynamicObjectCollection dys = QueryServiceHelper.query("sca_calcresult", "costobject", filter.toArray());
		if(dys != null) {
			costObjectIdSet = dys.stream().map(costObject -> costObject.getLong("costobject")).collect(Collectors.toSet());
		}
		return costObjectIdSet;
	}
	
	/**
	 * Returns the primary key for a single data entity, a list of keys for a collection, the raw
	 * value otherwise, and null when the item or its value is absent.
	 */
	private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
		FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
		if (filterItem == null || filterItem.getValue() == null) {
			return null;
		}
		Object value = filterItem.getValue();
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		} else if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection values = (DynamicObjectCollection) value;
			return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
		}
		return value;
	}
}
