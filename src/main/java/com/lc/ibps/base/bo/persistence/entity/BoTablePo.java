package com.lc.ibps.base.bo.persistence.entity;

import com.lc.ibps.base.core.util.optional.Pair;

/** Storage names of a BO: its table, data source and MongoDB collections (objects, sync cache). */
public class BoTablePo {
	private String tableName, dsAlias;
	private Pair<String, String> mongodbCollectionNamePair;

	/**
	 * The names are taken at construction; later changes to def do not reach this object.
	 */
	public BoTablePo(BoDefPo def) {
		this.tableName = def.getTblName();
		this.dsAlias = def.getDsAlias();
		this.mongodbCollectionNamePair = def.getMongodbCollectionNamePair();
	}

	public String getTableName() { return tableName; }
	public String getDsAlias() { return dsAlias; }
	public Pair<String, String> getMongodbCollectionNamePair() { return mongodbCollectionNamePair; }
}
