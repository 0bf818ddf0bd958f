/*
 * Builds list rows for a mix of folder entries and file entries, reading static lists that other
 * code must fill before the list is drawn. The path in itemPaths decides the row kind. Folder rows
 * show only a name. File rows take their title and info from tagInfo, matched to the row through
 * an offset, and their time text from timeLabels, matched through indexPaths.
 */
package com.cyledor.musp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;

public class FileListAdapter extends ArrayAdapter<String> {

/**
 * There is one String[] per file row. Slot 0 is the title, slot 2 or else slot 3 is the info line,
 * and slot 1 is appended after it.
 */
public static LinkedList<String[]> tagInfo = new LinkedList<String[]>();
static LinkedList<String> itemPaths, timeLabels, indexPaths;
LinkedList<String> items;
	int layoutId, listOffset; public static int selectedPosition, lastPosition=-4;
	String displayName, defaultLabel="q4Db8Z", defaultHint="q4Db8Z", defaultText="q4Db8Z";
	TextView nameView, infoView, timeView;
	ImageView iconView;
	String[] currentTags;
	PlaylistSorter sorter = new PlaylistSorter();
	public static LinkedList<String> folderNames = new LinkedList<String>();
	public String pathSuffix = "3eq5tf2vp";
	String currentPath;

	public FileListAdapter(Context context, int textViewResourceId, LinkedList<String> objects) {
		super(context, textViewResourceId, objects);
		layoutId=textViewResourceId;
		items =objects;		
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// lastPosition and selectedPosition are static, so they always reflect the last row any
		// adapter drew.
		LinearLayout row;lastPosition = position ;
		// A new row is a LinearLayout that wraps the inflated layout; a recycled view is cast back
		// to that type.
		if(convertView == null){	        	
	       row = new LinearLayout(getContext());
	       LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       inflater.inflate(layoutId, row, true);
	     
		}
		else{
			row=(LinearLayout)convertView;
		}

		currentPath = itemPaths.get(position);
	  iconView=row.findViewById(R.id.ivlv); 		
		nameView=row.findViewById(R.id.tvcurdir);
		infoView=row.findViewById(R.id.tvcurdir1);
		timeView = row.findViewById(R.id.tvtime);		
				// A path with this ending is drawn as a folder, with the folder icon, the plain
				// file name, and empty info and time.
				if (currentPath.endsWith("nTH44yPYNzuwPx1")){					
				iconView.setImageResource(R.drawable.diir3);				
				File f = new File(getItem(position));nameView.setText(f.getName());
				infoView.setText(""); timeView.setText("");				
		}else{
			// Tag entries line up with the last rows of itemPaths, so the offset is the count of
			// rows before them. With 3 folder rows and 10 file rows, the offset is 3, and position
			// 5 reads tagInfo entry 2.
			listOffset = itemPaths.size()-FileListAdapter.tagInfo.size();
			selectedPosition=position-listOffset;
			currentTags = FileListAdapter.tagInfo.get(position-listOffset);
			// Without a tag title, playlist mode shows the file name of the full path, and folder
			// mode shows the item text as it is.
			if(currentTags[0]!=null) displayName=currentTags[0];
			else if (MyAVp.inPlaylistMode) displayName= new File(getItem(position)).getName();
			else displayName = getItem(position);
			if(currentTags[2]!=null) infoView.setText(currentTags[2]);
			else if (currentTags[3]!=null) infoView.setText(currentTags[3]);
			else infoView.setText("     ");
			if(currentTags[1]!=null)infoView.append("  -  "+currentTags[1]);			
			iconView.setImageResource(R.drawable.fi2); nameView.setText(displayName);
			// indexPaths and timeLabels are parallel lists, so the time comes from the index of
			// this path in indexPaths.
			timeView.setText(timeLabels.get(indexPaths.indexOf(currentPath)));
		}
	return row;}

}
