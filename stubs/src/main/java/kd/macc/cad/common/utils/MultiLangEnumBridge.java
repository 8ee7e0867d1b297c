// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.MultiLangEnumBridge (localized text of an enum constant).
package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String defaultText;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String defaultText, String resourceId, String project) {
        this.defaultText = defaultText;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(defaultText, resourceId, project);
    }
}
