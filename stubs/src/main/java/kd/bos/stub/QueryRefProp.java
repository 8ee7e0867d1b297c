// Stand-in for the platform's query-result column that holds a reference id (getDynamicObject on it loads the record).
package kd.bos.stub;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QueryRefProp extends DynamicProperty {
    private final String refEntity;

    public QueryRefProp(String name, String refEntity) {
        super(name, null, "query");
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
