/*
 * Declares one handler that takes a list of ExceptionObj records and processes them.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.List;

import kd.macc.sca.business.checkdata.ExceptionObj;

public interface IDataRepair {

    /**
     * 处理异常数据
     * @param exceptionObjs 异常对象集合
     */
    void dealExceptionObj(List<ExceptionObj> exceptionObjs);
}
