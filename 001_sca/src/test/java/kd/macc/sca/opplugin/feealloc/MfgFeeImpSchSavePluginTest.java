package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class MfgFeeImpSchSavePluginTest {
    /**
     * Org 100 (cost account 600 with ledger book B1), account 5101 whose check item is the dimension CC (flex field
     * f0001, values from bos_costcenter), cost center CC2 (id 201), expense item E1; then an Excel import of scheme S1
     * (assgrp "CC:CC2") and of scheme S2 whose fixed expense item is missing.
     */
    static final String[] IMPORTED = {
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org one\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load cal_bd_costaccount [{\"id\":600,\"number\":\"CA1\",\"name\":\"Account one\",\"calorg\":100,\"enable\":true}]",
        "load bos_costcenter [{\"id\":201,\"number\":\"CC2\",\"name\":\"Center two\",\"accountorg\":100,\"orgduty\":4}]",
        "load bos_entityobject [{\"id\":\"bos_costcenter\",\"number\":\"bos_costcenter\",\"name\":\"Cost center\"}]",
        "load bd_asstacttype [{\"id\":70,\"number\":\"CC\",\"name\":\"Cost center\",\"flexfield\":\"f0001\",\"valuetype\":\"1\",\"valuesource\":\"bos_costcenter\"}]",
        "load bd_accountview [{\"id\":80,\"number\":\"5101\",\"name\":\"Mfg fee\",\"masterid\":80,\"isleaf\":true,\"checkitementry\":[{\"asstactitem\":70}]}]",
        "load gl_accountbook [{\"id\":90,\"number\":\"B1\",\"name\":\"Book\",\"org\":100,\"costaccount\":[600],\"enable\":true}]",
        "load er_expenseitemedit [{\"id\":95,\"number\":\"E1\",\"name\":\"Power\"}]",
        "import sca_mfgfeeimpsch [{\"billno\":\"S1\",\"org\":{\"number\":\"ORG1\"},\"costaccount\":{\"number\":\"CA1\"},\"accountviews\":[{\"number\":\"5101\"}],"
                + "\"assgrp\":\"CC:CC2\",\"entryentity\":[{\"expenseitemtype\":\"FIXED\",\"expenseitem\":{\"number\":\"E1\"},\"costcentertype\":\"MATCH\"}]},"
                + "{\"billno\":\"S2\",\"org\":{\"number\":\"ORG1\"},\"costaccount\":{\"number\":\"CA1\"},\"entryentity\":[{\"expenseitemtype\":\"FIXED\"}]}]" };

    static String run(String... lines) {
        return RunnerScripts.runFresh(IMPORTED, lines);
    }

    @Test
    void excelImportTurnsDimensionTextIntoIdsAndSetsTheAccountBook() {
        String out = run("records sca_mfgfeeimpsch billno,addtype,assgrp,accountbook.number");
        assertTrue(out.contains("billno=S1, addtype=execl, assgrp={\"f0001\":[\"201\"]}, accountbook.number=B1"), out);
        assertTrue(out.contains("[import] not saved: 保存失败。费用项目取值为固定值时，费用项目为必录项。"), out);
    }

    @Test
    void everyRowIsCheckedAndASchemeWithoutRowsSaves() {
        String out = run("import sca_mfgfeeimpsch [{\"billno\":\"S3\",\"org\":{\"number\":\"ORG1\"},\"costaccount\":{\"number\":\"CA1\"},"
                + "\"entryentity\":[{\"expenseitemtype\":\"FIXED\",\"expenseitem\":{\"number\":\"E1\"}},{\"costcentertype\":\"FIXED\"}]},"
                + "{\"billno\":\"S4\",\"org\":{\"number\":\"ORG1\"},\"costaccount\":{\"number\":\"CA1\"}}]",
                "records sca_mfgfeeimpsch billno");
        // the second row of S3 names no fixed cost center; S4 has no rows at all
        assertTrue(out.contains("[import] not saved: 保存失败。成本中心取值为固定值时，成本中心为必录项。"), out);
        assertTrue(out.contains("billno=S4") && !out.contains("billno=S3"), out);
    }
}
