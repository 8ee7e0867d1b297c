/*
 * Builds the cost calculation result report as a DataSet. query drives the flow. getQFilter turns
 * the report filter into a QFilter over sca_calcresult, sets currencyId and fills a params map.
 * The detail rows are given a material group and then cut down by the chosen groups. Unless detail
 * mode is on, they are summed to element level, given the cost object's base unit and grouped
 * again. Price adjustment rows (difftype "3") are left-joined on. getAllDataSet then adds cost
 * center subtotals, period subtotals and a grand total. count turns a result DataSet into Object[]
 * rows laid out as getRowMeta, deriving a unit flag for some element types.
 */
package kd.macc.sca.report.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
 * 成本计算结果表插件
 */
public class CalcAllItemQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Set only by getQFilter from the "currency" filter item and pasted as a literal into the SQL
     * from getSelectFeilds, so getQFilter must run before that SQL is built; a null value ends up
     * as the text "null AS entrycurrency".
     */
    private Long currencyId;
    // 小计
    private final String total = ResManager.loadKDString("小计", "CalcAllItemQueryPlugin_0", "macc-sca-form");

    /**
     * Localized "合计" label, written into entryperiod of the single grand total row in
     * getAllDataSet; the "小计" label above marks cost object subtotal rows in getSelectFeilds,
     * getAllDataSet and count.
     */
    private final String sum = ResManager.loadKDString("合计", "CalcAllItemQueryPlugin_4", "macc-sca-form");

    /**
     * Columns kept by unionDataSet after the unit join, with unit coming from the joined cost
     * object; product is dropped here, and curupdatediff is added later by the adjustment join in
     * query.
     */
    private static final String[] SELECTED_FIELDS = {"costobject", "entrymanuorg", "costaccount", "period",
            "entrybizstatus", "entryperiod", "entrycostcenter", "entrycostcentername", "entrycostobject",
            "entrycostobjectname", "unit", "elementid", "element", "subelement", "materialgroup", "material",
            "matversion", "auxpty", "resource", "pdstartqty", "pdstartamount", "pdcurrqty", "pdcurramount",
            "pdcompqty", "pdcompanount", "pdendqty", "pdendamount", "totalqty", "totalamount", "stdqty", "stdamount",
            "diff", "diffqty", "diffamount", "totalupdatediff"};

    /**
     * Steps run in a fixed order because each stage uses columns made by the one before: the
     * filter, then the classified base rows, then the adjustment rows, then element grouping, unit
     * join, showGroup grouping, adjustment join, derived columns and finally the subtotal rows.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Carries materialGrpStd, mulMaterialGroup, materialGroupId and showGroup from getQFilter
        // to getDataSetByClassified and to step 3 below.
        Map<String, Object> params = new HashMap<String, Object>(16);
        // Besides building the filter, this call sets this.currencyId as a side effect.
        QFilter baseFilter = this.getQFilter(reportQueryParam, params);
        // An always-true filter, so the manufacturing org limit can be and-ed on only when needed;
        // for single-factory orgs it stays a no-op.
        QFilter  manuFilter = new QFilter("1", QCP.equals, 1);
        // Reads the org from the plugin's own query param, while getQFilter reads it from the
        // reportQueryParam argument.
        long orgId = this.getQueryParam().getFilter().getLong("org");
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            // Production orgs this user may see for the sca_calcallitemrpt report under this
            // accounting org; each cost object's manufacturing org must be in this list.
            List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_calcallitemrpt");
            manuFilter.and("costobject.manuorg", QCP.in, manuOrg);
        }
        ORM orm = ORM.create();
        String algoKey = this.getClass().getName() + ".query";
        // One row per sca_calcresult entry that passes both filters, with the columns listed in
        // getQueryFields.
        DataSet dataSetBase = orm.queryDataSet(algoKey, "sca_calcresult", getQueryFields(),
                new QFilter[] {baseFilter,manuFilter}) ;
        // Adds materialgroup to each row and, if material groups were chosen, keeps only the
        // matching rows.
        DataSet dataSet = getDataSetByClassified(dataSetBase,params);
        //查询价格调整
        QFilter fxfilter = new QFilter("entryentity.difftype", QCP.equals, "3");
        // Uses baseFilter but not manuFilter, so these rows are not limited by the permitted
        // production orgs; they are matched to report rows only through the join keys below.
        DataSet updateData = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult",
                "period,entryentity.obj costobject,costobject.manuorg AS entrymanuorg,entryentity.element.id AS elementid,entryentity.subelement.name AS subelement,entryentity.material AS material,entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdcurramount AS curupdatediff,entryentity.resource AS resource",
                new QFilter[] {baseFilter,fxfilter}, null);
        // In detail mode the material, version, auxiliary property and resource stay in the group
        // keys, so the join in step 4 can match each detail line.
        if(this.isShowDetail()) {
            //按照明细汇总
            updateData = updateData.groupBy(new String[] {"period","costobject","entrymanuorg","elementid",
                    "subelement","material","matversion","auxpty","resource"}).sum("curupdatediff").finish();
        }
        else{
            //汇总到要素
            updateData = updateData.groupBy(new String[] {"period","costobject","entrymanuorg","elementid", "subelement"}).sum("curupdatediff").finish();
            // Puts constant 0L into the four material columns so their layout matches the 0 values
            // that getGroupData writes into the report rows in non-detail mode.
            updateData = updateData.select("period,costobject,entrymanuorg,elementid,subelement,0L material,0L matversion,0L auxpty, 0L resource,curupdatediff");
        }
        //算成本对象合计
        DataSet updateSumData = updateData.groupBy(new String[] {"period","costobject","entrymanuorg"}).sum("curupdatediff").finish();
        // Same column layout as the element-level adjustment rows so the union works; at this
        // level elementid and subelement are null and the material columns are 0.
        updateSumData = updateSumData.select("period,costobject,entrymanuorg,null as elementid,null subelement,0L material,0L matversion,0L auxpty,0L resource,curupdatediff");
        // The adjustment set now holds both element-level rows and cost-object total rows.
        updateData = updateData.union(updateSumData);

        //1.汇总数据
        dataSet = getGroupData(dataSet);
        //2.匹配返回的字段值
        dataSet = unionDataSet(dataSet);
        //3.合计行
        Boolean showGroup = (Boolean) params.get("showGroup");
        // Groups once more by the report's display columns; when showGroup is true, the four
        // material columns are left out of the output.
        dataSet = getSumDataSet(dataSet,showGroup);
        //4.价格调整
        JoinDataSet join = dataSet.join(updateData, JoinType.LEFT);
        // Keys are period, cost object, element and subelement; entrymanuorg is grouped on but is
        // not a join key.
        join.on("period","period")
            .on("costobject","costobject")
            .on("elementid","elementid")
            .on("subelement","subelement");
        // Detail mode adds the material, version, auxiliary property and resource as keys,
        // matching the finer grouping made at the detail branch above.
        if(this.isShowDetail()){
            join.on("material","material")
                .on("matversion","matversion")
                .on("auxpty","auxpty")
                .on("resource","resource");
        }
        //5.select
        dataSet = join.select(dataSet.getRowMeta().getFieldNames(),new String[] {"curupdatediff"}).finish();
        // Adds the currency column, the subtotal label, the unit and material group rules, the
        // colour flag and the sort order columns.
        dataSet = dataSet.executeSql(getSelectFeilds());

        //6、补充小计合计
        return getAllDataSet(dataSet);
    }

    /**
     * Gives each row a materialgroup and applies the "specify material group" condition. Material
     * rows are classified by their own material. Other rows are classified by their cost object's
     * product.
     */
    private DataSet getDataSetByClassified(DataSet dataSet, Map<String, Object> params) {
        // Helper data mapping material to materialgroup under the chosen group standard; its rows
        // are joined on their material column.
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet((DynamicObjectCollection) params.get("mulMaterialGroup"),false,(DynamicObject) params.get("materialGrpStd"));
        //材料
        DataSet matDataSet = dataSet.filter("material != 0");
        //非材料
        DataSet notMatDataSet = dataSet.filter("material = 0");
        // Rows with a material look up the group of that material.
        matDataSet = matDataSet.leftJoin(materialDataSet).on("material","material")
                .select(dataSet.getRowMeta().getFieldNames(),new String[]{"materialgroup"}).finish();
        // Rows without a material (material = 0) use product, the cost object's material from
        // getQueryFields, as the lookup key.
        notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("product","material")
                .select(dataSet.getRowMeta().getFieldNames(),new String[]{"materialgroup"}).finish();
        // Both halves keep the input columns plus materialgroup, so they can be unioned directly.
        DataSet  allDataSet = DataSetUtils.union(matDataSet,notMatDataSet);

        // With no groups chosen, every row passes unfiltered.
        DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection) params.get("mulMaterialGroup");
        if(mulMaterialGroup != null && mulMaterialGroup.size() > 0){
            Set<Long> materialGroupId = (Set<Long>) params.get("materialGroupId");
            // materialGroupId holds the chosen groups plus their child groups, as resolved by
            // getMaterialGroup.
            if(materialGroupId != null && materialGroupId.size() > 0){
                //同时有产品明细和要素明细。则 产品明细的物料组要在按物料显示的条件范围内、要素明细的成本对象要与物料组的成本对象一致。
                DataSet dataSetCostObject = allDataSet.copy().filter("materialgroup in (" + StringUtils.join(materialGroupId, ",") + ")");
                Set<Long> costObjectIds = new HashSet<>();
                for (Iterator<Row> it1 = dataSetCostObject.iterator(); it1.hasNext(); ) {
                    Row row = it1.next();
                    costObjectIds.add(row.getLong("costobject"));
                }
                // Rows with a subelement must be in a chosen group; rows without one are kept for
                // any cost object that has at least one row in those groups. If no cost object
                // qualifies, the "1 = 2" filter returns an empty set with the same columns.
                if (costObjectIds.size() > 0) {
                    DataSet fenDataSet = allDataSet.copy().filter("subelement != null and materialgroup in (" + StringUtils.join(materialGroupId, ",") + ")");
                    DataSet proDataSet = allDataSet.copy().filter("subelement = null and costobject in (" + StringUtils.join(costObjectIds, ",") + ")");
                    allDataSet = DataSetUtils.union(fenDataSet, proDataSet);
                } else {
                    //按物料组过滤后没有对应的成本对象，直接返回空结果集
                    allDataSet = allDataSet.filter("1 = 2");
                }
            } else {
                //按物料组配置没有对应的物料组，直接返回空结果集
                allDataSet = allDataSet.filter("1 = 2");
            }
        }
        return allDataSet;
    }

    /**
     * Builds three total levels only from the cost object subtotal rows (subelement = the "小计"
     * label), so each amount is counted once. Quantity columns are written as 0; only the amount
     * columns are summed.
     */
    private DataSet getAllDataSet(DataSet dataSet){
        //添加小计信息并排序
        //1 成本中心小计
        DataSet costCenterSumData = dataSet.filter("subelement='".concat(this.total).concat("'"))
                .groupBy(new String[] {"entrycurrency", "entryperiod", "entrycostcenter", "entrycostcentername"}).sum("pdstartamount")
                .sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount")
                .sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish();
        // Pads the columns to the report layout. The cost center name gets the subtotal suffix,
        // and the row takes periodord 0 and costcenterord 1. Example: rows for cost center "A"
        // carry name "A" and costcenterord 0, so the "A小计" row sorts after them within the same
        // period.
        costCenterSumData = costCenterSumData.select(
                "entrycurrency,entryperiod,entrycostcenter,concat(entrycostcentername,'".concat(this.total).concat("') AS entrycostcentername,")
                        + "0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname,0 AS unit,0 AS elementid,'' as element,'' as subelement,0 as materialgroup,0 AS material,0 as matversion,0 AS auxpty,0 as resource,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,"
                        + "0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount,diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,0L as periodord,1L as costcenterord");
        //2 期间小计
        DataSet periodSumData = dataSet.filter("subelement='".concat(this.total).concat("'"))
                .groupBy(new String[] {"entrycurrency", "entryperiod"}).sum("pdstartamount").sum("pdcurramount")
                .sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish();
        // Period subtotal: the period name gets the suffix and periodord is 1. Example: period
        // "P1" becomes "P1小计", so it sorts after every cost center row of "P1", all of which have
        // periodord 0.
        periodSumData = periodSumData.select("entrycurrency," +
                "concat(entryperiod,'".concat(this.total).concat("') AS entryperiod,0 AS entrycostcenter,'' AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname,0 AS unit,0 AS elementid,'' as element,'' as subelement,0 as materialgroup,0 AS material,0 as matversion,0 AS auxpty,0 as resource,")
                .concat("0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,").concat("0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount,diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,1L as periodord,1L as costcenterord"));
        //3 合计
        DataSet allSumData = dataSet.filter("subelement='".concat(this.total).concat("'"))
                .groupBy(new String[] {"entrycurrency"}).sum("pdstartamount").sum("pdcurramount")
                .sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish();
        // Grand total over everything in one currency; entryperiod holds the "合计" label.
        allSumData = allSumData.select(
                "entrycurrency,'".concat(this.sum).concat("' AS entryperiod,0 AS entrycostcenter,'' AS entrycostcentername,")
                        + "0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname,0 AS unit,0 AS elementid,'' as element,'' as subelement,0 as materialgroup,0 AS material,0 as matversion,0 AS auxpty,0 as resource,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,"
                        + "0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount,diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,1L as periodord,1L as costcenterord");

        // Detail rows are projected onto the subtotal column list, which drops columns such as
        // costobject, costaccount and period. Sorting is done before the grand total is added, so
        // the sort does not place that row.
        DataSet unionData = dataSet.select(costCenterSumData.getRowMeta().getFieldNames()).union(costCenterSumData)
                .union(periodSumData)
                .orderBy(new String[] {"entryperiod", "periodord", "entrycostcentername", "costcenterord",
                        "entrycostobjectname", "element", "subelement"});
        unionData = unionData.union(allSumData);
        return unionData;
    }

    /**
     * First pass walks a copy and collects every element id plus the cost object ids of subtotal
     * rows. It then looks up the cost objects and the element and resource rate data. The second
     * pass writes each row's values in getRowMeta order, overriding some columns.
     */
    protected List<Object[]> count(DataSet dataSet, Boolean isShowDetail) {
        List<Object[]> dataList = new ArrayList<>();
        Set<Long> costObjectIds = new HashSet<>();
        Set<Long> elementIds = new HashSet<>();
        for (Iterator<Row> curRows = dataSet.copy().iterator(); curRows.hasNext();) {
            Row row = curRows.next();
            elementIds.add(row.getLong("elementid"));
            // Only subtotal rows contribute cost object ids, so only those rows get material
            // details from cad_costobject.
            if (this.total.equals(row.getString("subelement")))
                costObjectIds.add(row.getLong("entrycostobject"));//获取去重后的成本对象 ID集合
        }
        // bomversion is aliased to matversion so that a cost object's columns can be read with the
        // same names as the report columns in the switch below.
        DynamicObjectCollection costObjet = QueryServiceHelper.query("cad_costobject",
                "id,material,bomversion matversion,auxpty",
                new QFilter[] {new QFilter("id", "in", costObjectIds)});//查询小计行对应的成本对象
        //获取要素信息
        QFilter elementNameFilter = new QFilter("id", "in", elementIds);
        // Only elements of type 003 or 004 take part in the unit flag below.
        QFilter elementTypeFilter = new QFilter("type", "in", Arrays.asList("003", "004"));
        DynamicObjectCollection element = QueryServiceHelper.query("cad_element", "id",
                new QFilter[] {elementNameFilter, elementTypeFilter});
        Set<Long> existsElementIds = new HashSet<>();
        element.forEach(p -> existsElementIds.add(p.getLong("id")));
        // An element with a resource rate whose calcbasis is 001 gets unit flag 9 whenever its
        // unit is null.
        DynamicObjectCollection resource = QueryServiceHelper.query("cad_resourcerate", "element",
                new QFilter[] {new QFilter("element", "in",existsElementIds),new QFilter("calcbasis", "=", "001")});
        Set<Long> existsEleIds = new HashSet<>();
        resource.forEach(p -> existsEleIds.add(p.getLong("element")));

        // 33 columns in detail mode, 29 otherwise; each rowData array follows this order.
        Field[] fields = getRowMeta(isShowDetail).getFields();
        DynamicObject curCostObject = null;
        for (Iterator<Row> newRow = dataSet.iterator(); newRow.hasNext();) {
            Row row = newRow.next();
            // Non-null only for subtotal rows whose cost object was found. All other rows,
            // including the cost center, period and grand total rows with an empty subelement,
            // take the blanking branches below.
            curCostObject = this.total.equals(row.getString("subelement")) ? this.getCurCostObject(row.getLong("entrycostobject"), costObjet) : null;
            Object[] rowData = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                switch (name) {
                    // Rows that are not cost object subtotals show an empty status.
                    case "entrybizstatus":
                        if(curCostObject == null)
                            val = "";
                        break;
                    // Identity ids are zeroed on rows that are not subtotals, so only the subtotal
                    // line shows the cost center, cost object and org.
                    case "entrycostcenter":
                    case "entrycostobject":
                    case "entrymanuorg":
                        if(curCostObject == null)
                            val = 0L;
                        break;
                    // Names and period are nulled on rows that are not subtotals; this also blanks
                    // the labels on cost center and period subtotal rows.
                    case "entryperiod":
                    case "entrycostcentername":
                    case "entrycostobjectname":
                        if(curCostObject == null)
                            val = null;
                        break;
                    // Subtotal rows take the product's material, BOM version and auxiliary
                    // property from the cost object.
                    case "material":
                    case "matversion":
                    case "auxpty":
                        if(curCostObject != null)
                            val = curCostObject.getLong(name);
                        break;
                    // Only a null unit on an element of type 003/004 is replaced; any non-null
                    // unit is kept as is.
                    case "unit":
                        //单位为空且要素类型为003/004时，按是否配置资源费率给出标识
                        Long elementId = row.getLong("elementid");
                        // Element with a calcbasis-001 resource rate: flag 9.
                        if(val == null && existsElementIds.contains(elementId) && existsEleIds.contains(elementId))
                            val = 9L;
                        else if(val == null && existsElementIds.contains(elementId) && !existsEleIds.contains(elementId)){
                            // Detail example: pdcurrqty 0, pdcurramount 100, resource 5 gives 9;
                            // pdcurrqty 2 or pdcurramount 0 gives 11.
                            if(isShowDetail) {
                                if((row.get("pdcurrqty") == null || BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurrqty")) == 0 )&&
                                        row.get("pdcurramount") != null && BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurramount")) != 0 &&
                                        row.getLong("resource") >0){
                                    val = 9L;
                                }else {
                                    val = 11L;
                                }
                            } else {
                                // Without detail there is no resource column to test, so the flag
                                // is always 11 here.
                                val = 11L;
                            }
                        }
                        break;
                    default:break;
                }
                rowData[i] = val;
            }
            dataList.add(rowData);
        }
        return dataList;
    }

    /**
     * Linear search over the queried cost objects; returns null when the id was not returned, and
     * the row is then treated like a row that is not a subtotal.
     */
    private DynamicObject getCurCostObject(Long costObjectId, DynamicObjectCollection costObject) {
        for (DynamicObject cost : costObject)
            if (costObjectId.equals(cost.getLong("id")))
                return cost;
        return null;
    }

    /**
     * Wraps getRowMetaField so count and callers share one column order.
     */
    protected RowMeta getRowMeta(Boolean isShowDetail) {
        List<Field> field = getRowMetaField(isShowDetail);
        return new RowMeta((Field[]) field.toArray(new Field[0]));
    }

    /**
     * The four detail columns sit between subelement and pdstartqty; the capacity of 34 covers the
     * largest layout.
     */
    protected List<Field> getRowMetaField(Boolean isShowDetail) {
        List<Field> field = new ArrayList<Field>(34);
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
        if(isShowDetail){
            field.add(new Field("material", DataType.LongType));
            field.add(new Field("matversion", DataType.LongType));
            field.add(new Field("auxpty", DataType.LongType));
            field.add(new Field("resource", DataType.LongType));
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
     * One row per result entry; product (the cost object's material) is read only for material
     * group classification of non-material rows.
     */
    private String getQueryFields() {
        return "costobject,costobject.manuorg AS entrymanuorg,costaccount,period,period.name AS entryperiod,costcenter.id AS entrycostcenter,costcenter.name AS entrycostcentername,entryentity.obj AS entrycostobject,bizstatus AS entrybizstatus,entryentity.obj.name AS entrycostobjectname,entryentity.obj.material as product,entryentity.element.id AS elementid,entryentity.element.name AS element,entryentity.subelement.name AS subelement,entryentity.material AS material,entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdstartqty AS pdstartqty,entryentity.pdstartamount AS pdstartamount,entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,entryentity.pdcompqty AS pdcompqty,entryentity.pdcompanount AS pdcompanount,entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount,entryentity.totalqty AS totalqty,entryentity.totalamount AS totalamount,entryentity.stdqty AS stdqty,entryentity.stdamount AS stdamount,entryentity.diff AS diff,entryentity.diffqty AS diffqty,entryentity.diff AS diffamount,entryentity.costupdatediffamt AS totalupdatediff,entryentity.resource AS resource";
    }

    /**
     * Returns a costobject-to-unit set holding the base unit of each cost object's material, for
     * the left join in unionDataSet.
     */
    private DataSet getCostObjectUnit(DataSet data) {
        String algoKey = this.getClass().getName() + ".getCostObjectUnit";

        // Duplicate cost object ids collapse, so each cost object is queried once.
        Set<Long> costObjectIds = new HashSet<Long>();
        for (Iterator<Row> it = data.iterator(); it.hasNext();) {
            Row row = it.next();
            costObjectIds.add(row.getLong("entrycostobject"));
        }

        return QueryServiceHelper.queryDataSet(algoKey, "cad_costobject",
                "id costobject,material.baseunit.id unit",
                new QFilter[] {new QFilter("id", "in", costObjectIds)}, null);
    }

    /**
     * In detail mode the rows pass through unchanged. Otherwise the amounts are summed per cost
     * object, element, subelement and material group, and the four material columns are written as
     * 0.
     */
    private DataSet getGroupData(DataSet data) {
        if(isShowDetail())
            return data;
        String strSql = "select costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject, "
                + "entrybizstatus,entrycostobjectname,elementid,element,subelement,materialgroup,"
                + "0 AS material,0 AS matversion,0 AS auxpty, 0 AS resource,"
                + "sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,"
                + "sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,"
                + "sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,"
                + "sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,"
                + "sum(totalqty) AS totalqty,sum(totalamount) AS totalamount," + "sum(stdqty) AS stdqty,"
                + "sum(stdamount) AS stdamount," + "sum(diff) AS diff," + "sum(diffqty) AS diffqty,"
                + "sum(diffamount) AS diffamount," + "sum(totalupdatediff) AS totalupdatediff "
                + "group by costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrybizstatus,entrycostobjectname,elementid,element,subelement,materialgroup,material,matversion,auxpty,resource";

        // The group by still lists material, matversion, auxpty and resource, so input rows
        // differing only in those stay separate here; with those columns now 0, getSumDataSet
        // merges them.
        return data.executeSql(strSql);
    }

    private DataSet unionDataSet(DataSet data) {
        // The copy is the one iterated in getCostObjectUnit, leaving data for the join below.
        DataSet costObject = data.copy();
        costObject = this.getCostObjectUnit(costObject);

        // A left join, so rows whose cost object has no unit record keep a null unit.
        DataSet newData = data.leftJoin(costObject).on("entrycostobject", "costobject")
                .select(SELECTED_FIELDS).finish();
        return newData;
    }

    /**
     * Both branches emit the same columns. A row with a null subelement is a cost object line: it
     * gets the "小计" label, its cost object unit and materialgroup 0. colour is '1' when element is
     * null.
     */
    private String getSelectFeilds() {
        if(this.isShowDetail()) {
            // Detail mode keeps the unit on material lines (material > 0) and sets 9 on other
            // element lines. Example: subelement null and unit 123 gives subelement "小计", unit
            // 123, materialgroup 0.
            return "select costobject,entrymanuorg,costaccount,period,"
                    + currencyId + " AS entrycurrency," + "entryperiod," + "entrycostcenter," + "entrybizstatus," + "entrycostcentername," + "entrycostobject,"
                    + "entrycostobjectname,"
                    + "case when subelement is null then unit when material > 0 then unit else 9L end unit,"
                    + "elementid,element," + "case when subelement is null then '" + this.total
                    + "' else subelement end " + "subelement,"
                    + "case when subelement is null then 0L else materialgroup end materialgroup,"
                    + "material,matversion,auxpty,resource,pdstartqty,pdstartamount,"
                    + "pdcurrqty,pdcurramount," + "pdcompqty,pdcompanount," + "pdendqty,pdendamount,"
                    + "totalqty,totalamount," + "stdqty,stdamount," + "diff,diffqty,diffamount,totalupdatediff,curupdatediff,"
                    + "case when element is null then '1' else '0' end as colour,0L as periodord,0L as costcenterord";
        }
        else{
            // Non-detail mode sets every element line's unit to 9 and writes 0L into the four
            // material columns.
            return "select costobject,entrymanuorg,costaccount,period,"
                    + currencyId + " AS entrycurrency," + "entryperiod," + "entrycostcenter," + "entrybizstatus," + "entrycostcentername," + "entrycostobject,"
                    + "entrycostobjectname,"
                    + "case when subelement is null then unit else 9L end unit,"
                    + "elementid,element," + "case when subelement is null then '" + this.total
                    + "' else subelement end " + "subelement,"
                    + "case when subelement is null then 0L else materialgroup end materialgroup,"
                    + "0L material,0L matversion,0L auxpty, 0L resource,pdstartqty,pdstartamount,"
                    + "pdcurrqty,pdcurramount," + "pdcompqty,pdcompanount," + "pdendqty,pdendamount,"
                    + "totalqty,totalamount," + "stdqty,stdamount," + "diff,diffqty,diffamount,totalupdatediff,curupdatediff,"
                    + "case when element is null then '1' else '0' end as colour,0L as periodord,0L as costcenterord";

        }
    }


    /**
     * Final grouping of report rows by display columns; with showGroup the rows also merge across
     * material, version, auxiliary property and resource.
     */
    private DataSet getSumDataSet(DataSet dataSet,Boolean showGroup) {
        String strSql = "select costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject, "
                + "entrybizstatus,entrycostobjectname,unit,elementid,element,subelement,materialgroup,"
                + "sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,"
                + "sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,"
                + "sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,"
                + "sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,"
                + "sum(totalqty) AS totalqty,sum(totalamount) AS totalamount," + "sum(stdqty) AS stdqty,"
                + "sum(stdamount) AS stdamount," + "sum(diff) AS diff," + "sum(diffqty) AS diffqty,"
                + "sum(diffamount) AS diffamount," + "sum(totalupdatediff) AS totalupdatediff ";
        // Boolean unboxing here needs showGroup to have been put in params by getQFilter.
        if (showGroup){
            strSql += "group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrycostobjectname,unit,elementid,element,subelement,materialgroup";
        }
        else{
            // Without showGroup the four material columns are selected and grouped on, so detail
            // lines stay separate.
            strSql += ",material,matversion,auxpty,resource group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrycostobjectname,unit,elementid,element,subelement,"
                    + "materialgroup,material,matversion,auxpty,resource";
        }

        return dataSet.executeSql(strSql);
    }

    /**
     * Reads the isshowdetail flag from the plugin's filter; query, getGroupData and
     * getSelectFeilds each read it again.
     */
    private Boolean isShowDetail(){
        return this.getQueryParam().getFilter().getBoolean("isshowdetail");
    }
    /**
     * Turns the report filter into one QFilter over sca_calcresult headers and entries. It also
     * sets currencyId and stores material group options and the showGroup flag in params.
     */
    private QFilter getQFilter(ReportQueryParam reportQueryParam, Map<String, Object> params) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Org is always applied as an equality; its id is also used later to resolve material
        // groups.
        Object value = getFilterItemValue(filterInfo, "org");
        Long orgId = (Long) value;
        QFilter filter = new QFilter("org", QCP.equals, value);

        // Optional; getFilterItemValue turns a multi-select into a list of primary keys for the in
        // condition.
        value = getFilterItemValue(filterInfo, "manuorg");
        if (value != null)
            filter.and(new QFilter("costobject.manuorg", QCP.in, value));

        // Added even when no cost account is set, in which case the equality is on null.
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", QCP.equals, value));

        this.currencyId = (Long) getFilterItemValue(filterInfo, "currency");

        // Periods are matched with in, so a multi-select of periods works.
        value = getFilterItemValue(filterInfo, "period");
        filter.and(new QFilter("period", QCP.in, value));

        value = getFilterItemValue(filterInfo, "costcenter");
        if (value != null)
            filter.and(new QFilter("costcenter", QCP.in, value));

        List<Long> costObjectIds = new ArrayList<Long>(10);
        // Selected cost objects are swapped for the ids found by getMainCostobjectIds under the
        // filter built so far; an empty result leaves an empty in list.
        DynamicObjectCollection costobjcts = filterInfo.getDynamicObjectCollection("costobject");
        if (costobjcts != null) {
            costObjectIds = costobjcts.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        }
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            Set<Long> mainCostObjectIds;
            mainCostObjectIds = getMainCostobjectIds(filter, costObjectIds);
            filter.and(new QFilter("costobject", QCP.in, mainCostObjectIds));
        }

        // Only the values A and B restrict the business status; any other value applies no status
        // filter.
        String bizstatus = (String) getFilterItemValue(filterInfo, "bizstatus");
        if ("A".equals(bizstatus) || "B".equals(bizstatus))
            filter.and(new QFilter("bizstatus", QCP.equals, bizstatus));

        // Limits entries to the listed calculation types and data types, and is applied to every
        // query built from this filter.
        filter.and(new QFilter("entryentity.caltype", "in", new String[] {"1", "2", "3", "4", "5"}));
        filter.and(new QFilter("entryentity.datatype", "in", new String[] {"1", "98", "99"}));

        // 物料
        Set<Long> mulMaterialIdSet = new HashSet<>(16);
        Set<Long> costObjectIdSet = new HashSet<>(16);
        // With materials chosen, an entry matches if it has one of those materials or if it is a
        // caltype 5 entry of a cost object that has such a material.
        DynamicObjectCollection mulgroupmaterial = filterInfo.getDynamicObjectCollection("mulgroupmaterial");
        if (mulgroupmaterial != null) {
            // 查询物料
            mulMaterialIdSet = mulgroupmaterial.stream().map(object -> object.getLong("id")).collect(Collectors.toSet());
            if (mulMaterialIdSet != null && mulMaterialIdSet.size() > 0) {
                // Uses the filter as built so far, so the cost object lookup honours org, period
                // and the other conditions above.
                costObjectIdSet = this.getCostObjectIdSet(filter, mulMaterialIdSet);
                QFilter matfilter = new QFilter("entryentity.material", QCP.in, mulMaterialIdSet).or(new QFilter("costobject",QCP.in,costObjectIdSet).and(new QFilter("entryentity.caltype", "=", "5")));
                filter.and(matfilter);
            }
        }
        //物料组分类
        DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
        // Passed on even when null; getDataSetByClassified hands it to MaterialGroupHelper.
        params.put("materialGrpStd",materialGrpStd);
        //指定按物料组分类
        DynamicObjectCollection mulmaterialgroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        params.put("mulMaterialGroup",mulmaterialgroup);
        // materialGroupId is set only when groups were chosen; getDataSetByClassified treats a
        // missing or empty set as "no rows".
        if(mulmaterialgroup != null){
            //只查询指定的物料组
            params.put("materialGroupId",this.getMaterialGroup(materialGrpStd,mulmaterialgroup,orgId));
        }
        //物料组 小计 合计
        Boolean showgroup = filterInfo.getBoolean("showgroup");
        // Read back in query and passed to getSumDataSet.
        params.put("showGroup",showgroup);
        return filter;
    }

    /**
     * 获取主产品过滤条件
     * @param filter       成本中心，期间，核算组织，核算成本项目
     * @param costObjectIds 适用成本对象
     * @return 主产品成本对象ID
     */
    private static Set<Long> getMainCostobjectIds(QFilter filter, List<Long> costObjectIds) {
        // Combines the given filter with a caltype 5 entry condition and, when ids are given, an
        // entry obj condition. It returns the distinct header costobject ids of the matching
        // results.
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.add(filter);
        Set<Long> ids = new HashSet<>(16);
        calResultFilter.add(new QFilter("entryentity.caltype", "=", "5"));
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.obj", QCP.in, costObjectIds));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult", "costobject", calResultFilter.toArray(new QFilter[0]), "");
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("costobject"));
            }
        }
        // The DataSet is closed after it has been read.
        if (dataSet != null) {
            dataSet.close();
        }
        return ids;
    }

    /**
     * Expands each chosen material group to itself and all its children, within the groups the
     * business service allows for this org under the given standard.
     */
    private Set<Long> getMaterialGroup(DynamicObject materialGrpStd, DynamicObjectCollection mulmaterialgroup,Long orgId) {
        Set<Long> materialGroupSet = new HashSet<>(16);
        List<Long> createOrgIds = new ArrayList<>(1);
        createOrgIds.add(orgId);
        // Asks the bd master data service for the bd_material group filter that applies to these
        // orgs and this standard.
        QFilter groupFilter = (QFilter)DispatchServiceHelper.invokeBizService("bd","bd","IMasterDataStandardService","getGroupByOrgs",new Object[]{"bd_material", createOrgIds, materialGrpStd.getLong("id"), true});
        String longNumberDLM = "!";
        QFilter filter = null;
        for (DynamicObject materialGroup:mulmaterialgroup) {
            if (materialGroup != null) {
                String groupLongNum = materialGroup.getString("longnumber");
                // Children share the parent's long number followed by "!". Example: group "01"
                // matches "01" itself and "01!02", but not "012".
                QFilter temFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
                temFilter.or(new QFilter("longnumber", "=", groupLongNum));  // 包含子分类
                // The conditions for the chosen groups are or-ed together, so a match with any
                // chosen group is enough.
                filter = filter == null ? temFilter : filter.or(temFilter);
            }
        }
        if (filter != null) {
            groupFilter.and(filter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup","id,number,name,standard,longnumber,isleaf",groupFilter.toArray(),"number asc");
        if (dynamicObjects != null) {
            materialGroupSet = dynamicObjects.stream().map(object -> object.getLong("id")).collect(Collectors.toSet());
        }
        return materialGroupSet;
    }

    /**
     * Returns the header cost objects of results that have an entry with one of the given
     * materials under the base filter.
     */
    private Set<Long> getCostObjectIdSet(QFilter baseFilter, Set<Long> mulMaterialIdSet) {
        QFilter filter = new QFilter("entryentity.material",QCP.in, mulMaterialIdSet);
        filter.and(baseFilter);
        Set<Long> costObjectIdSet = new HashSet<>(16);
        // 查询符合物料的成本对象
        DynamicObjectCollection dys = QueryServiceHelper.query("sca_calcresult","costobject", filter.toArray());
        if (dys != null) {
            costObjectIdSet = dys.stream().map(costObject -> {
                return costObject.getLong("costobject");
            }).collect(Collectors.toSet());
        }
        return costObjectIdSet;
    }

    /**
     * Normalizes a filter value: null when unset, the primary key for a single object, a list of
     * primary keys for a collection, and otherwise the raw value.
     */
    private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem == null || filterItem.getValue() == null)
            return null;
        Object value = filterItem.getValue();
        if (value instanceof DynamicObject)
            return ((DynamicObject) value).getPkValue();
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection values = (DynamicObjectCollection) value;
            return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
        return value;
    }

}
