/*
 * Keeps effective-dated versions of a bill across audit and unaudit, with subclasses naming the
 * entity, its org, number and entry keys and the fields to compare. The extra fields from
 * getAddFileKeys are loaded before the operation so that cloning and comparing see them, and the
 * validator rejects unaudit of expired rows before the transaction step runs. Unaudit saves an
 * expired copy of each bill whose org has effect control on; a later audit fetches the newest copy
 * per bill, compares it through isSameContent and getRowKeys, and deletes it when nothing changed.
 * Audit therefore relies on the copies that unaudit leaves behind.
 */
package kd.macc.sca.opplugin.effect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.BaseDataCompareDiffHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.sca.common.util.TimeUtils;

/**
 * 生效控制单据的公共操作插件（有效期版本）。
 * 审核：单据生效（生效状态 1），未填生效日期取默认生效日期，未填失效日期取默认失效日期。
 * 组织启用了分配标准有效期控制时，反审核把当前生效的版本复制为一张已审核、已失效（生效状态 0，失效日期为反审核时间）的历史单据，
 * 原单从反审核时间起生效；再审核时与最近的历史单据比对表头、分录、子分录的比对字段（单据编号除外），
 * 没有变化则删除该历史单据，单据沿用其生效日期；有变化则保留历史单据。已失效的单据不能反审核。
 */
