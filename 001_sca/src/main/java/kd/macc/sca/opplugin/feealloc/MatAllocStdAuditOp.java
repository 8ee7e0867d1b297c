/*
 * Runs the audit and unaudit operations for material allocation standard bills
 * ("sca_matallocstd"), with extra work only when the org's system parameter turns on
 * validity-period control. On unaudit, a validator first rejects expired bills; the transaction
 * then saves an audited copy of each bill that covers the old range up to now, and the original
 * restarts from now. On audit, the bill is compared with its latest such copy. An unchanged copy
 * is deleted and its effect date is reused; a changed copy has its entries rewritten. The effect
 * and expiry dates are then filled, using getEffectDate to avoid overlapping other audited bills
 * with the same entry keys.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.BaseDataCompareDiffHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.common.util.TimeUtils;

/**
 * @Description 物料分配标准-审核、反审核
 */
public class MatAllocStdAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MatAllocStdAuditOp.class);
    /**
     * Header fields passed to the diff helper when a bill is compared with its snapshot copy.
     */
    private static final String[] billFile = new String[]{"org", "manuorg"};
    /**
     * Entry fields compared by the diff helper; the order matches the six "@"-separated parts
     * built in getEffectDate and split in createModifyData.
     */
    private static final String[] entryFile = new String[]{"costcenter", "bmaterial", "matversion", "auxpty", "materialgroup", "costdriver"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded onto the bills given to the validator and the transaction; the
        // entry fields are needed for the diff and for the entry keys in getEffectDate.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("manuorg");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditor");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("appnum");
        fieldKeys.add("sourceid");
        fieldKeys.add("allocentry");
        fieldKeys.add("allocentry.costcenter");
        fieldKeys.add("allocentry.bmaterial");
        fieldKeys.add("allocentry.matversion");
        fieldKeys.add("allocentry.auxpty");
        fieldKeys.add("allocentry.materialgroup");
        fieldKeys.add("allocentry.costdriver");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Only unaudit is checked; audit passes this validator unchanged.
                if ("unaudit".equals(getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    // Caches the parameter per org id so it is read once per org in a batch; the
                    // appnum of the first bill seen for that org decides the cached value.
                    Map<Long, Boolean> effectOrgMap = new HashMap<>(2);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject checkData = dataEntity.getDataEntity();
                        long orgId = checkData.getLong("org.id");
                        Boolean enableEffectByOrg = null;
                        if (effectOrgMap.get(orgId) != null) {
                            enableEffectByOrg = effectOrgMap.get(orgId);
                        } else {
                            enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(orgId, checkData.getString("appnum"), "sca_matallocstd");
                            effectOrgMap.put(orgId, enableEffectByOrg);
                        }
                        Date date = checkData.getDate("expdate");
                        // A bill whose expiry date is already past cannot be unaudited while
                        // control is on; a bill with no expiry date always passes.
                        if (enableEffectByOrg && date != null && date.compareTo(new Date()) < 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，数据已经失效，无法进行反审核。", "MatAllocStdAuditOp_0", "macc-sca-form", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if ("audit".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // The bills' own ids, which the unaudit branch stores as sourceid on its snapshot
            // copies.
            Set<Long> sourceIdsSet = Arrays.stream(dataEntities)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());
            String selectFileName = "org,manuorg,sourceid,allocentry.costcenter,allocentry.bmaterial," +
                    "allocentry.matversion,allocentry.auxpty,allocentry.materialgroup,allocentry.costdriver";
            // Result is keyed by the audited bill's id, so each bill finds its own snapshot below.
            Map<Long, DynamicObject> recentDataByUnAuditMap = BaseDataCompareDiffHelper.getRecentDataByUnAudit(sourceIdsSet, "sca_matallocstd", selectFileName);
            ArrayList<Long> deleteDataList = new ArrayList<>(10);
            ArrayList<DynamicObject> modifyDataList = new ArrayList<>(10);
            for (DynamicObject dataEntity : dataEntities) {
                Long deleteId = null;
                Long orgId = dataEntity.getLong("org.id");
                // Read per bill here, without the cache used by the validator.
                Boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(orgId, dataEntity.getString("appnum"), "sca_matallocstd");
                if (enableEffectByOrg) {
                    DynamicObject recentDataByUnAudit = recentDataByUnAuditMap.get(dataEntity.getLong("id"));
                    if (recentDataByUnAudit != null) {
                        // 对比变化
                        Set<String> recentDataEntrySet = BaseDataCompareDiffHelper.recentDataDiffResult(recentDataByUnAudit,
                                dataEntity, billFile, entryFile);
                        // A null diff leaves the snapshot untouched; an empty set means nothing
                        // changed and the snapshot is deleted; a non-empty set replaces the
                        // snapshot's entries.
                        if (recentDataEntrySet != null) {
                            if (recentDataEntrySet.size() == 0) {
                                // 没有变化 删除数据
                                deleteId = recentDataByUnAudit.getLong("id");
                                deleteDataList.add(deleteId);
                            } else {
                                // 有变化 修改数据
                                createModifyData(modifyDataList, recentDataByUnAudit, recentDataEntrySet);
                            }
                        }
                    }
                }
                // Effect date rules: a filled date is recomputed only when a snapshot was deleted,
                // control is on and the expiry date is still in the future; a blank date is
                // computed when control is on, otherwise defaulted.
                Date date = dataEntity.getDate("effectdate");
                Date expdate = dataEntity.getDate("expdate");
                // 设置生效日期
                if (date != null) {
                    // 已填写
                    if (deleteId != null && enableEffectByOrg && expdate != null && expdate.compareTo(new Date()) > 0) {
                        // 1. 删除了数据
                        // 2. 开启分配标准的有效期控制
                        // 3. 没有过期
                        date = getEffectDate(dataEntity, deleteId);
                        dataEntity.set("effectdate", date);
                    }

                } else {
                    // 未填写
                    if (enableEffectByOrg) {
                        // 开启了有效期控制 计算
                        date = getEffectDate(dataEntity, deleteId);
                    } else {
                        // Control off and no date given: the default effect date is used, with no
                        // look-up of other bills.
                        date = DateUtils.getDefaultEffectDate();
                    }
                    dataEntity.set("effectdate", date);
                }
                // A blank expiry date becomes the default expiry date whether or not control is
                // on.
                if (expdate == null) {
                    dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
                }
                // Audit stamp uses the current user and time; the unaudit branch later copies
                // these stored values onto its snapshot.
                dataEntity.set("auditdate", new Date());
                dataEntity.set("auditor_id", Long.parseLong(RequestContext.get().getUserId()));
            }
            // Deletion runs after the loop, so the getEffectDate queries above can still read the
            // snapshot rows being deleted.
            if (deleteDataList.size() > 0) {
                DeleteServiceHelper.delete("sca_matallocstd", new QFilter[]{
                        new QFilter("id", "in", deleteDataList)
                });
            }
            if (modifyDataList.size() > 0) {
                // Saves snapshots whose entries were rebuilt by createModifyData.
                SaveServiceHelper.save(modifyDataList.toArray(new DynamicObject[0]));
            }
        } else if ("unaudit".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // 失效时间使用当前时间
            Date opDate = new Date();
            List<DynamicObject> saveDataLIst = new ArrayList<>(dataEntities.length);
            Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            QFilter filter = new QFilter("id", "in", ids);
            // Auditor and audit date are read from the database, so the copy keeps the values
            // stored before this unaudit.
            DynamicObjectCollection allocStds = QueryServiceHelper.query("sca_matallocstd", "id,auditor,auditdate", filter.toArray());
            Map<Long, DynamicObject> auditorMsgMap = new HashMap<>(32);
            for (DynamicObject obj : allocStds) {
                auditorMsgMap.put(obj.getLong("id"), obj);
            }
            for (DynamicObject dataEntity : dataEntities) {
                // With control off, unaudit makes no copy and changes no dates.
                Boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(dataEntity.getLong("org.id"),
                        dataEntity.getString("appnum"), "sca_matallocstd");
                if (enableEffectByOrg) {
                    // 1.克隆数据
                    DynamicObject newProductData = (DynamicObject) OrmUtils.clone(dataEntity,
                            dataEntity.getDataEntityType(), true, true);
                    // 2.修改新单据编码
                    String newNumber = newProductData.getString("billno");
                    // Makes the copy's bill number unique by suffix, e.g. "MA-001" unaudited on
                    // day 05 at 14:30:00 becomes "MA-001-05143000".
                    newProductData.set("billno", newNumber + "-"
                            + kd.bos.login.utils.DateUtils.formatDate(new Date(), new Object[]{"ddHHmmss"}));
                    // 3.修改单据状态 有效期
                    newProductData.set("expdate", opDate);
                    // 设置单据状态为已审核
                    newProductData.set("billstatus", "C");
                    // 设置来源id
                    newProductData.set("sourceid", dataEntity.getPkValue());
                    // 设置审核人审核时间为原取值
                    if (auditorMsgMap.containsKey(dataEntity.getLong("id"))) {
                        DynamicObject obj = auditorMsgMap.get(dataEntity.getLong("id"));
                        newProductData.set("auditor_id", obj.get("auditor"));
                        newProductData.set("auditdate", obj.get("auditdate"));
                    }
                    // The copy keeps the old range closed at opDate, while the original below
                    // starts again at opDate and gets the default expiry date if it had none.
                    saveDataLIst.add(newProductData);
                    // 原始数据 只改生效、失效时间
                    dataEntity.set("effectdate", opDate);
                    Date invalidDate = dataEntity.getDate("expdate");
                    if (invalidDate == null) {
                        dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
                    }
                }
            }
            if (saveDataLIst.size() > 0) {
                // Only the copies are saved here; the original bills are changed in place on the
                // operation's own data entities.
                SaveServiceHelper.save(saveDataLIst.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * Rewrites a snapshot's entries from the diff keys and queues it for saving; the header fields
     * are left as they were.
     */
    private void createModifyData(ArrayList<DynamicObject> modifyDataList, DynamicObject recentDataByUnAudit, Set<String> recentDataEntrySet) {
        DynamicObjectCollection entryentity = recentDataByUnAudit.getDynamicObjectCollection("allocentry");
        // All old entries are removed first, so the snapshot ends up holding exactly the entries
        // named in the key set.
        entryentity.clear();
        for (String key : recentDataEntrySet) {
            String[] split = key.split("@");
            // Each key must split into six ids in entryFile order; any other key is logged and
            // skipped, and the snapshot is still queued.
            if (split != null && split.length == 6) {
                // costcenter,bmaterial,matversion,auxpty,materialgroup,costdriver
                DynamicObject entry = entryentity.addNew();
                entry.set("costcenter", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[0]));
                entry.set("bmaterial", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[1]));
                entry.set("matversion", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[2]));
                entry.set("auxpty", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[3]));
                entry.set("materialgroup", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[4]));
                entry.set("costdriver", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[5]));
            } else {
                logger.error("createModifyData分录key异常", key);
            }
        }
        modifyDataList.add(recentDataByUnAudit);
    }

    /**
     * Works out an effect date for the bill that does not overlap other audited bills with the
     * same entry keys. Rows from the deleted snapshot give their earliest effect date, rows from
     * other bills their latest expiry date, and the later of the two wins.
     */
    private Date getEffectDate(DynamicObject dataEntity, Long deleteId) {
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("allocentry");
        // 获取当前单据分录明细
        // costcenter,bmaterial,matversion,auxpty,materialgroup,costdriver
        Set<String> entryentitySet = entryentity.stream()
                .map(dynamicObject -> {
                    // Entry key: six base-data ids joined by "@", the same form the query rows are
                    // turned into below.
                    return dynamicObject.getLong("costcenter.id") + "@"
                            + dynamicObject.getLong("bmaterial.id") + "@"
                            + dynamicObject.getLong("matversion.id") + "@"
                            + dynamicObject.getLong("auxpty.id") + "@"
                            + dynamicObject.getLong("materialgroup.id") + "@"
                            + dynamicObject.getLong("costdriver.id");
                }).collect(Collectors.toSet());

        Long orgId = dataEntity.getLong("org.id");
        Long manuorgId = dataEntity.getLong("manuorg.id");
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter manuorgQf = new QFilter("manuorg", "=", manuorgId);
        QFilter appNumQf = new QFilter("appnum", "=", dataEntity.getString("appnum"));
        // The bill itself is excluded, so only other audited bills of the same org, manufacturing
        // org and appnum count.
        QFilter idQf = new QFilter("id", "!=", dataEntity.getPkValue());
        String selectStr = "id,effectdate,expdate,allocentry.costcenter.id as costcenter,allocentry.bmaterial.id as bmaterial,allocentry.matversion.id as matversion," +
                "allocentry.auxpty.id as auxpty,allocentry.materialgroup.id as materialgroup,allocentry.costdriver.id as costdriver";

        // The descending sort does not change the result, because the loop keeps a minimum and a
        // maximum.
        DataSet rows = QueryServiceHelper.queryDataSet("getEffectDateQuery", "sca_matallocstd", selectStr,
                new QFilter[]{orgQf, manuorgQf, statusQf, idQf, appNumQf},
                "effectdate desc");
        Date effectdate = null;
        Date expdate = null;
        while (rows.hasNext()) {
            Row row = rows.next();
            String key = row.getLong("costcenter") + "@"
                    + row.getLong("bmaterial") + "@"
                    + row.getLong("matversion") + "@"
                    + row.getLong("auxpty") + "@"
                    + row.getLong("materialgroup") + "@"
                    + row.getLong("costdriver");
            // Only rows sharing at least one entry key with this bill take part.
            if (entryentitySet.contains(key)) {
                // Rows of the deleted snapshot give the earliest effect date; rows of any other
                // bill give the latest expiry date.
                if (deleteId != null && deleteId.compareTo(row.getLong("id")) == 0) {
                    // 删除的数据 取min
                    Date date = row.getDate("effectdate");
                    if (effectdate == null) {
                        effectdate = date;
                    } else {
                        effectdate = effectdate.compareTo(date) > 0 ? date : effectdate;
                    }
                } else {
                    // 其他数据取max
                    Date date = row.getDate("expdate");
                    if (expdate == null) {
                        expdate = date;
                    } else {
                        expdate = expdate.compareTo(date) > 0 ? expdate : date;
                    }
                }
            }
        }
        // The data set is closed once all rows have been read.
        rows.close();
        // Example: snapshot effect dates D5 and D3 give D3, other bills' expiry dates D7 and D9
        // give D9, and the result is D9. With no matches the default effect date is used, and with
        // only one side that side's date is returned.
        if (effectdate == null && expdate == null) {
            effectdate = TimeUtils.getDefaultEffectDate();
        } else if (effectdate != null && expdate != null) {
            effectdate = effectdate.compareTo(expdate) > 0 ? effectdate : expdate;
        } else if (expdate != null) {
            effectdate = expdate;
        }
        return effectdate;
    }
}
