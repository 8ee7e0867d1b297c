/*
 * Checks completion-receipt collection rows of the current app against the upstream receipt bills
 * they point to, and reports each row that has no exact match upstream. collectExceptionObj reads
 * the collection rows booked from the month-start date onward and turns each one into an
 * '@'-joined key. It also sorts the source bill ids into a WIP set and a PRO set by completion
 * type. It then loads the upstream bills by those ids, builds keys of the same shape, and turns
 * every collection key missing from the upstream set into an ExceptionObj; updateInfo formats that
 * object's extra info from the key.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * @Description 完工入库单与上游单据的数据对比
 */
public class FactnedBillAndMfg extends DataEntityDataCheck implements IDataCheck {
    /**
     * Separator for the six-part keys; a field value that itself contains '@' adds a part, so
     * updateInfo would no longer see six of them.
     */
    private static final String splitSign = "@";

    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList(16);
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfBizDate = new QFilter("bookdate", ">=", date);
        // Only rows that reference a source bill id above 0 are checked, because the upstream
        // lookup below is by that id.
        QFilter qfSourceBill = new QFilter("sourcebill", ">", 0L);
        QFilter qfAppNum= new QFilter("appnum", "=", param.getAppNum());
        String selectFields = "billno,material.masterid material,completetype,sourcebill,completeqty qty,entryentity.costobject.srcbillnumber srcbillnumber,entryentity.costobject.srcbillrow srcbillrow";
        DynamicObjectCollection factnedBill = QueryServiceHelper.query("cad_factnedoutputbill", selectFields, new QFilter[]{qfBizDate, qfSourceBill,qfAppNum});

        Set<String> allFactnedBill = new HashSet<>();
        Set<Long> wipIds = new HashSet<>();
        Set<Long> proIds = new HashSet<>();
        for (DynamicObject factned : factnedBill) {
            String billType = null;
            // The forward and BACK variants of a completion type map to the same bill type, so a
            // return is compared against the same upstream entity as its forward receipt.
            if ("WIPCOMPELETE".equals(factned.getString("completetype")) || "WIPCOMPELETEBACK".equals(factned.getString("completetype")))
            {
                billType = "WIP";
                wipIds.add(factned.getLong("sourcebill"));
            }
            else if ("PRODUCTCOMPELETE".equals(factned.getString("completetype")) || "PRODUCTCOMPELETEBACK".equals(factned.getString("completetype")))
            {
                billType = "PRO";
                proIds.add(factned.getLong("sourcebill"));
            }
            // Key order is type, material, source bill id, quantity, source bill number, source
            // row, e.g. WIP@1001@55@10@MO-01@2; since allFactnedBill is a Set, identical keys from
            // several rows collapse and are reported once.
            allFactnedBill.add(billType + splitSign + factned.getString("material") + splitSign + factned.getString("sourcebill")
                    + splitSign + factned.getString("qty") + splitSign + factned.getString("srcbillnumber") + splitSign
                    + factned.getString("srcbillrow"));
        }

        Set<String> allBill = new HashSet<>(16);
        // Upstream bills are loaded by id only, so a source bill dated before the month start is
        // still compared.
        // In the upstream key, manubill and seq take the places of srcbillnumber and srcbillrow.
        selectFields = "billno,billentry.material.masterid material,id,billentry.qty qty,billentry.manubill manubill,billentry.seq seq";
        // Each upstream query runs only when its id set is non-empty, so a month with only one
        // completion type reads only one entity.
        if (wipIds.size() > 0) {
            //在产品完工入库单
            QFilter qfWipId = new QFilter("id", "in", wipIds);
            DynamicObjectCollection mftBill = QueryServiceHelper.query("im_mdc_mftmanuinbill", selectFields, new QFilter[]{qfWipId});
            for (DynamicObject mft : mftBill) {
                // The id sits where the collection key holds sourcebill, so the two keys line up
                // part by part; the test is exact string equality, so every part, quantity
                // included, must render identically on both sides.
                allBill.add("WIP" + splitSign + mft.getString("material") + splitSign + mft.getString("id")
                        + splitSign + mft.getString("qty") + splitSign + mft.getString("manubill") + splitSign
                        + mft.getString("seq"));
            }
        }
        if (proIds.size() > 0) {
            //生产入库单
            QFilter qfProId = new QFilter("id", "in", proIds);
            DynamicObjectCollection proBill = QueryServiceHelper.query("im_productinbill", selectFields, new QFilter[]{qfProId});
            for (DynamicObject pro : proBill) {
                allBill.add("PRO" + splitSign + pro.getString("material") + splitSign + pro.getString("id")
                        + splitSign + pro.getString("qty") + splitSign + pro.getString("manubill") + splitSign
                        + pro.getString("seq"));
            }
        }
        String tip = ResManager.loadKDString("完工入库数量归集的数据与上游单据的数据不一致。", "FactnedBillAndMfg_0", "macc-sca-business", new Object[0]);
        ExceptionObj exceObj = null;
        String wipTitle = ResManager.loadKDString("完工入库单", "FactnedBillAndMfg_1", "macc-sca-business", new Object[0]);
        String proTitle = ResManager.loadKDString("生产入库单", "FactnedBillAndMfg_2", "macc-sca-business", new Object[0]);
        String billNo = ResManager.loadKDString("单据编号：","FactnedBillAndMfg_3", "macc-sca-business", new Object[0]);
        String rowNo = ResManager.loadKDString("行号：","FactnedBillAndMfg_4", "macc-sca-business", new Object[0]);
        for (String fact : allFactnedBill) {
            // Only collection keys missing upstream are reported; upstream entries with no
            // collection counterpart raise nothing.
            if(!allBill.contains(fact))
            {
                exceObj = new ExceptionObj(0L, "cad_factnedoutputbill");
                exceObj.setDescription(tip);
                exceObj.setExtralInfo(this.updateInfo(fact, wipTitle, proTitle,billNo, rowNo));
                list.add(exceObj);
            }
        }
        return list;
    }

    /**
     * Builds "<title> <bill-no label><source number> <row label><source row>"; for
     * WIP@1001@55@10@MO-01@2 it gives the WIP title, the bill-no label with MO-01, then the row
     * label with 2.
     */
    private String updateInfo(String info,String wipTitle,String proTitle,String billNo,String rowNo) {
        StringBuilder sg = new StringBuilder();
        // 单据类型、材料、来源单据、数量、来源单据编号、来源单据行号
        String [] infos=info.split(splitSign);
        // String.split drops trailing empty strings, so a key with an empty last part, or with an
        // extra '@', has a length other than 6, and the exception then carries null extra info.
        if(infos.length != 6)
        {
            return  null;
        }
        if( "WIP".equals(infos[0]))
        {
            sg.append(wipTitle );
        }
        if( "PRO".equals(infos[0]))
        {
            sg.append(proTitle);
        }
        sg.append(" ");
        sg.append(billNo);
        sg.append(infos[4]);
        sg.append(" ");
        sg.append(rowNo);
        sg.append(infos[5]);
        return sg.toString();
    }


}
