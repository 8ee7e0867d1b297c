// Stand-in for the platform's kd.bos.orm.impl.ORMImpl: the ORM implementation.
package kd.bos.orm.impl;

public class ORMImpl extends kd.bos.orm.ORM {
    public ORMImpl() { }
}
