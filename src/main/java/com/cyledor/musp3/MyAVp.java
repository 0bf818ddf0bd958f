/*
 * Browses device folders and a saved playlist, and drives a bound playback service (PlayerSer)
 * that plays the listed audio files. A listing keeps the folders and the audio files whose names
 * end in a supported extension, sorts each group, reads their tags and lengths through one
 * MediaMetadataRetriever, and then copies the rows into static lists of FileListAdapter and into
 * the service's fields. onCreate restores settings from the "bs" preferences and the playlist from
 * the cache file "plub", then starts and binds the service. onServiceConnected opens the saved
 * folder or the playlist and hands the service playerHandler, which receives track-length and
 * position messages for the seek bar. Buttons, three spinners and row clicks feed play, pause,
 * stop, navigation, playlist edits and deletions to the service; onBackPressed saves settings and
 * the playlist, then releases the service.
 */
package com.cyledor.musp3;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * The activity is its own ServiceConnection, so bindService and unbindService pass this.
 * playerService stays null until onServiceConnected runs, which is why many handlers test it
 * before use.
 */
public class MyAVp extends ListActivity implements ServiceConnection 
{

	/**
	 * Three public static strings that hold the same six-character value; they are not read by any
	 * code shown here.
	 */
	public static String unusedKey = "q4Db8Z"; public static String unusedKey2 = "q4Db8Z"; public static String unusedKey3 = "q4Db8Z"; 
	/**
	 * These flags are static, so they are shared by every instance of the activity and outlive its
	 * re-creation within the process. inPlaylistMode chooses whether lists come from playlistStore
	 * or from currentDir, and shuffleOn and loopOn are saved as "bsh" and "lst".
	 */
	public static String unusedTag = "sfc"; public static boolean inPlaylistMode = false, serviceBound = false, 
	serviceStarted = false, shuffleOn = false, loopOn = false; public Handler playerHandler; public File playlistCacheFile; 
	String startFolder, currentFolder, currentFolderName, parentFolder, shuffleLabel, loopLabel; private Button pauseButton, 
	playButton, stopButton, prevButton, nextButton, bassButton; private Spinner gotoSpinner, actionSpinner, optionSpinner; 
	private String[] tagLabels; private String currentTimeText; private File folderFile, fileToDelete; private File[] folderFiles; 
	private File selectedFile; private AlertDialog dialog; private long totalDuration; private String totalTimeText; 
	private short presetCode; private String currentPath; private File currentFolderFile, itemFile; private InterstitialAd adManager; 
	private TextView trackText, timeText, infoText, playlistText, trackCountText, totalTimeLabel; private ListView listView; 
	private ArrayAdapter<String> listAdapter, optionAdapter, gotoAdapter, actionAdapter; private Playlist playlistStore; 
	private String tagValue, formattedDuration; private Resources resources; private DurationFormatter durationFormatter; 
	private Button upButton; private String folderPrefix; public String currentPathText; public SeekBar seekBar; 
	SharedPreferences prefs; SharedPreferences.Editor prefsEditor; public String homePath; public String savedDir; 
	/**
	 * Slot 0 is the spinner's heading, slot 1 the info entry, slot 2 the shuffle label and slot 3
	 * the loop label; the option spinner's listener switches on these same positions.
	 */
	String selectedPath; public int bassValue = 0; private String[] spinnerLabels = new String[4]; 
	private LinkedList<String> gotoItems = new LinkedList<String>(), actionItems = new LinkedList<String>(); 
	/**
	 * Parallel lists filled by action option 3: each pair is a row index of the playing list and
	 * that list's count of leading folder rows. loadFolderContents(2) subtracts one from the other
	 * to hide a track; openFolder and openParentFolder clear both.
	 */
	private LinkedList<Integer> removedIndices = new LinkedList<Integer>(), removedOffsets = new LinkedList<Integer>(); 
	/**
	 * Each slot holds a MediaMetadataRetriever METADATA_KEY constant, in the same order as
	 * tagLabels. Slot 11 is the duration, the slot later parsed as milliseconds
	 * and reformatted. Both arrays must stay at 18 entries and in step.
	 */
	private int[] tagIndices = {
		MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
		MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR, MediaMetadataRetriever.METADATA_KEY_BITRATE,
		MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, MediaMetadataRetriever.METADATA_KEY_COMPILATION, MediaMetadataRetriever.METADATA_KEY_COMPOSER,
		MediaMetadataRetriever.METADATA_KEY_DATE, MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, MediaMetadataRetriever.METADATA_KEY_DURATION,
		MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_LOCATION, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
		MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, MediaMetadataRetriever.METADATA_KEY_WRITER, MediaMetadataRetriever.METADATA_KEY_YEAR}; 
	/**
	 * Scratch array that loadTrackMetadata refills for every track, so it is cloned before it is
	 * stored; its 18 slots follow tagIndices.
	 */
	public String[] metadataValues = new String[18]; private File currentDir = new File("/"); 
	/**
	 * Scratch array for "label value" strings, refilled per track and cloned before it is added to
	 * tagInfo.
	 */
	public LinkedList<String> folderNames = new LinkedList<String>(); private String[] labeledTags = new String[18]; 
	/**
	 * displayItems is the list handed to listAdapter in onCreate; the folder listings refill it
	 * with clear and addAll and then call notifyDataSetChanged.
	 */
	LinkedList<String> displayItems = new LinkedList<String>(), folderEntries = new LinkedList<String>(); 
	/**
	 * fileNames holds bare file names in folder mode and full paths in playlist mode;
	 * loadTrackMetadata builds trackPaths from it according to inPlaylistMode.
	 */
	LinkedList<File> audioFiles = new LinkedList<File>(); LinkedList<String> trackPaths = new LinkedList<String>(), 
	fileNames = new LinkedList<String>(), folderPaths = new LinkedList<String>(), durations = new LinkedList<String>(); 
	/**
	 * trackDurations holds track lengths in milliseconds for the current folder, summed into
	 * totalDuration; trackTags holds the raw tag arrays, with slot 11 already formatted.
	 */
	LinkedList<Long> trackDurations = new LinkedList<Long>(); LinkedList<String[]> trackTags = new LinkedList<String[]>(); 
	LinkedList<String[]> tagInfo = new LinkedList<String[]>(); private String storageState = "5"; private String fileName = null; 
	PlaylistSorter sorter = new PlaylistSorter(); MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever(); 
	/**
	 * -666 marks no selection here and in the service's selectedIndex, which the info, previous
	 * and next handlers test. savedSeekMax keeps the playing track's length as last saved to
	 * "seekm".
	 */
	public int selectedIndex = -666; public PlayerSer playerService = null; private int savedSeekMax = -333; 
	private int unusedCounter = 0, unusedCounter2 = 0; private String unavailableNames = " "; 
	PlaylistGroups playlistGroups = new PlaylistGroups(); private String[] listedNames = new String[1]; 
	private LinkedList<LinkedList<String>> unusedLists = new LinkedList<LinkedList<String>>(); 
	private LinkedList<String> pathList = new LinkedList<String>(); 
	private LinkedList<String> unavailableFiles = new LinkedList<String>(); String playState = "stop"; private int actionCounter = 0; 
	
	/**
	 * The counter rises on pause, stop, up, previous, next and row clicks. At 12 an ad request is
	 * loaded; at 14 adManager.b() runs when adManager.a() returns true, and the counter restarts
	 * at 0. Other values do nothing.
	 */
	private void handleAdEvent(int count) 
	{
		switch(count)
		{
			case 12:
				
				requestAd();
				
				break;
				
			case 14:
				
				if(adManager.a()) 
				
				{
					
					adManager.b();
					
				}
				
				actionCounter = 0;
				
				break;
		}
		
	}
	
	/**
	 * Builds the request and asks adManager to load it; showing happens later in handleAdEvent at
	 * count 14.
	 */
	private void requestAd() 
	{
		
		AdRequest adRequest = new AdRequest.Builder().a();
		
		adManager.loadAd(adRequest);
		
		
	}
	
	/**
	 * Rebuilds the screen from playlistStore.entries. Readable entries become rows, entries under
	 * "/mnt/sdcard" are skipped and named in a toast when storage is unmounted or the file is
	 * unreadable, and other unreadable entries are dropped without notice. Rows are then sorted,
	 * tagged and timed like a folder listing, but hold full paths and have no folder rows in
	 * front.
	 */
	void loadPlaylist()
	{
		
		if(playlistStore != null & playlistStore.entries.size()>0)
		
		{
			
			inPlaylistMode = true;
			
			FileListAdapter.itemPaths.clear(); fileNames.clear(); displayItems.clear();
			
			unavailableFiles.clear();
			
			// Read once per call, so every "/mnt/sdcard" entry is judged against the same mount
			// state.
			storageState = Environment.getExternalStorageState();
			
			for(int i=0;i<playlistStore.entries.size();i++)
			
			{
				
				currentPath = playlistStore.entries.get(i);
				
				// Card paths are checked against the mount state before canRead, so an unmounted
				// card reports its files by name instead of silently losing them.
				if(currentPath.startsWith("/mnt/sdcard")) 
				
				{
					
					if(storageState.equals(Environment.MEDIA_MOUNTED)) 
						
					{
						
						if(new File(currentPath).canRead())
							
						{
							
							fileNames.add(currentPath); displayItems.add(currentPath); 
							
						}
						
						else
							
						{
							
							unavailableFiles.add(new File(currentPath).getName()); 
							
						}
						
					}
					
					else
						
					{
						
						unavailableFiles.add(new File(currentPath).getName()); 
					
					}
				
				}
				
				else if(new File(currentPath).canRead())
				
				{
					
					fileNames.add(currentPath); displayItems.add(currentPath); 
					
				}
				
			}
			
			// Both lists received the same paths in the same order, so sorting each keeps row i of
			// displayItems equal to entry i of fileNames.
			fileNames = sorter.sortList(fileNames); displayItems = sorter.sortList(displayItems);
			
			FileListAdapter.indexPaths.clear();
			
			for(int i=0;i<fileNames.size();i++)
				
			{
				
				// indexPaths receives just the file name of each sorted path, one per row.
				FileListAdapter.indexPaths.add(i,new File(fileNames.get(i)).getName());
				
			}
			
			durations.clear();
			
			// In playlist mode loadTrackMetadata also sums each readable duration into
			// totalDuration, which is formatted just below.
			loadTrackMetadata();
			
			int i = 0;
			
			while(i<FileListAdapter.tagInfo.size())
			
			{
				
				// Slot 11 is the duration, which loadTrackMetadata has already turned into display
				// text, so durations receives formatted strings.
				durations.add(FileListAdapter.tagInfo.get(i)[11]); 
				
				i++;
				
			}
			
			// timeLabels gets a copy, so clearing durations in a later listing leaves the
			// adapter's labels intact.
			FileListAdapter.timeLabels = (LinkedList<String>) durations.clone(); 
			
			totalTimeText = durationFormatter.formatDuration(totalDuration);
			trackCountText.setText(resources.getString(R.string.tf)+" "+fileNames.size());
			totalTimeLabel.setText(resources.getString(R.string.tt)+" "+totalTimeText);
			
			// folderEntries is used as a scratch copy of displayItems here and is cleared again
			// after the loop; fileNames and displayItems have the same length, so the loop stays
			// in range.
			folderEntries.clear(); folderEntries.addAll(displayItems);
			
			for(int j=0;j<fileNames.size();j++)
				
			{
				
				FileListAdapter.itemPaths.add(new File(folderEntries.get(j)).getName());
				
			}
			
			folderEntries.clear();
			
			// A playlist has no folder rows before its tracks, so row numbers and track indices
			// line up with offset 0.
			PlayerSer.indexOffset = 0; 
			
			listAdapter.notifyDataSetChanged(); playlistText.setText(" PLAYLIST"); 
			
			if(unavailableFiles.size()>0) 
			
			{
				
				for(int j=0;j<unavailableFiles.size();j++)
					
				{
					
					// Names are appended one per line; unavailableNames is reset to " " after the
					// toast, so the next load starts with a fresh list.
					unavailableNames+=unavailableFiles.get(j)+",\n";
					
				}
				
				Toast.makeText(this, resources.getString(R.string.plnoac1)+"\n\n"+unavailableNames+"\n\n"+ 
				resources.getString(R.string.plnoac2), Toast.LENGTH_LONG).show();
				
				unavailableNames=" "; 
				
			}
			
		}
		
		else if(playlistStore.entries.size()<=0)
		
		{
			
			// Reached when the playlist exists but holds no entries.
			Toast.makeText(this, resources.getString(R.string.plemp), Toast.LENGTH_LONG).show();
		
		}
		
	}
	
