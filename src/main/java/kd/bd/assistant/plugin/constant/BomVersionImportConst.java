package kd.bd.assistant.plugin.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM版本引入时共享的查询结果，每次引入开始时清空
 */
public class BomVersionImportConst {
	/** "规则编码:版本"、"规则名称:版本" -> 版本分录id */
	public static final Map<String, Long> bomVersionIDMap = new HashMap<>();
	/** "规则编码_number"、"规则名称_name" -> 版本规则查询行 */
	public static final Map<String, DynamicObject> bomVersionRuleIDMap = new HashMap<>();
}
