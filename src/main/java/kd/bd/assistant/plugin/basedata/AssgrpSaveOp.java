/*
 * Validates and normalises accounting dimension records on save. A validator rejects entities on
 * product-feature, value-source and naming rules. It reads stored records through query services
 * to compare them with the edited values. When the transaction starts, fields that do not belong
 * to each record's value type are blanked. After a "save", the flex entity and form metadata
 * caches are cleared.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;

public class AssgrpSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Fields that belong to the base-data and assistant-data value types;
     * beginOperationTransaction blanks whichever set does not match the record's type.
     */
    private static final String[] inBaseData = new String[]{"filterdesc", "filtercondition"};
    private static final String[] inAssistantBaseData = new String[]{"assistanttype"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // All checks run over the whole batch and each adds its own message, so one entity can
        // collect several errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // When the product has this blocking feature, every entity whose control strategy
                // is not "5" is rejected.
                if (ProductSettingServiceHelper.hasBlackFeature("fibd", "asstacttype")) {
                    Stream.of(dataEntities).filter(v -> !v.getDataEntity().getString("ctrlstrategy").equals("5"))
                            .forEach(v -> addErrorMessage(v, ResManager.loadKDString(
                                    "当前产品模式不支持该控制策略。", "AssgrpSaveOp_0", "bd-assistant-opplugin")));
                }

                // For value type "1", a source whose entity is a bill type with primary key DB
                // type VARCHAR, the string key the message names, is rejected. A missing value
                // source passes this check.
                Arrays.stream(dataEntities).filter(extEntity -> {
                    DynamicObject entity = extEntity.getDataEntity();
                    if ("1".equals(entity.getString("valuetype"))) {
                        if (null == entity.getDynamicObject("valuesource")) {
                            return false;
                        }
                        MainEntityType sourceEntityType =
                                MetadataServiceHelper.getDataEntityType(entity.getDynamicObject("valuesource").getPkValue().toString());
                        return sourceEntityType instanceof BillEntityType
                                && Types.VARCHAR == ((BillEntityType) sourceEntityType).getPrimaryKey().getDbType();
                    }
                    return false;
                }).forEach(entity -> addErrorMessage(entity, ResManager.loadKDString(
                        "不支持设置主键为字符串类型的值来源。", "AssgrpSaveOp_1", "bd-assistant-opplugin")));
                checkAsstNameUnique();
            }

            /**
             * 核算维度需要验证名字集团唯一
             */
            private void checkAsstNameUnique() {
                // Only control strategies "5" and "6" are checked for number format and name
                // uniqueness; other strategies pass this method untouched.
                List<String> shareCtrls = Arrays.asList("5", "6");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject asst = dataEntity.getDataEntity();
                    String ctrlStrategy = asst.getString("ctrlstrategy");
                    if (shareCtrls.contains(ctrlStrategy)) {
                        Boolean fromDatabase = asst.getDataEntityState().getFromDatabase();
                        String number = asst.getString("number");
                        // An existing record is treated as new for the number check when its
                        // stored number differs from the edited one, so a renumbered record must
                        // pass the pattern again.
                        if (fromDatabase) {
                            BusinessDataServiceHelper.loadSingle(asst.getPkValue(), "bd_asstacttype");
                            DynamicObject dbAssist = QueryServiceHelper.queryOne("bd_asstacttype", "number",
                                    new QFilter("id", "=", asst.getPkValue()).toArray());
                            if (Objects.nonNull(dbAssist) && !number.equals(dbAssist.getString("number"))) {
                                fromDatabase = false;
                            }
                        }

                        // Numbers must be ASCII letters and digits only, e.g. "AB12" passes and
                        // "A-1" fails. An existing record with an unchanged number skips this test
                        // and goes to the name check.
                        String regex = "^[a-z0-9A-Z]+$";
                        if (!fromDatabase &&!Pattern.matches(regex, number)) {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("核算维度的编码（%s）不允许有任何符号和中文，只能是英文大小写和数字。",
                                            "AssgrpSaveOp_3", "bd-assistant-opplugin"),
                                    number));
                        } else {
                            String asstName = asst.getString("name");
                            long createorgId = asst.getLong("createorg_id");
                            // 是否存在
                            boolean isExists = false;
                            // 不是新增的数据
                            if (asst.getDataEntityState().getFromDatabase()) {
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_asstacttype",
                                        "createorg,name,ctrlstrategy", new QFilter("id", "=", asst.getLong("id")).toArray());
                                // 组织, 控制策略和名称都没有变,不判断,
                                if (!(asstName.equals(dynamicObject.getString("name")) &&
                                        ctrlStrategy.equals(dynamicObject.getString("ctrlstrategy"))
                                        && createorgId == dynamicObject.getLong("createorg"))) {
                                    isExists = checkCurrNameExists(true, dataEntity, ctrlStrategy, asstName);
                                }
                            } else {
                                isExists = checkCurrNameExists(false, dataEntity, ctrlStrategy, asstName);
                            }

                            // The message is formatted with the clashing name.
                            if (isExists) {
                                addErrorMessage(dataEntity,
                                        String.format(
                                                ResManager.loadKDString("“名称” 值 “%s” 已存在，请输入其他值。",
                                                        "AssgrpSaveOp_2", "bd-assistant-opplugin"),
                                                asstName));
                                // The later entities in the batch are still checked.
                                continue;
                            }
                        }


                    }
                }
            }

            // Returns true when another record with the same name clashes under the given
            // strategy. Strategies other than "5" and "6" always return false. When fromDB is set,
            // the record's own id is excluded from the first query.
            private boolean checkCurrNameExists(boolean fromDB, ExtendedDataEntity dataEntity, String ctrlStrategy, String asstName) {
                boolean isExists = false;
                // Strategy "5" clashes with any record of the same name, whatever that record's
                // strategy.
                if ("5".equals(ctrlStrategy)) {
                    // 控制策略为集团,判断名称是否重复
                    QFilter filter = new QFilter("name", "=", asstName);
                    if (fromDB) {
                        filter.and("id", "!=", dataEntity.getDataEntity().getLong("id"));
                    }
                    isExists = QueryServiceHelper.exists("bd_asstacttype", filter.toArray());
                }
                if ("6".equals(ctrlStrategy)) {
                    // 控制策略为公司跨组织,判断名称是否重复
                    // 1.集团下的公用的核算维度
                    QFilter filter = new QFilter("name", "=", asstName);
                    // Strategy "6" first clashes with any strategy "5" record of the same name.
                    filter.and("ctrlstrategy", "=", "5");
                    if (fromDB) {
                        filter.and("id", "!=", dataEntity.getDataEntity().getLong("id"));
                    }
                    isExists = QueryServiceHelper.exists("bd_asstacttype", filter.toArray());
                    if (!isExists) {
                        // 2.在同一个组织树下的,非集团公用的核算维度
                        Long createOrg = dataEntity.getDataEntity().getLong("createorg_id");
                        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10",
                                Collections.singletonList(createOrg), true);
                        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", createOrg);
                        if (!superOrgIds.isEmpty()) {
                            orgIds.addAll(superOrgIds);
                        }
                        QFilter orgFilter = new QFilter("createorg", "in", orgIds);
                        orgFilter.and("name", "=", asstName);
                        orgFilter.and("ctrlstrategy", "=", "6");
                        orgFilter.and("id", "!=", dataEntity.getDataEntity().getLong("id"));
                        isExists = QueryServiceHelper.exists("bd_asstacttype", orgFilter.toArray());
                    }
                }
                return isExists;
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final String baseData = "1";
        final String assistantBaseData = "2";
        final String other = "3";
        // Value type "1" blanks assistanttype, "2" blanks the two filter fields, and "3" blanks
        // all three; any other type is left as it is.
        for (DynamicObject entity : e.getDataEntities()) {
            String type = (String) entity.get("valuetype");

            switch (type) {
                case baseData:
                    repairInvalidData(entity, inAssistantBaseData);
                    break;
                case assistantBaseData:
                    repairInvalidData(entity, inBaseData);
                    break;
                case other:
                    repairInvalidData(entity, (String[]) ArrayUtils.addAll(inBaseData, inAssistantBaseData));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 数据兼容，将不同类型对应的值的不同的属性存储为null值。
     */
    private void repairInvalidData(DynamicObject entity, String[] array) {
        // A non-empty string becomes "", while an empty string or any other non-null value becomes
        // null, and null values are left alone. For example, "x" becomes "" and "" becomes null.
        for (String key : array) {
            Object object = entity.get(key);
            if (object != null) {
                if ((object instanceof String) && !"".equals(object.toString())) {
                    entity.set(key, "");
                } else {
                    entity.set(key, null);
                }
            }
        }
    }

    /**
     * 清除元数据缓存
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the "save" operation key clears the caches; other operation keys leave cached flex
        // metadata in place.
        if (e.getOperationKey().equals("save")) {
            FlexEntityMetaUtils.clearFlexEntityMeta();
            FlexFormMetaUtils.clearFlexFormMeta();
        }
    }
}
