/*
 * Accepts every imported row as it is: beforeImportData returns true without reading or changing
 * the data, the options or the logs.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * @Description 自定义动因导入插件
 */
public class DiyCostDriverImportOp implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

}
