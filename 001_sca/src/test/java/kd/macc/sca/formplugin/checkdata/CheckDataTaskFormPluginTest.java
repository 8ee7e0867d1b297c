/*
 * Walks through creating a check item and a check plan in the data-check forms, running the plan,
 * and opening its results. One long script covers all of it, so that later steps act on the
 * records earlier steps saved.
 */
package kd.macc.sca.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CheckDataTaskFormPluginTest {
    @Test
    void newTaskIsNumberedByTheCodeRuleSavedWithItsItemAndOpensItsResults() {
        // The preloaded item belongs to app aca. It must not appear in the sca item list or its
        // lookup, while a new item saved here takes appnum sca.
        String out = Runner.runFresh(
                "load sca_datacheckitem [{\"id\":33,\"number\":\"OtherApp\",\"name\":\"Other\",\"plugin\":\"x\",\"appnum\":\"aca\"}]",
                "app sca", "list sca_datacheckitem", "item tblnew new", "set number MyItem", "set name My item", "op save",
                "list sca_datachecktask", "item tblnew new", "set name Nightly", "addrow entryentity", "f7 checkitem 0",
                "setrow entryentity 0 checkitem CostCenterSetMatStd", "setrow entryentity 0 entryenable true", "op save",
                "load sca_datachecktask [{\"id\":34,\"number\":\"T2\",\"name\":\"Weekly\",\"appnum\":\"sca\"}]",
                "load sca_datacheckresult [{\"checktask\":34,\"appnum\":\"sca\"}]",
                "item bar_run run", "item bar_viewresult", "page sca_datachecktask", "set status 0", "item bar_run run",
                "records sca_datacheckitem number,appnum", "records sca_datachecktask number,appnum,entryentity.checkitem.number,entryentity.level");
        // the item list shows the items of the app only; a new item takes the app
        assertTrue(out.contains("number=CostCenterSetMatStd name=") && !out.contains("number=OtherApp name=")
                && out.contains("number=MyItem, appnum=sca"), out);
        // The checkitem lookup on the plan entry is restricted to items of the current app.
        assertTrue(out.contains("[lookup] sca_datacheckitem for checkitem filters [appnum = 'sca']"), out);
        // The plan number comes from the code rule. The entry level, never set in the script, is
        // saved as A.
        assertTrue(out.contains("number=DATACHECKTASK000001, appnum=sca, entryentity.checkitem.number=CostCenterSetMatStd, entryentity.level=A"), out);
        // the results list shows the results of this plan only
        assertTrue(out.contains("[opened] bos_list of sca_datacheckresult") && out.contains("params {\"planids\":[1000"), out);
        // an enabled plan runs its check from the form, as the scheduled run does; a disabled one does not
        assertTrue(out.contains("[task] kd.macc.sca.business.checkdata.CheckDataDispatchTask started with {\"number\":\"DATACHECKTASK000001\"}"), out);
        // Plan T2 (Weekly) also has a result row, so seeing only Nightly's row proves the results
        // list is filtered by the plan's id.
        assertTrue(out.contains("[list] sca_datacheckresult: 1 row(s)\n  [0] id=") && out.contains("checktask.name=Nightly")
                && !out.contains("checktask.name=Weekly"), out);
        // Once status is set to 0, the run button shows a message and the click is cancelled, so
        // no task is started.
        assertTrue(out.contains("[message] 该检查任务已禁用，不能运行。\n[item click cancelled] bar_run"), out);
    }
}
