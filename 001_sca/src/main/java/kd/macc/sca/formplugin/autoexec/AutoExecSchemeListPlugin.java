/*
 * Restricts the auto-execution scheme list by an app-id filter and lets the form open only when
 * the current user passes a license group check chosen by product version. It also handles the
 * "manualexecute" operation after it runs. That handler needs exactly one selected row and stops
 * if the row is a disabled scheme in sca_autoexecsheme. Otherwise it asks ScaAutoExecShemeHelper
 * to run the scheme as a manual execution for the current user and app. The handlers share no
 * state of their own, only the view and the request context.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

public class AutoExecSchemeListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Added after the base filters, so every list query also carries the app filter built from
		// this view.
		e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 根据license来判断单据是否需要屏蔽
		LicenseCheckResult checkResult = null;
		String version = LicenseServiceHelper.getProductVersion();
		// Versions "1.0" to "3.0" check group 104; "4.0", "5.0" and any other version string check
		// group 401.
		switch (version) {
		case "1.0":
		case "2.0":
		case "3.0":
			checkResult = LicenseServiceHelper.checkUserInGroup(RequestContext.getOrCreate().getCurrUserId(), 104L);
			break;
		case "4.0":
		case "5.0":
			checkResult = LicenseServiceHelper.checkUserInGroup(RequestContext.getOrCreate().getCurrUserId(), 401L);
			break;
		default:
			// 其它视为5.0处理
			checkResult = LicenseServiceHelper.checkUserInGroup(RequestContext.getOrCreate().getCurrUserId(), 401L);
		}

		// The message is set in both cases, but it only appears when the open is cancelled because
		// the user has no license.
		e.setCancel(!checkResult.getHasLicense());
		e.setCancelMessage(checkResult.getMsg());

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String itemKey = evt.getOperateKey();
		// This runs after the platform has finished the operation, and the operation result is not
		// inspected here.
		if ("manualexecute".equals(itemKey)) {

			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows().getBillListSelectedRowCollection();

			// An empty selection exits silently. Two or more rows give a tip, so only a single row
			// reaches execution.
			if (selectedRows.isEmpty()) {
				return;
			} else if (selectedRows.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择单行进行手工执行操作。", "AutoExecSchemeListPlugin_0", "macc-sca-form"));
				return;
			}

			Object schemeId = selectedRows.get(0).getPrimaryKeyValue();
			QFilter[] filters = new QFilter[] { new QFilter("id", QCP.equals, schemeId),
					new QFilter("enable", QCP.equals, false) };
			// A scheme counts as disabled when a row with this id and enable = false exists; such
			// a scheme is not executed.
			if (QueryServiceHelper.exists("sca_autoexecsheme", filters)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("执行失败。禁用的方案不允许执行。", "AutoExecSchemeListPlugin_1", "macc-sca-form"));
				return;
			}
			Long userId = RequestContext.getOrCreate().getCurrUserId();
			String appId = this.getView().getFormShowParameter().getAppId();
			// The app id comes from the list's show parameter, so execution is tied to the app the
			// list was opened from.
			ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.EXEC_MANUAL, schemeId, userId, appId);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("执行成功。", "AutoExecSchemeListPlugin_2", "macc-sca-form"));

		}
	}
}
