/*
 * Checks cost-center value-mapping configurations when they are saved, then clears their cached
 * lookups. onPreparePropertys makes sure the referenced fields are loaded. The validator added in
 * onAddValidators rejects a record whose business object, and bill type when one is set, is
 * already used by another bos_costcenterfieldmap record. After the transaction, the per-entity
 * config and enable entries in the macc application cache are removed so that later reads reload
 * them.
 */
package kd.bd.assistant.opplugin.costcenter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取值配置的保存插件
 */

public class CostCenterSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator and the cache cleanup below read businessbill and billtype from the data
        // entities, so these keys are added to the fields the operation loads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costcenterfield");
        fieldKeys.add("sourcefield");
        fieldKeys.add("sourcefieldtype");
        fieldKeys.add("entryentity");
        fieldKeys.add("enable");
        fieldKeys.add("billtype");
        fieldKeys.add("businessbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (dataEntities != null && dataEntities.length != 0) {
                    for (ExtendedDataEntity data : dataEntities) {
                        DynamicObject dataEntity = data.getDataEntity();
                        DynamicObject businessBill = dataEntity.getDynamicObject("businessbill");
                        if (businessBill != null) {
                            String businessBillNumber = businessBill.getString("number");
                            // The filter matches on the business object's number. Bill type
                            // narrows the match only when one is chosen, so a record without a
                            // bill type clashes with any other record on the same business object.
                            QFilter qFilter = new QFilter("businessbill", "=", businessBillNumber);
                            DynamicObject billType = dataEntity.getDynamicObject("billtype");
                            if (billType != null) {
                                Long billTypeId = billType.getLong("id");
                                qFilter.and("billtype", "=", billTypeId);
                            }


                            //获取当前表单id
                            Long id = dataEntity.getLong("id");
                            // Excluding the record's own id lets an existing configuration be
                            // saved again without finding itself as a duplicate.
                            qFilter.and("id", "!=", id);
                            // One hit is enough: its number and name fill the error message, and
                            // the error is attached to this entity alone.
                            DynamicObject existFieldMap = QueryServiceHelper.queryOne("bos_costcenterfieldmap", "number,name", qFilter.toArray());
                            if (existFieldMap != null) {
                                this.addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。当前业务对象与取值配置单【%1$s/%2$s】重复。", "CostCenterSaveOp_0", "bd-assistant-opplugin"), existFieldMap.getString("number"), existFieldMap.getString("name")));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                // A configuration without a business object has no cached entries to drop.
                if (dataEntity.getDynamicObject("businessbill") == null) {
                    continue;
                }
                String entityNum = dataEntity.getDynamicObject("businessbill").getString("number");
                // For business object number X, the removed keys are costcenter:Xcostcenterconfig
                // and costcenter:Xcostcenterenable. Removal happens after the transaction, so
                // readers reload from the stored settings.
                String configCacheKey = entityNum.concat("costcenterconfig");
                String enableCacheKey = entityNum.concat("costcenterenable");
                AppCache.get("macc").remove("costcenter:" + configCacheKey);
                AppCache.get("macc").remove("costcenter:" + enableCacheKey);
            }
        }

    }

}
