package com.tellevel.audioclass.entity;

import com.tellevel.audioclass.activities.EntityAdapter;

/**
 * A course category; id 0 stands for all categories.
 */
public class BaseCate implements EntityAdapter.BaseEntity {
	public long id;
	public String name;
	public int level;

	@Override
	public String getDisplayText() {
		return name;
	}
}
