/*
 * Builds the app's track catalogue from ".track" description files under the app data directory,
 * lets callers filter, unlock and persist tracks, and downloads and unpacks track audio. Downloads
 * run one at a time on a background thread: downloadTrack starts a track when none is active and
 * otherwise queues it, and each finished or failed download clears _downloadingTrack and pulls the
 * next queued track. A downloaded ".zplus" archive is then extracted on a second thread into the
 * data directory and deleted. The controller registers itself for connection changes, and _hasWLAN
 * gates the work: downloads start only on Wi-Fi, and losing Wi-Fi stops the running transfer after
 * its current chunk and empties the queue. Progress and outcomes reach each track's
 * TrackStateListener.
 */
package com.obnotor.zplus.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.util.Log;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.model.TrackVO.DownloadStatus;
import com.obnotor.zplus.model.TrackVO.TrackStateListener;
import com.obnotor.zplus.util.FileUtil;
import com.obnotor.zplus.util.StringUtil;
import com.obnotor.zplus.util.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZPlusStorageController implements ZPlusConnectionController.ConnectionChangeListener
{	
    private Context _context;
    /**
     * Holds every loaded track in file-list order, with the tutorial track appended last; the
     * filter getters copy from it, and the pink noise track is never added.
     */
    private ArrayList<TrackVO> _trackArrayList;
    /**
     * The application's data directory; track descriptions live in its "tracks" subfolder, while
     * downloaded archives and their extracted entries are written directly under it.
     */
    private String _contentDirectory;
    private TrackVO _freeTrack;
    private TrackVO _signUpTrack;
    private TrackVO _tutorialTrack = null;
    private TrackVO _pinkNoiceTrack = null;
    /**
     * True only while connected over Wi-Fi; set in the constructor and by onConnectionChanged, and
     * read by the download thread to stop a transfer part way.
     */
    private boolean _hasWLAN;
    /**
     * The single track whose transfer is in progress, or null; a non-null value makes
     * downloadTrack queue instead of start. It is cleared in the download thread's finally block,
     * which can happen before that track's unzipping has ended.
     */
    private TrackVO _downloadingTrack = null;
    /**
     * Pending downloads in first-in, first-out order; emptied when Wi-Fi is lost.
     */
    private Queue<TrackVO> _trackDownloadCueue = new LinkedList<TrackVO>();

    public ZPlusStorageController(Context context, ZPlusConnectionController connectionController)
    {
    	// The initial Wi-Fi state is read before registering, so later changes arrive only through
    	// onConnectionChanged.
    	_hasWLAN = connectionController.isConnectedViaWlan();
    	connectionController.setOnConnectionChangeListener(this);
    	_context = context;
        _contentDirectory = _context.getApplicationInfo().dataDir;
        _trackArrayList = new ArrayList<TrackVO>();
        // Runs last because it reads _contentDirectory and fills the list created just above.
        createTrackList();        
    }
    
    /**
     * Returns the controller's own list, so changes made by callers affect the catalogue.
     */
    public ArrayList<TrackVO> getTrackArrayList()
    {
    	return _trackArrayList;
    }
    
    /**
     * Like the two getters below, builds a new list on each call from the tracks whose flag is
     * set, keeping catalogue order; an empty catalogue gives an empty list.
     */
    public ArrayList<TrackVO> getVisibleTrackArrayList()
    {
    	ArrayList<TrackVO> visibleList = new ArrayList<TrackVO>();
    	
    	for (TrackVO track : _trackArrayList) { 
    		if(track.getVisible()) {
    			visibleList.add(track);
    		}
    	}
    	return visibleList;
    }
    
    public ArrayList<TrackVO> getUnlockedTrackArrayList()
    {
    	ArrayList<TrackVO> unlockedList = new ArrayList<TrackVO>();
    	
    	for (TrackVO track : _trackArrayList) { 
    		if(track.getUnlocked()) {
    			unlockedList.add(track);
    		}
    	}
    	return unlockedList;
    }
    
    public ArrayList<TrackVO> getDownloadedTrackArrayList()
    {
    	ArrayList<TrackVO> downloadedList = new ArrayList<TrackVO>();
    	
    	for (TrackVO track : _trackArrayList) { 
    		if(track.getDownloaded()) {
    			downloadedList.add(track);
    		}
    	}
    	return downloadedList;
    }
        
    /**
     * Builds the fixed relative paths of the track descriptions: disc 1 gives tracks 1 to 17 and
     * disc 2 tracks 1 to 7, 24 names in all, each number formatted by StringUtil.intToString(tr,
     * 2). Trace: after disc 1 track 17, tr resets to 1 and cd becomes 2; after disc 2 track 7, tr
     * is 8 and the check at the top of the loop breaks before writing, so the 24-slot array is
     * filled exactly.
     */
    public static String[] getFileList() {
        int cd2Size = 7;
        int cd1Size = 17;
        String[] fileList = new String[cd1Size+cd2Size];
        int i = 0;
        int cd = 1;
        int tr = 1;
        while (true) {
            if (cd==2 && tr>cd2Size) {
                break;
            }
            fileList[i++] = "tracks/mosdts-Disc-"+cd+"-Track-"+StringUtil.intToString(tr,2)+".track";
            tr++;
            if (tr>cd1Size) {
                tr = 1;
                cd++;
            }
        }
        return fileList;
    }
    
    private void createTrackList()
    {
        // Each name is resolved against _contentDirectory; a missing file makes trackVOFromFile
        // return null and is skipped, and a parse error is printed and skipped, so the list may
        // hold fewer than 24 loaded tracks.
        String[] files = getFileList();
        for(String file : files) {
            try {
                TrackVO track = trackVOFromFile(new File(_contentDirectory, file));
                if(track != null) {
                    _trackArrayList.add(track);
                    // The free track is the loaded track whose unique id equals "mosdts.12",
                    // ignoring case; if none matches, _freeTrack stays null.
                    if(track.getUniqueId().equalsIgnoreCase("mosdts.12")) {
                        _freeTrack = track;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
     // Create the tutorial track. This is done at runtime, not in storage
        _trackArrayList.add(getTutorialTrack());
        // Takes the entry at index 12 by position, so the result depends on load order and on the
        // list holding at least 13 entries, the tutorial track included, or get throws.
        _signUpTrack = _trackArrayList.get(12);
    }
    
    /**
     * Reads the whole file into a string and hands it to the TrackVO constructor to parse. A file
     * that cannot be opened, including a missing one, gives null; exceptions from reading or
     * parsing propagate to the caller.
     */
    public TrackVO trackVOFromFile(File file) throws Exception
    {    	
    	InputStream input;
    	String inputString;
    	
        try
        {
            input = new FileInputStream(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        
        inputString = FileUtil.convertStreamToString(input);
        return new TrackVO(inputString);
    }
    
    public void writeTrackVOToFile(TrackVO trackVO)
    {
        // Writes to the "tracks" folder under the data directory with the name file + ".track",
        // the same place createTrackList reads from, so unlock and download flags survive a
        // restart.
        trackVO.storeToFile( new File (new File(_contentDirectory, "tracks"), trackVO.getFile()+".track"));
    }
    
    public TrackVO getFreeTrack()
    {
    	return _freeTrack; 
    }
    
    public TrackVO getSignUpTrack()
    {
        return _signUpTrack;
    }
    
    /**
     * Built once on first use and cached; id -1, hidden, bundled and not downloaded, and it is the
     * instance unlockAllTracks skips by reference.
     */
    public TrackVO getTutorialTrack()
    {
    	if (_tutorialTrack==null) {
    		_tutorialTrack = new TrackVO();
    		_tutorialTrack.setFile("callout");
    		_tutorialTrack.setTitle("Tutorial");
    		_tutorialTrack.setGrouping("Tutorial");
    		_tutorialTrack.setArtist("Alex Composer");
    		_tutorialTrack.setAlbum("Z+");
    		_tutorialTrack.setVisible(false);
    		_tutorialTrack.setBundled(true);
    		_tutorialTrack.setDownloaded(false);
    		_tutorialTrack.setId(-1);
    	}
    	return _tutorialTrack;
    }
    
    /**
     * Built once on first use and cached with id -2; unlike the tutorial track it is visible,
     * unlocked and marked downloaded, and since it is never put into _trackArrayList the filter
     * getters do not return it.
     */
    public TrackVO getPinkNoiseTrack()
    {
        if (_pinkNoiceTrack==null) {
            _pinkNoiceTrack = new TrackVO();
            _pinkNoiceTrack.setFile("pink");
            _pinkNoiceTrack.setTitle("Pinc Sync LR");
            _pinkNoiceTrack.setGrouping("Test");
            _pinkNoiceTrack.setArtist("Alex Composer");
            _pinkNoiceTrack.setAlbum("Z+");
            _pinkNoiceTrack.setVisible(true);
            _pinkNoiceTrack.setBundled(true);
            _pinkNoiceTrack.setDownloaded(true);
            _pinkNoiceTrack.setUnlocked(true);
            _pinkNoiceTrack.setId(-2);
        }
        return _pinkNoiceTrack;
    }
    
    public void unlockAllTracks()
    {
    	for (TrackVO trackVO : _trackArrayList) { 
    		// Compared by reference, so only the cached tutorial instance is skipped; every other
    		// track is made visible, unlocked and written back to its file.
    		if (trackVO != _tutorialTrack )unlockTrack(trackVO);
    	}
    }
    
    public void downloadAllUnlockedTracks()
    {
    	for (final TrackVO trackVO : _trackArrayList) {
    		// Only tracks that are not bundled, are unlocked and are not downloading, queued or
    		// downloaded qualify; the first one starts a download and the rest are queued behind
    		// it.
    		if (trackVO.getBundled()==false && trackVO.getUnlocked() && trackVO.getDownloadStatus()==DownloadStatus.NOT_DOWNLOADED) {
    			downloadTrack(trackVO,trackVO.getTrackStateListener());
    			// without WLAN downloadTrack only warns: once is enough
    			if (!_hasWLAN) break;
    		}
    	}    		
    }
    
    /**
     * Persists at once, so each unlock rewrites that track's description file.
     */
    public void unlockTrack(TrackVO trackVO)
    {
        trackVO.setVisible(true);
        trackVO.setUnlocked(true);
        writeTrackVOToFile(trackVO);
    }
    
    public TrackVO unlockTrack(String purchaseId)
    {
    	TrackVO trackVO = null;
    	
    	// The first track whose purchase id equals the given one, ignoring case, is unlocked and
    	// returned; with no match the result is null.
    	for (Iterator<TrackVO> iterator = _trackArrayList.iterator(); iterator.hasNext();) {
    		trackVO = iterator.next();
    		if(trackVO.getPurchaseId().equalsIgnoreCase(purchaseId))
    		{
    			unlockTrack(trackVO);
    			return trackVO;
    		}
    	}
    	return null;
    }

    public void showNoWLANAlert()
    {
    	// Casts the context to ZPlusApplication to get the current activity as the dialog's
    	// parent, so the controller must be created with that application object as its context.
    	AlertDialog alertDialog = new AlertDialog.Builder(((ZPlusApplication)_context).getCurrentActivity()).create(); 
        // Setting Dialog Title 
        alertDialog.setTitle(_context.getResources().getString(R.string.wlan_connection_lost_title)); 
        // Setting Dialog Message 
        alertDialog.setMessage(_context.getResources().getString(R.string.wlan_connection_lost_msg)); 
        // Setting alert dialog to cancelable
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        // Setting OK Button 
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, _context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                } 
        }); 
        // Showing Alert Message 
        alertDialog.show();
    }

    public void downloadTrack(final TrackVO trackVO, TrackStateListener trackStateListener)
    {
    	// Without Wi-Fi nothing is queued or started; the caller only gets the alert and the
    	// track's status is left as it was.
    	if(!_hasWLAN) {
    		showNoWLANAlert();
    		return;
    	}
        
        // A null listener keeps whatever listener the track already has.
        if(trackStateListener != null) {
        	trackVO.setTrackStateListener(trackStateListener);
        }
    	    	
    	// Check if we are currently downloading
        if(_downloadingTrack != null)
        {	
        	// Another download is running, so the track waits in the queue, where duplicates are
        	// filtered.
        	addTrackToDownloadQueue(trackVO);
        }
        else {
            // If we are not currently downloading
            _downloadingTrack = trackVO;            
            // Set the download state
            trackVO.setDownloadStatus(DownloadStatus.DOWNLOADING);
            
            // Signal ondownloadStarted
            if(trackVO.getTrackStateListener() != null) {
            	trackVO.getTrackStateListener().onDownlaodStarted(trackVO);
            }
           
            // Runs the transfer on a new thread; _downloadingTrack was set before the thread
            // starts, so further calls queue until its finally block clears the field.
            Runnable downloader = new Runnable() {
                @Override
                public void run() {
                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;
                    URLConnection urlConnection = null;
                        
                    try {
                        // Fetches file + ".zplus" from the base URL in R.string.url_download into
                        // the data directory, overwriting any earlier file of that name.
                        String fileName = trackVO.getFile()+".zplus";
                    	File outputFile = new File(_contentDirectory, fileName); 
                    	URL url = new URL(_context.getResources().getString(R.string.url_download)+fileName);

                    	// open the url connection.
                    	urlConnection = url.openConnection();
                    	// A URL with a scheme other than HTTP or HTTPS lands in the failure path
                    	// through this exception.
                    	if (!(urlConnection instanceof HttpURLConnection)) {
                    		throw new Exception("connection is not a HttpURLConnection");
                    	}

                        connection = (HttpURLConnection)urlConnection;
                        connection.setRequestProperty("User-Agent", SystemUtil.getUserAgent(_context));
                        connection.setInstanceFollowRedirects(true);
                    	connection.connect();

                    	// Check if it is a redirect
                    	// normally, 3xx is redirect
                    	int status = connection.getResponseCode();
                    	boolean redirect = false;
                    	// Automatic redirects are on, but HttpURLConnection does not follow a
                    	// redirect that changes protocol, so a 301, 302, 303 or 307 can still
                    	// arrive; it is followed here by hand, one hop only.
                    	if (status != HttpURLConnection.HTTP_OK) {
                    		if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    				|| status == HttpURLConnection.HTTP_MOVED_PERM
                    				|| status == HttpURLConnection.HTTP_SEE_OTHER
                    				|| status == 307)
                    			redirect = true;
                    	}

                    	System.out.println("Response Code ... " + status);

                    	if (redirect) {

                    		// get redirect url from "location" header field
                    		String newUrl = connection.getHeaderField("Location");
                    		
                    		// open the new connection again
                    		connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    		// This connection is opened by the getContentLength call that follows;
                    		// if it answers with another redirect, that response body is still
                    		// saved as the file.
                    		connection.setRequestProperty("User-Agent", SystemUtil.getUserAgent(_context));
                    		
                    		Log.d("Track Download", "Redirect to URL : " + newUrl);
                    		
                    	}

                    	// this will be useful so that you can show a typical 0-100% progress bar
                    	int fileLength = connection.getContentLength();
                    		
                    	// input stream to read file
                    	input = connection.getInputStream();

                    	// Output stream to write file
                    	output = new FileOutputStream(outputFile);
                    		
                        // Copies in 1 KB chunks, reporting the running byte count against
                        // fileLength, which is -1 when the server sends no length.
                        byte data[] = new byte[1024];
                        int total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // writing data to file
                            output.write(data, 0, count);                               

                            // Give feedback to trackVO about percent downloaded
                            if(trackVO.getTrackStateListener() != null) {
                            trackVO.getTrackStateListener().onDownloading(trackVO, total, fileLength);
                            }

                            // Stop without finishing the track once the WLAN connection is gone
                            if (!_hasWLAN) {
                                // Wi-Fi was lost: the thread leaves through finally, which closes
                                // the streams and clears _downloadingTrack but starts nothing
                                // else; no finished or failed callback fires and the partial file
                                // is not unzipped.
                                return;
                            }
                        }
                                
                        // flushing output
                        output.flush();
                        // closing streams
                        output.close();
                        input.close();
                          
                        if(trackVO.getTrackStateListener() != null) {
                        trackVO.getTrackStateListener().onDownloadFinished(trackVO, outputFile);
                        }
                        // Extraction runs on its own thread, so this thread's finally can start
                        // the next queued download while this archive is still being unpacked.
                        unzipTrack(trackVO, outputFile);
                    }
                  catch (Exception e)
                  {
                	  e.printStackTrace();
                	  // Any failure, such as a network error or a file write error, returns the
                	  // track to NOT_DOWNLOADED so it can be requested again.
                	  trackVO.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                      if(trackVO.getTrackStateListener() != null) {
                    	  trackVO.getTrackStateListener().onDownloadFailed(trackVO, e);
                      }
                  }
                  finally
                  {
                      // On success the streams are already closed; closing here covers the early
                      // return and exception paths.
                      if(input != null) {
                        try
                        {
                        	input.close();
                        }
                        catch (IOException ioe)
                        {
                        	ioe.printStackTrace();
                        }
                      }
                      if(output != null) {
                        try
                        {
                        	output.close();
                        }
                        catch (IOException ioe)
                        {
                        	ioe.printStackTrace();
                        }
                      }
                      _downloadingTrack = null;
                      // The queue advances only while Wi-Fi is up; otherwise onConnectionChanged
                      // has already emptied it.
                      if(_hasWLAN) {
                    	  startNextDownload();
                      }
                  }
                }
            };
            
            new Thread(downloader).start();
        }
    }

    private void addTrackToDownloadQueue(TrackVO trackVO)
    {
    	// Check that the trackVO is not already in the que or currently downloading
        if (!_trackDownloadCueue.contains(trackVO) && _downloadingTrack != trackVO)
        {
            // Add the trackVO reference to the downloadCue
            _trackDownloadCueue.add(trackVO);
            // Set the download state
            trackVO.setDownloadStatus(DownloadStatus.ENCUEUED);
            // Signal that a trackVO is added to download cue
            TrackStateListener listener = trackVO.getTrackStateListener();
            if(listener != null)
            {
                listener.onTrackAddedToDownloadCueue(trackVO);
            }
        }
    }
    
    /**
     * Takes the oldest queued track; _downloadingTrack is null when this runs from the download
     * thread, so downloadTrack starts it at once, unless Wi-Fi was lost in between, in which case
     * the track is removed from the queue and only the alert shows.
     */
    protected void startNextDownload()
    {   
    	// Check if there are elements in the cue
        if(_trackDownloadCueue.size() > 0)
        {
            // Grab the trackVO reference from the cue
            TrackVO trackVO = _trackDownloadCueue.poll();
            // Start the download
            downloadTrack(trackVO, trackVO.getTrackStateListener());
        }
    }
    
    public void unzipTrack(final TrackVO trackVO, final File zipFile)
    {
		// UNZIPPING is set and signalled on the calling thread before the worker starts.
		trackVO.setDownloadStatus(DownloadStatus.UNZIPPING);
		// Signal that the unzipping has started
	    if(trackVO.getTrackStateListener() != null)
	    {
	        trackVO.getTrackStateListener().onUnzipStarted(trackVO);
	    }
	    
	    Runnable unzipper = new Runnable() { 
	    @Override
	        public void run()
	        { 
	        	try  {
	        		int size;
	        		FileInputStream fin =  new FileInputStream(zipFile) ;  
		        	ZipInputStream zin = new ZipInputStream(fin);
		        	byte[] buffer = new byte[200000];
		        		
		        	// For a FileInputStream this is the archive's size on disk, read before any
		        	// entry; progress then reports uncompressed bytes against this compressed
		        	// size.
		        	long total = fin.available();
		        	long bytesUnzipped = 0;

		        	ZipEntry ze = null;  
		        	while ((ze = zin.getNextEntry()) != null) {
		        	    Log.v("Decompress", "Unzipping " + ze.getName());    
		        	    // Resolved and checked before the directory test, so directory entries are
		        	    // confined to the data directory too; an entry outside it aborts the whole
		        	    // extraction.
		        	    File entryFile = resolveEntryFile(ze.getName());
	
		        	    if(ze.isDirectory()) {
		        	    	checkSubDir(ze.getName());
		        		} else {
		        	    	// No parent folders are created here, so a file entry relies on its
		        	    	// folder already existing or having come earlier as a directory entry.
		        	    	FileOutputStream fout = new FileOutputStream(entryFile);

		        	    	long singleBytesUnzipped = 0;
		        	    	while ((size = zin.read(buffer, 0, buffer.length)) > 0) {
		        	        	fout.write(buffer, 0, size);
		        	        	singleBytesUnzipped += size;
		        	        	// Give feedback to trackVO about percent unzipped
		        	        	if(trackVO.getTrackStateListener() != null) {
		        	        		// Progress is the sizes of the finished entries plus the bytes
		        	        		// written so far for the current one.
		        	        		trackVO.getTrackStateListener().onUnzipping(trackVO, bytesUnzipped + singleBytesUnzipped, total);
		        	        	}
		        	         }
		        	    	 zin.closeEntry();
		        	    	 fout.close(); 
		        		}
		        	 
		        		// Read after closeEntry, when the entry's size is known; directory entries
		        		// usually add 0.
		        		bytesUnzipped  += ze.getSize();
		        	}
		        	 
		        	 zin.close();
		        	 
		        	 // An archive with no entries, or only empty ones, totals 0 and is treated as
		        	 // a failure, so the track is not marked downloaded.
		        	 if(bytesUnzipped==0)
		        	 {
		        		 throw new Exception("Zip invalid or empty!");
		        	 }
		        	 // Signal that the track is successfully downloaded
		        	 trackVO.setDownloaded(true);
		        	 // The downloaded flag is persisted before the status becomes DOWNLOADED and
		        	 // the listener is given the data directory.
		        	 writeTrackVOToFile(trackVO);
		        	 trackVO.setDownloadStatus(DownloadStatus.DOWNLOADED);
		        	 if(trackVO.getTrackStateListener() != null)
		        	 {
		        		 trackVO.getTrackStateListener().onUnzipFinished(trackVO,_contentDirectory);
		        	 }
		        	 
	             
	        	 } 
	        	catch(Exception e)  
	        	{ 
	        	 Log.e("Decompress", "unzip", e); 
	        	 // Status goes back to NOT_DOWNLOADED; the archive is still removed in finally, so
	        	 // a retry downloads it again.
	        	 trackVO.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
	        	 if(trackVO.getTrackStateListener() != null)
	        	 {
	        		 trackVO.getTrackStateListener().onUnzipFailed(trackVO,e); 
	        	 }    	                    
	        	} 
	        	finally 
	        	{ 
	        		// Runs after success and failure alike.
	        		zipFile.delete();
	        	} 
	        }
	      }; 
		new Thread(unzipper).start();
    }

    /**
     * Returns the entry's file under _contentDirectory only when its canonical path is the
     * directory itself or lies inside it. Example: with base /base, entry "../x" resolves to /x,
     * which fails both tests and throws; the separator added to the prefix keeps a sibling such as
     * /base2/x from matching.
     */
    private File resolveEntryFile(String name) throws IOException
    {
    	File entryFile = new File(_contentDirectory, name);
    	String basePath = new File(_contentDirectory).getCanonicalPath();
    	String entryPath = entryFile.getCanonicalPath();
    	String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
    		throw new IOException("Zip entry outside content directory: " + name);
    	}
    	return entryFile;
    }

    private void checkSubDir(String name)
    {
    	// mkdirs also creates missing parents; its result is not checked, so a failure shows up
    	// later when a file inside is opened.
    	File f = new File(_contentDirectory, name); 
       	if (!f.isDirectory()) {
       		f.mkdirs();
       	}
    }

	public boolean isDownloading()
    {
	    if (_downloadingTrack!=null) return true;
	    else return false;
    }
	
    public TrackVO getDownloadingTrack()
    {
        return _downloadingTrack;
    }

    /**
     * Wi-Fi means connected with type TYPE_WIFI; any other type counts as no Wi-Fi. Nothing
     * happens unless that state flips, and regaining Wi-Fi does not restart dropped downloads.
     */
    public void onConnectionChanged(Boolean connected, int connectionType)
    {
    	boolean hasWLAN = connected && connectionType == ConnectivityManager.TYPE_WIFI;
    	if (hasWLAN!=_hasWLAN) {
    		// Copied before the flag changes, because the download thread may clear
    		// _downloadingTrack at the same time.
    		TrackVO downloadingTrack = _downloadingTrack;
    		// Clearing the flag also makes the running transfer return after its next chunk.
    		_hasWLAN = hasWLAN;
    		if (!_hasWLAN) {    			
    			// If there is currently a download or if there are files in the download cue
    			if(downloadingTrack != null || _trackDownloadCueue.size() > 0)
    			{
    				showNoWLANAlert();
    			}
   				// If there currently is a downloading we want to color the item in the view red and set download status to not downloaded
    			if(downloadingTrack != null && downloadingTrack.getTrackStateListener() != null) { 
    					// The running track's status is reset only when it has a listener.
    					downloadingTrack.getTrackStateListener().onWLANConnectionLost(_downloadingTrack);
    					downloadingTrack.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
    			}
    			// We iterate throw the download cue and set all elements to not downloaded and empty the cue
    			while (_trackDownloadCueue.size() > 0) {
    				// Each queued track is removed, reset to NOT_DOWNLOADED and told of the loss,
    				// leaving the queue empty.
    				TrackVO track = _trackDownloadCueue.poll();
    				track.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
    				if(track.getTrackStateListener() != null) {
    					track.getTrackStateListener().onWLANConnectionLost(track);
    				}
    			}
    		}
    	} 
    }
}
