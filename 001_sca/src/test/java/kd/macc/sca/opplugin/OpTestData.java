package kd.macc.sca.opplugin;

import kd.macc.sca.RunnerScripts;

/** A small org with two cost centers, a cost driver, a cost account (current period 2024-02), a material and a cost object. */
public final class OpTestData {
    private static final String[] BASE = {
        "load bos_user [{\"id\":1,\"number\":\"U1\",\"name\":\"Tester\"}]",
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org one\",\"enable\":true,\"status\":\"C\"}]",
        "load bos_costcenter [{\"id\":200,\"number\":\"CC1\",\"name\":\"Center one\",\"accountorg\":100,\"orgduty\":4,\"enable\":true,\"status\":\"C\"},"
            + "{\"id\":201,\"number\":\"CC2\",\"name\":\"Center two\",\"accountorg\":100,\"orgduty\":4,\"enable\":true,\"status\":\"C\"}]",
        "load bd_measureunits [{\"id\":50,\"number\":\"H\",\"name\":\"Hour\",\"precision\":2,\"enable\":true,\"status\":\"C\"}]",
        "load cad_costdriver [{\"id\":300,\"number\":\"CD1\",\"name\":\"Driver one\",\"status\":\"C\",\"enable\":true,\"allocclass\":\"COSTCENTER\",\"appnum\":\"sca\",\"unit\":50}]",
        "load cal_bd_costaccount [{\"id\":600,\"number\":\"CA1\",\"name\":\"Account one\",\"calorg\":100,\"enable\":true,\"status\":\"C\"}]",
        "load bd_period [{\"id\":901,\"number\":\"2024-01\",\"name\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
            + "{\"id\":902,\"number\":\"2024-02\",\"name\":\"2024-02\",\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":600,\"startperiod\":901,\"currentperiod\":902,\"isenabled\":true}]}]",
        "load bd_material [{\"id\":400,\"number\":\"M1\",\"name\":\"Mat one\",\"status\":\"C\",\"enable\":true}]",
        "load cad_costobject [{\"id\":500,\"billno\":\"CO1\",\"name\":\"Obj one\",\"org\":100,\"costcenter\":200,\"material\":400,\"status\":\"C\",\"enable\":true}]" };

    /**
     * Org 100 kept per factory: factory MF1 (id 110) under it, its started cost account CA2 (601) divided by factory, and
     * a cost object of center CC2 made in MF1 (so CC2 is mapped to a factory and CC1 is not).
     */
    public static final String[] FACTORY = {
        "load bos_org [{\"id\":110,\"number\":\"MF1\",\"name\":\"Factory one\",\"dutyentry\":[{\"duty\":\"04\"}]}]",
        "load bos_org_structure [{\"view\":\"04\",\"org\":110,\"parent\":100}]",
        "load cal_bd_costaccount [{\"id\":601,\"number\":\"CA2\",\"name\":\"Factory account\",\"calorg\":100,\"dividebasis\":\"manuorg\",\"enable\":true}]",
        "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":601,\"isenabled\":true,\"isinit\":true}]}]",
        "load cad_costobject [{\"id\":501,\"billno\":\"CO2\",\"org\":100,\"manuorg\":110,\"costcenter\":201,\"material\":400}]" };

    private OpTestData() {
    }

    /** Runs the lines on a fresh database holding the base data. */
    public static String run(String... lines) {
        return RunnerScripts.runFresh(BASE, lines);
    }
}
