// Stand-in for the platform class kd.bos.entity.qing.IQingDataProvider: an analytics (Qing) data provider; its pages of rows are read by the analytics page.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    kd.bos.entity.qing.QingData getData(String p0, int p1, int p2);

    kd.bos.entity.qing.QingMeta getMeta(String p0);
}
