// Stand-in for the workflow service (process definitions) and the code-generator service (table configurations)
// that are asked which of their items refer to a BO; they are not rebuilt here: nothing refers to any BO.
package com.lc.ibps.bpmn.api.service;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.components.codegen.model.TableModel;

@Component
public class BoReferenceService {
	public List<IBpmDefine> findBpmDefByBoId(String... boIds) {
		return Collections.emptyList();
	}

	public List<TableModel> findTableConfigByBoId(String... boIds) {
		return Collections.emptyList();
	}
}
