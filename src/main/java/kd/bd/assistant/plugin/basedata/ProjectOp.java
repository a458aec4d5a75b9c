/*
 * Runs the project basedata ("bd_project") operations: it checks submit, delete and unaudit
 * requests, then adjusts the data inside the operation transaction for submit, audit and delete.
 * onPreparePropertys lists the fields that both the validator and beginOperationTransaction read
 * from the operation's entities. A single anonymous validator dispatches on the operation key.
 * Submit is checked against the "enableupdatenotsys" basedata parameter. Delete and unaudit reload
 * each project to check its status, its children and, for unaudit, the refcheck flag. Inside the
 * transaction, submit fills default organisations, audit marks a parent as non-leaf, and delete
 * marks as leaf any parent whose whole set of children is being removed.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProjectOp extends AbstractOperationServicePlugIn {

    /**
     * Key of the leaf flag field, written as the chars '1' and '0' by batchDeleteOperate and
     * updateParentPro and read as a boolean by updateParentPro.
     */
    private static final String ISLEAF = "isleaf";
    /**
     * Resource project name passed to ResManager.loadKDString, so every localized error message
     * here is looked up under the same project.
     */
    private static final String BASEDATA_ASSISTANT_OPPLUGIN = "bd-assistant-opplugin";

    /**
     * Adds the fields that later steps read from the operation entities: parent for the leaf
     * handling, createorg for the submit defaults, and systemtypebase, issys and name for the
     * submit check.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add("fullname");
        e.getFieldKeys().add(ISLEAF);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("pmascreateorg");
        e.getFieldKeys().add("department");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("systemtypebase");
        e.getFieldKeys().add("issys");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // One validator serves every operation; it acts only on submit, delete and unaudit, and
        // every other key (audit included) passes without errors.
        e.addValidator(
                new AbstractValidator() {
                    @Override
                    public void validate() {
                        String operateKey = this.getOperateKey();
                        switch (operateKey) {
                            case "submit":
                                validateSubmit(e);
                                break;
                            case "delete":
                                validateDelete(e);
                                break;
                            case "unaudit":
                                validateUnAudit(e);
                                break;
                            default:
                                break;
                        }

                    }

                    // Errors are raised only when the basedata parameter is off or absent, the
                    // project is not issys, and its system type has a non-empty number other than
                    // SYS or BAMP. For example, issys false with number "XYZ" fails, number "sys"
                    // passes, and a null system type passes.
                    private void validateSubmit(AddValidatorsEventArgs e) {
                        ExtendedDataEntity[] dataEntities = getDataEntities();
                        Long orgId = RequestContext.get().getOrgId();
                        AppParam appParam = new AppParam();
                        appParam.setAppId("basedata");
                        appParam.setOrgId(orgId);
                        appParam.setViewType("15");
                        appParam.setActBookId(9999L);
                        Object enableUpdateNotSys = getAppParameter("enableupdatenotsys", "basedata");
                        // A missing parameter counts as false, so the check then runs.
                        boolean canUpdateNotSys = (enableUpdateNotSys != null) && (Boolean) enableUpdateNotSys;
                        if (!canUpdateNotSys) {
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                DynamicObject systemTypeBase = (DynamicObject) dataEntity.getValue("systemtypebase");
                                // Projects flagged issys are skipped before their system type is
                                // examined.
                                boolean isSys = (Boolean) dataEntity.getValue("issys");
                                if (isSys) {
                                    continue;
                                }
                                if (systemTypeBase != null) {
                                    String number = systemTypeBase.getString("number");
                                    if (StringUtils.isNotEmpty(number)) {
                                        // The comparison ignores case, and the empty branch lets
                                        // these two numbers through.
                                        if (StringUtils.equalsIgnoreCase("SYS", number) || StringUtils.equalsIgnoreCase("BAMP", number)) {
                                        } else {
                                            String formatText = String.format(ResManager.loadKDString(
                                                    "参数设置不允许修改非基础服务云、系统服务云创建的%s。",
                                                    "ProjectOp_4", BASEDATA_ASSISTANT_OPPLUGIN), dataEntity.getValue("name"));
                                            addErrorMessage(dataEntity, formatText);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each project is reloaded in full from bd_project because prostatus is not
                    // among the prepared fields. The two checks are independent, so one entity can
                    // collect both errors.
                    private void validateDelete(AddValidatorsEventArgs e) {
                        ExtendedDataEntity[] dataEntities = getDataEntities();

                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject obj = dataEntity.getDataEntity();

                            DynamicObject pro = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bd_project");
                            DynamicObject proStatus = pro.getDynamicObject("prostatus");
                            // Any project status being set blocks deletion, whatever that status
                            // is.
                            if (proStatus != null) {
                                String formatText = String.format(
                                        ResManager.loadKDString(
                                                "项目：%s，已被立项不能删除。","ProjectOp_0",
                                                BASEDATA_ASSISTANT_OPPLUGIN),
                                        obj.getString("name"));
                                addErrorMessage(dataEntity, formatText);

                            }
                            // Children are found by querying the database for rows whose parent is
                            // this project, loading only id. Any stored child blocks the delete,
                            // including a child that is part of the same batch.
                            QFilter qFilter = new QFilter("parent", "=", obj.getPkValue());
                            DynamicObject[] load = BusinessDataServiceHelper.load("bd_project", "id",
                                    new QFilter[]{qFilter});
                            if (load.length > 0) {
                                String formatText = String.format(
                                        ResManager.loadKDString(
                                                "项目：%s，已存在子项目不能删除。","ProjectOp_1",
                                                BASEDATA_ASSISTANT_OPPLUGIN),
                                        obj.getString("name"));
                                addErrorMessage(dataEntity, formatText);
                            }
                        }

                    }

                    // Applies three independent checks to a fresh load of each project: the
                    // refcheck flag, a set project status, and existing children in the database.
                    private void validateUnAudit(AddValidatorsEventArgs e) {
                        ExtendedDataEntity[] dataEntities = getDataEntities();

                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject obj = dataEntity.getDataEntity();

                            DynamicObject pro = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bd_project");
                            int refCheck = pro.getInt("refcheck");
                            // 增加校验基础服务云、系统服务云对项目 是否被引用的验证
                            if (refCheck == 1) {
                                // The cloud name is found by matching each cloud's number against
                                // the project's systemtype, ignoring case. If no cloud matches,
                                // cloudName stays null and String.format prints "null" in the
                                // message.
                                DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
                                String cloudName = null;
                                for (DynamicObject cloud : clouds) {
                                    if (cloud.getString("number").equalsIgnoreCase(pro.getString("systemtype"))) {
                                        cloudName = cloud.getString("name");
                                        break;
                                    }
                                }
                                String formatText = String.format(
                                        ResManager.loadKDString(
                                                "该项目已被“%s”引用，不允许反审核。","ProjectOp_5",
                                                BASEDATA_ASSISTANT_OPPLUGIN),
                                        cloudName);
                                addErrorMessage(dataEntity, formatText);
                            }

                            DynamicObject prostatus = pro.getDynamicObject("prostatus");
                            if (prostatus != null) {
                                String formatText = String.format(
                                        ResManager.loadKDString(
                                                "项目：%s，已被立项不能反审核。","ProjectOp_2",
                                                BASEDATA_ASSISTANT_OPPLUGIN),
                                        obj.getString("name"));
                                addErrorMessage(dataEntity, formatText);
                            }
                            // This is the same database child query as in validateDelete, so any
                            // stored child blocks unaudit.
                            QFilter qFilter = new QFilter("parent", "=", obj.getPkValue());
                            DynamicObject[] load = BusinessDataServiceHelper.load("bd_project", "id",
                                    new QFilter[]{qFilter});
                            if (load.length > 0) {
                                String formatText = String.format(
                                        ResManager.loadKDString(
                                                "项目：%s，已存在子项目不能反审核。","ProjectOp_3",
                                                BASEDATA_ASSISTANT_OPPLUGIN),
                                        obj.getString("name"));
                                addErrorMessage(dataEntity, formatText);
                            }
                        }

                    }
                });

    }

    /**
     * Works on the operation's own DynamicObjects: submit changes them in place, while audit and
     * delete load and save the parent projects separately.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                for (DynamicObject obj : dataEntities) {
                    // Empty organisation fields fall back to createorg. For example, a project
                    // submitted with only createorg X ends with pmascreateorg, department and
                    // createorg all set to X.
                    if (obj.getDynamicObject("pmascreateorg") == null) {
                        obj.set("pmascreateorg", obj.getDynamicObject("createorg"));
                    }
                    if (obj.getDynamicObject("department") == null) {
                        obj.set("department", obj.getDynamicObject("createorg"));
                    }
                }
                break;
            case "audit":
                for (DynamicObject obj : dataEntities) {
                    // Each audited project with a parent triggers its own load of that parent and,
                    // when needed, its own save.
                    updateParentPro(obj);
                }
                break;
            case "delete":
                batchDeleteOperate(dataEntities);
                break;
            default:
                break;
        }

    }

    /**
     * Groups the deleted project ids by parent, then reloads every stored child of each parent. A
     * parent becomes a leaf when the two counts are equal. For example, if P has stored children
     * A, B and C, deleting A and B gives 2 against 3 and P is untouched, while deleting all three
     * gives 3 against 3 and P is marked leaf. Only the sizes are compared.
     */
    protected void batchDeleteOperate(DynamicObject[] dataEntities) {
        // 所有子节点都被删除的父节点标记为叶子节点
        Map<Object, Set<Object>> fatherMap = new HashMap<>(16);
        for (DynamicObject entry : dataEntities) {
            DynamicObject parent = entry.getDynamicObject("parent");
            if (parent != null) {
                // The children are kept in a set, so duplicate entities with the same pk count
                // once.
                if (fatherMap.containsKey(parent.getPkValue())) {
                    fatherMap.get(parent.getPkValue()).add(entry.getPkValue());
                } else {
                    Set<Object> children = new HashSet<>(16);
                    children.add(entry.getPkValue());
                    fatherMap.put(parent.getPkValue(), children);
                }
            }
        }
        Map<Object, Set<Object>> fatherMapDb = new HashMap<>(16);
        for (Object parentId : fatherMap.keySet()) {
            // The parent pk is converted to Long through its string form, so it must be numeric.
            QFilter qFilter = new QFilter("parent", "=", Long.valueOf(parentId.toString()));
            DynamicObject[] children = BusinessDataServiceHelper
                    .load("bd_project", "id,parent", new QFilter[]{qFilter});
            fatherMapDb.put(parentId, Arrays.stream(children).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
        }

        Set<Long> parentSet = new HashSet<>(16);
        for (Map.Entry<Object, Set<Object>> entry : fatherMap.entrySet()) {
            Object parentId = entry.getKey();
            if (entry.getValue().size() == fatherMapDb.get(parentId).size()) {
                parentSet.add(Long.valueOf(parentId.toString()));
            }
        }
        // Returns early so that nothing is loaded or saved when no parent qualifies.
        if (parentSet.isEmpty()) {
            return;
        }
        // Loads the whole parent objects with the bd_project type so that the save writes complete
        // records.
        DynamicObject[] parents = BusinessDataServiceHelper.load(parentSet.toArray(new Long[]{}),
                EntityMetadataCache.getDataEntityType("bd_project"));
        for (DynamicObject parent : parents) {
            parent.set(ISLEAF, '1');
        }
        SaveServiceHelper.save(parents);
    }

    /**
     * Reloads the parent from the database and saves it only if its leaf flag is currently true. A
     * parent that is already non-leaf costs one load and no save.
     */
    private void updateParentPro(DynamicObject obj) {
        DynamicObject parent = (DynamicObject) obj.get("parent");
        if (parent != null) {
            DynamicObject parentPro = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
                    "bd_project");
            if (parentPro != null) {
                boolean isLeaf = parentPro.getBoolean(ISLEAF);
                if (isLeaf) {
                    parentPro.set(ISLEAF, '0');
                    SaveServiceHelper.save(new DynamicObject[]{parentPro});
                }
            }
        }

    }

    /**
     * Resolves the app id from the app number, then reads the parameter from the cache for the
     * current org, view type "15" and account book 0. Returns the raw value, which may be null;
     * validateSubmit calls it for "basedata".
     */
    public static Object getAppParameter(String paramKey, String appNumber) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        Long orgId = RequestContext.get().getOrgId();
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, "15", orgId, actBookId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }

}
