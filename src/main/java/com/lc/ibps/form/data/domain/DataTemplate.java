/*
 * Writes data template rows with JdbcTemplate and reads them back through DataTemplateRepository
 * and DatasetRepository. save, copy and importDataTemplate end either in the private insert or in
 * the update inside save, and both use the COLS list with the values() array. importDataTemplate
 * walks an unzipped folder, adds any missing datasets, then saves each template matched by key,
 * all in one transaction. getBuildData and saveData hand their work to helper classes.
 */
package com.lc.ibps.form.data.domain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.form.data.helper.DataTemplateResponseHelper;
import com.lc.ibps.form.data.helper.DataTemplateXml;
import com.lc.ibps.form.data.helper.JacksonDataTemplateBuilder;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.persistence.entity.DatasetPo;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.form.data.repository.DatasetRepository;
import com.lc.ibps.base.db.util.QuerySupport;

/** Data template domain: writes templates (save, delete, copy, category, zip import) and template data. */
@Service
public class DataTemplate {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DataTemplateRepository dataTemplateRepository;
	@Autowired
	private DatasetRepository datasetRepository;
	/**
	 * Thirteen column=? pairs that must follow the order of values() exactly. insert appends the
	 * create and id columns after them, and save appends WHERE ID_=?.
	 */
	private static final String COLS = "KEY_=?,NAME_=?,TYPE_=?,SHOW_TYPE_=?,DATASET_KEY_=?,TYPE_ID_=?,UNIQUE_=?,UNIQUE_FIELD_=?,ATTRS_=?,DIALOGS_=?,TEMPLATES_=?,UPDATE_BY_=?,UPDATE_TIME_=?";

	private static Object[] values(DataTemplatePo po) {
		return new Object[] { po.getKey(), po.getName(), po.getType(), po.getShowType(), po.getDatasetKey(),
				po.getTypeId(), po.getUnique(), po.getUniqueField(), po.getAttrs(), po.getDialogs(), po.getTemplates(),
				po.getUpdateBy(), po.getUpdateTime() };
	}

	/**
	 * Callers pass the number of ids they bind, so the marks from QuerySupport.marks line up with
	 * the arguments.
	 */
	private static String in(int n) {
		return " IN (" + QuerySupport.marks(n) + ")";
	}

	/**
	 * Always assigns a fresh id, replacing any id already on po, and copies the update stamps into
	 * the create stamps. The bound arguments are the 13 values from values(), then createBy,
	 * createTime and id: 16 in all.
	 */
	private void insert(DataTemplatePo po) {
		po.setId(UniqueIdUtil.getId());
		po.setCreateBy(po.getUpdateBy());
		po.setCreateTime(po.getUpdateTime());
		List<Object> args = new ArrayList<>(Arrays.asList(values(po)));
		Collections.addAll(args, po.getCreateBy(), po.getCreateTime(), po.getId());
		jdbcTemplate.update("INSERT INTO IBPS_DATA_TEMPLATE SET " + COLS + ",CREATE_BY_=?,CREATE_TIME_=?,ID_=?", args.toArray());
	}

	/**
	 * Works as an upsert by id. A blank id goes straight to insert. A non-blank id that matches no
	 * row also falls through to insert, which gives the row a new id instead of the one passed in.
	 */
	public void save(DataTemplatePo po) {
		po.setUpdateBy(ContextUtil.getCurrentUserId());
		po.setUpdateTime(new Date());
		// A blank unique takes the dataset's pk, and it stays null when datasetKey has no dataset.
		if (StringUtil.isBlank(po.getUnique())) {
			DatasetPo set = datasetRepository.getByKey(po.getDatasetKey());
			po.setUnique(set == null ? null : set.getPk());
		}
		List<Object> args = new ArrayList<>(Arrays.asList(values(po)));
		args.add(po.getId());
		// The short-circuit skips the UPDATE when the id is blank. Otherwise, zero updated rows
		// means the id is unknown.
		if (StringUtil.isBlank(po.getId())
				|| jdbcTemplate.update("UPDATE IBPS_DATA_TEMPLATE SET " + COLS + " WHERE ID_=?", args.toArray()) == 0) {
			insert(po);
		}
	}

	/**
	 * Null or empty ids do nothing. The cast binds each id to its own placeholder.
	 */
	public void deleteByIds(String... ids) {
		if (BeanUtils.isNotEmpty(ids)) {
			jdbcTemplate.update("DELETE FROM IBPS_DATA_TEMPLATE WHERE ID_" + in(ids.length), (Object[]) ids);
		}
	}

