// Stand-in for the host platform's class: saves straight into the store, without plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = ORM.save(objs[i]);
        }
        return pks;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
