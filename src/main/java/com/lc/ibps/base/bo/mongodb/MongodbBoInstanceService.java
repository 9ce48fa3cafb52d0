/*
 * Stores BO data objects as MongoDB documents keyed by _id, and records in a second collection
 * which objects still wait for a table sync. helper.def first resolves the stored definition, and
 * names() derives both collection names from it. save assigns missing ids to the object and to
 * nested sub rows, writes the document, replaces the object's sync marker and reports the changed
 * fields. updateField, saveUpload and sync build on save or cache. save and updateField return
 * errors in the result, while the remove methods let them propagate.
 */
package com.lc.ibps.base.bo.mongodb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.BoResultVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/** Data objects of a BO with MongoDB storage: one document per object, plus a sync-cache document {_id:"<op>|<id>", _timestamp} per pending table sync. */
@Service
public class MongodbBoInstanceService {
	private MongoTemplate mongoTemplate;
	private BoInstaneHelper helper;

	@Autowired
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Autowired
	public void setHelper(BoInstaneHelper helper) {
		this.helper = helper;
	}

	/** def is already the stored definition (from helper.def). */
	private static Pair<String, String> names(BoDefPo def) {
		return def.getMongodbCollectionNamePair();
	}

	/**
	 * Removes _id from the document itself, so it stays out of the data JSON and becomes the model
	 * id instead.
	 */
	private static DataObjectModel model(BoDefPo def, Document doc) {
		String id = BoInstaneHelper.str(doc.remove("_id"));
		DataObjectModel m = new DataObjectModel(def, null);
		m.dataMap(doc);
		m.setId(id);
		return m;
	}

	public DataObjectModel getDataObject(String id, String boCode, Integer boVersion) {
		if (StringUtil.isBlank(id)) {
			return null;
		}
		BoDefPo def = helper.def(boCode, boVersion);
		Document doc = mongoTemplate.findById(id, Document.class, names(def).getFirst());
		return doc == null ? null : model(def, doc);
	}

	/** Stores the object (add or update) and its sync-cache document; an error comes back in the result. */
	public BoResultVo save(DataObjectModel dataObject) {
		try {
			BoDefPo def = helper.def(dataObject.getBoDef());
			Map<String, Object> data = dataObject.dataMap();
			String pk = BoInstaneHelper.pkCode(def);
			// An explicit model id wins over the pk value inside the data. When both are blank, a
			// new id is made after the lookup, so the object is an add.
			String id = StringUtil.isNotBlank(dataObject.getId()) ? dataObject.getId() : BoInstaneHelper.str(data.get(pk));
			Pair<String, String> names = names(def);
			// The lookup decides add or update and supplies old values for the diff; a given id
			// that is not stored yet is still an add.
			Document old = StringUtil.isBlank(id) ? null : mongoTemplate.findById(id, Document.class, names.getFirst());
			id = StringUtil.isBlank(id) ? UniqueIdUtil.getId() : id;
			assignIds(def, data);
			data.put(pk, id);
			String op = old == null ? "add" : "update";
			Document doc = new Document(data);
			// The save replaces the whole document with this _id, so a field missing from data is
			// dropped, not kept from the old document.
			doc.put("_id", id);
			mongoTemplate.save(doc, names.getFirst());
			// Runs after the write, so a failed write leaves no new sync marker; the returned time
			// is stamped on the model.
			long ts = cache(names.getSecond(), op, id);
			dataObject.setBoDef(def);
			dataObject.setId(id);
			dataObject.dataMap(data);
			dataObject.setOperationMode(op);
			dataObject.setTimestamp(ts);
			BoResultVo result = new BoResultVo(id, op, def);
			result.addVariable("dataObject", dataObject);
			// Example: old {a:1,b:2} and data {a:1,b:3,c:4} give {b:3,c:4}. On an add every field
			// is listed. Keys present only in old are not reported.
			Map<String, Object> diff = new LinkedHashMap<>();
			data.forEach((k, v) -> {
				if (old == null || !Objects.equals(old.get(k), v)) {
					diff.put(k, v);
				}
			});
			result.addVariable("diffData", diff);
			return result;
		} catch (Exception e) {
			BoResultVo result = new BoResultVo();
			result.setE(e);
			return result;
		}
	}

	/** Writes the sync-cache document of an object (older pending ones of the same object are dropped). */
	private long cache(String collection, String op, String id) {
		// Example: an update of object 42 deletes add|42 and update|42, then writes update|42 with
		// the current time.
		long ts = System.currentTimeMillis();
		mongoTemplate.remove(new Query(Criteria.where("_id").in("add|" + id, "update|" + id)), collection);
		mongoTemplate.save(new Document("_id", op + "|" + id).append("_timestamp", ts), collection);
		return ts;
	}

