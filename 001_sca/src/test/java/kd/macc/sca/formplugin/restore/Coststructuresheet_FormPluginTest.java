/*
 * Tests the cost structure sheet form and its list with data from ReductData.with. It covers the
 * totals and per-row values filled from each sub-element, the cost-account lookup in the list's
 * filter, and aux-property input that is required per material.
 */
package kd.macc.sca.formplugin.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.costreduction.ReductData;

class Coststructuresheet_FormPluginTest {

    @Test
    void sheetTotalsItsRowsAndFillsEachRowFromItsSubElement() {
        // After the save, the cost account is cleared so that the period lookup hits its check;
        // the script then moves to the filtered list.
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_coststructuresheet", "set billno CS-1", "set product 801",
                "addrow entryentity 2", "setrow entryentity 0 subelement 911", "setrow entryentity 0 material 803",
                "setrow entryentity 0 sunamt 600", "setrow entryentity 1 subelement 912", "setrow entryentity 1 sunamt 400.5", "op save",
                "set costaccount null", "f7 period", "list sca_coststructuresheet", "filter org.name 100", "f7 costaccount.name"));
        assertTrue(out.contains("costaccount = CA1 Account 1 {id=200}"), out);
        // Sub-element 911 brings element MAT and a material-type row, while 912 gives an
        // expense-item row.
        assertTrue(out.contains("entryentity[0].element = MAT Material {id=901}"), out);
        assertTrue(out.contains("entryentity[0].subjectormateriel = bd_material"), out);
        assertTrue(out.contains("entryentity[1].subjectormateriel = er_expenseitemedit"), out);
        // The sheet total is 600 + 400.5 = 1000.5.
        assertTrue(out.contains("amount = 1000.5"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        // This tip comes from f7 period once the cost account is null.
        assertTrue(out.contains("[tip] 请先选择成本账簿。"), out);
        // the list's filter panel offers the cost accounts of the org chosen in it
        assertTrue(out.contains("[list] sca_coststructuresheet: 2 row(s)") && out.contains("billno=CS-1"), out);
        assertTrue(out.contains("[lookup] cal_bd_costaccount for costaccount.name filters [calorg = 100]"), out);
    }

    @Test
    void onlyARowWhoseMaterialUsesAuxPropertiesMustFillThem() {
        // hidemateriel is set twice, with controls printed after each: material 861 uses aux
        // properties and 862 does not.
        String out = Runner.runFresh(ReductData.with(
                "load bd_material [{\"id\":861,\"number\":\"AUX\",\"name\":\"Dyed\",\"isuseauxpty\":true},{\"id\":862,\"number\":\"PLAIN\",\"name\":\"Plain\"}]",
                "app sca", "open sca_coststructuresheet", "addrow entryentity 2", "set hidemateriel 861", "controls",
                "set hidemateriel 862", "controls"));
        // The first controls output marks the row's aux property as required for material 861.
        assertTrue(out.contains("sonauxprop (FlexEdit) {\"mustInput\":true}"), out);
        // the next material needs none, so the row's aux property is no longer required
        assertTrue(out.substring(out.lastIndexOf("> controls")).contains("sonauxprop (FlexEdit) {\"mustInput\":false}"), out);
    }
}
