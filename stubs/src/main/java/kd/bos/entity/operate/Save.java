// Stand-in for the platform class kd.bos.entity.operate.Save (skeleton; members as the code uses them).
package kd.bos.entity.operate;

public class Save {
    public Save() { }
}
