/*
 * Resolves a service type to an implementation class name through a fixed map, then obtains the
 * instance from TypesContainer under that class name.
 */
package kd.macc.sca.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

	private static Map<String, String> serviceMap = new HashMap<>();

	static {
		serviceMap.put("FinishCalService", "kd.macc.sca.mservice.FinishCalService");
		serviceMap.put("CostCalcService", "kd.macc.sca.mservice.CostCalcServiceImpl");
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> clazz) {
		// The lookup key is the simple name, so two interfaces with the same simple name resolve
		// to the same entry.
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unregistered name throws a RuntimeException whose localized message includes the
		// requested name.
		if (className == null) {
			throw new RuntimeException(
					String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "macc-sca-servicehelper"),
							serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
