// Stand-in for easypoi's ImportParams (cn.afterturn:easypoi-base), only the members the service calls.
package cn.afterturn.easypoi.excel.entity;

/** Import settings. */
public class ImportParams {
	/**
	 * easypoi's ImportParams also has titleRows and headRows.
	 */
	private boolean needVerify;

	public boolean isNeedVerify() { return needVerify; }
	public void setNeedVerify(boolean needVerify) { this.needVerify = needVerify; }
}
