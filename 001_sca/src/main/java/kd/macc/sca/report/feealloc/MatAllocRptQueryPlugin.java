/*
 * Builds the report rows for the material consumption allocation report. It reads the report
 * parameters, "appnum" and "entityId" from the query filter. It then queries allocation bills and
 * material-use collection bills of the app's entities, and inner-joins them on the collection
 * entry id. Each allocation row gains its collection bill number, and the rows are sorted by
 * period start, cost center, bill number and material.
 */
package kd.macc.sca.report.feealloc;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.sca.common.constants.MatAllocRptParam;
import kd.macc.sca.common.helper.MatAllocRptHelp;

/**
 * @Description 材料耗用分配查询，报表数据查询
 */
public class MatAllocRptQueryPlugin extends AbstractReportListDataPlugin {
	
    /**
     * Prefixes the method name with the class name, e.g.
     * "...MatAllocRptQueryPlugin.queryAllocData", so the two dataset queries get distinct keys.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
		MatAllocRptParam rptParam = MatAllocRptHelp.getRptParam(queryParam);
		
		// "appnum" comes from the hidden form field, and "entityId" is the item the form plugin's
		// verifyQuery adds.
		String appnum = (String)CalcRptHelper.getFilterItemValue(queryParam.getFilter(), "appnum");
		String entityId = queryParam.getFilter().getString("entityId");
		
		// 分配数据
		DataSet allocData = queryAllocData(rptParam, appnum, entityId);
		
		return allocData;
	}
	
	private DataSet queryAllocData(MatAllocRptParam rptParam, String appnum, String entityId) {
		// "matcollect" on the allocation bill is the join key; the collection query aliases its
		// "entryentity.id" to the same name.
		String fields = "id AS allocbillid, billno AS allocbillno, org AS orgnum, manuorg AS manuorgnum, "
				+ "costaccount AS costaccountnum, currency AS currencys, period AS periodnum, period.begindate AS begindate, "
				+ "bizdate AS bizdate, costcenter AS costcenternum, costcenter.number AS costcenter_num, biztype AS biztype, "
				+ "costdriver AS costdriver, costobject AS costobject, material AS materialnum, material.number AS material_num, "
				+ "matversion AS matversion, auxpty AS auxpty, lotcoderule AS lotcoderule, unit AS unit, "
				+ "entryentity.costobejctentry AS costobejctentrynum, entryentity.costobejctentry.material AS promat, entryentity.costobejctentry.auxpty AS proauxpty, "
				+ "entryentity.qty AS qty, entryentity.price AS price, entryentity.amount AS amount, "
				+ "entryentity.allocvalue AS allocvalue, matcollect AS matcollect ";
		
		String fieldsTwo = "id AS collectId, billno AS matcollectbillno,"
				+ "org AS orgnum, costcenter AS costcenternum, costcenter.number AS costcenter_num, "
				+ "biztype AS biztype, entryentity.id AS matcollect";
		
		ORM orm = new ORMImpl();
		
		List<QFilter> filters = MatAllocRptHelp.getFilters(rptParam, entityId);
		
		// On top of the helper's filters, both queries keep only bills whose "appnum" equals the
		// app id.
		filters.add(new QFilter("appnum", "=", appnum));
		String entityName = "";
		String entityNameTwo = "";
		// "aca" reads the "aca_" entities; "sca" and any other value, null included, fall back to
		// the "sca_" entities.
		if ("sca".equals(appnum)) {
			entityName = "sca_matalloc";
			entityNameTwo = "sca_matusecollect";
		} else if ("aca".equals(appnum)) {
			entityName = "aca_matalloc";
			entityNameTwo = "aca_matusecollect";
		} else {
			entityName = "sca_matalloc";
			entityNameTwo = "sca_matusecollect";
		}
		
		QFilter[] filterArray = filters.toArray(new QFilter[0]);
		DataSet dataSet = orm.queryDataSet(getAlgoKey("queryAllocData"), entityName, fields, filterArray).orderBy(new String[]{"begindate ASC","costcenter_num ASC", "allocbillno ASC", "material_num ASC"});
		
		// The collection filters come from a second helper that takes no entity id.
		List<QFilter> filtersTwo = MatAllocRptHelp.getFiltersTwo(rptParam);
		filtersTwo.add(new QFilter("appnum", "=", appnum));
		QFilter[] filterArrayTwo = filtersTwo.toArray(new QFilter[0]);
		DataSet dataSetTwo = orm.queryDataSet(getAlgoKey("queryCollectData"), entityNameTwo, fieldsTwo, filterArrayTwo).orderBy(new String[]{"costcenter_num ASC", "matcollectbillno ASC"});
		
		String columns = "allocbillid, allocbillno, orgnum, manuorgnum, costaccountnum, currencys, periodnum, begindate, bizdate,"
				+ "costcenternum, costcenter_num, biztype, costdriver, costobject, materialnum, material_num, matversion, auxpty, lotcoderule,"
				+ " unit, costobejctentrynum,promat,proauxpty, qty, price, amount, allocvalue";
		
		// The inner join drops allocation rows with no matching collection entry. It keeps the
		// listed allocation columns plus "matcollectbillno", then sorts again by the same keys as
		// the first query.
		DataSet dataSetNew = dataSet.join(dataSetTwo, JoinType.INNER).on("matcollect", "matcollect").select(columns.split(","), new String[] {"matcollectbillno" }).finish()
				.orderBy(new String[]{"begindate ASC","costcenter_num ASC", "allocbillno ASC", "material_num ASC"});
		
		return dataSetNew;
	}
	
}
