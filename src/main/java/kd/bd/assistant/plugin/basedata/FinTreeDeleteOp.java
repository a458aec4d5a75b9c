/*
 * Delete plug-in for a parent/child tree of financial-institution records. It loads the tree
 * fields and registers FinTreeDeleteValidator. At the end of the transaction it marks each parent
 * with no children left as a leaf, then asks the tmc tmbrm syncFinOrgService to delete the same
 * institutions by number, ignoring any failure.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FinTreeDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * 父节点
     */
    public static final String PARENT = "parent";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 编码
        fieldKeys.add("number");
        // 上级单位
        fieldKeys.add(PARENT);
        // 长编码
        fieldKeys.add("longnumber");
        // 层次
        fieldKeys.add("level");
        // 是否叶子节点
        fieldKeys.add("is_leaf");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new FinTreeDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        ORM orm = ORM.create();
        // Collects the number of every deleted record, including those whose parent is skipped,
        // and sends them to the sync service as one list.
        List<String> finOrgNoList = new ArrayList<String>(10);
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObject parentRef = data.getDynamicObject(PARENT);
            finOrgNoList.add(data.getString("number"));
            if (parentRef != null) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentRef.getPkValue(),
                        parentRef.getDataEntityType().getName());
                if (parent == null) {
                    // The parent was deleted in the same batch.
                    continue;
                }
                QFilter parentFilter = new QFilter(PARENT, "=", parent.getPkValue());
                // Checked at the end of the transaction, so only the remaining children count;
                // e.g. deleting A from a parent with children A and B leaves the parent unchanged,
                // while deleting both makes it a leaf.
                boolean existsChild = orm.exists(parent.getDataEntityType().getName(), new QFilter[] { parentFilter });
                if (!existsChild) {
                    parent.set("is_leaf", true);
                    orm.update(parent);
                }
            }
        }

        // 同步删除资金系统中的金融机构，失败时忽略
        try {
            DispatchServiceHelper.invokeBizService("tmc", "tmbrm", "syncFinOrgService", "deleteFinOrg",
                    new Object[] { finOrgNoList });
        } catch (Exception e1) {
        }
    }

}
