// Stand-in for the platform class kd.bos.dataentity.metadata.ISimpleProperty (skeleton; members as the code uses them).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends kd.bos.dataentity.metadata.IDataEntityProperty {
}
