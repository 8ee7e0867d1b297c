/*
 * Before each imported row is stored, sets its source field to the template-import value and
 * always lets the import continue.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * 领料归集单 --导入插件
 */
public class MatUseCollectImportOp implements IImportPlugin {

    @Override
    public boolean beforeImportData(final Map<String, Object> data, final Map<String, Object> option, final List<ImportLogger.ImportLog> importlogs) {
        //导入时设置来源为模板导入
        data.put("source", "TPLIMPORT");
        return true;
    }
}
