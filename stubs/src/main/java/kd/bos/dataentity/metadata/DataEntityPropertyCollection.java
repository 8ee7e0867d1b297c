// Stand-in for the platform's kd.bos.dataentity.metadata.DataEntityPropertyCollection: the ordered properties of a type, also looked up by name.
package kd.bos.dataentity.metadata;

public class DataEntityPropertyCollection extends java.util.ArrayList<kd.bos.dataentity.metadata.IDataEntityProperty> {
    public DataEntityPropertyCollection() { }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }
}
