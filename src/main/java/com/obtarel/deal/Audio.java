/*
 * Bridges the native "deal" library to Android audio services, using only static state.
 * SetActivity must be called first: it stores the activity, creates one shared MediaPlayer and
 * track list, and starts the native parameter query. Until then, the methods that need the
 * activity return null, false or nothing. musicPlayerReadLibrary fills the track list from the
 * device media store, and musicPlayerPlay then plays a random track, dropping tracks that fail to
 * load. Other helpers pause the user's own music, report whether it is playing, and hand out a
 * recording folder and the asset manager.
 */
package com.obtarel.deal;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Random;

public class Audio {
	
	
	public native String  audioSaysHelloJNI();
	private static native void        tryGettingLowLevelAudioParams();
	private static native void        pauseRendering();
	private static native void        unpauseRendering();
	private static native void        resetClientThread();	

    // load the settings & media lib from the native library. 
    // Please note that prior to reading any settings, we have to call SetActivity() once
	static private int      mCheckPropertiesAllowedAPILevel = Build.VERSION_CODES.JELLY_BEAN_MR1;    
	/**
	 * Null until SetActivity; each method that needs a Context checks it first and returns early.
	 */
	static private Activity mClientActivity = null;
	static private boolean  mActivityWasSet = false;
	/**
	 * Filled lazily by getAssetManager and then kept, even if a later SetActivity passes a
	 * different activity.
	 */
	static private AssetManager  mAssetManager = null;
	static {
		// Runs when the class is first loaded, so the native methods declared above are bound
		// before any of them can be called; a missing library throws UnsatisfiedLinkError here.
		System.loadLibrary("deal");
 	}
	// Play Music Specific
	static private MusicFileList mMusicFileList = null;
	static private MediaPlayer mMediaPlayer = null;
	/**
	 * Broadcast action sent with a "command" extra by audioSetUserMusicPreference.
	 */
	static private final String mMediaServiceCommand = "com.android.music.musicservicecommand";


		
	public static void SetActivity(Activity activity, boolean resetThread) {
		 mClientActivity = activity;
		 mActivityWasSet = true;
		 
		 if (resetThread) {
			 resetClientThread();
		 }
		 
		 // The player and track list are created only while both are null, so later calls with a
		 // new activity keep the same player and any tracks already read.
		 if (mMediaPlayer == null && mMusicFileList == null)
		 {
			 mMediaPlayer = new MediaPlayer();
			 mMusicFileList = new MusicFileList(mMediaPlayer);
		 }		

		 // Runs on every call, not only on the first one.
		 tryGettingLowLevelAudioParams();
	}
	public static void SetRenderingPauseState(boolean state) {
		if (state == true) {
			pauseRendering();
		} else {
			unpauseRendering();
		}
	}
	
	/**
	 * Both branches return SDK_INT, so callers always get the real API level and must compare it
	 * against the threshold themselves.
	 */
	public static Integer CheckAPILevel() {
	    if (android.os.Build.VERSION.SDK_INT >= mCheckPropertiesAllowedAPILevel) {
	    	return android.os.Build.VERSION.SDK_INT;
	    }
	    else {
	    	return android.os.Build.VERSION.SDK_INT; // we can't load the Audio class if we are on a low level API
	    	                                         // but for compatibility with the rest of the engine we still return
	    	                                         // the API version
	    }
	}
	
	/**
	 * Returns false whether or not an activity is set; the version check does not change the
	 * result.
	 */
	public static boolean ImplementsAudioLowLatency() {	
		
		if (mClientActivity == null) {
			return false;
		}
		
		Integer sdkversion = CheckAPILevel();
		if (sdkversion >= mCheckPropertiesAllowedAPILevel) {
			// just a stub for now
		}
		
		return false;
	}
	
	/**
	 * Returns null when no activity is set and an empty string otherwise, so callers can tell the
	 * two cases apart; getFramesPerBuffer behaves the same way.
	 */
	public static String getNativeSampleRate() {		
		if (mClientActivity == null) {
			return null;
		}
		
		Integer sdkversion = CheckAPILevel();
		if (sdkversion >= mCheckPropertiesAllowedAPILevel) {
			// just a stub for now
		}
		
		return "";
	}
	
