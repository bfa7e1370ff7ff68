/*
 * Fills a list row for each app with its label, icon and a checkbox that mirrors the app's
 * selected flag, and supports fast alphabetical scrolling. The constructor builds a
 * letter-to-position table and a sorted letter array once, from the list it is given. The
 * SectionIndexer methods translate between those two structures and list positions. Rows are
 * recycled through a ViewHolder kept in each row's tag. Icons are handed to the shared ImageLoader
 * instead of being loaded here.
 */
package com.lanvozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.lanvozo.data.AppInformation;
import com.lanvozo.lockapp.R;
import com.lanvozo.ui.view.TextViewPlus;
import com.lanvozo.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ListAppAdapter extends BaseAdapter implements SectionIndexer{

	/**
	 * Holds a row's child views so a recycled row does not repeat findViewById; stored as the
	 * row's tag.
	 */
	public static class ViewHolder {
		private TextViewPlus mTxvAppName;

		private ImageView mImvIcon;

		public CheckBox mChbSelected;
	}

	/**
	 * Held by reference, not copied, so selection changes made by the caller show up on the next
	 * getView.
	 */
	private ArrayList<AppInformation> mListApplication;

	private Context mContext;

	/**
	 * Built only once, in the constructor, so apps added to the list later get no index entry.
	 */
	private HashMap<String, Integer> alphaIndexer;// tao ra cac phan tu unique la the chu cai dau cua app name

	/**
	 * Built only when the list is non-null; otherwise it stays null and the section methods cannot
	 * be used.
	 */
	private String[] sections; // tao ra mang cac phan tu un ique la cac chu cai dau cua moi phan tu moi phan tu

	ImageLoader mImageLoader;

	public ListAppAdapter(Context context, int textViewResourceId, ArrayList<AppInformation> objects) {

		mListApplication = objects;
		this.mContext = context;
		mImageLoader = ImageLoader.getInstance(mContext);
		if (mListApplication != null) {
			//tao ra nhung gi can de lam index
			alphaIndexer = new HashMap<String, Integer>();
			// Only the first position seen for a letter is stored: with Camera at 0, Chrome at 3
			// and Maps at 5, the table holds C→0 and M→5. These positions point to the start of a
			// letter's run only if the list is already ordered by first letter.
			for (int i = 0; i < mListApplication.size(); i++) {

				String appName = mListApplication.get(i).loadLabel(context.getPackageManager()).toString();
				if (mListApplication.get(i) != null && appName != null && appName.length() > 0) {
					//lay chu cai dau cua app name
					String ch = appName.substring(0, 1).toUpperCase();
					//put no vao 1 hash map vs value la vi tri cua phan tu dau tien khi dc sap xep theo gia tri ung
					if (!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, i);
				}

			}
			//convert cac gia tri cua hashmap thanh 1 mang chac chan unique vi hashmap ko chua cac phan tu trung lap
			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			// Sorting the keys makes section index i the i-th letter in string order, so with C→0
			// and M→5 the sections are ["C","M"].
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			for (int i = 0; i < sectionList.size(); i++)
				sections[i] = sectionList.get(i);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppInformation appInfor = mListApplication.get(position);
		ViewHolder holder;
		// A null convertView means a new row must be inflated; otherwise the holder is read back
		// from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.application_row, parent, false);
			holder.mTxvAppName = (TextViewPlus) convertView.findViewById(R.id.txv_appname);
			holder.mImvIcon = (ImageView) convertView.findViewById(R.id.imv_icon);
			holder.mChbSelected = (CheckBox) convertView.findViewById(R.id.chb_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (appInfor != null) {
			String appname = appInfor.getName();
			holder.mTxvAppName.setText(appname);
			mImageLoader.loadImage(holder.mImvIcon,appInfor, appname);

			// Both branches are needed because a recycled row keeps the checkbox state of
			// whichever app it showed before.
			if(appInfor.isIsSelected()) {
				holder.mChbSelected.setChecked(true); 
			} else {
				holder.mChbSelected.setChecked(false);
			}
			
		}

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Looks up the stored first position for the section's letter; for ["C","M"] and section 1
		// this gives 5.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// the section of the app's first letter, as the constructor indexed it
		String appName = mListApplication.get(position).getName();
		// An empty name maps to section 0. Any other name is found by searching the sorted
		// sections for its uppercase first letter.
		return appName.length() == 0 ? 0 : Arrays.asList(sections).indexOf(appName.substring(0, 1).toUpperCase());
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view shows no rows instead of failing.
		return mListApplication == null? 0 : mListApplication.size() ;
	}

	@Override
	public Object getItem(int position) {

		return mListApplication.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mListApplication.indexOf(getItem(position));
	}

}
