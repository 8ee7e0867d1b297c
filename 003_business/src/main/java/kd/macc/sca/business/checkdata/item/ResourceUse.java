/*
 * Compares system-sourced resource usage entries with process report bills and reports usage
 * entries that have no matching report entry. Each usage entry and each report entry row is
 * flattened into an @-joined text key. Report rows arrive once per sub-entry, so rebuildReportBill
 * first groups them per entry row, and their sub-entry quantities are converted to minutes and
 * summed. A usage entry is an exception when its key is not among the report keys, so every key
 * part must match exactly as text, including how the numbers are formatted.
 */
package kd.macc.sca.business.checkdata.item;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * 
 * 资源耗用量归集数据与工序汇报数据不一致。
 *
 */
public class ResourceUse extends DataEntityDataCheck implements IDataCheck {
    
    @Override
    public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
        List<ExceptionObj> list = new ArrayList<>(16);
        Date date = getFirstDayDateOfMonth(param.getExecuteDate());
        QFilter qfSource = new QFilter("source", "=", "SYS");
        QFilter qfBizDate = new QFilter("bookdate", ">=", date);
        QFilter qfAppNum = new QFilter("appnum", "=", param.getAppNum());
        String selectFields = "resource.id resource,entryentity.costobject.srcbillnumber srcbillnumber,"
                + "entryentity.costobject.srcbillrow srcbillrow,"
                + "entryentity.facthour facthour,entryentity.factuse factuse,entryentity.factbatch factbatch";
        DynamicObjectCollection resourceUse = QueryServiceHelper.query("sca_resourceuse",
                selectFields, new QFilter[] { qfSource, qfBizDate, qfAppNum });
        // No usage rows means no bill numbers to look up, so the report query is skipped.
        if (resourceUse.size() == 0) {
            return list;
        }

        String splitSign = "@";
        Set<String> billNos = new HashSet<>(resourceUse.size());
        Set<String> allResource = new HashSet<>(resourceUse.size());
        for (DynamicObject use : resourceUse) {
            billNos.add(use.getString("srcbillnumber"));
            // Key parts in order: resource, source bill number, source row, fact hour, fact use,
            // fact batch. The report key below is built in the same positions, so the order must
            // stay in step on both sides.
            allResource.add(use.getString("resource") + splitSign
                    + use.getString("srcbillnumber") + splitSign
                    + use.getString("srcbillrow") + splitSign
                    + use.getString("facthour") + splitSign
                    + use.getString("factuse") + splitSign
                    + use.getString("factbatch"));
        }
        selectFields = "id,sumentry.seq AS seq,sumentry.resource AS resource,"
                + "sumentry.manufacturenun AS srcbillnumber,"
                + "sumentry.manufacturerow AS srcbillrow,"
                + "sumentry.sumsubentry.entryunit.number AS subentryUnitNum,"
                + "sumentry.sumsubentry.entryunit AS subentryunit,"
                + "sumentry.sumsubentry.entrysumqty AS subentrysumqty,"
                + "sumentry.completqty AS entrycompletqty";
        // Each returned row is one sub-entry joined with its entry and bill fields, so one entry
        // row can appear several times.
        DynamicObjectCollection reportBills = QueryServiceHelper.query("pom_processreportbill",
                selectFields, new QFilter[] { new QFilter("billno", "in", billNos) });

        Map<String, List<DynamicObject>> reportBillMap = rebuildReportBill(reportBills);

        Set<String> allReport = new HashSet<>(16);
        for (Map.Entry<String, List<DynamicObject>> reportBillEntry : reportBillMap.entrySet()) {
            List<DynamicObject> reportBillSubEntrys = reportBillEntry.getValue();
            String resource = "";
            String srcbillnumber = "";
            String srcbillrow = "";
            String factuse = "";
            // 分录行中有多个子分录，需要汇总所有子分录的量
            BigDecimal sumQty = BigDecimal.ZERO;
            for (DynamicObject reportBillSubEntry : reportBillSubEntrys) {
                resource = reportBillSubEntry.getString("resource");
                srcbillnumber = reportBillSubEntry.getString("srcbillnumber");
                srcbillrow = reportBillSubEntry.getString("srcbillrow");
                // These four values come from entry-level fields, so every sub-entry of one group
                // carries the same values and taking the last one is enough.
                factuse = reportBillSubEntry.getString("entrycompletqty");

                String subentryUnitNum = reportBillSubEntry.getString("subentryUnitNum");
                BigDecimal subentrySumQty = reportBillSubEntry.getBigDecimal("subentrysumqty");
                // A null unit number becomes the empty string and falls to default, so that
                // sub-entry adds nothing. For example, sub-entries of 2 hour, 30 minute and 90
                // second sum to 120 + 30 + 1.5 = 151.5 minutes.
                switch (subentryUnitNum == null ? "" : subentryUnitNum) {
                    case "hour":
                        // 小时转换成分钟
                        sumQty = sumQty.add(subentrySumQty.multiply(new BigDecimal(60)));
                        break;
                    case "minute":
                        sumQty = sumQty.add(subentrySumQty);
                        break;
                    case "second":
                        // 秒转换成分钟
                        sumQty = sumQty.add(subentrySumQty.divide(new BigDecimal(60), MathContext.DECIMAL128));
                        break;
                    default:
                        // 有其他类型的，目前不处理
                        break;
                }
            }
            // The summed minutes sit in the fact-hour position and the entry's completion quantity
            // in the fact-use position. The batch position is always empty.
            allReport.add(resource + splitSign
                    + srcbillnumber + splitSign
                    + srcbillrow + splitSign
                    + String.valueOf(sumQty) + splitSign
                    + factuse + splitSign
                    + "");
        }

        String tip1 = ResManager.loadKDString("车间-工序汇报数据与资源耗用量归集数据不一致。",
                "ResourceUse_0", "macc-sca-business", new Object[0]);
        String tip2 = ResManager.loadKDString("来源单据编号：%s，行号：%s", "ResourceUse_1", "macc-sca-business", new Object[0]);
        ExceptionObj exceObj = null;
        // Only usage keys are walked, so a report entry with no usage entry is never reported.
        for (String allRes : allResource) {
            if (!allReport.contains(allRes)) {
                exceObj = new ExceptionObj(0L, "pom_processreportbill");
                exceObj.setDescription(tip1);
                // Positions 1 and 2 are the source bill number and row. String.split drops
                // trailing empty parts, so a key that ends in empty parts splits into fewer than
                // six, and no exception is added for it.
                String[] infos = allRes.split(splitSign);
                if (infos != null && infos.length == 6) {
                    exceObj.setExtralInfo(String.format(tip2, infos[1], infos[2]));
                    list.add(exceObj);
                }
            }
        }
        return list;
    }

    /**
     * Groups the flattened report rows by bill id and entry sequence, so each list holds all
     * sub-entries of one entry row. HashMap gives no order between groups; the caller only adds
     * their keys to a set.
     */
    private Map<String, List<DynamicObject>> rebuildReportBill(DynamicObjectCollection reportBills) {
        Map<String, List<DynamicObject>> reportBillMap = new HashMap<>();
        for (DynamicObject reportBill : reportBills) {
            String entryKey = reportBill.getString("id") + "@" + reportBill.getString("seq");
            reportBillMap.computeIfAbsent(entryKey, s -> new ArrayList<>()).add(reportBill);
        }
        return reportBillMap;
    }
}