	public static String getFramesPerBuffer() {

		if (mClientActivity == null) {
			return null;
		}		
		Integer sdkversion = CheckAPILevel();
		if (sdkversion >= mCheckPropertiesAllowedAPILevel) {
			// just a stub for now
		}
		
		return "";
	}	
	public static void audioSetUserMusicPreference(boolean enable) {
		if (mClientActivity == null) {
			return;
		}
		
		// Only a false argument does anything: it broadcasts a pause command, and only while music
		// is playing. Passing true leaves the user's music alone.
		if (!enable) {
			AudioManager audioManager = (AudioManager) mClientActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.isMusicActive()) {
				// ask the music service to pause the user's background music
				Intent intent = new Intent(mMediaServiceCommand);
				intent.putExtra("command", "pause");
				mClientActivity.sendBroadcast(intent);
			}
		
		}		
		
	}
	public static boolean audioIsUserMusicActive() {
		if (mClientActivity == null) {
					return false;
		}	
		AudioManager audioManager = (AudioManager) mClientActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
	}
	//
	// Start mediaplayer code
	//		
		public static void musicPlayerReadLibrary() {
			findAllAudioItems();
		}
		
		public static void musicPlayerPlay() {
			if (mMediaPlayer == null || mMusicFileList.Size() <= 0)
				return;
			
			
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("DeAL Audio in musicPlayerPlay() stop");					
			}

						
			Random random = new Random();
			// Maps any int onto a valid index; for example, if nextInt() gives -7 and the list
			// holds 3 tracks, randidx is 7 % 3 = 1.
			int randidx = Math.abs(random.nextInt()) % mMusicFileList.Size();
			System.out.println("randidx: "+ randidx);
			MusicFile mf = mMusicFileList.Get(randidx);
			
			if (mf == null) {
				return;
			}
			
			try {				 
				// reset returns the player to the idle state that setDataSource requires, whether
				// it was stopped, paused or finished; prepare blocks until the file is ready.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mf.mPath);
				mMediaPlayer.prepare();
				mMediaPlayer.start();				  				  
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("DeAL Audio in musicPlayerPlay()");					

				// drop the file that failed and try another one
				if (mMusicFileList.isEmpty() == false) {
					System.out.println("retried mediaplayer");
					// Each failure removes one track before the retry, so the recursion ends at
					// the latest when the list is empty and the guard at the top returns.
					mMusicFileList.Remove(randidx);
					musicPlayerPlay();
				}
			}			
		}
		
		/**
		 * Returns quietly when nothing is playing, so repeated calls do nothing; musicPlayerStop
		 * works the same way.
		 */
		public static void musicPlayerPause() {
			try {
				if (mMediaPlayer == null || mMediaPlayer.isPlaying() == false) {
					return;
				}
				mMediaPlayer.pause();				
			 } catch(Exception e) {
				e.printStackTrace();
				System.out.println("DeAL Audio in musicPlayerPause()");					
			}				
		}
		/**
		 * start on a paused player continues from where it was paused; if the player is in a state
		 * where start is invalid, the exception is only logged.
		 */
		public static void musicPlayerResume() {
			if (mMediaPlayer == null)
				return;
						
			try {
				mMediaPlayer.start();
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("DeAL Audio in musicPlayerPlay()");					
			}			
		}
		
		public static void musicPlayerStop() {
			try {
				if (mMediaPlayer == null || mMediaPlayer.isPlaying() == false) {
					return;
				}
				mMediaPlayer.stop();				
			 } catch(Exception e) {
				e.printStackTrace();
				System.out.println("DeAL Audio in musicPlayerStop()");					
			}		
		}
		
		
		  private static void findAllAudioItems() {
			  	if (mClientActivity == null) {
					return;
				}	
				Context context = mClientActivity.getApplicationContext();
				ContentResolver cr = context.getContentResolver();

	            Uri mMusicURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	            // A null projection returns all columns, and the rows come sorted by title, which
	            // is the order in which tracks are added.
	            Cursor cur = cr.query(mMusicURI, null, null, null,MediaStore.Audio.Media.TITLE);

	            // This return happens before the list is replaced, so a failed query keeps the
	            // tracks from the previous read.
	            if (cur == null) {
	                // Query failed...
	                return;
	            }
	            // A new read replaces the tracks of the last one.
	            if (mMusicFileList != null) {
	                mMusicFileList = new MusicFileList(mMediaPlayer);
	            }
	            // On an empty cursor the newly replaced list stays empty, so musicPlayerPlay then
	            // returns without playing.
	            if (!cur.moveToFirst()) {
	                // Nothing to query. There is no music on the device.
	                cur.close();
	                return;
	            }

	            int title_column = cur.getColumnIndex   (MediaStore.Audio.Media.TITLE); // use the title, not the filename
	            int path_column  = cur.getColumnIndex   (MediaStore.Audio.Media.DATA );
	            int artist_column = cur.getColumnIndex   (MediaStore.Audio.Media.ARTIST );
	            int album_column = cur.getColumnIndex   (MediaStore.Audio.Media.ALBUM );
	            int id_column = cur.getColumnIndex   (MediaStore.Audio.Media._ID );
	            int time_column = cur.getColumnIndex   (MediaStore.Audio.Media.DURATION );
		        
	            do {
		                MusicFile mf = new MusicFile();
		                mf.mFilename = cur.getString(title_column);
		                mf.mPath = cur.getString(path_column);
		                mf.mArtist = cur.getString(artist_column);
		                mf.mAlbum = cur.getString(album_column);
		                mf.mId = cur.getLong(id_column);
		                mf.mTime = cur.getLong(time_column);

		                // Rows are appended to the list made new above.
		                if (mMusicFileList != null) {
		                	System.out.println("Adding music file: "+mf.mFilename);
		                	mMusicFileList.Add(mf);
		                } 
	            } while (cur.moveToNext());
	            cur.close();
	    }      

	//
	// End mediaplayer code
	//	
		 public static String getExternalStoragePublicDirectory() {

			 if (mClientActivity == null) {
				return null;
			 }	

			// Creates a "deal_recorder" folder under the public Downloads directory on first use;
			// the returned path ends with a separator, so callers can append a file name.
			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "deal_recorder");
			if (folder.exists() == false) {
				folder.mkdirs();

			}
			return folder.getAbsolutePath() + File.separator;			 
		 }

		  public static AssetManager getAssetManager() {
		    	
		    if (mClientActivity != null && mAssetManager == null) {
		    	mAssetManager = mClientActivity.getAssets();
		    }
		    return mAssetManager;
		 }
		  
   /**
    * Only logs and returns true; it does not touch any class state.
    */
   public static boolean audioCalledFromNDK() {
          System.out.println("audioCalledFromNDK");
          return true;
   }
}
