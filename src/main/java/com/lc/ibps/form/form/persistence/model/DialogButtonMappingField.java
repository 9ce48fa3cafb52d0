package com.lc.ibps.form.form.persistence.model;

import java.io.Serializable;

/** One mapping of a dialog button: target field code from a source key (mapType field) or an expression. */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class DialogButtonMappingField implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * These names are the JSON property names. Because unknown properties are ignored, a renamed
	 * field stops binding without any error.
	 */
	private String code, mapType, mapKey, mapName, expr;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getMapType() { return mapType; }
	public void setMapType(String mapType) { this.mapType = mapType; }
	public String getMapKey() { return mapKey; }
	public void setMapKey(String mapKey) { this.mapKey = mapKey; }
	public String getMapName() { return mapName; }
	public void setMapName(String mapName) { this.mapName = mapName; }
	public String getExpr() { return expr; }
	public void setExpr(String expr) { this.expr = expr; }
}
