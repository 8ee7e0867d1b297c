// Stand-in for the platform's kd.bos.entity.MainEntityType: the type of an entity read from metadata/<id>.json.
package kd.bos.entity;

public class MainEntityType extends kd.bos.entity.EntityType {
    private String kind;

    public MainEntityType() { }

    // Stand-in internal.
    public MainEntityType(String name, String kind) {
        super(name);
        this.kind = kind;
    }

    // Stand-in internal: bill, base, form or report.
    public String getKind() {
        return kind;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        Object p = getProperty(name);
        if (p == null && name != null && name.contains(".")) {
            p = kd.bos.stub.Meta.findPath(this, name);
        }
        if (p == null && name != null) {
            p = kd.bos.stub.Meta.findInEntries(this, name);
        }
        return (kd.bos.dataentity.metadata.IDataEntityProperty) p;
    }

    public String getAlias() {
        return getTableName();
    }

    public String getName() {
        return super.getName();
    }

    public kd.bos.dataentity.metadata.DataEntityPropertyCollection getProperties() {
        return super.getProperties();
    }

    public Object getProperty(String name) {
        return super.getProperty(name);
    }
}