	@SuppressWarnings("unchecked")
	private static void assignIds(BoDefPo def, Map<String, Object> data) {
		// Rows are changed in place, so the caller's data map gets the new ids. A sub code whose
		// value is not a List is skipped. Each element must be a map, or the cast fails and save
		// returns the error.
		for (BoDefPo sub : BoInstaneHelper.subs(def)) {
			if (data.get(sub.getCode()) instanceof List) {
				for (Object o : (List<Object>) data.get(sub.getCode())) {
					Map<String, Object> row = (Map<String, Object>) o;
					if (StringUtil.isBlank(BoInstaneHelper.str(row.get(BoInstaneHelper.pkCode(sub))))) {
						row.put(BoInstaneHelper.pkCode(sub), UniqueIdUtil.getId());
					}
					assignIds(sub, row);
				}
			}
		}
	}

	/** Sets fields (attribute code or column name -> value) of a stored object and saves it; variable "dataObject" holds it. */
	public BoResultVo updateField(BoDefPo boDef, String id, Map<String, Object> fieldValues) {
		DataObjectModel m;
		try {
			// A blank or unknown id becomes an error result, not a null model.
			m = getDataObject(id, boDef.getCode(), boDef.getVersion());
			if (m == null) {
				throw new BaseException(StateEnum.ERROR_FORM_BO.getCode(), StateEnum.ERROR_FORM_BO.getText());
			}
		} catch (Exception e) {
			BoResultVo result = new BoResultVo();
			result.setE(e);
			return result;
		}
		Map<String, Object> data = m.dataMap();
		// Only the given keys change; the other fields keep their stored values, because the full
		// stored data is saved again as an update.
		fieldValues.forEach((k, v) -> data.put(BoInstaneHelper.attrCode(m.getBoDef(), k), v));
		m.dataMap(data);
		return save(m);
	}

	public void removeDataObject(BoDefPo boDef, String[] ids) {
		Pair<String, String> names = names(helper.def(boDef));
		// Deletes the documents and then each add or update marker of those ids, so no sync marker
		// outlives its object.
		mongoTemplate.remove(new Query(Criteria.where("_id").in((Object[]) ids)), names.getFirst());
		List<String> keys = new ArrayList<>();
		for (String id : ids) {
			keys.add("add|" + id);
			keys.add("update|" + id);
		}
		mongoTemplate.remove(new Query(Criteria.where("_id").in(keys)), names.getSecond());
	}

	/** Marks the objects deleted (the logical-delete field), as the table rows are. */
	public void removeDataObjectByLogic(BoDefPo boDef, String[] ids, boolean sync) {
		BoDefPo def = helper.def(boDef);
		// Only the deleted flag changes; the documents and their sync markers stay in place.
		mongoTemplate.updateMulti(new Query(Criteria.where("_id").in((Object[]) ids)), Update.update(BoInstaneHelper.DELETED, "Y"), names(def).getFirst());
	}

	/** Saves each object; the first error is returned (null: all saved). */
	public Exception saveUpload(List<DataObjectModel> models) {
		for (DataObjectModel m : models) {
			// Stops at the first failure; objects saved before it stay saved, since each save is
			// its own write.
			BoResultVo r = save(m);
			if (r.getE() != null) {
				return r.getE();
			}
		}
		return null;
	}

	/** Hands every stored object of the BO, page by page, to the callback for a table sync (each with its sync-cache document). */
	public void sync(String boCode, Integer boVersion, String tenantId, Function<List<DataObjectModel>, Void> callback) {
		BoDefPo def = helper.def(boCode, boVersion);
		Pair<String, String> names = names(def);
		// Pages of 500 documents in _id order, fetched with skip and limit.
		int size = 500;
		for (int page = 0;; page++) {
			List<Document> docs = mongoTemplate.find(new Query().with(Sort.by("_id")).skip((long) page * size).limit(size), Document.class,
					names.getFirst());
			List<DataObjectModel> models = new ArrayList<>();
			for (Document doc : docs) {
				DataObjectModel m = model(def, doc);
				m.setOperationMode("update");
				m.setTenantId(tenantId);
				// Each object handed out gets a fresh update marker, and its time becomes the
				// model's timestamp.
				m.setTimestamp(cache(names.getSecond(), "update", m.getId()));
				models.add(m);
			}
			callback.apply(models);
			// A short page ends the loop. When the total is an exact multiple of 500, one more
			// empty page is read and the callback also gets an empty list.
			if (docs.size() < size) {
				return;
			}
		}
	}
}
