// Stand-in for the platform class kd.bos.entity.datamodel.IBillModel: the data of a bill page (the runner's host implements it).
package kd.bos.entity.datamodel;

public interface IBillModel extends kd.bos.entity.datamodel.IDataModel {
    kd.bos.dataentity.entity.DynamicObject getDataEntity();
    kd.bos.entity.MainEntityType getDataEntityType();
    Object getValue(String p0);
}
