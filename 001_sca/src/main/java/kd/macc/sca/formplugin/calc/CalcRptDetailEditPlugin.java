/*
 * Fills a calculation-error detail form from JSON passed by the opener. The header fields and cost
 * centers come from custom params, then the entry grid gets one row per error message. Both steps
 * run in beforeBindData, header first, and each parses the same "param" string on its own.
 */
package kd.macc.sca.formplugin.calc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 计算报告明细表单插件
 */
public class CalcRptDetailEditPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initCondition();

        this.initEntryEnntity();
    }

    /**
     * 初始化表头条件
     */
    private void initCondition() {

        // The opener must pass "param"; a null custom param would throw here before any field is
        // set.
        String buildData = this.getView().getFormShowParameter().getCustomParam("param").toString();
        JSONObject calcErrDetailParamJs = JSONObject.parseObject(buildData);

        Long accountOrgId = calcErrDetailParamJs.getLong("accountorg");
        this.getModel().setValue("accountorg", accountOrgId);
        Long costaccountId = calcErrDetailParamJs.getLong("costaccount");
        this.getModel().setValue("costaccount", costaccountId);
        Long periodId = calcErrDetailParamJs.getLong("period");
        this.getModel().setValue("period", periodId);
        String calcTime = calcErrDetailParamJs.getString("calctime");
        this.getModel().setValue("calctime", calcTime);
        Long currency = calcErrDetailParamJs.getLong("currency");
        this.getModel().setValue("currency", currency);
        String checkName = calcErrDetailParamJs.getString("checkname");
        this.getModel().setValue("checkname", checkName);

        // costcenter is a separate custom param, expected as a JSON array of ids; when it is
        // absent or empty, the field is left as it is.
        JSONArray costCentersJS = (JSONArray) this.getView().getFormShowParameter().getCustomParam("costcenter");
        if (costCentersJS != null && costCentersJS.size() > 0) {
            Object[] centerIds = new Object[costCentersJS.size()];

            for (int i = 0; i < costCentersJS.size(); i++) {
                centerIds[i] = costCentersJS.getLong(i);

            }
            this.getModel().setValue("costcenter", centerIds);
        }
    }

    /**
     * 初始化表格数据
     */
    private void initEntryEnntity() {

        // 先清除数据
        this.getModel().deleteEntryData("entryentity");

        String buildData = this.getView().getFormShowParameter().getCustomParam("param").toString();
        JSONObject calcErrDetailParamJs = JSONObject.parseObject(buildData);
        // Only the errmessages array of "param" is used here; when it is missing or empty, the
        // grid stays cleared and is not refreshed.
        JSONArray entryEnntityJS = calcErrDetailParamJs.getJSONArray("errmessages");
        if (entryEnntityJS != null && entryEnntityJS.size() > 0) {
            for (int i = 0; i < entryEnntityJS.size(); i++) {
                JSONObject temp = (JSONObject) entryEnntityJS.get(i);

                // Each errmessages object gives one row: its costcenter id is written to both the
                // number and the name columns, and checkdetail is written as text.
                int curIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("subcostcenternum", temp.getLong("costcenter"), curIndex);
                this.getModel().setValue("subcostcentername", temp.getLong("costcenter"), curIndex);
                this.getModel().setValue("checkdetail", temp.getString("checkdetail"), curIndex);
            }

            this.getView().updateView("entryentity");
        }
    }
}
