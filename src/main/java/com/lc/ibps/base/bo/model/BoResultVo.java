/*
 * Carries a save outcome to the caller. On success the id, operation and definition are set, and
 * extra values go in the variables map. On failure only the exception is set, so callers check
 * getE() before the rest. The exception and the variables map are left out of JSON output.
 */
package com.lc.ibps.base.bo.model;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/** Result of saving a data object: id, operation (add/update), definition, variables and a caught error. */
public class BoResultVo {
	private String resultId, op;
	private BoDefPo boDef;
	private Exception e;
	/**
	 * Created empty, so addVariable needs no null check; getVariable returns null for a name never
	 * added.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public BoResultVo() {
	}

	public BoResultVo(String resultId, String op, BoDefPo boDef) {
		this.resultId = resultId;
		this.op = op;
		this.boDef = boDef;
	}

	public String getResultId() { return resultId; }
	public void setResultId(String resultId) { this.resultId = resultId; }
	public String getOp() { return op; }
	public void setOp(String op) { this.op = op; }
	public BoDefPo getBoDef() { return boDef; }
	public void setBoDef(BoDefPo boDef) { this.boDef = boDef; }
	@JsonIgnore
	public Exception getE() { return e; }
	public void setE(Exception e) { this.e = e; }
	@JsonIgnore
	public Map<String, Object> getVariables() { return variables; }
	public Object getVariable(String name) { return variables.get(name); }
	public void addVariable(String name, Object value) { variables.put(name, value); }
}
