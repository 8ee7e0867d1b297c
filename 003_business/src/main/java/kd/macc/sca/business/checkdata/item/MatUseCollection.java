/*
 * Checks material-use collection rows imported from four upstream sources against the upstream
 * bill entries they name, and reports each row with no exact match. collectExceptionObj reads rows
 * from the app's collection entity, which is aca_matusecollect for app "aca" and sca_matusecollect
 * otherwise, booked from the month-start date onward. It keys each row as material@qty@date@source
 * number@source row and sorts the source bill numbers into one set per source value. Each
 * non-empty set drives a query by bill number on its own upstream entity, whose entries are keyed
 * the same way into one shared set; every collection key absent from that set becomes an
 * ExceptionObj.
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

public class MatUseCollection extends DataEntityDataCheck implements IDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList(16);
        Date date = this.getFirstDayDateOfMonth(param.getExecuteDate());

        QFilter qfAppNum=new QFilter("appnum", "=", param.getAppNum());
        QFilter qfBizDate = new QFilter("bookdate", ">=", date);
        // Rows without a source bill number are excluded, because the upstream lookup is by that
        // number.
        QFilter qfSourceBill = QFilter.isNotNull("entryentity.costobject.srcbillnumber");
        // Only these four source values are read; each maps to one upstream entity below, so rows
        // of any other source never reach the comparison.
        QFilter qfSource = new QFilter("source", "in",
                new String[]{"SYSIMPORT_PROGET", "SYSIMPORT_PROBACK", "SYSIMPORT_PROADD", "SYSIMPORT_OUT"});
        String selectFields = "source,entryentity.material.masterid material,entryentity.qty qty,bizdate,entryentity.costobject.srcbillnumber srcbillnumber,entryentity.costobject.srcbillrow srcbillrow";
        DynamicObjectCollection matUseCollection =
                QueryServiceHelper.query("aca".equals(param.getAppNum())?"aca_matusecollect":"sca_matusecollect", selectFields,
                        new QFilter[]{qfSource, qfBizDate, qfSourceBill,qfAppNum});

        Set<String> matUse = new HashSet<>();

        // 取材料、数量、日期、来源单据、来源分录等
        String splitSign = "@";
        Set<String> matGetBillNos = new HashSet<>();
        Set<String> matBackBillNos = new HashSet<>();
        Set<String> matOutBillNos = new HashSet<>();
        Set<String> matAddBillNos = new HashSet<>();
        // The four tests are independent, but the query admits only these four distinct source
        // values, so each row adds its number to exactly one set.
        for(DynamicObject mat : matUseCollection){
            String source = mat.getString("source");
            if("SYSIMPORT_PROGET".equals(source)){
                matGetBillNos.add(mat.getString("srcbillnumber"));
            }
            if("SYSIMPORT_PROBACK".equals(source)){
                matBackBillNos.add(mat.getString("srcbillnumber"));
            }
            if("SYSIMPORT_PROADD".equals(source)){
                matAddBillNos.add(mat.getString("srcbillnumber"));
            }
            if("SYSIMPORT_OUT".equals(source)){
                matOutBillNos.add(mat.getString("srcbillnumber"));
            }
            // 材料、数量、日期、来源单据、来源分录
            matUse.add(mat.getString("material") + splitSign + mat.getString("qty") + splitSign
                    + mat.getString("bizdate") + splitSign + mat.getString("srcbillnumber") + splitSign
                    + mat.getString("srcbillrow"));
        }

        // 匹配上游来源单据的数据
        Set<String> sourceBill = new HashSet<>(16);
        // Upstream bills are fetched by number only, so every entry of each named bill is keyed,
        // including entries no collection row refers to; these extra keys raise nothing, because
        // only collection keys are tested.
        if(matGetBillNos.size() > 0){
            selectFields = "billentry.material.masterid material,billentry.qty qty,biztime,billno,billentry.Seq Seq";
            DynamicObjectCollection matBill =
                    QueryServiceHelper.query("im_mdc_mftproorder", selectFields,
                            new QFilter[]{new QFilter("billno", "in", matGetBillNos)});
            matBill.forEach(p-> sourceBill.add(p.getString("material") + splitSign + p.getString("qty") + splitSign
                    + p.getString("biztime") + splitSign + p.getString("billno") + splitSign + p.getString("Seq")));
        }
        if(matBackBillNos.size() > 0){
            selectFields = "billentry.material.masterid material,billentry.qty qty,biztime,billno,billentry.Seq Seq";
            DynamicObjectCollection matBill =
                    QueryServiceHelper.query("im_mdc_mftreturnorder", selectFields,
                            new QFilter[]{new QFilter("billno", "in", matBackBillNos)});
            matBill.forEach(p-> sourceBill.add(p.getString("material") + splitSign + p.getString("qty") + splitSign
                    + p.getString("biztime") + splitSign + p.getString("billno") + splitSign + p.getString("Seq")));
        }
        if(matAddBillNos.size() > 0){
            selectFields = "billentry.material.masterid material,billentry.qty qty,biztime,billno,billentry.Seq Seq";
            DynamicObjectCollection matBill =
                    QueryServiceHelper.query("im_mdc_mftfeedorder", selectFields,
                            new QFilter[]{new QFilter("billno", "in", matAddBillNos)});
            matBill.forEach(p-> sourceBill.add(p.getString("material") + splitSign + p.getString("qty") + splitSign
                    + p.getString("biztime") + splitSign + p.getString("billno") + splitSign + p.getString("Seq")));
        }
        // All four upstream queries feed the single sourceBill set, so a collection row matches
        // any upstream entry with an equal key, whichever entity that entry came from.
        if(matOutBillNos.size() > 0){
            selectFields = "billentry.material.masterid material,billentry.qty qty,biztime,billno,billentry.Seq Seq";
            DynamicObjectCollection matBill =
                    QueryServiceHelper.query("im_materialreqoutbill", selectFields,
                            new QFilter[]{new QFilter("billno", "in", matOutBillNos)});
            matBill.forEach(p-> sourceBill.add(p.getString("material") + splitSign + p.getString("qty") + splitSign
                    + p.getString("biztime") + splitSign + p.getString("billno") + splitSign + p.getString("Seq")));
        }

        String tip1 = ResManager.loadKDString("此项与上游单据数据不一致。", "MatUseCollection_0", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("来源单据编号：%1$s，行号：%2$s", "MatUseCollection_1", "macc-sca-business", new Object[0]);
        ExceptionObj exceObj = null;
        // Identical collection rows share one key and so yield at most one exception.
        for(String mat : matUse){
            if(!sourceBill.contains(mat)){
                exceObj = new ExceptionObj(0L, "sca_matusecollect");
                exceObj.setDescription(tip1);
                // 材料、数量、日期、来源单据、来源分录
                // 定位信息：来源单据编号、来源单据行号
                String[] infos = mat.split(splitSign);
                // split drops trailing empty strings, so a key with an empty source row, or with a
                // value containing '@', has other than five parts; such a row is skipped and no
                // exception is added for it.
                if(infos == null || infos.length != 5){
                    continue;
                }
                // For the key 1001@5@<date>@MO-01@3, infos[3] is MO-01 and infos[4] is 3, which
                // fill the number and row placeholders of tip2.
                exceObj.setExtralInfo(String.format(tip2, infos[3], infos[4]));
                list.add(exceObj);
            }
        }

        return list;
    }

}
