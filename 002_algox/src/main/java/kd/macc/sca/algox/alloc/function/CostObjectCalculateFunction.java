/*
 * Evaluates a postfix cost-driver formula for one group of allocation rows and emits the resulting
 * per-key values. reduce walks the token list with two parallel stacks: one holds DataSets, the
 * other single-entry type maps that tag each operand as COSTCENTER, COSTOBJECT, MATERIAL or a
 * DIGITAL constant. An operand token becomes a DataSet filtered from the group, quantities summed
 * from the sca_diycostdriver entity, or a constant. Each operator pops two operands, dispatches on
 * the pair of types and pushes the joined or scaled result. The private do* helpers do the
 * arithmetic as DataSet joins and SQL expressions over a value column, with the left operand's
 * column renamed to firstValue.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.utils.DatSetXUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Carries its configuration in two public fields set once by the constructor; reduce reads the
 * paramMap keys exp, material, orgId, costAccountId, periodId and appId.
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {


    private static final long serialVersionUID = 1L;

    /**
     * A token counts as an operator when it occurs as a substring of this string. ( and ) match
     * too, but no case in reduce handles them, so they fall to the default branch.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * Type tags, each held as the single key of an operand's type map. buildResultType turns an
     * allocclass string into a tag only when it equals one of the first three. DIGITAL marks a
     * numeric literal whose number is the map's value.
     */
    private static final String COSTCENTER = "COSTCENTER";

    private static final String COSTOBJECT = "COSTOBJECT";

    private static final String MATERIAL = "MATERIAL";

    private static final String DIGITAL = "DIGITAL";

    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * Product of the two joined value columns. When either side is missing from the join, the
     * product is null and the row gets 0. Example: firstValue 3 and value 2 give 6; firstValue 3
     * with no match gives 0.
     */
    private static final String FIRST_MUL_VALUE = "(case when (firstValue * value) != null then (firstValue * value) else 0 end)" +
            " as value";

    /**
     * Sum of the joined columns; a key missing on one side keeps the value of the other side.
     */
    private static final String ADD_VALUE = "(case when (firstValue + value) != null then (firstValue + value) when firstValue != null " +
            "then firstValue else value end) as value";

    /**
     * Quotient firstValue / value, forced to 0 when the divisor is 0 or either side is missing.
     * Example: 6 and 4 give 1.5; 6 and 0 give 0.
     */
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstValue / value) != null then (firstValue / " +
            "value) else 0 end) as value";

    /**
     * Reciprocal of the value column, or 0 when it is 0. The mixed-type divisions use it to turn x
     * / y into x * (1/y) and reuse the multiply helpers. Example: 4 gives 0.25.
     */
    private static final String  DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as " +
            "value";

    /**
     * Layout of the incoming group rows. It is used both to rebuild them as a DataSet and to size
     * and index every output RowX, and the code reads org, costcenter, costobject, material, value
     * and costdriver from it.
     */
    public RowMeta rowMeta;

    public Map<String,Object> paramMap;

    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String,Object> param){
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }


    /**
     * get Result Row Meta
     * @return Row Meta
     */
    public RowMeta getResultRowMeta() {
        // Returns the inherited sourceRowMeta, not the rowMeta field passed to the constructor.
        return sourceRowMeta;
    }

    /**
     * @param rows :The input rows
     * @param collector :The output collector
     */
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Every group row goes into one DataSet. Each cost-driver operand filters a copy of it, so
        // the original can be reused for every operand.
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, rowMeta);
        // exp is the formula already in postfix order, e.g. [101, 2, *] for driver 101 times 2.
        // material lists the driver ids whose data comes from sca_diycostdriver instead of the
        // group rows.
        List<String> postfixExp = (List<String>)paramMap.get("exp");
        List<String> materials = (List<String>)paramMap.get("material");
        // The ids are cast from Object to long, so they must be stored as Long; an Integer or a
        // null would fail at these casts.
        long orgId = (long)paramMap.get("orgId");
        long costAccountId = (long)paramMap.get("costAccountId");
        long periodId = (long)paramMap.get("periodId");
        String appId = (String) paramMap.get("appId");
        // The two stacks move in lockstep. Every operand or result pushes one DataSet and its type
        // map, and every operator pops one of each twice, so the top entries always describe the
        // same operand.
        Stack<DataSet> opDsStack = new Stack<>();
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>();
        // Reset at every operator, so after the loop it holds only the final operator's result.
        DataSet opResult = null;
        for (String number: postfixExp) {
            if (OPERATOR.indexOf(number) >= 0) {
                opResult = null;
                String firstType = "";
                String secondType = "";
                // Postfix puts the right operand on top. For [a, b, /], b is popped first as the
                // second operand and a as the first, so first / second keeps the written order.
                DataSet secondDs = opDsStack.pop();
                Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();
                double secondValue = 0;
                // Type maps have at most one entry, so the loop just copies it out. An empty map
                // leaves the type blank and the number 0.
                for (Map.Entry<String, Double> entry : secondTypeMap.entrySet()) {
                    secondType = entry.getKey();
                    secondValue = entry.getValue();
                }
                DataSet firstDs = opDsStack.pop();
                Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();
                double firstValue = 0;
                for (Map.Entry<String, Double> entry : firstTypeMap.entrySet()) {
                    firstType = entry.getKey();
                    firstValue = entry.getValue();
                    // Renaming the left operand's value to firstValue lets the join expressions
                    // name both sides, and each projection keeps only the key columns of that
                    // type. A DIGITAL or untyped left operand is left unchanged.
                    switch (firstType) {
                        case COSTCENTER:
                            firstDs = firstDs.executeSql("select org,costcenter,benefcostcenter,value as firstValue");
                            break;
                        case COSTOBJECT:
                            firstDs = firstDs.executeSql("select org,costcenter,costobject,material,value as firstValue");
                            break;
                        case MATERIAL:
                            firstDs = firstDs.executeSql("select org,material,value as firstValue");
                            break;
                        default:
                            break;
                    }
                }
                // Stays empty if no branch matches. It is only pushed together with a non-null
                // result.
                Map<String, Double> opResultTypeMap = new HashMap<>(16);
                switch (number) {
                    case "+":
                        // Addition, subtraction and the same-type branches of * and / need both
                        // operands tagged with the same non-blank type; any other pair leaves
                        // opResult null.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doAddOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doAddOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doAddOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "-":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doSubtractOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doSubtractOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doSubtractOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "*":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doMultiplyOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doMultiplyOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL :
                                    opResult = doMultiplyOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (firstType) {
                                case COSTCENTER:
                                    if(COSTOBJECT.equals(secondType)){
                                        // The cost-object data is passed first. true tells the
                                        // helper that the cost-center side carries its amount in
                                        // firstValue.
                                        opResult = doMulOnCostObjectToCenter(secondDs,firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        // true marks the DataSet as the left operand, whose column
                                        // is firstValue.
                                        opResult = doMultiplyOnDigToCostCenter(firstDs,secondValue, true);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    if(COSTCENTER.equals(secondType)){
                                        opResult = doMulOnCostObjectToCenter(firstDs,secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIAL.equals(secondType)){
                                        opResult = doMulOnCostObjectToMaterial(firstDs,secondDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doMultiplyOnDigToCostObject(firstDs,secondValue, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case  MATERIAL:
                                    if(COSTOBJECT.equals(secondType)){
                                        opResult = doMulOnCostObjectToMaterial(secondDs,firstDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doMulOnDigToMaterial(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                case DIGITAL:
                                    if(COSTCENTER.equals(secondType)){
                                        // The constant was the left operand, so the DataSet is the
                                        // right one and is read through its value column (false).
                                        opResult = doMultiplyOnDigToCostCenter(secondDs,firstValue, false);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    if(COSTOBJECT.equals(secondType)){
                                        opResult = doMultiplyOnDigToCostObject(secondDs,firstValue, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIAL.equals(secondType)){
                                        opResult = doMulOnDigToMaterial(secondDs, firstValue, false);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "/":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doDivideOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doDivisideOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doDivisideOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // There is no DIGITAL case here, so a constant on the left of / yields
                            // no result.
                            switch (firstType) {
                                case COSTCENTER:
                                    if(COSTOBJECT.equals(secondType)){
                                        // Division by cost-object data: the helper replaces each
                                        // cost-object value with its reciprocal and then
                                        // multiplies.
                                        opResult = doDivOnCostCenterToObject(firstDs,secondDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doDivideOnDigToCostCenter(firstDs,secondValue);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    if(COSTCENTER.equals(secondType)){
                                        opResult = doDivOnCostObjectToCenter(firstDs,secondDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIAL.equals(secondType)){
                                        opResult = doDivOnCostObjectToMaterial(firstDs,secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doDivideOnDigToCostObject(firstDs,secondValue);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case  MATERIAL:
                                    if(COSTOBJECT.equals(secondType)){
                                        // Arguments are swapped so the cost-object DataSet comes
                                        // first. true tells the helper that this first DataSet is
                                        // the divisor to invert.
                                        opResult = doDivOnCostObjectToMaterial(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doDivideOnDigToMaterial(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // On a null result nothing is pushed, although both operands were already popped.
                // The stacks shrink by two, and a later operator reads what lies below.
                if (opResult != null) {
                    opDsStack.push(opResult);
                    // Stack.add puts the map on top, the same as push.
                    opTypeAndNumberStack.add(opResultTypeMap);
                }
            } else {
                Map<String, Double> typeMap = new HashMap<>(16);
                DataSet diyCostDriverDs;
                // A driver id listed in materials is read from sca_diycostdriver entries instead
                // of the group rows, and is always typed MATERIAL.
                if (isInteger(number) && materials.contains(number)) {
                    String algoKey = "kd.macc.sca.algox.alloc.function.CostObjectCalculateFunction.reduce";
                    List<QFilter> filters = new ArrayList<>(10);
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    filters.add(orgFilter);
                    filters.add(new QFilter("appnum", "=", appId));
                    // The token is all digits here, so parsing succeeds unless the number exceeds
                    // the long range.
                    filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
                    // Keeps only entries with a non-zero effect period and the given cost account
                    // that MatAllocHelper's effect-date filter accepts for periodId.
                    filters.add(new QFilter("effectperiod", "!=", 0L));
                    filters.add(new QFilter("costaccount", "=", costAccountId));
                    filters.add(MatAllocHelper.getEffectDateFilter(periodId));
                    diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
                            "costdriver,org,entryentity.matnum as material," +
                                    "entryentity.entryqty as value", filters.toArray(new QFilter[]{}), null);
                    // Sums entry quantities per driver, org and material, so each material appears
                    // once per org for the material joins.
                    diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,material,sum(value) value " +
                            "group by costdriver,org,material");
                    typeMap = buildResultType(MATERIAL);
                } else {
                    // Every other token filters the group rows on costdriver. For a numeric
                    // literal this DataSet is built too, but the operator branches read only the
                    // constant's number.
                    diyCostDriverDs = ds.copy().filter("costdriver = " + number);
                    boolean isExist = false;
                    // Only an all-digit token is looked up as a cad_costdriver id.
                    if (isInteger(number)) {
                        isExist = QueryServiceHelper.exists("cad_costdriver",
                                Long.parseLong(number));
                    }
                    if (isExist) {
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
                        // The driver's allocclass decides the operand type. A value other than the
                        // three tags gives an empty map, and that operand matches no operator
                        // branch.
                        DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver", "allocclass",
                                qFilter.toArray());
                        if (costDriverObject != null) {
                            String allocClass = costDriverObject.getString("allocclass");
                            typeMap = buildResultType(allocClass);
                        }
                    } else if (isNumeric(number)) {
                        typeMap.put(DIGITAL, Double.parseDouble(number));
                    }
                }
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
            }
        }
        // Only the last operator's DataSet is emitted. A formula with no operator, or one whose
        // final operator matched no branch, emits nothing for the group.
        if (opResult != null) {
            for (Row row : opResult) {
                // Output rows use the input layout. Columns not copied here, such as costdriver,
                // are not set, and a null value is written as zero.
                RowX targetRow = new RowX(rowMeta.getFieldCount());
                targetRow.set(rowMeta.getFieldIndex("org"), row.get("org"));
                targetRow.set(rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(rowMeta.getFieldIndex("costobject"), row.get("costobject"));
                targetRow.set(rowMeta.getFieldIndex("material"), row.get("material"));
                targetRow.set(rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ?
                        BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }

    /**
     * True only for a non-blank string of ASCII digits, e.g. 101. A sign or decimal point fails,
     * so -3 is not an integer.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)){
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Accepts an optional minus followed by digits, an optional separator character and more
     * digits. For example, 2.5, -3 and 101 match; blank input returns false.
     */
    public static boolean isNumeric(String str) {
        if (StringUtils.isBlank(str)){
            return false;
        }
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Blank types never count as equal, so two untyped operands are never combined.
     */
    private boolean isSameType(String firstType, String secondType) {
        if (!StringUtils.isAnyBlank(firstType, secondType)) {
            return StringUtils.equals(firstType, secondType);
        } else {
            return false;
        }
    }

    /**
     * Builds a one-entry tag map whose value 0.0 is never read, since only DIGITAL numbers are
     * used and this method never creates DIGITAL. Any other string gives an empty map.
     */
    private static Map<String, Double> buildResultType(String type) {
        Map<String, Double> resultType = new HashMap<>();
        switch (type){
            case COSTCENTER:
                resultType.put(COSTCENTER, 0.0);
                break;
            case COSTOBJECT:
                resultType.put(COSTOBJECT, 0.0);
                break;
            case MATERIAL:
                resultType.put(MATERIAL, 0.0);
                break;
            default:
                break;
        }
        return resultType;
    }


    /**
     * opDs is always the left operand at the call sites, hence firstValue. A zero divisor gives 0
     * on every row instead of an error. Example: firstValue 10 and opValue 4 give 2.5. The
     * constant is concatenated into the SQL text as Java prints the double.
     */
    private DataSet doDivideOnDigToMaterial(DataSet opDs, double opValue) {
        DataSet opResult;
        if(opValue != 0){
            opResult = opDs.executeSql("select org, material, firstValue / " +  opValue + " as value");
        } else {
            opResult = opDs.executeSql("select org, material, 0 as value");
        }
        return opResult;
    }

    /**
     * Same as the material variant, keeping the cost-object key columns.
     */
    private DataSet doDivideOnDigToCostObject(DataSet opDs, double opValue) {
        DataSet opResult;
        if(opValue != 0){
            opResult = opDs.executeSql("select org, costcenter, costobject, material, firstValue / " +  opValue + " as value");
        } else {
            opResult = opDs.executeSql("select org, costcenter, costobject, material, 0 as value");
        }
        return opResult;
    }

    /**
     * Same as the material variant, keeping cost center and beneficiary cost center.
     */
    private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
        DataSet opResult;
        if(opValue != 0){
            opResult = opDs.executeSql("select org, costcenter, benefcostcenter,firstValue / " +  opValue + " as value");
        } else {
            opResult = opDs.executeSql("select org, costcenter, benefcostcenter,0 as value");
        }
        return opResult;
    }

    /**
     * isReverse is true when the DataSet was the left operand and so carries firstValue, and false
     * when it was the right one with value. Example: opValue 2 and value 5 give 10.
     */
    private DataSet doMulOnDigToMaterial(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if(isReverse){
            sql = "select org, material,"  +  opValue + " * firstValue as value";
        } else {
            sql = "select org, material,"  +  opValue + " * value as value";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Same as doMulOnDigToMaterial, keeping the cost-object key columns.
     */
    private DataSet doMultiplyOnDigToCostObject(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if(isReverse){
            sql = "select org, costcenter, costobject, material,"  +  opValue + " * firstValue as value";
        } else {
            sql = "select org, costcenter, costobject, material,"  +  opValue + " * value as value";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Same as doMulOnDigToMaterial, keeping cost center and beneficiary cost center.
     */
    private  DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if(isReverse){
            sql = "select org, costcenter, benefcostcenter,"  +  opValue + " * firstValue as value";
        } else {
            sql = "select org, costcenter, benefcostcenter,"  +  opValue + " * value as value";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Joins in both directions and unions the distinct rows, so keys present on only one side
     * survive with value 0 from FIRST_MUL_VALUE. Example: first {A:3} and second {A:2, B:5} give
     * A:6 from both halves, collapsed by distinct, and B:0.
     */
    private static DataSet doMultiplyOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
                .on("material", "material")
                .select(new String[] {"org", "material", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs)
                .on("material", "material")
                .select(new String[] {"org", "material", FIRST_MUL_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }
    /**
     * Same two-way multiply as doMultiplyOnMaterial, matched on cost center and cost object.
     */
    private static DataSet doMultiplyOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[]{"org","costcenter","costobject","material",FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[]{"org","costcenter","costobject","material",FIRST_MUL_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }
    /**
     * A one-way left join: keys found only in the second operand are dropped, and a key missing
     * from it keeps firstValue. Example: first {A:3, C:1} and second {A:2, B:5} give A:1 and C:1.
     */
    private static DataSet doSubtractOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs)
                .on("material", "material")
                .select(new String[] {"org", "material",
                        "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"})
                .finish();
        return  opResult;
    }
    /**
     * Same one-way subtraction as doSubtractOnMaterial, matched on cost center and cost object.
     */
    private static DataSet doSubtractOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[]{"org","costcenter","costobject","material",
                        "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"})
                .finish();
        return  opResult;
    }
    /**
     * An unmatched key keeps the value of the operand that has it.
     */
    private static DataSet doAddOnMaterial(DataSet firstDs, DataSet secondDs) {
        // Example: first {A:3} and second {A:2, B:5}. This half yields A:5 and B:5, the other half
        // A:5, and distinct leaves A:5 and B:5.
        DataSet leftDs = secondDs
                .leftJoin(firstDs)
                .on("material", "material")
                .select(new String[]{"org", "material", ADD_VALUE}).finish();
        DataSet rightDs = firstDs
                .leftJoin(secondDs)
                .on("material", "material")
                .select(new String[]{"org", "material", ADD_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }

    /**
     * Same two-way addition as doAddOnMaterial, matched on cost center and cost object.
     */
    private static DataSet doAddOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs
                .leftJoin(firstDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[]{"org","costcenter","costobject","material",ADD_VALUE}).finish();
        DataSet rightDs = firstDs
                .leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[]{"org","costcenter","costobject","material",ADD_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }

    /**
     * firstDs must hold the cost-object rows. Each row picks up the material operand's amount by
     * material and multiplies, so cost objects whose material is absent get 0. The product uses
     * both columns, so it works for either original operand order.
     */
    private static DataSet  doMulOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs) {
        String value = "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value";
        DataSet opResult = firstDs.leftJoin(secondDs)
                .on("material", "material")
                .select(new String[] {"org","costcenter","costobject","material",
                        value}).finish();
        return opResult;
    }

    /**
     * firstDs holds the cost objects. The cost-center operand is summed per org and beneficiary
     * cost center, and each cost object is matched to the total whose beneficiary equals its own
     * cost center. isSwitch picks firstValue as the column to sum when the cost-center data was
     * the left operand. Example: rows cc1→X 2 and cc2→X 3 total 5 for X, so a cost object in X
     * with 4 gets 20.
     */
    private static DataSet  doMulOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean isSwitch){
        String value = "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value";
        String sumStr;
        if(isSwitch){
            sumStr = "firstValue";
        } else {
            sumStr = "value";
        }
        secondDs = secondDs.groupBy(new String[]{"org", "benefcostcenter"}).sum(sumStr).finish();
        DataSet opResult = firstDs.leftJoin(secondDs)
                .on("costcenter", "benefcostcenter")
                .select(new String[]{"org","costcenter","costobject","material",
                        value}).finish();
        return opResult;
    }

    /**
     * With isSwitch false (cost object / material), the material divisor is inverted. With
     * isSwitch true (material / cost object), firstDs is the cost-object divisor and is inverted
     * in place, keeping its keys. Either way the product then runs through
     * doMulOnCostObjectToMaterial.
     */
    private static DataSet  doDivOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean isSwitch) {
        if (isSwitch){
            firstDs = firstDs.executeSql("select org,costcenter,costobject,material," + DIV_VALUE);
        } else {
            secondDs = secondDs.executeSql("select org,material," + DIV_VALUE);
        }
        return doMulOnCostObjectToMaterial(firstDs, secondDs);
    }

    /**
     * Cost object / cost center: each cost-center row is inverted before the per-beneficiary sum
     * in doMulOnCostObjectToCenter, so the multiplier is a sum of reciprocals. Example: rows 2 and
     * 4 for one beneficiary give 0.75.
     */
    private static DataSet  doDivOnCostObjectToCenter(DataSet firstDs, DataSet secondDs){
        secondDs = secondDs.executeSql("select org,costcenter,benefcostcenter," + DIV_VALUE);
        return doMulOnCostObjectToCenter(firstDs, secondDs, false);
    }

    /**
     * Cost center / cost object: the cost-object divisor is inverted, then passed first with
     * isSwitch true because the cost-center dividend carries firstValue.
     */
    private static DataSet  doDivOnCostCenterToObject(DataSet firstDs, DataSet secondDs){
        secondDs = secondDs.executeSql("select org,costcenter,costobject,material,"  + DIV_VALUE);
        return doMulOnCostObjectToCenter(secondDs, firstDs, true);
    }

    /**
     * Two-way join like the multiply helpers; keys found on only one side get 0 from
     * FIRST_DIV_VALUE. Example: first {A:6} and second {A:4, B:5} give A:1.5 and B:0.
     */
    private static DataSet doDivisideOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
                .on("material", "material")
                .select(new String[] {"org","material", FIRST_DIV_VALUE }).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs)
                .on("material", "material")
                .select(new String[]{"org","material", FIRST_DIV_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }
    /**
     * Same two-way division as doDivisideOnMaterial, matched on cost center and cost object.
     */
    private static DataSet doDivisideOnCostObject(DataSet firstDs, DataSet secondDs){
        DataSet leftDs = secondDs.leftJoin(firstDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[] {"org","costcenter","costobject","material", FIRST_DIV_VALUE }).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("costObject", "costObject")
                .select(new String[]{"org","costcenter","costobject","material", FIRST_DIV_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }

    /**
     * Same one-way subtraction as doSubtractOnMaterial, matched on cost center and beneficiary
     * cost center.
     */
    private static DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs){
        DataSet opResult = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[] {"org", "costcenter", "benefcostcenter",
                        "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Same two-way addition as doAddOnMaterial, matched on cost center and beneficiary cost
     * center.
     */
    private static DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs){
        DataSet leftDs = secondDs.leftJoin(firstDs)
                .on("costcenter", "costcenter")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org","costcenter","benefcostcenter",ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org","costcenter","benefcostcenter",ADD_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }

    /**
     * Same two-way multiply as doMultiplyOnMaterial, matched on cost center and beneficiary cost
     * center.
     */
    private static DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs){
        DataSet leftDs = secondDs.leftJoin(firstDs)
                .on("costcenter", "costcenter")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        return leftDs.union(rightDs).distinct();
    }
    /**
     * Unlike the material and cost-object divisions, only the first operand's keys are kept, and a
     * missing or zero divisor gives 0.
     */
    private static DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs){
        DataSet opResult = firstDs.leftJoin(secondDs)
                .on("costcenter", "costcenter")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_DIV_VALUE}).finish();
        return opResult;
    }


}
