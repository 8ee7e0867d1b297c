// Stand-in for the platform class kd.bos.form.control.Vector: an icon control that is clicked like a button.
package kd.bos.form.control;

public class Vector extends kd.bos.form.control.Button {
    public Vector() { }
}
