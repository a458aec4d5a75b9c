/*
 * Screens tax category rows during batch import before they are saved. Each failing row is logged
 * as failed at its start index and removed from billdatas through the iterator, so only rows that
 * pass every check reach super.beforeSave. The checks run in a fixed order and stop at the first
 * failure, so a row gets at most one error. The order is preset-number protection, then the tax
 * system's presence and existence, then the tax area's presence, and last a currently valid tax
 * area for the tax system's country.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税目导入时禁止更新系统预设数据，导入数据必须选择有效税收辖区数据
 */
public class TaxCategoryImportPlugin extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		Iterator<ImportBillData> it = billdatas.iterator();

		Map<String, Object> option = ctx.getOption();
		// The import options must contain importtype, since toString is called on it directly.
		String importType = option.get("importtype").toString();
		List<String> numberList = new ArrayList<>();
		// 不管是覆盖导入，还是新覆盖导入，都需要先查出系统预设数据
		if ("override".equalsIgnoreCase(importType) || "overridenew".equalsIgnoreCase(importType)) {
			QFilter qFilter = new QFilter("issystem", "=", "1");
			DynamicObject[] cols = BusinessDataServiceHelper.load("bd_taxcategory", "number", qFilter.toArray());
			numberList = Arrays.stream(cols).map(o -> o.getString("number")).collect(Collectors.toList());
		}

		while (it.hasNext()) {
			ImportBillData data = it.next();
			int index = data.getStartIndex();
			// 导入数据不能更新系统预设数据
			if (data.getData().get("number") != null) {
				String number = data.getData().getString("number");
				if (numberList.contains(number)) {
					logger.log(index, String.format(ResManager.loadKDString("%s: 系统预设数据不可修改。",
							"TaxCategoryImportPlugin_0", "bd-assistant-opplugin"), number)).fail();
					it.remove();
					continue;
				}
			}
			// 校验税收制度
			if (data.getData().get("taxationsysid") == null) {
				logger.log(index, ResManager.loadKDString("税收制度不能为空。", "TaxCategoryImportPlugin_1",
						"bd-assistant-opplugin")).fail();
				it.remove();
				continue;
			}
			// Reference fields arrive as maps, and only their number entry is used to look the
			// record up.
			String taxsysNumber = (String) ((Map) data.getData().get("taxationsysid")).get("number");
			DynamicObject taxsysObj = QueryServiceHelper.queryOne("bd_taxationsys", "id,countryid.id",
					new QFilter[] { new QFilter("number", "=", taxsysNumber) });
			if (taxsysObj == null) {
				logger.log(index, String.format(ResManager.loadKDString("税收制度数据不存在:%s。",
						"TaxCategoryImportPlugin_2", "bd-assistant-opplugin"), taxsysNumber)).fail();
				it.remove();
				continue;
			}
			// 校验税收辖区
			if (data.getData().get("taxarea") == null) {
				logger.log(index, ResManager.loadKDString("税收辖区不能为空。", "TaxCategoryImportPlugin_3",
						"bd-assistant-opplugin")).fail();
				it.remove();
				continue;
			}
			// The tax area must belong to the same country as the tax system found above.
			Long countryid = taxsysObj.getLong("countryid.id");
			String taxareaNumber = (String) ((Map) data.getData().get("taxarea")).get("number");
			Date now = new Date();
			// A tax area counts as valid when it is enabled and system-preset and has an enabled
			// group whose number is the imported one. It must also have started on or before now,
			// with no end date or one not yet passed. For example, a record that started last
			// month with enddate null matches.
			QFilter qFilter = new QFilter("country", "=", countryid)
					.and("enable", "=", "1")
					.and("issystem", "=", "1")
					.and("group.enable", "=", "1")
					.and("group.number", "=", taxareaNumber)
					.and("startdate", "<=", now)
					.and(QFilter.isNull("enddate")
							.or("enddate", ">=", now));
			DynamicObject[] taxareaObjects  = BusinessDataServiceHelper.load("bastax_taxarea", "id", new QFilter[] { qFilter });
			if (taxareaObjects == null || taxareaObjects.length <= 0) {
				logger.log(index, String.format(ResManager.loadKDString("有效期内税收辖区数据不存在:%s。",
						"TaxCategoryImportPlugin_4", "bd-assistant-opplugin"), taxareaNumber)).fail();
				it.remove();
				continue;
			}
		}
		super.beforeSave(billdatas, logger);
	}

}
