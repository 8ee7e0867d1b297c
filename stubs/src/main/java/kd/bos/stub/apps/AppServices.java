// Stand-in start-up of other applications' services: registers the replacement objects with DispatchServiceHelper once, when it is first used.
package kd.bos.stub.apps;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class AppServices {
    private AppServices() {
    }

    /** Registers every replacement under its cloud/app/service name. */
    public static void registerAll() {
        CadImportServices cad = new CadImportServices();
        DispatchServiceHelper.register("macc", "cad", "matUseService", cad);
        DispatchServiceHelper.register("macc", "cad", "mfgFeeService", cad);
        DispatchServiceHelper.register("scmc", "im", "InvService", new InvService());
        DispatchServiceHelper.register("bd", "bd", "IMasterDataStandardService", new MasterDataStandardService());
        DispatchServiceHelper.register("fi", "cal", "CalStandardCostDiffBillService", new CalStandardCostDiffBillService());
        DispatchServiceHelper.register("macc", "eca", "WorkHoursFeeService", new WorkHoursFeeService());
    }
}
