package com.lc.ibps.base.core.engine.script;

import java.util.Map;

import org.springframework.stereotype.Component;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/** Runs groovy scripts with the given variables bound. */
@Component
public class GroovyScriptEngine {

	/** Runs the script; a blank script or a null result gives "". */
	public Object executeObject(String script, Map<String, Object> vars) {
		if (script == null || script.trim().isEmpty()) {
			return "";
		}
		Binding binding = new Binding();
		if (vars != null) {
			vars.forEach(binding::setVariable);
		}
		// A new shell per call keeps the variables of one call away from the next.
		Object result = new GroovyShell(binding).evaluate(script);
		return result == null ? "" : result;
	}
}
