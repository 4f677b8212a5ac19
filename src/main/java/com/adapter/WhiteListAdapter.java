/*
 * Binds app rows (String[]; column 0 id, 13 name, 14 package) to white_list_item views showing an
 * icon, a name and one button drawn as add or delete depending on mType. A tap on the button
 * records the change, then deleteCell collapses the row and removes it from the list. mFlag
 * decides how the change is recorded: through AdsTrafficStatistics.updateWhiteList, or through
 * FlagDateBase updating P_ENABLE in PROTECTED. bAnimateEnd lets only one tap-started removal run
 * at a time. Rows whose package icon cannot be loaded are deleted from APPINFOS and PROTECTED and
 * collapsed the same way.
 */
package com.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitro.R;
import com.entity.AdsTrafficStatistics;
import com.entity.Constants;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;

import java.util.List;

public class WhiteListAdapter extends BaseAdapter {

	private Context mContext;
	private List<String[]> mPinfos;
	/**
	 * true draws add_white_list and false draws delete_white_list; the same flag picks the
	 * direction FlagDateBase moves P_ENABLE.
	 */
	private boolean mType;
	/**
	 * mFlag SLEEP_WHITELIST reports changes through AdsTrafficStatistics, and mFlag
	 * PROTECT_WHITELIST writes P_ENABLE in PROTECTED. Any other value only removes the row.
	 */
	private int mFlag;
	private LayoutInflater mInflater;
	/**
	 * Cleared by a tap and set again only when a collapse ends, so taps during a running collapse
	 * do nothing.
	 */
	private boolean bAnimateEnd = true;

	public WhiteListAdapter(Context context, List<String[]> ps, boolean type,
			int flag) {
		mContext = context;
		mPinfos = ps;
		mType = type;
		mFlag = flag;
		// The inflater is fetched once and reused for every row.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mPinfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mPinfos.get(position);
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
			convertView = mInflater.inflate(R.layout.white_list_item, parent,
					false);
			h = new ViewHolder();
			h.appnameview = (TextView) convertView
					.findViewById(R.id.tv_nw_item_name);
			h.iconimgview = (ImageView) convertView
					.findViewById(R.id.iv_nw_item_icon);
			h.network_btn = (Button) convertView
					.findViewById(R.id.network_btn);
			h.ll_nw_item_content=(LinearLayout) convertView.findViewById(R.id.ll_nw_item_content);
			h.needInflate = false;
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
			// A view flagged by deleteCell was shrunk or hidden by collapse and is never restored,
			// so a new layout is inflated instead of reusing it.
			if (h.needInflate) {
				convertView = mInflater.inflate(R.layout.white_list_item,
						parent, false);
				h = new ViewHolder();
				h.appnameview = (TextView) convertView
						.findViewById(R.id.tv_nw_item_name);
				h.iconimgview = (ImageView) convertView
						.findViewById(R.id.iv_nw_item_icon);
				h.network_btn = (Button) convertView
						.findViewById(R.id.network_btn);
				h.ll_nw_item_content=(LinearLayout) convertView.findViewById(R.id.ll_nw_item_content);

				h.needInflate = false;
				convertView.setTag(h);
			}

		}

		// Any exception while setting the name, layout params or button background is ignored, and
		// binding goes on with the icon.
		try {
			String appname = mPinfos.get(position)[13];
			h.appnameview.setText(appname);

			// icon layout parameters
			RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(
					Helper.getdpbypx(86, mContext),
					Helper.getdpbypx(86, mContext));
			icon_params.addRule(RelativeLayout.CENTER_VERTICAL);
			icon_params.leftMargin = Helper.getdpbypx(45, mContext);
			h.iconimgview.setLayoutParams(icon_params);

			// content layout parameters
			RelativeLayout.LayoutParams web_video_item_content_params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(130, mContext));
			web_video_item_content_params.leftMargin = 10;
			web_video_item_content_params
					.addRule(RelativeLayout.CENTER_VERTICAL);
			web_video_item_content_params.addRule(RelativeLayout.RIGHT_OF,
					R.id.iv_nw_item_icon);
			h.ll_nw_item_content.setLayoutParams(web_video_item_content_params);

			// network button parameter
			RelativeLayout.LayoutParams network_tog_params = new RelativeLayout.LayoutParams(
					Helper.getdpbypx(82, mContext),
					Helper.getdpbypx(82, mContext));
			network_tog_params.rightMargin = Helper.getdpbypx(36, mContext);
			network_tog_params.addRule(RelativeLayout.CENTER_VERTICAL);
			network_tog_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			h.network_btn.setLayoutParams(network_tog_params);

