/*
 * Drives the material consumption allocation report form. Each F7 lookup for manufacturing org,
 * cost center, cost object, sub-material or material is refused until an accounting org is chosen.
 * Most of them are also narrowed to data under that org. The two bill-number text fields open a
 * modal editor whose result is written back as a comma-separated string. Hyperlinks in the report
 * open the allocation or collection bill read-only, choosing "sca_" or "aca_" forms from the app
 * id. Before a query a cost account is required and the entity id is pushed into the filter. After
 * it an operation log is written, and the hidden "appnum" field carries the app id to the query
 * side.
 */
package kd.macc.sca.report.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.constants.MfgFeeAllocRptParam;
import kd.macc.sca.common.helper.MfgFeeAllocRptHelp;

public class MatAllocRptPlugin extends BaseAllocRptPlugin {

	/**
	 * Log service that afterQuery hands to WriteLogUtils to record each successful query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * The first two keys are filter text fields that open the bill-number editor on click; the
	 * last two are report column keys that act as hyperlinks.
	 */
	private static final String MAT_COL_BILLNO = "matcollectbillnos";
	private static final String PRO_BILLNO = "probillnos";
	private static final String ALLOC_BILL = "allocbillno";
	private static final String COL_BILLNO = "matcollectbillno";

	@Override
	protected String getBillEntityId() {
		// The view's entity id is the permission context in the F7 filters below, and verifyQuery
		// also adds it to the query filter as "entityId".
		return this.getView().getEntityId();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without these registrations click() would not fire for the two bill-number text fields.
		this.addClickListeners(new String[] { MAT_COL_BILLNO });
		this.addClickListeners(new String[] { PRO_BILLNO });

		// 注册制造组织
		BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
		manuorg.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();

			// The manufacturing org list is limited to production orgs the user has permission for
			// under the chosen accounting org, so the accounting org must be set first.
			DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");// 核算组织
			if (accountorg == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// The helper gets the accounting org id, the entity id and the app id; the allowed ids
			// it returns become an "in" filter on the list.
			qFilters.add(new QFilter("id", "in",
					ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")),
							this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
		});

		// 注册成本中心
		BasedataEdit costcenterInput = (BasedataEdit) this.getControl("mulcostcenter");
		costcenterInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");// 核算组织
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}

			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// Selected manufacturing orgs are read as a multi-basedata collection, and each id
			// comes from "fbasedataid.id"; with none selected the list passed on is empty.
			DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
			List<Long> manuOrgList = (List) dynamicObjects.stream()
					.map(dy -> Long.valueOf(dy.getLong("fbasedataid.id")))
					.collect(Collectors.toList());

			// The helper builds the cost center filter from the accounting org, the chosen
			// manufacturing orgs, the app id and the entity id.
			QFilter qfId = CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"),manuOrgList, this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());

			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(qfId);

		});

		// 成本对象
		BasedataEdit costobejctentryInput = (BasedataEdit) this.getControl("mulcostobejctentry");
		costobejctentryInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");// 核算组织
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}

			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			// Cost objects are always limited to the accounting org, and further to the chosen
			// cost centers only when at least one is selected.
			QFilter qfId = new QFilter("org", "=", org.getLong("id"));
			qFilters.add(qfId);

			DynamicObjectCollection costcenter = (DynamicObjectCollection) this.getModel().getValue("mulcostcenter");
			if (!CadEmptyUtils.isEmpty(costcenter)) {
				// A Set keeps each cost center id once in the "in" filter, even if it appears
				// twice.
				Set<Long> costcenterIds = new HashSet<>(16);
				costcenter.forEach(p -> {
					costcenterIds.add(p.getLong("fbasedataid.id"));
				});
				QFilter costCenterQF = new QFilter("costcenter", "in", costcenterIds);
				qFilters.add(costCenterQF);
			}
		});

		// 成本中心下物料
		BasedataEdit submatInput = (BasedataEdit) this.getControl("mulsubmat");
		submatInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");// 核算组织
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Same custom parameter that the material F7 sets below.
			listShowParameter.setCustomParam("isShowAllNoOrg", "true");
			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();

			// Every cost object of the org is queried each time the list opens, without regard to
			// chosen cost centers; if there are none, the "in" filter gets an empty list.
			DynamicObjectCollection costobjects = this.getCostobject(org.getLong("id"));
			List<Long> matIds = new ArrayList();
			for (DynamicObject coDO : costobjects) {
				matIds.add(coDO.getLong("material"));
			}
			QFilter coQF = new QFilter("id", "in", matIds);
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(coQF);
		});
		
		// 物料字段
		BasedataEdit materialInput = (BasedataEdit) this.getControl("mulmaterial");
		// Unlike the other lookups, the material F7 adds no filter; it only checks the org and
		// sets the custom parameter.
		materialInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");// 核算组织
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter fParameter = (ListShowParameter) evt.getFormShowParameter();
			fParameter.setCustomParam("isShowAllNoOrg", "true");
		});

		ReportList control = (ReportList) this.getControl("reportlistap");
		control.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick( HyperLinkClickEvent e) {
            	ReportList rptList = (ReportList) e.getSource();
            	DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
            	String fieldName = e.getFieldName();
            	String formId = "";
            	String billno = row.getString(fieldName);
            	DynamicObject org = row.getDynamicObject("orgnum");
            	String appId = MatAllocRptPlugin.this.getView().getFormShowParameter().getAppId();
            	// "allocbillno" opens the allocation bill and "matcollectbillno" the material-use
            	// collection bill. The "sca_" form is used when the app id is "sca" and "aca_"
            	// otherwise; clicks on any other column do nothing.
            	if (ALLOC_BILL.equals(fieldName)) {	
            		formId = "aca_matalloc";
            		if ("sca".equals(appId)) {
            			formId = "sca_matalloc";
            		}
            	} else if (COL_BILLNO.equals(fieldName)) {
            		formId = "aca_matusecollect";
            		if ("sca".equals(appId)) {
            			formId = "sca_matusecollect";
            		}
            	} else {
        			return;
        		}
            	if (CadEmptyUtils.isEmpty(billno)) {
            		return;
            	}
            	// The bill is looked up by its number within the org of the clicked row; an empty
            	// number or no match leaves the click without effect.
            	QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
            	QFilter allocbillnoQF = new QFilter("billno", "=", billno);
            	DynamicObject allocbill = QueryServiceHelper.queryOne(formId, "id", new QFilter[] {allocbillnoQF,orgQF});
            	if (CadEmptyUtils.isEmpty(allocbill)) {
            		return;
            	}
            	Long billId = allocbill.getLong("id");
				// The bill opens in a new main tab, in view status and with the "viewOnly"
				// parameter.
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.setFormId(formId);
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setPkId(billId);
				bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
				bsp.setStatus(OperationStatus.VIEW);
				bsp.setCustomParam("viewOnly", "view");
				rptList.getView().showForm(bsp);
            }
        });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			showStoragebillnos(key);
		}
	}

	/**
	 * Opens the "sca_billnos" modal and passes the field's current value as "params". The close
	 * callback carries the field key as action id, so closedCallBack writes the result back into
	 * the same field.
	 */
	private void showStoragebillnos(String actionId) {
		IFormView view = this.getView();
		Object value = this.getModel().getValue(actionId);

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setTargetKey(actionId);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("sca_billnos");
		if (actionId.equals(MAT_COL_BILLNO)) {
			parameter.setCaption(ResManager.loadKDString("材料耗用归集单据编号", "MatAllocRptPlugin_1", "macc-sca-form", new Object[0]));
		} else if (actionId.equals(PRO_BILLNO)) {
			parameter.setCaption(ResManager.loadKDString("生产工单编号", "MatAllocRptPlugin_2", "macc-sca-form", new Object[0]));
		}
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		// Returns other than a Map, such as closing without a result, leave the field unchanged.
		if (!(returnDataObj instanceof Map)) {
			return;
		}
		Map<String, Object> returnData = (Map) returnDataObj;
		String value = String.valueOf(returnData.get("content"));
		String operateType = String.valueOf(returnData.get("operateType"));

		// Only a confirm with "btnok" updates the field: one number per line becomes a comma list,
		// e.g. "A01\nA02" turns into "A01,A02".
		if ("btnok".equals(operateType)) {
			value = value.replaceAll("\n", ",");
			this.getModel().setValue(actionId, value);
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		
		MfgFeeAllocRptParam rptParam = MfgFeeAllocRptHelp.getRptParam(queryParam);
		DynamicObject costaccount = rptParam.getCostaccount();
		if (costaccount == null) {
		   this.getView().showTipNotification(ResManager.loadKDString("请确认成本账簿后再查询。", this.getClass().getSimpleName() + "MatAllocRptPlugin_3", "macc-sca-form", new Object[0]));
		   return false;
		}
		FilterInfo filterInfo = queryParam.getFilter();
		filterInfo.addFilterItem("entityId", getBillEntityId());
		return super.verifyQuery(queryParam);
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		List<AbstractReportColumn> cols = e.getColumns();
		// Columns whose key is in this list get frozen; with the list empty, no column is frozen.
		List<String> freezeFields = Arrays.asList(new String[0]);
		for (AbstractReportColumn column : cols) {
			ReportColumn reportColumn = (ReportColumn) column;
			String key = reportColumn.getFieldKey();
			if (freezeFields.contains(key)) {
				reportColumn.setFreeze(true);
			}
		}

		super.afterCreateColumn(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		FormOperate operate = (FormOperate) evt.getSource();
		String operateKey = operate.getOperateKey();

		switch (operateKey) {
		case "reset":
			evt.setCancel(true);
			this.selfClean();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		String opName = ResManager.loadResFormat(
				ResManager.loadKDString("材料耗用分配查询", "MatAllocRptPlugin_4", "macc-sca-form", new Object[0]),
				"MatAllocRptPlugin_5", "macc-sca-form", new Object[0]);
		String opDescription = ResManager.loadResFormat(
				ResManager.loadKDString("材料耗用分配查询成功!", "MatAllocRptPlugin_5", "macc-sca-form", new Object[0]),
				"MatAllocRptPlugin_6", "macc-sca-form", new Object[0]);

		WriteLogUtils.writeLog(this.logService, RequestContext.get(), opName, opDescription,
				"sca_matallocrpt", this.getView().getFormShowParameter().getAppId());
	}

	/**
	 * Clears the period range, the multi-select filters and the two bill-number fields; org,
	 * manufacturing org and cost account keep their values.
	 */
	private void selfClean() {
		this.getModel().setValue("beginperiod", null);
		this.getModel().setValue("endperiod", null);
		this.getModel().setValue("mulcostcenter", null);
		this.getModel().setValue("mulcostobejctentry", null);
		this.getModel().setValue("mulsubmat", null);
		this.getModel().setValue("mulmaterial", null);
		this.getModel().setValue("matcollectbillnos", null);
		this.getModel().setValue("probillnos", null);
	}

	/**
	 * Returns id and material of every cost object in the org; only the sub-material F7 uses it,
	 * reading the material column.
	 */
	private DynamicObjectCollection getCostobject(Long orgId) {
		QFilter orgIdQF = new QFilter("org", "=", orgId);
		DynamicObjectCollection coDOC = QueryServiceHelper.query("cad_costobject", "id, material",
				new QFilter[] { orgIdQF });
		return coDOC;
	}
	
	/**
	 * Builds a per-account, per-user key, e.g. account "A" and user 42 give
	 * "A_42_sca_matallocrpt".
	 */
	private String getFilterCacheKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append("_");
        sb.append(RequestContext.get().getCurrUserId()).append("_");
        sb.append("sca_matallocrpt");
        return sb.toString();
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		SessionManager.getCurrent().remove(this.getFilterCacheKey());
        super.beforeClosed(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The app id goes into the hidden "appnum" field, so the query plugin can read it from the
		// filter to filter bills and choose the "sca" or "aca" entities.
		this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
		this.getView().setVisible(Boolean.FALSE, new String[] {"appnum"});
	}
	
	
}
