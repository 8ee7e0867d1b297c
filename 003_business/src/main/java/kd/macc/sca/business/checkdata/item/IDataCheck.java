package kd.macc.sca.business.checkdata.item;

import java.util.List;

import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * Each check item returns what it finds as exception objects.
 */
public interface IDataCheck {

    /**
     * 校验收集异常数据
     * @param param 校验参数
     * @return List<ExceptionObj> 异常数据集合
     */
    List<ExceptionObj> collectExceptionObj(CheckDataParam param);
}
