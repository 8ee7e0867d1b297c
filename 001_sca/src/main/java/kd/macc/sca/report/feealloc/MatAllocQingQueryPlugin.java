/*
 * Supplies manufacturing material allocation data to a Qing analysis page. getMeta describes
 * eleven columns; getData rebuilds the same column list into a name-to-position index, reads the
 * report filters stored as JSON in the user's session, runs two queries on sca_matalloc and unions
 * them, then copies each row into an array in column order. Data is returned only for the request
 * whose start is 1; any other start gets an empty result. Column keys in createColumnItems must
 * match the aliases in the query strings, because values are fetched by those names.
 */
package kd.macc.sca.report.feealloc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class MatAllocQingQueryPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Filter keys read from the session map; beginperiod and endperiod become range conditions on
     * period, the others become equality conditions on the field of the same name.
     */
    private final static String[] FILED_IDS ={"org","costaccount","costcenter","costobejctentry","submat","material","beginperiod","endperiod"};

    @Override
    public QingMeta getMeta(String metaId) {
        QingMeta result = null;
        try {
            result = createColumnItems();

        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        //数据只在首次请求时返回
        QingData result = new QingData();
        // Only the request with start equal to 1 gets the data index and rows, so the whole result
        // goes out in that response.
        if (start != 1) {
            return result;
        }
        Map<String, Integer> dataIndex = createDataIndex();
        result.setDataindex(dataIndex);
        // 1、获取过滤条件
        List<QFilter> filters = getRptFilterArgs();
        // 2、执行分录数据查询
        DataSet data = query(filters);
        // 3、获取行数据信息
        List<Object[]> dataRows;
        try {
            dataRows = GetRowDatas(data, dataIndex);
        } finally {
            // The data set is closed even when reading rows throws.
            if (data != null) {
                data.close();
            }
        }
        // 4、添加数据行到data里面
        result.setRows(dataRows);
        return result;
    }

    /**
     * Returns null when there are no filters, which GetRowDatas turns into an empty row list.
     * Otherwise it runs the same field list twice, once for rows whose costobject is below 1
     * labelled with the first type name and once for rows above 1 labelled with the second, and
     * unions the two sets. Each query is ordered by period descending and limited to 10000 rows.
     */
    private DataSet query(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        String matType1 = ResManager.loadKDString("共耗材料", "MatAllocQingQueryPlugin_15", "macc-sca-form", new Object[0]);
        String matType2 = ResManager.loadKDString("直接材料", "MatAllocQingQueryPlugin_16", "macc-sca-form", new Object[0]);

        // The caller's filters are copied into a new list so the added condition does not change
        // the list shared with the second query.
        QFilter comFilter =  QFilter.of("costobject  < ?", 1L);
        // The localized type name is embedded as a constant column aliased mattype, which fills
        // the consumption type column.
        String comSql = "org.name orgname,costaccount.name acctname,costcenter.name centername,costobject.name objectname,period.name pdname,'" + matType1 + "' mattype,"
                + "material.name matname,useamount amount,creator.name creator,entryentity.costobejctentry.name subobjectname,entryentity.costobejctentry.material.name submatname";

        List<QFilter> comFilters = new ArrayList<>(filters);
        comFilters.add(comFilter);
        DataSet comDataSet = QueryServiceHelper.queryDataSet("aaa0-c", "sca_matalloc", comSql, comFilters.toArray(new QFilter[0]),"period desc", 10000);

        QFilter dirFilter =  QFilter.of("costobject  > ?", 1L);
        String dirSql = "org.name orgname,costaccount.name acctname,costcenter.name centername,costobject.name objectname,period.name pdname,'" + matType2 + "' mattype,"
                + "material.name matname,useamount amount,creator.name creator,entryentity.costobejctentry.name subobjectname,entryentity.costobejctentry.material.name submatname";

        List<QFilter> dirFilters = new ArrayList<>(filters);
        dirFilters.add(dirFilter);
        DataSet dirDataSet = QueryServiceHelper.queryDataSet("aaa0-d", "sca_matalloc", dirSql, dirFilters.toArray(new QFilter[0]),"period desc", 10000);


        // Union appends the second set after the first, so rows are grouped by type, not in one
        // overall period order.
        return comDataSet.union(dirDataSet);
    }


    /**
     * Column order here fixes both the Qing column order and the position of every value in each
     * row array.
     */
    private QingMeta createColumnItems() {

        QingMeta result = new QingMeta();
        result.addColumn(createFieldObj("orgname", ResManager.loadKDString("核算组织", "MatAllocQingQueryPlugin_4", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("acctname", ResManager.loadKDString("成本账簿", "MatAllocQingQueryPlugin_5", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("centername", ResManager.loadKDString("成本中心", "MatAllocQingQueryPlugin_6", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("objectname", ResManager.loadKDString("成本核算对象", "MatAllocQingQueryPlugin_7", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("subobjectname", ResManager.loadKDString("所属成本核算对象", "MatAllocQingQueryPlugin_8", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("matname", ResManager.loadKDString("物料", "MatAllocQingQueryPlugin_9", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("submatname", ResManager.loadKDString("所属物料", "MatAllocQingQueryPlugin_10", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("amount", ResManager.loadKDString("成本金额", "MatAllocQingQueryPlugin_11", "macc-sca-form", new Object[0]), QingFieldType.Number.toNumber()));
        result.addColumn(createFieldObj("mattype", ResManager.loadKDString("耗用类型", "MatAllocQingQueryPlugin_12", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("pdname", ResManager.loadKDString("会计期间", "MatAllocQingQueryPlugin_13", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));
        result.addColumn(createFieldObj("creator", ResManager.loadKDString("创建人", "MatAllocQingQueryPlugin_14", "macc-sca-form", new Object[0]), QingFieldType.String.toNumber()));

        return result;
    }

    private Field createFieldObj(String key, String name, int fieldType) {
        Field field = new Field();
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        return field;
    }

    /**
     * Index built from the same metadata getMeta returns, so row positions always match the
     * columns the page was told about.
     */
    private Map<String, Integer> createDataIndex() {
        QingMeta meta = createColumnItems();
        return createDataIndex(meta);
    }

    /**
     * Walks the data set and, for each row, reads one value per index key in map order; for
     * example with eleven keys each row becomes an eleven-element array whose position 0 holds
     * orgname and position 10 holds creator. A null data set gives an empty list.
     */
    public static List<Object[]> GetRowDatas(DataSet ds, Map<String, Integer> dataIndexMap) {
        List<Object[]> rowDatas = new ArrayList<Object[]>();
        if (ds != null) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object[] curRowData = new Object[dataIndexMap.size()];
                int i = 0;
                // Relies on the map keeping insertion order so the counter i matches the stored
                // index of each key.
                for (String colName : dataIndexMap.keySet()) {
                    Object cellValue = row.get(colName);
                    curRowData[i] = cellValue;
                    i++;
                }
                rowDatas.add(curRowData);
            }
        }
        return rowDatas;
    }

    public static Map<String, Integer> createDataIndex(QingMeta meta) {
        // LinkedHashMap keeps columns in metadata order, which GetRowDatas depends on; each key
        // maps to its position, for example orgname to 0.
        Map<String, Integer> result = new LinkedHashMap<String, Integer>(16);
        List<Field> columns = meta.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            result.put(columns.get(i).getKey(), i);
        }
        return result;
    }

    /**
     * Session key made of account id, user id and the report name, joined by underscores, so each
     * user in each account has a separate filter entry.
     */
    private String getFilterCacheKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append('_');
        sb.append(RequestContext.get().getUserId()).append('_');
        sb.append("sca_matallocrpt");
        return sb.toString();
    }

    /**
     * Returns null when the session holds no filter JSON, which makes query return null and the
     * page get no rows. Each non-null entry becomes one condition; for example org 100 and
     * beginperiod 5 give org = 100 and period >= 5. Keys not listed in the filter key list are
     * ignored.
     */
    private List<QFilter> getRptFilterArgs() {
        String args = SessionManager.getCurrent().get(getFilterCacheKey());
        if (StringUtils.isEmpty(args)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        Map map = SerializationUtils.fromJsonString(args, Map.class);
        for (String filed : FILED_IDS) {
            Object val = map.get(filed);
            if (val != null) {
                if ("beginperiod".equals(filed)) {
                    filters.add(new QFilter("period", ">=", val));
                } else if ("endperiod".equals(filed)) {
                    filters.add(new QFilter("period", "<=", val));
                } else {
                    filters.add(new QFilter(filed, "=", val));
                }
            }
        }
        return filters;
    }


}
