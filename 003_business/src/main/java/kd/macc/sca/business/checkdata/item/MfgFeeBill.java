/*
 * Checks manufacturing fee collection bills against general ledger vouchers. Bills dated from the
 * first day of the execution month are read. Those with a source bill number become keys of source
 * number, biz date, amount and voucher entry. Vouchers whose billno is one of those source numbers
 * are read with the same date floor and keyed as billno, biz date, entry direction times local
 * debit, and entry id. A fee key with no equal voucher key is reported with its source bill
 * number.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 *      描述:
 *      　　检查制造费用归集单与凭证数据是否一致
 *
 */
public class MfgFeeBill extends DataEntityDataCheck implements IDataCheck {
    @SuppressWarnings("unchecked")
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>();
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfBizDate = new QFilter("bizdate", ">=", date);
        String selectFields = "srcbillnum,expenseitem,bizdate,totalamount AS amount,mfgfeebillentry.voucherentry AS voucherentry";
        String entityName = "sca_mfgfeebill";
        // For the aca app the amount column is the constant 0 and the entity is aca_mfgfeebill, so
        // the amount in the fee key is always that constant.
        if ("aca".equals(param.getAppNum())) {
            selectFields = "srcbillnum,expenseitem,bizdate,0 AS amount,mfgfeebillentry.voucherentry AS voucherentry";
            entityName = "aca_mfgfeebill";
        }

        DynamicObjectCollection mfgFeeBill = QueryServiceHelper
                .query(entityName, selectFields, new QFilter[]{qfBizDate});
        if (mfgFeeBill.size() == 0) {
            return list;
        }
        Set<String> billNum = new HashSet<>();
        String splitSign = "@";
        // 通过制造费用信息拼接关键信息
        Set<String> mfgFeeInfo = new HashSet<>();
        for (DynamicObject mfgFee : mfgFeeBill) {
            // Rows without a source bill number cannot be linked to a voucher, so they are skipped
            // and never reported.
            if (StringUtils.isEmpty(mfgFee.getString("srcbillnum"))) {
                continue;
            }
            billNum.add(mfgFee.getString("srcbillnum"));
            mfgFeeInfo.add(mfgFee.getString("srcbillnum") + splitSign + mfgFee.getString("bizdate")
                    + splitSign + mfgFee.getString("amount") + splitSign
                    + mfgFee.getString("voucherentry"));
        }
        // If no row had a source number, the voucher query is skipped and an empty list is
        // returned.
        if (billNum.size() == 0) {
            return list;
        }
        // 查询凭证
        QFilter qfBillNo = new QFilter("billno", "in", billNum);
        // entries.id is aliased EntryID so the last key part can line up with the fee row's
        // voucherentry value.
        selectFields = "billno,bizdate,entries.entrydc AS entrydc,entries.debitlocal AS debitlocal,entries.id AS EntryID";
        DynamicObjectCollection voucher = QueryServiceHelper.query("gl_voucher", selectFields,
                new QFilter[]{qfBizDate, qfBillNo});
        // 通过凭证信息拼接关键信息
        Set<String> voucherInfo = new HashSet<>();
        for (DynamicObject vch : voucher) {
            // The third key part is entrydc multiplied by debitlocal. A fee row matches only if
            // its amount text equals this product's text and all other parts match exactly.
            voucherInfo.add(vch.getString("billno") + splitSign + vch.getString("bizdate") + splitSign
                    + vch.getBigDecimal("entrydc").multiply(vch.getBigDecimal("debitlocal"))
                    + splitSign + vch.getString("EntryID"));
        }

        // 比较制造费用信息是否存在于凭证
        ExceptionObj exceObj = null;
        String tip1 = ResManager.loadKDString("制造费用归集与凭证数据不一致。", "MfgFeeBill_0", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("来源单据编号：%s。", "MfgFeeBill_1", "macc-sca-business", new Object[0]);
        for (String mfgFee : mfgFeeInfo) {
            if (!voucherInfo.contains(mfgFee)) {
                // The description is the same for every mismatch; the source bill number goes in
                // extra info.
                exceObj = new ExceptionObj(0L, "sca_mfgfeebill");
                exceObj.setDescription(tip1);
                String[] infos = mfgFee.split(splitSign);
                // Only keys that split into exactly four parts are added to the result.
                if (infos == null || infos.length != 4) {
                    continue;
                }
                exceObj.setExtralInfo(String.format(tip2, infos[0]));
                list.add(exceObj);
            }
        }
        return list;
    }

}
