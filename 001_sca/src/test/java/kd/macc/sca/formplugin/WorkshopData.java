package kd.macc.sca.formplugin;

import kd.macc.sca.RunnerScripts;

/**
 * Workshop data: accounting org 100 (ORG1) with cost account 300 in period 2024-01, started for app sca, and its
 * production cost center 500 (CC1, Workshop 1).
 */
public final class WorkshopData {
    private static final String[] BASE = {
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
        "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"calorg\":100}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true}]}]",
        "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]" };

    private WorkshopData() {
    }

    /** Runs the lines on a fresh database holding the workshop data. */
    public static String run(String... lines) {
        return RunnerScripts.runFresh(BASE, lines);
    }
}
