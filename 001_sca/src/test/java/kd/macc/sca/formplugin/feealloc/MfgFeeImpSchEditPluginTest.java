/*
 * Tests the overhead import scheme bill (sca_mfgfeeimpsch). The first test sets up cost account
 * 300, which belongs to accounting system 40 and ledger book GB1. It also sets up account 5101,
 * whose check item is a customer assist type, plus two customers. It then saves a new scheme three
 * times, and each save gets one step further. The second test checks that the production org
 * lookup requires the accounting org.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class MfgFeeImpSchEditPluginTest {
    @Test
    void newSchemeTakesTheLedgerBookOfTheCostAccountAndSavesWithItsSourceAccounts() {
        // The first save has no source account. The second has account 700 and customers 900 and
        // 901 picked through showassgrp, but no cost center on the row. The third adds CC1 and
        // FE1.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bd_accountingsys [{\"id\":40,\"number\":\"AS1\",\"name\":\"Sys\"}]",
                "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
                "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100,\"calsystem\":40,\"enable\":true}]",
                "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
                "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true,\"isinit\":true}]}]",
                "load bd_booktype [{\"id\":60,\"number\":\"BT1\",\"name\":\"Main\",\"accounttype\":\"1\"}]",
                "load gl_accountbook [{\"id\":70,\"number\":\"GB1\",\"name\":\"Book 1\",\"org\":100,\"accountingsys\":40,\"bookstype\":60,\"costaccount\":[300]}]",
                "load bos_entityobject [{\"id\":\"bd_customer\",\"number\":\"bd_customer\",\"name\":\"Customer\"}]",
                "load bd_customer [{\"id\":900,\"number\":\"CU1\",\"name\":\"Customer 1\"},{\"id\":901,\"number\":\"CU2\",\"name\":\"Customer 2\"}]",
                "load bd_asstacttype [{\"id\":41,\"number\":\"0001\",\"name\":\"Customer\",\"flexfield\":\"f000001\",\"valuetype\":\"1\",\"valuesource\":\"bd_customer\"}]",
                "load bd_accountview [{\"id\":700,\"number\":\"5101\",\"name\":\"Overhead\",\"status\":\"C\",\"enable\":true,\"isleaf\":true,"
                        + "\"checkitementry\":[{\"asstactitem\":41}]}]",
                "load er_expenseitemedit [{\"id\":80,\"number\":\"FE1\",\"name\":\"Power\"}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4,\"status\":\"C\",\"enable\":true}]",
                "app sca", "org 100", "list sca_mfgfeeimpsch", "item tblnew new",
                "op save",
                "set accountviews 700", "click showassgrp", "setrow entryentity 0 value 900,901", "click okbtn", "op save",
                "setrow entryentity 0 costcenter CC1", "setrow entryentity 0 expenseitem FE1", "op save",
                "records sca_mfgfeeimpsch org.number,costaccount.number,accountbook.number,srcbizsys.number,accountviews.fbasedataid.number,assgrp");
        // The first save is refused because the source account is empty.
        assertTrue(out.contains("[tip] 保存失败，来源科目不能为空。"), out);
        // The second save is refused because a fixed-value cost center must be entered.
        assertTrue(out.contains("保存失败。成本中心取值为固定值时，成本中心为必录项。"), out);
        // the account's customer dimension: the picked customers come back as text and as ids
        assertTrue(out.contains("entryentity[0].fieldname = 0001 Customer {id=41}") && out.contains("showassgrp = Customer:Customer 1,Customer 2"), out);
        // The stored scheme holds GB1, whose costaccount list includes 300, and srcbizsys gl. Its
        // assgrp is keyed by the assist type's flexfield f000001, with the two customer ids as
        // strings.
        assertTrue(out.contains("org.number=ORG1, costaccount.number=CA1, accountbook.number=GB1, srcbizsys.number=gl, accountviews.fbasedataid.number=5101, "
                + "assgrp={\"f000001\":[\"900\",\"901\"]}"), out);
    }

    @Test
    void theProductionOrgLookupAsksForTheAccountingOrgFirst() {
        // The org is cleared with "set org null" before f7 manuorg.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "app sca", "open sca_mfgfeeimpsch", "set org null", "f7 manuorg");
        assertTrue(out.contains("[tip] 请先选择核算组织。\n[lookup cancelled] manuorg"), out);
    }
}
