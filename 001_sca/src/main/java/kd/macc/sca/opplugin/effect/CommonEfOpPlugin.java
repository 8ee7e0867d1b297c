package kd.macc.sca.opplugin.effect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生效控制单据的公共操作插件。
 * 子类给出表头、分录、子分录的比对字段，审核时与同组织下其他已审核的同类单据比对：
 * 表头比对字段（单据编号除外）相同、且分录比对字段相同的分录，视为同一标准重复生效，提示冲突单据的编号。
 */
public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {

    protected abstract Set<String> getHeaderDiffList();

    protected abstract Set<String> getEntryDiffList();

    protected abstract Set<String> getSubEntryDiffList();

    protected abstract String getEntryEntityKey();

    protected abstract String getSubEntryEntityKey();

    protected abstract String getBillNoKey();

    protected abstract String getOrgKey();

    protected abstract String getBillEntityId();

    protected abstract Set<String> getAddFileKeys();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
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
                if (!"audit".equals(this.getOperateKey())) {
                    return;
                }
                for (ExtendedDataEntity exDataEntity : this.getDataEntities()) {
                    String conflictBillNos = getConflictBillNos(exDataEntity.getDataEntity());
                    if (conflictBillNos.length() > 0) {
                        this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString(
                                "与已审核的单据【%s】存在相同的生效内容，不允许审核。", "CommonEfOpPlugin_0", "macc-sca-opplugin"),
                                conflictBillNos));
                    }
                }
            }
        });
    }

    /**
     * 同组织下其他已审核单据中，表头比对字段相同且存在相同分录（含子分录比对字段）的单据编号，以逗号分隔；没有时为空串
     */
    private String getConflictBillNos(DynamicObject bill) {
        String orgKey = getOrgKey();
        String entryKey = getEntryEntityKey();
        List<String> headerKeys = new ArrayList<>(10);
        for (String key : getHeaderDiffList()) {
            if (!key.equals(getBillNoKey()) && !key.equals(orgKey)) {
                headerKeys.add(key);
            }
        }
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(orgKey, QCP.equals, getRefValue(bill.get(orgKey))));
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        if (bill.getPkValue() != null) {
            filters.add(new QFilter("id", QCP.not_equals, bill.getPkValue()));
        }
        for (String key : headerKeys) {
            filters.add(new QFilter(key, QCP.equals, getRefValue(bill.get(key))));
        }
        DynamicObject[] others = BusinessDataServiceHelper.load(getBillEntityId(),
                String.join(",", getAddFileKeys()), filters.toArray(new QFilter[0]));
        Set<String> rowKeys = getRowKeys(bill.getDynamicObjectCollection(entryKey));
        StringBuilder billNos = new StringBuilder();
        for (DynamicObject other : others) {
            Set<String> otherRowKeys = getRowKeys(other.getDynamicObjectCollection(entryKey));
            otherRowKeys.retainAll(rowKeys);
            if (otherRowKeys.isEmpty()) {
                continue;
            }
            if (billNos.length() > 0) {
                billNos.append(",");
            }
            billNos.append(other.getString(getBillNoKey()));
        }
        return billNos.toString();
    }

    /**
     * 每条分录的比对键：分录比对字段，加上其子分录比对字段的集合
     */
    private Set<String> getRowKeys(DynamicObjectCollection entries) {
        Set<String> rowKeys = new HashSet<>(16);
        if (entries == null) {
            return rowKeys;
        }
        for (DynamicObject entry : entries) {
            StringBuilder rowKey = new StringBuilder();
            for (String key : getEntryDiffList()) {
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
                    subKeys.merge(subKey.toString(), 1, Integer::sum);
                }
                rowKey.append(new java.util.TreeMap<>(subKeys));
            }
            rowKeys.add(rowKey.toString());
        }
        return rowKeys;
    }

    private Object getRefValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