			if (mType) {
				h.network_btn.setBackgroundResource(R.drawable.add_white_list);
			} else {
				h.network_btn
						.setBackgroundResource(R.drawable.delete_white_list);
			}
		} catch (Exception e) {

		}
		// Get ApplicationInfo by package name, and retrieve the icon from it
		try {
			// A failure to resolve the package in column 14 or to load its icon sends the row to
			// the removal branch.
			h.iconimgview.setImageDrawable(Helper.getApplicationInfoByPname(
					mPinfos.get(position)[14], mContext)
					.loadIcon(mContext.getPackageManager()));
		} catch (Exception e) {
			// When app is uninstalled, delete it
			try {
				// deleteCell only captures the row here; the row leaves the list when the collapse
				// ends, so the mPinfos.get(position) lookups below still find it.
				deleteCell(convertView, position);
				DatabaseHelper sqliteDbhelper = DatabaseHelper
						.getInstance(mContext);
				Helper.PrintLog(mPinfos.get(position)[14]);
				String uid = sqliteDbhelper.exeScalar(
						"select _id from APPINFOS where APPPACAGENAME = ?",
						new String[] { mPinfos.get(position)[14] });
				Helper.PrintLog("uid = " + uid);
				sqliteDbhelper.delete("appinfos", "_id=?", uid);
				// The app's _id is removed from both APPINFOS and PROTECTED, and only
				// SLEEP_WHITELIST also reports the deletion. If any step throws, the inner catch
				// ignores it and the row is bound normally.
				sqliteDbhelper.delete("PROTECTED", "_id=?", uid);
				if (mFlag == Constants.SLEEP_WHITELIST)
					AdsTrafficStatistics.singleTrafficStatistics()
							.notifyDeleteItem(Integer.parseInt(uid));
				DatabaseHelper.destoryInstance();
				// Return right away; the cell is being removed
				return convertView;
			} catch (Exception e1) {

			}
		}

		// convertView is copied to a final local so the listener collapses the view it was bound
		// to.
		final View view = convertView;
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Example: two quick taps on different rows. The first clears bAnimateEnd and
					// starts its collapse; the second finds it false and is ignored until
					// onAnimationEnd sets it back to true.
					if (bAnimateEnd) {
						bAnimateEnd = false;
						// The tapped button is not made clickable again; its view gets needInflate
						// when the collapse ends and is replaced on the next bind.
						v.setClickable(false);
						// The change is recorded before the collapse starts, so it is saved even
						// though the row leaves the list only ANIMATION_DURATION ms later.
						if (mFlag == Constants.SLEEP_WHITELIST) {
							AdsTrafficStatistics
									.singleTrafficStatistics()
									.updateWhiteList(
											mType,
											Integer.parseInt(mPinfos
													.get(position)[0]));
						} else if (mFlag == Constants.PROTECT_WHITELIST) {
							FlagDateBase(position);
						}
						deleteCell(view, position);
					}

				} catch (Exception e) {
				}
			}
		};

		h.network_btn.setOnClickListener(itemClickListener);
		return convertView;
	}

	/**
	 * Reads the row's P_ENABLE from PROTECTED by the id in column 0 and steps it between paired
	 * values. mType true moves 2 to 3 and 0 to 1; false moves 3 to 2 and 1 to 0. Any other stored
	 * value is left unchanged.
	 */
	protected void FlagDateBase(int position) {
		if (mType) {
			DatabaseHelper sqLiteHelper = DatabaseHelper
					.getInstance(mContext);
			ContentValues cv = new ContentValues();
			String pstate = sqLiteHelper.exeScalar(
					"select P_ENABLE from PROTECTED where _id =?",
					new String[] { mPinfos.get(position)[0] });
			if (pstate.equals("2")) {
				cv.put("P_ENABLE", 3);
				sqLiteHelper.update("PROTECTED", cv, "_id=?",
						mPinfos.get(position)[0]);
			} else if (pstate.equals("0")) {
				cv.put("P_ENABLE", 1);
				sqLiteHelper.update("PROTECTED", cv, "_id=?",
						mPinfos.get(position)[0]);
			}
			// The helper singleton is released after each use; later callers get it again through
			// getInstance.
			DatabaseHelper.destoryInstance();
		} else if (!mType) {
			DatabaseHelper sqLiteHelper = DatabaseHelper
					.getInstance(mContext);
			ContentValues cv = new ContentValues();
			String pstate = sqLiteHelper.exeScalar(
					"select P_ENABLE from PROTECTED where _id =?",
					new String[] { mPinfos.get(position)[0] });
			if (pstate.equals("3")) {
				cv.put("P_ENABLE", 2);
				sqLiteHelper.update("PROTECTED", cv, "_id=?",
						mPinfos.get(position)[0]);
			} else if (pstate.equals("1")) {
				cv.put("P_ENABLE", 0);
				sqLiteHelper.update("PROTECTED", cv, "_id=?",
						mPinfos.get(position)[0]);
			}
			DatabaseHelper.destoryInstance();
		}
	}

	private void deleteCell(final View v, final int index) {
		// The row itself is removed when the collapse ends: another removal may have ended first
		// and moved it to another index.
		final String[] row = mPinfos.get(index);
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Removal is by identity of the captured array, not by index, and it comes before
				// needInflate and notifyDataSetChanged so the rebind sees the shortened list.
				mPinfos.remove(row);
				ViewHolder vh = (ViewHolder) v.getTag();
				vh.needInflate = true;
				// Reopening taps here also happens for collapses started by the missing-package
				// path in getView.
				bAnimateEnd = true;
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
		// Example with 130 px measured height: at interpolatedTime 0.25 the height becomes 130 -
		// 32 = 98, because the cast truncates 32.5.
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				// On the last frame the view is set GONE rather than height 0; the shrunk layout
				// height remains, which is why the view is later replaced.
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
		ImageView iconimgview;
		LinearLayout ll_nw_item_content;
		Button network_btn;
		/**
		 * Set at the end of a collapse; getView inflates a fresh view instead of reusing one that
		 * has it.
		 */
		public boolean needInflate;

	}

}
