/*
 * Fetches the current user's saved offset row for one difference type, selecting the left offset,
 * the right offset and the offset rate.
 */
package kd.macc.sca.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FinishCardHelper {

	public static DynamicObject getUserOffset(String diffType) {
		QFilter filter = new QFilter("user", "=", RequestContext.get().getUserId());
		filter.and(new QFilter("difftype", "=", diffType));
		return QueryServiceHelper.queryOne("sca_userfinishoffset", "id,user,difftype,leftoffset,rightoffset,offsetrate", new QFilter[] { filter });
	}
}