	/**
	 * Records the folder that deleteMediaFile compares against, then starts the recursive walk of
	 * listFolder from it.
	 */
	void setCurrentFolder(String startFolder)
	{
		
		this.startFolder = startFolder;
		
		currentFolderName = new File(startFolder).getName();
		
		listFolder(startFolder);
		
	}
	
	/**
	 * Walks currentFolder for deletion. A non-empty folder has its entries passed through
	 * deleteNamedFiles; an empty one is handed to deleteMediaFile itself. parentFolder is taken
	 * from this folder, so each nested call overwrites it.
	 */
	void listFolder(String currentFolder)
	{
		
		this.currentFolder = currentFolder;
		
		currentFolderFile = new File(this.currentFolder);
		
		parentFolder = currentFolderFile.getParent();
		
		if(currentFolderFile.exists())
		{
			
			// list() returns bare names, which is why deleteNamedFiles joins them to currentFolder
			// before use.
			listedNames=currentFolderFile.list();
			
			if(listedNames.length>0)
			
			{
				
				deleteNamedFiles(listedNames);
				
			}
			
			else
			
			{
				
				deleteMediaFile(new File(this.currentFolder));
				
			}
			
		}
		
	}
	
	/**
	 * Lists folder f as the new current directory. Example: with two subfolders and three audio
	 * files, displayItems holds the two sorted folder paths followed by the three sorted names,
	 * and indexOffset becomes 5 - 3 = 2, so row 3 is fileNames entry 1. The file loop below reads
	 * every track's length a second time to fill trackDurations and the total.
	 */
	void openFolder(String f)
	{

		folderFile = new File(f); 
		
		// An unreadable folder changes nothing: the previous listing and currentDir stay as they
		// are.
		if(folderFile.canRead()) 
			
		{
			
			currentDir = folderFile;
			
			if(playerService != null)
				
			{
				
				// lastFolder is what onBackPressed saves as "cdir" and what later row clicks use
				// as the service's baseDir.
				playerService.lastFolder = currentDir.toString();
				
			}
			
			folderFiles = folderFile.listFiles();
			
			folderPaths.clear(); audioFiles.clear();
			
			for(int i=0;i<folderFiles.length;i++)
			
			{
				
				if(folderFiles[i].isDirectory())
				{
					
					folderPaths.add(folderFiles[i].toString());
				
					// Directory rows go into folderEntries as the full path with a fixed suffix,
					// file rows later as bare names; the mix becomes FileListAdapter.itemPaths.
					folderEntries.add(folderFiles[i].toString()+"nTH44yPYNzuwPx1");
					
				}
				
				else
					
				{
					
					fileName = folderFiles[i].getName();
					
					// Matching is case-sensitive, so "song.MP3" is skipped. ".flac" counts only
					// when the release string compared with "3.1" gives other than -1: "2.3" gives
					// '2' - '3' = -1 and is excluded, while "4.4" gives 1 and is included.
					if(fileName.endsWith(".m4a")|fileName.endsWith(".mp4")|fileName.endsWith(".3gp")|fileName.endsWith(".ts") | 
					fileName.endsWith(".aac") | (fileName.endsWith(".flac") & 
					android.os.Build.VERSION.RELEASE.compareTo("3.1")!=-1) | fileName.endsWith(".mp3") | fileName.endsWith(".mid") | 
					fileName.endsWith(".xmf") | fileName.endsWith(".mxmf") | fileName.endsWith(".rtttl") | fileName.endsWith(".rtx") | 
					fileName.endsWith(".ota") | fileName.endsWith(".imy") | fileName.endsWith(".ogg") | fileName.endsWith(".mkv") | 
					fileName.endsWith(".wav"))
					{ 
					
						audioFiles.add(folderFiles[i]); 
					
					}
				
				}
				
			}
			
			displayItems.clear(); 
			
			// Folders and files are sorted separately, so every folder row comes before every file
			// row.
			folderPaths = sorter.sortList(folderPaths); 
			
			displayItems.addAll(folderPaths);
			
			fileNames.clear();
			
			if(audioFiles.size()!=0)
			
			{
				
				for(int i=0;i<audioFiles.size();i++)
					
					{
						
						fileNames.add(audioFiles.get(i).getName());
						
					}
				
				fileNames = sorter.sortList(fileNames); 
				
				displayItems.addAll(fileNames);
			
			}
			
			// loadTrackMetadata reads fileNames and currentDir, so it must run after both are set
			// for this folder.
			trackTags.clear(); loadTrackMetadata();
			
			folderEntries.addAll(fileNames);
			
			// itemPaths receives a copy, so the clear of folderEntries further down does not empty
			// the adapter's list.
			FileListAdapter.itemPaths = (LinkedList<String>) folderEntries.clone();
			
			trackDurations.clear();
			
			for(int i=0;i<fileNames.size();i++)
				
			{
				
				currentPathText = currentDir.toString() + "/" + fileNames.get(i);
				
				metadataRetriever.setDataSource(currentPathText);
				
				// trackLength gives 0 for a file without a duration tag, so such a track adds
				// nothing to the total.
				trackDurations.add(trackLength());
				
				formattedDuration = durationFormatter.formatDuration(trackDurations.getLast());
				
				// durations is empty at this point because the previous listing cleared it after
				// copying, so index i lines up with fileNames.
				durations.add(i,formattedDuration);
				
			}
			
			totalDuration = 0L;
			
			for(int i=0;i<trackDurations.size();i++)
				
			{
				
				totalDuration+=trackDurations.get(i);
				
			}
			
			totalTimeText = durationFormatter.formatDuration(totalDuration);
			
			trackCountText.setText(resources.getString(R.string.tf)+" "+fileNames.size());
			
			totalTimeLabel.setText(resources.getString(R.string.tt)+" "+totalTimeText);
			
			FileListAdapter.indexPaths = (LinkedList<String>) fileNames.clone();
			
			FileListAdapter.timeLabels = (LinkedList<String>) durations.clone(); 
			
			durations.clear();
			
			folderEntries.clear(); 
			
			if(playerService != null) 
				
			{
			
				playerService.titles.clear(); 
				
				playerService.titles.addAll(displayItems); 
				
				// The service learns how many folder rows precede the tracks, which row clicks
				// copy into its playlistStart.
				PlayerSer.indexOffset = displayItems.size()-fileNames.size(); 
				
				playerService.nextIndex = -8; 
				
			}
			
			playlistText.setText(currentDir.getAbsolutePath());
			
			listAdapter.notifyDataSetChanged();
			
			// Scrolls the list back to the top for the new folder.
			listView.setSelectionAfterHeaderView();
			
			// Rows hidden by action option 3 belong to the previous listing, so their records are
			// dropped.
			removedIndices.clear(); removedOffsets.clear();
			
		}
		
	}

