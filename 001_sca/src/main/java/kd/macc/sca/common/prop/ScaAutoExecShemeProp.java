/*
 * Groups the string keys for an automatic execution scheme: header fields, schedule plan keys, an
 * operation entry of entity, operation and parameter, an org entry of organization and cost
 * account, plus the task class and definition ids.
 */
package kd.macc.sca.common.prop;

public interface ScaAutoExecShemeProp extends BaseProp {
    String NUMBER = "number";
    String APPNUM = "appnum";
    // 业务类别
    String BUSINESSTYPE = "businesstype";
    // 名称
    String NAME = "name";
    // 执行人
    String EXECUTOR = "executor";
    String SCHEDULE_PLAN = "scheduleplan";
    String SHEDULEPLANID = "sheduleplanid";
    
    /**
     * Entity names rather than field keys: the platform's schedule and job records.
     */
    String SCH_SCHEDULE_ENTITY = "sch_schedule";
    String SCH_JOB_ENTITY = "sch_job";
    
    // 定时任务类名
    String TASK_CLASSNAME = "kd.macc.sca.business.task.ScaAutoExecSchemeTask";
    // sca定时任务Id
    String TASK_SCA_DEFINEID = "0X5HC+L4=/63";
    // aca定时任务Id
    String TASK_ACA_DEFINEID = "14IEF8L39FK=";
    // eca定时任务Id
    String TASK_ECA_DEFINEID = "2MNPRD=O/27R";
    
    String OPERATION_ENTRY = "operationentry";
    String ENTITY = "entity";
    String AUTOEXECOPER = "autoexecoper";
    // 参数
    String PARAM = "param";
    String ORGENTRY = "orgentry";
    // 组织
    String ORG = "org";
    // 核算体系
    String COSTACCOUNT = "costaccount";
    String USER = "user";
}
