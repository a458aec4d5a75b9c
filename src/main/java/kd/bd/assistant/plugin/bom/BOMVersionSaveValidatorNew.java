/*
 * Checks BOM version records on save and fills in their number when it is empty. validate first
 * batch-loads each referenced rule's ischeckdate flag, then checks material, rule, version name
 * and dates per record, stopping at the first error for that record. Records whose rule has date
 * checking on add their material, material group and rule ids, grouped by type, to three maps.
 * queryBomVersionInfo turns those maps into stored versions grouped under a
 * material:group:rule:type key. checkBomVersionDate then compares each record's effective date
 * with stored versions of the same key, using their sequence in the rule.
 */
package kd.bd.assistant.plugin.bom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM详细版本数据保存校验器
 */
public class BOMVersionSaveValidatorNew extends AbstractValidator {
    private static final String OPERATE_SAVE = "save";
    private static final String KEY_BOMVERSION = "bd_bomversion_new";

    @Override
    public void validate() {

        String operate = getOperateKey();
        // 保存操作时的数据校验
        if (OPERATE_SAVE.equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            // Loaded before the loop so that rules whose data package lacks ischeckdate need no
            // query per record; keyed by rule id.
            Map<Long, Boolean> ruleIsCheckDateMap = getRuleIsCheckDate(objs);
            // These maps share type as key and are filled only for records that pass every check
            // and have date checking on; they drive one query per type later.
            Map<String, Set<Long>> typeMaterialIdMap = new HashMap<>(16);
            Map<String, Set<Long>> typeMaterialGroupIdMap = new HashMap<>(16);
            Map<String, Set<Long>> typeBomVersionRuleIdMap = new HashMap<>(16);
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bomversion = obj.getDataEntity();
                DynamicObject material = bomversion.getDynamicObject("material");
                DynamicObject materialGroup = bomversion.getDynamicObject("materialgroup");
                String type = bomversion.getString("type");
                // Going by the messages, type "B" is the route type: it may carry a material or a
                // material control group but not both, while other types must carry a material.
                boolean isRt = "B".equals(type);
                if (!isRt && material == null) {// 非工艺路线需填写物料,工艺路线可以选择物料或者物料控制组
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写物料。", "BOMVersionSaveValidator_0","bd-assistant-opplugin"));
                    continue;
                } else if (isRt && material != null && materialGroup!=null) {// 工艺路线不可同时录入物料和物料控制组
                    this.addErrorMessage(obj, ResManager.loadKDString("工艺路线版本不允许同时录入物料和物料控制组。", "BOMVersionSaveValidator_11","bd-assistant-opplugin"));
                    continue;
                }

                DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
                if (bomversionrule == null) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写版本规则。", "BOMVersionSaveValidator_2","bd-assistant-opplugin"));
                    continue;
                }
                
                // 1.版本字段规则
                String name = bomversion.getString("name");
                if (StringUtils.isBlank(name)) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写版本。", "BOMVersionSaveValidator_3","bd-assistant-opplugin"));
                    continue;
                }else{
                	//判断版本是否存在规则中
                	   boolean existVersion = checkRuleExistVersion(bomversionrule,name);
                	   if(!existVersion){
                		   String number = bomversionrule.getString("number") == null ? "" : bomversionrule.getString("number");
                		   this.addErrorMessage(obj,
                                   String.format(ResManager.loadKDString("版本规则[%1$s]中不存在版本[%2$s]，请修改。", "BOMVersionSaveValidator_8","bd-assistant-opplugin"),
                                		   number, name));
                		   continue;
                	   }
                }
                // 2. 编码规则：物料编码或物料控制组编码+版本规则+类型+版本
                String number = bomversion.getString("number");
                // The number is built from the material or group number, rule number, a type word
                // and the version name, joined by hyphens. Material M01, rule R1, type A and
                // version V1 give M01-R1-bom-V1. A type B record with only group G1 gives
                // G1-R1-route-V1, and one with neither gives R1-route-V1.
                if (null == number || "".equals(number)) {
                    String materNum = material==null?"":material.getString("number");
                    String materGroupNum = materialGroup==null?"":materialGroup.getString("number");
                    String ruleNum = bomversionrule.getString("number");
                    String nums = materNum + "-" ;
                    if (isRt) {//工艺路线类型：取物料控制组或物料编码
                    	if(kd.bos.util.StringUtils.isEmpty(materNum) && !kd.bos.util.StringUtils.isEmpty(materGroupNum)) {
                    		nums = materGroupNum + "-" ;
                    	}
                    	if(kd.bos.util.StringUtils.isEmpty(materNum) && kd.bos.util.StringUtils.isEmpty(materGroupNum)) {
                    		nums = "" ;
                    	}
                    }
                    // Any type other than B or C maps to the word bom.
                    bomversion.set("number", nums + ruleNum + "-" + ("B".equals(type) ? "route" : "C".equals(type) ? "formula":"bom")+"-" + name);
                }

