/*
 * Makes custom cost-driver bills effective, doing all of the work inside a validator that writes
 * to the database while it validates. For each bill in status A with an org, a cost account, a
 * cost driver and a current period, it works out effect and expiry periods and dates. When
 * effect-by-org is on, it places the bill in a timeline of records that share one root source id,
 * and may expire, shorten or delete the neighbouring records. When effect-by-org is off, it
 * refuses the bill if a matching effective record already exists. getQFilter defines what
 * "matching" means, and both getSourceId and existsDiyCostDriver use it.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 *
 * 描述：自定义动因生效插件
 * 模块：核算-成本分摊-分配标准
 */
public class DiyCostDriverEffectOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // The validator and its helpers read every key added here, including sourceid,
        // effectperiod, expperiod and costaccount.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costaccount");
        fieldKeys.add("sourceid");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("effectstatus");
        fieldKeys.add("effectperiod");
        fieldKeys.add("expperiod");
        fieldKeys.add("costdriver");
        fieldKeys.add("costcenter");
        fieldKeys.add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // These are the defaults. A branch below replaces them only when it places the
                    // bill in a timeline, and the status is always set to E when the bill is
                    // saved.
                    Date effectDate = DateUtils.getDefaultEffectDate();
                    Date expDate = DateUtils.getDeFaultExpDate();
                    String effectStatus = "E";
                    DynamicObject accountOrg = (DynamicObject) dataEntity.get("org");
                    DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
                    DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
                    // A bill missing any of these references is skipped with no error, so it
                    // passes validation unchanged.
                    if(null==accountOrg||null==costAccount||null==costDriver){
                        continue;
                    }
                    long costAccountId = costAccount.getLong("id");
                    DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                    if (null == currentPeriod) {
                        continue;
                    }
                    String status = dataEntity.getString("effectstatus");
                    // Only status A can be made effective. Any other status gets a fatal error and
                    // is not saved.
                    if (!"A".equals(status)) {
                        this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("生效失败，单据状态不为未生效","DiyCostDriverEffectOpPlugin_0","macc-sca-form",new Object[0]));
                    } else {
                        //计算生效日期，失效日期，
                        if (isEnableEffectByOrg(accountOrg.getLong("id"),dataEntity.getString("appnum"))) {
                            // getSourceId may also write the root id it finds into the bill's
                            // sourceid field.
                            long sourceId = getSourceId(dataEntity);
                            // A source id of zero means no chain exists, so this is a first
                            // effect: the bill starts at the current period's begin date and keeps
                            // the default expiry.
                            if (CadEmptyUtils.isEmpty(sourceId)) {
                                //首次生效
                                effectDate = currentPeriod.getDate("begindate");
                                dataEntity.set("effectperiod", currentPeriod);
                            } else {
                                // The record returned here is loaded for editing, because the
                                // branch below may change it and save it.
                                DynamicObject sourceMaxEffectData = getMaxEffectBySourceId(sourceId);//获取来源单或当前单中生效期最大的记录
                                DynamicObject sourceEffectPeriod = null;
                                if (sourceMaxEffectData != null) {
                                    sourceEffectPeriod = sourceMaxEffectData.getDynamicObject("effectperiod");
                                }
                                // When the chain has no effect period, or its latest effect period
                                // is the current one, control falls to the else branch, which
                                // overwrites the existing record.
                                if (sourceEffectPeriod != null && currentPeriod.getLong("id") != sourceEffectPeriod.getLong("id")) {
                                    // Worked case: the chain's latest record starts in P3 and the
                                    // current period is P5. The P3 record is given expperiod P5,
                                    // an expiry date equal to P5's begin date and status F, and is
                                    // saved at once. The bill then runs from P5 with the default
                                    // expiry.
                                    if (PeriodHelper.compare2period(currentPeriod, sourceEffectPeriod) > 0) {
                                        //当前生效期间 大于 来源单最大生效期间， 则修改来源单为失效
                                        sourceMaxEffectData.set("expperiod", currentPeriod);
                                        sourceMaxEffectData.set("expdate", currentPeriod.getDate("begindate"));
                                        sourceMaxEffectData.set("effectstatus", "F");
                                        SaveServiceHelper.update(sourceMaxEffectData);
                                        dataEntity.set("effectperiod", currentPeriod);
                                        effectDate = currentPeriod.getDate("begindate");
                                    } else if (PeriodHelper.compare2period(currentPeriod, sourceEffectPeriod) < 0) {
                                        //当前生效期间小于来源单最大生效期间
                                        //查询出正在使用的数据，区分是否是本来源单中的数据。 如果是，则需要删除原数据，修改原数据失效期间为当前单据的期初数据。
                                        long currentPeriodId = currentPeriod.getLong("id");
                                        // The filter finds the chain record whose range covers the
                                        // current period: effectperiod is at or before it and
                                        // expperiod is after it. Both sides are compared by period
                                        // id.
                                        QFilter dateFilter = new QFilter("effectperiod", "<=", currentPeriodId);
                                        dateFilter.and("expperiod", ">", currentPeriodId);
                                        QFilter sourceIdFilter = new QFilter("sourceid", "=", sourceId);
                                        QFilter idFilter = new QFilter("id", "=", sourceId);
                                        sourceIdFilter.and(dateFilter);
                                        idFilter.and(dateFilter);
                                        // The filter matches records that point at the root, or
                                        // the root itself, and in either case must also pass the
                                        // date filter.
                                        QFilter qFilter = sourceIdFilter.or(idFilter);
                                        DynamicObject changeSource = BusinessDataServiceHelper.loadSingle("sca_diycostdriver",
                                                "id,effectperiod,expperiod,effectdate,expdate", qFilter.toArray());
                                        // No record covers the current period, so the bill fills
                                        // the gap before the earliest record. Example: the chain
                                        // starts at P6 and the current period is P4, so the bill
                                        // runs from P4 up to the P6 record's effect date.
                                        if (null == changeSource) {
                                            //未查找到数据，则直接使用单据的基础数据
                                            effectDate = currentPeriod.getDate("begindate");
                                            DynamicObject sourceMinEffectData = getMinEffectBySourceId(sourceId);
                                            // If the chain has no effect period at all, both
                                            // periods are left unset here and the expiry date
                                            // stays at the default.
                                            if (sourceMinEffectData != null) {
                                                DynamicObject sourceMinEffectPeriod = sourceMinEffectData.getDynamicObject("effectperiod");
                                                expDate = sourceMinEffectData.getDate("effectdate");
                                                dataEntity.set("effectperiod", currentPeriod);
                                                dataEntity.set("expperiod", sourceMinEffectPeriod);
                                            }
                                        } else if (changeSource.getDynamicObject("effectperiod").getLong("id") == currentPeriodId) {
                                            //如果查询出来的数据生效期间跟当前一致，则直接覆盖原单据。
                                            effectDate = changeSource.getDate("effectdate");
                                            expDate = changeSource.getDate("expdate");
                                            dataEntity.set("effectperiod", currentPeriod);
                                            DynamicObject changeExpPeriod = changeSource.getDynamicObject("expperiod");
                                            dataEntity.set("expperiod", changeExpPeriod);
                                            QFilter changeFilter = new QFilter("id", "=", changeSource.getLong("id"));
                                            DeleteServiceHelper.delete("sca_diycostdriver", changeFilter.toArray());
                                        } else {
                                            dataEntity.set("expperiod",changeSource.getDynamicObject("expperiod"));
                                            dataEntity.set("effectperiod", currentPeriod);
                                            effectDate = currentPeriod.getDate("begindate");
                                            expDate = changeSource.getDate("expdate");
                                            changeSource.set("expperiod", currentPeriod);
                                            changeSource.set("expdate", currentPeriod.getDate("begindate"));
                                            SaveServiceHelper.update(changeSource);
                                        }
                                    }
                                } else {
                                    //如果最大生效期间跟当前生效期间一致，则直接覆盖原来的单据
                                    if (null != sourceMaxEffectData) {
                                        QFilter idFilter = new QFilter("id", "=", sourceMaxEffectData.getPkValue());
                                        DeleteServiceHelper.delete("sca_diycostdriver", idFilter.toArray());
                                    }
                                    effectDate = currentPeriod.getDate("begindate");
                                    dataEntity.set("effectperiod", currentPeriod);
                                }
                            }
                        } else {
                            // With effect-by-org off, only one effective record may exist per org,
                            // cost account, production org, cost center, driver and app number.
                            // The message lists the production org and cost center only when they
                            // are set.
                            if (existsDiyCostDriver(dataEntity)) {
                                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                                DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
                                StringBuilder sbTip = new StringBuilder();
                                sbTip.append(String.format(ResManager.loadKDString("已存在【%1$s】核算组织+【%2$s】成本账簿", "DiyCostDriverEffectOpPlugin_6", "macc-sca-form", new Object[0]),
                                        accountOrg.getString("name"), costAccount.getString("name")));
                                if (manuOrg != null) {
                                    sbTip.append(String.format(ResManager.loadKDString("+【%s】生产组织", "DiyCostDriverEffectOpPlugin_2", "macc-sca-form", new Object[0]),manuOrg.getString("name")));
                                }
                                if (costCenter != null) {
                                    sbTip.append(String.format(ResManager.loadKDString("+【%s】成本中心", "DiyCostDriverEffectOpPlugin_3", "macc-sca-form", new Object[0]),costCenter.getString("name")));
                                }
                                sbTip.append(String.format(ResManager.loadKDString("+【%s】成本动因的生效数据，当前单据不能生效", "DiyCostDriverEffectOpPlugin_4", "macc-sca-form", new Object[0]), costDriver.getString("name")));
                                this.addFatalErrorMessage(extendedDataEntity, sbTip.toString());
                                continue;
                            }
                            // In this mode the bill always starts at the cost account's start
                            // period, and its effect date stays at the default.
                            DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
                            dataEntity.set("effectperiod", startPeriod);
                        }
                        // Every bill that reaches this point is saved with status E and the dates
                        // chosen above.
                        dataEntity.set("effectdate", effectDate);
                        dataEntity.set("expdate", expDate);
                        dataEntity.set("effectstatus", effectStatus);
                        SaveServiceHelper.update(dataEntity);
                    }
                }
            }
        });
    }

    /**
     * Returns the bill's own sourceid when it is set. Otherwise it looks for another effective
     * record with the same dimensions, takes that record's sourceid (or its own id when it has
     * none) as the root, and stores it on the bill. Returns 0 when a required reference is missing
     * or no match is found.
     */
    private long getSourceId(DynamicObject dataEntity) {
        long sourceId = dataEntity.getLong("sourceid");
        if (CadEmptyUtils.isEmpty(sourceId)) {
            //无来源单id ，则通过过滤条件查询数据
            QFilter[] filters = getQFilter(dataEntity);
            if (null == filters) {
                return 0;
            }
            // If several records match, queryOne returns only one of them.
            DynamicObject source = QueryServiceHelper.queryOne("sca_diycostdriver", "id, sourceid", filters);
            if (source != null) {
                sourceId = CadEmptyUtils.isEmpty(source.getLong("sourceid")) ? source.getLong("id") : source.getLong("sourceid");
                dataEntity.set("sourceid", sourceId);
            }
        }
        return sourceId;
    }

    /**
     * Returns false, meaning no conflict, when org, cost account or cost driver is missing.
     */
    private boolean existsDiyCostDriver(DynamicObject dataEntity) {
        QFilter[] filters = getQFilter(dataEntity);
        if(null==filters)
            return false;
        return QueryServiceHelper.exists("sca_diycostdriver", filters);
    }

    /**
     * Returns null when org, cost account or cost driver is missing. A missing production org or
     * cost center is matched as 0, so a blank field only matches other blank fields. The bill
     * itself is excluded, and only records in status E with the same app number count.
     */
    private QFilter[] getQFilter(DynamicObject dataEntity){
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        if(null==org||null==costAccount||null==costDriver)
            return null;
        DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        QFilter[] filters = {
                new QFilter("id", "!=", dataEntity.getPkValue()),
                new QFilter("org", "=", org.getPkValue()),
                new QFilter("manuorg", "=", manuOrg == null ? Long.valueOf(0L) : manuOrg.getPkValue()),
                new QFilter("costaccount", "=", costAccount.getPkValue()),
                new QFilter("costcenter", "=", costCenter == null ? Long.valueOf(0L) : costCenter.getPkValue()),
                new QFilter("costdriver", "=", costDriver.getPkValue()),
                new QFilter("effectstatus", "=", "E"),
                new QFilter("appnum", "=", dataEntity.getString("appnum"))
        };
        return filters;
    }

    /**
     * Loads the root record and every record that points at it, in any status, and keeps the one
     * with the latest effect period. Records with no effect period are ignored. Because the
     * comparison is strict, the first record loaded wins a tie. The caller may edit the returned
     * record and save it.
     */
    private DynamicObject getMaxEffectBySourceId(long sourceId){
        QFilter qFilter = new QFilter("sourceid","=",sourceId);
        qFilter.or("id","=",sourceId);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver", "id,effectdate,expdate,effectperiod,expperiod,effectstatus", qFilter.toArray());
        DynamicObject maxEffectData = null;
        for(DynamicObject source : sourceDatas){
            DynamicObject effectPeriod = source.getDynamicObject("effectperiod");
            if(effectPeriod!= null){
                if(maxEffectData == null){
                    maxEffectData = source;
                }else{
                    DynamicObject maxEffectPeriod = maxEffectData.getDynamicObject("effectperiod");
                    if(maxEffectPeriod != null && PeriodHelper.compare2period(effectPeriod,maxEffectPeriod)>0){
                        maxEffectData = source;
                    }
                }
            }
        }
       return maxEffectData;
    }
    /**
     * Mirrors the latest-period search but keeps the earliest effect period. Ties again go to the
     * first record loaded, and null is returned when no record has an effect period.
     */
    private DynamicObject getMinEffectBySourceId(long sourceId){
        QFilter qFilter = new QFilter("sourceid","=",sourceId);
        qFilter.or("id","=",sourceId);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver", "id,effectdate,expdate,effectperiod,expperiod,effectstatus", qFilter.toArray());
        DynamicObject minEffectData = null;
        for(DynamicObject source : sourceDatas){
            DynamicObject effectPeriod = source.getDynamicObject("effectperiod");
            if(effectPeriod!= null){
                if(minEffectData == null){
                    minEffectData = source;
                }else{
                    DynamicObject minEffectPeriod = minEffectData.getDynamicObject("effectperiod");
                    if(minEffectPeriod != null && PeriodHelper.compare2period(effectPeriod,minEffectPeriod)<0){
                        minEffectData = source;
                    }
                }
            }
        }
        return minEffectData;
    }

    /**
     * Reads the effect-by-org switch for the given org and app number, scoped to the custom
     * cost-driver entity.
     */
    private boolean isEnableEffectByOrg(Long orgId,String appId){
        return SysParamHelper.getEnableEffectByOrg(orgId,appId,"sca_diycostdriver");
    }
}
