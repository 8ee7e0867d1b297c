/*
 * Drives the filter form of a cost detail report: it fills in and checks the query fields, narrows
 * the lookup lists for org, cost account, cost center, cost object and period, and hides grid
 * columns according to the chosen display mode. The fields depend on each other in order: choosing
 * an org fills its main cost account, and choosing a cost account fills currency and the current
 * period. On first open without preset query params, these fields are seeded from the current
 * request org. Each query that finishes writes an operation log entry.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class OutlayCostsDetailFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Columns hidden whenever the issubelement flag is off, whatever the display mode.
     */
    private static final List<String> hdieAttrFields = new ArrayList<String>() {
        {
            add("element");
            add("subelement");
        }
    };
    /**
     * Columns hidden when displaymodel is 1; the next two lists serve displaymodel 2 and 3 in the
     * same way.
     */
    private static final List<String> modeloneHideFields = new ArrayList<String>() {
        {
            add("entryproduct");
            add("entryproductname");
        }
    };
    private List<String> modeltwoHideFields = new ArrayList<String>() {
        {
            add("costobject");
            add("bizstatus");
        }
    };
    private List<String> modelthreeHideFields = new ArrayList<String>() {
        {
            add("costcenter");
            add("costobject");
            add("bizstatus");
        }
    };
    /**
     * Log service handed to WriteLogUtils in afterQuery.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * Hiding adds up across checks. For example, displaymodel 3 with issubelement false hides
     * element, subelement, costcenter, costobject and bizstatus. Only ReportColumn instances are
     * tested, so other column kinds keep their visibility. A displaymodel outside 1 to 3 hides
     * nothing by mode.
     */
    public void afterCreateColumn(CreateColumnEvent args) {
        List<AbstractReportColumn> cols = args.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        boolean issubelement = this.getModel().getDataEntity().getBoolean("issubelement");
        int displaymodel = this.getModel().getDataEntity().getInt("displaymodel");
        AbstractReportColumn next = null;
        ReportColumn reportColumn = null;
        String key = null;
        while(it.hasNext()) {
            next = it.next();
            if(next instanceof ReportColumn) {
                reportColumn = (ReportColumn)next;
                key = reportColumn.getFieldKey();
                // This flag check is independent of the display mode branch below, so both can
                // hide columns of the same grid in one pass.
                if(!issubelement && hdieAttrFields.contains(key)) {
                    reportColumn.setHide(true);
                }

                if(displaymodel == 1 && modeloneHideFields.contains(key)) {
                    reportColumn.setHide(true);
                } else if(displaymodel == 2 && modeltwoHideFields.contains(key)) {
                    reportColumn.setHide(true);
                } else if(displaymodel == 3 && modelthreeHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }

        super.afterCreateColumn(args);
    }

    /**
     * The org, cost account, cost center and cost object lookups are routed to beforeF7Select on
     * this class. The period lookup gets its own listener here because it needs both org and cost
     * account before it can build its filter.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = (BasedataEdit)this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = (BasedataEdit)this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit costobject = (BasedataEdit)this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit)this.getControl("fperiod");
        // Cancels the period lookup with a tip unless both org and cost account are set. It then
        // adds the period-type filter built from the app id, org id and cost account id. Primary
        // keys pass through String.valueOf, so any numeric key type converts to Long.
        period.addBeforeF7SelectListener((evt) -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "OutlayCostsDetailFormPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "OutlayCostsDetailFormPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
            }

        });
    }

    /**
     * Name of the form's entity type, used as the permission key when listing the orgs the user
     * may pick.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Seeds default query fields only on a bare first open. When the show parameter already
     * carries a query param, or an org is already set, the existing values are kept and
     * initQueryInfo is skipped.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        if(reportQueryParam != null) {
            return;
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(org != null) {
            return;
        }
        this.initQueryInfo();
    }

    /**
     * All four of org, costaccount, currency and fperiod must be filled before the base checks
     * run. If any is missing, a tip is shown and false is returned, so no query runs.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> props = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "fperiod"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if(!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "OutlayCostsDetailFormPlugin_2", "macc-sca-form", new Object[0]));
            return false;
        } else {
            return super.verifyQuery(queryParam);
        }
    }

    /**
     * The org is read from the data entity at the moment of the lookup. A null org blocks the cost
     * account, cost center and cost object lookups with a tip and a cancel.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch(name) {
            case "org":
                // Restricts the org list to ids the user has permission for under this form's
                // entity and app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                if(org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "OutlayCostsDetailFormPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Only the cost accounts that StartCostHelper returns for this org under "sca" are
                // offered.
                QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(), "sca");
                listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
                break;
            case "fcostcenter":
                if(org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "OutlayCostsDetailFormPlugin_3", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Cost centers must belong to the selected org and carry orgduty 4. Both
                    // conditions are joined with and.
                    QFilter orgFilter = new QFilter("accountorg", "=", org.getLong("id"));
                    orgFilter.and(new QFilter("orgduty", "=", Long.valueOf(4L)));
                    listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
                }
                break;
            case "fcostobject":
                this.setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }

    }

    /**
     * Only the first change set entry is read. The three flags keep the rule that iscy implies
     * isdetail, and isdetail implies issubelement. Turning a flag on turns on the flags it
     * implies; turning one off turns off the flags that imply it. For example, setting
     * issubelement false sets iscy and isdetail false, and setting isdetail true sets issubelement
     * true.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(propertyname) {
            case "org":
                this.setCostAccount(newValue);
                break;
            case "costaccount":
                this.setCurrencyAndPeriod(newValue);
                break;
            case "iscy":
                // newValue is cast to Boolean and unboxed, so these branches expect a non-null
                // boolean.
                if(((Boolean)newValue).booleanValue()) {
                    this.getModel().setValue("isdetail", newValue);
                    this.getModel().setValue("issubelement", newValue);
                }
                break;
            case "isdetail":
                if(((Boolean)newValue).booleanValue()) {
                    this.getModel().setValue("issubelement", newValue);
                } else {
                    this.getModel().setValue("iscy", newValue);
                }
                break;
            case "issubelement":
                if(!((Boolean)newValue).booleanValue()) {
                    this.getModel().setValue("iscy", newValue);
                    this.getModel().setValue("isdetail", newValue);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Limits cost objects to the selected org and, when cost centers are chosen, to those cost
     * centers as well. Without an org, a tip is shown and the lookup is cancelled.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject datamodel = this.getModel().getDataEntity();
        DynamicObject org = datamodel.getDynamicObject("org");
        DynamicObjectCollection costcenters = datamodel.getDynamicObjectCollection("fcostcenter");
        if(org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
            if(!CollectionUtils.isEmpty(costcenters)) {
                // Takes the element at index 2 of each selected cost center row as the value list
                // for the in filter.
                List<Object> ids = (List)costcenters.stream().map((e) -> {
                    return e.get(2);
                }).collect(Collectors.toList());
                QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(costcenterFilter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "OutlayCostsDetailFormPlugin_3", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        }

    }

    /**
     * Looks up the org's main cost account. A null or zero id clears both costaccount and fperiod.
     * A found account is set only if StartCostHelper.isInit is true for the current app; otherwise
     * the existing costaccount stays. A null org changes nothing.
     */
    private void setCostAccount(Object org) {
        if(org != null) {
            DynamicObject orgDO = (DynamicObject)org;
            Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
            if(mainBookId != null && mainBookId.longValue() != 0L) {
                boolean isnit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
                if(isnit) {
                    this.getModel().setValue("costaccount", mainBookId);
                }
            } else {
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("fperiod", null);
            }

        }
    }

    /**
     * Sets currency from the cost account, then fills the period. A null cost account leaves both
     * untouched.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if(costAccount != null) {
            DynamicObject costAccountDO = (DynamicObject)costAccount;
            Long currency = CalcRptHelper.getCurrency(costAccountDO);
            this.getModel().setValue("currency", currency);
            this.setPeriod();
        }
    }

    /**
     * Needs both org and cost account to be set. A null or zero current period leaves fperiod as
     * it was. The period id is passed inside a one-element array.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(org != null && costaccount != null) {
            Long orgId = org.getLong("id");
            Long costaccountId = costaccount.getLong("id");
            Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
            if(currperiod != null && currperiod.longValue() != 0L) {
                this.getModel().setValue("fperiod", new Object[]{currperiod});
            }

        }
    }

    /**
     * Runs only if the current request org passes checkOrgFunction with "10". The org is set
     * first, then read back as an object for setCostAccount. Costaccount is read only after that,
     * so currency and period follow the account just chosen. updateView then refreshes the form.
     */
    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if(isaccount) {
            this.getModel().setValue("org", Long.valueOf(currentOrgId));
            this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("org"));
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
            this.getView().updateView();
        }

    }

    /**
     * Empty override, so rows reach the grid exactly as the query produced them.
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    /**
     * This and the following overrides only call the base class and add no behavior of their own.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    protected ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    /**
     * Writes an operation log entry under the sca_outlaycostsreport form, using the loaded name
     * and success text, then hands off to the base class.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        String opName = ResManager.loadResFormat(ResManager.loadKDString("实际成本查询（分项查询）", "OutlayCostsDetailFormPlugin_4", "macc-sca-form", new Object[0]), "OutlayCostsDetailFormPlugin_1", "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("实际成本查询（分项查询）成功!", "OutlayCostsDetailFormPlugin_5", "macc-sca-form", new Object[0]), "OutlayCostsDetailFormPlugin_2", "macc-sca-report", new Object[0]);
        WriteLogUtils.addLog(this.logService, RequestContext.get(), opName, opDescription, "sca_outlaycostsreport");
        super.afterQuery(queryParam);
    }
}
