// Stand-in for the platform class kd.bos.dataentity.metadata.ISimpleProperty: the members the code uses.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends kd.bos.dataentity.metadata.IDataEntityProperty {
}
