package kd.macc.sca.mservice;

/**
 * 完工结算服务，在服务工厂中以 "FinishCalService" 登记；目前没有调用方向它请求方法
 */
public class FinishCalService {

    public FinishCalService() {
    }
}
