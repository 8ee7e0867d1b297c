/*
 * Validates and post-processes custom cost-driver bills of entity sca_diycostdriver during the
 * save operation. onPreparePropertys loads the fields that later stages read. The validator added
 * in onAddValidators rejects bills that have a duplicate bill number, a missing cost driver, cost
 * center or production org, or missing entry fields; which checks apply depends on the driver's
 * allocation class and on whether the accounting org uses multi-factory costing. Inside the
 * transaction, beforeExecuteOperationTransaction clears the production org when multi-factory
 * costing is off, links the bill to an existing effective bill through sourceid, and copies
 * auxiliary properties from cost objects into entries. After the transaction,
 * endOperationTransaction reloads each saved bill, totals entry quantities into qty, adjusts the
 * entry material and cost object fields, and updates the bill again.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description:自定义成本动因保存校验
 *
 */
public class DiyCostDriverSaveOpPlugin extends AbstractOperationServicePlugIn {

    //分配层级为成本中心
    private static final String COSTCENTER = "COSTCENTER";

    private static final Log logger = LogFactory.getLog(DiyCostDriverSaveOpPlugin.class);

    // 分配层级为成本核算对象
    private static final String COSTOBJECT = "COSTOBJECT";

    // billFile字段
    private static final String[] billFile = new String[]{"org", "manuorg", "costdriver", "costcenter", "qty"};

    // 明细entryFile字段
    private static final String[] entryFile = new String[]{"benefcostcenter", "matnum", "matauxpty", "matversion",
            "entryqty", "costobject", "material", "auxpty"};

    /**
     * Allocation-class value whose entries are keyed by material group; drivers of this class skip
     * the multi-factory cost center requirement.
     */
    private final static String MATERIALGROUP = "MATERIALGROUP";

    /**
     * Allocation-class value for which each entry needs a material; the
     * cost-center-to-production-org check after the entry loop is also skipped for it.
     */
    private final static String MATERIAL = "MATERIAL";