public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Value of effectstatus for a bill in force; audit writes it on every bill it handles.
     */
    private static final String EFFECT = "1";

    /**
     * Value of effectstatus written on history copies; the validator refuses unaudit of any row
     * holding it.
     */
    private static final String EXPIRED = "0";

    /**
     * Header fields compared on re-audit; the bill-number field is skipped even if listed, since
     * each copy carries a suffixed number.
     */
    protected abstract Set<String> getHeaderDiffList();

    /**
     * Entry fields that make up each entry's row key in getRowKeys.
     */
    protected abstract Set<String> getEntryDiffList();

    /**
     * Sub-entry fields appended to each row key; returning null leaves sub-entries out of the
     * comparison.
     */
    protected abstract Set<String> getSubEntryDiffList();

    protected abstract String getEntryEntityKey();

    /**
     * Key of the sub-entry collection inside each entry; null also leaves sub-entries out.
     */
    protected abstract String getSubEntryEntityKey();

    protected abstract String getBillNoKey();

    /**
     * Key of the org reference; its ".id" is read to look up the effect-control parameter.
     */
    protected abstract String getOrgKey();

    /**
     * Used for the recent-copy lookup, the parameter lookup and the delete, so it must be the
     * entity the bills belong to.
     */
    protected abstract String getBillEntityId();

    /**
     * Loaded before the operation and also passed, comma-joined, as the field list of the
     * recent-copy lookup in audit.
     */
    protected abstract Set<String> getAddFileKeys();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // A null set adds nothing here.
        Set<String> fileKeys = getAddFileKeys();
        if (fileKeys != null) {
            e.getFieldKeys().addAll(fileKeys);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Only unaudit is checked; audit passes whatever the status.
                if (!"unaudit".equals(this.getOperateKey())) {
                    return;
                }
                for (ExtendedDataEntity exDataEntity : this.getDataEntities()) {
                    if (EXPIRED.equals(exDataEntity.getDataEntity().getString("effectstatus"))) {
                        this.addErrorMessage(exDataEntity, ResManager.loadKDString("反审核失败，数据已经失效，无法进行反审核。",
                                "CommonEfOpPlugin_0", "macc-sca-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Any other operation key passes through without changes.
        if ("audit".equals(e.getOperationKey())) {
            audit(e.getDataEntities());
        } else if ("unaudit".equals(e.getOperationKey())) {
            unaudit(e.getDataEntities());
        }
    }

    private void audit(DynamicObject[] bills) {
        // Ids are gathered first so that all recent copies come from one lookup.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        // Keyed by bill id; a bill with no entry has no copy to compare and keeps its own dates.
        Map<Long, DynamicObject> recentDataMap = BaseDataCompareDiffHelper.getRecentDataByUnAudit(ids, getBillEntityId(),
                String.join(",", getAddFileKeys()));
        List<Long> deleteIds = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            Date effectDate = bill.getDate("effectdate");
            DynamicObject recentData = recentDataMap.get(bill.getLong("id"));
            // Worked case: unaudit at 14:30 moved the bill's effectdate to that moment and saved a
            // copy effective from an earlier date E. If re-audit finds the same content, the copy
            // is deleted and the bill takes back E, so no version boundary remains. With effect
            // control off, no copy is compared or deleted.
            if (recentData != null && isEnableEffect(bill) && isSameContent(recentData, bill)) {
                // 没有变化：删除历史单据，沿用其生效日期
                deleteIds.add(recentData.getLong("id"));
                effectDate = recentData.getDate("effectdate");
            }
            // A null effect date, whether the bill's or the copy's, falls back to the default; an
            // existing expiry date is kept.
            bill.set("effectdate", effectDate == null ? TimeUtils.getDefaultEffectDate() : effectDate);
            if (bill.getDate("expdate") == null) {
                bill.set("expdate", TimeUtils.getDeFaultExpDate());
            }
            bill.set("effectstatus", EFFECT);
        }
        // One delete for all unchanged copies, after every bill has been updated in memory.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(getBillEntityId(), new QFilter[] { new QFilter("id", "in", deleteIds) });
        }
    }

    private void unaudit(DynamicObject[] bills) {
        // One moment for the whole batch, so each copy's expiry equals its bill's new effect date
        // exactly.
        Date opDate = new Date();
        List<DynamicObject> histories = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Without effect control no copy is made and the bill's dates stay as they are.
            if (!isEnableEffect(bill)) {
                continue;
            }
            DynamicObject history = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, true);
            // The suffix is the unaudit moment as day, hour, minute, second: bill "B001" unaudited
            // on the 5th at 14:30:07 gives "B001-05143007".
            history.set(getBillNoKey(), bill.getString(getBillNoKey()) + "-"
                    + kd.bos.login.utils.DateUtils.formatDate(opDate, new Object[] { "ddHHmmss" }));
            history.set("billstatus", "C");
            // Points the copy back at the bill it came from.
            history.set("sourceid", bill.getPkValue());
            history.set("expdate", opDate);
            history.set("effectstatus", EXPIRED);
            histories.add(history);
            // The bill is now in force from the moment its copy expires.
            bill.set("effectdate", opDate);
            if (bill.getDate("expdate") == null) {
                bill.set("expdate", TimeUtils.getDeFaultExpDate());
            }
        }
        // Copies are saved together; a batch where no bill has control saves nothing.
        if (!histories.isEmpty()) {
            SaveServiceHelper.save(histories.toArray(new DynamicObject[0]));
        }
    }

    private boolean isEnableEffect(DynamicObject bill) {
        // Control is read per bill from its org id, its appnum and the entity id, so one batch can
        // mix bills with and without control.
        return SysParamHelper.getEnableEffectByOrg(bill.getLong(getOrgKey() + ".id"), bill.getString("appnum"), getBillEntityId());
    }

    /**
     * 表头比对字段（单据编号除外）相同，且分录（含子分录）比对键的集合相同
     */
    private boolean isSameContent(DynamicObject recentData, DynamicObject bill) {
        for (String key : getHeaderDiffList()) {
            // References compare by primary key, so two loaded instances of the same base data
            // count as equal; the first header difference ends the check.
            if (!key.equals(getBillNoKey()) && !Objects.equals(getRefValue(recentData.get(key)), getRefValue(bill.get(key)))) {
                return false;
            }
        }
        String entryKey = getEntryEntityKey();
        // Row keys are compared as sets, so reordering entries is no change, while adding,
        // removing or altering a row is.
        return getRowKeys(recentData.getDynamicObjectCollection(entryKey)).equals(getRowKeys(bill.getDynamicObjectCollection(entryKey)));
    }

    /**
     * 每条分录的比对键：分录比对字段，加上其子分录比对字段的集合
     */
    private Set<String> getRowKeys(DynamicObjectCollection entries) {
        Set<String> rowKeys = new HashSet<>(16);
        // Counts each identical row key so that duplicate rows stay distinct in the set.
        Map<String, Integer> rowCounts = new HashMap<>(16);
        // A null collection yields an empty set, which equals the other side's empty set.
        if (entries == null) {
            return rowKeys;
        }
        for (DynamicObject entry : entries) {
            StringBuilder rowKey = new StringBuilder();
            for (String key : getEntryDiffList()) {
                // Each field adds "key=value;", e.g. "qty=5;material=100;" for quantity 5 and
                // material id 100.
                rowKey.append(key).append('=').append(getRefValue(entry.get(key))).append(';');
            }
            String subEntryKey = getSubEntryEntityKey();
            if (subEntryKey != null && getSubEntryDiffList() != null) {
                Map<String, Integer> subKeys = new HashMap<>(16);
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection(subEntryKey);
                for (DynamicObject subEntry : subEntries) {
                    StringBuilder subKey = new StringBuilder();
                    for (String key : getSubEntryDiffList()) {
                        subKey.append(key).append('=').append(getRefValue(subEntry.get(key))).append(';');
                    }
                    // Identical sub-rows are counted rather than collapsed.
                    subKeys.merge(subKey.toString(), 1, Integer::sum);
                }
                // Sorted by sub-row key with its count, so sub-row order does not matter: sub-rows
                // A, B, A append "{A=2, B=1}" in any order.
                rowKey.append(new TreeMap<>(subKeys));
            }
            String rowKeyStr = rowKey.toString();
            // The first occurrence gets "#1", a second identical row "#2", so a side with two
            // identical rows never equals one with a single row.
            int rowCount = rowCounts.merge(rowKeyStr, 1, Integer::sum);
            rowKeys.add(rowKeyStr + "#" + rowCount);
        }
        return rowKeys;
    }

    private Object getRefValue(Object value) {
        // Reference values reduce to their primary key; other values are compared as they are.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
