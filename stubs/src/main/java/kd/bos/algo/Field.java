// Stand-in for the platform's kd.bos.algo.Field: a named, typed column of a DataSet.
package kd.bos.algo;

public class Field {
    private String name;
    private DataType dataType;

    public Field() { }

    public Field(String name, kd.bos.algo.DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    DataType type() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
