// Stand-in for the platform class kd.bos.dataentity.TypesContainer (skeleton; members as the code uses them).
package kd.bos.dataentity;

public class TypesContainer {
    public static Object getOrRegisterSingletonInstance(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
