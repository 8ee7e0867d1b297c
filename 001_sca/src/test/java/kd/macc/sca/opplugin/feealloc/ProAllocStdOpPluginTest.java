/*
 * Checks the submit, audit and unaudit rules of the production allocation standard
 * (sca_proallocstd) with scripted runs. Bills are built as JSON text by bill(), which
 * ProAllocStdSaveOpTest reuses along with SUB_ELEMENTS. The effective-date tests turn on
 * enableeffect for org 100 in cad_sysparam. Under it, audit stamps effective dates, and unaudit
 * leaves an expired copy that points back through sourceid. A later audit drops that copy when the
 * bill's rows match it, and keeps it when a driver changed or a row was added.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class ProAllocStdOpPluginTest {
    /**
     * Sub-element 71 has type 001 and sub-element 73 has type 002. In both test classes, the bills
     * that carry 73 are the ones refused for a sub-element that is not material.
     */
    static final String SUB_ELEMENTS = "load cad_subelement [{\"id\":71,\"number\":\"S1\",\"name\":\"Raw material\",\"type\":\"001\"},"
            + "{\"id\":73,\"number\":\"S2\",\"name\":\"Labour\",\"type\":\"002\"}]";

    @Test
    void componentListRuleNeedsAnOrderCostCenterAndMaterialSubElements() {
        // Rule R1 (biztype A) covers center 200 and rule R2 (biztype RO) covers center 201. All
        // three bills set cost-driver detail 3 on their product rows and are submitted in one
        // command.
        String out = OpTestData.run(SUB_ELEMENTS,
                "load cad_costobjectrule [{\"id\":80,\"number\":\"R1\",\"name\":\"Rule one\",\"accountorg\":100,\"costcenter\":200,\"biztype\":\"A\"},"
                        + "{\"id\":81,\"number\":\"R2\",\"name\":\"Rule two\",\"accountorg\":100,\"costcenter\":201,\"biztype\":\"RO\"}]",
                "load sca_proallocstd [" + bill(1500, 200, "{\"subelement\":71,\"costdriverdetail\":\"3\"}") + ","
                        + bill(1501, 201, "{\"subelement\":71,\"costdriverdetail\":\"3\"},{\"subelement\":73,\"costdriverdetail\":\"3\"}") + ","
                        + bill(1502, 201, "{\"subelement\":71,\"costdriverdetail\":\"3\"}") + "]",
                "operate sca_proallocstd submit 1500,1501,1502", "records sca_proallocstd billstatus");
        // Bill 1500 fails on its center's calculation method and bill 1501 fails on sub-element
        // 73. Bill 1502, with only sub-element 71 on center 201, is the one that reaches status B.
        assertTrue(out.contains("成本中心【Center one】成本计算方法不为【工单成本】但配置了【按组件清单计算】 (record 1500)"), out);
        assertTrue(out.contains("成本中心【Center two】类型不为物料，但配置了【按组件清单计算】 (record 1501)"), out);
        assertTrue(out.contains("id=1500, billstatus=A\n  id=1501, billstatus=A\n  id=1502, billstatus=B"), out);
    }

    @Test
    void underEffectiveDateControlUnauditKeepsAnExpiredCopyThatAnUnchangedReauditDrops() {
        // Bill 1500 comes from bill(). PA1502 has effect date 2024-03-01 and driver 2. Record 1503
        // is its audited expired copy (effect status 0, sourceid 1502, expiring 2024-03-01), with
        // driver 1.
        String out = OpTestData.run("load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_proallocstd [" + bill(1500, 200, "") + ","
                        + "{\"id\":1502,\"billno\":\"PA1502\",\"org\":100,\"costaccount\":601,\"appnum\":\"sca\",\"effectdate\":\"2024-03-01\","
                        + "\"allocentry\":[{\"costcenter\":200,\"costdriver\":\"2\"}]},"
                        + "{\"id\":1503,\"billno\":\"PA1502-01000000\",\"org\":100,\"costaccount\":601,\"appnum\":\"sca\",\"billstatus\":\"C\","
                        + "\"effectstatus\":\"0\",\"sourceid\":1502,\"effectdate\":\"1900-01-01\",\"expdate\":\"2024-03-01\","
                        + "\"allocentry\":[{\"costcenter\":200,\"costdriver\":\"1\"}]}]",
                "operate sca_proallocstd audit 1500", "records sca_proallocstd billno,effectstatus,effectdate,expdate",
                "operate sca_proallocstd unaudit 1500", "records sca_proallocstd billno,billstatus,effectstatus,sourceid",
                "operate sca_proallocstd unaudit 1503",
                "operate sca_proallocstd audit 1500,1502", "records sca_proallocstd billno,billstatus,effectstatus,effectdate");
        // The first audit gives PA1500, which set no effect date, the range 1900-01-01 to
        // 2999-12-31.
        assertTrue(out.contains("id=1500, billno=PA1500, effectstatus=1, effectdate=1900-01-01, expdate=2999-12-31"), out);
        // the unaudit keeps the audited version as an expired copy
        assertTrue(out.matches("(?s).*billno=PA1500-\\d{8}, billstatus=C, effectstatus=0, sourceid=1500.*"), out);
        // The expired copy 1503 cannot itself be unaudited.
        assertTrue(out.contains("反审核失败，数据已经失效，无法进行反审核。 (record 1503)"), out);
        // unchanged, PA1500 drops its copy and is effective from its first date again; PA1502 changed its driver and keeps its copy
        assertTrue(out.contains("[records] sca_proallocstd: 3\n  id=1500, billno=PA1500, billstatus=C, effectstatus=1, effectdate=1900-01-01\n"
                + "  id=1502, billno=PA1502, billstatus=C, effectstatus=1, effectdate=2024-03-01\n"
                + "  id=1503, billno=PA1502-01000000, billstatus=C, effectstatus=0, effectdate=1900-01-01"), out);
    }

    @Test
    void aReauditWithAnAddedCopyOfARowKeepsTheExpiredCopy() {
        // PA1502 now holds two identical rows with driver 1, while its copy 1503 holds one such
        // row, so they differ only by the added row.
        String out = OpTestData.run("load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_proallocstd [{\"id\":1502,\"billno\":\"PA1502\",\"org\":100,\"costaccount\":601,\"appnum\":\"sca\",\"effectdate\":\"2024-03-01\","
                        + "\"allocentry\":[{\"costcenter\":200,\"costdriver\":\"1\"},{\"costcenter\":200,\"costdriver\":\"1\"}]},"
                        + "{\"id\":1503,\"billno\":\"PA1502-01000000\",\"org\":100,\"costaccount\":601,\"appnum\":\"sca\",\"billstatus\":\"C\","
                        + "\"effectstatus\":\"0\",\"sourceid\":1502,\"effectdate\":\"1900-01-01\",\"expdate\":\"2024-03-01\","
                        + "\"allocentry\":[{\"costcenter\":200,\"costdriver\":\"1\"}]}]",
                "operate sca_proallocstd audit 1502", "records sca_proallocstd billno,effectdate");
        // Two records remain after the audit, so copy 1503 is not removed and PA1502 keeps its own
        // date 2024-03-01.
        assertTrue(out.contains("[records] sca_proallocstd: 2\n  id=1502, billno=PA1502, effectdate=2024-03-01\n"
                + "  id=1503, billno=PA1502-01000000, effectdate=1900-01-01"), out);
    }

    /**
     * Returns one bill as JSON text: bill number PA followed by the id, org 100, cost account 600,
     * and one allocation row for the given center with driver 2. The text in subRows is pasted
     * inside the productsubentry brackets, so an empty string gives an empty list. For example,
     * bill(1500, 200, "") yields billno PA1500 on center 200 with no product sub-rows.
     */
    static String bill(long id, long costCenter, String subRows) {
        return "{\"id\":" + id + ",\"billno\":\"PA" + id + "\",\"org\":100,\"costaccount\":600,\"appnum\":\"sca\",\"allocentry\":[{\"costcenter\":"
                + costCenter + ",\"costdriver\":\"2\",\"productsubentry\":[" + subRows + "]}]}";
    }
}
