/*
 * Static helpers for cost forms and lists: opening modal dialogs that carry cost type ids, reading
 * sub-element, element and standard rate data, toggling material version and auxiliary property
 * fields from the chosen material, building organization and cost center dropdown items, and
 * fixing or hiding list columns. The methods share no state, so each can be called on its own,
 * acting only on the queries it runs and the view or list passed in.
 */
package kd.macc.sca.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class Util extends AbstractFormPlugin {
    /**
     * 批量同步成本类型下的模板
     * **/
    public static void openSyncCostTypeView(IFormView view, String entityName,
                                            ListSelectedRowCollection selectedRows){
        // An empty selection shows a tip and opens nothing.
        if(CadEmptyUtils.isEmpty(selectedRows)){
            view.showTipNotification(ResManager.loadKDString("请选择要同步成本类型的数据", "Util_0", "macc-cad-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_synccosttype");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 模型名称
        fsp.setCustomParam("entityname", entityName);
        // Passes the selected primary keys as a list under costtype, next to the entity name.
        fsp.setCustomParam("costtype", Arrays.asList(selectedRows.getPrimaryKeyValues()));
        // 打开同步成本类型模态框
        view.showForm(fsp);
    }

    /**
     * Opens the given form id as a modal dialog, passing one cost type id string under costtype.
     */
    public static void showForm(IFormView view,String entityName,String costtypeId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("costtype", costtypeId);
        view.showForm(formShowParameter);
    }

    /**
     * 获取子要素中支持物料计数的子要素
     */
    public static Set<Long> getSubElemnetSupCal(Long[] subElementIds){
        // Both filters apply together, so the result keeps only those given ids whose sub-element
        // record has supmaterielcount set.
        QFilter qfSubElement = new QFilter("id", "in", subElementIds);
        QFilter qfSupCal = new QFilter("supmaterielcount", "=", true);

        DynamicObjectCollection subEelment = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfSubElement, qfSupCal});

        Set<Long> subIds = new HashSet<>();
        subEelment.forEach(p -> {
            subIds.add(p.getLong("id"));
        });
        return subIds;
    }

    /**
     * Builds a map from sub-element id to element id in three passes: default sub-elements of
     * qualifying elements, then every sub-element with supmaterielcount set, then a final re-query
     * that rebuilds the map.
     */
    public static Map<Long, Long> getDefaulSupCalInfo(){
        Map<Long, Long> result = new HashMap<>();

        // Qualifying elements are enabled, in status C and of type 001; their ids and element
        // types both constrain the detail query below.
        QFilter qfType = new QFilter("type", "=", "001");
        QFilter qfEnable = new QFilter("enable", "=", true);
        QFilter qfStatu = new QFilter("status", "=", "C");

        DynamicObjectCollection dycElement = QueryServiceHelper.query("cad_element", "id,elementtype", new QFilter[]{qfType, qfEnable, qfStatu});

        Set<Long> elementType = new HashSet<>();
        Set<Long> element = new HashSet<>();
        for(DynamicObject ele : dycElement) {
            elementType.add(ele.getLong("elementtype"));
            element.add(ele.getLong("id"));
        }
        QFilter qfElement = new QFilter("element", "in", element.toArray());
        QFilter qfElementType = new QFilter("elementtype", "in", elementType.toArray());
        DynamicObjectCollection detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfElement, qfElementType});

        Set<Long> subElementIds = new HashSet<>();
        detail.forEach(p -> {
            subElementIds.add(p.getLong("subelement"));
        });
        QFilter qfSubElement = new QFilter("id", "in", subElementIds.toArray());
        QFilter qfDefault = new QFilter("defaultvalue", "=", true);

        DynamicObjectCollection dycSubElement = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfSubElement, qfDefault});
        Set<Long> subEle = new HashSet<>();
        dycSubElement.forEach(p -> {
            subEle.add(p.getLong("id"));
        });
        // A sub-element listed under several elements keeps the element of the last such detail
        // row returned.
        for(DynamicObject de : detail){
            Long sub = de.getLong("subelement");
            if(subEle.contains(sub)){
                result.put(sub, de.getLong("element"));
            }
        }

        // This pass has no element filter, and its entries overwrite any default mapping for the
        // same sub-element.
        QFilter qfSupCal = new QFilter("supmaterielcount", "=", true);
        dycSubElement = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfSupCal});
        Set<Long> subElement = new HashSet<>();
        dycSubElement.forEach(p -> {
            subElement.add(p.getLong("id"));
        });
        qfSubElement = new QFilter("subelement", "in", subElement.toArray());
        detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfSubElement});
        for(DynamicObject de : detail){
            result.put(de.getLong("subelement"), de.getLong("element"));
        }

        // The two in-filters are independent, so any detail row pairing a kept element with a kept
        // sub-element matches; with s1->e1 and s2->e2, a row (s1, e2) also returns.
        qfElement = new QFilter("element", "in", result.values());
        qfSubElement = new QFilter("subelement", "in", result.keySet());

        // Rows come ordered by sub-element name then element name and the map is rebuilt from
        // scratch, so each sub-element ends up with the element sorting last among its rows.
        detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfElement, qfSubElement}, "subelement.name,element.name");
        result = new HashMap<>();
        for(DynamicObject de : detail){
            result.put(de.getLong("subelement"), de.getLong("element"));
        }

        return result;
    }

    /**
     * Maps each sub-element in the cost type's standard rate entries to its rate; a repeated
     * sub-element keeps the later row's rate, and no setting gives an empty map.
     */
    public static Map<Long, BigDecimal> getRateInfo(Long costTypeId){
        Map<Long, BigDecimal> result = new HashMap<>();
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        DynamicObjectCollection stdRate = QueryServiceHelper.query("cad_stdratesetting", "entryentity.subelement,entryentity.stdrate", new QFilter[]{qfCostType});
        for(DynamicObject rate : stdRate){
            result.put(rate.getLong("entryentity.subelement"), rate.getBigDecimal("entryentity.stdrate"));
        }
        return result;
    }


    public static void ctrlVerAndAuxpty(IFormView view){
        DynamicObject material = (DynamicObject) view.getModel().getValue("material");
        // Without a material both fields are only disabled; their visibility and mandatory flags
        // stay as a previous call left them.
        if(material == null){
            view.setEnable(false, "matversion", "auxpty");
            return;
        }
        view.setEnable(true, "matversion", "auxpty");
        Boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
        Boolean isaffectprice = false;

        Boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        // auxpty is needed only when the material uses auxiliary properties and at least one
        // auxptyentry row affects price.
        if(isUseAuxpty){
            DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
            for (DynamicObject aux : auxptyentry){
                if(aux.getBoolean("isaffectprice")){
                    isaffectprice = true;
                    break;
                }
            }
        }

        // Visibility and mandatory input follow the same flag, so a hidden field is never left
        // mandatory.
        view.setVisible(isenablematerialversion, new String[]{"matversion"});
        BasedataEdit matversion = (BasedataEdit) view.getControl("matversion");
        matversion.setMustInput(isenablematerialversion);

        view.setVisible(isaffectprice, new String[]{"auxpty"});
        FlexEdit auxpty = (FlexEdit) view.getControl("auxpty");
        auxpty.setMustInput(isaffectprice);
    }

    /**
     * Builds dropdown items of the user's permitted cost accounting organizations (duty 10), with
     * the current organization moved to the front.
     */
    public static List<ComboItem> getAccountOrg(){
        List<ComboItem> orgItems = new ArrayList<>();
        String orgId = RequestContext.get().getOrgId() + "";
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        // 获取成本核算组织
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        // Falls back to every duty-10 organization only when both the permitted list and its
        // duty-10 subset are empty; permitted organizations with none of that duty get no
        // fallback.
        if(CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)){
            // 获取所有的核算组织
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        QFilter qfId = new QFilter("id", "in", orgIds);
        // 获取所有成本核算组织
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId});

        // 当前组织排在首位
        if(!CadEmptyUtils.isEmpty(org)){
            for( DynamicObject acctOrg : org ){
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acctOrg.getString("name")));
                item.setValue(acctOrg.getString("id"));
                // Items already present by ComboItem equality are skipped; the current
                // organization, matched by id string, goes to index 0 and the rest keep query
                // order.
                if(!orgItems.contains(item)) {
                    if (orgId.equals(item.getValue())) {
                        orgItems.add(0, item);
                    } else {
                        orgItems.add(item);
                    }
                }
            }
        }
        return orgItems;
    }

    /**
     * Builds dropdown items for enabled, status C cost centers, optionally limited to one
     * accounting organization and, when isProduct is true, to org duty number 4.
     */
    public static List<ComboItem> getCostCenterByAccoutOrg(String orgId, Boolean isProduct){
        List<QFilter> filters = new ArrayList<>();
        // A blank orgId drops the organization filter; a non-numeric one makes Long.valueOf throw
        // NumberFormatException.
        if(!StringUtils.isEmpty(orgId)) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(orgId)));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        if (isProduct) {
            filters.add(new QFilter("orgduty.number", "=", "4"));
        }
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter",
                "id,name", filters.toArray(new QFilter[0]));
        // Returns null rather than an empty list when nothing matches, so callers must check for
        // null.
        if(CadEmptyUtils.isEmpty(costCenter)){
            return null;
        }

        List<ComboItem> centerItems = new ArrayList<>();
        for(DynamicObject center : costCenter){
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            if(!centerItems.contains(item)) {
                centerItems.add(item);
            }
        }

        return centerItems;
    }

    /**
     * 设置需要固定的列和不可见的列
     * @param listColumns 列集合
     * @param toFixedColList  需要固定的列
     * @param toVisibleColList  需要不可见的列
     */
    public static void setDefaultFixedAndVisibleColumes(List<IListColumn> listColumns, List<String> toFixedColList, List<String> toVisibleColList){
        // Matches each column by its list field key; a null list is ignored, and a key in both
        // lists is fixed and also given visibility 0, which the doc comment calls hidden.
        listColumns.forEach(e -> {
           String fieldKey =  e.getListFieldKey();
            if (toFixedColList != null && toFixedColList.contains(fieldKey)){
                e.setFixed(true);
            }
            if (toVisibleColList != null && toVisibleColList.contains(fieldKey)){
                e.setVisible(0);
            }
        });
    }

}
