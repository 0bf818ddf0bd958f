/*
 * Bound service that plays entries of fileNames on two MediaPlayers used in turn, each with its
 * own BassBoost and Equalizer on its audio session. A client binds through LocalBinder, sets
 * fileNames, trackInfo, baseDir, playlistStart and handler, then calls playTrack. When a track
 * completes, playback moves on to the next entry, or to the drawn shuffle slot, and returns to
 * playlistStart when loop or shuffle is on. The client learns progress only through handler
 * messages: what 1 carries the duration and title once prepared, and what 2 carries the position
 * each second. Static band levels and bass strength carry effect settings across service
 * instances, and a ringing phone pauses playback.
 */
package com.cyledor.musp3;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Random;

public class PlayerSer extends Service  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
AudioEffect.OnControlStatusChangeListener, AudioEffect.OnEnableStatusChangeListener, BassBoost.OnParameterChangeListener{

	private final IBinder binder = new LocalBinder();
	/**
	 * Bound clients call getService to reach this instance directly and call its methods.
	 */
	public class LocalBinder extends Binder {
		PlayerSer getService() {
			return PlayerSer.this;
		}
	}
	// 5: player A was started last, 6: player B was started last
	private int playerState = 5;
	int volumeLevel=100;
	/**
	 * Index in fileNames of the track last started; onPrepared uses it to find that track's
	 * trackInfo entry.
	 */
	public int selectedIndex=-666;
	/**
	 * -8 means no shuffle pick has been made yet, so playTrack uses the index it is given.
	 */
	public int currentIndex, nextIndex=-8; //next to play
	MediaPlayer playerA, playerB;
	public String infoText ="";
	public String currentName=null, lastPath ="m4y6f1a5";
	private String dataSourcePath=null;
	public String currentPath =null;
	private File currentFile,	absoluteFile;
	
	/**
	 * Entries from playlistStart onward form the playing list; trackInfo and shuffleTable are
	 * indexed relative to it.
	 */
	public int playlistStart, playlistSize;
	/**
	 * prepared is set by onPrepared and cleared on completion and stop; togglePause acts only
	 * while it is true. ready is cleared when a track starts and set again by stopPlayback.
	 */
	boolean prepared=false, ready = true;
	public boolean paused=false;
	
	/**
	 * Static, so levels survive a new service instance. The first onCreate fills the list from the
	 * equalizer, and later ones push the values back.
	 */
	public static LinkedList <Short> bandLevels = new LinkedList <Short> ();
	public Equalizer equalizerA, equalizerB;
	public static short bassStrength =0;
	public short bandCount;
	public BassBoost bassBoostA, bassBoostB;
	/**
	 * Each row holds one band's frequency range from getBandFreqRange, with the lower limit in
	 * slot 0 and the upper in slot 1.
	 */
	public static int indexOffset, bandRanges[][];
	private int pendingCount=0;
	int bandRange[] = null;
	public static String presetNames[];
	public LinkedList <String> titles=new LinkedList<String>();
	public LinkedList <String> fileNames=new LinkedList<String>();
	public LinkedList <String[]> tagList=new LinkedList<String[]>();
	public LinkedList <String[]> trackInfo=new LinkedList<String[]>();
	public String title;
	private String infoMessage, errorDetail, currentTitle;
	private String[] currentEntry;
	private Random random = new Random(); // Random number generator
	private int randomIndex, remainingCount;
	/**
	 * One row per playlist entry, holding its relative index, or -5 once that entry has played in
	 * the current round.
	 */
	public int[][] shuffleTable;
	public String baseDir;
	public String lastFolder;
	public boolean stopRequested;
	TelephonyManager telephonyManager;
	PhoneStateListener callListener;
	/**
	 * Set by the client before playback; every message it receives carries 555 as arg2.
	 */
	public Handler handler;
	public Thread progressThread;
	public FileListAdapter listAdapter;

	@Override
	public void onCompletion(MediaPlayer mp) {
    	prepared=false;
    	paused=false;	
    	// A shuffle round that has ended without loop stops here, once its last track is over.
    	if (MyAVp.shuffleOn & remainingCount==0) return;
    	
    	// hasNext is true when an entry follows the current one. If that entry is a directory,
    	// playback stops there instead of advancing.
    	if (fileNames.listIterator(currentIndex+1).hasNext()){    		 
    		File f = new File(fileNames.get(currentIndex+1));
    		if (f.isDirectory()){} else {currentIndex++; playTrack(currentIndex);}
		// In shuffle mode playTrack plays the drawn nextIndex, so the last row does not end the round.
		}else if (MyAVp.loopOn | MyAVp.shuffleOn){selectedIndex = playlistStart; playTrack(playlistStart);}
   }

	@Override
	public void onCreate() {
		// Both players are set up the same way, so either one can take the next track.
		playerA=new MediaPlayer();
		playerB=new MediaPlayer();
		playerA.setOnPreparedListener(this); 
		playerB.setOnPreparedListener(this);
		playerA.setOnErrorListener(this);
		playerB.setOnErrorListener(this);
		playerA.setLooping(false);
		playerB.setLooping(false);
		playerA.setOnCompletionListener(this);
		playerB.setOnCompletionListener(this);
		playerA.setOnInfoListener(this);
		playerB.setOnInfoListener(this);
		playerA.setAudioStreamType(AudioManager.STREAM_MUSIC);
		playerB.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
	
		// Each effect is attached to its own player's session at priority 0; the null check keeps
		// effects that already exist.
		if (bassBoostA==null)bassBoostA = new  BassBoost(	 0 ,   playerA.getAudioSessionId()     );
		bassBoostA.setControlStatusListener(this);
		bassBoostA.setEnableStatusListener(this);
		bassBoostA.setStrength(bassStrength);
		
		if (bassBoostB==null)bassBoostB = new  BassBoost(	 0 ,   playerB.getAudioSessionId()     );
		bassBoostB.setControlStatusListener(this);
		bassBoostB.setEnableStatusListener(this);
		bassBoostB.setStrength(bassStrength);
		
		// Bbass.bassOn and Bbass.eqOn decide whether each pair of effects starts enabled.
		if (Bbass.bassOn){bassBoostA.setEnabled(true);bassBoostB.setEnabled(true);}else{bassBoostA.setEnabled(false);bassBoostB.setEnabled(false);}
		
		// The equalizers are created only when both are null, so the pair always comes from the
		// same call.
		if (equalizerA == null & equalizerB == null){equalizerA = new  Equalizer(	 0 ,   playerA.getAudioSessionId()     );equalizerB = new  Equalizer(	 0 , playerB.getAudioSessionId());}
		 // Preset names are read from equalizer A only.
		 presetNames = new String[equalizerA.getNumberOfPresets()];
			for (int x=0; x < presetNames.length; x++){presetNames[x] = equalizerA.getPresetName(((short)x));}
			 
			// First reads bands 0 to 4. When bandLevels is empty, this table is rebuilt just below
			// with the device's own band count.
			bandRanges = new int[5] [2];
			for (int x=0; x < 5; x++){
				bandRange = equalizerA.getBandFreqRange(((short)x));
				for (int y=0; y < 2; y++){ bandRanges[x][y]=bandRange[y];}
			}
			 
			// On first creation, the band levels of equalizer A are saved into the static list.
			// Later creations copy the first five saved levels into both equalizers, so settings
			// persist while the process lives.
			if (bandLevels.size()==0){			
				bandCount = equalizerA.getNumberOfBands();
				bandRanges = new int[bandCount] [2];
				for (int x=0; x < bandCount; x++){
					bandRange = equalizerA.getBandFreqRange((short)x);
					for (int y=0; y < 2; y++){ bandRanges[x][y]=bandRange[y];}
				}
				for (int x=0; x < bandCount; x++){bandLevels.add(equalizerA.getBandLevel((short)x));}
				
			} else {
				equalizerA.setBandLevel((short)0, bandLevels.get(0).shortValue());
				equalizerA.setBandLevel((short)1, bandLevels.get(1).shortValue());
				equalizerA.setBandLevel((short)2, bandLevels.get(2).shortValue());
				equalizerA.setBandLevel((short)3, bandLevels.get(3).shortValue());
				equalizerA.setBandLevel((short)4, bandLevels.get(4).shortValue());	
				equalizerB.setBandLevel((short)0, bandLevels.get(0).shortValue());
				equalizerB.setBandLevel((short)1, bandLevels.get(1).shortValue());
				equalizerB.setBandLevel((short)2, bandLevels.get(2).shortValue());
				equalizerB.setBandLevel((short)3, bandLevels.get(3).shortValue());
				equalizerB.setBandLevel((short)4, bandLevels.get(4).shortValue());
			}
						if (Bbass.eqOn){equalizerA.setEnabled(true);equalizerB.setEnabled(true);}else{equalizerA.setEnabled(false);equalizerB.setEnabled(false);}		
			MyAVp.serviceStarted = true;
			// Only the ringing state acts. If either player is playing, it toggles pause on the
			// player started last.
			telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			telephonyManager.listen(callListener = new PhoneStateListener() {
			    public void onCallStateChanged(int state, String incomingNumber) {	
			        switch (state) {
			            case TelephonyManager.CALL_STATE_IDLE://телефон находится в ждущем режиме
			     
			            break;
			            case TelephonyManager.CALL_STATE_OFFHOOK:
			     
			            break;
			            case TelephonyManager.CALL_STATE_RINGING: if (playerA.isPlaying() | playerB.isPlaying()){ togglePause();
			            }
			            break;
			            default:
			        }
			    }
			}, PhoneStateListener.LISTEN_CALL_STATE);}
	
	/**
	 * In shuffle mode index is ignored once pickRandomTrack has set nextIndex. Outside playlist mode
	 * the name is resolved under baseDir, and directories are skipped.
	 */
	void playTrack(int index){		
		if (MyAVp.shuffleOn){if (nextIndex != -8) currentIndex=nextIndex; else currentIndex=index;} else currentIndex=index;
		// playlistSize is refreshed from fileNames on every call, and initShuffle sizes its table
		// from it.
		selectedIndex = currentIndex; playlistSize = fileNames.size();
		currentName = fileNames.get(currentIndex);
		if (!MyAVp.inPlaylistMode) currentPath =baseDir+ "/" + currentName; else currentPath = currentName;
		currentFile = new File(currentPath);
		if (currentFile.isDirectory ()){return;} else{
			
			// Both players are stopped, so only the new track is heard.
			if (playerA.isPlaying()){playerA.stop();}
			if (playerB.isPlaying()){playerB.stop();}
			absoluteFile = new File(currentFile.getAbsolutePath());
		
			// Each track goes on the player that did not play last. Case 5 resets A and loads B,
			// then the state becomes 6, and case 6 does the reverse.
			switch(playerState){
			case 5:
					playerA.reset();
				bassBoostA.setStrength(bassStrength);				
				dataSourcePath=absoluteFile.getAbsolutePath();
				try {
				playerB.setDataSource(dataSourcePath);
				playerB.prepare();
				} catch (IOException e) {
					Toast.makeText(this, getResources().getString(R.string.flerror)+" "+e.toString(), Toast.LENGTH_SHORT).show();
					// An unprepared player is not started; reset, it waits idle for the next track.
					playerB.reset(); return;
				}
				// The state flips only after a successful prepare, so a failed load leaves the
				// previous player marked as last.
				playerState = 6;
				playerB.start();
				// While B plays, this thread posts its position as message 2 each second, and it
				// ends once B pauses or stops. Every start makes a new thread, and progressThread
				// keeps only the latest.
				progressThread =  new Thread(new Runnable() {
					public void run() {
						while (playerB.isPlaying()){
							try {
									Thread.sleep(1000);
									handler.sendMessage(handler.obtainMessage(2, playerB.getCurrentPosition(), 555));
								}catch(Exception e){}
						}
					}
				});
				progressThread.start();
				// The shuffle table only covers the playing list's entries from playlistStart on, hence
				// the shift. This call also picks the next shuffle track.
				if (MyAVp.shuffleOn)markTrackUsed(currentIndex-playlistStart);
				// lastPath keeps the path just started, and currentPath is cleared.
				ready=false;paused=false;lastPath =currentPath;currentPath =null;
			break;
			
			case 6:
					playerB.reset();
				bassBoostB.setStrength(bassStrength);				
				dataSourcePath=absoluteFile.getAbsolutePath();
				try {
					playerA.setDataSource(dataSourcePath);
					playerA.prepare();
				} catch (IOException e) {
					Toast.makeText(this, getResources().getString(R.string.flerror)+" "+e.toString(), Toast.LENGTH_SHORT).show();
					playerA.reset(); return;
				}
				// Same steps as case 5, with the players swapped.
				playerState = 5;
				playerA.start();
				progressThread =  new Thread(new Runnable() {
					public void run() {
						while (playerA.isPlaying()){
							try {
									Thread.sleep(1000);
									handler.sendMessage(handler.obtainMessage(2, playerA.getCurrentPosition(), 555));
								}catch(Exception e){}
						}
					}
				});
				progressThread.start();
				if (MyAVp.shuffleOn)markTrackUsed(currentIndex-playlistStart);
				ready=false;paused=false;lastPath =currentPath;currentPath =null;
			break;
		}
		}
	}

	/**
	 * Acts on the player that started last, and only once it is prepared. Resuming starts a fresh
	 * progress thread, because the old one ended when the player paused.
	 */
	void togglePause(){
		switch(playerState){
		case 5: 	if(prepared){					
			if(!playerA.isPlaying()){
				playerA.start();paused=false;
				progressThread =  new Thread(new Runnable() {
					public void run() {
						while (playerA.isPlaying()){
							try {
									Thread.sleep(1000);
									handler.sendMessage(handler.obtainMessage(2, playerA.getCurrentPosition(), 555));
								}catch(Exception e){}
						}
					}
				});
				progressThread.start();
			}else {playerA.pause();paused=true;}
		}		
			break;
		case 6: 	if(prepared){
			if(!playerB.isPlaying()){
				playerB.start();paused=false;
				progressThread =  new Thread(new Runnable() {
					public void run() {
						while (playerB.isPlaying()){
							try {
									Thread.sleep(1000);
									handler.sendMessage(handler.obtainMessage(2, playerB.getCurrentPosition(), 555));
								}catch(Exception e){}
						}
					}
				});
				progressThread.start();
			}else {playerB.pause();paused=true;}
		}
		break;
		default:
	}
}
	
	/**
	 * A paused player is started briefly, then stopped and reset. Position 0 is then sent as
	 * message 2 so the client's progress returns to zero.
	 */
	void stopPlayback() {
		switch (playerState) {
		case 5:
				if (playerA.isPlaying() | paused) {
					if (paused) {
						playerA.start();
						playerA.stop();
						playerA.reset();
					} else {
						playerA.stop();
						playerA.reset();
					}
					handler.sendMessage(handler.obtainMessage(2, 0, 555));
				}
			break;
		case 6:
				if (playerB.isPlaying() | paused) {
					if (paused) {
						playerB.start();
						playerB.stop();
						playerB.reset();
					} else {
						playerB.stop();
						playerB.reset();
					}
					handler.sendMessage(handler.obtainMessage(2, 0, 555));
				}
		}
		// Set on every call; onDestroy stops playback first, so that its effects are released. A
		// stopped player is no longer paused or prepared.
		ready = true; paused = false; prepared = false;
	}

	/**
	 * index is relative to playlistStart. The slot is marked -5, then the next track is drawn at
	 * once, before the current one ends.
	 */
	void markTrackUsed(int index){shuffleTable[index][0]=-5;pickRandomTrack();}

	/**
	 * One slot per entry after playlistStart, each holding its own index. remainingCount starts at
	 * the table length.
	 */
	void initShuffle(){				
		// For example, playlistStart 2 and playlistSize 7 give five rows holding 0 to 4, and
		// remainingCount 5.
		shuffleTable =new int[playlistSize-playlistStart][1];
		for (int i=0; i < shuffleTable.length; i++) {
			shuffleTable[i][0]=i;}		
		remainingCount=shuffleTable.length;
	}
	
	/**
	 * Draws random slots until an unused one is found, recursing on each used one. Each successful
	 * pick lowers remainingCount by one. At 1 or less, the table is rebuilt when looping is on and
	 * its first track drawn; otherwise remainingCount 0 ends the round when the playing track ends.
	 */
	void pickRandomTrack(){
		// Trace with three slots: slot 0 plays and is marked, a free slot such as 2 is drawn and
		// remainingCount drops to 2. Slot 2 plays, slot 1 is drawn and the count drops to 1. Slot
		// 1 plays, and then the count of 1 either rebuilds the table under loop or sets 0, so each
		// entry plays once per round.
		randomIndex = random.nextInt(shuffleTable.length);
		if (remainingCount>1){
			if (shuffleTable[randomIndex][0]!=-5){
				// Slot values are relative, so adding playlistStart gives the index in fileNames.
				nextIndex = shuffleTable[randomIndex][0]+playlistStart;
				remainingCount--;
			} else pickRandomTrack();
		}	else {
		// After a rebuild, the drawn slot is not yet marked; it is marked when playTrack starts
		// it.
		if (MyAVp.loopOn){initShuffle(); nextIndex = randomIndex+playlistStart;} else {remainingCount=0;}
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// MyAVp.serviceBound tracks whether a client is bound; onRebind sets it again and onUnbind
		// clears it.
		MyAVp.serviceBound=true; 
		return binder;
	}

	@Override
	public void onRebind(Intent intent){
		MyAVp.serviceBound = true;
	}

	@Override
	public boolean onUnbind(Intent intent){
		MyAVp.serviceBound = false;
		return super.onUnbind(intent);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start requests arrive.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) { 
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			infoMessage = "MEDIA_ERROR_SERVER_DIED - Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.";
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			infoMessage = "MEDIA_ERROR_UNKNOWN - Unspecified media player error.";
			break;
		}		
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			errorDetail = "MEDIA_ERROR_IO - File or network related operation errors.";
			break;			
		case MediaPlayer.MEDIA_ERROR_MALFORMED:		
			errorDetail = "MEDIA_ERROR_MALFORMED - Bitstream is not conforming to the related coding standard or file spec.";
			break;
		case Integer.MIN_VALUE:			
			errorDetail = "MEDIA_ERROR_SYSTEM -  low-level system error.";
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:			
			errorDetail = "MEDIA_ERROR_TIMED_OUT - Some operation takes too long to complete, usually more than 3-5 seconds.";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:		
			errorDetail = "MEDIA_ERROR_UNSUPPORTED - Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
			break;			
		}
		return true;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			infoMessage = "MEDIA_INFO_BAD_INTERLEAVING -  Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones. Video is playing but a lot of disk seeks may be happening.";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			infoMessage = "MEDIA_INFO_BUFFERING_END - MediaPlayer is resuming playback after filling buffers.";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			infoMessage = "MEDIA_INFO_BUFFERING_START - MediaPlayer is temporarily pausing playback internally in order to buffer more data.";
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: 
			infoMessage = "MEDIA_INFO_METADATA_UPDATE -  A new set of metadata is available.";
			break;
		case 703:
			infoMessage = "MEDIA_INFO_NETWORK_BANDWIDT - bandwidth information is available (as extra kbps).";
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			infoMessage = "MEDIA_INFO_NOT_SEEKABLE -  The media cannot be seeked (e.g live stream)";
			break;
		case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
			infoMessage = "MEDIA_INFO_SUBTITLE_TIMED_OUT -  Reading the subtitle track takes too long.";
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			infoMessage = "MEDIA_INFO_UNKNOWN - Unspecified media player info.";
			break;
		case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
			infoMessage = "MEDIA_INFO_UNSUPPORTED_SUBTITLE -  Subtitle track was not supported by the media framework.";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			infoMessage = "MEDIA_INFO_VIDEO_RENDERING_START - The player just pushed the very first video frame for rendering.";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			infoMessage = "MEDIA_INFO_VIDEO_TRACK_LAGGING - The video is too complex for the decoder: it can't decode frames fast enough. Possibly only the audio plays fine at this stage.";
			break;
		}		
		Toast.makeText(this, "Информация: "+infoMessage+"\n "+extra, Toast.LENGTH_LONG).show();
		return true;
	}
	
	@Override
	 public void onPrepared(MediaPlayer mp) {					
		prepared = true;		
			currentEntry=trackInfo.get(selectedIndex-playlistStart);
			if(currentEntry[0]!=null){ currentTitle=currentEntry[0];} else currentTitle=absoluteFile.getName();	      
 		handler.sendMessage(handler.obtainMessage(1, mp.getDuration(), 555, currentTitle));
	 }
	
	
	@Override
	public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
		if (controlGranted){
			Toast.makeText(this, "Контроль над эффектом: "+effect.getDescriptor().name+" получен!", Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, "Контроль не получен", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
		if (enabled){
			Toast.makeText(this, "Состояние включен: "+effect.getDescriptor().name, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, "Состояние выключен"+effect.getDescriptor().name, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onParameterChange(BassBoost effect, int status, int param, short value) {
		Toast.makeText(this, "Сила BassBoost изменена: старое значение: " +status+" новое знаение: "+value, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		// Playback is stopped first, which sets ready, so the effects are always released. They are
		// disabled only when both of a pair are enabled.
		stopPlayback();
		if (ready){
			if (bassBoostA.getEnabled() & bassBoostB.getEnabled()){bassBoostA.setEnabled(false); bassBoostB.setEnabled(false);}
			bassBoostA.release();
			bassBoostA=null;
			bassBoostB.release();
			bassBoostB=null;
			if (equalizerA.getEnabled() & equalizerB.getEnabled()){equalizerA.setEnabled(false); equalizerB.setEnabled(false);}
			equalizerA.release();
			equalizerA=null;
			equalizerB.release();
			equalizerB=null;
		}
		// The players go once the progress thread, woken from its sleep, has seen its player stop.
		try { progressThread.interrupt(); progressThread.join(); } catch (Exception e) {}
		// The players are released only after the progress thread has been joined. If no track
		// ever started, progressThread is null and the catch absorbs the failure.
		playerA.release();
		playerB.release();
		// Unregistering the call listener keeps it from calling togglePause on released players.
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
		MyAVp.serviceStarted=false;
	}

	

}
