/*
 * Keeps the accounting-purpose tree consistent when records are saved under a parent. Before the
 * transaction, each parent that is still a leaf gets a generated child copied from it. That child
 * is saved through a nested "save" whose option carries "end". After the transaction, when the
 * parent has exactly one other child and the saved record has none, that other child is promoted
 * into the parent's place. Both steps stop when the operation option holds "end", which keeps the
 * nested save from recursing.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
   * 核算用途的保存操作插件
   **/
public class AcctPurposeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds these fields to the load list so the data entities passed to the later transaction
     * events carry them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("createorg");
        fieldKeys.add("ctrlstrategy");
        fieldKeys.add("parent");
        fieldKeys.add("comment");
        fieldKeys.add("level");
        fieldKeys.add("enable");
        fieldKeys.add("status");
    }

    /**
     * Each saved record whose parent is still a leaf causes a new child to be created under that
     * parent. The child copies the parent's fields, and all such children go through one nested
     * save. The nested save carries the variable "end", so it creates no further children.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (operateOption.containsVariable("end")) {
            return;
        }
        List<Long> needPIds = new ArrayList<>(8);
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObject dynamicObject = data.getDynamicObject("parent");
            if (dynamicObject != null) {
                Long parentId = dynamicObject.getLong("id");
                // Only leaf parents get a generated child. Any non-leaf parent sets "end" on this
                // operation's own option, which makes the after-transaction step skip the whole
                // batch, not just this record.
                if (dynamicObject.getBoolean("isleaf")) {
                    needPIds.add(parentId);
                } else {
                    operateOption.setVariableValue("end", "false");
                }
            }
        }
        // A fresh option is used for the nested save so that it carries only "end".
        OperateOption op = OperateOption.create();
        if (needPIds.size() > 0) {
            op.setVariableValue("end", "false");
            DynamicObject[] pDys = BusinessDataServiceHelper.load(
                    needPIds.toArray(), EntityMetadataCache.getDataEntityType("bd_acctpurpose"));
            DynamicObject[] addNewDnys = new DynamicObject[pDys.length];
            for (int i = 0; i < pDys.length; i++) {
                // 点击保存后生成新数据并执行保存
                DynamicObject bdAcctProp = BusinessDataServiceHelper.newDynamicObject("bd_acctpurpose");
                bdAcctProp.set("name", pDys[i].get("name"));
                bdAcctProp.set("comment", pDys[i].get("comment"));
                bdAcctProp.set("enable", pDys[i].get("enable"));
                bdAcctProp.set("status", pDys[i].get("status"));
                bdAcctProp.set("createorg", pDys[i].get("createorg"));
                bdAcctProp.set("ctrlstrategy", pDys[i].get("ctrlstrategy"));
                bdAcctProp.set("parent", pDys[i]);
                // The generated number is the parent's number followed by its level as an integer,
                // e.g. number "A01" at level "2" gives "A012". A non-numeric level throws
                // NumberFormatException.
                bdAcctProp.set("number", pDys[i].getString("number") + Integer.parseInt(pDys[i].getString("level")));
                addNewDnys[i] = bdAcctProp;
            }
            OperationServiceHelper.executeOperate("save", "bd_acctpurpose", addNewDnys, op);
        }
    }

    /**
     * Returns at once when "end" is present. Otherwise, for a record with a parent, it loads two
     * lists: the siblings under that parent excluding the record itself, and the record's own
     * children.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (operateOption.containsVariable("end")) {
            return;
        }
        for (DynamicObject data : e.getDataEntities()) {
            Long id = data.getLong("id");
            DynamicObject dynamicObject = data.getDynamicObject("parent");
            if (dynamicObject != null) {
                Long parentId = dynamicObject.getLong("id");
                // Siblings are records under the same parent other than this one; children are
                // records whose parent is this one. Only ids are loaded.
                QFilter siblingFilter = new QFilter("parent", "=", parentId);
                QFilter notSelfFilter = new QFilter("id", "!=", id);
                QFilter childFilter = new QFilter("parent", "=", id);
                DynamicObject[] siblings = BusinessDataServiceHelper.load("bd_acctpurpose", "id", new QFilter[]{siblingFilter, notSelfFilter});
                DynamicObject[] children = BusinessDataServiceHelper.load("bd_acctpurpose", "id", new QFilter[]{childFilter});
                DynamicObject[] changed = new DynamicObject[3];
                // The restructuring happens only when exactly one sibling exists and this record
                // has no children.
                if (siblings.length == 1 && children.length == 0) {
                    changed[0] = BusinessDataServiceHelper.loadSingle(siblings[0].getLong("id"), EntityMetadataCache.getDataEntityType("bd_acctpurpose"));
                    // The sibling takes its parent's parent and moves one level up; it is no
                    // longer a leaf.
                    changed[0].set("parent", changed[0].getDynamicObject("parent").getDynamicObject("parent"));
                    changed[0].set("level", Integer.parseInt(changed[0].getString("level")) - 1);
                    changed[0].set("isleaf", false);

                    // The old parent is reloaded in full, hung under the promoted sibling one
                    // level deeper, and marked as a leaf.
                    changed[1] = BusinessDataServiceHelper.loadSingle(parentId, EntityMetadataCache.getDataEntityType("bd_acctpurpose"));
                    changed[1].set("parent", changed[0]);
                    changed[1].set("level", Integer.parseInt(changed[1].getString("level")) + 1);
                    changed[1].set("isleaf", true);

                    // Swapping long numbers puts the promoted sibling on the parent's old path and
                    // the parent on the sibling's old path.
                    String longNumber = changed[0].getString("longnumber");
                    changed[0].set("longnumber", changed[1].getString("longnumber"));
                    changed[1].set("longnumber", longNumber);

                    // The saved record is reparented under the promoted sibling, so G→P→{S, D}
                    // becomes G→S→{P, D}.
                    changed[2] = data;
                    changed[2].set("parent", changed[0]);
                    // All three objects are written in one direct save call rather than through a
                    // nested operation.
                    SaveServiceHelper.save(changed);
                }
            }

        }
    }
}
