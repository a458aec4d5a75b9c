/*
 * Pre-scans uploaded BOM import workbooks for version-rule numbers, rule names and versions before
 * the standard batch import runs. resolveExcel opens each file and passes it to readExcel.
 * readExcel finds the matching columns by the keys in header row 2 and collects cell values from
 * row 4 onward through getMapInfo and getSetValue. queryBomVersionRule then looks up matching
 * version-rule entries, and the results go into the static maps of BomVersionImportConst, which
 * stay filled after the import.
 */
package kd.bd.assistant.plugin.bom;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.constant.BomVersionImportConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * BOM版本引入插件
 */
public class BomVersionImportOp extends BatchImportPlugin implements IImportDataPlugin {

	private static Log log = LogFactory.getLog(BomVersionImportOp.class);

	@SuppressWarnings("deprecation")
	@Override
	protected void resolveExcel() {
		FileService service = FileServiceFactory.getAttachmentFileService();
		Iterator<String> urls = this.ctx.getAllUrls().iterator();
		// Both static maps are emptied once per import, before any file is read, so entries from
		// an earlier import cannot mix with this one.
		BomVersionImportConst.bomVersionIDMap.clear();
		BomVersionImportConst.bomVersionRuleIDMap.clear();
		while (urls.hasNext()) {
			String url = urls.next();
			InputStream in = service.getInputStream(url);
			try {
				this.readExcel(in);
			} catch (Exception e) {
				log.error(e);
				// With stack traces enabled the whole exception goes to the file's log; otherwise
				// a generic message is logged, or the exception's own message when its cause is a
				// KDBizException.
				if (SystemParamServiceHelper.isShowStackTrace()) {
					this.ctx.getLogger(url).log(0, e);
				} else {
					Throwable cause = e.getCause();
					String importErrMsg = ResManager.loadKDString("解析异常，请查日志分析。", "BomVersionImportOp_0", "bd-assistant-opplugin");
					if (cause instanceof KDBizException) {
						importErrMsg = e.getMessage();
					}
					this.ctx.getLogger(url).log(0, importErrMsg);
				}
				// A failed file still gets an empty ImportBillData under its url, with both counts
				// at 0.
				this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
			}
		}
		// The parent parsing starts only after every file has been scanned and the static maps
		// filled.
		super.resolveExcel();
	}

