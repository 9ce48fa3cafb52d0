/*
 * Prepares and writes spreadsheet exports of a data template from an API request. build checks and
 * parses response_data, turns its column definitions into key and header pairs, and, when rows are
 * wanted, runs the template's list query with the request's filters. exportExcel then lays out
 * such a column list and row list as one sheet of an .xlsx workbook through POI.
 */
package com.lc.ibps.form.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import cn.afterturn.easypoi.excel.entity.ExportParams;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.data.helper.DataTemplateResponseHelper;
import com.lc.ibps.form.data.persistence.vo.ResponseDataTemplateVo;
import com.lc.ibps.form.data.repository.DataTemplateRepository;

/**
 * Builds a data template export: "params" (ExportParams), "entityList" (columns {key, name} from the template's
 * export_columns, else display_columns), "mapList" (the rows) and "fileName"; exportExcel writes them as .xlsx.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataTemplateExportHelper {
	public static Map<String, Object> exportDataMap(APIRequest request) {
		return build(request, true);
	}

	// Same map as exportDataMap, but mapList is an empty list, so the sheet gets headers only.
	public static Map<String, Object> exportDataTplMap(APIRequest request) {
		return build(request, false);
	}

	private static Map<String, Object> build(APIRequest request, boolean withRows) {
		Map<String, String> params = request.getParameterMap();
		String data = params.get("response_data");
		// Missing, blank or non-object response_data fails with the input-parameter error naming
		// response_data.
		if (StringUtil.isBlank(data) || !JacksonUtil.isJsonObject(data)) {
			throw new BaseException(StateEnum.ERROR_INPUT_PARAMETER.getCode(), StateEnum.ERROR_INPUT_PARAMETER.getText() + ": response_data");
		}
		Map<String, Object> responseData = JacksonUtil.toMapRecursion(data);
		// export_columns take priority; display_columns are used only when that list is empty.
		List<Map<String, Object>> cols = DataTemplateResponseHelper.columns(responseData, "export_columns");
		if (cols.isEmpty()) {
			cols = DataTemplateResponseHelper.columns(responseData, "display_columns");
		}
		List<Map<String, Object>> entityList = new ArrayList<>();
		for (Map<String, Object> c : cols) {
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("key", c.get("name"));
			// The header is the label, or the name when the label is blank. Example: {name: AGE,
			// label: ""} becomes {key: AGE, name: AGE}.
			e.put("name", StringUtil.isNotBlank((String) c.get("label")) ? c.get("label") : c.get("name"));
			entityList.add(e);
		}
		List<?> rows = new ArrayList<>();
		if (withRows) {
			// The list query gets the request's filters and sorts through Filter, plus the
			// filter_condition_key parameter and the parsed template JSON.
			ResponseDataTemplateVo vo = new ResponseDataTemplateVo(new Filter().of(request), params.get("filter_condition_key"), responseData);
			Map<String, Object> requestParams = new HashMap<>();
			params.forEach((k, v) -> {
				// Only non-empty parameters whose names start with Q^ are passed on; if there are
				// none, the vo's request params stay unset.
				if (k != null && k.startsWith("Q^") && StringUtil.isNotEmpty(v)) {
					requestParams.put(k, v);
				}
			});
			if (!requestParams.isEmpty()) {
				vo.setRequestParams(requestParams);
			}
			rows = AppUtil.getBean(DataTemplateRepository.class).queryForList(vo);
		}
		// getOrDefault falls back to the key only when "name" is absent; a name present as null
		// becomes the text "null".
		String name = String.valueOf(responseData.getOrDefault("name", responseData.get("key")));
		Map<String, Object> result = new HashMap<>();
		// createSafeSheetName replaces characters Excel forbids in sheet names and cuts the name
		// to 31 characters. The title is null, so exportExcel writes no title row.
		result.put("params", new ExportParams(null, WorkbookUtil.createSafeSheetName(name)));
		result.put("entityList", entityList);
		result.put("mapList", rows);
		// The file name is the key, an underscore and the current time to the second as 14 digits,
		// with no extension.
		result.put("fileName", StringUtil.build(responseData.get("key"), "_", DateUtil.getCurrentTime("yyyyMMddHHmmss")));
		return result;
	}

	/** The request's Q^ filters and sorts, as the list routes read them, without paging. */
	private static class Filter extends GenericProvider {
		QueryFilter of(APIRequest r) {
			return getQueryFilter(r.getParameters(), r.getSorts(), null);
		}
	}

	// Writes one sheet: an optional title row, a header row of the column names, then one row per
	// map with cells in column order.
	public static Workbook exportExcel(ExportParams params, List entityList, Collection<?> mapList) {
		Workbook wb = new XSSFWorkbook();
		Sheet sheet = StringUtil.isNotBlank(params.getSheetName()) ? wb.createSheet(params.getSheetName()) : wb.createSheet();
		int r = 0;
		if (StringUtil.isNotBlank(params.getTitle())) {
			sheet.createRow(r++).createCell(0).setCellValue(params.getTitle());
		}
		List<Map<String, Object>> cols = entityList;
		Row head = sheet.createRow(r++);
		String[] keys = new String[cols.size()];
		for (int c = 0; c < cols.size(); c++) {
			head.createCell(c).setCellValue(String.valueOf(cols.get(c).get("name")));
			// Keys are upper-cased here and in each row, so matching ignores case: a column key
			// userName finds a row value stored under USERNAME.
			keys[c] = String.valueOf(cols.get(c).get("key")).toUpperCase();
		}
		// A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
		java.text.SimpleDateFormat dates = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A null mapList writes only the header; each element must be a Map, or the cast fails.
		for (Object o : mapList == null ? List.of() : mapList) {
			Map<String, Object> row = (Map<String, Object>) o;
			Map<String, Object> byKey = new HashMap<>();
			row.forEach((k, v) -> byKey.put(String.valueOf(k).toUpperCase(), v));
			Row xr = sheet.createRow(r++);
			for (int c = 0; c < keys.length; c++) {
				Object v = byKey.get(keys[c]);
				Cell cell = xr.createCell(c);
				// Numbers become numeric cells, dates become text in the format above, other
				// values use their toString, and a missing or null value leaves the cell empty.
				if (v instanceof Number) {
					cell.setCellValue(((Number) v).doubleValue());
				} else if (v instanceof Date) {
					cell.setCellValue(dates.format((Date) v));
				} else if (v != null) {
					cell.setCellValue(v.toString());
				}
			}
		}
		return wb;
	}
}
