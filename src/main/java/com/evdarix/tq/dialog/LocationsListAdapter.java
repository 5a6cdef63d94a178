/*
 * Supplies a fixed list of named city coordinates to a list view, sorted by name once at
 * construction, with each row drawn as a single text view whose color changes while pressed. The
 * adapter also holds one selected location, which callers set and read; nothing in the adapter
 * changes it.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.Comparator;

public class LocationsListAdapter extends BaseAdapter {
	/**
	 * Holds a display name and coordinates; the name is only read inside this adapter, for sorting
	 * and for row text.
	 */
	public static class LocationData {
		private String m_name;
		private double m_latitude;
		private double m_longitude; 
		
		public LocationData(String name, double latitude, double longitude){
			m_name = name;
			m_latitude = latitude;
			m_longitude = longitude;
		}
		
		public  double GetLatitude(){
			return m_latitude;
		}
		
		public  double GetLongitude(){
			return m_longitude;
		}
	}
	
	static class ViewHolder{
		TQTextView m_name;
	}
	
	
	
	private Context m_context;
	private LocationData[] m_locationData;
	/**
	 * The pressed state is listed first and the empty state set matches every state, so this entry
	 * order is what lets the pressed color win.
	 */
	private final ColorStateList m_titleTextColor = new ColorStateList(new int[][]{
				new int[]{android.R.attr.state_pressed}, 
				new int[0]},
				new int[]{Color.parseColor("#323232"), Color.parseColor("#fe931e")});
	
	/**
	 * Stays null until SetSelectedLocation is called; getView never reads it.
	 */
	private LocationData m_selectedLocationData;
	
	
	
	public LocationsListAdapter(Context context) {
		m_context = context;
		m_locationData = new LocationData[]{
			new LocationData("Jerusalem, Israel", 31.768292, 35.213649),
			new LocationData("Tokyo, Japan", 35.689488, 139.691706),
			new LocationData("Moscow, Russia", 55.751242, 37.618422),
			new LocationData("Madrid, Spain", 40.416775, -3.70379),
			new LocationData("London, United Kingdom", 51.511214, -0.119824),
			new LocationData("Paris, France", 48.856089, 2.297902),
			new LocationData("Berlin, Germany", 52.519171, 13.406091),
			new LocationData("Buenos Aires, Argentina", -34.603723, -58.381593),
			new LocationData("Rio de Janeiro, Brazil", -22.903539, -43.209587),
			new LocationData("Toronto, Canada", 43.653226, -79.383184),
			new LocationData("Istanbul, Turkey", 41.00527, 28.97696),
			new LocationData("Cairo, Egypt", 30.04442, 31.235712),
			new LocationData("Cape Town, South Africa", -33.930257, 18.422699),
			new LocationData("Sydney, Australia", -33.867487, 151.20699),
			new LocationData("Beijing, China", 39.90403, 116.407526),
			new LocationData("Dubai, United Arab Emirates", 25.271139, 55.307485),
			new LocationData("Los Angeles, CA, United States", 34.052234, -118.243685),
			new LocationData("New York, NY, United States", 40.756693, -73.986306),
			new LocationData("Rome, Italy", 41.892916, 12.48252),
			new LocationData("New Delhi, India", 28.632784, 77.219617)
		};
		
		// Sorts once with String.compareTo, which is case-sensitive and compares character codes,
		// so every position used by getItem and getView refers to sorted order; e.g. "Beijing,
		// China" lands before "Berlin, Germany" because 'i' sorts before 'r'.
		Arrays.sort(m_locationData, new Comparator<LocationData>() {
			@Override
			public int compare(LocationData locationData1,
					LocationData locationData2) {
				
				return locationData1.m_name.compareTo(locationData2.m_name);
			}
		});
	}
		 
	public void SetSelectedLocation(LocationData locationData) {
		m_selectedLocationData = locationData;
	}
	
	public LocationData GetSelectedLocation() {
		return m_selectedLocationData;
	}
	
	@Override
	public int getCount() {
		return m_locationData.length;
	}

	@Override
	public Object getItem(int position) {
		return m_locationData[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which stays stable because the array is never changed
		// after construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		TQTextView nameText;
		
		// Styling is applied only to newly built views; recycled views keep theirs, so every row
		// view must be a TQTextView created here.
		if (convertView == null) {
			nameText = new TQTextView(m_context);
			
			nameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			nameText.setPadding(10, 10, 10, 10);
			nameText.setTextColor(m_titleTextColor);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			
			convertView = nameText;
		} else {
			nameText = (TQTextView) convertView;
			
			// Skips setText when a recycled view already shows this name; String.equals matches
			// only when getText returns a String with the same characters, and otherwise the name
			// is simply set again.
			if (m_locationData[position].m_name.equals(nameText.getText())) {
				return convertView;
			}
		}
		
		nameText = (TQTextView) convertView;
		nameText.setText(m_locationData[position].m_name);
		
		return convertView;
	}
}
