package com.obtarel.deal;

import android.media.MediaPlayer;

import java.util.ArrayList;

/**
 * The tracks Audio may play, kept beside the MediaPlayer that plays them. Get returns null for an
 * index outside the list.
 */
public class MusicFileList {
	private final ArrayList<MusicFile> mFiles = new ArrayList<MusicFile>();
	private final MediaPlayer mMediaPlayer;

	public MusicFileList(MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	public synchronized void Add(MusicFile mf) {
		mFiles.add(mf);
	}

	public synchronized MusicFile Get(int index) {
		if (index < 0 || index >= mFiles.size()) {
			return null;
		}
		return mFiles.get(index);
	}

	/**
	 * A track is removed when the player failed on it, which leaves the player in its error
	 * state: the player is reset to idle so the next track can be loaded.
	 */
	public synchronized void Remove(int index) {
		if (index < 0 || index >= mFiles.size()) {
			return;
		}
		mFiles.remove(index);
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}
	}

	public synchronized int Size() {
		return mFiles.size();
	}

	public synchronized boolean isEmpty() {
		return mFiles.isEmpty();
	}
}
