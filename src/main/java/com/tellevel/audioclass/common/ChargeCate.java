package com.tellevel.audioclass.common;

import com.tellevel.audioclass.activities.EntityAdapter;

/**
 * The cost filter of the course list; getID is the isFree value sent to the server.
 */
public enum ChargeCate implements EntityAdapter.BaseEntity {
	ALL(0, "全部课程"), FREE(1, "免费课程"), CHARGE(2, "收费课程");

	private long id;
	private String text;

	private ChargeCate(long id, String text) {
		this.id = id;
		this.text = text;
	}

	public long getID() {
		return id;
	}

	@Override
	public String getDisplayText() {
		return text;
	}
}
