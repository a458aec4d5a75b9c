// Stand-in for the host platform's class: deletes straight from the store, without plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : ORM.find(entity, "id", filters)) {
            ORM.delete(entity, obj.getPkValue());
            count++;
        }
        return count;
    }
}
