/*
 * Works until nothing changes. deleteIds starts with every id in the batch. Each pass checks the
 * stored children of every id still in the set. A node with a child outside the set is refused and
 * removed, which starts another pass, since its parent now has a child that stays. For a batch {A,
 * B}, where B is A's child and B has a child C outside the batch, B is refused, and A is refused
 * in the same pass or the next.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Refuses deleting a tree node that still has children not deleted with it. A refused node stays,
 * so its own parent is then refused too.
 */
public class FinTreeDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> deleteIds = new HashSet<Long>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            deleteIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        // Starts as true only so that the first pass runs; the loop ends after a pass that refuses
        // nothing.
        boolean refused = true;
        while (refused) {
            refused = false;
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject data = dataEntity.getDataEntity();
                // A node already refused is skipped, so it gets exactly one message.
                if (!deleteIds.contains(data.getLong("id"))) {
                    continue;
                }
                // Children are found by the parent field named by FinTreeDeleteOp.PARENT, in the
                // same entity being deleted.
                QFilter childFilter = new QFilter(FinTreeDeleteOp.PARENT, "=", data.getPkValue());
                for (DynamicObject child : QueryServiceHelper.query(this.getEntityKey(), "id", new QFilter[] { childFilter })) {
                    if (!deleteIds.contains(child.getLong("id"))) {
                        deleteIds.remove(data.getLong("id"));
                        refused = true;
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("“%s”存在下级，请先删除下级。", "FinTreeDeleteValidator_1", "bd-assistant-opplugin"),
                                data.getString("number")));
                        // One child that stays is enough; the other children of this node are not
                        // checked.
                        break;
                    }
                }
            }
        }
    }
}
