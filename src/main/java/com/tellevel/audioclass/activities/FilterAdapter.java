/*
 * Binds Course objects to course list rows that show a cover image, a name and indented
 * instruction text. getView inflates or reuses a row tagged with a ViewHolder and resets recycled
 * images to a loading drawable. setViewHolder then resolves the image's local path through
 * ImageDBUtil and either shows the local drawable or asks ImageDownLoad to fetch it. A local
 * drawable gets a free label on top when the price is zero or less.
 */
package com.tellevel.audioclass.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.utils.ImageDownLoad;
import com.tellevel.audioclass.utils.Utils;

import java.util.List;

public class FilterAdapter extends BaseAdapter {
	public static final String TAG = "FilterAdapter";
	private List<Course> dataList;
	private LayoutInflater inlfater;
	/**
	 * The placeholder and the free label are loaded on first use and then shared by all rows.
	 */
	private Drawable loading;
	private BitmapDrawable free;
	private Context context;

	public List<Course> getCourseList() {
		return dataList;
	}

	/**
	 * A different list makes the previous list get cleared in place before it is replaced, so a
	 * caller still holding it sees it emptied; passing the same list only refreshes.
	 */
	public void setCourseList(List<Course> courses) {
		if (this.dataList == courses) {
			notifyDataSetChanged();
		} else {
			if (this.dataList != null) {
				this.dataList.clear();
			}
			this.dataList = courses;

			notifyDataSetChanged();
		}
	}

	public FilterAdapter(Context context, List<Course> dataList) {
		this.dataList = dataList;
		this.inlfater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = initConvertView(convertView, parent);
		ViewHolder holder = (ViewHolder) view.getTag();
		setViewHolder(holder, position);
		return view;
	}

	private View initConvertView(View convertView, ViewGroup p) {
		if (convertView == null) {
			convertView = inlfater.inflate(R.layout.courselist_item, p, false);
			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);
			holder.image = (ImageView) convertView
					.findViewById(R.id.courselist_list_image);
			holder.instrucion = (TextView) convertView
					.findViewById(R.id.courselist_list_instruction);
			holder.name = (TextView) convertView
					.findViewById(R.id.courselist_list_name);
		} else {
			// A recycled row still shows the previous course's image, so it is reset to the
			// loading drawable before rebinding, since the new image may only come after a
			// download.
			if (loading == null) {
				loading = context.getResources().getDrawable(R.drawable.loading);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.image.setImageDrawable(loading);
		}

		return convertView;
	}

	private void setViewHolder(ViewHolder holder, int position) {
		final Course course = getCourseList().get(position);

		// A missing local path is looked up by URL and written back onto the course, so later
		// binds of the same course skip the lookup.
		if (Utils.isNull(course.image.path)) {
			course.image.path = ImageDBUtil.getDB().findByUrl(course.image.url);
		}

		Drawable drawable = Utils.getLocaleDrawable(course.image.path);
		drawable = getDrawable(drawable, course);
		if (drawable != null) {
			holder.image.setImageDrawable(drawable);
		} else {
			ImageDownLoad.getInstance().downloadImage(course.image.url, 120,
					90, course.image);
		}
		holder.name.setText(course.name);
		// Two ideographic spaces (U+3000) indent the first line of the instruction text.
		holder.instrucion.setText("\u3000\u3000" + course.instruction);
	}

	private Drawable getDrawable(Drawable src, Course course) {
		if (src == null) {
			return null;
		}

		if (free == null) {
			free = (BitmapDrawable) context.getResources().getDrawable(
					R.drawable.free_label);
		}
		// With this gravity the label is drawn at its own size in the bottom-right corner of the
		// layer rather than stretched over the cover.
		free.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

		if (course.price <= 0) {
			//免费课程才显示 免费标签
			src = new LayerDrawable(new Drawable[] { src, free });
		}
		return src;
	}

	private class ViewHolder {
		public TextView instrucion;
		public ImageView image;
		public TextView name;
	}
}