    /**
     * Adds fields to the load list so that the validator and the transaction handlers can read
     * them, including entry fields such as benefcostcenter, costobject and auxpty.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("costcenter");
        fieldKeys.add("costobject");
        fieldKeys.add("costdriver");
        fieldKeys.add("entryqty");
        fieldKeys.add("material");
        fieldKeys.add("manuorg");
        fieldKeys.add("appnum");
        fieldKeys.add("org");
        fieldKeys.add("expdate");
        fieldKeys.add("effectdate");
        fieldKeys.add("auxpty");
    }

    /**
     * Registers one validator that checks every bill in the batch. Each failed check records an
     * error on that bill and then moves on to the next bill, except the duplicate number check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Maps every stored bill number to its id. The query runs once for the whole batch
                // with no filter; if two stored bills share a number, the row read later wins.
                Map<String, Long> billnoMap = new HashMap<>();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<DynamicObject> billnos = QueryServiceHelper.query("sca_diycostdriver", "id,billno", null);
                for (DynamicObject bill : billnos) {
                    Long id = bill.getLong("id");
                    String billno = bill.getString("billno");
                    billnoMap.put(billno, id);
                }
                billLoop:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject diyBill = dataEntity.getDataEntity();
                    String billno = diyBill.getString("billno");
                    long orgId = diyBill.getLong("org.id");
                    String appNum = diyBill.getString("appnum");
                    long id = diyBill.getLong("id");
                    // 分配层级(成本中心/成本核算对象)名称
                    String costcentName = diyBill.getString("costcenter.name");

                    // A number counts as a duplicate only when it belongs to a stored bill with a
                    // different id, so re-saving a bill under its own number passes. No continue
                    // follows, so the later checks still run and may add more errors.
                    if (billnoMap.get(billno) != null && !billnoMap.get(billno).equals(id)) {
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u201c\u5355\u636e\u7f16\u53f7\u201d\u5df2\u5b58\u5728\uff0c\u8bf7\u4fee\u6539", "DiyCostDriverSaveOpPlugin_0", "macc-sca-form", new Object[0])));
                    }
                    // 成本动因业务必录校验
                    DynamicObject costdriver = diyBill.getDynamicObject("costdriver");
                    // Without a cost driver there is no allocation class, so the bill is skipped
                    // at once.
                    if (CadEmptyUtils.isEmpty(costdriver)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u8bf7\u586b\u5199\u201c\u6210\u672c\u52a8\u56e0\u201d", "DiyCostDriverSaveOpPlugin_14", "macc-sca-form", new Object[0]));
                        continue;
                    }
                    // The driver's allocation class decides which header and entry fields are
                    // required below.
                    String allocClass = costdriver.getString("allocclass");
                    boolean isMaterialGroup = MATERIALGROUP.equals(allocClass);
                    boolean isMaterialCostDriver = MATERIAL.equals(allocClass);
                    DynamicObject costcenter = diyBill.getDynamicObject("costcenter");
                    // A cost-object-level driver needs a header cost center whatever the
                    // multi-factory setting is.
                    if (CadEmptyUtils.isEmpty(costcenter) && COSTOBJECT.equals(allocClass)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u8bf7\u586b\u5199\u201c\u6210\u672c\u4e2d\u5fc3\u201d", "DiyCostDriverSaveOpPlugin_1", "macc-sca-form", new Object[0]));
                        continue;
                    }

                    //开启多工厂核算，必录生产组织
                    DynamicObject manuorg = diyBill.getDynamicObject("manuorg");
                    // 判断核算组织是否开启多工厂核算
                    boolean isOrgEnableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                    // Under multi-factory costing the production org is required and must be one
                    // of the orgs getAllToOrg links to the accounting org. A header cost center is
                    // also required unless the class is material or material group.
                    if (isOrgEnableMulFactory){
                        if (CadEmptyUtils.isEmpty(manuorg)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u6838\u7b97\u7ec4\u7ec7\u5f00\u542f\u591a\u5de5\u5382\u6838\u7b97\u65f6\uff0c\u751f\u4ea7\u7ec4\u7ec7\u4e3a\u5fc5\u5f55\u3002", "DiyCostDriverSaveOpPlugin_2", "macc-sca-form", new Object[0]));
                            continue;
                        }
                        // 检验核算组织是否有生产组织以及是否与当前生产组织有关联关系
                        boolean isproduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
                        // isproduce, read from checkOrgFunction, is passed on to getAllToOrg when
                        // listing the production orgs linked to orgId.
                        List<Long> manuOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, isproduce);
                        // An empty result list also fails the bill, so an accounting org with no
                        // linked production orgs can never pass here.
                        if (CadEmptyUtils.isEmpty(manuOrgIds) || !manuOrgIds.contains(manuorg.getPkValue())){
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7\u4e0e\u6838\u7b97\u7ec4\u7ec7\u65e0\u5173\u8054\u5173\u7cfb\u3002", "DiyCostDriverSaveOpPlugin_3", "macc-sca-form", new Object[0]));
                            continue;
                        }
                        if (CadEmptyUtils.isEmpty(costcenter) && !isMaterialCostDriver && !isMaterialGroup){
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u6838\u7b97\u7ec4\u7ec7\u5f00\u542f\u591a\u5de5\u5382\u6838\u7b97\u65f6\uff0c\u6210\u672c\u4e2d\u5fc3\u4e3a\u5fc5\u5f55\u3002", "DiyCostDriverSaveOpPlugin_4", "macc-sca-form", new Object[0]));
                            continue;
                        }
                    }
                    // 明细校验
                    List<DynamicObject> entryentity = diyBill.getDynamicObjectCollection("entryentity");
                    // An empty entry list fails the bill before the per-entry loop starts.
                    if ((entryentity.size() == 0)) {
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u81f3\u5c11\u7ef4\u62a4\u4e00\u6761\u660e\u7ec6\u4fe1\u606f\u3002", "DiyCostDriverSaveOpPlugin_5", "macc-sca-form",
                                new Object[0]), costcentName));
                        continue;
                    }

                    // Ids of benefiting cost centers already seen in this bill, used only by the
                    // uniqueness check for the cost center class.
                    Set<Long> benefcostcenterSet = new HashSet<>(16);
                    // 明细中受益成本中心id与对应分录
                    Map<Long,DynamicObject> centerMap = new HashMap<>(16);
                    // Each entry is checked according to the allocation class. The first failing
                    // entry reports one error, and continue billLoop drops the rest of this bill's
                    // entries and its later checks.
                    for (DynamicObject entry : entryentity) {
                        if (isMaterialCostDriver) {
                            DynamicObject material = entry.getDynamicObject("matnum");
                            if (CadEmptyUtils.isEmpty(material)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u6210\u672c\u52a8\u56e0\u7684\u5206\u914d\u5c42\u7ea7\u4e3a\u7269\u6599\u7ea7\uff0c\u7269\u6599\u7f16\u7801\u4e3a\u5fc5\u5f55\u3002", "DiyCostDriverSaveOpPlugin_6", "macc-sca-form", new Object[0]));
                                continue billLoop;
                            }
                            // The version and auxiliary property flags come from the material
                            // itself, so the fields an entry must fill depend on which material it
                            // picks.
                            Boolean isEnableVersion = material.getBoolean("isenablematerialversion");
                            Boolean isAffectPrice = false;
                            Boolean isUseAuxpty = material.getBoolean("isuseauxpty");
                            // isAffectPrice becomes true as soon as any auxiliary property row of
                            // the material has isaffectprice set; when isuseauxpty is off, the
                            // rows are not read.
                            if (isUseAuxpty) {
                                DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
                                for (DynamicObject aux : auxptyentry) {
                                    boolean aff = aux.getBoolean("isaffectprice");
                                    if (aff) {
                                        isAffectPrice = true;
                                        break;
                                    }
                                }
                            }
                            if (isAffectPrice) {
                                DynamicObject matAuxpty = entry.getDynamicObject("matauxpty");
                                if (CadEmptyUtils.isEmpty(matAuxpty)) {
                                    this.addFatalErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u3010%1$s/%2$s\u3011\u542f\u7528\u4e86\u5f71\u54cd\u6210\u672c\u7684\u8f85\u52a9\u5c5e\u6027\uff0c\u8bf7\u586b\u5199\u8f85\u52a9\u5c5e\u6027\u3002", "DiyCostDriverSaveOpPlugin_7", "macc-sca-form", new Object[0]),
                                                    material.getString("number"), material.getString("name")));
                                    continue billLoop;
                                }
                            }
                            // With versioning on, matversion must be filled. For example, a
                            // material with both flags on needs both fields, and the auxiliary
                            // property check runs first.
                            if (isEnableVersion) {
                                DynamicObject matVersion = entry.getDynamicObject("matversion");
                                if (CadEmptyUtils.isEmpty(matVersion)) {
                                    this.addFatalErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u3010%1$s/%2$s\u3011\u542f\u7528\u4e86\u7248\u672c\u7ba1\u7406\uff0c\u8bf7\u586b\u5199\u7269\u6599\u7248\u672c\u3002", "DiyCostDriverSaveOpPlugin_8", "macc-sca-form", new Object[0]),
                                                    material.getString("number"), material.getString("name")));
                                    continue billLoop;
                                }
                            }

                        } else if (isMaterialGroup) {
                            // Material group entries need only a material group; no cost center
                            // fields are read for them.
                            DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                            if (CadEmptyUtils.isEmpty(materialGroup)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u6210\u672c\u52a8\u56e0\u7684\u5206\u914d\u5c42\u7ea7\u4e3a\u7269\u6599\u5206\u7c7b\u7ea7\uff0c\u7269\u6599\u5206\u7c7b\u4e3a\u5fc5\u5f55\u3002", "DiyCostDriverSaveOpPlugin_9", "macc-sca-form", new Object[0]));
                                continue billLoop;
                            }
                        } else {
                            // Every class other than material and material group lands here and
                            // needs a benefiting cost center.
                            DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                            if (CadEmptyUtils.isEmpty(benefCostcenter)) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u6210\u672c\u52a8\u56e0\u7684\u5206\u914d\u5c42\u7ea7\u4e3a\u6210\u672c\u4e2d\u5fc3\u6216\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u65f6\uff0c\u53d7\u76ca\u6210\u672c\u4e2d\u5fc3\u4e3a\u5fc5\u5f55\u3002", "DiyCostDriverSaveOpPlugin_10", "macc-sca-form", new Object[0]));
                                continue billLoop;
                            } else {
                                // 当明细分录为成本中心级时，校验受益成本中心不重复
                                if (COSTCENTER.equals(allocClass)) {
                                    // For the cost center class, a second entry with the same
                                    // benefiting cost center id fails the bill; for example,
                                    // entries with ids 7, 9, 7 fail at the third entry.
                                    if (benefcostcenterSet.contains(benefCostcenter.getLong("id"))) {
                                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5206\u914d\u5c42\u7ea7\u4e3a\u6210\u672c\u4e2d\u5fc3\u65f6\uff0c\u660e\u7ec6\u4fe1\u606f\u4e2d\u53d7\u76ca\u6210\u672c\u4e2d\u5fc3\u4e0d\u80fd\u91cd\u590d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "DiyCostDriverSaveOpPlugin_11", "macc-sca-form", new Object[0])));
                                        continue billLoop;
                                    }
                                    benefcostcenterSet.add(benefCostcenter.getLong("id"));
                                } else {
                                    // For other classes the entry also needs a cost object, and
                                    // duplicate benefiting cost centers are allowed.
                                    DynamicObject costobject = entry.getDynamicObject("costobject");
                                    if (CadEmptyUtils.isEmpty(costobject)) {
                                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u6210\u672c\u52a8\u56e0\u7684\u5206\u914d\u5c42\u7ea7\u4e3a\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u65f6\uff0c\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u4e3a\u5fc5\u5f55\u3002", "DiyCostDriverSaveOpPlugin_12", "macc-sca-form", new Object[0]));
                                        continue billLoop;
                                    }
                                }

                                // 判断是不是制造成本中心
                                if (!CadEmptyUtils.isEmpty(benefCostcenter) && "4".equals(benefCostcenter.getString("orgduty.number")) || "5".equals(benefCostcenter.getString("orgduty.number"))){
                                    // Entries whose benefiting cost center has orgduty number "4"
                                    // or "5" are collected by cost center id. A later entry with
                                    // the same center replaces the earlier one, which only changes
                                    // whose number and name appear in the message.
                                    centerMap.put(benefCostcenter.getLong("id"),entry);
                                }
                            }
                        }
                    }

                    // 判断成本中心是否维护在对应的生产组织下
                    if (isOrgEnableMulFactory && !isMaterialCostDriver) {
                        // The collected centers are checked only for multi-factory orgs and
                        // non-material classes; when none were collected, no lookup is made.
                        Set<Long> centerIds = centerMap.keySet();
                        if(!centerIds.isEmpty()){
                            // The returned set holds the given center ids that the lookup finds
                            // for this org and application number; any collected id missing from
                            // it is listed in the message.
                            Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
                            StringJoiner joiner = new StringJoiner("\uff1b");
                            for (Map.Entry<Long, DynamicObject> entry : centerMap.entrySet()) {
                                Long key = entry.getKey();
                                // Each missing center is shown as number/name in brackets, and all
                                // of them are joined into one string so that the bill gets a
                                // single error.
                                if (!centerManuOrgByIds.contains(key)){
                                    DynamicObject value = entry.getValue();
                                    joiner.add("\u3010"+value.getDynamicObject("benefcostcenter").getString("number")+"/"+value.getDynamicObject("benefcostcenter").getString("name")+"\u3011");
                                }
                            }
                            String message = joiner.toString();

                            if(StringUtils.isNotBlank(message)){
                                // This error is added with addErrorMessage rather than the fatal
                                // variant that the other checks use.
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u6210\u672c\u4e2d\u5fc3%s\u672a\u7ef4\u62a4\u6210\u672c\u4e2d\u5fc3\u4e0e\u751f\u4ea7\u7ec4\u7ec7\u5bf9\u5e94\u8868\uff0c\u8bf7\u5148\u7ef4\u62a4\u5bf9\u5e94\u8868\u3002", "DiyCostDriverSaveOpPlugin_13", "macc-sca-form", new Object[0]), message));
                                continue;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs inside the save transaction before the data is written, and adjusts each bill in place.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // 判断核算组织是否开启多工厂核算
            boolean isOrgEnableMulFactory = OrgHelper.isOrgEnableMultiFactory(data.getLong("org.id"));
            // Without multi-factory costing the production org is cleared, so getExistsSourceId
            // then matches only stored bills whose manuorg is 0.
            if(!isOrgEnableMulFactory){
                // 清空生产组织
                data.set("manuorg",null);
            }
            DynamicObject org = data.getDynamicObject("org");
            long sourceId = data.getLong("sourceid");
            // sourceid is filled only when effect control is enabled for this org and application
            // and the bill has no sourceid yet, so an existing link is never overwritten.
            if (org != null && this.isEnableEffectByOrg(org.getLong("id"), data.getString("appnum")) && CadEmptyUtils.isEmpty(sourceId)) {
                long existsSourceId = this.getExistsSourceId(data);
                data.set("sourceid", existsSourceId);
            }
            // 将辅助属性带入明细
            List< DynamicObject> entryEntity = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                if (costObject != null){
                    // 成本核算对象存在辅助属性,将辅助属性带入明细
                    long auxptyId  = costObject.getLong("auxpty.id");
                    // Only a non-empty cost object auxiliary property is copied, so an entry keeps
                    // its own auxpty when the cost object has none.
                    if (!CadEmptyUtils.isEmpty(auxptyId)){
                        dynamicObject.set("auxpty_id", auxptyId);
                    }
                }
            }
        }
    }

    /**
     * After the transaction ends, setEntity reloads and updates each saved bill again, with one
     * load and one update per bill.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // Only the primary key is passed on; setEntity works on a fresh copy loaded from
            // storage.
            Object id = data.getPkValue();
            this.setEntity(id);
        }
    }

    /**
     * Recomputes derived header and entry fields of one stored bill and writes them back. If the
     * bill is not found, or has no entries, the method returns without saving.
     */
    private void setEntity(Object id) {
        Set<Object> fids = new HashSet<>();
        fids.add(id);
        DynamicObject[] diyCostdBill = BusinessDataServiceHelper.load(fids.toArray(), EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
        if(CadEmptyUtils.isEmpty(diyCostdBill)){
            return;
        }
        // The stored bill is expected to have a cost driver; the base unit is taken from the
        // driver's unit.
        DynamicObject costdriver = diyCostdBill[0].getDynamicObject("costdriver");
        diyCostdBill[0].set("costbaseunit",costdriver.getLong("unit.id"));
        String allocClass = costdriver.getString("allocclass");
        List<DynamicObject> entryentitys = diyCostdBill[0].getDynamicObjectCollection("entryentity");
        if (CadEmptyUtils.isEmpty(entryentitys)) {
            return;
        }
        // The header qty is the sum of all entry quantities; for example, entries of 2.5, 3 and
        // 0.5 give a qty of 6.0.
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject entry : entryentitys) {
            BigDecimal entryQty = entry.getBigDecimal("entryqty");
            sum = sum.add(entryQty);
            // Cost center class entries keep no cost object or material. Other classes take the
            // material from the entry's cost object; an entry without a cost object keeps its
            // stored material, but its quantity is already counted.
            if (COSTCENTER.equals(allocClass)) {
                entry.set("costobject", null);
                entry.set("material", null);
            } else {
                DynamicObject costObject = entry.getDynamicObject("costobject");
                if(costObject == null){ continue; }
                long material = costObject.getLong("material.id");
                entry.set("material", material);
            }
        }
        diyCostdBill[0].set("qty", sum);
        // One update writes back the header qty, the base unit and all entry changes together.
        SaveServiceHelper.update(diyCostdBill);
    }

