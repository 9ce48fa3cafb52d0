package com.lc.ibps.form.service;

import java.util.List;

import com.lc.ibps.api.bo.model.IBoDef;
import com.lc.ibps.api.form.model.IFormDef;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.components.codegen.model.TableModel;

/** What still refers to BO definitions, asked before they are deleted. */
public interface IBoRemoveService {
	/** Sub BOs of the given BOs. */
	List<IBoDef> findSubRelationBoDefByBoId(String... boIds);

	/** Parent BOs of the given BOs. */
	List<IBoDef> findRelationBoDefByBoId(String... boIds);

	/**
	 * Forms bound to any of the given BOs.
	 */
	List<IFormDef> findRelationFormDefByBoId(String... boIds);

	/**
	 * Process definitions that refer to the given BOs.
	 */
	List<IBpmDefine> findRelationBpmDefByBoId(String... boIds);

	/**
	 * Code-generator table configs that refer to the given BOs.
	 */
	List<TableModel> findRelationTableConfigByBoId(String... boIds);
}
