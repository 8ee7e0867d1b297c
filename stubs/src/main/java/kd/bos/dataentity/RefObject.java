// Stand-in for the platform class kd.bos.dataentity.RefObject: the members the code uses.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() { }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