	/**
	 * Same steps as openFolder, applied to the parent of s, and playlist mode is left. A path with
	 * no parent, such as the root, or an unreadable parent does nothing.
	 */
	void openParentFolder(String s)
	{
		
		selectedFile = new File(s); 
			
		selectedPath = selectedFile.getParent();
		
		if(selectedPath != null && new File(selectedPath).canRead())
				
		{
			
			if(inPlaylistMode)
				
			{
				
				inPlaylistMode = false; 
				
			}
			
			// The parent is taken from s and not from currentDir, so callers may pass any path.
			currentDir = selectedFile.getParentFile();
			
			folderFiles = currentDir.listFiles(); 
			
			if(playerService != null)
				
			{
				
				playerService.lastFolder = currentDir.toString(); 
				
			}
				
			folderPaths.clear(); audioFiles.clear();
			
			for(int i=0;i<folderFiles.length;i++)
				
			{
				
				if(folderFiles[i].isDirectory())
					
				{
					
					folderPaths.add(folderFiles[i].toString());
					
					folderEntries.add(folderFiles[i].toString()+"nTH44yPYNzuwPx1");
					
				}
				
				else
					
				{
					
					fileName = folderFiles[i].getName();
				
					if(fileName.endsWith(".m4a")|fileName.endsWith(".mp4")|fileName.endsWith(".3gp")|fileName.endsWith(".ts") | 
					fileName.endsWith(".aac")|(fileName.endsWith(".flac") & 
					android.os.Build.VERSION.RELEASE.compareTo("3.1")!=-1)|fileName.endsWith(".mp3")|fileName.endsWith(".mid") | 
					fileName.endsWith(".xmf") | fileName.endsWith(".mxmf") | fileName.endsWith(".rtttl") | fileName.endsWith(".rtx") | 
					fileName.endsWith(".ota") | fileName.endsWith(".imy") | fileName.endsWith(".ogg") | fileName.endsWith(".mkv") | 
					fileName.endsWith(".wav"))
					{
						
						audioFiles.add(folderFiles[i]);
						
					}
					
				}
			
			}
			
			folderPaths = sorter.sortList(folderPaths);
			
			displayItems.clear(); 
			
			displayItems.addAll(folderPaths);
			
			fileNames.clear();
			
			if(audioFiles.size()!=0)
			
			{
				
				for(int i=0;i<audioFiles.size();i++)
					
				{
					
					fileNames.add(audioFiles.get(i).getName());
					
				}
				
				fileNames = sorter.sortList(fileNames);
				
				displayItems.addAll(fileNames);
			
			}
			
			trackTags.clear(); loadTrackMetadata();
			
			folderEntries.addAll(fileNames);
			
			// A copy, as in openFolder, so clearing folderEntries below leaves the adapter's list
			// intact.
			FileListAdapter.itemPaths = (LinkedList<String>) folderEntries.clone();
			
			trackDurations.clear();
			
			for(int i=0;i<fileNames.size();i++)
				
			{
				
				currentPathText = currentDir.toString() + "/" + fileNames.get(i);
				
				metadataRetriever.setDataSource(currentPathText);
				
				trackDurations.add(trackLength());
				
				formattedDuration = durationFormatter.formatDuration(trackDurations.getLast());
				
				durations.add(i,formattedDuration);
				
			}
			
			totalDuration = 0L;
			
			for(int i=0;i<trackDurations.size();i++)
				
			{
				
				totalDuration+=trackDurations.get(i);
				
			}
			
			totalTimeText = durationFormatter.formatDuration(totalDuration);
			
			trackCountText.setText(resources.getString(R.string.tf)+" "+fileNames.size());
			
			totalTimeLabel.setText(resources.getString(R.string.tt)+" "+totalTimeText);
			
			FileListAdapter.indexPaths = (LinkedList<String>) fileNames.clone();
					
			FileListAdapter.timeLabels = (LinkedList<String>) durations.clone();
			
			durations.clear();
			
			folderEntries.clear(); 
			
			if(playerService != null) 
				
			{
			
				playerService.titles.clear(); 
			
				playerService.titles.addAll(displayItems); 
				
				// Same offset rule as openFolder: the number of folder rows in front of the first
				// track.
				PlayerSer.indexOffset = displayItems.size()-fileNames.size();
				
				playerService.nextIndex = -8;
				
			}
			
			playlistText.setText(currentDir.getAbsolutePath()); 
				
			listAdapter.notifyDataSetChanged();
			
			listView.setSelectionAfterHeaderView();
			
			// Hidden rows from action option 3 are forgotten when the parent folder is shown.
			removedIndices.clear(); removedOffsets.clear();
			
		}
		
	}
	
	/**
	 * Turns the bare names from listFolder into paths under currentFolder in the shared pathList,
	 * then processes them one by one.
	 */
	void deleteNamedFiles(String[] names)
	{
		
		pathList.clear();
		
		for(int i=0;i<names.length;i++)
			
		{
			
			pathList.add(currentFolder+"/"+names[i]);
			
		}
		
		deleteFiles(pathList);
		
	}
	
	/**
	 * Directories recurse through listFolder and regular files go to deleteMediaFile; the
	 * recursion changes currentFolder and parentFolder along the way.
	 */
	void deleteFiles(LinkedList<String> filePaths)
	
	{
		
		for(int i=0;i<filePaths.size();i++)
			
		{
			
			itemFile = new File(filePaths.get(i));
			
			if(itemFile.isDirectory())
				
			{
				
				listFolder(filePaths.get(i)); 
				
			}
			
			else
				
			{
				
				deleteMediaFile(itemFile);
				
			}
			
		}
		
	}
	
	/**
	 * Deletes f only when its path starts with "/mnt/sdcard"; other paths are left untouched.
	 * After a deletion the walk continues by comparing currentFolder with startFolder as strings:
	 * "/mnt/sdcard/a/b" against "/mnt/sdcard/a" compares greater, so parentFolder is listed next;
	 * an equal string relists startFolder; a smaller one stops here.
	 */
	void deleteMediaFile(File f)
	{
		
		if(f.toString().startsWith("/mnt/sdcard"))
			
		{
			
			f.delete(); 
			
			if(currentFolder.compareTo(startFolder)>0)
				
			{
				
				listFolder(parentFolder); 
				
			}
			
			else if(currentFolder.compareTo(startFolder)==0)
				
			{
				
				listFolder(startFolder); 
				
			}
			
		}
		
	}
	
	/**
	 * Relists currentDir without checking that it can be read. ops 2 also hides the tracks
	 * recorded by action option 3; any other value lists every track. Unlike openFolder it keeps
	 * removedIndices and removedOffsets, so hidden rows stay hidden on later calls with 2.
	 */
	void loadFolderContents(int ops)
	{
		      
		folderFiles = currentDir.listFiles();
		
		if(playerService != null)
			
		{
			
			playerService.lastFolder = currentDir.toString(); 
			
		}
			
		folderPaths.clear(); audioFiles.clear(); fileNames.clear();
		      
		for(int i=0;i<folderFiles.length;i++)
			
		{
		    
			if(folderFiles[i].isDirectory())
				
			{
				
				folderPaths.add(folderFiles[i].toString());
				
				folderEntries.add(folderFiles[i].toString()+"nTH44yPYNzuwPx1");
				
			}
		          
			else
				
			{
				
				fileName = folderFiles[i].getName();
				
				if(fileName.endsWith(".m4a")|fileName.endsWith(".mp4")|fileName.endsWith(".3gp")|fileName.endsWith(".ts") | 
				fileName.endsWith(".aac")|(fileName.endsWith(".flac") & 
				android.os.Build.VERSION.RELEASE.compareTo("3.1")!=-1)|fileName.endsWith(".mp3")|fileName.endsWith(".mid") | 
				fileName.endsWith(".xmf") | fileName.endsWith(".mxmf") | fileName.endsWith(".rtttl") | fileName.endsWith(".rtx") | 
				fileName.endsWith(".ota") | fileName.endsWith(".imy") | fileName.endsWith(".ogg") | fileName.endsWith(".mkv") | 
				fileName.endsWith(".wav"))
		          
				{
					
					audioFiles.add(folderFiles[i]);
					
				}
			        	
			}
			   
		}
		      
		folderPaths = sorter.sortList(folderPaths); displayItems.clear(); displayItems.addAll(folderPaths);
		
		fileNames.clear();
		
		if(audioFiles.size()!=0)
			
		{
			
			for(int i=0;i<audioFiles.size();i++)
				
			{
				
				fileNames.add(audioFiles.get(i).getName());
				
			}
			
			fileNames = sorter.sortList(fileNames);
			
			// Rows are removed after sorting and before the names join displayItems, so the
			// recorded positions refer to the sorted order.
			if(ops==2) 
				
			{
				
				for(int i=0;i<removedIndices.size();i++)
			
				{
				
					// The Integer difference unboxes to int, so remove(int) drops by position.
					// Example: playing row 4 with 2 folder rows in front removes fileNames entry
					// 2.
					fileNames.remove(removedIndices.get(i)-removedOffsets.get(i));
				
				}
			
			}
			
			displayItems.addAll(fileNames);
			
		}
		
		trackTags.clear(); loadTrackMetadata();
		
		folderEntries.addAll(fileNames);
		
		FileListAdapter.itemPaths = (LinkedList<String>) folderEntries.clone();
		
		trackDurations.clear();
		
		for(int i=0;i<fileNames.size();i++)
			
		{
			
			currentPathText = currentDir.toString() + "/" + fileNames.get(i);
			
			metadataRetriever.setDataSource(currentPathText);
			
			trackDurations.add(trackLength());
			
			formattedDuration = durationFormatter.formatDuration(trackDurations.getLast());
			
			durations.add(i,formattedDuration);
			
		}
		
		totalDuration = 0L;
		
		for(int i=0;i<trackDurations.size();i++)
			
		{
			
			totalDuration+=trackDurations.get(i);
			
		}
		
		totalTimeText = durationFormatter.formatDuration(totalDuration);
		trackCountText.setText(resources.getString(R.string.tf)+" "+fileNames.size());
		totalTimeLabel.setText(resources.getString(R.string.tt)+" "+totalTimeText);
		
		FileListAdapter.indexPaths = (LinkedList<String>) fileNames.clone(); 
		FileListAdapter.timeLabels = (LinkedList<String>) durations.clone(); durations.clear();
		
		folderEntries.clear(); 
		
		if(playerService != null)
			
		{
			
			playerService.titles.clear(); 
			
			playerService.titles.addAll(displayItems);
			
			// With hidden rows removed, the offset still counts only the folder rows in front of
			// the remaining tracks.
			PlayerSer.indexOffset = displayItems.size()-fileNames.size(); 
			
			playerService.nextIndex = -8;
			
		}
		
		playlistText.setText(currentDir.getAbsolutePath());
		
		listAdapter.notifyDataSetChanged();
		
		listView.setSelectionAfterHeaderView();
		
	}
	
	/**
	 * Picks one of four drawables from the pair (bassOn, eqOn); the four tests cover every
	 * combination, so exactly one matches. bassButton is null until onCreate finds it.
	 */
	void updateBassBackground()
	
	{
		
		if(bassButton != null)
	
		{
	
			if(Bbass.bassOn & Bbass.eqOn)
	
			{
		
				bassButton.setBackgroundResource(R.drawable.pbbass11);
		
			}
			
			if(!Bbass.bassOn & Bbass.eqOn)
			
			{
				
				bassButton.setBackgroundResource(R.drawable.pbbass01);
				
			}
			
			if(Bbass.bassOn & !Bbass.eqOn)
			
			{
				
				bassButton.setBackgroundResource(R.drawable.pbbass10);
				
			}
			
			if(!Bbass.bassOn & !Bbass.eqOn)
			
			{
				
				bassButton.setBackgroundResource(R.drawable.pbbass00);
				
			}
		
		}
	
	}
	