                // 3.日期规则
                // 3.1 生效日期和失效日期的非空校验
                Date effectdate = bomversion.getDate("effectdate");
                if (effectdate == null) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写生效时间。", "BOMVersionSaveValidator_4","bd-assistant-opplugin"));
                    continue;
                }

                Date invaliddate = bomversion.getDate("invaliddate");
                if (invaliddate == null) {
                    this.addErrorMessage(obj, ResManager.loadKDString("请填写失效时间。", "BOMVersionSaveValidator_5","bd-assistant-opplugin"));
                    continue;
                }
                
                // after is strict, so equal effective and invalid dates pass.
                if (effectdate.after(invaliddate)) {
                    this.addErrorMessage(obj, ResManager.loadKDString("生效时间必须小于失效时间。", "BOMVersionSaveValidator_6","bd-assistant-opplugin"));
                    continue;
                }

                // Stays true when the rule has no loaded ischeckdate property and is absent from
                // the batch map, so checking is skipped only when a false value is found.
                boolean isCheckDate = true;// 数据包中可能没有ischeckdate字段
                DataEntityPropertyCollection properties = bomversionrule.getDynamicObjectType().getProperties();
                if (properties.containsKey("ischeckdate")) {
                	isCheckDate = bomversionrule.getBoolean("ischeckdate");
                } else {//重新读取字段
                	if (ruleIsCheckDateMap.containsKey(bomversionrule.getLong("id"))) {
                		isCheckDate = ruleIsCheckDateMap.get(bomversionrule.getLong("id"));
                	}
                }
               if (isCheckDate) {//启用校验才进行校验
            	   addToMap(typeBomVersionRuleIdMap, type, bomversionrule);
                    if (material != null) {
                        addToMap(typeMaterialIdMap, type, material);
                    }
                    if (materialGroup != null) {
                        addToMap(typeMaterialGroupIdMap, type, materialGroup);
                    }
              }
            }

            // Empty when no record reached the collection step, so there is nothing to query or
            // compare.
            if (typeBomVersionRuleIdMap.isEmpty()) {// 为空
                return;
            }

            // 3.2 "版本"列里"低版本"的生效时间≥"本版本"的生效时间，"高版本"的生效时间≤"本版本"的生效时间时报错
            checkBomVersionDate(objs, typeMaterialIdMap, typeMaterialGroupIdMap, typeBomVersionRuleIdMap);
        }
    }

    /**
     * 添加到Map
     * 
     * @param maps
     * @param keys
     * @param obj
     */
    private void addToMap(Map<String, Set<Long>> maps, String keys, DynamicObject obj) {
        // The set is created lazily but put into the map only when the primary key is a Long, so a
        // non-Long key on the first call for a type leaves that type out of the map.
        Set<Long> sets = maps.get(keys);
        if (sets == null) {
            sets = new HashSet<Long>(16);
        }
        Object pkId = obj.getPkValue();// 只收集Long类型主键
        if (pkId instanceof Long) {
            sets.add((Long)pkId);
            maps.put(keys, sets);
        }
    }

    /**
     * Collects the distinct rule ids of all records and reads their ischeckdate values in one
     * query; records without a rule are skipped, and with no ids no query runs and the map stays
     * empty.
     */
    private Map<Long, Boolean> getRuleIsCheckDate(ExtendedDataEntity[] objs) {
        Set<Long> bomVersionRulePks = new HashSet<>(16);
        Map<Long, Boolean> isCheckDateMap = new HashMap<>(16); // 规则id=是否校验时间
        // 记录版本规则id
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bomversion = obj.getDataEntity();
            DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
            if (bomversionrule == null) {
                continue;
            }
            bomVersionRulePks.add(bomversionrule.getLong("id"));
        }

        if (!bomVersionRulePks.isEmpty()) {
        	DynamicObjectCollection bomVersionRuleDOC = QueryServiceHelper.query("bd_bomversionrule_new",
                    "id,ischeckdate", new QFilter[] { new QFilter("id", "in", bomVersionRulePks) });
            if (bomVersionRuleDOC != null) {
                for (DynamicObject bomVersionRule : bomVersionRuleDOC) {
                    long rulePkValue = bomVersionRule.getLong("id");
                    boolean isCheckDate = bomVersionRule.getBoolean("ischeckdate");
                    isCheckDateMap.put(rulePkValue, isCheckDate);
                }
            }
        }

        return isCheckDateMap;
    }

    public void checkBomVersionDate(ExtendedDataEntity[] objs, Map<String, Set<Long>> typeMaterialIdMap,
            Map<String, Set<Long>> typeMaterialGroupIdMap, Map<String, Set<Long>> typeBomVersionRuleIdMap) {
        if (objs == null) {
            return;
	}
	// Stored versions for all records are fetched once, before the per-record comparison.
	Map<String, List<DynamicObject>> bomVersionMap = queryBomVersionInfo(typeMaterialIdMap, typeMaterialGroupIdMap,
			typeBomVersionRuleIdMap);
	for (int i=0;i<objs.length;i++) {
		ExtendedDataEntity obj = objs[i];
		DynamicObject bomversion = obj.getDataEntity();
		if (bomversion == null) {
			continue;
		}
		// 物料+物料控制组+规则+类型
		StringBuilder materialBomVersionRuleKey = new StringBuilder();
		String type = bomversion.getString("type");
		DynamicObject material = bomversion.getDynamicObject("material");
		DynamicObject materialGroup = bomversion.getDynamicObject("materialgroup");
		// The key must match the format queryBomVersionInfo builds, with 0 written for a missing
		// material, group or rule; material 11, no group, rule 5 and type A give 11:0:5:A.
		if (material != null && material.getPkValue() != null) {
			materialBomVersionRuleKey.append(material.getPkValue());
		} else {
			materialBomVersionRuleKey.append("0");
		}
		materialBomVersionRuleKey.append(":");
		if (materialGroup != null && materialGroup.getPkValue() != null) {
			materialBomVersionRuleKey.append(materialGroup.getPkValue());
		} else {
			materialBomVersionRuleKey.append("0");
		}
		materialBomVersionRuleKey.append(":");
		DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
		if (bomversionrule != null && bomversionrule.getPkValue() != null) {
			materialBomVersionRuleKey.append(bomversionrule.getPkValue());
		} else {
			materialBomVersionRuleKey.append("0");
		}
		materialBomVersionRuleKey.append(":");
		// BOM类型
		materialBomVersionRuleKey.append(type);

		List<DynamicObject> bomVerseionList = bomVersionMap.get(materialBomVersionRuleKey.toString());
		String name = bomversion.getString("name");
		// Records lacking a name or valid dates are skipped here, since the first pass already
		// reported them.
		if (StringUtils.isBlank(name)) {//版本为空时跳过
			continue;
		}
		// 日期字段规则
		Date effectdate = bomversion.getDate("effectdate");
		if (effectdate == null) {
			continue;
		}
		Date invaliddate = bomversion.getDate("invaliddate");
		if (invaliddate == null || effectdate.after(invaliddate)) {
			continue;
		}
		DynamicObject versionName = bomversion.getDynamicObject("versionname");
		if (bomVerseionList == null || versionName == null) {
			continue;
		}
		// entrySeq is the position of the chosen version among the rule's entries; stored rows
		// expose the same value as seq, and a smaller value counts as the lower version.
		int currentSeq = versionName.getInt("entrySeq");
		String materialMsg = getMaterialMsg(material, materialGroup);
		for (DynamicObject version : bomVerseionList) {
			Date oldeffectdate = version.getDate("effectdate");
			Date oldinvaliddate = version.getDate("invaliddate");
			int oldSeq = version.getInt("seq");
			// The record's own stored row is skipped by id, so re-saving an existing version is
			// never compared with itself; rows lacking either date are ignored.
			if (oldeffectdate == null || oldinvaliddate == null
					|| version.getString("id").equals(bomversion.getPkValue().toString())) {
				continue;
			}
			// A lower version must start strictly earlier and a higher one strictly later. With
			// the current version at seq 2 starting on day 10, a seq 1 version starting on day 10
			// or later fails here. A seq 3 version starting on day 10 or earlier fails the next
			// check. Only the first conflict per record is reported.
			if (oldeffectdate.compareTo(effectdate) >= 0 && currentSeq > oldSeq) {
				this.addErrorMessage(obj,
						String.format(ResManager.loadKDString("%1$s当前版本“%2$s”的生效时间≤低版本“%3$s”，请修改。",
								"BOMVersionSaveValidator_9","bd-assistant-opplugin"), materialMsg, name, version.getString("name")));
				break;
			}

			// Equal sequences never trigger either check.
			if (currentSeq < oldSeq && oldeffectdate.compareTo(effectdate) <= 0) {
				this.addErrorMessage(obj, String.format(
						ResManager.loadKDString("%1$s当前版本“%2$s”的生效时间≥高版本“%3$s”，请修改。",
								"BOMVersionSaveValidator_10","bd-assistant-opplugin"),
						materialMsg, name, version.getString("name")));
				break;
			}
		}
	}
}

