/*
 * Adapts a list of BaseEntity items to rows inflated from one layout resource whose root must be a
 * TextView. Each row shows the item's display text, white for the checked position and black
 * otherwise; setCheckedPosition stores that index and triggers a redraw.
 */
package com.tellevel.audioclass.activities;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class EntityAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	// 要显示的数据
	private List<? extends BaseEntity> data;

	// 用于刷新显示界面，选中的索引
	private int checkedPosition;

	// 资源文件
	private int resourceViewID;

	public interface BaseEntity {
		// 调用这个返回要在界面上显示的文字
		String getDisplayText();
	}

	public EntityAdapter(Context context, List<? extends BaseEntity> list,
			int resourceID) {
		inflater = LayoutInflater.from(context);
		this.data = list;
		this.resourceViewID = resourceID;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView temp = null;

		if (convertView == null) {
			convertView = inflater.inflate(resourceViewID, parent, false);
		}
		// The cast requires the layout's root view to be a TextView; recycled views are reused
		// without re-inflating.
		temp = (TextView) convertView;
		temp.setText(data.get(position).getDisplayText());

		if (checkedPosition == position) {
			temp.setTextColor(Color.WHITE);
		} else {
			temp.setTextColor(Color.BLACK);
		}
		return temp;
	}

	public void setCheckedPosition(int which) {
		// The comparison uses the stored value before clamping: with 3 items, which = 5 is stored,
		// found past index 2, reset to 0, and the list redrawn.
		if(this.checkedPosition != which) {
			this.checkedPosition = which;
			//检查 避免越界
			if (checkedPosition < 0 || checkedPosition > (data.size() - 1)) {
				checkedPosition = 0;
			}
			notifyDataSetChanged();
		}
	}

}
