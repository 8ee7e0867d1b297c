/*
 * Repairs the error entries of a data-check result by passing their unrepaired detail rows to a
 * repair plugin that is loaded by class name. The id overload loads the result with only the
 * fields the loop reads, runs the object overload and then saves. The object overload on its own
 * changes only the in-memory result. The list overload runs one plugin on a list built by the
 * caller; if the plugin cannot be created it throws a business exception, while the object
 * overload logs the failure and skips that entry.
 */
package kd.macc.sca.business.checkdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.business.checkdata.item.IDataRepair;

/**
 * 数据质量检查-检查结果数据修复
 */
public class DataRepairExecutor {

	private final static Log logger = LogFactory.getLog(DataRepairExecutor.class);
	
	public void repairErrorData(Long checkResultId) {
		// The selected fields must include every property the object overload reads or sets; a
		// field left out here would not be loaded for the repair loop.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(checkResultId, "sca_datacheckresult",
				"entryentity.checkitem.plugin,entryentity.checkitem.iserroritem,entryentity.entrystatus,entryentity"
						+ ".subentryentity.objid,entryentity.subentryentity.objtype,entryentity.subentryentity.objdes"
						+ ",entryentity.subentryentity.extralinfo,entryentity.subentryentity.isrepaired");
		
		repairErrorData(checkResult);
		
		// Saving comes after the repair so that the new entry statuses and isrepaired flags are
		// stored. If a plugin throws, this line is never reached.
		SaveServiceHelper.save(new DynamicObject[] {checkResult});
	}
	
	public void repairErrorData(DynamicObject checkResult) {
		IDataRepair repair;
		for (DynamicObject resultEntry : checkResult.getDynamicObjectCollection("entryentity")) {
			// Only entries whose status is ERROR are handled. All other entries, including ones
			// already REPAIRED, are left as they are.
			if (!ResultStatus.ERROR.getValue().equals(resultEntry.getString("entrystatus"))) {
				continue;
			}
			
			// 初始化检查数据修复插件
			repair = null;
			try {
				repair = createDataRepair(resultEntry.getDynamicObject("checkitem").getString("plugin"));
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				logger.error("初始化数据修复插件出现异常" + e.getClass().getName() + ":" + e.getMessage());
				logger.error(e);
				// Skipping leaves the entry at ERROR and its rows unflagged, so a later run tries
				// the entry again.
				continue;
			}
			
			List<ExceptionObj> exObjList = new ArrayList<>();
			ExceptionObj obj;
			for (DynamicObject resultDetail : resultEntry.getDynamicObjectCollection("subentryentity")) {
				// Rows flagged by an earlier run are not sent to the plugin a second time.
				if (resultDetail.getBoolean("isrepaired")) {
					continue;
				}
				
				obj = new ExceptionObj(resultDetail.getLong("objid"), resultDetail.getString("objtype"));
				obj.setDescription(resultDetail.getString("objdes"));
				obj.setExtralInfo(resultDetail.getString("extralinfo"));
				exObjList.add(obj);
				// The flag is set before the plugin runs, so the rows count as repaired once the
				// result is saved.
				resultDetail.set("isrepaired", Boolean.TRUE);
			}
			
			// The entry is marked REPAIRED even when every row was already flagged and the plugin
			// was not called.
			if (exObjList.size() > 0) {
				// 修复异常数据
				repair.dealExceptionObj(exObjList);
			}
			
			// 更新检查结果单体状态已经修复
			resultEntry.set("entrystatus", ResultStatus.REPAIRED.getValue());
		}
	}
	
	/**
	 * 调用数据修复插件进行异常数据修复
	 */
	public void repairErrorData(String plugin, List<ExceptionObj> exObjList) {
		// 初始化检查数据修复插件
		IDataRepair repair = null;
		try {
			repair = createDataRepair(plugin);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			logger.error("初始化数据修复插件出现异常" + e.getClass().getName() + ":" + e.getMessage());
			logger.error(e);

			throw new KDBizException(String.format(ResManager.loadKDString("初始化数据修复插件【%s】出现异常，详情请联系开发人员查看后台日志分析。",
					"DataRepairExecutor_0", "macc-sca-business", new Object[0]), plugin));
		}

		// 修复异常数据
		repair.dealExceptionObj(exObjList);
	}
	
	private IDataRepair createDataRepair(String plugin) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The plugin value must be a fully qualified class name with an accessible no-argument
		// constructor. A class that does not implement IDataRepair fails the cast with an
		// exception that is not caught here.
		Class<?> clazz = Class.forName(plugin);
		return (IDataRepair) clazz.newInstance();
	}
	
}
