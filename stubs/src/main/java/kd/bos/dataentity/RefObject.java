// Stand-in for the platform class kd.bos.dataentity.RefObject (skeleton; members as the code uses them).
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
