/*
 * Sets the source field of every imported row to EXCEL, overwriting any given value, and always
 * returns true, so no row is rejected here.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * Description: 资源消耗——导入时操作插件
 *
 */
public class ResourceUseImportOp implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        data.put("source", "EXCEL");
        return true;
    }
}
