/*
 * Writes the voucher number back onto cost bills in the "cal" database when vouchers are created,
 * deleted, submitted or renumbered for them. writeBack receives a map from bill id to voucher and
 * looks up the bill entity's table alias from metadata. It then updates fvouchernum for each bill.
 * On create the number is read from gl_voucher by voucher id, on submit and renumbering it comes
 * from the voucher object itself, and on delete the field is blanked. The status-field hooks all
 * return null.
 */
package kd.macc.sca.formplugin.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ScaBillWriteBackVoucher extends AbstractDapWriteBackImpl {

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {

        // The table named in every update below is the entity's alias, so billEntityNumber must
        // name an entity whose alias is a bill table in the cal route.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        if (VoucherOperation.Create.equals(operation)) {
            List<Object[]> params=new ArrayList<>(16);

            Set<Long> voucherIds = new HashSet<>(16);
            Map<Long, String> voucherAndNumber = new HashMap<>(16);

            for (Map.Entry<Long, Voucher> billVoucher : billToVch.entrySet()) {
                voucherIds.add(billVoucher.getValue().getId());
            }

            QFilter qfvoucherId = new QFilter("id", "in", voucherIds);
            // On create the voucher number is looked up in gl_voucher rather than taken from the
            // Voucher object; ids are gathered into a set first so that one query covers all
            // bills.
            DynamicObjectCollection glVouchers = QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter[]{qfvoucherId});

            for (DynamicObject voucher : glVouchers) {
                voucherAndNumber.put(voucher.getLong("id"), voucher.getString("billno"));
            }

            for (Map.Entry<Long, Voucher> longVoucherEntry : billToVch.entrySet()) {
                Long billId = longVoucherEntry.getKey();
                // A voucher id missing from the query result gives a null number, and that null is
                // then written to the bill.
                params.add(new Object[]{voucherAndNumber.get(longVoucherEntry.getValue().getId()),
                        billId});
            }
            DB.executeBatch(getDBRoute(),
                            "update " + mt.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        } else if (VoucherOperation.Delete.equals(operation)) {
            // Removal writes a single space rather than null into fvouchernum, for all bill ids in
            // one statement.
            DB.execute(getDBRoute(),
                       "update " + mt.getAlias() + " set fvouchernum = ' ' where fid in (" + StringUtils.join(billToVch.keySet()
                                                                                                                   .toArray(), ',') + ")");
        } else if (VoucherOperation.Submit.equals(operation)) {
            List<Object[]> params = billToVch.entrySet().stream().map(
                    e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()}).collect(Collectors.toList());
            DB.executeBatch(getDBRoute(),
                            "update " + mt.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        } else if (VoucherOperation.AdjustBillno.equals(operation)) {
            List<Object[]> params = billToVch.entrySet().stream().map(
                    e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()}).collect(Collectors.toList());
            DB.executeBatch(getDBRoute(),
                            "update " + mt.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        }
    }

    @Override
    protected DBRoute getDBRoute() {
        // Every update in this class runs on this route.
        return DBRoute.of("cal");
    }

    @Override
    protected String getVchStatusField() {
        return null;
    }

    @Override
    protected Object getVchEnableStatus() {
        return null;
    }

    @Override
    protected Object getVchDisableStatus() {
        return null;
    }

}
