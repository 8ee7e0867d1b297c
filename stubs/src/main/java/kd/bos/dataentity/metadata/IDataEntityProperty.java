// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a named property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getAlias();

    String getName();
}
