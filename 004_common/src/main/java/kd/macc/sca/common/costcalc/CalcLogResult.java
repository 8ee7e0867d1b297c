/*
 * Holds the outcome of one detail step: the step, its status, total elapsed time and error log.
 * Status and error log start as empty strings and elapsed time as 0, so only the step is null
 * until it is set.
 */
package kd.macc.sca.common.costcalc;

/**
 * 单个明细步骤的执行结果
 */
public class CalcLogResult {

    private String detailstep;      //明细步骤
    private String dtstatus = "";  //明细状态
    private Long cnsmtime = 0L;    //总耗时
    private String errlog = "";      //错误日志

    public String getDetailstep() {
        return detailstep;
    }

    public void setDetailstep(String detailstep) {
        this.detailstep = detailstep;
    }

    public String getDtstatus() {
        return dtstatus;
    }

    public void setDtstatus(String dtstatus) {
        this.dtstatus = dtstatus;
    }

    public Long getCnsmtime() {
        return cnsmtime;
    }

    public void setCnsmtime(Long cnsmtime) {
        this.cnsmtime = cnsmtime;
    }

    public String getErrlog() {
        return errlog;
    }

    public void setErrlog(String errlog) {
        this.errlog = errlog;
    }
}
