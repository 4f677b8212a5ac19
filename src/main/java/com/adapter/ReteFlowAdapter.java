/*
 * Binds a list of per-app traffic rows (String[]) to network_list_item views. Each view shows an
 * icon, a name, the bytes used in the chosen period and a toggle for the app's network access. The
 * owner passes in the rows, a period (mtype), a network type and two switches, then calls
 * updateListContent or updateState to rebind. A toggle click writes "1" or "0" into the row's
 * column 1 (Wi-Fi) or 2 (any other type) and reports it to AdsTrafficStatistics. Rows whose
 * package no longer resolves are deleted from APPINFOS and collapsed out through deleteCell and
 * collapse, which also mark the old view for fresh inflation.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telvitro.MainActivity;
import com.telvitro.R;
import com.entity.AdsTrafficStatistics;
import com.entity.Constants;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;

import java.util.List;

public class ReteFlowAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Each row is read by index: 0 is the numeric id, 1 and 2 the Wi-Fi and other-network enabled
	 * flags ("1" or "0"), 7 to 9 Wi-Fi bytes and 10 to 12 other-network bytes for month, week and
	 * day, 13 the app name and 14 the package name.
	 */
	private List<String[]> mPinfos;
	/**
	 * Compared against Constants.SORT_BY_MOUTH, SORT_BY_WEEK and SORT_BY_DAY; any other value sets
	 * no usage text, so a recycled view keeps whatever it showed before.
	 */
	private int mtype;
	/**
	 * Constants.WIFI selects the Wi-Fi byte columns and flag column 1; every other value selects
	 * columns 10 to 12 and flag column 2.
	 */
	private int mNetType = -1;

	/**
	 * When false, every toggle is disabled whatever the master switch says.
	 */
	private boolean mUpdateData = false;
	/**
	 * Master switch: when off, toggles show unchecked, are disabled and use the
	 * rate_toggle_select2 background, while the per-app flags in the rows stay as they are.
	 */
	private boolean masterTogChecked = true;
	/**
	 * Bit set of tips already shown: 1 Wi-Fi off, 2 mobile off, 4 Wi-Fi on, 8 mobile on. It lives
	 * as long as the adapter, so each tip appears at most once per instance.
	 */
	private int needShowTip = 0;

	public ReteFlowAdapter(Context context, List<String[]> pinfos, int type,
			int nettype, boolean updatedata, boolean masterstate) {
		mPinfos = pinfos;
		mContext = context;
		mtype = type;
		mNetType = nettype;
		mUpdateData = updatedata;
		masterTogChecked = masterstate;
	}

	public void updateListContent(List<String[]> info, int type, int netType,
			boolean updatedata) {
		// A null list keeps the current rows, but the period, network type and update flag are
		// still replaced and the list is redrawn.
		if (info != null)
			mPinfos = info;
		mtype = type;
		mNetType = netType;
		mUpdateData = updatedata;
		notifyDataSetChanged();
	}

	public void updateState(boolean state) {
		// Only the master state changes; notifyDataSetChanged makes getView reapply the
		// background, enabled state and checked state of every visible toggle.
		masterTogChecked = state;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPinfos.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mPinfos.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	final static int ANIMATION_DURATION = 200;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder h;
		if (convertView == null) {
			// Brand New
			LayoutInflater layoutInflator = LayoutInflater
					.from(parent.getContext());
			convertView = layoutInflator.inflate(R.layout.network_list_item,
					null);
			h = new ViewHolder();
			h.appnameview = (TextView) convertView
					.findViewById(R.id.tv_nw_item_name);
			h.iconimgview = (ImageView) convertView
					.findViewById(R.id.iv_nw_item_icon);
			h.userateflow = (TextView) convertView
					.findViewById(R.id.tv_nw_item_content);
			h.network_toggle = (ToggleButton) convertView
					.findViewById(R.id.network_toggle);
			h.ll_nw_item_content = (LinearLayout) convertView
					.findViewById(R.id.ll_nw_item_content);
			h.needInflate = false;
			convertView.setTag(h);
		} else {
			// collapse leaves a removed row's view shrunk or GONE, and getView never restores
			// height or visibility, so a view carrying needInflate is dropped and a new layout is
			// inflated in its place.
			h = (ViewHolder) convertView.getTag();
			// If it is not a new view, and there's marked for recycle (through
			// notifyDataSetChange()), inflate
			if (h.needInflate) {
				LayoutInflater layoutInflator = LayoutInflater
						.from(parent.getContext());
				convertView = layoutInflator.inflate(
						R.layout.network_list_item, null);
				h = new ViewHolder();
				h.appnameview = (TextView) convertView
						.findViewById(R.id.tv_nw_item_name);
				h.iconimgview = (ImageView) convertView
						.findViewById(R.id.iv_nw_item_icon);
				h.userateflow = (TextView) convertView
						.findViewById(R.id.tv_nw_item_content);
				h.network_toggle = (ToggleButton) convertView
						.findViewById(R.id.network_toggle);
				h.ll_nw_item_content = (LinearLayout) convertView
						.findViewById(R.id.ll_nw_item_content);
				h.needInflate = false;
				convertView.setTag(h);
			}
		}

		// Toggle background follows the master switch state
		h.network_toggle.setBackgroundDrawable(mContext.getResources()
				.getDrawable(
						masterTogChecked ? R.drawable.rate_toggle_select
								: R.drawable.rate_toggle_select2));

		// Enabled is mUpdateData AND masterTogChecked: (false, any) gives disabled, (true, false)
		// gives disabled, (true, true) gives enabled.
		if (!mUpdateData) {
			h.network_toggle.setEnabled(false);
		} else {
			h.network_toggle.setEnabled(masterTogChecked);
		}
		// Get ApplicationInfo by package name, and retrieve the icon from it
		try {
			// Any exception from resolving the package in column 14 or from loadIcon sends the row
			// to the removal branch in the catch.
			h.iconimgview.setImageDrawable(Helper.getApplicationInfoByPname(
					mPinfos.get(position)[14], mContext)
					.loadIcon(mContext.getPackageManager()));
		} catch (Exception e) {
			// When app is uninstalled, delete it
			try {
				DatabaseHelper sqliteDbhelper = DatabaseHelper
						.getInstance(mContext);
				// The row's _id is looked up by package name, the APPINFOS record is deleted and
				// AdsTrafficStatistics is told before the view collapses. If any step throws, the
				// inner catch ignores it and the row is bound normally below.
				String uid = sqliteDbhelper.exeScalar(
						"select _id from APPINFOS where APPPACAGENAME = ?",
						new String[] { mPinfos.get(position)[14] });
				Helper.PrintLog("uid = " + uid);
				sqliteDbhelper.delete("appinfos", "_id=?", uid);
				AdsTrafficStatistics.singleTrafficStatistics()
						.notifyDeleteItem(Integer.parseInt(uid));
				deleteCell(convertView, position);
				DatabaseHelper.destoryInstance();
				// Return right away; the cell is being removed
				return convertView;
			} catch (Exception e1) {
			}
		}

		String appname = mPinfos.get(position)[13];

		h.appnameview.setText(appname);
		// Example: WIFI with SORT_BY_WEEK shows column 8; a non-Wi-Fi type with SORT_BY_DAY shows
		// column 12. The column must hold a decimal long for Long.valueOf before
		// Helper.bytes2kbDouble formats it.
		if (mNetType == Constants.WIFI) {// wifi
			switch (mtype) {
			case Constants.SORT_BY_MOUTH:
				h.userateflow
						.setText(Helper.bytes2kbDouble(Long
								.valueOf(mPinfos.get(position)[7])));
				break;
			case Constants.SORT_BY_WEEK:
				h.userateflow
						.setText(Helper.bytes2kbDouble(Long
								.valueOf(mPinfos.get(position)[8])));
				break;
			case Constants.SORT_BY_DAY:
				h.userateflow
						.setText(Helper.bytes2kbDouble(Long
								.valueOf(mPinfos.get(position)[9])));
				break;
			default:
				break;
			}
		} else {// 3G or gprs
			switch (mtype) {
			case Constants.SORT_BY_MOUTH:
				h.userateflow.setText(Helper.bytes2kbDouble(Long
						.valueOf(mPinfos.get(position)[10])));
				break;
			case Constants.SORT_BY_WEEK:
				h.userateflow.setText(Helper.bytes2kbDouble(Long
						.valueOf(mPinfos.get(position)[11])));
				break;
			case Constants.SORT_BY_DAY:
				h.userateflow.setText(Helper.bytes2kbDouble(Long
						.valueOf(mPinfos.get(position)[12])));
				break;
			default:
				break;
			}
		}

		// icon layout parameters
		RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(87, mContext),
				Helper.getdpbypx(87, mContext));
		// Layout params are rebuilt on every bind, so inflated and recycled views get the same
		// icon, content and toggle geometry; the content block sits RIGHT_OF the icon id.
		icon_params.addRule(RelativeLayout.CENTER_VERTICAL);
		icon_params.leftMargin = Helper.getdpbypx(45, mContext);
		h.iconimgview.setLayoutParams(icon_params);

		// content layout parameters
		RelativeLayout.LayoutParams web_video_item_content_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(130, mContext));
		web_video_item_content_params.leftMargin = Helper.getdpbypx(17,
				mContext);
		web_video_item_content_params.addRule(RelativeLayout.CENTER_VERTICAL);
		web_video_item_content_params.addRule(RelativeLayout.RIGHT_OF,
				R.id.iv_nw_item_icon);
		h.ll_nw_item_content.setLayoutParams(web_video_item_content_params);

		// network toggle parameter
		RelativeLayout.LayoutParams network_tog_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(82, mContext), Helper.getdpbypx(52, mContext));
		network_tog_params.rightMargin = Helper.getdpbypx(36, mContext);
		network_tog_params.addRule(RelativeLayout.CENTER_VERTICAL);
		network_tog_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		h.network_toggle.setLayoutParams(network_tog_params);

		final int i;
		// i is the row column holding this network's enabled flag; both the checked state below
		// and the click listener use it.
		if (mNetType == Constants.WIFI) {
			i = 1;
		} else {
			i = 2;
		}

		// h is copied into a final local so the anonymous listener reads the toggle it was built
		// for.
		final ViewHolder h1 = h;
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle stays unclickable while the flag is stored and reported, and is made
				// clickable again on both the normal path and the exception path.
				v.setClickable(false);
				try {
					// ToggleButton flips its own checked state before onClick runs, so isChecked
					// is already the new value that gets stored and reported.
					boolean isChecked = h1.network_toggle.isChecked();
					// Writing into the shared row array keeps the choice across rebinds, because
					// the checked state is read back from column i.
					mPinfos.get(position)[i] = isChecked ? "1" : "0";
					AdsTrafficStatistics.singleTrafficStatistics()
							.notifyUpdateItem(
									Integer.parseInt(mPinfos.get(position)[0]),
									mNetType, isChecked);

					// Show tip for each unique net type
					if (!isChecked) {
						// Each bit gates one tip. The first Wi-Fi switch-off changes needShowTip
						// from 0 to 1 and shows the toast; later Wi-Fi switch-offs find bit 1 set
						// and stay silent. A type that is neither WIFI nor MOBILENET shows no tip.
						if (mNetType == Constants.WIFI
								&& (needShowTip & 1) == 0) {
							needShowTip |= 1;
							Toast.makeText(MainActivity.mainActivity,
									"点击关闭后，该应用将不能连接WLAN网络",
									Toast.LENGTH_LONG).show();
						} else if (mNetType == Constants.MOBILENET && (needShowTip & 2) == 0) {
							needShowTip |= 2;
							Toast.makeText(MainActivity.mainActivity,
									"点击关闭后，该应用将不能连接移动网络",
									Toast.LENGTH_LONG).show();
						}

					} else {
						if (mNetType == Constants.WIFI && (needShowTip & 4) == 0) {
							needShowTip |= 4;
							Toast.makeText(MainActivity.mainActivity,
									"点击开启后，该应用将允许连接WLAN网络",
									Toast.LENGTH_LONG).show();
						} else if (mNetType == Constants.MOBILENET && (needShowTip & 8) == 0) {
							needShowTip |= 8;
							Toast.makeText(MainActivity.mainActivity,
									"点击开启后，该应用将允许连接移动网络",
									Toast.LENGTH_LONG).show();
						}

					}
					v.setClickable(true);
				} catch (Exception e) {
					v.setClickable(true);
				}
			}
		};
		// With the master switch off every toggle is shown unchecked; column i is only read here,
		// not changed.
		if (masterTogChecked) {
			h.network_toggle.setChecked(mPinfos.get(position)[i].equals("1"));
		} else {
			h.network_toggle.setChecked(false);
		}
		// setOnClickListener replaces any listener left from an earlier bind of a recycled view,
		// so position and i match the row now shown.
		h.network_toggle.setOnClickListener(itemClickListener);
		return convertView;
	}

	/**
	 * Collapses the row, then removes the entry at index from the list, by itself, since another
	 * removal may have moved it. It also marks the view so getView inflates a new one instead of
	 * reusing it.
	 */
	private void deleteCell(final View v, final int index) {
		final String[] row = mPinfos.get(index);
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				// String[] does not override equals, so remove(Object) matches by identity and
				// drops only this exact row object.
				mPinfos.remove(row);
				ViewHolder vh = (ViewHolder) v.getTag();
				vh.needInflate = true;
				notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};

		collapse(v, al);
	}

	private void collapse(final View v, Animation.AnimationListener al) {
		// The measured height at the start is the baseline. Example with 130 px: at
		// interpolatedTime 0.5 the height becomes 130 - 65 = 65.
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				// On the last frame the view is set GONE instead of height 0; the shrunk height
				// stays in its layout params.
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (al != null) {
			anim.setAnimationListener(al);
		}
		anim.setDuration(ANIMATION_DURATION);
		v.startAnimation(anim);
	}

	class ViewHolder {
		TextView appnameview;
		TextView userateflow;
		ImageView iconimgview;
		LinearLayout ll_nw_item_content;
		ToggleButton network_toggle;
		/**
		 * Set when deleteCell's collapse ends; getView discards any view whose holder has it set.
		 */
		public boolean needInflate;

	}

}
