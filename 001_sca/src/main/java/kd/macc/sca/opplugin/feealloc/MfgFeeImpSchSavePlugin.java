/*
 * Checks every saved or submitted scheme, then, inside the transaction, rewrites imported
 * dimension text. The validator requires, in each entryentity row whose expense item or cost
 * center type is the fixed value, that the item is filled. It also requires a filled manuorg to be
 * a production org the user may use under a multi-factory accounting org. When the first bill's
 * addtype is "execl", each bill gets an accountbook from its org and cost account, and its assgrp
 * text ("dimNumber:val1,val2;dimNumber:val3") becomes a JSON map from each dimension's flexfield
 * to the ids of its values. The import step builds lookups in a fixed order: account to
 * dimensions, dimension to value numbers, dimension records, then value number to id.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;

/**
 * Save and submit plugin: it validates every entry row and the manufacturing org, and on
 * spreadsheet import it turns the assgrp text into a flexfield-to-id JSON and fills accountbook.
 */
public class MfgFeeImpSchSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MfgFeeImpSchSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Adds every field that the validator and beginOperationTransaction read, so those fields
        // are loaded into the data entities handed to them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assgrp");//核算维度keys,导入EXCEL会用到
        fieldKeys.add("addtype");//引入类型
        fieldKeys.add("manuorg");
        fieldKeys.add("entryentity.costcenter");
        fieldKeys.add("entryentity.costcentertype");
        fieldKeys.add("entryentity.expenseitem");
        fieldKeys.add("entryentity.expenseitemtype");
        fieldKeys.add("entryentity.benefcostcentertype");
        fieldKeys.add("entryentity.benefcostcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // An anonymous validator runs both checks on every entity. Errors accumulate rather than
        // stopping at the first failure.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // Picks the save or submit failure text. It fills the %s prefix of every message
                // this validator adds.
                String errorMsgTip = ResManager.loadKDString("保存失败。","MfgFeeImpSchSavePlugin_0",
                        "macc-sca-form");
                if ("submit".equals(operateKey)) {
                    errorMsgTip = ResManager.loadKDString("提交失败。","MfgFeeImpSchSavePlugin_1",
                            "macc-sca-form");
                }
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkValueType(dataEntity,errorMsgTip);
                    checkOrgAndManuorg(dataEntity,errorMsgTip);
                }
            }

            /** 校验固定值与费用项目、成本中心二者是否一致
             * 取值类型为固定值， 对应项目为必录。
             * */
            private void checkValueType(ExtendedDataEntity dataEntity, String errorMsgTip) {
                // Each failing row adds its own message, so two rows missing a fixed cost center
                // give two identical messages.
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObjectCollection entry = entity.getDynamicObjectCollection("entryentity");
                // Every row of entryentity is checked here.
                for (DynamicObject row : entry) {
                // The expense item and cost center checks are independent, so one row can add both
                // messages.
                if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(row.getString("expenseitemtype"))) {
                    if (CadEmptyUtils.isEmpty(row.getDynamicObject("expenseitem"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s费用项目取值为固定值时，费用项目为必录项。", "MfgFeeImpSchSavePlugin_2",
                                "macc-sca-form"),errorMsgTip));
                    }
                }
                if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(row.getString("costcentertype"))) {
                    if(CadEmptyUtils.isEmpty(row.getDynamicObject("costcenter"))) {
                        this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%s成本中心取值为固定值时，成本中心为必录项。","MfgFeeImpSchSavePlugin_3",
                                "macc-sca-form"),errorMsgTip));
                    }
                }
                }
            }

            private void checkOrgAndManuorg(ExtendedDataEntity dataEntity, String errorMsgTip) {
                // Reads the ids of the referenced accounting org and manufacturing org.
                long org=dataEntity.getDataEntity().getLong("org.id");
                long manuorg=dataEntity.getDataEntity().getLong("manuorg.id");
                //多生产组织场景下，没有权限的生产组织不能录入
                if (!CadEmptyUtils.isEmpty(manuorg) && OrgHelper.isOrgEnableMultiFactory(org)) {
                    // Returns the production orgs the current user may use under this accounting
                    // org for sca_mfgfeeimpsch. The long manuorg is boxed to Long for contains.
                    List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                            org, "sca_mfgfeeimpsch");
                    if (!userHasPermManuorgs.contains(manuorg)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s请检查1.录入的生产组织是否有生产职能；2.核算组织与生产组织是否有委托关系；3.是否有录入的生产组织的权限。",
                                "MfgFeeImpSchSavePlugin_4", "macc-sca-form"), errorMsgTip));
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("进入制造费用引入方案导入核算维度处理");
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities==null || dataEntities.length ==0){
            return;
        }
        // Only the first bill's addtype decides whether the whole batch goes through the import
        // rewrite.
        DynamicObject tempBill = dataEntities[0];
        String addtype = tempBill.getString("addtype");
        logger.info("进入制造费用引入方案导入核算维度处理,addtype =>{}",addtype);
        if("execl".equals(addtype) == false){//只有在EXCEL导入时候，导入核算维度才进行处理
            return;
        }
        // Maps each leaf account number to the dimension numbers configured on it. Only accounts
        // of bills with a non-empty assgrp are used.
        Map<String, Set<String>> accountViewMap = this.getAccountViewMap(dataEntities);
        if(accountViewMap.isEmpty()== false) {
            logger.info("会计科目维度:"+ SerializationUtils.toJsonString(accountViewMap));
        }
        // Keeps only the dimension segments that a bill's own accounts carry, merging the value
        // numbers of all bills per dimension.
        Map<String,Set<String>> assgrpMap = this.getAssgrpMap(dataEntities,accountViewMap);
        // With no usable segments, every bill's assgrp is blanked, so the loop below skips parsing
        // but still sets accountbook.
        if(assgrpMap.isEmpty()){
            for(DynamicObject bill : dataEntities){
                bill.set("assgrp","");
            }
        }
        Map<String,DynamicObject> assgrpToEntityMap = this.getAssgrpToEntityMap(assgrpMap);
        // Maps dimension number to a map of value number to value id, with one query per
        // dimension.
        Map<String,Map<String,String>> assgrpToValueNumAndIdMap = this.getAssgrpToValueNumAndIdMap(assgrpMap,assgrpToEntityMap);
        Map<String,Long> accountBookMap = this.getAccountBookMap(dataEntities);
        // One builder is reused for every bill's "org@costaccount" key to avoid building a new one
        // per bill.
        StringBuilder keySb = new StringBuilder();
        //最终数据赋值
        for(DynamicObject bill : dataEntities){
            // Runs before the empty-assgrp check, so every bill in the import batch gets an
            // accountbook.
            this.setAccoutBook(bill,accountBookMap,keySb);
            String assgrp = bill.getString("assgrp");
            if(StringUtils.isEmpty(assgrp)){
                logger.info("MfgFeeImpSchSavePlugin==>核算维度为空");
                continue;
            }
            Map<String,List<String>> srcAssgrpMap = new HashMap<>(16);
            // Example: "DEPT:01,02;PROJ:P1" gives segments "DEPT:01,02" and "PROJ:P1". A segment
            // without a colon is skipped.
            String[] assgrpArr = assgrp.split(";");
            for(String assgrpStr : assgrpArr){
                String[] assgrpSimple = assgrpStr.split(":");
                if(assgrpSimple.length>=2){
                    String assgrpNum = assgrpSimple[0].trim();
                    String assgrpValues = assgrpSimple[1].trim();
                    // No map exists when getAssgrpMap dropped this dimension for every bill, so
                    // the segment is left out of the JSON.
                    Map<String, String> valueMap = assgrpToValueNumAndIdMap.get(assgrpNum);
                    if(valueMap == null || valueMap.isEmpty()){
                        logger.info("assgrpToValueNumAndIdMap.get(assgrpNum) is null assgrpNum=>{},assgrpValues=>{}",assgrpNum,assgrpValues);
                        continue;
                    }
                    List<String> valueIdList = new ArrayList<>(10);
                    DynamicObject asstactType = assgrpToEntityMap.get(assgrpNum);
                    String flexfield = asstactType.getString("flexfield");
                    String[] valueNumArr = assgrpValues.split(",");
                    for(String valueNum : valueNumArr){
                        // Value numbers are looked up exactly as split on commas, without
                        // trimming. Numbers with no matching record are dropped.
                        String valueId = valueMap.get(valueNum);
                        if(StringUtils.isEmpty(valueId)){
                            logger.info("valueMap.get(valueNum) is null valueNum=>{}",valueNum);
                            continue;
                        }
                        valueIdList.add(valueId);
                    }
                    // If one bill repeats a dimension, the later segment replaces the earlier. A
                    // dimension whose values all failed still gets an empty list.
                    srcAssgrpMap.put(flexfield,valueIdList);
                }
            }
            // Example: "DEPT:01,02", where the values have ids 100 and 101 and the dimension's
            // flexfield is f1, becomes {"f1":["100","101"]}. This replaces the text in assgrp.
            String assgrpJson = SerializationUtils.toJsonString(srcAssgrpMap);
            logger.info("assgrpJson ==>{}",assgrpJson);
            bill.set("assgrp",assgrpJson);
        }
    }


    private void setAccoutBook(DynamicObject bill, Map<String, Long> accountBookMap, StringBuilder keySb) {
        // Builds the same org@costaccount key format that getAccountBookMap stores.
        Long orgId = bill.getLong("org.id");
        Long costAccountId = bill.getLong("costaccount.id");
        keySb.setLength(0);
        keySb.append(orgId).append('@').append(costAccountId);
        // When no enabled book matched, accountBookId is null and that null is set as the id.
        Long accountBookId = accountBookMap.get(keySb.toString());
        // A fresh gl_accountbook object that carries only the id acts as the reference stored on
        // the bill.
        DynamicObject accountBook = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        accountBook.set("id",accountBookId);
        bill.set("accountbook",accountBook);
    }


    private Map<String, Long> getAccountBookMap(DynamicObject[] dataEntities) {
        // Groups cost account ids by org so each org needs only one filter clause.
        Map<Long,Set<Long>> orgAndCostAcocuntMap = new HashMap<>(16);
        for(DynamicObject bill : dataEntities){
            long orgId = bill.getLong("org.id");
            long costAccountId = bill.getLong("costaccount.id");
            orgAndCostAcocuntMap.computeIfAbsent(orgId, s -> new HashSet<>()).add(costAccountId);
        }

        // Seeds the OR chain with an org = -1 clause so each org's clause can be appended with
        // or().
        QFilter orgAndCostAcocuntQF = new QFilter("org","=",-1L);
        for(Map.Entry<Long, Set<Long>> entry :orgAndCostAcocuntMap.entrySet()){
            Long orgId = entry.getKey();
            Set<Long> costAccountIds = entry.getValue();
            // Example: org 1 with accounts {10,11} and org 2 with {10} gives (org=-1) OR (org=1
            // AND costaccount in {10,11}) OR (org=2 AND costaccount in {10}).
            orgAndCostAcocuntQF.or(new QFilter("org","=",orgId)
                    .and("costaccount.fbasedataid","in",costAccountIds));
        }
        // Only enabled account books are considered.
        QFilter enableQf = new QFilter("enable","=",Boolean.TRUE);
        QFilter[] qf = {enableQf,orgAndCostAcocuntQF};
        String fields = "id, org, costaccount.fbasedataid AS costaccount, accounttable";
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook",fields,qf);
        StringBuilder keySb = new StringBuilder();
        String split = "@";
        Map<String,Long> accountBookMap = new HashMap<>(16);
        accountBooks.forEach(accountBook -> {
            keySb.setLength(0);
            // Each returned row yields one org@costaccount key. When two rows share a key, the
            // later book id wins.
            keySb.append(accountBook.getLong("org")).append(split)
                    .append(accountBook.getLong("costaccount"));
            accountBookMap.put(keySb.toString(),accountBook.getLong("id"));
        });
        return accountBookMap;
    }


    private Map<String,Map<String,String>> getAssgrpToValueNumAndIdMap(Map<String, Set<String>> assgrpMap,
                                                                       Map<String, DynamicObject> assgrpToEntityMap) {
        Map<String, Map<String, String>> assgrpToValueNumAndIdMap = new HashMap<>(16);
        for(Map.Entry<String,Set<String>> assgrpEntry : assgrpMap.entrySet()){
            String assgrpNum = assgrpEntry.getKey();
            Set<String> valueNums = assgrpEntry.getValue();
            // Holds the dimension record found by getAssgrpToEntityMap. Its entityNum alias names
            // the entity its values come from.
            DynamicObject asstactType = assgrpToEntityMap.get(assgrpNum);
            String entityNum = asstactType.getString("entityNum");
            // Looks up only the value numbers actually used in the imported text for this
            // dimension.
            QFilter valueNumQf = new QFilter("number","in",valueNums);
            DynamicObjectCollection values = QueryServiceHelper.query(entityNum,"id, number",
                    new QFilter[]{valueNumQf});
            Map<String,String> valueMap = new HashMap<>(16);
            values.forEach(value ->{
                // If two records share a number, the later id wins.
                valueMap.put(value.getString("number"),value.getString("id"));
            });
            assgrpToValueNumAndIdMap.put(assgrpNum,valueMap);
        }
        return assgrpToValueNumAndIdMap;
    }


    private Map<String, DynamicObject> getAssgrpToEntityMap(Map<String, Set<String>> assgrpMap) {
        Map<String,DynamicObject> assgrpToEntityMap =new HashMap<>(16);
        Set<String> assgrpNumbers = assgrpMap.keySet();
        // One query fetches every referenced dimension with its flexfield key and value source
        // entity.
        QFilter numQf = new QFilter("number","in",assgrpNumbers);
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype",
                "number, flexfield, valuesource.number AS entityNum",
                new QFilter[]{numQf});
        asstactTypes.forEach(asstactType -> {
            // Indexed by dimension number, the same key used in assgrpMap and in the import text.
            assgrpToEntityMap.put(asstactType.getString("number"),asstactType);
        });
        return assgrpToEntityMap;
    }

    private Map<String, Set<String>> getAssgrpMap(DynamicObject[] dataEntities, Map<String, Set<String>> accountViewMap) {
        Map<String, Set<String>> assgrpMap = new HashMap<>(16);
        for(DynamicObject bill : dataEntities){
            String assgrp = bill.getString("assgrp");
            if(StringUtils.isEmpty(assgrp)){
                continue;
            }
            // Each bill is filtered against the dimensions of its own accounts, not those of the
            // whole batch.
            Set<String> assgrpNumSet=new HashSet<>();
            DynamicObjectCollection accountViews = bill.getDynamicObjectCollection("accountviews");
            Set<Long> accountViewIdSet = new HashSet<>(16);
            for(DynamicObject accountView : accountViews){
                // Each accountviews row wraps the selected account in fbasedataid.
                accountViewIdSet.add(accountView.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Group accounts are expanded to their leaf accounts, since dimensions are read from
            // leaf account numbers.
            Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIdSet);
            // Leaf ids are matched against masterid, and one account query runs per bill.
            QFilter accountQf = new QFilter("masterid","in",leafAccountViewIds);
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview","number",
                                                new QFilter[]{accountQf});
            for(DynamicObject account : accounts){
                Set<String> number = accountViewMap.get(account.getString("number"));
                if(number != null){
                    assgrpNumSet.addAll(number);
                }
            }
            // A bill whose accounts carry no dimensions contributes nothing, even with non-empty
            // assgrp text.
            if(assgrpNumSet == null || assgrpNumSet.isEmpty()){
                continue;
            }
            String[] assgrpArr = assgrp.split(";");
            if(assgrpArr == null || assgrpArr.length == 0){
                continue;
            }
            for(String assgrpStr : assgrpArr){
                String[] assgrpSimple = assgrpStr.split(":");
                if(assgrpSimple.length>=2){
                    String assgrpNum = assgrpSimple[0].trim();
                    String assgrpValues = assgrpSimple[1].trim();
                    // Segments naming a dimension that none of this bill's accounts carry are
                    // ignored here.
                    if(assgrpNumSet.contains(assgrpNum) == false){
                        continue;
                    }
                    //这里要识别赋值的核算维度
                    Set<String> assgrpValueSet = Arrays.stream(assgrpValues.split(","))
                            .collect(Collectors.toSet());
                    if(assgrpValueSet.isEmpty()){
                        continue;
                    }
                    // Value numbers from all bills are unioned per dimension, so one query later
                    // serves the whole batch.
                    assgrpMap.computeIfAbsent(assgrpNum, s -> new HashSet<>()).addAll(assgrpValueSet);
                }
            }
        }
        return assgrpMap;
    }

    //查询出所有具有核算维度的科目
    private Map<String, Set<String>> getAccountViewMap(DynamicObject[] dataEntities) {
        // Gathers account ids from every bill with non-empty assgrp, so the dimension lookup runs
        // as one batch.
        Set<Long> accountViewIdSet = new HashSet<>(16);
        for(DynamicObject bill : dataEntities){
            String assgrp = bill.getString("assgrp");
            if(StringUtils.isEmpty(assgrp)){
                continue;
            }
            DynamicObjectCollection accountViews = bill.getDynamicObjectCollection("accountviews");
            for(DynamicObject accountView : accountViews){
                accountViewIdSet.add(accountView.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIdSet);
        QFilter accountQf = new QFilter("masterid","in",leafAccountViewIds);
        // The check item join returns one row per account per check item. Example: account 6601
        // with items DEPT and PROJ yields "6601" -> {DEPT, PROJ}.
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                                    "number, checkitementry.asstactitem.number AS assgrpNum",
                                    new QFilter[]{accountQf});
        Map<String, Set<String>> accountViewMap = new HashMap<>(16);
        accounts.forEach(account ->{
            // Rows of accounts with no check item have an empty assgrpNum and are skipped.
            if(StringUtils.isEmpty(account.getString("assgrpNum"))){
                return;
            }
            accountViewMap.computeIfAbsent(account.getString("number"), s -> new HashSet<>())
                    .add(account.getString("assgrpNum"));
        });
        return accountViewMap;
    }

}
