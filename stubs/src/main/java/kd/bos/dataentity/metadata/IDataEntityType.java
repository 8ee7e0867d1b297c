// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: a data entity type with its properties.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    kd.bos.dataentity.metadata.DataEntityPropertyCollection getProperties();
}
