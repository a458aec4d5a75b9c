/*
 * Imports reimbursement level settings per employee, and only in overwrite modes. Each bill is
 * validated before it is saved, and afterwards the employee's level-to-company relation is
 * rebuilt. beforeSave drops any bill that beforeImportData rejects. That check resolves each
 * entry's company and level into orgMap and levelMap, finds the single user with the matching
 * number, and sets the bill id to that user's id; it refuses audited settings and companies
 * outside the user's departments. After a successful save, entries are rebuilt from the same
 * caches and passed to ErReimburseSettingUtil.updateRelation.
 */
package kd.bd.assistant.opplugin.er.daily;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.er.util.ErReimburseSettingUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 报销级别设置导入插件
 *
 */
public class ErReimburseSettingImportDataOp extends BatchImportPlugin {

    private Log log = LogFactory.getLog(ErReimburseSettingImportDataOp.class);
    /**
     * Keyed by company number and level number joined with '#', for example C01#L2, and holding
     * the loaded er_reimburselevel object. It lives for the plugin instance, is filled during
     * validation and is read when entries are built after save.
     */
    private Map<String, Object> levelMap = new HashMap<>(8);
    /**
     * Maps company number to its bos_org object. It is cleared per bill, so its values are the
     * companies looked up while checking that bill, which the department comparison relies on.
     */
    private Map<String, Object> orgMap = new HashMap<>(8);

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Removes the first option whose value is reimburselevel from the list returned by the
        // base class, then returns that list.
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        Iterator<ComboItem> iterator = overrideFieldsConfig.iterator();
        while (iterator.hasNext()) {
            ComboItem comboItem=iterator.next();
            if("reimburselevel".equals(comboItem.getValue())){
                iterator.remove();
                break;
            }
        }
        return overrideFieldsConfig;
    }


    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while(iterator.hasNext()){
            ImportBillData data=iterator.next();
            // Rejected bills are removed through the iterator, so only bills that passed every
            // check reach save.
            boolean beforeImportData = beforeImportData(data, this.ctx.getOption(), logger);
            if(!beforeImportData){
                iterator.remove();
            }
        }
    }

    private boolean beforeImportData(ImportBillData importData, Map<String, Object> option, ImportLogger importlogs) {
        JSONObject data = importData.getData();
        String importType = (String)option.get("importtype");
        // The 'new' import type is refused outright. The first failing check logs against the
        // bill's start row and ends the check.
        if(importType !=null && "new".equals(importType)){
            //不支持新增导入
            log.info(String.format("导入的数据不支持新增操作:%s",data));
            importlogs.log(importData.getStartIndex(), ResManager.loadKDString("不支持新增导入, 请选择'覆盖'或'覆盖新增'", "ErReimburseSettingImportDataOp_0", "bd-assistant-opplugin")).fail();
            return false;
        }
        JSONArray reimburseentry = (JSONArray)data.get("reimlevelentry");
        // Clearing here limits the company cache to this bill, which the later department
        // comparison needs.
        if(orgMap.size() != 0){
            orgMap.clear();
        }
        //校验每行的公司和报销级别是否存在
        for (int i = 0; i < reimburseentry.size(); i++) {
            Map<String,String> reimburseLevel = (Map)reimburseentry.getJSONObject(i).get("entryreimburselevel");
            if(reimburseLevel != null){
                String reimburseLevelNumber = reimburseLevel.get("number");
                String companyNumber = reimburseentry.getJSONObject(i).getJSONObject("company").getString("number");
                DynamicObject company = (DynamicObject)this.getOrgByNum(companyNumber);
                // A cached level skips the database lookup. The company was still fetched above
                // through getOrgByNum, so it enters orgMap for this bill.
                Object level = levelMap.get(companyNumber + "#" + reimburseLevelNumber);
                if(level == null){
                    if(company == null){
                        importlogs.log(importData.getStartIndex(), String.format(ResManager.loadKDString("公司 %s 不存在，请修正对应的公司。", "ErReimburseSettingImportDataOp_5", "bd-assistant-opplugin"), companyNumber)).fail();
                        return false;
                    }
                    // The level must be visible to the company under base-data control and
                    // enabled; only its number is loaded.
                    QFilter er_reimburselevelFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", (Long)company.getPkValue());
                    DynamicObject remburseLevel = BusinessDataServiceHelper.loadSingle("er_reimburselevel", "number", new QFilter[]{er_reimburselevelFilter, QFilter.of("number=? and enable='1'",reimburseLevelNumber)});
                    if(remburseLevel == null){
                        //忽略该数据
                        log.info(String.format("报销级别 %s 不存在，请修正对应的报销级别", reimburseLevelNumber));
                        importlogs.log(importData.getStartIndex(), String.format(ResManager.loadKDString("报销级别 %s 不存在，请修正对应的报销级别", "ErReimburseSettingImportDataOp_1", "bd-assistant-opplugin"), reimburseLevelNumber)).fail();
                        return false;
                    }
                    //公司编码#报销级别编码
                    levelMap.put(companyNumber + "#" + reimburseLevelNumber,remburseLevel);
                }
            }
        }

        Object number = data.get("number");
        // A bill without an employee number is dropped with only a log line and no import log
        // entry.
        if(!data.containsKey("number")){
            log.info(data + "，这条记录excel没有包含number, number是必录的！！！");
            return false;
        }
        // The employee number is matched against bos_user. Zero hits fail with a message, one hit
        // proceeds, and several hits drop the bill with only a log line.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,entryentity,entryentity.dpt", new QFilter[]{QFilter.of("number=?",number)});
        //根据员工编码人员存在，才允许导入
        if(users == null || users.length < 1){
            importlogs.log(importData.getStartIndex(), String.format(ResManager.loadKDString("员工编码%s不存在，请修改", "ErReimburseSettingImportDataOp_2", "bd-assistant-opplugin"), number)).fail();
            return false;
        }
        //只允许有一条数据
        else if(users.length == 1){
            // The setting's id is the user's id. This lets the overwrite import find the existing
            // setting, and save later reads this id back as the user id.
            data.put("id",users[0].getPkValue());  //设置id字段
            //判断员工对应的报销级别是否是已审核状态
            DynamicObject reimburseLevelSetting=BusinessDataServiceHelper.loadSingleFromCache(users[0].getPkValue(), "er_reimbursesetting", "auditstatus");
            if(reimburseLevelSetting!=null){
                String auditstatus=reimburseLevelSetting.getString("auditstatus");
                // Audit status C blocks the update. An employee with no stored setting passes this
                // check.
                if(auditstatus!=null && StringUtils.equals("C",auditstatus)){
                    importlogs.log(importData.getStartIndex(), String.format(ResManager.loadKDString("人员(number=%s)的报销级别设置已审核, 不允许更新", "ErReimburseSettingImportDataOp_3", "bd-assistant-opplugin"), number)).fail();
                    return false;
                }
            }
            //判断员工是否有该工作岗位
            Set<Object> dptIdsOfUser = users[0].getDynamicObjectCollection("entryentity").stream().map(e -> e.getDynamicObject("dpt").getPkValue()).collect(Collectors.toSet());
            //转化为公司id
            Set<Object> dptOfUser = dptIdsOfUser.stream().map(e -> OrgUnitServiceHelper.getCompanyfromOrg(e).getOrDefault("id", 0L)).collect(Collectors.toSet());
            Set<Object> importDptOfUser = orgMap.values().stream().map(e -> ((DynamicObject)e).getPkValue()).collect(Collectors.toSet());
            // What remains are imported companies in which the user has no department. For
            // example, imported companies A and B checked against departments under A leave B, and
            // the bill is rejected.
            importDptOfUser.removeIf(e -> dptOfUser.contains(e));
            if(importDptOfUser.size() != 0){
                importlogs.log(importData.getStartIndex(), String.format(ResManager.loadKDString("员工岗位不存在该公司(number=%s), 不允许更新。", "ErReimburseSettingImportDataOp_4", "bd-assistant-opplugin"), number)).fail();
                return false;
            }
            return true;
        }
        //多条数据超过1条
        else{
            log.info(String.format("t_sec_user表中查询到number=%s的用户大于一条，不符合要求，理论一个工号只属于一个用户",number));
            return false;
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Relations are updated only when the base save reports success, and then for every row
        // passed in.
        ApiResult result = super.save(rowdatas, logger);

        if(result.getSuccess()){
            Iterator<ImportBillData> ite = rowdatas.iterator();
            while(ite.hasNext()){
                ImportBillData importBillData = ite.next();
                JSONObject data = importBillData.getData();
                // This is the user id written into the bill during validation.
                Long userId = (Long)data.get("id");
                DynamicObjectCollection reimlevelentry = getDynamicObjects(data, userId);
                //保存级别设置与岗位关系表
                ErReimburseSettingUtil.updateRelation(userId, reimlevelentry);
            }
        }
        return result;
    }

    /**
     * 新增
     * @param data
     * @param userId
     * @return
     */
    private DynamicObjectCollection getDynamicObjects(JSONObject data, Long userId) {
        JSONArray reimlevelentryJSON = (JSONArray)data.get("reimlevelentry");
        // Starts from the stored setting's current entries and appends one new entry for each
        // imported row that has a level.
        DynamicObject reimbursesetting = BusinessDataServiceHelper.loadSingleFromCache(userId, "er_reimbursesetting", "reimlevelentry.company,reimlevelentry.entryreimburselevel");
        DynamicObjectCollection reimlevelentry = reimbursesetting.getDynamicObjectCollection("reimlevelentry");
        DynamicObjectType type = reimlevelentry.getDynamicObjectType();
        for(int i = 0; i < reimlevelentryJSON.size(); ++i) {
            JSONObject entryJSON = reimlevelentryJSON.getJSONObject(i);
            Object orgByNum = this.getOrgByNum(entryJSON.getJSONObject("company").getString("number"));
            if (orgByNum == null) {
                // Stops at the first row whose company number does not resolve to an enabled org,
                // so later rows of the bill are not appended.
                break;
            }
            DynamicObject entry = (DynamicObject)type.createInstance();
            entry.set("company", orgByNum);
            JSONObject entryReimburseLevel = entryJSON.getJSONObject("entryreimburselevel");
            if(entryReimburseLevel != null){
                String reimburseLevelNumber = entryReimburseLevel.getString("number");
                // Looks up the level by the loaded company's number, matching the key written
                // during validation.
                entry.set("entryreimburselevel", levelMap.get(((DynamicObject)orgByNum).get("number") + "#" + reimburseLevelNumber));
                reimlevelentry.add(entry);
            }
        }
        return reimlevelentry;
    }

    /**
     * 根据公司编码查询公司
     * @param orgnum
     * @return
     */
    private Object getOrgByNum(String orgnum) {
        // A null stored for an unknown number cannot be told apart from a missing key, so such
        // numbers are queried again on every call.
        Object org = this.orgMap.get(orgnum);
        if (org == null) {
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number", new QFilter[]{new QFilter("number", "=", orgnum), new QFilter("enable", "=", true)});
            this.orgMap.put(orgnum, org);
        }
        return org;
    }
}
