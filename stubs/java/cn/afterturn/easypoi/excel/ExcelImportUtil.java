// Stand-in for easypoi's ExcelImportUtil (cn.afterturn:easypoi-base), over Apache POI: reads the first
// sheet of an .xls/.xlsx as rows of cell text (List<String>), the only form the service asks for.
package cn.afterturn.easypoi.excel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import cn.afterturn.easypoi.excel.entity.ImportParams;

/** Reads Excel rows; every non-blank row (title row included) as a list of cell texts. */
public class ExcelImportUtil {
	/**
	 * params is ignored here; easypoi reads titleRows and headRows from it. So the heading row
	 * comes back as data, and nothing is verified.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> importExcel(InputStream is, Class<?> pojoClass, ImportParams params) throws Exception {
		// Only List rows are accepted; easypoi maps each row onto the given bean class.
		if (!List.class.isAssignableFrom(pojoClass)) {
			throw new IllegalArgumentException("only List rows are supported");
		}
		List<T> rows = new ArrayList<>();
		DataFormatter fmt = new DataFormatter();
		try (Workbook wb = WorkbookFactory.create(is)) {
			Sheet sheet = wb.getSheetAt(0);
			for (Row row : sheet) {
				List<String> cells = new ArrayList<>();
				boolean blank = true;
				for (int i = 0; i < Math.max(row.getLastCellNum(), 0); i++) {
					String v = row.getCell(i) == null ? "" : fmt.formatCellValue(row.getCell(i)).trim();
					blank &= v.isEmpty();
					cells.add(v);
				}
				if (!blank) {
					rows.add((T) cells);
				}
			}
		}
		return rows;
	}
}
