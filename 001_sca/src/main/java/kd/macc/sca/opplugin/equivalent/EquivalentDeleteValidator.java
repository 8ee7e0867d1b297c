/*
 * Blocks deletion of any record whose period is not the current enabled period of its org and cost
 * account. For each entity that has a period, it reads currentperiod from the enabled
 * cal_sysctrlentity entry matching the org and cost account, and adds an error to that entity when
 * the two ids differ.
 */
package kd.macc.sca.opplugin.equivalent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EquivalentDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            DynamicObject period = dataEntity.getDynamicObject("period");
            // Records with no period are passed without any check.
            if(period != null) {
                QFilter qfOrg = new QFilter("org", "=",org.getPkValue());
                QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getPkValue());
                QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
                DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                        "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount, isInitFilter});
                Long currentperiod = null;
                // When no enabled entry matches, currentperiod stays null and the delete is
                // allowed.
                if(res != null) {
                    currentperiod = res.getLong("currentperiod");
                }
                // The check compares ids: a current period of 1002 against a record period of 1001
                // gives a nonzero result, so the error is added to that entity only.
                if(currentperiod != null && currentperiod.compareTo((Long)period.getPkValue()) != 0) {
                    this.addErrorMessage(data, ResManager.loadKDString( "删除失败,核算期间不是当前期间的数据不允许删除,请检查。", "EquivalentDeleteValidator_0", "macc-sca-form", new Object[0]));
                }
            }
        }
    }
}
