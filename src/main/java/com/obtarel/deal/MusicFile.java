package com.obtarel.deal;

/**
 * One track of the device's music library, as Audio reads it from MediaStore: mPath is what the
 * player is given, mFilename holds the title.
 */
public class MusicFile {
	public String mFilename;
	public String mPath;
	public String mArtist;
	public String mAlbum;
	public long   mId;
	public long   mTime;
}