    /**
     * Looks for one other stored bill with the same org, cost account, production org, cost
     * center, cost driver and application number and with effect status E, and derives the source
     * id from it. Returns 0 when org, cost account or cost driver is missing, or when nothing
     * matches.
     */
    private long getExistsSourceId(DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        if (org == null || costAccount == null || costDriver == null) {
            return 0L;
        } else {
            DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
            // A missing production org or cost center is matched as 0, so a bill without them only
            // matches stored bills that also lack them; the bill's own id is excluded.
            QFilter[] filters = new QFilter[]
                    {
                            new QFilter("id", "!=", dataEntity.getPkValue())
                            , new QFilter("org", "=", org.getPkValue())
                            , new QFilter("costaccount", "=", costAccount.getPkValue())
                            , new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue())
                            , new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue())
                            , new QFilter("costdriver", "=", costDriver.getPkValue())
                            , new QFilter("effectstatus", "=", "E")
                            , new QFilter("appnum", "=", dataEntity.getString("appnum"))
                    };
            DynamicObject sourceObject = QueryServiceHelper.queryOne("sca_diycostdriver", "id, sourceid", filters);
            if (sourceObject == null) {
                return 0L;
            } else {
                // The matched bill's own sourceid is preferred, and its id is used only when that
                // is empty; for example, a match with id 100 and sourceid 0 gives 100, while
                // sourceid 42 gives 42.
                return CadEmptyUtils.isEmpty(sourceObject.getLong("sourceid")) ? sourceObject.getLong("id") : sourceObject.getLong("sourceid");
            }
        }
    }

    /**
     * Reads the effect-by-org system parameter for sca_diycostdriver for this org and application;
     * the result decides whether the sourceid lookup runs.
     */
    private boolean isEnableEffectByOrg(Long orgId, String appId) {
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

}
