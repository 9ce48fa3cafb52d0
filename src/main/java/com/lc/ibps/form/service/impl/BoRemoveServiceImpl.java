/*
 * Answers which BOs, forms, process definitions and code-generator table configs relate to the
 * given BO ids. BO relations come from BoDefRepository one id at a time, forms from a single
 * joined query in FormDefRepository, and process and table-config look-ups are passed straight to
 * BoReferenceService.
 */
package com.lc.ibps.form.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.bo.model.IBoDef;
import com.lc.ibps.api.form.model.IFormDef;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.service.BoReferenceService;
import com.lc.ibps.components.codegen.model.TableModel;
import com.lc.ibps.form.form.repository.FormDefRepository;
import com.lc.ibps.form.service.IBoRemoveService;

/** Relations of BOs: sub/parent BOs and forms from this service's tables, processes and code-generator configs from the stand-in. */
@Service
public class BoRemoveServiceImpl implements IBoRemoveService {
	@Autowired
	private BoDefRepository boDefRepository;
	@Autowired
	private FormDefRepository formDefRepository;
	@Autowired
	private BoReferenceService referenceService;

	@Override
	public List<IBoDef> findSubRelationBoDefByBoId(String... boIds) {
		return related(boIds, "up");
	}

	@Override
	public List<IBoDef> findRelationBoDefByBoId(String... boIds) {
		return related(boIds, "sub");
	}

	/**
	 * Calls findById once per id with the given type string and appends the results in id order;
	 * duplicates across ids are kept.
	 */
	private List<IBoDef> related(String[] boIds, String type) {
		List<IBoDef> list = new ArrayList<>();
		for (String id : boIds) {
			list.addAll(boDefRepository.findById(id, type));
		}
		return list;
	}

	@Override
	public List<IFormDef> findRelationFormDefByBoId(String... boIds) {
		// The result is copied into a new ArrayList so the FormDefPo list can be returned as a
		// list of IFormDef.
		return new ArrayList<>(formDefRepository.findByBoIds(boIds));
	}

	@Override
	public List<IBpmDefine> findRelationBpmDefByBoId(String... boIds) {
		return referenceService.findBpmDefByBoId(boIds);
	}

	@Override
	public List<TableModel> findRelationTableConfigByBoId(String... boIds) {
		return referenceService.findTableConfigByBoId(boIds);
	}
}
