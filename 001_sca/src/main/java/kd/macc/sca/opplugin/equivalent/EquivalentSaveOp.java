/*
 * Registers the save validator, loads the header and entry fields the save needs, and fills in
 * derived values on each entity before the transaction. A missing billno is generated from the
 * sca_equivalent code rule keyed by the org id. Each entry without material takes material and
 * auxpty from its cost object, and each detail row without element takes it from a
 * cad_elementdetail record for its subelement.
 */
package kd.macc.sca.opplugin.equivalent;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class EquivalentSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        // entryentity and its sub-entry entryentitydetail must be loaded so that the loops in
        // beginOperationTransaction see the entries.
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.costobject");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.auxpty");
        fieldKeys.add("entryentity.entryentitydetail");
        fieldKeys.add("entryentity.costcenter");
        fieldKeys.add("auxpty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new EquivalentSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities) {
            Object billno = dataEntity.get("billno");
            // Only a null billno is filled, so an existing number is kept.
            if(billno == null) {
                dataEntity.set("billno", CodeRuleServiceHelper.getNumber("sca_equivalent", dataEntity, String.valueOf(dataEntity.getLong("org.id"))));
            }

            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                // auxpty is set through its id field auxpty_id, from the cost object's auxpty.id.
                if(material == null) {
                    DynamicObject costobject = entry.getDynamicObject("costobject");
                    entry.set("material", costobject.get("material"));
                    entry.set("auxpty_id", costobject.getLong("auxpty.id"));
                }
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("entryentitydetail");
                for(DynamicObject subentry : subEntrys) {
                    // The lookup runs once for each detail row that lacks an element, so many such
                    // rows mean many loads.
                    if(subentry.get("element") == null) {
                        Long subelement = subentry.getLong("subelement.id");
                        QFilter subElementIdFilter = new QFilter("subelement", "=", subelement);
                        DynamicObject[] elementAndSubelement = BusinessDataServiceHelper.load(
                                "cad_elementdetail",
                                "element",
                                new QFilter[]{subElementIdFilter});
                        // The first matching record supplies element; when none is found, element
                        // stays null.
                        if(elementAndSubelement != null && elementAndSubelement.length > 0) {
                            subentry.set("element", elementAndSubelement[0].get("element"));
                        }
                    }
                }
            }
        }
    }
}
