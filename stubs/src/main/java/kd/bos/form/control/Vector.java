// Stand-in for the platform class kd.bos.form.control.Vector (skeleton; members as the code uses them).
package kd.bos.form.control;

public class Vector extends kd.bos.form.control.Control {
    public Vector() { }
}
