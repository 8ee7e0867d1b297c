// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.WriteLogUtils (operation log entries).
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WriteLogUtils {
    private static final Log LOG = LogFactory.getLog(WriteLogUtils.class);

    public static void writeLog(ILogService logService, RequestContext rc, String opName, String opDescription, String entityNumber, String appId) {
        write(rc, opName, opDescription, entityNumber, appId);
    }

    /** The app is the one the model's entity is shown under; the model carries it in its appnum field when it has one. */
    public static void writeLog(ILogService logService, RequestContext rc, String opName, String opDescription, String entityNumber, IDataModel model) {
        String appId = null;
        if (model != null && model.getDataEntity() != null && model.getDataEntity().containsProperty("appnum")) {
            appId = model.getDataEntity().getString("appnum");
        }
        write(rc, opName, opDescription, entityNumber, appId);
    }

    public static void addLog(ILogService logService, RequestContext rc, String opName, String opDescription, String entityNumber) {
        write(rc, opName, opDescription, entityNumber, null);
    }

    /**
     * Each overload ends here, and this stub ignores logService, so the entry goes only to the
     * application log through LOG and is never passed to the log service the callers supply.
     */
    private static void write(RequestContext rc, String opName, String opDescription, String entityNumber, String appId) {
        String user = rc == null ? null : rc.getUserId();
        String org = rc == null ? null : String.valueOf(rc.getOrgId());
        LOG.info(String.format("operation log: app=%s entity=%s user=%s org=%s op=%s: %s", appId, entityNumber, user, org, opName, opDescription));
    }
}
