/*
 * Sets up the unaudit operation for material costing info. It asks the platform to load the master
 * material, control strategy and creating org fields, then attaches
 * MaterialCalInfoUnAuditValidator, which reads exactly those three fields on each entity.
 */
package kd.bd.assistant.plugin.cal;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @desc 物料核算信息反审核
 **/
public class MaterialCalInfoUnAuditOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加必要的字段
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new MaterialCalInfoUnAuditValidator());
    }
}