	/**
	 * Handles the result of Bbass, which the bass button starts with request 25; requestCode and
	 * resultCode are not read, so any result is treated this way. It applies bass strength,
	 * enables or disables both bass boosts and both equalizers, and rebuilds PlayerSer.bandLevels.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
   	{
    	bassValue = data.getIntExtra("bass", -666);
    	
    	// -150 means keep the stored strength; every other value is applied. The value times ten
    	// becomes the strength: 50 gives 500 on both bass boosts and in PlayerSer.bassStrength.
    	if(bassValue!=0 & bassValue!=-150) 
    	
    	{
    		
    		updateBassBackground();
    		
			PlayerSer.bassStrength = (short) (bassValue*10);
			
			playerService.bassBoostA.setStrength((short) (bassValue*10));
			
			playerService.bassBoostB.setStrength((short) (bassValue*10));
			
			Bbass.bassStrength = bassValue;
    		
    	}
    	
    	
    	else 
    		
    	{
    	
    		if(bassValue==0) 
    			
    		{
    			
    			updateBassBackground();
    			
    			PlayerSer.bassStrength = (short) (bassValue*10);
    			
    			playerService.bassBoostA.setStrength((short) (bassValue*10));
				
    			playerService.bassBoostB.setStrength((short) (bassValue*10));
				
    			Bbass.bassStrength = bassValue;

    			
    		}	
    		
    		if(bassValue==-150)
    		
    		{
    			
    			// The stored Bbass strength is copied back so bassValue, saved later as "bp",
    			// keeps the current level.
    			bassValue = Bbass.bassStrength; 
    			
    		}
    	
    	}
    	
    	// Both boosts are switched as a pair, and only when both sit in the opposite state to
    	// Bbass.bassOn.
    	if(Bbass.bassOn && (!playerService.bassBoostA.getEnabled() & !playerService.bassBoostB.getEnabled())) 
			
		{
			
			playerService.bassBoostA.setEnabled(true); playerService.bassBoostB.setEnabled(true);
			
		}
		
		if(!Bbass.bassOn && (playerService.bassBoostA.getEnabled() & playerService.bassBoostB.getEnabled())) 
			
		{
			
			playerService.bassBoostA.setEnabled(false); playerService.bassBoostB.setEnabled(false);
			
		}
    	
		// bandLevels is rebuilt from scratch in both branches below; onBackPressed later reads its
		// first five entries.
		updateBassBackground(); PlayerSer.bandLevels.clear();
		    		
		if(!data.hasExtra("PRESET")) 
		
		{
		    		
			// "EQ1" to "EQ5" map to bands 0 to 4 of both equalizers and to bandLevels slots 0 to
			// 4; a missing extra gives -1450.
			playerService.equalizerA.setBandLevel((short) 0, data.getShortExtra("EQ1", (short) -1450));
		    		
			PlayerSer.bandLevels.add(0,data.getShortExtra("EQ1", (short) -1450));
		    		
			playerService.equalizerA.setBandLevel((short) 1, data.getShortExtra("EQ2", (short) -1450));
		    		
			PlayerSer.bandLevels.add(1,data.getShortExtra("EQ2", (short) -1450));
		    		
			playerService.equalizerA.setBandLevel((short) 2, data.getShortExtra("EQ3", (short) -1450));
		    		
			PlayerSer.bandLevels.add(2,data.getShortExtra("EQ3", (short) -1450));
		    		
			playerService.equalizerA.setBandLevel((short) 3, data.getShortExtra("EQ4", (short) -1450));
		    		
			PlayerSer.bandLevels.add(3,data.getShortExtra("EQ4", (short) -1450));
		    		
			playerService.equalizerA.setBandLevel((short) 4, data.getShortExtra("EQ5", (short) -1450));
		    		
			PlayerSer.bandLevels.add(4,data.getShortExtra("EQ5", (short) -1450));
		    		
			playerService.equalizerB.setBandLevel((short) 0, data.getShortExtra("EQ1", (short) -1450));
		    		
			playerService.equalizerB.setBandLevel((short) 1, data.getShortExtra("EQ2", (short) -1450));
		    		
			playerService.equalizerB.setBandLevel((short) 2, data.getShortExtra("EQ3", (short) -1450));
		    		
			playerService.equalizerB.setBandLevel((short) 3, data.getShortExtra("EQ4", (short) -1450));
		    		
			playerService.equalizerB.setBandLevel((short) 4, data.getShortExtra("EQ5", (short) -1450));
		   		
			// -30062 records that custom band levels, not a preset, are in force; it is saved as
			// "presnn" and sent back to Bbass as "PRESNN".
			presetCode = -30062;
		    		
		}
		    	
		else
		    		
		{
		    		
			// A preset was chosen: its number is kept for "presnn" and applied to both equalizers.
			presetCode = data.getShortExtra("PRESET", (short) 999); 
		    		
			playerService.equalizerA.usePreset(data.getShortExtra("PRESET", (short) 0));
		    		
			playerService.equalizerB.usePreset(data.getShortExtra("PRESET", (short) 0));
		    		
			// Band levels are read back from equalizerA after the preset, so bandLevels holds what
			// the preset set, one entry per band.
			for(int i=0;i<playerService.equalizerA.getNumberOfBands();i++)
		    			
			{
		    			
				PlayerSer.bandLevels.add(playerService.equalizerA.getBandLevel((short) i));
		    			
			}
		    		
		}
		    	
		if(Bbass.eqOn)
		    		
		{
		    		
			playerService.equalizerA.setEnabled(true); 
			
			playerService.equalizerB.setEnabled(true);
		    		
		}
		    	
		else
		    		
		{
		    		
			playerService.equalizerA.setEnabled(false); 
			
			playerService.equalizerB.setEnabled(false);
		    		
		}
   		
   	}
	
	/**
	 * Saves settings, the playlist and service state before leaving. The single editor collects
	 * every put, and each apply writes all pending changes so far. bandLevels must hold at least
	 * five entries by now, or the get calls below throw.
	 */
	@Override
	public void onBackPressed()
	{
		
		super.onBackPressed();
		
		prefsEditor = prefs.edit();
		
		prefsEditor.putBoolean("bs", Bbass.bassOn);
		
		prefsEditor.apply();
		
		prefsEditor.putBoolean("eeqq", Bbass.eqOn);
		
		prefsEditor.apply();
		
		prefsEditor.putBoolean("bsh", shuffleOn);
		
		prefsEditor.apply();
		
		prefsEditor.putBoolean("lst", loopOn);
		
		prefsEditor.apply(); 
		
		prefsEditor.putInt("bp", bassValue);
		
		prefsEditor.apply();
		
		prefsEditor.putInt("eeq1", PlayerSer.bandLevels.get(0));
		
		prefsEditor.apply();
		
		prefsEditor.putInt("eeq2", PlayerSer.bandLevels.get(1));
		
		prefsEditor.apply();
		
		prefsEditor.putInt("eeq3", PlayerSer.bandLevels.get(2));
		
		prefsEditor.apply();
		
		prefsEditor.putInt("eeq4", PlayerSer.bandLevels.get(3));
		
		prefsEditor.apply();
		
		prefsEditor.putInt("eeq5", PlayerSer.bandLevels.get(4));
		
		prefsEditor.apply();
		
		// Applied together with the later puts by the next apply call.
		prefsEditor.putInt("presnn", presetCode);
		
		if(playerService!=null) 
		
		{
		
			// The playing track's length is saved as "seekm"; onServiceConnected restores the seek
			// bar's maximum from it when playback is still running.
			if(playerService.playerA.isPlaying()|playerService.playerB.isPlaying())
		
			{
			
				if(playerService.playerA.isPlaying())
			
				{
				
					savedSeekMax = playerService.playerA.getDuration();
				
					prefsEditor.putInt("seekm", savedSeekMax);

					prefsEditor.apply();
				
				}
			
				if(playerService.playerB.isPlaying())
			
				{
				
					savedSeekMax = playerService.playerB.getDuration();
				
					prefsEditor.putInt("seekm", savedSeekMax);

					prefsEditor.apply();
				
				}
			
			}
		
		}
		
		// currentTimeText is the track length text set by playerHandler message 1; on the next
		// start onCreate reads it back from "cd".
		prefsEditor.putString("cd", currentTimeText); 
		
		prefsEditor.apply();
		
		// The shown track title is saved as "cn" and restored into trackText by onCreate.
		prefsEditor.putString("cn", trackText.getText().toString()); 
		
		prefsEditor.apply();
		
		// Before the service has connected nothing is known of it: no folder is saved and it is
		// neither asked about nor stopped.
		boolean playingA = playerService!=null && playerService.playerA.isPlaying();
		
		boolean anyPlaying = playerService!=null && (playerService.playerB.isPlaying() | playingA);
		
		// Folder mode only: a playing track also saves its path as "curp", while an idle service
		// saves just the folder that onServiceConnected reopens.
		if(!inPlaylistMode & anyPlaying) 
		
		{
			
			prefsEditor.putString("cdir", playerService.lastFolder);
		
			prefsEditor.apply();
			
			prefsEditor.putString("curp", playerService.lastPath); 
			
			prefsEditor.apply();	
			
		}
		
		else if(!inPlaylistMode & playerService!=null)
		
		{
			
			prefsEditor.putString("cdir", playerService.lastFolder);
		
			prefsEditor.apply();
			
		}
		
		// The binding is released here; a service that has recorded stopRequested is also stopped.
		if(serviceBound) 
		
		{
			
			unbindService(this);
			
			if(playerService!=null && playerService.stopRequested)
			
			{
				
				stopService(new Intent(this, PlayerSer.class));
				
			}
			
		}
		
		// A service that is neither playing nor asked to stop is stopped too, so it keeps running
		// after this screen only while a track plays and no stop was requested.
		if(playerService!=null && !playerService.stopRequested & !playerService.playerA.isPlaying() & !playerService.playerB.isPlaying()) 
		
		{
			
			stopService(new Intent(this, PlayerSer.class));
			
		}
		
		prefsEditor.apply();
		
		prefsEditor.putString("hd", homePath);
		
		prefsEditor.apply();
		
		prefsEditor.putInt("rs", actionCounter);
		prefsEditor.apply();
		
		// The playlist is serialized to the cache file that onCreate reads back, so Playlist and
		// its contents must stay serializable.
		try 
			
		{
			 
			ObjectOutputStream oos = 
			new ObjectOutputStream(new FileOutputStream(playlistCacheFile)); 
			oos.writeObject(playlistStore); 
			oos.close(); 
			
		}
		
		catch(IOException e) 
			
		{
			
			Toast.makeText(this, "Ошибка при записи best!", Toast.LENGTH_SHORT).show();
			
		}
		
		// The retriever is released and the activity finished, so no listing may run after this
		// point.
		// release() declares IOException from API 33 on.
		try { metadataRetriever.release(); } catch(IOException e) {}
		
		// playerHandler is dropped so no progress message reaches the views of this closing
		// screen.
		playerHandler = null;
		
		// The service may play on after this screen closes, so it keeps nothing of the screen.
		if(playerService!=null) { playerService.handler = new Handler(); playerService.listAdapter = null; }
		
		// finish ends the activity, so onDestroy sees isFinishing() true and does not unbind a
		// second time.
		finish();
		
	}
	
