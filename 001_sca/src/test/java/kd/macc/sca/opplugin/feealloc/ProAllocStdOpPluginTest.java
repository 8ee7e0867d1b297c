package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class ProAllocStdOpPluginTest {
    static final String SUB_ELEMENTS = "load cad_subelement [{\"id\":71,\"number\":\"S1\",\"name\":\"Raw material\",\"type\":\"001\"},"
            + "{\"id\":73,\"number\":\"S2\",\"name\":\"Labour\",\"type\":\"002\"}]";

    @Test
    void componentListRuleNeedsAnOrderCostCenterAndMaterialSubElements() {
        String out = OpTestData.run(SUB_ELEMENTS,
                "load cad_costobjectrule [{\"id\":80,\"number\":\"R1\",\"name\":\"Rule one\",\"accountorg\":100,\"costcenter\":200,\"biztype\":\"A\"},"
                        + "{\"id\":81,\"number\":\"R2\",\"name\":\"Rule two\",\"accountorg\":100,\"costcenter\":201,\"biztype\":\"RO\"}]",
                "load sca_proallocstd [" + bill(1500, 200, "{\"subelement\":71,\"costdriverdetail\":\"3\"}") + ","
                        + bill(1501, 201, "{\"subelement\":71,\"costdriverdetail\":\"3\"},{\"subelement\":73,\"costdriverdetail\":\"3\"}") + ","
                        + bill(1502, 201, "{\"subelement\":71,\"costdriverdetail\":\"3\"}") + "]",
                "operate sca_proallocstd submit 1500,1501,1502", "records sca_proallocstd billstatus");
        assertTrue(out.contains("成本中心【Center one】成本计算方法不为【工单成本】但配置了【按组件清单计算】 (record 1500)"), out);
        assertTrue(out.contains("成本中心【Center two】类型不为物料，但配置了【按组件清单计算】 (record 1501)"), out);
        assertTrue(out.contains("id=1500, billstatus=A\n  id=1501, billstatus=A\n  id=1502, billstatus=B"), out);
    }

    static String bill(long id, long costCenter, String subRows) {
        return "{\"id\":" + id + ",\"billno\":\"PA" + id + "\",\"org\":100,\"costaccount\":600,\"appnum\":\"sca\",\"allocentry\":[{\"costcenter\":"
                + costCenter + ",\"costdriver\":\"2\",\"productsubentry\":[" + subRows + "]}]}";
    }
}
