// Stand-in for the host platform's class: the base of data entities, holding the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
