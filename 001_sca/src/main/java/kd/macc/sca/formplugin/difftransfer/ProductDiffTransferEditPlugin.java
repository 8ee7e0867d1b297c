package kd.macc.sca.formplugin.difftransfer;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * @description: 产品结转-编辑
 */
public class ProductDiffTransferEditPlugin extends AbstractBillPlugIn  {
}
