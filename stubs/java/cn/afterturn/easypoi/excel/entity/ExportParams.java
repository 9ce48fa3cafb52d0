// Stand-in for easypoi's ExportParams (cn.afterturn:easypoi-base), only the members the service calls.
package cn.afterturn.easypoi.excel.entity;

/** Export settings: title row (optional) and sheet name. */
public class ExportParams {
	/**
	 * easypoi's ExportParams also holds the Excel type and style settings.
	 */
	private String title, sheetName;

	public ExportParams() {
	}

	public ExportParams(String title, String sheetName) {
		this.title = title;
		this.sheetName = sheetName;
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSheetName() { return sheetName; }
	public void setSheetName(String sheetName) { this.sheetName = sheetName; }
}
