package kd.macc.sca.formplugin.calc;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 不求值校验项配置
 */
public class WipCalCheckItem extends AbstractBillPlugIn {
}
