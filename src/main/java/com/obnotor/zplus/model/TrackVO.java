/*
 * Holds one track's catalogue metadata plus runtime download and playback state. Metadata comes in
 * from a plist XML string parsed by xmlwise or from a Parcel. It goes out as a plist file through
 * storeToFile or through writeToParcel. Download status, playing status and listener travel
 * through neither path, so every restored copy starts not downloaded, stopped and without a
 * listener. Playing status changes are pushed to the registered TrackStateListener.
 */
package com.obnotor.zplus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnotor.zplus.util.StringUtil;

import java.io.File;
import java.util.HashMap;

import xmlwise.Plist;

public class TrackVO implements Parcelable {
	
	private static final String IAP_PREFIX = "com.samplecomposer.zplus";
	
	private String album;
	private String artist;
	/**
	 * These boxed flags start false only for the no-arg constructor; the plist constructor
	 * replaces them with whatever the map holds, which is null for an absent key.
	 */
	private Boolean bundled = false;
	private String comments;
	private String file;
	private String grouping;
	private int id;
	private int length;
	private String title;
	private Boolean unlocked = false;
	private Boolean visible = false;
	private Boolean downloaded = false;
	private TrackStateListener _trackStateListener;
	private boolean _isPlaying = false;
	private DownloadStatus _downloadStatus = DownloadStatus.NOT_DOWNLOADED;
	private PlayingStatus _playingStatus = PlayingStatus.STOPPED;

	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TrackVO createFromParcel(Parcel in) {
			return new TrackVO(in);
		}

		public TrackVO[] newArray(int size) {
			return new TrackVO[size];
		}
	};
	
	/**
	 * Callbacks covering queueing, download, unzip and playback for one track; setPlayingStatus is
	 * the caller of onPlayingStateChanged.
	 */
	public interface TrackStateListener {
		public void onWLANConnectionLost(TrackVO trackVO);
		public void onTrackAddedToDownloadCueue(TrackVO trackVO);
		public void onDownlaodStarted(TrackVO trackVO);
		public void onDownloading(TrackVO trackVO, int bytesDownloaded, int totalBytes);
		public void onDownloadFailed(TrackVO trackVO, Exception e);
		public void onDownloadFinished(TrackVO trackVO, File zipFile);
		public void onUnzipStarted(TrackVO trackVO);
		public void onUnzipping(TrackVO trackVO, long bytesUnzipped, long totalBytes);
		public void onUnzipFailed(TrackVO trackVO, Exception e);
		public void onUnzipFinished(TrackVO trackVO, String outputDirectory);
		/**
		 * Track is either playing, paused ore stopped now
		 * @param playingStatus
		 */
		public void onPlayingStateChanged(TrackVO trackVO, PlayingStatus playingStatus);

	}
	
	public void setTrackStateListener(TrackStateListener _trackStateListener) {
		this._trackStateListener = _trackStateListener;
	}
	
	public TrackStateListener getTrackStateListener() {
		return _trackStateListener;
	}
	
	public enum DownloadStatus {
		NOT_DOWNLOADED, ENCUEUED, DOWNLOADING, UNZIPPING, DOWNLOADED
	}
	
	public enum PlayingStatus {
		STOPPED, PAUSED, PLAYING
	}
	
	/**
	 * The plist root must be a dictionary or the cast fails; id and length must be present as
	 * integers because they are unboxed into int fields, while string and boolean keys may be
	 * missing and become null.
	 */
	public TrackVO(String plist) throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<Object, Object> map = (HashMap<Object, Object>) Plist.objectFromXml(plist);
		
		album = (String)map.get("album");
		artist = (String)map.get("artist");
		bundled = (Boolean)map.get("bundled");
		comments = (String)map.get("comments");
		file = (String)map.get("file");
		grouping = (String)map.get("grouping");
		id = (Integer)map.get("id");
		length = (Integer)map.get("length");
		title = (String)map.get("title");
		unlocked = (Boolean)map.get("unlocked");
		visible = (Boolean)map.get("visible");
		downloaded = (Boolean)map.get("downloaded");

	}
	
	public TrackVO() {
		
	}
	
	public TrackVO(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The persisted flag wins: while downloaded is true, a track reports DOWNLOADED even after
	 * setDownloadStatus(DOWNLOADING).
	 */
	public DownloadStatus getDownloadStatus() {
		if( downloaded ) {
			return DownloadStatus.DOWNLOADED;
		}
		return _downloadStatus;
	}
	
	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this._downloadStatus = downloadStatus;
	}
	
	/**
	 * Writes the same twelve keys the plist constructor reads, so the file's contents parse back
	 * into an equal track; any failure prints the stack trace and returns false instead of
	 * throwing.
	 */
	public boolean storeToFile(File file) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("album", album);
		map.put("artist", artist);
		map.put("bundled", bundled);
		map.put("comments", comments);
		// The field needs this. because the parameter named file shadows it.
		map.put("file", this.file);
		map.put("grouping", grouping);
		map.put("id", id);
		map.put("length", length);
		map.put("title", title);
		map.put("unlocked", unlocked);
		map.put("visible", visible);
		map.put("downloaded", downloaded);
		try {
			Plist.store(map, file);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order and types here must match readFromParcel exactly, since a Parcel is read back by
		// position; each boolean is one byte, 1 for true.
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeByte((byte) (bundled ? 1 : 0));
		dest.writeString(comments);
		dest.writeString(file);
		dest.writeString(grouping);
		dest.writeInt(id);
		dest.writeInt(length);
		dest.writeString(title);
		dest.writeByte((byte) (unlocked ? 1 : 0));
		dest.writeByte((byte) (visible ? 1 : 0));
		dest.writeByte((byte) (downloaded ? 1 : 0));
	}

	private void readFromParcel(Parcel in) {
		album = in.readString();
		artist = in.readString();
		bundled = in.readByte() == 1;
		comments = in.readString();
		file = in.readString();
		grouping = in.readString();
		id = in.readInt();
		length = in.readInt();
		title = in.readString();
		unlocked =((in.readByte() == 1) ? true : false);
		visible = in.readByte() == 1;
		downloaded = in.readByte() == 1;
	}
	
	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public Boolean getBundled() {
		return bundled;
	}

	public void setBundled(Boolean bundled) {
		this.bundled = bundled;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getGrouping() {
		return grouping;
	}

	public void setGrouping(String grouping) {
		this.grouping = grouping;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Boolean getUnlocked() {
		return unlocked;
	}

	public void setUnlocked(Boolean unlocked) {
		this.unlocked = unlocked;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	
	public Boolean getDownloaded() {
		return downloaded;
	}
	
	public void setDownloaded(Boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	/**
	 * Joins grouping and the id formatted by StringUtil.intToString with argument 2, with a dot
	 * between; getPurchaseId is this same string behind IAP_PREFIX and another dot.
	 */
	public String getUniqueId() {
		return getGrouping() + "." +StringUtil.intToString(getId(),2);
	}
	
	public String getPurchaseId() {
		return IAP_PREFIX + "." + getGrouping() + "." + StringUtil.intToString(getId(),2);
	}

	public PlayingStatus getPlayingStatus() {
		return _playingStatus;
	}

	/**
	 * The status is stored before the listener is told, so a listener calling getPlayingStatus
	 * inside the callback sees the new value; setting the same status twice notifies twice.
	 */
	public void setPlayingStatus(PlayingStatus playingStatus) {
		_playingStatus = playingStatus;
		if( _trackStateListener != null ) {
			_trackStateListener.onPlayingStateChanged(this, playingStatus);
		}
	}
}
