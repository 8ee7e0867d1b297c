/*
 * Bill plugin that adds nothing beyond AbstractBillPlugIn's defaults.
 */
package kd.macc.sca.formplugin.costreduction;

import kd.bos.bill.AbstractBillPlugIn;

public class CostReductCheckItem extends AbstractBillPlugIn {

}
