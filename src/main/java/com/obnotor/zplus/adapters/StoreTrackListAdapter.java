/*
 * Supplies a list view with one row per track in the list passed to the constructor. Each row is a
 * newly built TrackListItem, tinted with one of two alternating resource colors. The proceed-icon
 * flag is read each time a row is built, so changing it only affects rows built afterwards.
 */
package com.obnotor.zplus.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.views.TrackListItem;

import java.util.ArrayList;

public class StoreTrackListAdapter extends BaseAdapter{
	
	private LayoutInflater _layoutInflater;
	private Activity _activity;
	
	private ArrayList<TrackVO> _tracksArray;
	private ZPlusStorageController _storageController;
	/**
	 * Starts true and is passed unchanged into every TrackListItem created in getView.
	 */
	private boolean _shouldShowProceedIcon = true;
	
	/**
	 * Holds exactly two colors; the row position modulo this array's length picks a row's color.
	 */
	private int[] colors;
	
	
	public StoreTrackListAdapter(Activity activity, ZPlusStorageController storageController, ArrayList<TrackVO> tracksArrayList){
		
		_activity = activity;
		_storageController = storageController;
		_layoutInflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//set alternate list colors
		colors = new int[] {
			      _activity.getResources().getColor(R.color.listViewRowAlternateColor1),
			      _activity.getResources().getColor(R.color.listViewRowAlternateColor2)
			    };
	
		// The list is kept by reference, so later changes to it show up in getCount and getItem
		// once the list view rebuilds.
		_tracksArray = tracksArrayList;
	}
	
	public boolean getShouldShowProceedIcon(){
		
		return this._shouldShowProceedIcon;
	}
	
	public void setShouldShowProceedIcon(boolean shouldShowProceedIcon){
		
		this._shouldShowProceedIcon = shouldShowProceedIcon;
	}

	@Override
	public int getCount() {
		
		return _tracksArray.size();
	}

	@Override
	public Object getItem(int position) {
		
		return _tracksArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored, so every call builds a new row instead of reusing a recycled
		// one.
		TrackListItem item = new TrackListItem(_activity, _tracksArray.get(position), position, _shouldShowProceedIcon);
		// For example, position 3 gives 3 % 2 = 1, the second color, and position 4 gives 0, the
		// first.
		item.setBackgroundColor(colors[position % colors.length]);
		return item;
		
	}
}