   	/**
   	 * Setup order matters: prefs, views and the adapter exist before the service is bound, and
   	 * loadTagLabels runs in onCreate, so tagLabels are ready before onServiceConnected, which
   	 * arrives later on the main thread and triggers the first listing.
   	 */
   	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_my_avp);
    	
    	resources = getResources(); 
    	
    	playlistStore = new Playlist(); 
    	
    	adManager = new InterstitialAd(this);
		
		adManager.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); 
		
		adManager.setAdListener
		(
				
				new AdListener() 
				
				{
					@Override
					
					public void a()
					{
						
					}
					@Override
			
					public void onAdFailedToLoad(int errorCode) 
					{
						
					}
					@Override
					
					public void b()
					{
						
					}
					
					@Override
					public void c() 
					{
						
					}
					
					@Override
					public void d()
					{
						
					}
					
				}
				
		);
    	
		// actionCounter is still 0 here, so this call does nothing; the saved count is handled
		// below.
		handleAdEvent(actionCounter);
		
		playlistCacheFile = new File(getCacheDir(), "plub");
		
    	
    	// The saved playlist replaces the empty one just created; a read failure keeps the empty
    	// playlist and shows a toast.
    	if(playlistStore!=null & playlistCacheFile.exists()) 
    		
    	{
    		
    		// Both streams are closed however the read ends.
    		try(FileInputStream fis = new FileInputStream(playlistCacheFile); 
    			ObjectInputStream ois = new ObjectInputStream(fis)) 
    			
    		{
    			
    			playlistStore = (Playlist) ois.readObject(); 
    			
    		}
    		
    		catch(Exception e) 
    			
    		{
    			
    			Toast.makeText(this, "Ошибка при чтении из Best: "+e.toString(), Toast.LENGTH_LONG).show();
    			
    		}
    		
    	}
    	
    	durationFormatter = new DurationFormatter(resources); 	
    	
    	// Every setting lives in the preferences file "bs", which also has a key of the same name
    	// for the bass switch.
    	prefs = getSharedPreferences("bs", MODE_PRIVATE); 
		
    	// Bass and equalizer switches are restored only once "bs" has been saved by onBackPressed.
    	if(prefs.contains("bs"))
		
		{
    			
    		Bbass.bassOn = prefs.getBoolean("bs", false); 
    			
    		Bbass.eqOn = prefs.getBoolean("eeqq", false); 

		}
    	
    	if(prefs.contains("rs"))
    		
    	{
    		
    		actionCounter = prefs.getInt("rs", 0);
    		
    		// A saved count of 13 is turned back to 12 so an ad request is loaded again at start;
    		// two more counted actions then reach 14.
    		if(actionCounter==13) 
    			
    		{
    			
    			actionCounter=12;
    			
    		}
    		
    		handleAdEvent(actionCounter); 
    		
    	}
    	
    	shuffleOn = prefs.getBoolean("bsh", false);
    	
    	loopOn = prefs.getBoolean("lst", false);
    	
    	playlistText = findViewById(R.id.tv3); 
    	
    	trackCountText = findViewById(R.id.tv4); 
    	
    	totalTimeLabel = findViewById(R.id.tv5); 
    	
    	trackText = findViewById(R.id.tvtrack); 
    	
    	timeText = findViewById(R.id.tvtime); 
    	
    	infoText = findViewById(R.id.tvinf);

    	if(prefs.contains("cd"))
    		
    	{
    		
    		// Restores the track length text that playerHandler message 2 prints before the
    		// current position.
    		currentTimeText = prefs.getString("cd", "");
    		
    	}
    	
    	if(prefs.contains("cn"))
    		
    	{
    		
    		trackText.setText(prefs.getString("cn", "")); 
    		
    	}

    	seekBar = findViewById(R.id.sbseek); 
    	
    	seekBar.setOnSeekBarChangeListener
			
			(
			
				new SeekBar.OnSeekBarChangeListener() 
					
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}
					// The seek only lands on release; the progress is in milliseconds and goes to
					// whichever player is playing, and nothing happens while both are idle.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
						 if(playerService != null)
				   		  {
							 if(playerService.playerA.isPlaying()|playerService.playerB.isPlaying())
							 {
								if(playerService.playerA.isPlaying()) 
							   	{
				   					playerService.playerA.seekTo(seekBar.getProgress());
								}
				   			  
								if(playerService.playerB.isPlaying()) 
							   	{
				   					playerService.playerB.seekTo(seekBar.getProgress());
								}
				   			}
				   		}
					}
				}
						   		
			);
    	
    	// Receives progress from the service through playerService.handler. what 1 starts a track:
    	// arg1 is its length in ms, used as the seek bar maximum and as length text, and obj is
    	// its title. what 2 moves the bar to position arg1.
    	playerHandler = new Handler()
    	
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(seekBar != null) 
			   	{
					switch(msg.what) 
					{
						case 1: 
							seekBar.setMax(msg.arg1); 
                            currentTimeText = durationFormatter.formatClock(msg.arg1);
                            timeText.setText(currentTimeText); 
                            trackText.setText(String.valueOf(msg.obj)); 
                            seekBar.setProgress(0); 
							break;
						case 2: 
							seekBar.setProgress(msg.arg1);
                            // The length text from message 1 comes first, then the current
                            // position.
                            timeText.setText(currentTimeText+" / "+durationFormatter.formatClock(msg.arg1));
                            break;
                    }
                }
			}
			};
			
	    	listView = getListView(); 
	    	
	    	// The adapter keeps a reference to displayItems, which the listings refill in place.
	    	listAdapter = new FileListAdapter(this, R.layout.lv_fma, displayItems); 
	    	
	    	listView.setAdapter(listAdapter); 
	    	
	    	listView.setSelection(0); 
	    	
	    	// folderNames starts empty, so the adapter's folderNames is replaced only when this
	    	// list holds entries.
	    	if(!folderNames.isEmpty()) 
	    		
	    	{
	    		
	    		FileListAdapter.folderNames = (LinkedList<String>) folderNames.clone();	
	    		
	    	}
    		
    		if(!serviceStarted) 
    			
    		{
    				
    			// Starting the service before binding lets it keep playing after the binding ends,
    			// as onBackPressed allows.
    			startService(new Intent(this, PlayerSer.class)); 
    				
    		}
    		
    		bindService(new Intent(this, PlayerSer.class), this, BIND_AUTO_CREATE); 
    		
    		loadTagLabels();
    		
    		// "bp" holds bassValue; the service strength is ten times it, as in onActivityResult.
    		if(prefs.contains("bs")) 
    			
    		{
    				
    			bassValue = prefs.getInt("bp", 0); 
    			
    			PlayerSer.bassStrength = (short) (bassValue*10); 
    			
    			Bbass.bassStrength = bassValue;
    			
    		}
    		
    		// Band levels are restored only when all five keys exist, so the 7777 defaults are
    		// never used; each int is narrowed back to short.
    		if(prefs.contains("eeq1")&prefs.contains("eeq2")&prefs.contains("eeq3")&prefs.contains("eeq4")&prefs
    				.contains("eeq5")) 
    		
    		{
    				
    			PlayerSer.bandLevels.clear();
    				
    			PlayerSer.bandLevels.add(0, (short) prefs.getInt("eeq1", 7777));
    				
    			PlayerSer.bandLevels.add(1, (short) prefs.getInt("eeq2", 7777));
    				
    			PlayerSer.bandLevels.add(2, (short) prefs.getInt("eeq3", 7777));
    				
    			PlayerSer.bandLevels.add(3, (short) prefs.getInt("eeq4", 7777));
    				
    			PlayerSer.bandLevels.add(4, (short) prefs.getInt("eeq5", 7777));
    			
    		}
    		
    		if(prefs.contains("presnn")) 
    			
    		{
    				
    			presetCode = (short) prefs.getInt("presnn", 999); 
    					
    		}
    			
    		if(prefs.contains("hd")) 
    			
    		{
    				
    			homePath = prefs.getString("hd", "/"); 
    				
    		}
   		
    		bassButton = findViewById(R.id.bbass); 
			
    		updateBassBackground(); 
    		
    		bassButton.setOnClickListener
    		
    		(
    		
    			new View.OnClickListener()
    			{
    	
    				public void onClick(View v)
    				{
    	
        				// The current preset code goes to Bbass, whose result comes back through
        				// onActivityResult.
        				Intent intent = new Intent(MyAVp.this, Bbass.class); 
        			
        				intent.putExtra("PRESNN", presetCode); 
        			
        				startActivityForResult(intent, 25);
    				
    				}
    			
    			}
    			
    		);
    		
    		playButton = findViewById(R.id.bplay); 
			
    		playButton.setOnClickListener
    		
    		(
    			new View.OnClickListener() 
    			
    			{
    				public void onClick(View v)
    				{
    					// Play starts the service's currentIndex when nothing plays and nothing is
    					// paused, and resumes a paused track; while a track plays it does nothing.
    					if(playerService!=null && playerService.ready)
			   		
    					{
				  			
    						if(!playerService.playerA.isPlaying() & !playerService.playerB.isPlaying() & !playerService.paused)
				   		
    						{
    				 		
    							playerService.playTrack(playerService.currentIndex); 
				   			
    						}
				   					
    						else if(playerService.paused)
				   			
    						{
    				 		
    							playerService.togglePause(); 
				   					
    						}
			   			
    					}
					}
				}
		   		
    		);
    		
    		pauseButton = findViewById(R.id.bpause); 
			
    		pauseButton.setOnClickListener
    		
    		(
    			new View.OnClickListener()
    			
    			{
    				public void onClick(View v)
    				{
    					

	 			      if(playerService!=null)
	 			      {
	 			    	  
	 			    	// Pause, stop, up, previous, next and row clicks all count toward the ad
	 			    	// thresholds in handleAdEvent.
	 			    	actionCounter+=1;
	 			    	 
	 			    	  handleAdEvent(actionCounter);
	 			    	 
	 			    	  playerService.togglePause();
	 			    	  
	 			      }
				}
		   	 }
		   		);

		stopButton = findViewById(R.id.bstop); 
				
    	stopButton.setOnClickListener
    		
    	(
    			new View.OnClickListener() 
    			
    			{
    				public void onClick(View v)
    				{
	
	 			      if(playerService!=null)
	 			      {
	 			    	 actionCounter+=1;
	 			    	 
	 			    	 handleAdEvent(actionCounter);
	 			    	 
		 			      playerService.stopPlayback();
	 			      }
    				}
    			}
    		);
    	
		upButton = findViewById(R.id.bup);
			
		upButton.setOnClickListener
		(
		  new View.OnClickListener()
		  {
			public void onClick(View v)
			{
				// Up is ignored in playlist mode, where there is no current folder to leave.
				if(!inPlaylistMode)
					
				{
					
					actionCounter+=1;
					
					handleAdEvent(actionCounter);
					
		  			openParentFolder(currentDir.getAbsolutePath());
					
				}
		  	}
		  }
		);
			
        optionSpinner = findViewById(R.id.spopti);
        
        spinnerLabels[0] = resources.getString(R.string.spoph);
    	        
        spinnerLabels[1] = resources.getString(R.string.binf);
 		        
        if(shuffleOn)
		 		        	
        {
		 		               	
        	shuffleLabel = resources.getString(R.string.shon)+"\n"+resources.getString(R.string.shonon);
		      
        }
		 	        
        else
		 		        	
        {
		 		        	
        	shuffleLabel = resources.getString(R.string.shon)+"\n"+resources.getString(R.string.shonoff);
		 		            
        }
		 			   	    
        if(loopOn) 
		 			   	    	
        {
		 			   	    	
        	loopLabel = resources.getString(R.string.loop)+"\n"+resources.getString(R.string.loopon);
		 			   	        
        }
		 			   	    
        else
		 			   	    	
        {
		 			   	    	
		    loopLabel = resources.getString(R.string.loop)+"\n"+resources.getString(R.string.loopoff);
		 			   	    	    
         }
		 			   	    
        spinnerLabels[2] = shuffleLabel;
		 			   	    
        spinnerLabels[3] = loopLabel;
		 		        
        optionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerLabels);
		 		        
        optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 		        
        optionSpinner.setAdapter(optionAdapter);
		 	        
        optionSpinner.setOnItemSelectedListener
		 		        
        (
		 		        	
        		new AdapterView.OnItemSelectedListener()
				 		        	
        		{
        			
        			@Override
        			
        			public void onItemSelected(AdapterView<?> parent, View v, int position, 
        					long id)
        			
        			{
        				
        				// Position 0 is the heading and does nothing; 1 shows tag info, 2 toggles
        				// shuffle, 3 toggles loop, each relabelling its own slot.
        				switch(position)
        				
        				{
							case 1:
								
								// Info needs a listing with tracks; in folder mode the tags are
								// reloaded first so the service's tagList is fresh.
								if(fileNames.size()!=0) 
								
								{
									
									if(!inPlaylistMode)
									
									{
									 		
										loadTrackMetadata();
											
									}
			 						
									AlertDialog.Builder builder = new AlertDialog.Builder(MyAVp.this);
			 							
									builder.setTitle(resources.getString(R.string.inftit));
			 							
									if(playerService != null) 
				 							
									{
				 				
				 						if(playerService.selectedIndex != -666) 
				 							
				 						{
				 									
				 							// selectedIndex counts rows of the list that plays,
				 							// folders included; subtracting its playlistStart gives
				 							// the track's slot in the service's trackInfo, labelled
				 							// here as loadTrackMetadata labels tagInfo.
				 							String[] playingTags = playerService.trackInfo.get(playerService.selectedIndex-
				 							playerService.playlistStart), items = new String[tagLabels.length];
				 							// The tags come from the playing list, not the shown
				 							// one; a missing tag shows its label alone.
				 							for(int i=0;i<items.length;i++) items[i] = tagLabels[i]+" "+(playingTags[i]!=null ? playingTags[i] : "");
				 							builder.setItems(items, null);
				 									
				 						}
				 									
				 					}
			 							
									builder.setPositiveButton(resources.getString(R.string.infok), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
													 				
											dialog.cancel();
											
										}
									}
			 						);
			 							
									dialog = builder.create();
									
			 						dialog.setCancelable(false);
			 									
			 						dialog.show();
											
								}
							
								break;
							
							case 2:
						    	
								if(shuffleOn)
									
								{
									
									shuffleOn=false;
									
									shuffleLabel = resources.getString(R.string.shon)+"\n"+resources.getString(R.string.shonoff);	
										               	   	              
								}
									
								else
									
								{
									
									shuffleOn=true; 
									
									shuffleLabel = resources.getString(R.string.shon)+"\n"+resources.getString(R.string.shonon);
									
								}
									
								spinnerLabels[2] = shuffleLabel;
		    					        
								optionAdapter.notifyDataSetChanged();
		    				       
								break; 
									
							case 3:
		    					        
								if(loopOn) 
									
								{
									
									loopOn = false;
									
									loopLabel = resources.getString(R.string.loop)+"\n"+resources.getString(R.string.loopoff);
									            	
								}
									
								else
									
								{
										
									loopOn = true;
									  				
									loopLabel = resources.getString(R.string.loop)+"\n"+resources.getString(R.string.loopon);
									
								}
									
								spinnerLabels[3] = loopLabel;
			    	                
								optionAdapter.notifyDataSetChanged();
										
								break;
									
							}
        					
					        // Resetting to the heading lets the same entry be picked again, since
					        // a spinner reports only changes of selection; the resulting
					        // position-0 event matches no case.
					        optionSpinner.setSelection(0); 
							
							
        			}

        			@Override
					
        			public void onNothingSelected(AdapterView<?> parent) 
        			{
									            		
        			}
						    		
        		}
								    	
        );	
        
        gotoSpinner = findViewById(R.id.spgoto); 
        
        gotoItems.add(resources.getString(R.string.sppgoto)); 
        
        gotoItems.add(resources.getString(R.string.sppsdcard));
        
        gotoItems.add(resources.getString(R.string.sppinmem)); 
        
        gotoItems.add(resources.getString(R.string.sppuf));
        
        gotoItems.add(resources.getString(R.string.sppusdir));
        
        gotoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, gotoItems);

        gotoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        
        gotoSpinner.setAdapter(gotoAdapter);
        
        gotoSpinner.setOnItemSelectedListener
        
        (
        		
        		new AdapterView.OnItemSelectedListener()
        		{

        			@Override 
        			
        			public void onItemSelected(AdapterView<?> parent, View v, int position, 
        					long id) 
        			{
        				
        				// Position 1 opens external storage when mounted, 2 the root, 3 the
        				// playlist and 4 the saved home folder.
        				switch(position)
        				
        				{
						
							case 1: 
							
								storageState = Environment.getExternalStorageState(); 
								
								if(storageState.equals(Environment.MEDIA_MOUNTED))
									
								{
									
							  		inPlaylistMode = false; 
							  			
							  		openFolder(Environment.getExternalStorageDirectory().toString()); 
									
								}
									
								else
									
								{
										
									Toast.makeText(MyAVp.this, resources.getString(R.string.sdstate), Toast.LENGTH_SHORT).show();
									
								}
									
								break;
									
							case 2: 
								
								inPlaylistMode = false; 
							
								openFolder("/"); 
								
								break;
									
							case 3: 
								
								loadPlaylist(); 
								
								break;
									
							case 4: 
								
								if(homePath != null)
								
								{
									
									storageState = Environment.getExternalStorageState();
									
									// A home folder on "/mnt/sdcard" opens only while storage is
									// mounted; any other home folder opens directly.
									if(homePath.startsWith("/mnt/sdcard") & storageState.equals(Environment.MEDIA_MOUNTED)) 
									
									{
									
										inPlaylistMode = false; 
										
										openFolder(homePath); 
										
									}
				
									else if(!homePath.startsWith("/mnt/sdcard")) 
										
									{
											
										inPlaylistMode = false;
										
										openFolder(homePath); 
										
									}
										
									else
									
									{
										
										Toast.makeText(MyAVp.this, resources.getString(R.string.hdnotav), 
										Toast.LENGTH_SHORT).show();
										
									}
									
								}
									
								else
									
								{
									
									Toast.makeText(MyAVp.this, resources.getString(R.string.hdnot), 
									Toast.LENGTH_SHORT).show();
									
								}
								
								break;
								
						}
									
						gotoSpinner.setSelection(0);
									
					}

    				@Override
					
					public void onNothingSelected(AdapterView<?> parent) 
							
					{
							
					}
        			
        		}
        
        );
        
        actionSpinner = findViewById(R.id.spdoo); 
        
        actionItems.add(resources.getString(R.string.spdo)); 
        
        actionItems.add(resources.getString(R.string.spdofpl)); 
        
        actionItems.add(resources.getString(R.string.spdodirpl)); 
        
        actionItems.add(resources.getString(R.string.spdodelfl)); 
        
        actionItems.add(resources.getString(R.string.spdodelfdev));
        
        actionItems.add(resources.getString(R.string.spdodeldirdev));
        
        actionItems.add(resources.getString(R.string.spdohomdir)); 
        
        actionAdapter = new ArrayAdapter<String>
        
        (
        	this, android.R.layout.simple_spinner_item, actionItems
        	
        );

        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        
        actionSpinner.setAdapter(actionAdapter); 
    	      
        actionSpinner.setOnItemSelectedListener
        
        (
        		
        		new AdapterView.OnItemSelectedListener()
        		
        		{
        			
        			@Override
        			
        			public void onItemSelected(AdapterView<?> parent, View v, int position, 
        					long id)
    	            
        			{
        				
        				// 1 adds the playing file to the playlist, 2 adds every track of the
        				// playing list, 3 hides or drops the playing track, 4 deletes the playing
        				// file, 5 deletes a folder or empties the playlist, 6 stores the current
        				// folder as home.
        				switch(position)
        				
        				{
	    					    			
							case 1: 
								
								if(playerService!=null & !inPlaylistMode & playlistStore!=null) 
									
								{
									
									// Additions are made only when the service's fileNames and
									// titles have the same size; otherwise a toast refuses.
									if(playerService.fileNames.size()==playerService.titles.size()) 
										
									{
									
										playlistStore.entries.add(playerService.lastPath); 
										
				    					Toast.makeText(MyAVp.this, 
				    					resources.getString(R.string.bbadd)+
				    					"Добавлен файл: "+playlistStore.entries.getLast(), 
				    					Toast.LENGTH_SHORT).show();
				    					
									}
				    			
				    				else
				    				
				    				{
				    					
				    					Toast.makeText(MyAVp.this, resources.getString(R.string.bbfaddno1), 
	           							
	           						 	Toast.LENGTH_SHORT).show();
				    				}
									
								}
								
	            				break;
	    					            	
							case 2: 
								
								if(playerService!=null & !inPlaylistMode & playlistStore!=null)
									
								{
	    		        				
									if(playerService.fileNames.size()==playerService.titles.size()) 
								
									{
	    						
										// Tracks start after the folder rows. Example: 7 rows with
										// playlistStart 2 add rows 2 to 6, each as baseDir + "/" +
										// name.
										for(int i=0;i<playerService.fileNames.size()-playerService.playlistStart;i++)
	    							
										{
	        							
											playlistStore.entries.add(playerService.baseDir+"/"+
											playerService.fileNames.get(playerService.playlistStart+i)); 
	        							
										}
	        						
										Toast.makeText(MyAVp.this, resources.getString(R.string.bbfadd), 
	        							
	        							Toast.LENGTH_SHORT).show();
	    				
									}
	    				
									else
	    				
									{
										
										Toast.makeText(MyAVp.this, resources.getString(R.string.bbfaddno), 
		           							
		           						 	Toast.LENGTH_SHORT).show();
										
									}
									
								}
				
	    						
	    						break;
	    				    	
	    					case 3: 
	    				    		
	    						// Option 3 needs a playing track; otherwise it shows a toast and
	    						// changes nothing.
	    						if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
	    				    	
	    						{
	    				    		
	    							if(!inPlaylistMode)
	    				    		
	    							{
										
	    								currentDir = new File(playerService.baseDir);
	    				    				
	    								// Playback stops first, since the current row disappears
	    								// from the list that follows.
	    								playerService.stopPlayback();
	    				    				
	    								// In folder mode this option leaves the file alone. It
	    								// records the playing row and its list's offset, and
	    								// loadFolderContents(2) re-lists with that row hidden. In
	    								// playlist mode it drops the playing entry (lastPath) from
	    								// the playlist and rebuilds the list.
	    								removedIndices.add(playerService.currentIndex);
	    				    				
	    								removedOffsets.add(playerService.playlistStart);
	    				    				
	    								loadFolderContents(2);
	    				    				
	    								trackText.setText(" "); timeText.setText(" ");
	    				    				
	    							}
	    				    			
	    							else
	    				    				
	    							{
	    				    					
	    								playerService.stopPlayback();
	    				    					
	    								// The entry is removed by its full path, which must match
	    								// how it was added to the playlist.
	    								playlistStore.entries.remove(playerService.lastPath);
	    				    				
	    								trackText.setText(" "); timeText.setText(" ");
	    				    				
	    								loadPlaylist();
	    				    				
	    							}
	    				    			
	    						}
	    				    	
	    						else
	    				    		
	    						{
	    				    			
	    							Toast.makeText(MyAVp.this, resources.getString(R.string.spdelfl), 
	    				    					Toast.LENGTH_SHORT).show();
	    				    		
	    						}
	    				    	
	    						break;
	    				    	
							case 4:
	    						
								if(!inPlaylistMode)  
	    				    	
								{
	    							
									if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying()) 
	    							
									{
	    							
										// The file and folder are captured now; the dialog deletes
										// them only on confirmation.
										fileToDelete = new File(playerService.lastPath); 
	    							
										currentDir = new File(playerService.baseDir);
	    							
										AlertDialog.Builder builder = new AlertDialog.Builder(MyAVp.this);
	    							
										builder.setMessage(resources.getString(R.string.spdelf)+"\n\n"+playerService.currentName);
	    							
										builder.setPositiveButton(resources.getString(R.string.spdelfyes), new DialogInterface.OnClickListener() 
	    				        		
										{
	            				    	
											public void onClick(DialogInterface dialog, int which)
											{
													 				
												playerService.stopPlayback(); 
	    				                 	
												playerService.playerA.reset(); 
												
												playerService.playerB.reset();
	    				                 	
												fileToDelete.delete();
	    				                 
												Toast.makeText(MyAVp.this, "Файл:\n\nps"+".str\n\nудален!", 
														Toast.LENGTH_SHORT).show();
	    				                 	
												// currentDir was set to the service's baseDir, so
												// the relist shows the folder the deleted file lived
												// in.
												loadFolderContents(1);
	    				                 	
												trackText.setText(" ");
													 					
											}
												
										});
	            		
										builder.setNegativeButton(resources.getString(R.string.spdelfno), new DialogInterface.OnClickListener() 
		    				        		
										{
				            				    	
											public void onClick(DialogInterface dialog, int which)
											{
													 				
												dialog.cancel();
													 						
											}
												
										});

										dialog = builder.create();
	           		                
										dialog.setCancelable(false);
	           		                
										dialog.show();
	    							
									}
	    							
									else 
	    					   			
									{
	    					   				
										Toast.makeText(MyAVp.this, resources.getString(R.string.spdelfl), 
	    										 Toast.LENGTH_SHORT).show();
	    							
									}
	    							
								}
	    						
								else
	    							
								{
	    								
									Toast.makeText(MyAVp.this, resources.getString(R.string.spdelflb), 
											Toast.LENGTH_SHORT).show();
	    							
								}
	    						
								break;
	    						
							case 5: 
								
								// In folder mode lastFolder is needed: its parent becomes
								// currentDir so the relist after deletion shows the parent;
								// without it the option ends here.
								if(!inPlaylistMode) 
									
								{
									
									if(playerService.lastFolder!=null)				
			    		    				
									{
										
										currentDir = new File(playerService.lastFolder).getParentFile();
			    		    				
									}
												
									else
										
									{
										
										break;
										
									}
						
								}
	
								AlertDialog.Builder builder = new AlertDialog.Builder(MyAVp.this);
				
								if(!inPlaylistMode)
			    		    		
								{
									
									builder.setMessage(resources.getString(R.string.spdeldir)+"\n\n"+playerService.lastFolder);
									
								}
			    		    	
								else
			    		    		
								{
									
									builder.setMessage(resources.getString(R.string.spdeldirpl));
									
								}
				
								builder.setPositiveButton(resources.getString(R.string.spdelfyes), new DialogInterface.OnClickListener() 
			        		
								{
		            				    	
									public void onClick(DialogInterface dialog, int which)
									{
					            				    		
										if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying()) 
			    			    				
										{
			    			    					
											playerService.stopPlayback(); 
			    			    						
										}
			    			    				
										// Both players are reset so neither holds a file that is
										// about to be deleted.
										playerService.playerA.reset(); playerService.playerB.reset(); trackText.setText(" ");
			    			    				
										timeText.setText(" "); 
										
										if(!inPlaylistMode)
											
										{
			    	    							
											// Only folders under "/mnt/sdcard" go through
											// setCurrentFolder's recursive delete; any other
											// folder is just relisted.
											if(playerService.lastFolder.startsWith("/mnt/sdcard"))
			    	    						
											{
			    		    						
												setCurrentFolder(playerService.lastFolder);
		    				    					
												loadFolderContents(1);
		    				    					
											}
			    		    					
											else
			    	    						
											{
			    		    						
												loadFolderContents(1);
			    		    						
											}
			    	    					
										}
		    				    			
										else
			    	    					
										{
			    		    					
											// In playlist mode the playlist is emptied and the
											// view falls back to the root folder.
											playlistStore.entries.clear(); 
			    		    				
											trackText.setText(" ");
			    		    				
											timeText.setText(" "); 
			    		    				
											openFolder("/");
			    	    					
											inPlaylistMode = false;
			    		    						
										}
					        					
									}                 	
	                 	
								});
										
								builder.setNegativeButton(resources.getString(R.string.spdelfno), new DialogInterface.OnClickListener() 
 					            		
								{
		 				            		    	
									public void onClick(DialogInterface dialog, int which)
		 								{
		 								 				
											dialog.cancel();
		 						            					
		 								}
		 									
 					            });
									
								dialog = builder.create();
 					               
								dialog.setCancelable(false);
								
								dialog.show();
			    		    				
								break;
			    		    				
							case 6:
			    		    			
								// The new home folder is saved as "hd" by onBackPressed and opened
								// by goto option 4.
								homePath = currentDir.toString();
			    		    				
								Toast.makeText(MyAVp.this, resources.getString(R.string.hdiradd), 
			    		    						
			    		    						Toast.LENGTH_SHORT).show();
			    		    				
								break;
								
        				}
        				
        				actionSpinner.setSelection(0); 
        				
        			}

        			@Override
					
        			public void onNothingSelected(AdapterView<?> parent)
        			
        			{
        				
        			}
        			
        		}
        
        );
        
        prevButton = findViewById(R.id.bprevt);

	    prevButton.setOnClickListener
	    		
	    (
	 		  new Button.OnClickListener(){

 				// listIterator(i).hasPrevious() is true when i > 0. A file row before the current
 				// one is played next; a directory row, the last folder before the tracks, wraps to
 				// the final row. Example: rows [dirA, dirB, t1, t2, t3] at t1 (2) play row 4. At
 				// row 0 the wrap happens only when loop is on.
 				public void onClick(View v)
 				{
 					if(playerService != null)
 			 		{
 						if(playerService.selectedIndex != -666)
 			 			{
 							if(playerService.fileNames.listIterator(playerService.selectedIndex).hasPrevious()) 
 							{
 								if(!new File(playerService.fileNames.get(playerService.selectedIndex-1)).isDirectory()) 
 								{
 									
 									actionCounter+=1;
 									
 									handleAdEvent(actionCounter);
 									
 		 				 			if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
	 				 				{
	 				 					playerService.stopPlayback();
	 				 				}
	 				 				// The index moves before playTrack so the service and the
	 				 				// title agree on the new row.
	 				 				playerService.selectedIndex-=1;
	 				 				trackText.setText(playerService.fileNames.get(playerService.selectedIndex));
	 				 				playerService.playTrack(playerService.selectedIndex);
	 							} 
 								else 
 								{
 									
 									actionCounter+=1;
 							    	 
 							    	handleAdEvent(actionCounter);
 							    	 
 		 				 			if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
	 				 				{
	 				 					playerService.stopPlayback();
	 				 				}
 		 				 			
 		 				 			trackText.setText(playerService.fileNames.get(playerService.fileNames.size()-1)); 
 		 				 			
	 				 				playerService.playTrack(playerService.fileNames.size()-1);
 								}
 		 			 		} 
 		 			 		else if(loopOn)
 		 			 		{
 		 			 			
 		 			 			actionCounter+=1;
 								 
 								handleAdEvent(actionCounter);
 								 
	 				 			if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
 				 				{
 				 					playerService.stopPlayback();
 				 				}
	 				 			
	 				 			trackText.setText(playerService.fileNames.get(playerService.fileNames.size()-1));
	 				 			
 				 				playerService.playTrack(playerService.fileNames.size()-1);
 		 			 			
 		 			 		}
 		 			 	}
 		 			}
 		 			 			         				
    			 } 		
    		 	}    		 
    	);
		
		nextButton = findViewById(R.id.bnextt);
		
		nextButton.setOnClickListener
				
		(
	 		  new Button.OnClickListener() 
	 		  {
  				public void onClick(View v)
  				{
  					if(playerService != null)
  			 		{
  			 			if(playerService.selectedIndex != -666)
 			 			{
  			 				// listIterator(i + 1).hasNext() is true when a row follows i. At the
  			 				// last row with loop on, playback restarts at playlistStart, the first
  			 				// track row after the folders.
  			 				if(playerService.fileNames.listIterator(playerService.selectedIndex+1).hasNext()) 
   							{
  			 					if(!new File(playerService.fileNames.get(playerService.selectedIndex+1)).isDirectory()) 
   			 					{
  			 						
  			 						actionCounter+=1;
  			 						
  			 						handleAdEvent(actionCounter);
  			 					
	 				 					if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
	 				 					{
	 				 						playerService.stopPlayback();
	 				 					}
	 				 					playerService.selectedIndex+=1;
	 				 					trackText.setText(playerService.fileNames.get(playerService.selectedIndex));
	 				 					playerService.playTrack(playerService.selectedIndex);
	 			 					}
   							}
   			 				else if(loopOn)
   			 			    {
   			 					
   			 					actionCounter+=1;
								 
								handleAdEvent(actionCounter);
								 
	 				 			if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
 				 				{
 				 					playerService.stopPlayback();
 				 				}
	 				 			
	 				 			trackText.setText(playerService.fileNames.get(playerService.playlistStart));
	 				 			
 				 				playerService.playTrack(playerService.playlistStart);
   			 			    }
    			 	    }
    		 		}
 			 	}
 			}
 		);
		
    }
    
    /**
     * A directory row opens that folder. A track row copies the shown list, its tags, folder
     * offset and size into the service, sets up shuffle and its base folder, then plays position.
     * position counts folder rows too, which is why playlistStart takes the offset.
     */
    @Override
   	
    public void onListItemClick (ListView l, View v, int position, long id)
    
    {
       
    	actionCounter+=1;
    	
    	handleAdEvent(actionCounter);
    	
    	selectedPath = displayItems.get(position); selectedIndex = position;
    		
		selectedFile = new File(this.selectedPath);
		
		if(selectedFile.isDirectory())
			
		{
			
			openFolder(selectedFile.getAbsolutePath());
			
		}
		
		else
			
		{
			
			if(!inPlaylistMode)
			
			{
				
				
				// In folder mode titles holds the rows from the last listing, folders included.
				playerService.fileNames = (LinkedList<String>) playerService.titles.clone(); 
				
			}

			else
				
			{
				
				playerService.fileNames = (LinkedList<String>) displayItems.clone();	
				
			}
			
			
			playerService.trackInfo = (LinkedList<String[]>) playerService.tagList.clone();
			
			playerService.playlistStart = PlayerSer.indexOffset; 
			
			playerService.playlistSize = playerService.fileNames.size();
			
			playerService.initShuffle();
			
			// infoText receives the previous baseDir before baseDir is replaced below.
			playerService.infoText = playerService.baseDir; 
			
			if(!inPlaylistMode) 
			
			{
				
				playerService.baseDir = playerService.lastFolder; 
				
			}
			
			else
				
			{
				
				// A playlist entry's base folder is its own parent, since entries may come from
				// different folders.
				playerService.baseDir = selectedFile.getParent(); 
				
			}
			
			playerService.playTrack(position); 
		
		}
	
	}
   	
	/**
	 * Runs after onCreate once binding completes. It hands over the adapter, lists the playlist or
	 * the saved "cdir" folder, reloads tags so the service gets tagList, then connects
	 * playerHandler and restores the seek bar's maximum if a track is still playing.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{

		playerService = ((PlayerSer.LocalBinder)service).getService(); 
		
		if(playerService!=null) 
			
		{
			
			playerService.listAdapter = (FileListAdapter) listAdapter;
		
			if(inPlaylistMode)
			
			{
				
				// These names are replaced by full paths when loadPlaylist rebuilds fileNames.
				fileNames.clear(); 
				
				for(int i=0;i<playlistStore.entries.size();i++)
					
				{
					
					fileNames.add(i, new File(playlistStore.entries.get(i)).getName()); 
					
				}
				
				loadPlaylist();
				
			}
			
			else
				
			{
				
				savedDir = prefs.getString("cdir", "/");
				
				storageState = Environment.getExternalStorageState();
				
				// A saved folder on "/mnt/sdcard" opens only while storage is mounted; otherwise
				// the root is shown with a toast.
				if(savedDir.startsWith("/mnt/sdcard") & storageState.equals(Environment.MEDIA_MOUNTED)) 
				
				{
				
					openFolder(savedDir);
				
				}
				
				else if(!savedDir.startsWith("/mnt/sdcard")) 
					
				{
						
					openFolder(savedDir); 
					
				}
				
				else
				
				{
					
					openFolder("/"); 
					
					Toast.makeText(this, resources.getString(R.string.notav), Toast.LENGTH_LONG).show();
					
				}
				
			}
			
			// The listing above ran with the service already set, so this reload refreshes the
			// service's tag list together with the labels.
			loadTagLabels();
			
			playerService.handler = playerHandler;
			
			serviceBound = true; 
			
			if(playerService.playerA.isPlaying() | playerService.playerB.isPlaying())
			
			{
				
				// The maximum comes from "seekm", saved by onBackPressed while a player was
				// playing.
				if(playerService.playerA.isPlaying()) 
			
					seekBar.setMax(prefs.getInt("seekm", -3333));
			
				if(playerService.playerB.isPlaying()) 
				
					seekBar.setMax(prefs.getInt("seekm", -3333));
				
			}
		
		}
		
	}
    
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		
		// Only a toast: playerService is not cleared here.
		Toast.makeText(MyAVp.this, 
				"Неожиданный разрыв связи со службой!", Toast.LENGTH_SHORT).show(); 
		
	}
	
	/**
	 * Back unbinds before it finishes; a screen that ends otherwise, as on rotation, unbinds here.
	 */
	@Override
	protected void onDestroy()
	{
		
		super.onDestroy();
		
		// Back already unbound in onBackPressed, and unbinding a connection twice throws
		// IllegalArgumentException, so only unfinished endings such as rotation unbind here.
		if(!isFinishing()) unbindService(this);
		
	}
	
	/**
	 * The length in ms of the track last given to metadataRetriever; 0 when its metadata has none.
	 */
	long trackLength()
	{
		String length = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// The retriever returns the duration as decimal text, such as "185000" for 185000 ms.
		return length != null ? Long.parseLong(length) : 0L;
	}
	
	/**
	 * Reads the 18 tags of every track in fileNames into trackTags (raw values) and tagInfo
	 * (labelled strings). Slot 11 is parsed as milliseconds and replaced by its formatted text; in
	 * playlist mode it is also summed into totalDuration, while folder listings sum trackDurations
	 * themselves. Nothing happens for an empty fileNames.
	 */
	void loadTrackMetadata()
	
	{
		
		if(fileNames.size()!=0) 
			
		{
			
			trackPaths.clear();
	    			
			if(!inPlaylistMode) 
			
			{
				
				// Folder mode joins currentDir and each bare name; playlist entries are already
				// full paths.
				folderPrefix = currentDir.toString();
				
	    		for(int i=0;i<fileNames.size();i++) 
				
				{
	    		
	    			trackPaths.add(i, folderPrefix+"/"+fileNames.get(i)); 
				
				}
			
			}
	    		
			else 
				
			{
					
		    	for(int i=0;i<fileNames.size();i++)
					
				{
		    		
		    		trackPaths.add(i, fileNames.get(i));
						
				}
				
			}
				
			tagInfo.clear(); trackTags.clear();
				
			totalDuration = 0L; 
				
			for(int i=0;i<fileNames.size();i++)
				
			{
	    		
				metadataRetriever.setDataSource(trackPaths.get(i));
					
	    		// 18 matches the length of tagIndices and metadataValues.
	    		for(int j=0;j<18;j++)
					
				{
					
	    			metadataValues[j] = metadataRetriever.extractMetadata(tagIndices[j]);
	    				
				}
	    				
				// A track without a duration keeps null in slot 11 and adds nothing to the total.
				if(metadataValues[11]!=null) 
					
				{
					
					if(inPlaylistMode) 
						
					{
						
						totalDuration+=Long.parseLong(metadataValues[11]);
						
					}
					
					metadataValues[11] = durationFormatter.formatDuration(Long.parseLong(metadataValues[11])); 
					
				}
					
				// A clone, since metadataValues is refilled for the next track.
				trackTags.add(i, metadataValues.clone());
					
				// Each labelled string is the label, a space and the value, or the label and a
				// space alone when the value is null.
				for(int j=0;j<tagLabels.length;j++) 
					
				{
	    				
	    				
					tagValue = metadataValues[j];
	    				
					if(tagValue!=null) 
						
					{
	    				
						labeledTags[j] = tagLabels[j]+" "+metadataValues[j]; 
	    				
					}
	    				
					else 
						
					{
	    				
						labeledTags[j] = tagLabels[j]+" "; 
	    				
					}
	    				
					tagInfo.add(i, labeledTags.clone()); 
	    				
				}
	    				
			}
				
					
			if(playerService!=null)
					
			{
						
				// The service gets a copy of the raw tags, which row clicks copy on into its
				// trackInfo.
				playerService.tagList = (LinkedList<String[]>) trackTags.clone(); 
						
			}
					
			// The adapter's tagInfo receives raw tag arrays; loadPlaylist reads their slot 11 as
			// duration text.
			FileListAdapter.tagInfo = (LinkedList<String[]>) trackTags.clone();
			
		}
		
	}
	
	/**
	 * The labels must follow the order of tagIndices, as the info dialog pairs them by index; tags
	 * are then reloaded so later listings use the labels.
	 */
	void loadTagLabels()
	
	{
		
		tagLabels = new String[] 
        		
			{
        			
				resources.getString(R.string.rtitle), resources.getString(R.string.ralbum), 
				resources.getString(R.string.ralartist), resources.getString(R.string.rartist), 
				resources.getString(R.string.rauthor), resources.getString(R.string.rbitrate), 
				resources.getString(R.string.rcdtracknumber), resources.getString(R.string.rcompilation), 
				resources.getString(R.string.rcomposer), resources.getString(R.string.rdate), 
				resources.getString(R.string.rdiscnumber), resources.getString(R.string.rduration), 
				resources.getString(R.string.rgenre), resources.getString(R.string.rlocation), 
				resources.getString(R.string.rmimetype), resources.getString(R.string.rnumtracks), 
				resources.getString(R.string.rwriter), resources.getString(R.string.ryear)
			
			};
        		
		loadTrackMetadata();
		
	}
    
}
