/*
 * Drives a cost-calculation detail report's filter form: it narrows each lookup (F7) list to
 * records valid for the values already picked, fills defaults in a fixed chain, and shapes the
 * result columns. The chain runs from accounting org to cost account, then currency and current
 * period. It runs on bind through initOrg and again whenever org or cost account changes in
 * propertyChanged. When the report is opened from another page with fromCalcResultRpt or
 * fromCostConfirm, the filters are prefilled from the caller's custom parameters and a search
 * starts at once. verifyQuery blocks queries with required filters empty, afterCreateColumn hides
 * or renames columns by the isshowdetail flag, and afterQuery writes an operation log.
 */
package kd.macc.sca.report.calc;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 成本计算明细项
 *
 */
public class CalcDetailItemFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Log service shared by afterQuery, which records each completed query through WriteLogUtils.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Registers the lookup listeners. The org, manuorg, costaccount, costcenter and costobject
     * lookups go to this class's beforeF7Select. Period, material classification standard,
     * material group and material lookups use inline listeners. Every listener only adds QFilters
     * to the list about to open, or cancels it with a tip when a prerequisite field is empty; none
     * of them writes model values.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);

        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit costobject = this.getControl("costobject");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl("period");
        // Period needs both an accounting org and a cost account. The org is checked first, so a
        // user who picked neither is told about the org. Both primary keys are turned into Long
        // through their string form before the period-type filter is built with the app id.
        period.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CalcDetailItemFormPlugin_1", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }
            }
        });
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Lists only the classification standards the master-data service returns for the
        // accounting org. The org is passed as a one-element list of creating orgs, and the result
        // set becomes an id-in filter on the list.
        materialgrpstd.addBeforeF7SelectListener( beforeF7SelectEvent -> {
            // 以核算组织作为创建组织
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                List<Long> createOrgIds = new ArrayList(1);
                createOrgIds.add(orgObj.getLong("id"));
                // 获取标准包含指定的使用组织的悬浮列表过滤添加到物料过滤条件参数
                Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, true});
                QFilter idFilter = new QFilter("id", "in", ids);
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
            }
        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // The standard is checked before the org, so a missing standard is reported first. The
        // service returns a ready QFilter for groups of that standard usable by the org. The same
        // org list and the standard id are also handed to the list form as the useOrgs and
        // groupStandard custom parameters.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CalcDetailItemFormPlugin_8", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // 以核算组织作为创建组织
                    List<Long> createOrgIds = new ArrayList(1);
                    createOrgIds.add(orgObj.getLong("id"));
                    QFilter materialGroupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), true});

                    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(materialGroupFilter);
                    Map<String, Object> params = new HashMap(2);
                    params.put("useOrgs", createOrgIds);
                    listShowParameter.setCustomParams(params);
                    listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                    listShowParameter.setF7ClickByFilter(false);
                }
            }

        });
        BasedataEdit products = this.getControl("mulgroupmaterial");
        // Adds two id filters that both apply to the list: materials of the accounting org, and
        // materials classified under the picked groups and standard. Example: the org has
        // materials {1,2,3} and the groups classify {2,3,4}, so the list shows 2 and 3. Groups and
        // standard are passed to the helper as they stand, even when empty.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                Set<Long> orgSet = new HashSet(1);
                orgSet.add(orgObj.getLong("id"));

                // 先找核算组织下的所有物料
                QFilter idFilter = new QFilter("id", "in", OrgHelper.getMaterialByCalOrgId(orgSet));
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                // 再找符合当前物料分类的物料
                QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard));
                ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
                qFilters.add(classifiedMaterialIdFilter);
            }
        });
    }

    /**
     * Entity name of this report form, used as the permission key in the org, manufacturing org
     * and cost-center lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * initOrg runs first and may already fill org, cost account, currency and period. A caller's
     * custom parameters then overwrite those values and start a search. initFormCostConfirm runs
     * last and handles its own entry marker the same way.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initOrg();

        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = reportShowParameter.getCustomParams();
        if (customParams != null && customParams.get("fromCalcResultRpt") != null) {
            // Writes happen in init mode, so the propertyChanged cascade (setCostAccount,
            // setCurrencyAndPeriod, clearing of groups and materials) does not replace the values
            // passed in by the caller.
            this.getModel().beginInit();
            Object org = customParams.get("org");
            if (org != null) {
                this.getModel().setValue("org", org);
                this.getView().updateView("org");
            }

            Object manuOrg = customParams.get("manuorg");
            if (manuOrg != null) {
                // Multi-value fields arrive as fastjson JSONArray and are set as Object arrays of
                // ids. Single-value fields such as org, costaccount and currency are set directly.
                JSONArray manuOrgIds = (JSONArray)manuOrg;
                this.getModel().setValue("manuorg", manuOrgIds.toArray());
                this.getView().updateView("manuorg");
            }

            Object costAccount = customParams.get("costaccount");
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount);
                this.getView().updateView("costaccount");
            }

            Object currency = customParams.get("currency");
            if (currency != null) {
                this.getModel().setValue("currency", currency);
                this.getView().updateView("currency");
            }

            // This entry reads the prefixed keys fperiod, fcostcenter, fcostobject and fbizstatus.
            // initFormCostConfirm reads the unprefixed names as single ids instead.
            Object fperiod = customParams.get("fperiod");
            if (fperiod != null) {
                JSONArray period = (JSONArray)fperiod;
                this.getModel().setValue("period", period.toArray());
                this.getView().updateView("period");
            }

            Object fcostcenter = customParams.get("fcostcenter");
            if (fcostcenter != null) {
                JSONArray costcenter = (JSONArray)fcostcenter;
                this.getModel().setValue("costcenter", costcenter.toArray());
                this.getView().updateView("costcenter");
            }

            Object fcostObject = customParams.get("fcostobject");
            if (fcostObject != null) {
                JSONArray costobject = (JSONArray)fcostObject;
                this.getModel().setValue("costobject", costobject.toArray());
                this.getView().updateView("costobject");
            }

            Object fbizstatus = customParams.get("fbizstatus");
            if (fbizstatus != null) {
                this.getModel().setValue("bizstatus", fbizstatus);
                this.getView().updateView("bizstatus");
            }

            Object materialgrpstd = customParams.get("materialgrpstd");
            // The standard is set in every case, falling back to one fixed standard record from
            // cache. verifyQuery rejects an empty standard unless the source parameter is
            // HyperLink.
            if (materialgrpstd == null) {
                // 未传入时使用固定的默认物料分类标准
                materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
            }
            this.getModel().setValue("materialgrpstd", materialgrpstd);
            this.getView().updateView("materialgrpstd");

            this.getModel().endInit();
            // search runs only after endInit, so the query is built from the full set of prefilled
            // filters.
            ReportFilter f = (ReportFilter)this.getControl("reportfilterap");
            f.search();
        }

        this.initFormCostConfirm();
    }

    /**
     * Picks the log text by entity id: sca_calcdetailitemprt logs one description, and any other
     * entity using this plugin logs the other, both under the same operation name. Any exception
     * while logging is caught and dropped, so the query result is still shown.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        try {
            String id = this.getView().getEntityId();
            String opName;
            String opDescription;
            if ("sca_calcdetailitemprt".equals(id)) {
                opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "CalcDetailItemFormPlugin_2", "macc-sca-form", new Object[0]), "CalcDetailItemFormPlugin_10", "macc-sca-form");
                opDescription = ResManager.loadResFormat(ResManager.loadKDString("成本计算明细分项查询成功!", "CalcDetailItemFormPlugin_3", "macc-sca-form", new Object[0]), "CalcDetailItemFormPlugin_11", "macc-sca-form");
                WriteLogUtils.writeLog(this.logService, RequestContext.get(), opName, opDescription, id, this.getModel());

            } else {
                opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "CalcDetailItemFormPlugin_2", "macc-sca-form", new Object[0]), "CalcDetailItemFormPlugin_10", "macc-sca-form");
                opDescription = ResManager.loadResFormat(ResManager.loadKDString("成本计算单明细综合查询成功!", "CalcDetailItemFormPlugin_4", "macc-sca-form", new Object[0]), "CalcDetailItemFormPlugin_11", "macc-sca-form");
                WriteLogUtils.writeLog(this.logService, RequestContext.get(), opName, opDescription, id, this.getModel());
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same prefill-and-search flow as afterBindData, but for the fromCostConfirm marker. Here
     * period, cost center and cost object come as single ids and are wrapped in one-element arrays
     * for the multi-value fields. manuorg is not set on this path.
     */
    private void initFormCostConfirm() {
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = reportShowParameter.getCustomParams();
        if (customParams != null && customParams.get("fromCostConfirm") != null) {
            IReportView view = this.getView();
            IDataModel model = this.getModel();
            this.getModel().beginInit();
            Object org = customParams.get("org");
            if (org != null) {
                model.setValue("org", org);
                view.updateView("org");
            }

            Object costAccount = customParams.get("costaccount");
            if (costAccount != null) {
                model.setValue("costaccount", costAccount);
                view.updateView("costaccount");
            }

            Object currency = customParams.get("currency");
            if (currency != null) {
                model.setValue("currency", currency);
                view.updateView("currency");
            }

            Object period = customParams.get("period");
            if (period != null) {
                model.setValue("period", new Object[]{period});
                view.updateView("period");
            }

            Object costcenter = customParams.get("costcenter");
            if (costcenter != null) {
                model.setValue("costcenter", new Object[]{costcenter});
                view.updateView("costcenter");
            }

            Object costObject = customParams.get("costobject");
            if (costObject != null) {
                model.setValue("costobject", new Object[]{costObject});
                view.updateView("costobject");
            }

            Object bizstatus = customParams.get("bizstatus");
            if (bizstatus != null) {
                model.setValue("bizstatus", bizstatus);
                view.updateView("bizstatus");
            }

            Object materialgrpstd = customParams.get("materialgrpstd");
            if (materialgrpstd == null) {
                materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
            }
            this.getModel().setValue("materialgrpstd", materialgrpstd);
            this.getView().updateView("materialgrpstd");

            this.getModel().endInit();
            ReportFilter f = (ReportFilter)this.getControl("reportfilterap");
            f.search();
        }

    }

    /**
     * Keeps dependent filters consistent. An org change reloads the cost account, which cascades
     * to currency and period, and re-evaluates manuorg visibility. A cost account change reloads
     * currency and period. A new standard clears groups and materials, and new groups clear
     * materials, because those picks were filtered by the old upstream value. Only the first entry
     * of the change set is read.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        boolean isshowdetail;
        switch (propertyname) {
            case "org":
                this.setCostAccount(newValue);
                this.configManuOrg();
                break;
            case "costaccount":
                this.setCurrencyAndPeriod(newValue);
                break;
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", (Object)null);
                this.getModel().setValue("mulgroupmaterial", (Object)null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("mulgroupmaterial", (Object)null);
                break;
            // Turning either flag on sets the other to false, so this handler does not leave group
            // view and detail view both selected.
            case "showgroup":
                Boolean showgroup = (Boolean)this.getModel().getValue("showgroup");
                if (showgroup) {
                    this.getModel().setValue("isshowdetail", false);
                }
            case "isshowdetail":
                isshowdetail = (Boolean)this.getModel().getValue("isshowdetail");
                if (isshowdetail) {
                    this.getModel().setValue("showgroup", false);
                }
        }

    }

    /**
     * Runs every required check before showing a single tip, instead of stopping at the first
     * empty field. Org, cost account, currency and period come from the query filter; the standard
     * comes from the model. The base verification runs only when all checks pass.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        boolean isPass = true;
        FilterInfo filterInfo = queryParam.getFilter();

        FilterItemInfo itemInfo = null;
        itemInfo = filterInfo.getFilterItem("org");
        Object org = itemInfo.getValue();
        if (org == null) {
            isPass = false;
        }

        itemInfo = filterInfo.getFilterItem("costaccount");
        Object costAccount = itemInfo.getValue();
        if (costAccount == null) {
            isPass = false;
        }

        itemInfo = filterInfo.getFilterItem("currency");
        Object currency = itemInfo.getValue();
        if (currency == null) {
            isPass = false;
        }

        itemInfo = filterInfo.getFilterItem("period");
        Object period = itemInfo.getValue();
        if (period == null) {
            isPass = false;
        }
        // 超链接跳转时不校验物料分类标准
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String source = (String)fsp.getCustomParam("source");
        if (!"HyperLink".equals(source)) {
            DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
            if (materialgrpstd == null) {
                isPass = false;
            }
        }

        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CalcDetailItemFormPlugin_5", "macc-sca-form", new Object[0]));
            return false;
        } else {
            return super.verifyQuery(queryParam);
        }
    }

    /**
     * Shared lookup handler for five fields. The org is read once up front and reused by each
     * case. The org lookup has no prerequisite: it lists only accounting orgs the user may use for
     * this entity and app.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "manuorg":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The org primary key is cast straight to Long before asking for the
                    // production orgs the user may use under it.
                    List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)org.getPkValue(), this.getBillEntityId());
                    QFilter filter = new QFilter("id", "in", manuOrg);
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            case "costaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
                }
                break;
            // Cost centers are filtered by the org, the picked manufacturing orgs, the app and
            // entity permission, and the duty-number filter. Manufacturing org ids are read from
            // each multi-value row through fbasedataid.id; an empty pick gives an empty list to
            // the helper.
            case "costcenter":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "CalcDetailItemFormPlugin_6", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("manuorg");
                    List<Long> manuOrgList = (List)dynamicObjects.stream().map((dy) -> {
                        return dy.getLong("fbasedataid.id");
                    }).collect(Collectors.toList());
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());

                    // 只取职能类型编码为4的成本中心
                    QFilter qfOrgDuty = new QFilter("orgduty.number", "=", "4");
                    listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
                }
                break;
            // Two modes. With no cost center picked, an org is required and the list is filtered
            // by that org. With cost centers picked, the list is filtered by them and the org is
            // not checked. In both modes a manuorg filter is added only when at least one
            // manufacturing org is picked. Example: no cost center, org 100, manuorg {7} gives org
            // = 100 and manuorg in (7).
            case "costobject":
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                DynamicObject datamodel = (DynamicObject)this.getModel().getDataEntity();
                DynamicObjectCollection costcenters = datamodel.getDynamicObjectCollection("costcenter");
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("manuorg");
                List<Long> manuOrgList = (List)dynamicObjects.stream().map((dy) -> {
                    return dy.getLong("fbasedataid.id");
                }).collect(Collectors.toList());

                if (CollectionUtils.isEmpty(costcenters)) {
                    if (org != null) {
                        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
                        qFilters.add(orgFilter);
                        if (!manuOrgList.isEmpty()) {
                            QFilter manuOrgFilter = new QFilter("manuorg","in", manuOrgList);
                            qFilters.add(manuOrgFilter);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "CalcDetailItemFormPlugin_6", "macc-sca-form", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                    }
                } else {
                    // Collects the value at position 2 of each picked cost-center row as the set
                    // for the costcenter in filter.
                    List<Object> ids = (List)costcenters.stream().map((e) -> {
                        return e.get(2);
                    }).collect(Collectors.toList());
                    QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
                    qFilters.add(costcenterFilter);
                    if (!manuOrgList.isEmpty()) {
                        QFilter manuOrgFilter = new QFilter("manuorg","in", manuOrgList);
                        qFilters.add(manuOrgFilter);
                    }
                }
        }

    }

    /**
     * Reshapes columns by the isshowdetail flag as it stands when columns are created. In detail
     * mode the top-level diff column is removed and grouped totalqty is renamed. Otherwise the
     * detail identity columns and the multdiff group are removed, and stdqty inside groups is
     * hidden. Top-level removal goes through the iterator so the list can shrink during the walk.
     */
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> groupHideFields = Collections.singletonList("stdqty");
        List<String> hideDetailFields = Arrays.asList("material", "materialname", "modelnum", "unit", "matversion", "auxpty", "resource", "resourcename", "costlevel");
        boolean isShowDetail = this.getModel().getDataEntity().getBoolean("isshowdetail");

        // The inner loops walk a group's children by index and jump back to the next top-level
        // column when the index reaches the end. Children are only hidden or renamed, never
        // removed, so the index stays valid. A group just removed still has its children walked.
        nextColumn:
        while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)obj;
                if (isShowDetail) {
                    String fieldKey = reportColumn.getFieldKey();
                    if ("diff".equals(fieldKey)) {
                        it.remove();
                    }
                }

                if (!isShowDetail && hideDetailFields.contains(reportColumn.getFieldKey())) {
                    it.remove();
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)obj;
                if (!isShowDetail && "multdiff".equals(reportColumnGroup.getFieldKey())) {
                    it.remove();
                }

                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                int index = 0;

                while(true) {
                    while(true) {
                        if (index >= reportColumns.size()) {
                            continue nextColumn;
                        }

                        Object column = reportColumns.get(index);
                        if (column instanceof ReportColumn) {
                            ReportColumn col = (ReportColumn)column;
                            String key = col.getFieldKey();
                            if (!isShowDetail && groupHideFields.contains(key)) {
                                col.setHide(true);
                            }

                            if (isShowDetail && "totalqty".equals(col.getFieldKey())) {
                                col.setCaption(new LocaleString(ResManager.loadKDString("实际用量", "CalcDetailItemFormPlugin_7", "macc-sca-form", new Object[0])));
                            }
                        }

                        ++index;
                    }
                }
            }
        }

        // Refreshes the report list so the changed column set is shown.
        this.getView().updateView("reportlistap");
    }

    /**
     * Acts only when no org is set. The current request org becomes the default if
     * checkOrgFunction with "10" returns true for it. configManuOrg and setCostAccount then run in
     * either case; with no org, manuorg is hidden and setCostAccount does nothing.
     */
    private void initOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            if (isaccount) {
                this.getModel().setValue("org", currentOrgId);
                this.getView().updateView("org");
            }

            org = (DynamicObject)this.getModel().getValue("org");
            this.configManuOrg();
            this.setCostAccount(org);
        }
    }

    /**
     * manuorg is shown only for an org with multi-factory enabled. When shown, it is also cleared,
     * because values picked under a previous org may not belong to the new one.
     */
    private void configManuOrg() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setVisible(false, new String[]{"manuorg"});
        } else {
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                this.getView().setVisible(false, new String[]{"manuorg"});
            } else {
                this.getView().setVisible(true, new String[]{"manuorg"});
                this.getModel().setValue("manuorg", (Object)null);
            }
        }
    }

    /**
     * Looks up the org's cost account for this app; null or 0 counts as none and also clears the
     * period. The cost account is then read back from the model as a DynamicObject, not taken from
     * mainBookId, and passed on to fill currency and period.
     */
    private void setCostAccount(Object org) {
        if (org != null) {
            Long mainBookId = OrgHelper.getCostAccountByOrg(((DynamicObject)org).getLong("id"), this.getView().getFormShowParameter().getAppId());
            if (mainBookId != null && mainBookId != 0L) {
                this.getModel().setValue("costaccount", mainBookId);
            } else {
                this.getModel().setValue("costaccount", (Object)null);
                this.getModel().setValue("period", (Object)null);
                this.getView().updateView("period");
            }

            this.getView().updateView("costaccount");
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
            if (costAccount != null) {
                this.setCurrencyAndPeriod(costAccount);
            }

        }
    }

    /**
     * Currency comes from the cost account's calculation policy, queried in cal_bd_calpolicy; it
     * is left unchanged if no policy row is found. The period is filled afterwards from the
     * model's org and cost account, not from this parameter.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount != null) {
            DynamicObject calpolicy = ((DynamicObject)costAccount).getDynamicObject("calpolicy");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getPkValue())});
            if (dynamicObject != null) {
                this.getModel().setValue("currency", dynamicObject.get("currency"));
                this.getView().updateView("currency");
            }

            this.setPeriod();
        }
    }

    /**
     * Reads the current period from the system-control row matching the org and the cost account
     * entry. It is set as a one-element array because period is multi-value, and it is left
     * unchanged when no row matches.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
            if (costAccount != null) {
                Long orgId = org.getLong("id");
                Long costAccountId = costAccount.getLong("id");
                QFilter qfOrg = new QFilter("org", "=", orgId);
                QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
                DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
                if (res != null) {
                    Long currentperiod = res.getLong("currentperiod");
                    this.getModel().setValue("period", new Object[]{currentperiod});
                    this.getView().updateView("period");
                }

            }
        }
    }
}
