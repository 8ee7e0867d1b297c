/*
 * Turns cost-difference records read from sca_diffcalcresult into report rows of start, current,
 * completion, end and total quantities and amounts. Rows are grouped by period and, depending on
 * the displaymodel filter, by cost center and cost object, by cost center and product, or by
 * product alone. query fetches header-plus-entry rows and takes one of three paths. With no flag
 * set, getBaseDataSet aggregates and getListData builds summary rows. With issubelement set, the
 * overloaded isSubelement breaks amounts down by cost element and subelement under a subtotal row
 * per group, optionally splitting them across expense items from sca_mfgfeeallocco; otherwise the
 * raw rows are returned. Every output row is an Object[] laid out by getRowMetaField and addressed
 * through getListFieldIndex. The filter builders also set the static amtprecision, which
 * getAmtPrecision falls back to.
 */
package kd.macc.sca.report.restore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Besides the ReportQueryParam passed to query, the flag readers and getAmtPrecision read the
 * filter returned by getQueryParam, so both sources must describe the same query.
 */
public class OutlayCostsQueryPlugin extends AbstractReportListDataPlugin {
    /** 日志对象 */
    protected static final Log logger = LogFactory.getLog(OutlayCostsQueryPlugin.class);
    /**
     * This is the fallback scale for amounts on output rows when the running query carries no
     * currency DynamicObject. It is 10 until a currency filter
     * holding a DynamicObject sets it in getQFilter or getQFilters. Because it is static, the
     * value set by one query applies to every instance until the next query sets it.
     */
    private static Integer amtprecision = Integer.valueOf(10);

    /**
     * Header-level quantity columns. getBaseDataSet takes their max and then sums them, and
     * getListData copies them into the startqty through totalqty output columns.
     */
    protected static final String[] qtyFields = new String[]{"startqtys", "currqtys", "compqtys", "endqtys", "totalqtys"};
    /**
     * The five stage arrays hold the same thirteen measures in the same order, one prefix per
     * stage. They drive the select lists, the grouped sums, the subtotal additions and the
     * allocation scaling. Each name must also be produced by getQueryFields and declared in
     * getRowMetaField, since the group sums and row-index lookups use the same names.
     */
    protected static final String[] startFields = new String[]{"startqty", "startamt", "startdiffqty", "startmadediff", "startmadeupamt", "startunjoindiffamt", "startstdcostupamt", "startorddiff", "startinvoicediff", "startfeediff", "startfalldiff", "startotherdiff", "startactcostupamt"};
    protected static final String[] currFields = new String[]{"currqty", "curramt", "currdiffqty", "currmadediff", "currmadeupamt", "currunjoindiffamt", "currstdcostupamt", "currorddiff", "currinvoicediff", "currfeediff", "currfalldiff", "currotherdiff", "curractcostupamt"};
    protected static final String[] compFields = new String[]{"compqty", "compamt", "compdiffqty", "compmadediff", "compmadeupamt", "compunjoindiffamt", "compstdcostupamt",  "comporddiff",  "compinvoicediff", "compfeediff", "compfalldiff", "compotherdiff", "compactcostupamt"};
    protected static final String[] endFields = new String[]{"endqty", "endamt", "enddiffqty", "endmadediff", "endmadeupamt", "endunjoindiffamt", "endstdcostupamt", "endorddiff", "endinvoicediff", "endfeediff", "endfalldiff", "endotherdiff", "endactcostupamt"};
    protected static final String[] totalFields = new String[]{"totalqty", "totalamt", "totaldiffqty", "totalmadediff", "totalmadeupamt", "totalunjoindiffamt", "totalstdcostupamt", "totalorddiff", "totalinvoicediff", "totalfeediff", "totalfalldiff", "totalotherdiff", "totalactcostupamt"};

    /**
     * Appends each name with a leading comma, so the buffer must already hold at least one column;
     * a target that is not a StringBuilder is left untouched.
     */
    private void addfields(Object target, String[] fields) {
        if (target instanceof StringBuilder) {
            for (int i= 0; i < fields.length; i++)
                ((StringBuilder)target).append(",").append(fields[i]);
        }
    }

    /**
     * Registers a sum aggregate per field on the group-by; the later select strings refer to the
     * results by the same field names.
     */
    private void sumfields(GroupbyDataSet groupBy, String[] fields) {
        for (int i= 0; i < fields.length; i++)
            groupBy.sum(fields[i]);
    }

    /**
     * Adds each field of row into sumRow at the same index, with null on either side counting as
     * zero; isSubelement accumulates its subtotal rows this way. Example: a sumRow startamt of 100
     * and a row startamt of null give 100.
     */
    private void sumRowFields(String[] fields, Object[] row, Object[] sumRow) {
        String field = null;
        for (int j= 0; j < fields.length; j++) {
            field = fields[j];
            sumRow[getListFieldIndex(field)] = getAmt(sumRow, field).add(getAmt(row, field));
        }
    }

    /**
     * Registers a max aggregate per field; getBaseDataSet uses it for header quantities that can
     * repeat across the rows of a group.
     */
    private void maxfields(GroupbyDataSet groupBy, String[] fields) {
        for (int i= 0; i < fields.length; i++)
            groupBy.max(fields[i]);
    }

    /**
     * Normalizes a filter value for a QFilter: a single DynamicObject becomes its primary key, a
     * DynamicObjectCollection becomes a list of primary keys, and anything else is returned as is.
     * Returns null when the item is absent or has no value, which callers use to skip optional
     * conditions.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null) {
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject)
                return ((DynamicObject)value).getPkValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection values = (DynamicObjectCollection)value;
                return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            return value;
        }
        return null;
    }

    /**
     * getQFilter runs first, and it also refreshes the static amtprecision before any rows are
     * formatted. The same sca_diffcalcresult dataset feeds both the summary path and the
     * subelement path.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        QFilter filter = getQFilter(reportQueryParam);
        ORM orm = ORM.create();
        String algoKey = getClass().getName() + ".query";

        String selectFields = getQueryFields();

        DataSet leftDataSet = orm.queryDataSet(algoKey, "sca_diffcalcresult", selectFields, filter
                .toArray());
        // Summary path, taken when none of issubelement, isdetail and iscy is set: rows are built
        // in memory and wrapped in a new dataset with the report's row meta.
        if (!isSubelement() && !isDetail() && !iscy()) {
            List<Object[]> dataList = getListData(leftDataSet);
            return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), getRowMeta());
        }

        // With issubelement set, the element breakdown is built. If only isdetail or iscy is set,
        // the unaggregated query result is returned as is.
        if (isSubelement())
            return isSubelement(leftDataSet, reportQueryParam);
        return leftDataSet;
    }

    /**
     * Reads expense-item allocations for the iscy join in isSubelement. Rows are filtered by
     * getQFilters, grouped by period, element, subelement and expense item plus the display mode's
     * keys, and allocamt is summed. The columns returned are the join keys isSubelement uses:
     * costobject for mode 1, entryproduct for modes 2 and 3, and benefcostcenter for modes 1 and
     * 2.
     */
    private DataSet getExpenseItemSubelemenDataSet(int displaymodel, ReportQueryParam reportQueryParam) {
        ORM orm = ORM.create();
        StringBuilder selectFields = new StringBuilder();
        selectFields
                .append("period,entryentity.element element,entryentity.subelement subelement,entryentity.allocamt allocamt,expenseitem,expenseitem.name expenseitemname");
        // Each display mode selects only the keys it groups and joins on; any other displaymodel
        // value adds none of them.
        if (displaymodel == 1) {
            selectFields.append(",benefcostcenter,entryentity.costobject costobject,entryentity.costobject.bizstatus");
        } else if (displaymodel == 2) {
            selectFields.append(",benefcostcenter,entryentity.costobject.material AS entryproduct,entryentity.costobject costobject");
        } else if (displaymodel == 3) {
            selectFields.append(",entryentity.costobject.material AS entryproduct,entryentity.costobject costobject");
        }
        QFilter qFilters = getQFilters(reportQueryParam);

        String algoKey = getClass().getName() + ".query";
        DataSet subSelect = orm.queryDataSet(algoKey, "sca_mfgfeeallocco", selectFields.toString(), qFilters
                .toArray());

        StringBuilder groupFields = new StringBuilder();
        groupFields.append("period,element,subelement,expenseitem,expenseitemname");
        if (displaymodel == 1) {
            groupFields.append(",benefcostcenter,costobject");
        } else if (displaymodel == 2) {
            groupFields.append(",benefcostcenter,entryproduct,costobject");
        } else if (displaymodel == 3) {
            groupFields.append(",entryproduct,costobject");
        }
        // The group keys are the aliases selected above, so both lists must stay in step.
        String[] groupFieldArr = groupFields.toString().split(",");
        GroupbyDataSet groupBy = subSelect.groupBy(groupFieldArr).sum("allocamt");

        selectFields.setLength(0);
        selectFields.append("period,element,subelement,expenseitem,expenseitemname,allocamt");
        if (displaymodel == 1) {
            selectFields.append(",benefcostcenter,costobject");
        } else if (displaymodel == 2) {
            selectFields.append(",benefcostcenter,entryproduct");
        } else if (displaymodel == 3) {
            selectFields.append(",entryproduct");
        }
        DataSet select = null;
        // For the product modes the first grouping still keeps costobject, so a second grouping
        // without it sums allocamt over every cost object of the same product. Example: cost
        // objects O1 with 30 and O2 with 20, under one product, period, element, subelement and
        // expense item, give one row with 50.
        if (displaymodel == 2 || displaymodel == 3) {
            DataSet ds = groupBy.finish();
            List<String> grouplist = (List<String>)Arrays.<String>stream(groupFieldArr).collect(Collectors.toList());
            grouplist.remove("costobject");
            GroupbyDataSet allgs = ds.groupBy(grouplist.<String>toArray(new String[0]));
            allgs.sum("allocamt");
            // costobject is left out of this select because it no longer exists after the
            // regrouping.
            select = allgs.finish().select(selectFields.toString());
        } else {
            select = groupBy.finish().select(selectFields.toString());
        }
        return select;
    }

