package com.tellevel.audioclass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.Gallery;

/**
 * A Gallery whose adapter is a BaseAdapter, so its pages can be refreshed.
 */
public class AnimateGallery extends Gallery {

	public AnimateGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public BaseAdapter getAdapter() {
		return (BaseAdapter) super.getAdapter();
	}
}
