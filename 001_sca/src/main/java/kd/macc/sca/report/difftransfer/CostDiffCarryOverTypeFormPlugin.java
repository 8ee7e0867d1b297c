/*
 * Builds and guards the filter panel of a cost-difference carry-over report. beforeF7Select
 * narrows the lookup lists for organization, cost account and cost center, and propertyChanged
 * sends organization, cost account and end period changes to setters that fill dependent fields.
 * When the form binds with no organization, initQueryInfo fills organization, cost account,
 * currency and periods in that order, because each step reads the value the previous step wrote.
 * verifyQuery stops the query when a required filter is empty or the start period comes after the
 * end period.
 */
package kd.macc.sca.report.difftransfer;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;

public class CostDiffCarryOverTypeFormPlugin extends AbstractReportFormPlugin
    implements BeforeF7SelectListener {

  /**
   * Registers this plugin as the pre-lookup listener on the three lookup fields, so beforeF7Select
   * can add filters before each list opens.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit org = this.getControl("org");
    org.addBeforeF7SelectListener(this);

    BasedataEdit costaccount = this.getControl("costaccount");
    costaccount.addBeforeF7SelectListener(this);

    BasedataEdit costcenter = this.getControl("costcenter");
    costcenter.addBeforeF7SelectListener(this);
  }

  /**
   * Returns the entity name of the bound model, which beforeF7Select passes as the permission key
   * when listing organizations.
   */
  protected String getBillEntityId() {
    return this.getView().getModel().getDataEntityType().getName();
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
    // Defaults apply only when no organization is set, so values already in the filter are not
    // overwritten.
    if (org != null) {
      return;
    }
    initQueryInfo();
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    String name = beforeF7SelectEvent.getProperty().getName();
    // The cast assumes the lookup opens as a list, and the filters below are appended to any
    // filters already on it.
    ListShowParameter listShowParameter =
        (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
    // The organization is read once here because both the cost account list and the cost center
    // list depend on it.
    DynamicObject org =
        this.getModel().getDataEntity().getDynamicObject("org");
    switch (name) {
      case "org":
        // Only organizations the user has permission for are offered, checked against this entity
        // and the app the form was opened under.
        List<Long> hasPermAccountOrgIds =
            OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter()
                .getAppId());
        QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
        listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        break;
      case "costaccount":
        // Without an organization no account filter can be built, so the lookup is cancelled and a
        // tip is shown.
        if (org == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先选择核算组织。", "CostDiffCarryOverTypeFormPlugin_0",
                  "macc-sca-form", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          return;
        }
        QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter(
            (Long) org.getPkValue(), "sca");
        listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
        break;
      case "costcenter":

        if (org == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先确认核算组织后再选择。",
                  "CostDiffCarryOverTypeFormPlugin_1", "macc-sca-formplugin", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          break;
        }
        // Both filters apply together: cost centers must belong to the selected organization and
        // also match the given org duty value.
        QFilter orgFilter = new QFilter("accountorg", "=", org.getLong("id"));
        QFilter orgDutyFilter = new QFilter("orgduty", "=", 4L);
        listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
        listShowParameter.getListFilterParameter().getQFilters().add(orgDutyFilter);
        break;
      default:
        break;
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propertyname = e.getProperty().getName();
    // Only the first change-set entry is read, so the setters receive the new value of the first
    // changed row.
    Object newValue = e.getChangeSet()[0].getNewValue();
    switch (propertyname) {
      case "org":
        setCostAccount(newValue);
        break;

      case "costaccount":
        setCurrencyAndPeriod(newValue);
        break;

      case "endperiod":
        setBeginPeriod(newValue);
        break;

      default:
        break;
    }
  }

  /**
   * 必录项校验
   */
  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    // These five fields must be filled; cost center and currency are not checked here.
    List<String> props = Lists
        .newArrayList("org", "costaccount", "startperiod", "endperiod", "difftype");

    boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
    if (!isPass) {

      this.getView().showTipNotification(ResManager
          .loadKDString("有必填内容未填写。", "CostDiffCarryOverTypeFormPlugin_2",
              "macc-sca-formplugin", new Object[0]));
      return false;
    }
    DynamicObject startPeriod =
        this.getModel().getDataEntity().getDynamicObject("startperiod");
    DynamicObject endPeriod =
        this.getModel().getDataEntity().getDynamicObject("endperiod");
    int value = PeriodHelper.compare2period(startPeriod, endPeriod);
    // A positive result means the start period is later than the end period; equal periods pass.
    if (value > 0) {

      this.getView().showTipNotification(ResManager
          .loadKDString("开始期间不能大于结束期间。", "CostDiffCarryOverTypeFormPlugin_3",
              "macc-sca-formplugin", new Object[0]));
      return false;
    }
    // The parent check runs only after both local checks have passed.
    return super.verifyQuery(queryParam);
  }

  /**
   * 获取对应账簿
   */
  private void setCostAccount(Object org) {
    if (org == null) {
      return;
    }
    DynamicObject orgDO = (DynamicObject) org;
    Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
    // A null or zero id means no cost account was found, so the account and both periods are
    // cleared and no values remain from a previous organization.
    if (mainBookId == null || mainBookId == 0L) {

      getModel().setValue("costaccount", null);
      getModel().setValue("startperiod", null);
      getModel().setValue("endperiod", null);
    } else {
      // 取当前核算组织的成本账簿，并检查是否初始化，否则不设置
      boolean isnit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
      // When the check fails, no field is changed, so any earlier cost account stays selected.
      if (isnit) {
        getModel().setValue("costaccount", mainBookId);
      }
    }
  }

  /**
   * 根据不同账簿 设置不同币别 同时设置期间
   */
  private void setCurrencyAndPeriod(Object costAccount) {
    if (costAccount == null) {
      return;
    }
    // 获取成本账簿的 本位币
    DynamicObject costAccountDO = (DynamicObject) costAccount;
    Long currency = CalcRptHelper.getCurrency(costAccountDO);
    // The currency is set before the periods, and setPeriod reads organization and account from
    // the entity rather than from this argument.
    this.getModel().setValue("currency", currency);
    // 设置期间
    setPeriod();
  }

  /**
   * Sets start and end to the same current period, which gives a one-period default range. If
   * organization or account is empty, or the current period comes back null or 0, both periods are
   * left as they were.
   */
  private void setPeriod() {
    DynamicObject dataEntity = this.getModel().getDataEntity();
    DynamicObject org = dataEntity.getDynamicObject("org");
    DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
    // 查询当前期间
    if (org == null || costaccount == null) {
      return;
    }
    Long orgId = org.getLong("id");
    Long costaccountId = costaccount.getLong("id");
    Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
    if (currperiod == null || currperiod == 0L) {
      return;
    }
    this.getModel().setValue("startperiod", currperiod);
    this.getModel().setValue("endperiod", currperiod);
  }

  /**
   * 初始化核算组织、账簿、币别及期间。
   */
  private void initQueryInfo() {
    // Defaults come from the request's current organization, and only when checkOrgFunction
    // accepts it for function code "10"; otherwise the form stays empty.
    long currentOrgId = RequestContext.getOrCreate().getOrgId();
    boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
    if (isaccount) {
      this.getModel().setValue("org", Long.valueOf(currentOrgId));
      // Each call reads back what the previous line stored. If setCostAccount leaves the account
      // empty, setCurrencyAndPeriod receives null and returns without changes.
      setCostAccount(getModel().getDataEntity().getDynamicObject("org"));
      setCurrencyAndPeriod(getModel().getDataEntity().getDynamicObject("costaccount"));
      this.getView().updateView();
    }
  }

  /**
   * Keeps the start period no later than the end period. For example, with start at period 5,
   * moving the end to period 3 moves the start to period 3 as well. If either period is empty,
   * nothing happens.
   */
  private void setBeginPeriod(Object endPeriod) {
    DynamicObject startPeriod =
        this.getModel().getDataEntity().getDynamicObject("startperiod");
    if (endPeriod == null || startPeriod == null) {
      return;
    }
    int value = PeriodHelper.compare2period(startPeriod, (DynamicObject) endPeriod);
    if (value > 0) {
      this.getModel().setValue("startperiod", endPeriod);
      this.getView().updateView("startperiod");
    }
  }

}
