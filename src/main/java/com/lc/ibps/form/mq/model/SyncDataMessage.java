/*
 * Plain carrier for one data-sync message. delayed starts as false and ttlMs as 0, so unset fields
 * read as those values rather than null.
 */
package com.lc.ibps.form.mq.model;

import com.lc.ibps.base.bo.model.DataObjectModel;

/** A data-sync message: target exchange/routing (blank = defaults), delay flag, TTL and the data object. */
public class SyncDataMessage {
	private String exchange;
	private String routing;
	private Boolean delayed = false;
	private Integer ttlMs = 0;
	private DataObjectModel data;

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getRouting() {
		return routing;
	}

	public void setRouting(String routing) {
		this.routing = routing;
	}

	public Boolean getDelayed() {
		return delayed;
	}

	public void setDelayed(Boolean delayed) {
		this.delayed = delayed;
	}

	public Integer getTtlMs() {
		return ttlMs;
	}

	public void setTtlMs(Integer ttlMs) {
		this.ttlMs = ttlMs;
	}

	public DataObjectModel getData() {
		return data;
	}

	public void setData(DataObjectModel data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// Prints only the data object's id, not the whole object; a missing data object prints
		// dataId=null.
		return "SyncDataMessage[exchange=" + exchange + ", routing=" + routing + ", delayed=" + delayed + ", ttlMs=" + ttlMs
				+ ", dataId=" + (data == null ? null : data.getId()) + "]";
	}
}