/**
 * Prefixes the message with the material number, else the group number, else nothing.
 */
private String getMaterialMsg(DynamicObject material, DynamicObject materialGroup) {
	if (material != null) {
		return String.format(ResManager.loadKDString("物料“%1$s”", "BOMVersionSaveValidator_12","bd-assistant-opplugin"),
				material.getString("number"));
	} else if (materialGroup != null) {
		return String.format(ResManager.loadKDString("物料控制组“%1$s”", "BOMVersionSaveValidator_13","bd-assistant-opplugin"),
				materialGroup.getString("number"));
	} else {
		return "";
	}
}

	/**
	 * 物料/物料控制组/版本规则/类型 的编码规则，查询相同条件的 版本 Map<物料+物料控制组+规则+类型,<同类型版本>>
	 * 
	 * @param typeMaterialIdMap
	 * @param typeMaterialGroupIdMap
	 * @param typeBomVersionRuleIdMap
	 */
	public Map<String, List<DynamicObject>> queryBomVersionInfo(Map<String, Set<Long>> typeMaterialIdMap,
			Map<String, Set<Long>> typeMaterialGroupIdMap, Map<String, Set<Long>> typeBomVersionRuleIdMap) {
		Map<String, List<DynamicObject>> bomVersionMap = new HashMap<>(16);
		// One query runs for each type that has at least one rule id.
		for (Map.Entry<String, Set<Long>> entrys : typeBomVersionRuleIdMap.entrySet()) {
			// 同类型
			String type = entrys.getKey();
			Set<Long> bomVersionRuleSet = entrys.getValue();
			boolean bomVersionRuleEmpty = (bomVersionRuleSet == null || bomVersionRuleSet.isEmpty());
			if (bomVersionRuleEmpty) {// 版本规则为空时跳过
				continue;
			}

			Set<Long> materialGroupSet = typeMaterialGroupIdMap.get(type);
			Set<Long> materialSet = typeMaterialIdMap.get(type);
			if (materialGroupSet == null) {// 为空时 给与默认值
				materialGroupSet = new HashSet<Long>(16);
			}
			if (materialSet == null) {
				materialSet = new HashSet<Long>(16);
			}
			// 0 is added so that stored rows whose material or group id is 0 also match the in
			// filters; when the sets came from the caller's maps, those sets gain 0 too.
			materialGroupSet.add(0L);// 处理物料或物料控制组为空的情况
			materialSet.add(0L);

			// The filters combine every collected material, group and rule of the type, so rows
			// may come back for combinations no record uses; grouping by the full key below keeps
			// them apart.
			QFilter matQ = new QFilter("material", "in", materialSet);
			QFilter matGroupQ = new QFilter("materialgroup", "in", materialGroupSet);
			QFilter ruleQ = new QFilter("bomversionrule", "in", bomVersionRuleSet);
			QFilter typeQ = new QFilter("type", "=", type);

			String selectFields = "type,material,materialgroup,bomversionrule,name,effectdate,invaliddate,id,versionname.entrySeq seq";
			DynamicObjectCollection versions = QueryServiceHelper.query(KEY_BOMVERSION, selectFields,
					new QFilter[] { matQ, matGroupQ, ruleQ, typeQ });
			if (versions == null || versions.isEmpty()) {
				continue;
			}
			for (DynamicObject vsrsionDO : versions) {
				StringBuilder keyInfo = new StringBuilder();
				// 物料+物料控制组+规则+类型
				Long material = vsrsionDO.get("material") == null ? 0 : vsrsionDO.getLong("material");
				Long materialGroup = vsrsionDO.get("materialgroup") == null ? 0 : vsrsionDO.getLong("materialgroup");
				keyInfo.append(material);
				keyInfo.append(":");
				keyInfo.append(materialGroup);
				keyInfo.append(":");
				Long bomversionrule = vsrsionDO.getLong("bomversionrule");
				keyInfo.append(bomversionrule);
				keyInfo.append(":");
				keyInfo.append(type);

				// Rows are appended to the list for their key, and the list is created on first
				// use.
				if (bomVersionMap.containsKey(keyInfo.toString())) {
					List<DynamicObject> list = bomVersionMap.get(keyInfo.toString());
					list.add(vsrsionDO);
					bomVersionMap.put(keyInfo.toString(), list);
				} else {
					List<DynamicObject> list = new ArrayList<DynamicObject>(16);
					list.add(vsrsionDO);
					bomVersionMap.put(keyInfo.toString(), list);
				}
			}
		}
		return bomVersionMap;
	}
	
	/**
	 * Scans every entry without stopping early and returns true if any version string equals name;
	 * a null rule or entry collection gives false.
	 */
	private boolean checkRuleExistVersion(DynamicObject bomversionrule,String name){
		 boolean exsitFlag = false;
		 if(bomversionrule ==null){
			 return exsitFlag;
		 }
		 DynamicObjectCollection versionDOC = bomversionrule.getDynamicObjectCollection("entryentity");
		 if(versionDOC==null){
			 return exsitFlag;
		 }
		 for(int i=0;i<versionDOC.size();i++){
			      DynamicObject vsersionDo = versionDOC.get(i);       	 
		           if(vsersionDo!=null){
		        	   String vsersionStr = vsersionDo.getString("version");
		        	   if(StringUtils.equals(name, vsersionStr)){
		        		   exsitFlag = true;
		        	   }
		     }
		 }
		 
		 return exsitFlag;
	}

}
