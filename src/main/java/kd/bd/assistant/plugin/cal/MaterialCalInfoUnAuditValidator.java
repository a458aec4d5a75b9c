/*
 * Blocks unauditing material costing info when a material already has opening balances or
 * current-period business, unless a cal_dbparam switch turns the check off. Entities are first
 * grouped by control strategy. One shared lookup is then made through CalBalanceValidator, and a
 * second pass over the same entities marks each hit with a fatal error.
 */
package kd.bd.assistant.plugin.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.cal.CalBalanceValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialCalInfoUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 参数关闭了反审核校验时直接跳过
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("cal_dbparam", new QFilter("key", "=", "calinfo_unaudit_check")
                .and("value", "=", "false")
                .toArray());
        // A parameter row whose key is calinfo_unaudit_check and whose value is "false" disables
        // the whole check; with no such row, validation runs.
        if (dynamicObject != null) {
            return;
        }

        // 公共物料ID
        Set<Long> pubMaterialIds = new HashSet<>(16);
        // 专用物料按组织进行分组
        Map<Long, Set<Long>> privateOrg2MaterialIds = new HashMap<>(16);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            Long createorgid = info.getLong("createorg_id");

            // Only strategies "7" and "5" are collected. "7" materials are grouped under their
            // creating org, "5" materials go into one flat set, and rows with any other strategy
            // are never checked.
            if ("7".equals(ctrlstrategy)) {
                Set<Long> materialids = privateOrg2MaterialIds.computeIfAbsent(createorgid, k -> new HashSet<>(4));
                materialids.add(masterid);
            } else if ("5".equals(ctrlstrategy)) {
                pubMaterialIds.add(masterid);
            }
        }

        // 获取存在期初数据或者当期发生业务的物料
        Set<Object> materialIdOrgIds = CalBalanceValidator.getNotZeroBalMaterial(pubMaterialIds, privateOrg2MaterialIds);

        String errmsg = ResManager.loadKDString("%1$s：物料有期初数据或者当期已发生业务，不允许修改", "MaterialCalInfoUnAuditValidator_0", "bd-assistant-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            DynamicObject material = info.getDynamicObject("masterid");
            String matNum = material.getString("number");
            Long createorgid = info.getLong("createorg_id");
            // For strategy "7" the lookup key is the org id and the material id joined by "#",
            // e.g. org 100 and material 200 give "100#200". Strategy "5" looks up the bare Long
            // material id.
            if ("7".equals(ctrlstrategy) && materialIdOrgIds.contains(createorgid + "#" + masterid)) {
                addFatalErrorMessage(dataEntity, String.format(errmsg, matNum));
            } else if ("5".equals(ctrlstrategy) && materialIdOrgIds.contains(masterid)) {
                addFatalErrorMessage(dataEntity, String.format(errmsg, matNum));
            }
        }

    }
}