    /**
     * Builds the element and subelement breakdown. It sums the stage measures per dimension,
     * element, subelement and currency, adding material when isdetail is set, and joins
     * expense-item allocations when iscy is set. For each dimension group it then emits a subtotal
     * row followed by its detail rows; when iscy is set, the detail amounts are scaled by their
     * allocation share.
     */
    private DataSet isSubelement(DataSet leftDataSet, ReportQueryParam reportQueryParam) {
        boolean isDetail = isDetail();
        boolean iscy = iscy();
        int displaymodel = displaymodel();

        // cos is the select list for the grouped dataset: the same keys as grouplist plus the
        // summed measures. It is extended again inside the iscy union.
        StringBuilder cos = new StringBuilder();
        cos.append("period,periodnumber");
        if (displaymodel == 1) {
            cos
                    .append(",costcenter,costcenternumber,costobject,costobjectbillno,bizstatus");
        } else if (displaymodel == 2) {
            cos.append(",costcenter,costcenternumber,entryproduct,productnumber");
        } else if (displaymodel == 3) {
            cos.append(",entryproduct,productnumber");
        }
        cos.append(",element,elementnumber,elementname,subelement,subelementnumber,subelementname,bookcurrency");
        addfields(cos, startFields);
        addfields(cos, currFields);
        addfields(cos, compFields);
        addfields(cos, endFields);
        addfields(cos, totalFields);
        List<String> grouplist = new ArrayList<>(10);
        grouplist.add("period");
        grouplist.add("periodnumber");
        if (displaymodel == 1) {
            grouplist.add("costcenter");
            grouplist.add("costcenternumber");
            grouplist.add("costobject");
            grouplist.add("costobjectbillno");
            grouplist.add("bizstatus");
        } else if (displaymodel == 2) {
            grouplist.add("costcenter");
            grouplist.add("costcenternumber");
            grouplist.add("entryproduct");
            grouplist.add("productnumber");
        } else if (displaymodel == 3) {
            grouplist.add("entryproduct");
            grouplist.add("productnumber");
        }
        grouplist.add("element");
        grouplist.add("elementnumber");
        grouplist.add("elementname");
        grouplist.add("subelement");
        grouplist.add("subelementnumber");
        grouplist.add("subelementname");
        grouplist.add("bookcurrency");
        // Detail rows are ordered by element number and subelement number, then by material number
        // when isdetail is set; expenseitem is appended later for iscy.
        List<String> order = new ArrayList<>();
        order.add("elementnumber");
        order.add("subelementnumber");
        // With isdetail set, the material attributes join the grouping, so each material gets its
        // own detail row.
        if (isDetail) {
            cos.append(",material,materialnumber,materialname,matversion,auxpty,baseunit");
            grouplist.add("material");
            grouplist.add("materialnumber");
            grouplist.add("materialname");
            grouplist.add("matversion");
            grouplist.add("auxpty");
            grouplist.add("baseunit");
            order.add("materialnumber");
        }

        GroupbyDataSet groupBy = leftDataSet.groupBy(grouplist.toArray(new String[0]));
        sumfields(groupBy, startFields);
        sumfields(groupBy, currFields);
        sumfields(groupBy, compFields);
        sumfields(groupBy, endFields);
        sumfields(groupBy, totalFields);

        // Groups, projects to cos and sorts; select is reassigned below when iscy is set,
        // otherwise this ordered dataset goes straight into addMap.
        DataSet select = groupBy.finish().select(cos.toString()).orderBy(order.toArray(new String[0]));
        if (iscy) {
            order.add("expenseitem");
            DataSet select2 = getExpenseItemSubelemenDataSet(displaymodel, reportQueryParam);
            if (displaymodel == 1) {
                // Rows whose material is 0 or null are left-joined to the allocations on period,
                // cost center against benefcostcenter, element, subelement and cost object, so one
                // row can fan out into one row per expense item. Rows with a material get null
                // allocamt, expenseitem and expenseitemname. copy() feeds the join while the
                // original select feeds the second union branch. The left select reads cos before
                // the cos.append in the union argument runs, because the receiver chain is
                // evaluated first; so both sides end with the same three extra columns.
                select = select.copy().filter("material=0 or material is null").leftJoin(select2)
                        .on("period", "period").on("costcenter", "benefcostcenter").on("element", "element")
                        .on("subelement", "subelement").on("costobject", "costobject")
                        .select(cos.toString().split(","), new String[] {"allocamt", "expenseitem", "expenseitemname"}).finish()
                        .union(select
                                .filter("material<>0 and material is not null")
                                .select(cos.append(",null AS allocamt,null AS expenseitem,null as expenseitemname").toString()))
                        .orderBy(order.toArray(new String[0]));
            } else if (displaymodel == 2) {
                // Same as mode 1, but joined on entryproduct instead of cost object, to match the
                // product-level allocation rows.
                select = select.copy().filter("material=0 or material is null").leftJoin(select2)
                        .on("period", "period").on("costcenter", "benefcostcenter").on("element", "element")
                        .on("subelement", "subelement").on("entryproduct", "entryproduct")
                        .select(cos.toString().split(","), new String[] {"allocamt", "expenseitem", "expenseitemname"}).finish()
                        .union(select
                                .filter("material<>0 and material is not null")
                                .select(cos.append(",null AS allocamt,null AS expenseitem,null as expenseitemname").toString()))
                        .orderBy(order.toArray(new String[0]));
            } else if (displaymodel == 3) {
                // Mode 3 has no cost center key, so the join uses only period, element, subelement
                // and entryproduct.
                select = select.copy().filter("material=0 or material is null").leftJoin(select2)
                        .on("period", "period")
                        .on("element", "element").on("subelement", "subelement").on("entryproduct", "entryproduct")
                        .select(cos.toString().split(","), new String[] {"allocamt", "expenseitem", "expenseitemname"}).finish()
                        .union(select
                                .filter("material<>0 and material is not null")
                                .select(cos.append(",null AS allocamt,null AS expenseitem,null as expenseitemname").toString()))
                        .orderBy(order.toArray(new String[0]));
            }
        }
        // Converts each row through getObjectRow and buckets the rows by the mode's dimension key;
        // each bucket becomes one subtotal plus the rows below it.
        Map<String, List<Object[]>> map = addMap(select);

        List<Object[]> dataList = new ArrayList<>(10);

        List<Map.Entry<String, List<Object[]>>> entryList = new ArrayList<>(map.entrySet());

        // Entries are reordered with MapKeyComparator over their string keys, so the group order
        // in the output follows that comparator, not the dataset order.
        Collections.sort(entryList, new MapKeyComparator());

        Iterator<Map.Entry<String, List<Object[]>>> iter = entryList.iterator();
        Map.Entry<String, List<Object[]>> tmpEntry = null;
        List<Object[]> items = null;
        String periodId = null;
        String costcenterId = null;
        String costobjectId = null;
        String bizstatus = null;
        String productId = null;
        String bookcurrency = null;
        Object[] countRowData = null;
        Object[] row = null;
        Map<String, BigDecimal> allocamtMap = null;
        Map<String, BigDecimal> absAllocamtMap = null;
        String subkey = null;
        BigDecimal allocam = BigDecimal.ZERO;
        // Quantities per product from getProductQtys, keyed three ways; they fill the subtotal's
        // quantity columns after the detail loop.
        Map<Object, Map<Object, BigDecimal[]>> proqtys = getProductQtys(reportQueryParam);
        Map<String, String> costobjectMap = new HashMap<>(8);
        Map<String, Map<String, String>> costObInfoMap = new HashMap<>(16);
        Map<String, Map<String, String>> costObMatInfoMap = new HashMap<>(16);
        // Cost object master data is fetched once for all products in proqtys. It is indexed by
        // cost object id for mode 1 and by material master id for modes 2 and 3. When several cost
        // objects share a material, the last one read wins in costObMatInfoMap.
        QFilter costobQF = new QFilter("material.masterid", "in", proqtys.keySet());
        DynamicObjectCollection costObQuery = QueryServiceHelper
                .query("cad_costobjectf7", "id,material.masterid,material.name,material.baseunit.id,bomversion,auxpty", new QFilter[]{costobQF});
        Map<String, String> result = null;
        for (DynamicObject query : costObQuery) {
            result = new HashMap<>(8);
            result.put("costobject", query.getString("id"));
            result.put("material", query.getString("material.name"));
            result.put("matversion", query.getString("bomversion"));
            result.put("auxpty", query.getString("auxpty"));
            result.put("baseunit", query.getString("material.baseunit.id"));
            costObInfoMap.put(query.getString("id"), result);
            costObMatInfoMap.put(query.getString("material.masterid"), result);
        }

        // One iteration per dimension group: build the subtotal, scale and append the detail rows,
        // then set the subtotal's quantities and prices.
        while (iter.hasNext()) {
            tmpEntry = iter.next();
            items = tmpEntry.getValue();
            // The key layout comes from addMap. Mode 1 is
            // period@costcenter@costobject@bizstatus@bookcurrency, mode 2 is
            // period@costcenter@entryproduct@bookcurrency, and mode 3 is
            // period@entryproduct@bookcurrency. In mode 3, keys[1] is the product, so costcenterId
            // holds the product id there.
            String[] keys = ((String)tmpEntry.getKey()).split("@");
            periodId = keys[0];
            costcenterId = keys[1];
            // The subtotal row starts empty at the full row-meta length. Only the period, the
            // localized label under key OutlayCostsQueryPlugin_0 in the element column, and the
            // dimension fields are set now; its measures accumulate below.
            countRowData = new Object[getRowMeta().getFields().length];
            countRowData[getListFieldIndex("period")] = periodId;
            countRowData[getListFieldIndex("element")] = ResManager.loadKDString("小计", "OutlayCostsQueryPlugin_0", "macc-sca-form", new Object[0]);
            if (displaymodel == 1) {
                costobjectId = keys[2];
                bizstatus = keys[3];
                bookcurrency = keys[4];
                // Mode 1 fills the subtotal's material attributes from the cost object looked up
                // by id, and its dimension values come from the key, since getObjectRow leaves
                // these columns blank on the detail rows of this path.
                costobjectMap = costObInfoMap.get(costobjectId);

                countRowData[getListFieldIndex("costobject")] = costobjectMap.get("costobject");
                countRowData[getListFieldIndex("bizstatus")] = bizstatus;
                countRowData[getListFieldIndex("bookcurrency")] = bookcurrency;
                countRowData[getListFieldIndex("material")] = costobjectMap.get("material");
                countRowData[getListFieldIndex("matversion")] = costobjectMap.get("matversion");
                countRowData[getListFieldIndex("auxpty")] = costobjectMap.get("auxpty");
                countRowData[getListFieldIndex("baseunit")] = costobjectMap.get("baseunit");
                countRowData[getListFieldIndex("costcenter")] = costcenterId;
            } else if (displaymodel == 2) {
                productId = keys[2];
                bookcurrency = keys[3];
                // Modes 2 and 3 look the product up by material master id. When no cost object
                // matches, the product, currency and material columns stay empty, while mode 2
                // still sets the cost center.
                costobjectMap = costObMatInfoMap.get(productId);
                if (costobjectMap != null) {
                    countRowData[getListFieldIndex("entryproduct")] = productId;
                    countRowData[getListFieldIndex("bookcurrency")] = bookcurrency;
                    countRowData[getListFieldIndex("material")] = costobjectMap.get("material");
                    countRowData[getListFieldIndex("matversion")] = costobjectMap.get("matversion");
                    countRowData[getListFieldIndex("auxpty")] = costobjectMap.get("auxpty");
                    countRowData[getListFieldIndex("baseunit")] = costobjectMap.get("baseunit");
                }
                countRowData[getListFieldIndex("costcenter")] = costcenterId;
            } else if (displaymodel == 3) {
                productId = keys[1];
                bookcurrency = keys[2];
                costobjectMap = costObMatInfoMap.get(productId);
                if (costobjectMap != null) {
                    countRowData[getListFieldIndex("entryproduct")] = productId;
                    countRowData[getListFieldIndex("bookcurrency")] = bookcurrency;
                    countRowData[getListFieldIndex("material")] = costobjectMap.get("material");
                    countRowData[getListFieldIndex("matversion")] = costobjectMap.get("matversion");
                    countRowData[getListFieldIndex("auxpty")] = costobjectMap.get("auxpty");
                    countRowData[getListFieldIndex("baseunit")] = costobjectMap.get("baseunit");
                }
            }

            // The subtotal is added before its detail rows so that it appears first; its array is
            // filled in afterwards through the same reference.
            dataList.add(countRowData);

            allocamtMap = new HashMap<>();
            absAllocamtMap = new HashMap<>();
            // When iscy is set, allocamt is totalled per element@subelement within this group;
            // these totals are the divisors that split each row's measures among expense items.
            if (iscy) {
                logger.info("OutlayCostsQueryPlugin.log计算之前维度：period=" + periodId + "costcenter=" + costcenterId + "entryproduct=" + productId + "costobject=" + costobjectId);


                for (int i = 0; i < items.size(); i++) {
                    row = items.get(i);
                    subkey = row[getListFieldIndex("element")] + "@" + row[getListFieldIndex("subelement")];
                    // computeIfAbsent seeds zero for a new key; the sum is then stored back with
                    // put because BigDecimal is immutable.
                    allocam = allocamtMap.computeIfAbsent(subkey, k -> BigDecimal.ZERO);
                    allocam = allocam.add(getAmt(row, "allocamt"));
                    allocamtMap.put(subkey, allocam);
                }

                for (Map.Entry<String, BigDecimal> entry : allocamtMap.entrySet()) {
                    logger.info("OutlayCostsQueryPlugin.log成本子要素费用项目总额：element@subelement=" + entry.getKey() + "allocam=" + entry
                            .getValue());
                }


                // Absolute totals are built only for the element@subelement keys whose signed
                // total is zero, and they then take precedence in the split below.
                if (allocamtMap.values().stream().anyMatch(v -> v.compareTo(BigDecimal.ZERO) == 0)) {
                    for (int i = 0; i < items.size(); i++) {
                        row = items.get(i);
                        subkey = row[getListFieldIndex("element")] + "@" + row[getListFieldIndex("subelement")];
                        if (allocamtMap.get(subkey).compareTo(BigDecimal.ZERO) != 0)
                            continue;
                        allocam = absAllocamtMap.computeIfAbsent(subkey, k -> BigDecimal.ZERO);
                        allocam = allocam.add(getAmt(row, "allocamt").abs());
                        absAllocamtMap.put(subkey, allocam);
                    }
                }
            }

            // Each detail row is scaled first and only then added to the subtotal, so the subtotal
            // sums the scaled values. Example: with a signed total of 120 and a row allocamt of
            // 30, every stage measure on that row is multiplied by 0.25, so a startamt of 400
            // becomes 100. Rows with a null allocamt, such as material rows from the union, pass
            // through unscaled.
            for (int i = 0; i < items.size(); i++) {
                row = items.get(i);
                if (iscy) {
                    subkey = row[getListFieldIndex("element")] + "@" + row[getListFieldIndex("subelement")];
                    // A zero signed total would leave no share, so those keys use absolute values.
                    // Example: allocations of +50 and -50 give an absolute total of 100, and each
                    // row gets a share of 0.5.
                    if (absAllocamtMap != null && absAllocamtMap.containsKey(subkey)) {
                        allocam = absAllocamtMap.get(subkey);
                        // The total is rounded to the amount precision before it is used as the divisor.
                        allocam = allocam.setScale(getAmtPrecision(), RoundingMode.HALF_UP);
                        calculationAbsItems(row, startFields, allocam);
                        calculationAbsItems(row, currFields, allocam);
                        calculationAbsItems(row, compFields, allocam);
                        calculationAbsItems(row, endFields, allocam);
                        calculationAbsItems(row, totalFields, allocam);
                    } else if (allocamtMap != null && allocamtMap.containsKey(subkey)) {
                        allocam = allocamtMap.get(subkey);
                        allocam = allocam.setScale(getAmtPrecision(), RoundingMode.HALF_UP);
                        calculationItems(row, startFields, allocam);
                        calculationItems(row, currFields, allocam);
                        calculationItems(row, compFields, allocam);
                        calculationItems(row, endFields, allocam);
                        calculationItems(row, totalFields, allocam);
                    }
                }
                dataList.add(row);
                sumRowFields(startFields, row, countRowData);
                sumRowFields(currFields, row, countRowData);
                sumRowFields(compFields, row, countRowData);
                sumRowFields(endFields, row, countRowData);
                sumRowFields(totalFields, row, countRowData);
            }

            // The five subtotal quantities start as nulls. If no quantity entry matches, they stay
            // null, so the subtotal shows no quantities and setPrice computes no prices.
            BigDecimal[] productTotalQtys = new BigDecimal[5];
            if (displaymodel == 1) {
                // Mode 1 searches every product's map for the period&costobject&costcenter key,
                // because the cost object's product is not known here.
                Iterator<Map.Entry<Object, Map<Object, BigDecimal[]>>> iterator = proqtys.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Map<Object, BigDecimal[]>> emnt = iterator.next();
                    Map<Object, BigDecimal[]> values = emnt.getValue();
                    BigDecimal[] qtys = values.get(
                            periodId + "&" + costobjectId + "&" + costcenterId);
                    if (qtys == null)
                        continue;
                    List<BigDecimal[]> cqtys = new ArrayList<>();
                    cqtys.add(qtys);
                    productTotalQtys = addProductQtys(productTotalQtys, cqtys);
                }
            } else if (displaymodel == 2) {
                if (productId != null) {
                    // The key's product id is converted to Long for the lookup, so it matches only
                    // if getProductQtys stored product ids as Long values. The
                    // period@product@costcenter entry is that product's sum over the cost objects
                    // in this cost center.
                    Map<Object, BigDecimal[]> pmap = proqtys.get(Long.valueOf(productId));
                    BigDecimal[] qtys = pmap.get(
                            periodId + "@" + productId + "@" + costcenterId);
                    if (qtys != null) {
                        List<BigDecimal[]> cqtys = new ArrayList<>();
                        cqtys.add(qtys);
                        productTotalQtys = addProductQtys(productTotalQtys, cqtys);
                    }
                }
            } else if (displaymodel == 3 &&
                    productId != null) {
                // Mode 3 uses the period*product* entry, which sums the product's quantities
                // across all cost centers.
                Map<Object, BigDecimal[]> pmap = proqtys.get(Long.valueOf(productId));
                BigDecimal[] qtys = pmap.get(
                        periodId + "*" + productId + "*");
                if (qtys != null) {
                    List<BigDecimal[]> cqtys = new ArrayList<>();
                    cqtys.add(qtys);
                    productTotalQtys = addProductQtys(productTotalQtys, cqtys);
                }
            }

            // These overwrite the quantity sums accumulated from the detail rows, so the subtotal
            // shows header quantities rather than entry quantities.
            countRowData[getListFieldIndex("startqty")] = productTotalQtys[0];
            countRowData[getListFieldIndex("currqty")] = productTotalQtys[1];
            countRowData[getListFieldIndex("compqty")] = productTotalQtys[2];
            countRowData[getListFieldIndex("endqty")] = productTotalQtys[3];
            countRowData[getListFieldIndex("totalqty")] = productTotalQtys[4];
            // Prices are derived only after the amounts and quantities are final.
            setPrice(countRowData);
        }