	/**
	 * Clones the template whose id is on po into a new row. The key always comes from po, while
	 * name and typeId come from po only when they are not blank. The new id is written back into
	 * po, and a missing source throws through require.
	 */
	public void copy(DataTemplatePo po) {
		DataTemplatePo src = DataTemplateResponseHelper.require(dataTemplateRepository.get(po.getId()));
		src.setKey(po.getKey());
		if (StringUtil.isNotBlank(po.getName())) {
			src.setName(po.getName());
		}
		if (StringUtil.isNotBlank(po.getTypeId())) {
			src.setTypeId(po.getTypeId());
		}
		src.setUpdateBy(ContextUtil.getCurrentUserId());
		src.setUpdateTime(new Date());
		insert(src);
		po.setId(src.getId());
	}

	/**
	 * typeId is bound first and then the ids, matching TYPE_ID_=? before the IN list.
	 */
	public void updateType(String typeId, String[] ids) {
		if (BeanUtils.isNotEmpty(ids)) {
			List<Object> args = new ArrayList<>(Collections.singletonList(typeId));
			Collections.addAll(args, (Object[]) ids);
			jdbcTemplate.update("UPDATE IBPS_DATA_TEMPLATE SET TYPE_ID_=? WHERE ID_" + in(ids.length), args.toArray());
		}
	}

	/**
	 * All files run in one transaction that rolls back on any exception, so a failure in one file
	 * also undoes rows written from earlier files.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void importDataTemplate(String unZipFilePath, String typeId) {
		List<Path> files;
		try (Stream<Path> s = Files.walk(Paths.get(unZipFilePath))) {
			// Files.walk descends into subfolders, so .xml files at any depth are imported. The
			// try-with-resources closes the stream.
			files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_FORM_DATATPL.getCode(), e.getMessage(), e);
		}
		if (files.isEmpty()) {
			throw new BaseException(StateEnum.ERROR_FORM_DATATPL.getCode(), StateEnum.ERROR_FORM_DATATPL.getText());
		}
		try {
			for (Path file : files) {
				// Datasets are written before templates so that save can find each template's
				// dataset pk. A dataset that appears only in a later file is not there yet. Keys
				// that already exist are skipped, not updated.
				for (DatasetPo set : DataTemplateXml.read(file.toFile(), "dataSet", DatasetPo.class)) {
					if (datasetRepository.getByKey(set.getKey()) == null) {
						jdbcTemplate.update("INSERT INTO IBPS_DATASET (ID_,KEY_,NAME_,TYPE_,DS_ALIAS_,TABLE_NAME_,PK_,FIELDS_) VALUES (?,?,?,?,?,?,?,?)",
								UniqueIdUtil.getId(), set.getKey(), set.getName(), set.getType(), set.getDsAlias(),
								set.getTableName(), set.getPk(), set.getFields());
					}
				}
				for (DataTemplatePo po : DataTemplateXml.read(file.toFile(), "dataTemplate", DataTemplatePo.class)) {
					DataTemplatePo old = dataTemplateRepository.getByKey(po.getKey());
					// Reusing the stored id turns save into an update of the template with that
					// key, while null makes it an insert.
					po.setId(old == null ? null : old.getId());
					if (StringUtil.isNotBlank(typeId)) {
						po.setTypeId(typeId);
					}
					save(po);
				}
			}
		} catch (BaseException e) {
			// BaseException is rethrown unchanged so its own code is kept. Any other failure is
			// wrapped with the template error code.
			throw e;
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_FORM_DATATPL.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Loads the template by id and serializes the builder's result for the current user to a JSON
	 * string.
	 */
	public String getBuildData(String dataTemplateId, boolean isRightsFilter, boolean isFilterForm) {
		DataTemplatePo po = dataTemplateRepository.getById(dataTemplateId);
		return JacksonUtil.toJsonString(
				JacksonDataTemplateBuilder.buildData(po, ContextUtil.getCurrentUserId(), isRightsFilter, isFilterForm));
	}

	public void saveData(String pk, Map<String, Object> params) throws Exception {
		com.lc.ibps.form.data.helper.DataTemplateWriteHelper.saveData(jdbcTemplate, pk, params);
	}
}
