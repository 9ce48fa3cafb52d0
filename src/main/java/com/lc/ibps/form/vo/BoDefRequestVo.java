package com.lc.ibps.form.vo;

/** Request body of saveVo / getJsonByTblVo: the BO definition JSON and the save type. */
public class BoDefRequestVo {
	/**
	 * The definition arrives as JSON text and is parsed by the route.
	 */
	private String boDefs;
	/**
	 * The route tests send "save".
	 */
	private String saveType;

	public String getBoDefs() {
		return boDefs;
	}

	public void setBoDefs(String boDefs) {
		this.boDefs = boDefs;
	}

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}
}
