// Stand-in for the platform class kd.bos.orm.impl.ORMImpl (skeleton; members as the code uses them).
package kd.bos.orm.impl;

public class ORMImpl extends kd.bos.orm.ORM {
    public ORMImpl() { }
}