	private void readExcel(InputStream inputStream) {
		try {
			XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
			Throwable primaryError = null;
			try {
				int sheetCount = xssfWorkbook.getNumberOfSheets();
				//BOM版本规则信息
				Set<String> bomVersionRuleInfoSet = new HashSet<>(16);
				//BOM版本规则名称信息
				Set<String> bomVersionRuleNameInfoSet = new HashSet<>(16);
				//BOM版本
				Set<String> bomVersionInfoSet = new HashSet<>(16);
				// The flag starts false and is not changed here, so the header scan below runs for
				// every sheet.
				boolean descSetFlag = false;
				for (int i = 0; i < sheetCount; ++i) {
					XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(i);
					int rownum = xssfSheet.getPhysicalNumberOfRows();
					// Rows 0 to 3 hold headers, so a sheet with four or fewer physical rows has no
					// data and is skipped.
					if (rownum <= 4) {
						continue;
					}

					Set<Integer> bomVersionRuleSet = new HashSet<>(10);
					Set<Integer> bomVersionRuleNameSet = new HashSet<>(10);
					Set<Integer> bomVersionSet = new HashSet<>(10);
					// Row 2 holds the field keys that identify each column; the sets below store
					// the column indexes whose key matches.
					XSSFRow columnRow = xssfSheet.getRow(2);
					short lastCellNum = columnRow.getLastCellNum();
					if (!descSetFlag) {
						for (int cellIndex = 0; cellIndex < lastCellNum; ++cellIndex) {
							XSSFCell cell = columnRow.getCell(cellIndex);
							String columnName = cell == null ? null : cell.getStringCellValue();
							if ("versionname.version".equals(columnName)) {
								bomVersionSet.add(cellIndex);
							}
							if ("bomversionrule.number".equals(columnName)) {
								bomVersionRuleSet.add(cellIndex);
							}
							if ("bomversionrule.name".equals(columnName)) {
								bomVersionRuleNameSet.add(cellIndex);
							}
						}
						//不是要引入BOM版本字段，跳过该页
						if (bomVersionRuleSet.isEmpty() ||
								(bomVersionRuleNameSet.isEmpty() && bomVersionRuleSet.isEmpty())) {
							// A sheet without a "bomversionrule.number" column is skipped whole,
							// even if it has name or version columns.
							continue;
						}
					}

					for (int row = 4; row < rownum; ++row) {
						XSSFRow rowInfo = xssfSheet.getRow(row);
						if (rowInfo == null) {
							continue;
						}
						Set<String> mapInfo = this.getMapInfo(bomVersionRuleSet, rowInfo);
						if (mapInfo != null && !mapInfo.isEmpty()) {
							bomVersionRuleInfoSet.addAll(mapInfo);
						} else {
							// Rule names are gathered only for rows with no rule-number value, so
							// a row holding both R01 and Std adds only R01.
							bomVersionRuleNameInfoSet.addAll(this.getMapInfo(bomVersionRuleNameSet, rowInfo));
						}
						bomVersionInfoSet.addAll(this.getMapInfo(bomVersionSet, rowInfo));
					}
				}

				// One query covers the values collected from all sheets of this workbook.
				BomVersionImportConst.bomVersionIDMap.putAll(this.queryBomVersionRule(bomVersionRuleInfoSet, bomVersionRuleNameInfoSet, bomVersionInfoSet));

				xssfWorkbook.close();
				inputStream.close();
			} catch (Throwable thrown) {
				primaryError = thrown;
				throw thrown;
			} finally {
				if (xssfWorkbook != null) {
					if (primaryError != null) {
						try {
							xssfWorkbook.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						xssfWorkbook.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure closes the stream and is rethrown as a KDBizException wrapping it; if
			// the close itself fails, that IOException is thrown instead.
			try {
				inputStream.close();
			} catch (IOException closeError) {
				throw new KDBizException(closeError, new ErrorCode("readExcel-exeption",
						ResManager.loadKDString("IO关闭异常。", "MFTBOMImportOp_1", "mmc-fmm-opplugin")));
			}
			throw new KDBizException(e,
					new ErrorCode("readExcel-exeption", ResManager.loadKDString("读取EXCEL失败。", "MFTBOMImportOp_2", "mmc-fmm-opplugin")));
		}
	}

	/**
	 * 查询BOM版本规则ID
	 */
	private Map<String, Long> queryBomVersionRule(Set<String> bomVersionRuleInfoSet, Set<String> bomVersionRuleNameInfoSet, Set<String> bomVersionInfoSet) {
		List<QFilter> versionQfilterList = new ArrayList<>(4);
		QFilter ruleQFilter = null;
		// Rule numbers and rule names are OR-ed into one filter, so a rule matches by either;
		// versions form a second, separate filter.
		if (bomVersionRuleInfoSet != null && !bomVersionRuleInfoSet.isEmpty()) {
			ruleQFilter = new QFilter("number", "in", bomVersionRuleInfoSet);
			log.info("BOM版本过滤条件：" + ruleQFilter.toString());
		}
		if (bomVersionRuleNameInfoSet != null && !bomVersionRuleNameInfoSet.isEmpty()) {
			QFilter ruleNameQFilter = new QFilter("name", "in", bomVersionRuleNameInfoSet);
			if (ruleQFilter != null) {
				ruleQFilter.or(ruleNameQFilter);
			} else {
				ruleQFilter = ruleNameQFilter;
			}
			log.info("BOM版本过滤条件：" + ruleQFilter.toString());
		}
		if (ruleQFilter != null) {
			versionQfilterList.add(ruleQFilter);
		}
		if (bomVersionInfoSet != null && !bomVersionInfoSet.isEmpty()) {
			versionQfilterList.add(new QFilter("entryentity.version", "in", bomVersionInfoSet));
		}
		// With nothing collected, no query runs and bomVersionRuleIDMap is left unchanged.
		if (versionQfilterList.isEmpty()) {
			return new HashMap<>(1);
		}
		Map<String, Long> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> ruleMap = new HashMap<>(16);
		QFilter[] qfilters = new QFilter[versionQfilterList.size()];
		// Entry fields are selected, so each result row is one version entry of a rule; a rule
		// with three versions yields three rows.
		DynamicObjectCollection bomVerObjCol = QueryServiceHelper.query("bd_bomversionrule_new",
				"id,number,name,multype,entryentity.version version,entryentity.id entryid",
				versionQfilterList.toArray(qfilters));
		for (int i = 0; i < bomVerObjCol.size(); i++) {
			DynamicObject bomVerObj = bomVerObjCol.get(i);
			StringBuilder ruleNumberStr = new StringBuilder();
			StringBuilder ruleNameStr = new StringBuilder();
			//取版本规则编号
			String ruleNumber = bomVerObj.getString("number");
			log.info("BOM版本规则编码：" + ruleNumber);
			ruleNumberStr.append(ruleNumber);
			ruleNumberStr.append(':');
			//取版本规则名称
			String ruleName = bomVerObj.getString("name");
			log.info("BOM版本规则名称：" + ruleName);
			ruleNameStr.append(ruleName);
			ruleNameStr.append(':');
			Object versionObj = bomVerObj.get("version");
			// If the version is not a String, the key ends at the colon, for example "R01:".
			if (versionObj instanceof String) {
				ruleNumberStr.append((String) versionObj);
				ruleNameStr.append((String) versionObj);
			}
			Object entryidObj = bomVerObj.get("entryid");
			// The entry id is stored under both keys, so rule number R01, name Std, version V1 and
			// entry id 100 give "R01:V1" → 100 and "Std:V1" → 100.
			if (entryidObj instanceof Long) {
				resultMap.put(ruleNumberStr.toString(), (Long) entryidObj);
				resultMap.put(ruleNameStr.toString(), (Long) entryidObj);
			}
			// The "_number" and "_name" suffixes keep a number and a name with the same text
			// apart; later rows of the same rule overwrite these keys.
			ruleMap.put(ruleNumber + "_number", bomVerObj);
			ruleMap.put(ruleName + "_name", bomVerObj);
		}
		//放入全局变量中，便于重复使用。
		BomVersionImportConst.bomVersionRuleIDMap.putAll(ruleMap);
		return resultMap;
	}

	/**
	 * Reads the cells at the given column indexes and returns their distinct, non-empty values as
	 * text.
	 */
	public Set<String> getSetValue(Set<Integer> bomVersionRuleSet, XSSFRow rowInfo) {
		Set<String> valueInfo = new HashSet<>(32);
		if (rowInfo == null) {
			return valueInfo;
		}
		Iterator<Integer> iterator = bomVersionRuleSet.iterator();
		while (iterator.hasNext()) {
			Integer index = iterator.next();
			XSSFCell cell = rowInfo.getCell(index);
			if (cell == null) {
				continue;
			}
			String cellValue = "";
			CellType cellType = cell.getCellType();
			// Cell types are compared by enum name; blank or error cells leave the value empty and
			// are dropped below.
			if (cellType.name().equals("STRING")) {
				cellValue = cell.getStringCellValue();
			} else if (cellType.name().equals("NUMERIC")) {
				// Trailing zeros are dropped, so a cell holding 2 gives "2", and 1E10 gives
				// "10000000000".
				double numericCellValue = cell.getNumericCellValue();
				BigDecimal bigDecimal = BigDecimal.valueOf(numericCellValue);
				cellValue = bigDecimal.stripTrailingZeros().toPlainString();
			} else if (cellType.name().equals("BOOLEAN")) {
				cellValue = cell.getBooleanCellValue() + "";
			} else if (cellType.name().equals("FORMULA")) {
				//返回公式文本
				cellValue = cell.getCellFormula() + "";
			}
			if (StringUtils.isNotEmpty(cellValue)) {
				valueInfo.add(cellValue);
			}
		}
		return valueInfo;
	}


	/**
	 * Never returns null: a null row gives an empty set, and any other row is read by getSetValue.
	 */
	public Set<String> getMapInfo(Set<Integer> sets, XSSFRow rowInfo) {
		Set<String> valueInfo = new HashSet<>(32);
		if (rowInfo == null) {
			return valueInfo;
		}
		valueInfo = this.getSetValue(sets, rowInfo);
		return valueInfo;
	}
}
