/*
 * Save operation plugin that makes the header and entry fields read by the save validator load
 * with the saved records. It registers CoststructuresheetSaveOpValidate for them. After the
 * transaction it calls updateData.
 */
package kd.macc.sca.opplugin.restore;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class CoststructuresheetSaveOpPlugin extends AbstractOperationServicePlugIn{
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is loaded into the operation's data entities. The validator reads
        // costaccount, period, product, itemversion, auxprop, and the entry fields element,
        // subelement, material, sonversion and sonauxprop.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");//业务单元
        fieldKeys.add("costaccount");//核算体系
        fieldKeys.add("currency");//币种
        fieldKeys.add("period");//期间
        fieldKeys.add("product");//主物料
        fieldKeys.add("itemversion");//物料版本
        fieldKeys.add("auxprop");//辅助属性
        fieldKeys.add("element");//要素
        fieldKeys.add("subelement");//子要素
        fieldKeys.add("material");//物料
        fieldKeys.add("sonversion");//物料版本
        fieldKeys.add("sonauxprop");//辅助属性
        
    }
	
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // A new validator instance is added for each operation, and the framework runs its
        // validate on the records being saved.
        e.addValidator(new CoststructuresheetSaveOpValidate());
    }
	
	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs when the operation's transaction ends, so it sees the saved records with their
        // keys.
        updateData(e);
    }
	
	private void updateData(EndOperationTransactionArgs e) {
    }

}
