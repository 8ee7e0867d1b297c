/*
 * Drives the custom cost-driver bill editor with scripted UI steps, then checks the tips,
 * confirms, field states and saved records in the transcript. Every test goes through the static
 * run helper. That helper puts START before the test's lines and hands the joined script to
 * OpTestData.run. The list-plugin tests reuse the same helper.
 */
package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.opplugin.OpTestData;

class DiyCostDriverEditPluginTest {
    /** Org 100 as an accounting org, cost account 600 started for the application, effect by org on. */
    private static final String[] START = {"load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org one\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":600,\"isenabled\":true,\"isinit\":true}]}]",
        "load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]"};

    @Test
    void newBillFromTheListSumsItsRowsAndTakesEffectAfterTheConfirm() {
        // The first f7 on benefcostcenter comes before any cost driver is set, so the lookup is
        // cancelled with a tip. The effect button's period question is then answered yes before
        // the records are read.
        String out = run("org 100", "list sca_diycostdriver", "item tblnew new",
                "f7 benefcostcenter 0", "set costdriver CD1", "addrow entryentity 2",
                "setrow entryentity 0 benefcostcenter CC1", "setrow entryentity 0 entryqty 2",
                "setrow entryentity 1 benefcostcenter CC2", "setrow entryentity 1 entryqty 3.5", "op save",
                "item bar_effect effect", "answer yes",
                "records sca_diycostdriver org.number,costaccount.number,qty,costbaseunit.number,effectstatus,effectperiod.number,effectdate");
        assertTrue(out.contains("[tip] 请先选择成本动因\n[lookup cancelled] benefcostcenter"), out);
        // The confirm names 2024-02 as the effect period, and that period then shows up as the
        // bill's effect period and effect date.
        assertTrue(out.contains("[confirm ok/cancel] 当前生效期间为2024-02，请确认是否生效"), out);
        // The header qty is the sum of the row quantities: 2 + 3.5 = 5.5. Status E is the state
        // reached after the confirmed effect.
        assertTrue(out.contains("org.number=ORG1, costaccount.number=CA1, qty=5.5, costbaseunit.number=H, effectstatus=E, "
                + "effectperiod.number=2024-02, effectdate=2024-02-01"), out);
    }

    @Test
    void costObjectRowsKeepTheirOwnCostObjectAndMaterial() {
        // Driver CD2 allocates by cost object. Row 0 picks cost object 500 and row 1 picks 501
        // (CO2, material M2), under center CC1 and account 600.
        String out = run("load cad_costdriver [{\"id\":301,\"number\":\"CD2\",\"allocclass\":\"COSTOBJECT\",\"appnum\":\"sca\",\"unit\":50}]",
                "load bd_material [{\"id\":401,\"number\":\"M2\",\"name\":\"Mat two\"}]",
                "load cad_costobject [{\"id\":501,\"billno\":\"CO2\",\"org\":100,\"costcenter\":200,\"material\":401}]",
                "org 100", "app sca", "open sca_diycostdriver", "set costaccount 600", "set costcenter CC1", "set costdriver CD2",
                "addrow entryentity 2", "setrow entryentity 0 costobject 500", "setrow entryentity 0 entryqty 2",
                "setrow entryentity 1 costobject 501", "setrow entryentity 1 entryqty 3", "op save",
                "records sca_diycostdriver qty,entryentity.costobject.billno,entryentity.material.number");
        // Each row keeps its own cost object and material, and both rows show the header total 2 +
        // 3 = 5.
        assertTrue(out.contains("qty=5, entryentity.costobject.billno=CO1, entryentity.material.number=M1"), out);
        assertTrue(out.contains("qty=5, entryentity.costobject.billno=CO2, entryentity.material.number=M2"), out);
    }

    @Test
    void answeringNoToTheGroupStandardSwitchPutsTheOldStandardBack() {
        // Changing the material group standard while a row exists raises a question. Answering no
        // must put GS1 back.
        String out = run("load bd_materialgroupstandard [{\"id\":71,\"number\":\"GS1\",\"name\":\"Std one\"},{\"id\":72,\"number\":\"GS2\",\"name\":\"Std two\"}]",
                "load cad_costdriver [{\"id\":302,\"number\":\"CD3\",\"allocclass\":\"MATERIALGROUP\",\"appnum\":\"sca\",\"unit\":50}]",
                "org 100", "app sca", "open sca_diycostdriver", "set costdriver CD3", "set materialgroupstd GS1", "addrow entryentity 1",
                "set materialgroupstd GS2", "answer no");
        // Only output after the last "> answer no" is checked, so the earlier setting of GS1
        // cannot satisfy the assertion.
        String afterNo = out.substring(out.lastIndexOf("> answer no"));
        // Besides restoring GS1, the no answer must leave manuorg untouched.
        assertTrue(afterNo.contains("materialgroupstd = GS1") && !afterNo.contains("manuorg ="), out);
    }

    @Test
    void manufacturingOrgCanBeFilledAfterSwitchingToAMultiFactoryOrg() {
        // The OpTestData.FACTORY lines go in first, so their data exists before the form opens.
        // The org is then switched to 101 and back to 100.
        String out = run(RunnerScripts.join(OpTestData.FACTORY,
                "load bos_org [{\"id\":101,\"number\":\"ORG2\",\"name\":\"Org two\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cad_costdriver [{\"id\":301,\"number\":\"CD2\",\"allocclass\":\"COSTOBJECT\",\"appnum\":\"sca\",\"unit\":50}]",
                "org 100", "app sca", "open sca_diycostdriver", "set costdriver CD2", "set org 101", "set org 100"));
        // Only the output after the final switch back to org 100 counts, and it must enable
        // manuorg.
        assertTrue(out.substring(out.lastIndexOf("> set org 100")).contains("[enable=true] manuorg"), out);
    }

    static String run(String... lines) {
        // START goes ahead of the caller's lines, and OpTestData.run executes the joined script.
        return OpTestData.run(RunnerScripts.join(START, lines));
    }
}
