/*
 * Save-time validation for equivalent records, which checks each record on its own and adds at
 * most one error message to it. It rejects a record when organization, cost account or period is
 * empty. It then requires the period to be the cost account's current period and a standard-cost
 * start setting to exist. Under multi-factory it checks the production organization against the
 * user's permitted list. It then rejects a duplicate of the organization, account, period and
 * optional production organization. Finally checkCostcenter checks every entry row.
 */
package kd.macc.sca.opplugin.equivalent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;

/**
 * @description: 当量：保存校验器
 */
public class EquivalentSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Each check ends with continue after adding its message, so later and more expensive
        // queries run only for entities that passed every earlier check.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            DynamicObject period = dataEntity.getDynamicObject("period");
            ArrayList<QFilter> qfilters = new ArrayList<>();
            // Excludes the record being saved from the duplicate query below, so saving an
            // existing record again does not match itself.
            QFilter idQf = new QFilter("id", "!=", dataEntity.getPkValue());
            if (org==null || costaccount==null || period==null){
                addErrorMessage(data, ResManager.loadKDString("核算组织 或 成本账簿 或 期间 未填写，请检查。","EquivalentSaveValidator_0","macc-sca-form"));
                continue;
            }
            // 校验核算期间是否是当前成本账簿下的当前期间
            QFilter qfOrg = new QFilter("org", "=", org.getPkValue());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getPkValue());
            QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
            // 获取成本核算系统维护（cal_sysctrlentity）当前期间currentperiod
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount, isInitFilter});
            Long currentperiod = null;
            if (res!=null) {
                currentperiod = res.getLong("currentperiod");
            }
            // A missing control row leaves currentperiod null and fails the same way as a
            // mismatch; for example, current period 100 with selected period 101 fails.
            if (currentperiod==null || currentperiod.compareTo((Long) period.getPkValue())!=0) {
                addErrorMessage(data, ResManager.loadKDString("保存失败。核算期间不是当前成本账簿的当前期间，请检查。","EquivalentSaveValidator_1","macc-sca-form"));
                continue;
            }
            // 校验启用标准成本设置
            qfCostAccount = new QFilter("entryentity.costaccount", "=", costaccount.getPkValue());
            isInitFilter = new QFilter("entryentity.isinit", "=", true);
            QFilter isenabledQf = new QFilter("entryentity.isenabled", "=", true);
            boolean sca_startstdcost = QueryServiceHelper.exists("sca_startstdcost", new QFilter[] { qfOrg,qfCostAccount, isInitFilter,isenabledQf});
            if (!sca_startstdcost) {
                addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。【%1$s】核算组织【%2$s】成本账簿 的启用标准成本核算设置错误，请检查。","EquivalentSaveValidator_2","macc-sca-form"),org.getString("name"), costaccount.getString("name")));
                continue;
            }
            // 校验生产组织
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory((Long) costaccount.getPkValue());
            if(enableMulFactory){
                // 校验生产组织必录，且用户有该生产组织的权限
                if(manuorg==null){
                    addErrorMessage(data, ResManager.loadKDString("保存失败。核算组织开启多工厂，生产组织必录。","EquivalentSaveValidator_3","macc-sca-form"));
                    continue;
                }
                // Gets the production organizations the user may use for this form under the
                // accounting organization; the selected one must be in this list.
                List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), "sca_equivalent", "sca");
                // An empty list gets its own message, which still names the selected production
                // organization.
                if(manuOrg.isEmpty()){
                    addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。该用户没有 %s 生产组织的权限。","EquivalentSaveValidator_4","macc-sca-form"),manuorg.getString("name")));
                    continue;
                }
                if (!manuOrg.contains((Long) manuorg.getPkValue())) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。该用户没有 %s 生产组织的权限 或者 该生产组织与核算组织间的委托关系不正确。","EquivalentSaveValidator_5","macc-sca-form"),manuorg.getString("name")));
                    continue;
                }
            }
            QFilter orgQf = new QFilter("org", "=", org.getPkValue());
            QFilter costaccountQf = new QFilter("costaccount", "=", costaccount.getPkValue());
            QFilter periodQf = new QFilter("period", "=", period.getPkValue());
            qfilters.add(idQf);
            qfilters.add(orgQf);
            qfilters.add(costaccountQf);
            qfilters.add(periodQf);
            // Stays empty when no production organization is set, so the duplicate message then
            // lists only organization, account and period.
            String flag = "";
            if (manuorg != null) {
                QFilter manuorgQf = new QFilter("manuorg", "=", manuorg.getPkValue());
                qfilters.add(manuorgQf);
                flag = ResManager.loadKDString("+生产组织,","EquivalentSaveValidator_6","macc-sca-form");
            }
            // Any other equivalent record with the same keys blocks the save; the production
            // organization is part of the key only when one is selected.
            boolean aca_equivalent = QueryServiceHelper.exists("sca_equivalent", qfilters.toArray(new QFilter[0]));
            if (aca_equivalent) {
                addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。存在核算组织+成本账簿+核算期间%s相同的数据，请检查。","EquivalentSaveValidator_7","macc-sca-form"),flag));
                continue;
            }
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            String tips = checkCostcenter(entryentity, org.getLong("id"));
            // Only the first failing row is reported, because checkCostcenter returns at the first
            // problem.
            if (tips != null){
                addErrorMessage(data, tips);
            }
        }
    }

    /**
     * 校验成本中心与成本核算对象之间的关系是否正确
     * @param entryentity 分录
     * @param id 核算组织id
     * @return 错误提示，校验通过时为null
     */
    private String checkCostcenter(DynamicObjectCollection entryentity, Long id){
        // Used as a set of cost object ids already seen in this record's rows, to detect repeats.
        HashMap<Long, Character> idMap = new HashMap<>(entryentity.size()*2);
        for (DynamicObject dynamicObject : entryentity) {
            DynamicObject costcenter = dynamicObject.getDynamicObject("costcenter");
            DynamicObject costobject = dynamicObject.getDynamicObject("costobject");
            if (costcenter==null || costobject==null ){
                return getTips(0);
            }
            Long costobjectId = costobject.getLong("id");
            // The cost center is read from the cost object's own reference and must match the cost
            // center chosen on the row.
            Long costcenterId = costobject.getLong("costcenter.id");
            // 当前成本中心是否和成本核算对象 对应
            if (costcenterId==null || costcenterId.compareTo((Long) costcenter.getPkValue())!=0) {
                return getTips(0);
            }
            // 校验成本中心的职能属性 是否基本生产
            Long aLong = costcenter.getLong("orgduty.id");
            // The organization duty of the cost center must be exactly the id 4; a missing duty
            // also fails.
            if(aLong==null || Long.compare(aLong,4L)!=0){
                return getTips(1);
            }
            // 校验核算组织与成本中心的对应关系
            Long accOrgId = costcenter.getLong("accountorg.id");
            // The cost center's accounting organization must be the record's organization passed
            // in by validate.
            if(accOrgId.compareTo(id)!=0){
                return getTips(2);
            }
            // The first occurrence of a cost object is recorded; with rows A, B, A the third row
            // returns the duplicate message.
            if (idMap.get(costobjectId)==null) {
                idMap.put(costobjectId, 'Y');
            }else{
                return getTips(3);
            }
        }
        return null;
    }

    /**
     * Maps the check index from checkCostcenter to its localized message; an index other than 0 to
     * 3 yields an empty string rather than null.
     */
    private String getTips(int indexTips) {
        String tips = "";
        switch (indexTips) {
            case 0:
                tips = ResManager.loadKDString("保存失败。成本中心与成本核算对象之间的关系不正确，请检查。","EquivalentSaveValidator_8","macc-sca-form");
                break;
            case 1:
                tips = ResManager.loadKDString("保存失败。不是基本生产的成本中心，请检查。","EquivalentSaveValidator_9","macc-sca-form");
                break;
            case 2:
                tips = ResManager.loadKDString("保存失败。核算组织与成本中心的对应关系不正确，请检查。","EquivalentSaveValidator_10","macc-sca-form");
                break;
            case 3:
                tips = ResManager.loadKDString("同一个核算组织+生产组织+成本账簿+核算期间，成本核算对象不允许重复，请检查。","EquivalentSaveValidator_11","macc-sca-form");
                break;
            default:
                break;
        }
        return tips;
    }
}
