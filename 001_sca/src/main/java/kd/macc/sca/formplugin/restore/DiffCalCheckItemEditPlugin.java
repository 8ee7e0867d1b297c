package kd.macc.sca.formplugin.restore;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 差异核算特殊检查项目Plugin
 */

public class DiffCalCheckItemEditPlugin extends AbstractBillPlugIn {

}
