package com.dordetix.surgerytracker.core.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.SurgeryPics;
import com.dordetix.surgerytracker.core.db.SurgeryPicsDAO;
import com.dordetix.surgerytracker.util.CamUtil;
import com.dordetix.surgerytracker.util.UIUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Thumbnails of a surgery's pictures, each with its tag. The list is shared with the caller, not
 * copied, and stays null until the caller sets one.
 */
public class SurgeryPicsAdapter extends BaseAdapter {
	private static final String TAG = "surgerytracker.SurgeryPicsAdapter";

	/** Thumbnail size in dp; the same as the ImageView in view_surgery_pic. */
	private static final int THUMB_DP = 64;

	private Context context;
	/**
	 * This is the caller's own list, so removals here change it too.
	 */
	private List<SurgeryPics> picsList;

	@Override
	public int getCount() {
		return picsList == null ? 0 : picsList.size();
	}

	@Override
	public Object getItem(int position) {
		// Only asked for positions below getCount, which is 0 while the list is null.
		return picsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when pictures are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// setContext must be called before the first row is made.
			view = LayoutInflater.from(context).inflate(R.layout.view_surgery_pic, parent, false);
		}
		SurgeryPics sp = picsList.get(position);

		ImageView imageView = (ImageView) view.findViewById(R.id.surgeryPicImageView);
		// The picture is fitted to a square of this size; for example 64 dp is 128 px at density
		// 2.
		int size = UIUtil.convertDiptoPix(context, THUMB_DP);
		CamUtil.updateImage(sp.getPicLoc(), imageView, size, size);

		TextView tagTextView = (TextView) view.findViewById(R.id.surgeryPicTagTextView);
		tagTextView.setText(sp.getPicTag());
		return view;
	}

	/**
	 * Drops the pictures whose file is gone, and the stored row of any that was already saved.
	 */
	public void verifyPicsList(Context context) {
		if (picsList != null) {
			SurgeryPicsDAO dao = new SurgeryPicsDAO(context);
			// An iterator lets entries be removed while looping. Removing from the list inside a
			// for-each would throw ConcurrentModificationException.
			Iterator<SurgeryPics> it = picsList.iterator();
			while (it.hasNext()) {
				SurgeryPics sp = it.next();
				if (!new File(sp.getPicLoc()).exists()) {
					Log.d(TAG, "file gone: " + sp.getPicLoc());
					it.remove();
					// surgeryId 0 marks a picture not yet tied to a saved surgery, which has no
					// row to delete.
					if (sp.getSurgeryId() != 0) {
						dao.delete(sp);
					}
				}
			}
		}
		// Notifies even when the list is null or nothing was removed, so the view always redraws
		// from the list.
		notifyDataSetChanged();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public List<SurgeryPics> getPicsList() {
		return picsList;
	}

	public void setPicsList(List<SurgeryPics> picsList) {
		this.picsList = picsList;
	}
}
