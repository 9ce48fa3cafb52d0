package com.lc.ibps.bpmn.api.model.define;

/** A process definition that refers to a BO (answered by the workflow service). */
public interface IBpmDefine {
	String getDefKey();

	String getName();
}
