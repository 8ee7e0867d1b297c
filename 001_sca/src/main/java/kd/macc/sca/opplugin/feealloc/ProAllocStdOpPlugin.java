/*
 * Adapts CommonEfOpPlugin to the sca_proallocstd bill. It supplies the header keys billno, org and
 * costaccount, the allocentry entry with costcenter and costdriver, and the productsubentry
 * sub-entry with subelement and costdriverdetail. It also adds ProAllocStdOpValidator.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.sca.opplugin.effect.CommonEfOpPlugin;

public class ProAllocStdOpPlugin extends CommonEfOpPlugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Nothing is added beyond the inherited field preparation.
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // The inherited validators are registered first, and ProAllocStdOpValidator is appended
        // after them.
        super.onAddValidators(e);
        // 添加校验
        e.getValidators().add(new ProAllocStdOpValidator());
    }

    @Override
    protected Set<String> getHeaderDiffList() {
        // The header set reuses getBillNoKey and getOrgKey, so changing those keys changes this
        // set too.
        return Sets.newHashSet(getBillNoKey(),getOrgKey(),"costaccount");
    }

    @Override
    protected Set<String> getEntryDiffList() {
        return Sets.newHashSet("costcenter","costdriver");
    }

    @Override
    protected String getEntryEntityKey() {
        return "allocentry";
    }

    @Override
    protected String getBillNoKey() {
        return "billno";
    }


    @Override
    protected String getOrgKey() {
        return "org";
    }

    @Override
    protected String getBillEntityId() {
        return "sca_proallocstd";
    }

    @Override
    protected Set<String> getSubEntryDiffList() {
        return Sets.newHashSet("subelement","costdriverdetail");
    }

    @Override
    protected String getSubEntryEntityKey() {
        return "productsubentry";
    }

    @Override
    protected Set<String> getAddFileKeys() {
        // Returns the union of the header, entry and son-entry properties of sca_proallocstd that
        // EntityPropertyHelper reports for allocentry and productsubentry.
        HashSet<String> fileKeys = new HashSet<>();
        Set<String> sca_proallocstd = EntityPropertyHelper.getPropertys("sca_proallocstd");
        Set<String> entryPropertys = EntityPropertyHelper.getEntryPropertys("sca_proallocstd", "allocentry", "productsubentry");
        Set<String> sonEntryPropertys = EntityPropertyHelper.getSonEntryPropertys("sca_proallocstd", "allocentry", "productsubentry");
        fileKeys.addAll(sca_proallocstd);
        fileKeys.addAll(entryPropertys);
        fileKeys.addAll(sonEntryPropertys);
        return fileKeys;
    }
}
