// Stand-in for the platform class kd.bos.entity.operate.Save: the members the code uses.
package kd.bos.entity.operate;

public class Save {
    public Save() { }
}
