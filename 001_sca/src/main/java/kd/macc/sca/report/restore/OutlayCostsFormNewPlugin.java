/*
 * Drives the filter panel and column layout of a report whose columns carry difference amounts by
 * type code. Filter edits pass through propertyChanged, which clears dependent fields and chains
 * setCostAccount, setCurrencyAndPeriod, setCurrency and setPeriod to fill cost books, currency and
 * the start and end periods from the selected accounting orgs. Lookup lists are narrowed in two
 * ways: beforeF7Select serves org, cost book and cost object, and per-field lambdas registered in
 * registerListener serve the other fields, each adding QFilters built from the current org and
 * cost book choices. When the grid is built, afterCreateColumn hides columns based on the display
 * mode, the summary flags and the comma-separated difference type codes held in the same data
 * entity. When mergesame is set, processRowData applies the same flags to decide which repeated
 * cells to blank.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

/**
 * Implementing BeforeF7SelectListener lets the plugin register itself on several lookup fields in
 * registerListener, with beforeF7Select then dispatching on the property name.
 */
public class OutlayCostsFormNewPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * These are the keys whose repeated values processRowData may blank when mergesame is set. Any
     * key that is a hidden column under the current flags is removed from this set before
     * blanking.
     */
    private static final String[] CLEAR_STR_FIELD = {"period", "costcenter", "costobject", "bizstatus", "entryproduct"};

    /**
     * afterCreateColumn hides these column keys whenever issubelement is false, whatever the other
     * flags are.
     */
    private static final List<String> hdieAttrFields = new ArrayList<String>() {{
        add("elementname");// 隐藏指标字段
        add("subelement");// 隐藏子指标字段
    }};

    /**
     * These are hidden only when ismaterialgroup and isdetail are both false, so detail mode keeps
     * the material group columns visible even without grouping.
     */
    private static final List<String> matGroupAttrFields = new ArrayList<String>() {{
        add("materialgroup");// 隐藏物料分类字段
        add("materialgroupname");// 隐藏物料分类字段
    }};

    /**
     * These are hidden when ismaterialgroup is true, the opposite condition to matGroupAttrFields,
     * so grouping swaps the per-material columns for the group columns.
     */
    private static final List<String> matGroupHideAttrFields = new ArrayList<String>() {{
        add("materialnumber");//物料编码
        add("materialname");//物料名称
        add("matversion"); // 物料版本
        add("auxpty");// 辅助特征
        add("baseunit");// 单位
        add("bookcurrency");// 币别
    }};

    /**
     * Hidden when displaymodel is 1. Only one of the three display-mode lists ever applies,
     * because afterCreateColumn and processRowData pick it with an if/else chain on displaymodel.
     */
    private static final List<String> modeloneHideFields = new ArrayList<String>() {{
        add("entryproduct");//成本产品
        add("entryproductname");//成本产品名称
    }};

    //单据模式二隐藏字段
    private List<String> modeltwoHideFields = new ArrayList<String>() {{
        // This list and the ones after it are instance fields built for each plugin instance
        // rather than static ones. The shown code only reads them, through contains and as
        // arguments to removeAll on a separate list.
        add("costobject");//成本对象
        add("costobjectnumber");//成本对象编码
        add("bizstatus");//生产状况
    }};

    //单据模式三隐藏字段
    private List<String> modelthreeHideFields = new ArrayList<String>() {{
        // Mode 3 hides the cost center as well as the cost object and bizstatus columns, so under
        // this mode processRowData is left with only period and entryproduct to blank.
        add("costcenter");//成本中心
        add("centernumber"); // 成本中心编码
        add("costobject");//成本对象
        add("costobjectnumber");//成本对象编码
        add("bizstatus");//生产状况
    }};

    //按期间汇总默认需要隐藏字段期间
    private List<String> sumByPeriodHideFields = new ArrayList<String>() {{
        // This holds only the flat period column. When summing by period, afterCreateColumn hides
        // the period-related column groups separately by their group keys.
        add("period");// 期间
    }};

    //  数量差异(P)需要隐藏的字段
    private List<String> diffTypes_P_Hide = new ArrayList<String>() {{
        // Each diffTypes list holds the five amount columns of one difference type code: start,
        // current, adjustment, total and end. A list's columns are hidden when its code is missing
        // from the difftypes string, and only when they appear as children of a column group.
        add("startdiffqty");// 数量差异(P)期初
        add("currdiffqty");// 数量差异(P)本期发生额
        add("compdiffqty");// 数量差异(P)本期调整额
        add("totaldiffqty");// 数量差异(P)累计发生额
        add("enddiffqty");// 数量差异(P)期末
    }};

    // 结转差异(Q)需要隐藏的字段
    private List<String> diffTypes_Q_Hide = new ArrayList<String>() {{
        add("startmadediff");// 结转差异(Q)期初
        add("currmadediff");// 结转差异(Q)本期发生额
        add("compmadediff");// 结转差异(Q)本期调整额
        add("totalmadediff");// 结转差异(Q)累计发生额
        add("endmadediff");// 结转差异(Q)期末
    }};

    // 代结转结转差异(S)需要隐藏的字段
    private List<String> diffTypes_S_Hide = new ArrayList<String>() {{
        add("startmadeupamt");// 代结转结转差异(S)期初
        add("currmadeupamt");// 代结转结转差异(S)本期发生额
        add("compmadeupamt");// 代结转结转差异(S)本期调整额
        add("totalmadeupamt");// 代结转结转差异(S)累计发生额
        add("endmadeupamt");// 代结转结转差异(S)期末
    }};

    // 联结关联交易差异(R)需要隐藏的字段
    private List<String> diffTypes_R_Hide = new ArrayList<String>() {{
        add("startunjoindiffamt");// 联结关联交易差异(R)期初
        add("currunjoindiffamt");// 联结关联交易差异(R)本期发生额
        add("compunjoindiffamt");// 联结关联交易差异(R)本期调整额
        add("totalunjoindiffamt");// 联结关联交易差异(R)累计发生额
        add("endunjoindiffamt");// 联结关联交易差异(R)期末
    }};

    // 标准成本未更新差异(M)需要隐藏的字段
    private List<String> diffTypes_M_Hide = new ArrayList<String>() {{
        add("startstdcostupamt");// 标准成本未更新差异(M)期初
        add("currstdcostupamt");// 标准成本未更新差异(M)本期发生额
        add("compstdcostupamt");// 标准成本未更新差异(M)本期调整额
        add("totalstdcostupamt");// 标准成本未更新差异(M)累计发生额
        add("endstdcostupamt");// 标准成本未更新差异(M)期末
    }};

    // 委外订单差异(G)需要隐藏的字段
    private List<String> diffTypes_G_Hide = new ArrayList<String>() {{
        add("startorddiff");// 委外订单差异(G)期初
        add("currorddiff");// 委外订单差异(G)本期发生额
        add("comporddiff");// 委外订单差异(G)本期调整额
        add("totalorddiff");// 委外订单差异(G)累计发生额
        add("endorddiff");// 委外订单差异(G)期末
    }};

    // 委外发票差异(H)需要隐藏的字段
    private List<String> diffTypes_H_Hide = new ArrayList<String>() {{
        add("startinvoicediff");// 委外发票差异(H)期初
        add("currinvoicediff");// 委外发票差异(H)本期发生额
        add("compinvoicediff");// 委外发票差异(H)本期调整额
        add("totalinvoicediff");// 委外发票差异(H)累计发生额
        add("endinvoicediff");// 委外发票差异(H)期末
    }};

    // 提后定价差异(K)需要隐藏的字段
    private List<String> diffTypes_K_Hide = new ArrayList<String>() {{
        add("startfeediff");// 提后定价差异(K)期初
        add("currfeediff");// 提后定价差异(K)本期发生额
        add("compfeediff");// 提后定价差异(K)本期调整额
        add("totalfeediff");// 提后定价差异(K)累计发生额
        add("endfeediff");// 提后定价差异(K)期末
    }};

    // 直接结转本年利润差异(C)需要隐藏的字段
    private List<String> diffTypes_C_Hide = new ArrayList<String>() {{
        add("startfalldiff");// 直接结转本年利润差异(C)期初
        add("currfalldiff");// 直接结转本年利润差异(C)本期发生额
        add("compfalldiff");// 直接结转本年利润差异(C)本期调整额
        add("totalfalldiff");// 直接结转本年利润差异(C)累计发生额
        add("endfalldiff");// 直接结转本年利润差异(C)期末
    }};

    // 上期成本升级差异(T)需要隐藏的字段
    private List<String> diffTypes_T_Hide = new ArrayList<String>() {{
        add("startotherdiff");// 上期成本升级差异(T)期初
        add("currotherdiff");// 上期成本升级差异(T)本期发生额
        add("compotherdiff");// 上期成本升级差异(T)本期调整额
        add("totalotherdiff");// 上期成本升级差异(T)累计发生额
        add("endotherdiff");// 上期成本升级差异(T)期末
    }};

    // 列创建事件处理
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // The loop walks only the top-level column list and opens each ReportColumnGroup one level
        // deep. Columns nested inside a group that is itself inside a group are never examined.
        List<AbstractReportColumn> cols = event.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        // Every flag is read once from the data entity before the loop, so the hiding reflects the
        // filter values as they stand when the columns are created.
        boolean issubelement = this.getModel().getDataEntity().getBoolean("issubelement");
        int displaymodel = this.getModel().getDataEntity().getInt("displaymodel");
        boolean isSumByPeriod = this.getModel().getDataEntity().getBoolean("issumbyperiod");
        boolean isMaterialGroup = this.getModel().getDataEntity().getBoolean("ismaterialgroup");
        boolean isDetail = this.getModel().getDataEntity().getBoolean("isdetail");
        // difftypes is a comma-separated code string, and the codes are not trimmed. For example,
        // "P,Q" gives ["P","Q"], so the columns of the other eight types are hidden. An empty
        // string gives an empty list, which hides all ten types.
        String difftypes = this.getModel().getDataEntity().getString("difftypes");
        List<String> diffTypeList = null;
        if (StringUtils.isNotEmpty(difftypes)) {
            diffTypeList = Lists.newArrayList(difftypes.split(","));
        } else {
            diffTypeList = Lists.newArrayList();
        }
        // These locals are reused across iterations, and reportColumn and key are reassigned
        // before each use.
        AbstractReportColumn next = null;
        ReportColumn reportColumn = null;
        String key = null;
        while (it.hasNext()) {
            next = it.next();
            if (next instanceof ReportColumn) {
                reportColumn = (ReportColumn)next;
                key = reportColumn.getFieldKey();
                // Every rule only ever sets hide to true and never back to false. A column hidden
                // by any rule therefore stays hidden, and the order of the rules does not change
                // the outcome.
                if(!issubelement){
                    if (hdieAttrFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }

                if (!isMaterialGroup && !isDetail) {
                    if (matGroupAttrFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }

                if (isMaterialGroup) {
                    if (matGroupHideAttrFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }

                if (isSumByPeriod) {
                    if (sumByPeriodHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }

                // A displaymodel other than 1, 2 or 3 hides none of the mode lists.
                if (displaymodel == 1) {
                    if(modeloneHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }else if (displaymodel == 2){
                    if(modeltwoHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }else if (displaymodel == 3){
                    if(modelthreeHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }

            }
            // Group children are checked only for difference-type columns here. The attribute,
            // material, period and mode rules above apply only to top-level ReportColumns.
            if (next instanceof ReportColumnGroup) {
                ReportColumnGroup rcg = (ReportColumnGroup)next;
                // 按期间汇总隐藏字段
                if (isSumByPeriod) {
                    // When summing by period, these three named groups lose every direct
                    // ReportColumn child, while the group object itself is left alone. The
                    // continue then skips the difference-type pass, which could only hide columns
                    // that are already hidden.
                    if ("entryfieldgroupap2".equals(rcg.getFieldKey()) || "entryfieldgroupap4".equals(rcg.getFieldKey()) || "entryfieldgroupap".equals(rcg.getFieldKey())) {
                        List<AbstractReportColumn> list = rcg.getChildren();
                        for (AbstractReportColumn abstractReportColumn : list) {
                            if(abstractReportColumn instanceof ReportColumn){
                                reportColumn = (ReportColumn)abstractReportColumn;
                                reportColumn.setHide(true);
                            }
                        }
                        continue;
                    }
                }

                // For every other group, or when not summing by period, each child is hidden if
                // its key belongs to a difference type missing from diffTypeList. A key that
                // appears in no diffTypes list is never touched.
                List<AbstractReportColumn> list = rcg.getChildren();
                for (AbstractReportColumn abstractReportColumn : list) {
                    if(abstractReportColumn instanceof ReportColumn){
                        reportColumn = (ReportColumn)abstractReportColumn;
                        key = reportColumn.getFieldKey();
                        //数量差异(P)过滤
                        if(!diffTypeList.contains("P")){
                            if(diffTypes_P_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }

                        // 结转差异(Q)类型隐藏
                        if(!diffTypeList.contains("Q")){
                            if(diffTypes_Q_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                        // 代结转结转差异(S)类型隐藏
                        if(!diffTypeList.contains("S")){
                            if(diffTypes_S_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                        // 联结关联交易差异(R)类型隐藏
                        if(!diffTypeList.contains("R")){
                            if(diffTypes_R_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }

                        // 标准成本未更新差异(M)类型隐藏
                        if(!diffTypeList.contains("M")){
                            if(diffTypes_M_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }

                        // 委外订单差异(G)类型隐藏
                        if(!diffTypeList.contains("G")){
                            if(diffTypes_G_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                        // 委外发票差异(H)类型隐藏
                        if(!diffTypeList.contains("H")){
                            if(diffTypes_H_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                        // 提后定价差异(K)类型隐藏
                        if(!diffTypeList.contains("K")){
                            if(diffTypes_K_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                        // 直接结转本年利润差异(C)类型隐藏
                        if(!diffTypeList.contains("C")){
                            if(diffTypes_C_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                        // 上期成本升级差异(T)类型隐藏
                        if(!diffTypeList.contains("T")){
                            if(diffTypes_T_Hide.contains(key)){
                                reportColumn.setHide(true);
                            }
                        }
                    }
                }
            }
        }
        // The base handler runs after the hide flags are set, so it receives the same column
        // objects with their visibility already changed.
        super.afterCreateColumn(event);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 核算组织
        BasedataEdit orgs = (BasedataEdit)this.getControl("org");
        // org, costaccount, fcostcenter and fcostobject all route to beforeF7Select, which
        // dispatches on the property name.
        orgs.addBeforeF7SelectListener(this);
        // 成本账簿
        BasedataEdit costaccount = (BasedataEdit)this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        // 成本中心
        BasedataEdit costcenter = (BasedataEdit)this.getControl("fcostcenter");
        // fcostcenter ends up with two listeners: this one, whose switch in beforeF7Select has no
        // case for it, and the lambda registered further down, which does the actual filtering.
        costcenter.addBeforeF7SelectListener(this);
        // 成本对象
        BasedataEdit costobject = (BasedataEdit)this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        // 起始期间过滤
        BasedataEdit beginPeriod = (BasedataEdit)this.getControl("startperiod");
        // The start period lookup needs org first and then a cost book, and it cancels with a tip
        // if either is missing. Otherwise the list is restricted to the single period type shared
        // by the chosen cost books and to period ids from the earliest configured start period
        // onward.
        beginPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel()
                    .getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "OutlayCostsFormPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel()
                        .getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "OutlayCostsFormPlugin_1", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    Set<Long> orgIdSet = new HashSet();
                    // The ids are taken from each multi-select row's fbasedataid, which is the
                    // referenced base data record, not from the row itself.
                    org.forEach((o) -> {
                        orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    Set<Long> accountIdSet = new HashSet();
                    costAccount.forEach((c) -> {
                        accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    // getPeriodTypeFilter returns null only when the matching standard-cost setup
                    // rows disagree on period type. The form's app id scopes that query.
                    QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
                    if (filter == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                                "OutlayCostsFormPlugin_2", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    qFilters.add(filter);
                    // This adds a lower bound at the earliest start period across the chosen cost
                    // books. When no control entries exist, it adds the id -1 sentinel used
                    // throughout this class instead.
                    this.getStartPeriodFilter(qFilters, accountIdSet);
                }
            }
        });
        // 截至期间过滤
        BasedataEdit endPeriod = (BasedataEdit)this.getControl("endperiod");
        // The end period lookup uses the same checks and filters as the start period lookup,
        // written as if/else instead of an early return. The two lists offer the same choices, and
        // setPeriodRange then keeps the start no later than the end.
        endPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel()
                    .getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "OutlayCostsFormPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel()
                        .getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "OutlayCostsFormPlugin_1", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    Set<Long> orgIdSet = new HashSet();
                    org.forEach((o) -> {
                        orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    Set<Long> accountIdSet = new HashSet();
                    costAccount.forEach((c) -> {
                        accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
                    if (filter == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                                "OutlayCostsFormPlugin_2", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                    } else {
                        qFilters.add(filter);
                        this.getStartPeriodFilter(qFilters, accountIdSet);
                    }
                }
            }
        });

        // 物料编码
        BasedataEdit products = (BasedataEdit)this.getControl("materials");
        // The material lookup checks org first and then the classification standard. Both id
        // filters are added to the same list, so a material is offered only if it is usable by the
        // selected orgs and also classified under the chosen groups of that standard.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "OutlayCostsFormPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject materialGrpStdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            if( materialGrpStdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "OutlayCostsFormPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 基本物料过滤
            QFilter idFilter = new QFilter("id", "in", OrgHelper.getMaterialByCalOrgId(orgIds));
            // 物料分类过滤
            DynamicObjectCollection mulmaterialgroup1 = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
            DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
            // The chosen groups, the fixed false argument and the standard all go to
            // MaterialGroupHelper, which returns the ids of the classified materials.
            QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup1, false, materialgroupstandard));

            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
            qFilters.add(classifiedMaterialIdFilter);
        });

        // 物料分类标准基础资料过滤
        BasedataEdit materialgrpstd = (BasedataEdit)this.getControl("materialgrpstd");
        // The standards offered are the ids returned by the bd master-data service for bd_material
        // and the selected orgs. The result is cast to Set, so the service has to return one.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "OutlayCostsFormPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, true});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        // 物料分类过滤
        MulBasedataEdit mulmaterialgroup = (MulBasedataEdit)this.getControl("mulmaterialgroup");
        // This lookup checks the standard before the org, the reverse of the materials lookup.
        // With neither set, only the standard tip is shown.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "OutlayCostsFormPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "OutlayCostsFormPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Object groupStandard = materialgrpstdObj.getPkValue();

            // Here the service returns a ready-made QFilter rather than ids, and it is added to
            // the list unchanged.
            QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, groupStandard, true});
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            // The org ids and the chosen standard's primary key are handed to the opened list as
            // custom params, under useOrgs and groupStandard.
            Map<String, Object> params = new HashMap(2);
            params.put("useOrgs", orgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", groupStandard);
            listShowParameter.setF7ClickByFilter(false);
        });

        // 成本中心过滤
        BasedataEdit costCenterInput = (BasedataEdit)this.getControl("fcostcenter");
        // A cost center filter is built for each selected org through CostCenterHelper, and the
        // filters are ORed together, so a center that qualifies for any selected org is offered.
        // For example, orgs A and B give filterA or filterB.
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel()
                    .getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
                        "OutlayCostsFormPlugin_5", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                Set<Long> orgIdSet = new HashSet();
                org.forEach((o) -> {
                    orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
                // qfId starts as null so that the first org's filter becomes the seed of the OR
                // chain. The null check further down covers the case where no filter was produced.
                QFilter qfId = null;
                for (Long orgId : orgIdSet) {
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, (Long)null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    if (qfId != null) {
                        qfId = qfId.or(costCenterIdFilter);
                    } else {
                        qfId = costCenterIdFilter;
                    }
                }

                ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                // The orgduty.number filter is always added alongside the org filter, and a center
                // must satisfy both.
                QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                List<QFilter> qFilters = filterParameter.getQFilters();
                if (qfId != null) {
                    qFilters.add(qfId);
                }

                qFilters.add(qfNumber);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // There are two entry paths. If a ReportQueryParam already exists, the standard is set to
        // a fixed id and the material fields are enabled only in detail mode. Otherwise, defaults
        // are seeded from the current org, but only while org is still empty.
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        if (reportQueryParam != null) {
            // This fixed standard id is the same value propertyChanged restores when isdetail is
            // cleared.
            this.getModel().setValue("materialgrpstd", Long.valueOf(730148448254487552L));// 物料分类标准
            boolean isDetail = this.getModel().getDataEntity().getBoolean("isdetail");
            this.getView().setEnable(Boolean.valueOf(isDetail), new String[]{"materialgrpstd"});
            this.getView().setEnable(Boolean.valueOf(isDetail), new String[]{"mulmaterialgroup"});
            this.getView().setEnable(Boolean.valueOf(isDetail), new String[]{"materials"});
        } else {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            // A non-empty org means the model already holds filter values. Defaults are then not
            // reloaded, and the enable state of the material fields is left unchanged.
            if (!org.isEmpty()) {
                return;
            }

            // initQueryInfo may set org and, through setCostAccount, the cost books, currency and
            // periods before the enable state is applied.
            this.initQueryInfo();
            boolean isDetail = this.getModel().getDataEntity().getBoolean("isdetail");
            this.getView().setEnable(Boolean.valueOf(isDetail), new String[]{"materialgrpstd"});
            this.getView().setEnable(Boolean.valueOf(isDetail), new String[]{"mulmaterialgroup"});
            this.getView().setEnable(Boolean.valueOf(isDetail), new String[]{"materials"});
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Five filters are always required. materialgrpstd becomes required only in detail mode,
        // the same mode in which its field is enabled.
        List<String> props = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "startperiod", "endperiod"});
        boolean isDetail = this.getModel().getDataEntity().getBoolean("isdetail");
        if (isDetail) {
            props.add("materialgrpstd");
        }

        // On failure a tip is shown and false stops the query. Otherwise the base class's check
        // decides.
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "OutlayCostsFormPlugin_6", "macc-sca-form", new Object[0]));
            return false;
        } else {
            return super.verifyQuery(queryParam);
        }
    }

    /**
     * 获取元数据ID
     * @return 元数据ID
     */
    protected String getBillEntityId() {
        // Returns the form's entity type name, which serves as the entity id for the permission
        // lookup and the cost center lookup.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The switch acts only on org, costaccount and fcostobject. fcostcenter falls through to
        // default here and relies on its own lambda.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        switch (name) {
            case "org":
                //核算组织
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(
                        this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                // The orgs offered are those the user may access for this entity and app that also
                // have an sca standard-cost setup row. If there are none, the set holds only -1.
                Set<Long> orgs = this.getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // isIncludeAllSub is set only when there are 50 orgs or fewer. For example, 50
                // orgs get it and 51 do not.
                if (orgs.size() <= 50) {
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;
            case "costaccount":
                //成本账簿
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                            "OutlayCostsFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The cost books offered are those that getCostAccountIds finds for the selected
                // orgs, or just the -1 sentinel when none qualify.
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", this.getCostAccountIds(orgIds)));
                break;
            case "fcostobject":
                //成本对象
                this.setCostObjectBeforeF7Select(beforeF7SelectEvent);
            // The fcostobject case has no break, so it continues into default, which only breaks;
            // nothing else runs.
            default:
                break;
        }
    }

    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        // This reads the org of each sca_startstdcost row for the permitted orgs within the sca
        // app. A permitted org without such a row is left out, and orgs that appear on several
        // rows collapse into one entry in the set.
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");// 成本核算系统
        Set<Long> orgSet = new HashSet(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            // Adding -1 keeps the set non-empty, so the caller's id-in filter still has a value
            // when nothing matched.
            orgSet.add(-1L);
            return orgSet;
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                orgSet.add(dynamicObject.getLong("org"));
            }

            return orgSet;
        }
    }

    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        Set<Long> costIds = new HashSet();
        // A cost book qualifies when a cad_sysparam row for one of the orgs on the
        // costaccounttabpage tab has ITEMIZED_REDUCT as its reductstrategy. Rows that name the
        // same book collapse into one id in the set.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("reductstrategy", "=", "ITEMIZED_REDUCT");// 分项结转
        filter.and("tab", "=", "costaccounttabpage");// 成本账簿
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costaccount.id as costAccountId", new QFilter[]{filter});
        if (sysParams.isEmpty()) {
            // -1 is added only when the result is empty, and the loop then adds nothing, so
            // callers get {-1} rather than an empty set.
            costIds.add(-1L);
        }

        sysParams.forEach((s) -> {
            costIds.add(s.getLong("costAccountId"));
        });
        return costIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first entry of the change set is read. The checkbox cases cast newValue to
        // Boolean.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                // 核算组织
                this.getModel().setValue("costaccount", null);
                // Every field that depends on org is cleared before setCostAccount refills the
                // cost book, currency and periods. Cost center and cost object are left empty for
                // the user to choose.
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                // setCostAccount picks default cost books for the new orgs, and when any survive
                // its checks it fills the currency and periods as well.
                this.setCostAccount();
                break;
            case "costaccount":
                // 成本账簿
                this.setCurrencyAndPeriod();
                break;
            // isdetail, issubelement and ismaterialgroup are kept in a chain: ismaterialgroup
            // needs isdetail, and isdetail needs issubelement. Turning a flag on switches on
            // everything it needs, and turning one off switches off everything that depends on it.
            case "isdetail":
                // 勾选明细对比版时联动勾选子项字段维度(issubelement)
                if((Boolean) newValue){
                    // Example: ticking isdetail ticks issubelement, and unticking it below also
                    // unticks ismaterialgroup.
                    this.getModel().setValue("issubelement", newValue);
                }

                // 取消明细对比版时联动取消按物料分类汇总(ismaterialgroup)，并重置物料分类相关字段
                if(!(Boolean) newValue){
                    this.getModel().setValue("ismaterialgroup", newValue);
                    // Clearing detail also restores the fixed default standard and empties the
                    // chosen groups and materials, the same standard afterBindData sets.
                    this.getModel().setValue("materialgrpstd", Long.valueOf(730148448254487552L));
                    this.getModel().setValue("mulmaterialgroup", null);
                    this.getModel().setValue("materials", null);
                }

                // The three material fields end up enabled exactly when isdetail is true.
                this.getView().setEnable((Boolean) newValue, new String[]{"materialgrpstd"});
                this.getView().setEnable((Boolean) newValue, new String[]{"mulmaterialgroup"});
                this.getView().setEnable((Boolean) newValue, new String[]{"materials"});
                break;
            case "issubelement":
                // 核算维度（子项字段维度)( issubelement)
                if(!(Boolean) newValue){
                    // Turning issubelement off also clears isdetail and ismaterialgroup. Turning
                    // it on changes nothing else.
                    this.getModel().setValue("isdetail", newValue);
                    this.getModel().setValue("ismaterialgroup", newValue);
                }
                break;
            case "ismaterialgroup":
                // 勾选按物料分类汇总时联动勾选子项字段维度(issubelement)和明细对比版(isdetail)
                if((Boolean) newValue){
                    // Ticking ismaterialgroup ticks both of the flags it depends on. Unticking it
                    // changes neither.
                    this.getModel().setValue("issubelement", newValue);
                    this.getModel().setValue("isdetail", newValue);
                }
                break;
            // Each period handler reports which side changed, so that setPeriodRange overwrites
            // the other side when the range is inverted.
            case "startperiod":
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                this.setPeriodRange("end");
                break;
            case "materialgrpstd":
                // 物料分类标准
                this.getModel().setValue("mulmaterialgroup", null);
                // A new standard invalidates the chosen groups and materials, and a new group
                // selection invalidates the materials, because each field narrows the lookup of
                // the next.
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                // 物料分类
                this.getModel().setValue("materials", null);
                break;
            case "bizstatus":
                // 生产状况
                this.getModel().setValue("fcostobject", null);
                break;
            default:
        }
    }

    /**
     * Keeps the start no later than the end by comparing the two periods' begindate. When the
     * start is later, the side that did not change is overwritten with the one that did. Example:
     * the end is March and the user picks May as the start, so flag "begin" sets the end to May as
     * well.
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        // Nothing is aligned until both periods are set.
        if (beginperiod == null || endperiod == null) {
            return;
        }

        // Equal begin dates are accepted, so one period may serve as both start and end.
        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }

        if ("begin".equals(flag)) {
            this.getModel().setValue("endperiod", beginperiod);
        } else if ("end".equals(flag)) {
            this.getModel().setValue("startperiod", endperiod);
        }
    }

    /**
     * Offers only the cost objects that appear in sca_diffcalcresult rows for the selected orgs,
     * narrowed by cost center, period range and fbizstatus whenever those are set.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataModel.getDynamicObjectCollection("org");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        String bizstatus = dataModel.getString("fbizstatus");
        if (org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
                    "OutlayCostsFormPlugin_5", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        QFilter filter = new QFilter("org", "in", orgIds);
        // The cost center condition is added only when at least one center is chosen, so leaving
        // it empty allows every center of the orgs.
        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o -> centerId.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(new QFilter("costcenter", "in", centerId));
        }

        // A period id of 0 means unset. Each bound is added on its own, so setting only the start
        // or only the end gives a one-sided range.
        long periodStartId = this.getModel().getDataEntity().getLong("startperiod.id");
        long periodEndId = this.getModel().getDataEntity().getLong("endperiod.id");
        if (periodStartId != 0L) {
            filter.and(new QFilter("period", ">=", periodStartId));
        }
        if (periodEndId != 0L) {
            filter.and(new QFilter("period", "<=", periodEndId));
        }
        if (!StringUtils.isEmpty(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        // The alias costobject names the entry's relacostobject1 field, which is how the loop
        // below reads it.
        DynamicObjectCollection costObjects = QueryServiceHelper.query("sca_diffcalcresult", "entryentity1.relacostobject1 costobject", new QFilter[]{filter});
        Set<Long> objectIds = new HashSet(16);
        // -1 is added first, so the id filter is never empty even when no result rows match.
        objectIds.add(-1L);
        for (DynamicObject object : costObjects) {
            objectIds.add(object.getLong("costobject"));
        }

        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", objectIds));
    }

    /**
     * 联动设置本位币字段值和与成本账簿关联的核算组织的当前期间
     */
    private void setCurrencyAndPeriod() {
        // The currency is set first and the periods second. setCurrency can clear costaccount when
        // the currencies differ, and setPeriod then works from whatever cost books remain.
        this.setCurrency();
        this.setPeriod();
    }

    /**
     * 成本账簿变化时联动设置本位币 <br/>
     */
    public void setCurrency() {
        // Derives the currency from each cost book's calpolicy. The calpolicy ids are gathered,
        // their currencies are read from cal_bd_calpolicy, and exactly one distinct currency is
        // required.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }

        Set<Long> calpolicys = new HashSet<>();
        for(DynamicObject row : dynamicObjects) {
            DynamicObject dynamicObject = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
            // Cost books without a calpolicy are skipped. If none of them has one, the currency is
            // cleared.
            if (dynamicObject != null) {
                calpolicys.add(dynamicObject.getLong("id"));
            }
        }
        if (calpolicys.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }

        Set<Long> currencyIds = new HashSet();
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicys)});

        for(DynamicObject dynamicObject : objectCollection) {
            currencyIds.add(dynamicObject.getLong("currency"));
        }
        if (currencyIds.size() == 0) {
            this.getModel().setValue("currency", null);
            return;
        }
        // Example: two books whose policies use different currencies give a set of size 2, so the
        // cost book selection is cleared rather than one currency being picked.
        if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                    "OutlayCostsFormPlugin_7", "macc-sca-form", new Object[0]));
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
            return;
        }
        // The set holds exactly one element here, so toArray()[0] is that currency id.
        this.getModel().setValue("currency", currencyIds.toArray()[0]);
        this.getView().updateView("currency");
    }

    /**
     * 取出与成本账簿关联的核算组织的当前期间，期间类型不一致时提示并置空，当前期间唯一时设置为起止期间，否则置空 <br/>
     */
    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        account.forEach(c -> costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id")));
        // If either side is empty, both periods are cleared without running the query.
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
        // Each cal_sysctrlentity row that matches the orgs and books yields its current period and
        // the period type of its calpolicy.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            Set<Long> periods = new HashSet<>();
            Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
            for(DynamicObject dynamicObject : dynamicObjects) {
                periods.add(dynamicObject.getLong("currentperiod"));
                periodTypes.add(dynamicObject.getLong("periodtype"));
            }
            // Mixed period types clear the periods and show a tip. One shared current period
            // becomes both the start and the end. Several distinct current periods clear both
            // fields. Example: two books with the same type at the same period fill both fields,
            // but if one book has moved on a period, both are cleared.
            if (periodTypes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "OutlayCostsFormPlugin_2", "macc-sca-form", new Object[0]));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else if (periods.size() == 1) {
                this.getModel().setValue("startperiod", periods.toArray()[0]);
                this.getModel().setValue("endperiod", periods.toArray()[0]);
            } else {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        }
        // Both fields are refreshed on every path past the early return, including the paths that
        // cleared them.
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    private void initQueryInfo() {
        // The org of the current request becomes the default accounting org only when
        // checkOrgFunction confirms function "10" for it. Otherwise the filters stay empty.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount) {
            // org is a multi-select field, so the single id is wrapped in an array.
            this.getModel().setValue("org", new Object[]{currentOrgId});
            this.setCostAccount();
            this.getView().updateView();
        }
    }

    public void setCostAccount() {
        IDataModel model = this.getModel();
        // Picks default cost books. For each org, that is its only enabled book, or else the first
        // one flagged ismainaccount. An org with several books and none marked main contributes
        // nothing.
        DynamicObjectCollection org = (DynamicObjectCollection)model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
        } else {
            Set<Long> orgIds = new HashSet();
            org.forEach((o) -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            DynamicObjectCollection costAccounts = this.getCostAccount(orgIds);
            Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap();
            for(DynamicObject costAccount : costAccounts) {
                // The rows are grouped by org id so that the one-or-main rule applies to each org
                // separately.
                orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection()).add(costAccount);
            }
            List<Long> accountIds = new ArrayList();

            for(Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
                DynamicObjectCollection values = (DynamicObjectCollection)entry.getValue();
                if (values.size() == 1) {
                    accountIds.add(((DynamicObject)values.get(0)).getLong("accountid"));
                } else {
                    for(DynamicObject value : values) {
                        if (value.getBoolean("ismainaccount")) {
                            accountIds.add(value.getLong("accountid"));
                            break;
                        }
                    }
                }
            }
            // Looks up the current periods of the picked books for the selected orgs, which must
            // agree before any default is kept.
            QFilter orgQF = new QFilter("org", "in", orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});
            Set<Long> periods = new HashSet();
            if (!dynamicObjects.isEmpty()) {
                dynamicObjects.forEach((dynamicObject) -> {
                    periods.add(dynamicObject.getLong("currentperiod"));
                });
            }
            // Defaults are kept only if some book was picked and at most one distinct current
            // period was found; an empty period set also passes. Example: orgs A and B both have
            // main books at the same current period, so periods has size 1 and the books go on to
            // the next check. Differing periods clear costaccount instead.
            if (!accountIds.isEmpty() && periods.size() <= 1) {
                Set<Long> costAccountIds = this.getCostAccountIds(orgIds);
                // Only books that also pass the ITEMIZED_REDUCT check in getCostAccountIds are
                // kept. When none remain, the field is cleared and the currency and periods are
                // left untouched.
                Set<Long> collectIds = (Set)accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
                if (collectIds.isEmpty()) {
                    this.getModel().setValue("costaccount", null);
                    return;
                }
                model.setValue("costaccount", collectIds.toArray());
                this.getView().updateView("costaccount");
                // The currency and periods are derived only after the books are written to the
                // model.
                this.setCurrencyAndPeriod();
            } else {
                this.getModel().setValue("costaccount", null);
            }
        }
    }

    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        // Returns one row for each enabled cost book entry of the orgs' sca_startstdcost setups.
        // Each row carries the org, the book id and its ismainaccount flag under the aliases that
        // setCostAccount reads.
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost", "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount", new QFilter[]{accountorgQF, enablestdtQF});
    }

    /**
     * 根据隐藏成本中心、产品、成本对象、生产状况字段来刷数据
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Blanking happens only when mergesame is on. Otherwise the rows stay as the base class
        // left them.
        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        if (mergesame){
            String[] clearStrArr = CLEAR_STR_FIELD;
            // clearList starts as a mutable copy of CLEAR_STR_FIELD, and the fields hidden under
            // the current flags are removed using the same rules as afterCreateColumn. Example:
            // displaymodel 3 without issumbyperiod leaves period and entryproduct; adding
            // issumbyperiod leaves only entryproduct.
            List<String> clearList = Lists.newArrayList(clearStrArr);
            boolean issubelement = this.getModel().getDataEntity().getBoolean("issubelement");
            int displaymodel = this.getModel().getDataEntity().getInt("displaymodel");
            boolean isSumByPeriod = this.getModel().getDataEntity().getBoolean("issumbyperiod");

            if(!issubelement){
                clearList.removeAll(hdieAttrFields);
            }

            if (isSumByPeriod) {
                clearList.removeAll(sumByPeriodHideFields);
            }

            if (displaymodel == 1) {
                clearList.removeAll(modeloneHideFields);
            }else if (displaymodel == 2){
                clearList.removeAll(modeltwoHideFields);
            }else if (displaymodel == 3){
                clearList.removeAll(modelthreeHideFields);
            }
            // The remaining keys are passed as both key arrays to ReportUtils together with the
            // current batch of rows.
            ReportUtils.clearFileNameValue(clearList.toArray(new String[0]), rowData, clearList.toArray(new String[0]));
        }
    }

    /**
     * This override and the following ones up to afterQuery only call the base implementation,
     * leaving its behaviour unchanged.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    @Override
    protected ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }

    /**
     * Builds the period-type filter for the period lookups from the sca_startstdcost setups
     * matching the app, orgs and cost books. No rows allows any period type above 0, one distinct
     * type restricts the list to that type, and several types return null so the callers cancel
     * the lookup. Example: two books on the same type give a one-element set.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        } else {
            Set<Long> periodTypeIds = new HashSet<>();
            for(DynamicObject row : result) {
                periodTypeIds.add(row.getLong("periodtype"));
            }
            if (periodTypeIds.size() > 1) {
                return null;
            } else {
                return new QFilter("periodtype", "in", periodTypeIds);
            }
        }
    }

    /**
     * Appends to qFilters a lower bound on period id at the smallest startperiod among the
     * cal_sysctrlentity entries for the given cost books, instead of returning a value. Example:
     * start periods 101 and 98 give id >= 98.
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountId){
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        if(result.isEmpty() ){
            // With no entries for the books, the -1 sentinel is added in place of a bound.
            qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
        }else{
            // The minimum is seeded from the first row, which the empty check above guarantees
            // exists.
            long startPeriod = ((DynamicObject)result.get(0)).getLong("startperiod");
            for (DynamicObject dynamicObject : result) {
                long period = dynamicObject.getLong("startperiod");
                if(period < startPeriod){
                    startPeriod = period;
                }
            }
            long lastPeriod = ((DynamicObject)result.get(0)).getLong("currentperiod");
            for (DynamicObject dynamicObject : result) {
                long period = dynamicObject.getLong("currentperiod");
                if(period > lastPeriod){
                    lastPeriod = period;
                }
            }
            qFilters.add(new QFilter("id", ">=", startPeriod));

        }

    }
}