        // The rows, subtotals included, become a new dataset in the report's row meta.
        return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), getRowMeta());
    }

    /**
     * Adds each of the five quantities of every array in values to productTotalQtys position by
     * position, with nulls on either side counting as zero, and returns the same mutated array.
     * Example: {null,1,…} plus {2,null,…} gives {2,1,…}.
     */
    private BigDecimal[] addProductQtys(BigDecimal[] productTotalQtys, Collection<BigDecimal[]> values) {
        values.forEach(row -> {
            for (int i = 0; i < 5; i++) {
                BigDecimal qty = (row[i] == null) ? BigDecimal.ZERO : row[i];
                productTotalQtys[i] = (productTotalQtys[i] == null) ? BigDecimal.ZERO : productTotalQtys[i];
                productTotalQtys[i] = productTotalQtys[i].add(qty);
            }
        });
        return productTotalQtys;
    }

    /**
     * Reads the header quantities of every matching sca_diffcalcresult record and indexes them per
     * product id under three string keys in one inner map. period&costobject&costcenter holds that
     * record's quantities, period@product@costcenter sums them over cost objects, and
     * period*product* sums them over cost centers too. The different separators keep the three key
     * kinds apart in the same map.
     */
    private static Map<Object, Map<Object, BigDecimal[]>> getProductQtys(ReportQueryParam reportQueryParam) {
        String algoKey = "OutlayCostsQueryPlugin.query";
        String selectFields = "period,entryproduct.id productid,costcenter.id costcenterid,costobject.id costobjectid,startqtys,currqtys,compqtys,endqtys,totalqtys";
        // getQFilter is reused so that the quantities cover the same records as the report; it
        // also sets amtprecision again as a side effect.
        QFilter filter = getQFilter(reportQueryParam);
        DataSet pDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_diffcalcresult", selectFields, filter
                .toArray(), null);
        Map<Object, Map<Object, BigDecimal[]>> rtmap = new HashMap<>();
        while (pDataSet.hasNext()) {
            Row row = pDataSet.next();
            Object period = row.get("period");
            Object productid = row.get("productid");
            Object costobjectid = row.get("costobjectid");
            Object costcenterid = row.get("costcenterid");

            // Fresh zero arrays per row. computeIfAbsent stores them only when the key is new;
            // otherwise the existing array is returned and updated in place below.
            BigDecimal[] initpbqtys = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            BigDecimal[] inittotalpbqty = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};

            BigDecimal[] pbqtys = {
                    row.getBigDecimal("startqtys"),
                    row.getBigDecimal("currqtys"),
                    row.getBigDecimal("compqtys"),
                    row.getBigDecimal("endqtys"),
                    row.getBigDecimal("totalqtys")
            };
            Map<Object, BigDecimal[]> tmap = rtmap.computeIfAbsent(productid, s -> new HashMap<>());


            // put replaces any earlier array for the same period, cost object and cost center, so
            // a repeated combination keeps only its last record's quantities.
            tmap.put(
                    period + "&" + costobjectid + "&" + costcenterid,
                    pbqtys
            );
            BigDecimal[] precpqtys = tmap.computeIfAbsent(
                    period + "@" + productid + "@" + costcenterid, s -> initpbqtys);
            BigDecimal[] totalpbqty = tmap.computeIfAbsent(
                    period + "*" + productid + "*", s -> inittotalpbqty);

            // Example: product P in period 1 and cost center C, with cost objects O1 (currqtys 10)
            // and O2 (currqtys 5), gives 15 under 1@P@C. If another cost center adds 3, 1*P* holds
            // 18.
            for (int i = 0; i < 5; i++) {
                precpqtys[i] = precpqtys[i].add(pbqtys[i]);
                totalpbqty[i] = totalpbqty[i].add(pbqtys[i]);
            }
        }

        return rtmap;
    }

    /**
     * Replaces each listed measure with (row allocamt / allocamtRow) × measure, the ratio rounded
     * HALF_UP to 10 decimals; a null measure counts as zero and so becomes zero. Does nothing when
     * the row's allocamt is null or the total is null or zero.
     */
    private void calculationItems(Object[] objectRow, String[] cells, BigDecimal allocamtRow) {
        BigDecimal cellamt = (BigDecimal)objectRow[getListFieldIndex("allocamt")];
        BigDecimal sumamt = null;
        if (cellamt != null) {
            if (allocamtRow == null || allocamtRow.compareTo(BigDecimal.ZERO) == 0)
                return;
            for (int i = 0; i < cells.length; i++) {
                sumamt = ((BigDecimal)objectRow[getListFieldIndex(cells[i])] == null) ? BigDecimal.ZERO
                        : (BigDecimal)objectRow[getListFieldIndex(cells[i])];
                objectRow[getListFieldIndex(cells[i])] = cellamt.divide(allocamtRow, 10, RoundingMode.HALF_UP)
                        .multiply(sumamt);
            }
        }
    }

    /**
     * Same as calculationItems but uses the absolute row allocation, so each share is
     * non-negative; allocamtRow is a sum of absolute values here. Example: a row allocamt of -50
     * with a total of 100 gives 0.5, and a measure of 80 becomes 40.
     */
    private void calculationAbsItems(Object[] objectRow, String[] cells, BigDecimal allocamtRow) {
        BigDecimal cellamt = (BigDecimal)objectRow[getListFieldIndex("allocamt")];
        BigDecimal sumamt = null;
        if (cellamt != null) {
            if (allocamtRow == null || allocamtRow.compareTo(BigDecimal.ZERO) == 0)
                return;
            for (int i = 0; i < cells.length; i++) {
                sumamt = ((BigDecimal)objectRow[getListFieldIndex(cells[i])] == null) ? BigDecimal.ZERO
                        : (BigDecimal)objectRow[getListFieldIndex(cells[i])];
                objectRow[getListFieldIndex(cells[i])] = cellamt.abs().divide(allocamtRow, 10, RoundingMode.HALF_UP)
                        .multiply(sumamt);
            }
        }
    }

    /**
     * Buckets converted rows by the display mode's dimension key joined with @. The components
     * must match what isSubelement splits back out, including bizstatus in mode 1. LinkedHashMap
     * keeps keys in first-seen order, though isSubelement re-sorts the entries.
     */
    private Map<String, List<Object[]>> addMap(DataSet rows) {
        int displaymodel = displaymodel();
        Map<String, List<Object[]>> map = new LinkedHashMap<>();

        String key = null;
        Object[] objectRow = null;
        List<Object[]> rowList = null;
        for (Row row : rows) {
            if (displaymodel == 1) {
                key = row.getString("period") + "@" + row.getString("costcenter") + "@" + row
                        .getString("costobject") + "@" + row.getString("bizstatus") + "@" + row
                        .getString("bookcurrency");
            } else if (displaymodel == 2) {
                key = row.getString("period") + "@" + row.getString("costcenter") + "@" + row
                        .getString("entryproduct") + "@" + row.getString("bookcurrency");
            } else if (displaymodel == 3) {
                key = row.getString("period") + "@" + row.getString("entryproduct") + "@" + row
                        .getString("bookcurrency");
            }
            objectRow = getObjectRow(row);
            rowList = map.computeIfAbsent(key, s -> new ArrayList<>());
            rowList.add(objectRow);
        }

        return map;
    }

    /**
     * A new RowMeta is built from getRowMetaField on every call; field positions follow that
     * list's order.
     */
    protected RowMeta getRowMeta() {
        List<Field> field = getRowMetaField();

        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Linear search by name that returns -1 when the field is not in the row meta; it calls
     * getRowMeta each time, so every lookup rebuilds the field list.
     */
    protected int getListFieldIndex(String field) {
        Field[] fields = getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName()))
                return i;
        }
        return -1;
    }

    /**
     * Copies a dataset row into an Object[] in row-meta order for the subelement path. A column
     * the row lacks makes row.get throw; the exception is swallowed and the column stays null.
     */
    protected Object[] getObjectRow(Row row) {
        boolean isSubelement = isSubelement();
        boolean isDetail = isDetail();
        boolean iscy = iscy();
        int displaymodel = displaymodel();
        // In the subelement view, the period and dimension columns of detail rows are left null
        // because the subtotal row carries them. Without isdetail, the base unit and per-stage
        // quantity columns are blanked as well; outside the subelement view nothing is skipped.
        List<String> notShowFieldisSubelement = new ArrayList<>(Collections.singletonList("period"));
        if (displaymodel == 1) {
            notShowFieldisSubelement.add("costcenter");
            notShowFieldisSubelement.add("costobject");
            notShowFieldisSubelement.add("bizstatus");
        } else if (displaymodel == 2) {
            notShowFieldisSubelement.add("costcenter");
            notShowFieldisSubelement.add("entryproduct");
        } else if (displaymodel == 3) {
            notShowFieldisSubelement.add("entryproduct");
        }
        List<String> notShowFields = new ArrayList<>(
                Arrays.asList("period", "baseunit", "startqty", "currqty", "compqty", "totalqty",
                        "endqty")
        );
        if (displaymodel == 1) {
            notShowFields.add("costcenter");
            notShowFields.add("costobject");
            notShowFields.add("bizstatus");
        } else if (displaymodel == 2) {
            notShowFields.add("costcenter");
            notShowFields.add("entryproduct");
        } else if (displaymodel == 3) {
            notShowFields.add("entryproduct");
        }
        Field[] fields = getRowMeta().getFields();
        Object[] rowData = new Object[fields.length];
        String field = null;
        Object value = null;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i].getName();
            if (isSubelement && isDetail) {
                if (notShowFieldisSubelement.contains(field))
                    continue;
            } else if (isSubelement && !isDetail) {
                if (notShowFields.contains(field))
                    continue;
            }
            try {
                value = row.get(field);
                // element shows the element name instead of its id; material shows the material
                // name, or the expense item name for iscy rows without a material.
                switch (field) {
                    case "element":
                        value = row.getString("elementname");
                        break;
                    case "material":
                        // In iscy, a material of 0L or null marks an allocation row, so the column
                        // takes expenseitemname from the join.
                        if (iscy) {
                            if (value != null && !value.equals(0L)) {
                                value = row.getString("materialname");
                            } else {
                                value = row.getString("expenseitemname");
                            }
                            break;
                        }
                        // Outside iscy, a null material makes equals throw, and the catch leaves
                        // the column null.
                        if (!value.equals(0)) {
                            value = row.getString("materialname");
                        }
                        break;
                }


                // Every BigDecimal, quantities included, is rounded HALF_UP to the amount
                // precision; with a precision of 2, 12.345 becomes 12.35.
                if (value instanceof BigDecimal) {
                    BigDecimal decimalValue = (BigDecimal)value;
                    decimalValue = decimalValue.setScale(getAmtPrecision(), RoundingMode.HALF_UP);
                    rowData[i] = decimalValue;
                    continue;
                }
                rowData[i] = value;
            } catch (Exception exception) {}
        }

        return rowData;
    }

    /**
     * Copies a summary row into row-meta order, rounding amounts to the amount precision but
     * leaving fields whose names end in qty or qtys at full scale. Missing columns are swallowed
     * by the catch and stay null.
     */
    protected Object[] getObjectRows(Row row) {
        Field[] fields = getRowMeta().getFields();
        Object[] rowData = new Object[fields.length];
        String field = null;
        for (int i = 0; i < fields.length; i++) {
            try {
                field = fields[i].getName();

                if (row.get(field) instanceof BigDecimal && !field.endsWith("qty")
                        && !field.endsWith("qtys")) {
                    BigDecimal amtValue = (BigDecimal)row.get(field);
                    amtValue = amtValue.setScale(getAmtPrecision(), RoundingMode.HALF_UP);
                    rowData[i] = amtValue;
                    continue;
                }
                rowData[i] = row.get(field);
            } catch (Exception exception) {}
        }

        return rowData;
    }

    /**
     * Reads the iscy flag from the current filter; any exception yields false.
     */
    private boolean iscy() {
        try {
            ReportQueryParam queryParam = getQueryParam();
            boolean isdetail = queryParam.getFilter().getBoolean("iscy");
            return isdetail;
        } catch (Exception e) {
            boolean isdetail = false;
            return isdetail;
        }
    }

    private boolean isDetail() {
        try {
            ReportQueryParam queryParam = getQueryParam();
            boolean isdetail = queryParam.getFilter().getBoolean("isdetail");
            return isdetail;
        } catch (Exception e) {
            boolean isdetail = false;
            return isdetail;
        }
    }

    /**
     * Reads displaymodel; any exception yields 1, the cost center and cost object grouping.
     */
    private int displaymodel() {
        try {
            ReportQueryParam queryParam = getQueryParam();
            int isdetail = queryParam.getFilter().getInt("displaymodel");
            return isdetail;
        } catch (Exception e) {
            int isdetail = 1;
            return isdetail;
        }
    }

    private boolean isSubelement() {
        try {
            ReportQueryParam queryParam = getQueryParam();
            boolean issubelement = queryParam.getFilter().getBoolean("issubelement");
            return issubelement;
        } catch (Exception e) {
            boolean issubelement = false;
            return issubelement;
        }
    }

    /**
     * Builds the filter for sca_diffcalcresult. org, costaccount and period are always added, even
     * with null values. Cost centers, cost objects and products are added only when chosen, and
     * bizstatus only when it is "A" or "B", so any other value leaves it unfiltered.
     */
    public static QFilter getQFilter(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = null;

        value = getFilterItemValue(filterInfo, "org");
        QFilter filter = new QFilter("org", "=", value);

        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "=", value));

        value = getFilterItemValue(filterInfo, "fperiod");
        filter.and(new QFilter("period", "in", value));

        value = getFilterItemValue(filterInfo, "fcostcenter");
        if (value != null) {
            filter.and(new QFilter("costcenter", "in", value));
        }

        String bizstatus = (String)getFilterItemValue(filterInfo, "fbizstatus");
        if (bizstatus != null && ("A".equals(bizstatus) || "B".equals(bizstatus))) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }

        value = getFilterItemValue(filterInfo, "fcostobject");
        if (value != null) {
            filter.and(new QFilter("costobject", "in", value));
        }

        value = getFilterItemValue(filterInfo, "product");
        if (value != null) {
            filter.and(new QFilter("entryproduct", "in", value));
        }

        // Reading the currency item also updates the static amtprecision when it holds a
        // DynamicObject, which changes the fallback for every later caller.
        FilterItemInfo currencyfilterItem = filterInfo.getFilterItem("currency");
        Object currency = currencyfilterItem.getValue();
        if (currency instanceof DynamicObject) {
            DynamicObject currencydyo = (DynamicObject)currency;
            amtprecision = Integer.valueOf(currencydyo.getInt("amtprecision"));
        }
        return filter;
    }

    /**
     * Builds the filter for sca_mfgfeeallocco. It mirrors getQFilter for org, cost account and
     * period, but maps the cost center filter to benefcostcenter and has no business status or
     * product condition. It keeps only allocations with allocstatus "2" and a non-null, non-zero
     * entry allocamt.
     */
    public static QFilter getQFilters(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = null;

        value = getFilterItemValue(filterInfo, "org");
        QFilter filter = new QFilter("org", "=", value);

        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "=", value));

        value = getFilterItemValue(filterInfo, "fperiod");
        filter.and(new QFilter("period", "in", value));

        value = getFilterItemValue(filterInfo, "fcostcenter");
        if (value != null) {
            filter.and(new QFilter("benefcostcenter", "in", value));
        }

        value = getFilterItemValue(filterInfo, "fcostobject");
        // The cost object condition is added only for a non-empty list.
        if (value != null &&
                !CollectionUtils.isEmpty((List)value))
            filter.and(new QFilter("costobject", "in", value));

        filter.and(new QFilter("allocstatus", "=", "2"));

        filter.and(new QFilter("entryentity.allocamt", "!=", Integer.valueOf(0)));

        filter.and(new QFilter("entryentity.allocamt", "is not null", Integer.valueOf(0)));

        FilterItemInfo currencyfilterItem = filterInfo.getFilterItem("currency");
        Object currency = currencyfilterItem.getValue();
        if (currency instanceof DynamicObject) {
            DynamicObject currencydyo = (DynamicObject)currency;
            amtprecision = Integer.valueOf(currencydyo.getInt("amtprecision"));
        }

        return filter;
    }

    /**
     * Prefers the currency chosen in the current query. When that value is not a DynamicObject, or
     * reading it throws, the static amtprecision is used, which is 10 until a filter builder has
     * seen a currency object.
     */
    private int getAmtPrecision() {
        try {
            Object currency = getQueryParam().getFilter().getFilterItem("currency").getValue();
            if (currency instanceof DynamicObject)
                return ((DynamicObject)currency).getInt("amtprecision");
        } catch (Exception e) {
            // falls back to the shared value below
        }
        return amtprecision.intValue();
    }

    /**
     * Returns the BigDecimal at the field's column, or zero when it is null, so sums and scaling
     * treat blanks as zero.
     */
    private BigDecimal getAmt(Object[] row, String cell) {
        if (row[getListFieldIndex(cell)] != null) {
            return (BigDecimal)row[getListFieldIndex(cell)];
        }
        return BigDecimal.ZERO;
    }

    /**
     * Derives unit prices at 6 decimals HALF_UP from the completion and total amounts, only when
     * the matching quantity is positive; with a zero, negative or null quantity the price columns
     * keep their earlier values. Example: compamt 100 and compqty 3 give a compprice of 33.333333.
     */
    private void setPrice(Object[] row) {
        BigDecimal compamt = (BigDecimal)row[getListFieldIndex("compamt")];
        BigDecimal compqty = (BigDecimal)row[getListFieldIndex("compqty")];
        BigDecimal compactcostupamt = (BigDecimal)row[getListFieldIndex("compactcostupamt")];
        if (compqty != null && compqty.compareTo(BigDecimal.ZERO) > 0) {
            if (compamt != null) {
                row[getListFieldIndex("compprice")] = compamt.divide(compqty, 6, RoundingMode.HALF_UP);
            }
            if (compactcostupamt != null) {
                row[getListFieldIndex("compactcostupprice")] = compactcostupamt
                        .divide(compqty, 6, RoundingMode.HALF_UP);
            }
        }

        BigDecimal totalamt = (BigDecimal)row[getListFieldIndex("totalamt")];
        BigDecimal totalqty = (BigDecimal)row[getListFieldIndex("totalqty")];
        BigDecimal totalactcostupamt =
                (BigDecimal)row[getListFieldIndex("totalactcostupamt")];
        if (totalqty != null && totalqty.compareTo(BigDecimal.ZERO) > 0) {
            if (totalamt != null) {
                row[getListFieldIndex("totalprice")] = totalamt.divide(totalqty, 6, RoundingMode.HALF_UP);
            }
            if (totalactcostupamt != null) {
                row[getListFieldIndex("totalactcostupprice")] = totalactcostupamt
                        .divide(totalqty, 6, RoundingMode.HALF_UP);
            }
        }
    }

    /**
     * The flag readers and getAmtPrecision reach the current filter through this method.
     */
    @Override
    public ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    @Override
    public Object getSelectedObj() {
        return super.getSelectedObj();
    }

    @Override
    public void setProgress(int percent) {
        super.setProgress(percent);
    }

    /**
     * Aggregates summary rows per period and dimension: header quantities use max, entry measures
     * are summed. For modes 2 and 3, the first grouping also keeps costobject and a second
     * grouping drops it, summing everything, so quantities add up across cost objects. Example: O1
     * with compqtys 10 on three rows and O2 with 5 give 10 and 5, then 15.
     */
    private DataSet getBaseDataSet(DataSet leftDataSet) {
        int displaymodel = displaymodel();
        StringBuilder groupFields = new StringBuilder();
        groupFields.append("period,periodnumber");
        if (displaymodel == 1) {
            groupFields.append(",costcenter,costcenternumber,costobject,costobjectbillno,bizstatus,bookcurrency");
        } else if (displaymodel == 2) {
            groupFields
                    .append(",costcenter,costcenternumber,entryproduct,productnumber,costobject,bookcurrency");
        } else if (displaymodel == 3) {
            groupFields.append(",entryproduct,productnumber,costobject,bookcurrency");
        }
        String[] groupFieldArr = groupFields.toString().split(",");
        GroupbyDataSet groupBy = leftDataSet.groupBy(groupFieldArr);
        maxfields(groupBy, qtyFields);
        sumfields(groupBy, startFields);
        sumfields(groupBy, currFields);
        sumfields(groupBy, compFields);
        sumfields(groupBy, endFields);
        sumfields(groupBy, totalFields);

        StringBuilder sb = new StringBuilder();
        sb.append("period,periodnumber");
        if (displaymodel == 1) {
            // In mode 1, material first holds the cost object id; getListData replaces it with the
            // material name when the cost object is found.
            sb.append(",costcenter,costcenternumber,costobject,costobject AS material,costobjectbillno,bizstatus,bookcurrency");
        } else if (displaymodel == 2) {
            sb
                    .append(",costcenter,costcenternumber,entryproduct,productnumber,bookcurrency");
        } else if (displaymodel == 3) {
            sb.append(",entryproduct,productnumber,bookcurrency");
        }
        addfields(sb, qtyFields);
        addfields(sb, startFields);
        addfields(sb, currFields);
        addfields(sb, compFields);
        addfields(sb, endFields);
        addfields(sb, totalFields);

        DataSet select = null;
        if (displaymodel == 2 || displaymodel == 3) {
            DataSet ds = groupBy.finish();
            List<String> groupstrs = (List<String>)Arrays.<String>stream(groupFieldArr).collect(Collectors.toList());
            groupstrs.remove("costobject");
            GroupbyDataSet allgs = ds.groupBy(groupstrs.<String>toArray(new String[0]));
            sumfields(allgs, qtyFields);
            sumfields(allgs, startFields);
            sumfields(allgs, currFields);
            sumfields(allgs, compFields);
            sumfields(allgs, endFields);
            sumfields(allgs, totalFields);
            select = allgs.finish().select(sb.toString());
        } else {
            select = groupBy.finish().select(sb.toString());
        }

        // Rows are sorted by period number, then by the mode's cost center, cost object or product
        // numbers.
        if (displaymodel == 1) {
            select = select.orderBy(new String[] {"periodnumber", "costcenternumber", "costobjectbillno"});
        } else {
            if (displaymodel == 2) {
                select = select.orderBy(new String[] {"periodnumber", "costcenternumber", "productnumber"});
            } else if (displaymodel == 3) {
                select = select.orderBy(new String[] {"periodnumber", "productnumber"});
            }
        }
        return select;
    }

    /**
     * Builds the summary rows. For each aggregated row it copies the values, fills the quantity
     * columns from the header quantities, looks up the cost object's material attributes and
     * derives prices. Each row issues its own cost object query.
     */
    private List<Object[]> getListData(DataSet leftDataSet) {
        List<Object[]> dataList = new ArrayList<>(10);

        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();

        Object org = null;
        org = getFilterItemValue(filterInfo, "org");

        int displaymodel = displaymodel();

        DynamicObjectCollection costobjectColl = null;
        DynamicObject costobject = null;
        QFilter filter = null;
        Object[] objectRows = null;

        DataSet select = getBaseDataSet(leftDataSet);

        for (Row row : select) {
            objectRows = getObjectRows(row);
            // The header quantities replace the summed entry quantities in the startqty through
            // totalqty columns.
            objectRows[getListFieldIndex("startqty")] = row.getBigDecimal("startqtys");
            objectRows[getListFieldIndex("currqty")] = row.getBigDecimal("currqtys");
            objectRows[getListFieldIndex("compqty")] = row.getBigDecimal("compqtys");
            objectRows[getListFieldIndex("endqty")] = row.getBigDecimal("endqtys");
            objectRows[getListFieldIndex("totalqty")] = row.getBigDecimal("totalqtys");
            // Mode 1 loads the cost object by its id; when none is found, the material columns
            // keep the values from the base row.
            if (displaymodel == 1) {
                costobject = BusinessDataServiceHelper
                        .loadSingle("cad_costobjectf7",
                                "material.name,material.baseunit.id,bomversion,auxpty", (new QFilter("id", "=", row
                                        .get("costobject"))).toArray());
                if (costobject != null) {
                    objectRows[getListFieldIndex("material")] = costobject.getString("material.name");
                    objectRows[getListFieldIndex("baseunit")] = Long
                            .valueOf(costobject.getLong("material.baseunit.id"));
                    objectRows[getListFieldIndex("matversion")] = Long
                            .valueOf(costobject.getLong("bomversion.masterid"));
                    objectRows[getListFieldIndex("auxpty")] = Long.valueOf(costobject.getLong("auxpty.id"));
                }

            } else if (displaymodel == 2) {
                // Modes 2 and 3 look up cost objects by organization and product, plus cost center
                // in mode 2; when several match, the first one returned is used.
                filter = new QFilter("org", "=", org);
                filter.and(new QFilter("costcenter", "=", row.get("costcenter")));
                filter.and(new QFilter("material", "=", row.get("entryproduct")));
                costobjectColl = QueryServiceHelper.query("cad_costobjectf7",
                        "material.name,material.baseunit.id,bomversion,auxpty", filter.toArray());

                costobject = costobjectColl.size() > 0 ? (DynamicObject)costobjectColl.get(0) : null;
                if (costobjectColl.size() > 0 && costobject != null) {
                    objectRows[getListFieldIndex("material")] = costobject.getString("material.name");
                    objectRows[getListFieldIndex("baseunit")] = Long
                            .valueOf(costobject.getLong("material.baseunit.id"));
                    objectRows[getListFieldIndex("matversion")] = Long.valueOf(costobject.getLong("bomversion"));
                    objectRows[getListFieldIndex("auxpty")] = Long.valueOf(costobject.getLong("auxpty"));
                }

            } else if (displaymodel == 3) {
                filter = new QFilter("org", "=", org);
                filter.and(new QFilter("material", "=", row.get("entryproduct")));
                costobjectColl = QueryServiceHelper.query("cad_costobjectf7",
                        "material.name,material.baseunit.id,bomversion,auxpty", filter.toArray());

                costobject = costobjectColl.size() > 0 ? (DynamicObject)costobjectColl.get(0) : null;
                if (costobjectColl.size() > 0 && costobject != null) {
                    objectRows[getListFieldIndex("material")] = costobject.getString("material.name");
                    objectRows[getListFieldIndex("baseunit")] = Long
                            .valueOf(costobject.getLong("material.baseunit.id"));
                    objectRows[getListFieldIndex("matversion")] = Long.valueOf(costobject.getLong("bomversion"));
                    objectRows[getListFieldIndex("auxpty")] = Long.valueOf(costobject.getLong("auxpty"));
                }
            }
            // Prices come from the final amounts and the header quantities set above.
            setPrice(objectRows);
            dataList.add(objectRows);
        }

        return dataList;
    }

    /**
     * Select list for sca_diffcalcresult. Every alias here is a column name that the group, select
     * and row-meta code uses, so a renamed alias must change there too. Entry fields come through
     * entryentity and are aliased to the bare measure names.
     */
    protected String getQueryFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("org AS org");
        sb.append(",costaccount AS costaccount");
        sb.append(",costobject AS costobject");
        sb.append(",costobject.billno AS costobjectbillno");
        sb.append(",entryproduct AS entryproduct");
        sb.append(",entryproduct.number AS productnumber");
        sb.append(",bizstatus AS bizstatus");
        sb.append(",currency AS bookcurrency");
        sb.append(",costcenter AS costcenter");
        sb.append(",costcenter.number AS costcenternumber");
        sb.append(",period AS period");
        sb.append(",period.number AS periodnumber");
        sb.append(",startqtys");
        sb.append(",currqtys");
        sb.append(",compqtys");
        sb.append(",endqtys");
        sb.append(",totalqtys");
        sb.append(",entryentity.element AS element");
        sb.append(",entryentity.element.number AS elementnumber");
        sb.append(",entryentity.element.name AS elementname");
        sb.append(",entryentity.subelement AS subelement");
        sb.append(",entryentity.subelement.number AS subelementnumber");
        sb.append(",entryentity.subelement.name AS subelementname");
        sb.append(",entryentity.material AS material");
        sb.append(",entryentity.material.number AS materialnumber");
        sb.append(",entryentity.material.name AS materialname");
        sb.append(",entryentity.auxpty AS auxpty");
        sb.append(",entryentity.matversion AS matversion");
        sb.append(",entryentity.baseunit AS baseunit");
        sb.append(",entryentity.startqty AS startqty");
        sb.append(",entryentity.startamt AS startamt");
        sb.append(",entryentity.startdiffqty AS startdiffqty");
        sb.append(",entryentity.startmadediff AS startmadediff");
        sb.append(",entryentity.startmadeupamt AS startmadeupamt");
        sb.append(",entryentity.startunjoindiffamt AS startunjoindiffamt");
        sb.append(",entryentity.startstdcostupamt AS startstdcostupamt");
        sb.append(",entryentity.startorddiff AS startorddiff");
        sb.append(",entryentity.startinvoicediff AS startinvoicediff");
        sb.append(",entryentity.startfeediff AS startfeediff");
        sb.append(",entryentity.startfalldiff AS startfalldiff");
        sb.append(",entryentity.startotherdiff AS startotherdiff");
        sb.append(",entryentity.startactcostupamt AS startactcostupamt");
        sb.append(",entryentity.currqty AS currqty");
        sb.append(",entryentity.curramt AS curramt");
        sb.append(",entryentity.currdiffqty AS currdiffqty");
        sb.append(",entryentity.currmadediff AS currmadediff");
        sb.append(",entryentity.currmadeupamt AS currmadeupamt");
        sb.append(",entryentity.currunjoindiffamt AS currunjoindiffamt");
        sb.append(",entryentity.currstdcostupamt AS currstdcostupamt");
        sb.append(",entryentity.currorddiff AS currorddiff");
        sb.append(",entryentity.currinvoicediff AS currinvoicediff");
        sb.append(",entryentity.currfeediff AS currfeediff");
        sb.append(",entryentity.currfalldiff AS currfalldiff");
        sb.append(",entryentity.currotherdiff AS currotherdiff");
        sb.append(",entryentity.curractcostupamt AS curractcostupamt");
        sb.append(",entryentity.compqty AS compqty");
        sb.append(",entryentity.compamt AS compamt");
        sb.append(",entryentity.compdiffqty AS compdiffqty");
        sb.append(",entryentity.compmadediff AS compmadediff");
        sb.append(",entryentity.compmadeupamt AS compmadeupamt");
        sb.append(",entryentity.compunjoindiffamt AS compunjoindiffamt");
        sb.append(",entryentity.compstdcostupamt AS compstdcostupamt");
        sb.append(",entryentity.comporddiff AS comporddiff");
        sb.append(",entryentity.compinvoicediff AS compinvoicediff");
        sb.append(",entryentity.compfeediff AS compfeediff");
        sb.append(",entryentity.compfalldiff AS compfalldiff");
        sb.append(",entryentity.compotherdiff AS compotherdiff");
        sb.append(",entryentity.compactcostupamt AS compactcostupamt");
        sb.append(",entryentity.endqty AS endqty");
        sb.append(",entryentity.endamt AS endamt");
        sb.append(",entryentity.enddiffqty AS enddiffqty");
        sb.append(",entryentity.endmadediff AS endmadediff");
        sb.append(",entryentity.endmadeupamt AS endmadeupamt");
        sb.append(",entryentity.endunjoindiffamt AS endunjoindiffamt");
        sb.append(",entryentity.endstdcostupamt AS endstdcostupamt");
        sb.append(",entryentity.endorddiff AS endorddiff");
        sb.append(",entryentity.endinvoicediff AS endinvoicediff");
        sb.append(",entryentity.endfeediff AS endfeediff");
        sb.append(",entryentity.endfalldiff AS endfalldiff");
        sb.append(",entryentity.endotherdiff AS endotherdiff");
        sb.append(",entryentity.endactcostupamt AS endactcostupamt");
        sb.append(",entryentity.totalqty AS totalqty");
        sb.append(",entryentity.totalamt AS totalamt");
        sb.append(",entryentity.totaldiffqty AS totaldiffqty");
        sb.append(",entryentity.totalmadediff AS totalmadediff");
        sb.append(",entryentity.totalmadeupamt AS totalmadeupamt");
        sb.append(",entryentity.totalunjoindiffamt AS totalunjoindiffamt");
        sb.append(",entryentity.totalstdcostupamt AS totalstdcostupamt");
        sb.append(",entryentity.totalorddiff AS totalorddiff");
        sb.append(",entryentity.totalinvoicediff AS totalinvoicediff");
        sb.append(",entryentity.totalfeediff AS totalfeediff");
        sb.append(",entryentity.totalfalldiff AS totalfalldiff");
        sb.append(",entryentity.totalotherdiff AS totalotherdiff");
        sb.append(",entryentity.totalactcostupamt AS totalactcostupamt");

        return sb.toString();
    }

    /**
     * Defines the output column layout. The list order sets each column's index in every Object[]
     * row, and getListFieldIndex returns -1 for a name left out. element and material are strings
     * because they hold names, while the id columns are longs.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("period", DataType.LongType));
        field.add(new Field("costcenter", DataType.LongType));
        field.add(new Field("costobject", DataType.LongType));
        field.add(new Field("bizstatus", DataType.StringType));
        field.add(new Field("entryproduct", DataType.LongType));
        field.add(new Field("element", DataType.StringType));
        field.add(new Field("subelement", DataType.LongType));
        field.add(new Field("material", DataType.StringType));
        field.add(new Field("auxpty", DataType.LongType));
        field.add(new Field("matversion", DataType.LongType));
        field.add(new Field("baseunit", DataType.LongType));
        field.add(new Field("bookcurrency", DataType.LongType));
        field.add(new Field("startqty", DataType.BigDecimalType));
        field.add(new Field("startamt", DataType.BigDecimalType));
        field.add(new Field("startorddiff", DataType.BigDecimalType));
        field.add(new Field("startdiffqty", DataType.BigDecimalType));
        field.add(new Field("startunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("startstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("startactcostupamt", DataType.BigDecimalType));
        field.add(new Field("currqty", DataType.BigDecimalType));
        field.add(new Field("curramt", DataType.BigDecimalType));
        field.add(new Field("currorddiff", DataType.BigDecimalType));
        field.add(new Field("currdiffqty", DataType.BigDecimalType));
        field.add(new Field("currunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("currstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("curractcostupamt", DataType.BigDecimalType));
        field.add(new Field("compqty", DataType.BigDecimalType));
        field.add(new Field("compamt", DataType.BigDecimalType));
        field.add(new Field("comporddiff", DataType.BigDecimalType));
        field.add(new Field("compdiffqty", DataType.BigDecimalType));
        field.add(new Field("compunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("compstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("compactcostupamt", DataType.BigDecimalType));
        field.add(new Field("totalqty", DataType.BigDecimalType));
        field.add(new Field("totalamt", DataType.BigDecimalType));
        field.add(new Field("totalorddiff", DataType.BigDecimalType));
        field.add(new Field("totaldiffqty", DataType.BigDecimalType));
        field.add(new Field("totalunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("totalstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("totalactcostupamt", DataType.BigDecimalType));
        field.add(new Field("endqty", DataType.BigDecimalType));
        field.add(new Field("endamt", DataType.BigDecimalType));
        field.add(new Field("endorddiff", DataType.BigDecimalType));
        field.add(new Field("enddiffqty", DataType.BigDecimalType));
        field.add(new Field("endunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("endstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("endactcostupamt", DataType.BigDecimalType));
        // allocamt is filled only in the iscy path, where it holds the row's expense item
        // allocation.
        field.add(new Field("allocamt", DataType.BigDecimalType));
        field.add(new Field("startinvoicediff", DataType.BigDecimalType));
        field.add(new Field("startfeediff", DataType.BigDecimalType));
        field.add(new Field("startfalldiff", DataType.BigDecimalType));
        field.add(new Field("startotherdiff", DataType.BigDecimalType));
        field.add(new Field("startmadediff", DataType.BigDecimalType));
        field.add(new Field("startmadeupamt", DataType.BigDecimalType));
        field.add(new Field("currinvoicediff", DataType.BigDecimalType));
        field.add(new Field("currfeediff", DataType.BigDecimalType));
        field.add(new Field("currfalldiff", DataType.BigDecimalType));
        field.add(new Field("currotherdiff", DataType.BigDecimalType));
        field.add(new Field("currmadediff", DataType.BigDecimalType));
        field.add(new Field("currmadeupamt", DataType.BigDecimalType));
        field.add(new Field("compinvoicediff", DataType.BigDecimalType));
        field.add(new Field("compfeediff", DataType.BigDecimalType));
        field.add(new Field("compfalldiff", DataType.BigDecimalType));
        field.add(new Field("compotherdiff", DataType.BigDecimalType));
        field.add(new Field("compmadediff", DataType.BigDecimalType));
        field.add(new Field("compmadeupamt", DataType.BigDecimalType));
        field.add(new Field("endinvoicediff", DataType.BigDecimalType));
        field.add(new Field("endfeediff", DataType.BigDecimalType));
        field.add(new Field("endfalldiff", DataType.BigDecimalType));
        field.add(new Field("endotherdiff", DataType.BigDecimalType));
        field.add(new Field("endmadediff", DataType.BigDecimalType));
        field.add(new Field("endmadeupamt", DataType.BigDecimalType));
        field.add(new Field("totalinvoicediff", DataType.BigDecimalType));
        field.add(new Field("totalfeediff", DataType.BigDecimalType));
        field.add(new Field("totalfalldiff", DataType.BigDecimalType));
        field.add(new Field("totalotherdiff", DataType.BigDecimalType));
        field.add(new Field("totalmadediff", DataType.BigDecimalType));
        field.add(new Field("totalmadeupamt", DataType.BigDecimalType));
        field.add(new Field("startqtys", DataType.BigDecimalType));
        field.add(new Field("currqtys", DataType.BigDecimalType));
        field.add(new Field("compqtys", DataType.BigDecimalType));
        field.add(new Field("endqtys", DataType.BigDecimalType));
        field.add(new Field("totalqtys", DataType.BigDecimalType));
        // The four price columns are written only by setPrice.
        field.add(new Field("totalactcostupprice", DataType.BigDecimalType));
        field.add(new Field("totalprice", DataType.BigDecimalType));
        field.add(new Field("compprice", DataType.BigDecimalType));
        field.add(new Field("compactcostupprice", DataType.BigDecimalType));

        return field;
    }
}
