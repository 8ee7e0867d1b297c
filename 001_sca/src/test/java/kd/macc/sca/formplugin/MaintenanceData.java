/*
 * Holds one fixed list of load lines that maintenance-form tests start from, and puts it in front
 * of the caller's lines on a fresh database. The rows refer to each other by id. The cost account
 * points at org 100 and policy 1. The control and start entries tie account 10 to period 202401.
 * The cost object joins center 200 and material 300. Changing an id therefore means changing every
 * row that names it, and every test that does too.
 */
package kd.macc.sca.formplugin;

import kd.macc.sca.RunnerScripts;

/**
 * Maintenance-form data: accounting org 100 (cost account 10, period 2024-01, enabled for app sca, not yet
 * initialised), production cost center 200, material 300 with cost object 400, sub-elements 501 and 502.
 */
public final class MaintenanceData {
    /**
     * Cost type row 20 binds account 10 to a cost type from 2000-01-01 to 2100-01-01, so the
     * 2024-01 period falls inside that span. The start entry keeps isinit false, so the account
     * counts as enabled but not yet initialised.
     */
    private static final String[] BASE = {
        "load bos_org [{\"id\":100,\"number\":\"O1\",\"name\":\"Org1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"RMB\",\"amtprecision\":2,\"priceprecision\":4}]",
        "load cal_bd_calpolicy [{\"id\":1,\"number\":\"P1\",\"name\":\"Policy\",\"currency\":1}]",
        "load cal_bd_costaccount [{\"id\":10,\"number\":\"CA1\",\"name\":\"Book1\",\"calorg\":100,\"calpolicy\":1,\"enablestandardcost\":true}]",
        "load bd_period [{\"id\":202401,\"number\":\"202401\",\"name\":\"2024-01\",\"periodyear\":2024,\"periodnumber\":1,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":10,\"calpolicy\":1,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":false,\"startperiod\":202401,\"currentperiod\":202401}]}]",
        "load cal_bd_costtypeorg [{\"id\":20,\"costaccount\":10,\"costtype\":957770985921275904,\"bizstatus\":\"1\",\"effectdate\":\"2000-01-01\",\"invaliddate\":\"2100-01-01\"}]",
        "load bos_costcenter [{\"id\":200,\"number\":\"CC1\",\"name\":\"Shop\",\"accountorg\":100,\"orgduty\":4}]",
        "load bd_material [{\"id\":300,\"number\":\"M1\",\"name\":\"Bolt\"}]",
        "load cad_costobject [{\"id\":400,\"number\":\"CO1\",\"billno\":\"CO1\",\"name\":\"Bolt obj\",\"org\":100,\"costcenter\":200,\"material\":300,\"bizstatus\":\"A\",\"billstatus\":\"C\"}]",
        "load cad_subelement [{\"id\":501,\"number\":\"S1\",\"name\":\"Mat\",\"type\":\"001\"},{\"id\":502,\"number\":\"S2\",\"name\":\"Lab\",\"type\":\"002\"}]" };

    private MaintenanceData() {
    }

    /** Runs the lines on a fresh database holding the base data. */
    public static String run(String... lines) {
        // BASE runs before the caller's lines, so a test can name these ids or load further rows
        // on top of them.
        return RunnerScripts.runFresh(BASE, lines);
    }
}
