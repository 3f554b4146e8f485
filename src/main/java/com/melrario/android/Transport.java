package com.melrario.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Transport {
	
   MainActivity mainActivity;
   AppG appG;

	private static final String TAG = "Transport";
	private Utils _utils;

	public static final int SEND_TYPE_NO_LONG_PRESS = 0;
	public static final int SEND_TYPE_LONG_GALLERY = 1;
	public static final int SEND_TYPE_LONG_ZOOM = 2;

	public static final String PARSE_TABLE_MESSAGES = "Messages";
	
	private static final String AMZN_BUCKET_NAME_VIDEOS = "melrario-videos-standard";
	private static final String AMZN_BUCKET_NAME_PHOTOS 	= "melrario-images";	
	public static final String AMZN_BUCKET_NAME_MESSAGING = "melrario-messages";

	public static final long AUTO_REMOVE_CANCEL_DELAY_MILLIS = 1000L;
	public static final long AUTO_REMOVE_STATUS_DELAY_MILLIS = 2000L;

	private static final long MILLIS_TO_WAIT_FOR_SOCKET_BEFORE_STARTING_AWS = 5000; // number of milliseconds to wait for a socket to get created

	Activity myActivity;
	boolean bDownloadRight;
	Context mContext;
	CellWifiLocation myLoc;
	ParseObject recvFoto, sendFoto;
	String sMatchID, sMatchObjectID, sRecvObjectID, sSendObjectID, sBucket;
	String []sPath;
	Date dRecvCreatedDate;
	int iAttempts;
	private ParseQuery<ParseObject> query;
	private long timeRecvFotoRecordUploadedMillis;
	private long timeStartParseSendFotoRecordCreate;
	private Timer timerForUploadToParseCheck;
	private boolean objectMatchCanceled = false;
	
	public boolean cancelAWSUploadFlag = false;
	public boolean cancelAWSDownloadFlag = false;

	boolean s3UploadsAllStarted = false;
	boolean s3DownloadsAllStarted = false;
	
	private long recvFotoLatencyMillis = 0;
	private long timeStartLookForDownloadObjectMatch = 0;
	private boolean creatingParseSendFotoRecord = false; // true when in the process of the creation
	private boolean creatingParseRecvFotoRecord = false; // true when in the process of the creation 
	private int numTimesCheckedForDownloadObjectMatch = 0;
	private int numReceiveFails = 0;

	private String downloadObjIDStr = "";
	
	//AWS Resources
	Upload upload []; // upload tasks
	boolean uploadTaskCreated []; // true while the background task is still creating the Upload object
	boolean uploadReserved []; 
	private static final int NUM_UPLOAD_THREADS = 1;
	Download download [];	
	boolean downloadTaskCreated []; // true while the background task is still creating the Download object
	boolean downloadReserved []; // true if a download slot is reserved
	private static final int NUM_DOWNLOAD_THREADS = 1;
	private static final int CHUNK_SIZE = 1000000;
	Timer uploadTimer = null; // null if no upload pending
	private boolean isForMessages = false;
	private ArrayList<MsgSendTracker> messageRowObjectIDsForAMessageSend = null;

	String uniqueIDs []; // for receiving, we need to keep track of the multifile Unique IDs. 
	
   public Transport(MainActivity mainActivity_, AppG anAppG, boolean isForMessages_)
   {
	   appG = anAppG;
	   mainActivity = mainActivity_;
	   isForMessages = isForMessages_;
	   messageRowObjectIDsForAMessageSend = null;
		
		// init the download stuff
		download = new Download[NUM_DOWNLOAD_THREADS];
		downloadReserved = new boolean[download.length];
		downloadTaskCreated = new boolean[download.length]; 
		for (int i=0; i < download.length; i++)
		{
			download[i] = null;
			downloadReserved[i] = false;
		}
	   
		// init the upload stuff
		upload = new Upload[NUM_UPLOAD_THREADS];
		uploadReserved = new boolean[upload.length];
		uploadTaskCreated = new boolean[upload.length];
		for (int i=0; i < upload.length; i++)
		{
			upload[i] = null;
			uploadReserved[i] = false;
			uploadTaskCreated[i] = false;
		}	   
	
		uniqueIDs = new String[1];
	
		_utils = new Utils(mainActivity);
		
   }

	public void startParse(Activity anActivity) {

		myActivity = anActivity;
		Parse.initialize(anActivity, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

	}

	public void Initialize(Activity anActivity) {

		mContext = anActivity;
		sSendObjectID = "";
		sRecvObjectID = "";
	}

	public void checkParameters() 
	{		
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Parameters");

			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> resultList, ParseException e) {
					try {
						for (ParseObject foto : resultList) {

							String os = foto.getString("os");

							if( os.compareTo("Android") == 0 )
							{
								// got the parameters
								mainActivity.myLoc.PARAMETER_PROTOCOL 		= foto.getInt("protocol");
								mainActivity.myLoc.PARAMETER_EDGE 			= foto.getInt("edge");
								mainActivity.myLoc.PARAMETER_PITCH 			= foto.getInt("pitch");
								mainActivity.myLoc.PARAMETER_LOCATION_METERS= foto.getInt("location");
								mainActivity.myLoc.PARAMETER_HEADING	 	= foto.getInt("heading");
								mainActivity.myLoc.PARAMETER_ELLAPSED 		= foto.getInt("ellapsed");
								mainActivity.myLoc.PARAMETER_MIN_VERSION 	= foto.getString("minversion");
								mainActivity.myLoc.PARAMETER_LOW_QUALITY 	= foto.getInt("lowquality");
								mainActivity.myLoc.PARAMETER_MID_QUALITY 	= foto.getInt("midquality");
								mainActivity.myLoc.PARAMETER_LOW_COMPRESSION= foto.getInt("lowcompression");
								mainActivity.myLoc.PARAMETER_MID_COMPRESSION= foto.getInt("midcompression");
								mainActivity.myLoc.PARAMETER_USE_THUMBNAIL 	= 	foto.getBoolean("thumbnail");
								mainActivity.myLoc.PARAMETER_QUERY_WAIT 	= 			foto.getInt("querywait");
								mainActivity.myLoc.PARAMETER_TIMEOUT_CREATE_SENDFOTO 	= 	foto.getInt("createsendfototimeout");
								mainActivity.myLoc.PARAMETER_TIMEOUT_AMAZON_UPLOAD_FOTO 	= 	foto.getInt("amazonuploadfototimeout");
								mainActivity.myLoc.PARAMETER_TIMEOUT_CREATE_RECEIVE_FOTO 	= 	foto.getInt("createrecvfototimeout");
								mainActivity.myLoc.PARAMETER_TIMEOUT_QUERY_SENDFOTO = 			foto.getInt("querysendfototimeout");
								mainActivity.myLoc.PARAMETER_TIMEOUT_AMAZON_FILE_EXISTS = 		foto.getInt("amazonfileexiststimeout");
								mainActivity.myLoc.PARAMETER_TIMEOUT_DOWNLOAD_FOTO = 			foto.getInt("amazondownloadfototimeout");
								mainActivity.myLoc.PARAMETER_SESSIONS_TO_SHARE_AFTER_1 = 		foto.getInt("sessionstoshareafter1");
								mainActivity.myLoc.PARAMETER_SESSIONS_TO_SHARE_AFTER_2 = 		foto.getInt("sessionstoshareafter2");
								mainActivity.myLoc.PARAMETER_RECEIVE_FAILS_TO_HELP_AFTER = 		foto.getInt("recvfailstohelpafter");
								mainActivity.myLoc.PARAMETER_A1 	= foto.getString("a1");
								mainActivity.myLoc.PARAMETER_A2 	= foto.getString("a2");
								mainActivity.myLoc.PARAMETER_A3 	= foto.getString("a3");
								mainActivity.myLoc.PARAMETER_A4 	= foto.getString("a4");
								mainActivity.myLoc.PARAMETER_A5 	= foto.getString("a5");
								mainActivity.myLoc.PARAMETER_A6 	= foto.getString("a6");
								mainActivity.myLoc.PARAMETER_A7 	= foto.getString("a7");
								mainActivity.myLoc.PARAMETER_A8 	= foto.getString("a8");
								mainActivity.myLoc.PARAMETER_SOCKET_PORT = 			foto.getInt("preferredserverp2pport");
								mainActivity.myLoc.PARAMETER_CLIENT_CONNECT_TO_SERVER_TIMEOUT = foto.getInt("clientconnecttoservertimeout");	
								mainActivity.myLoc.PARAMETER_CLIENT_NO_RESPONSE_TIMEOUT = 		foto.getInt("clientnoresponsetimeout");	
								mainActivity.myLoc.PARAMETER_SERVER_RECEIVE_CLIENT_CONNECTION_TIMEOUT = foto.getInt("serverreceiveclientconnectiontimeout");	
								mainActivity.myLoc.PARAMETER_SERVER_NO_CLIENT_REQUEST_TIMEOUT = foto.getInt("servernoclientrequesttimeout");										
								mainActivity.myLoc.PARAMETER_A9 	= foto.getString("a9");
								mainActivity.myLoc.PARAMETER_A10 	= foto.getString("a10");
								mainActivity.gotParameters();
							}

						}
					} catch (Exception ee) {
						Log.d("Transport", "checkParameters::done: Exception " + ee);
						
						// something went wrong that we can't handle
		            	Toast.makeText(mainActivity.getBaseContext(), "Please check your data connection...", Toast.LENGTH_LONG).show();  					
												
					}

				}

			});

		} catch (Exception e1) {
		}

	}

	
	private String createVideoDurationsString(String []paths_, int multifiles_)
	{
		String retVal = "";
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
		
		for (int fileIdx = 0; fileIdx < multifiles_; fileIdx++)
		{
			if( fileIdx > 0 )
			{
				retVal += " ";
			}
			retriever.setDataSource(paths_[fileIdx]);
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if( null == time )
			{
				time = "0";
			}
			long timeInmillisec = Long.parseLong( time );
			retVal += "" + (timeInmillisec / 1000);
		}
		retriever.release();
		
		}
		catch (Exception e)
		{
			try { retriever.release(); } catch (Exception re) { }
			// on failure, report a zero duration for every file
			retVal = "";
			for (int fileIdx = 0; fileIdx < multifiles_; fileIdx++)
			{
				retVal += "0 ";
			}			
		}
		
		return retVal;
		
	}
	
	// start the send
	public void createSendFotoRecord(CellWifiLocation aLoc, PhotoView uploadPhoto_, final int mediaType_, final int sendType_)
	{
		boolean RightDirection = uploadPhoto_.right;
		String []apath = uploadPhoto_.fullPath;
		final int multifiles = uploadPhoto_.multifiles;
		final String []uid = uploadPhoto_.uid;
		
		sPath = apath;
		myLoc = aLoc;

		sendFoto = new ParseObject("SendFoto");
		ParseGeoPoint point = new ParseGeoPoint(myLoc.lat, myLoc.lon);
		sendFoto.put("location", point);
		sendFoto.put("edge", 		aLoc.edge);
		sendFoto.put("pitch", 		aLoc.pitch);
		sendFoto.put("heading", 	aLoc.heading);
		sendFoto.put("screeninches", aLoc.dScreenInches);
		sendFoto.put("right", RightDirection);
		sendFoto.put("accuracy", aLoc.accuracy);
		sendFoto.put("deviceid", _utils.getMacAddr());
		sendFoto.put("refid", _utils.getLast4CharsFromMacAddr());		
		sendFoto.put("isOnDateView", 0);
		
		String bucketName = "";
		if( 0 == mediaType_ )
		{
			sendFoto.put("mediatype", "photo");
			bucketName = AMZN_BUCKET_NAME_PHOTOS;				
		}
		else
		{
			sendFoto.put("mediatype", "video");		
			bucketName = AMZN_BUCKET_NAME_VIDEOS;				

			String durationsStr = createVideoDurationsString(apath, multifiles);
			sendFoto.put("videodurations", durationsStr);		
		}
				
		sendFoto.put("country", _utils.getCountryCode());
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);	    
	    boolean quality = SP.getBoolean("quality", false);    
	    boolean protect = SP.getBoolean("protect", false);
	    String password = "NA";
	    if( protect )
	    {
	    	
	    	password = SP.getString("password", "NA");
	    	if( password.length() < 4 )
	    	{
	    		password = "NA";
	    	}
	    }
	    
		if( !quality && 1 != mediaType_ )
		{
			sendFoto.put("quality", "low");
		}	
		else
		{
			sendFoto.put("quality", "full");	
			String chunkString = getChunkString(sPath, multifiles);		
			sendFoto.put("chunks", chunkString);
		}		
		
	    sendFoto.put("password", password );	    
	    sendFoto.put("matchid", "NA");
	    
		sendFoto.put("osversion", Build.VERSION.RELEASE);
		sendFoto.put("manufact", aLoc.manufacturer);
		sendFoto.put("model", aLoc.model);
		
		sendFoto.put("mobile", aLoc.connectedMobile);
		sendFoto.put("locgps", aLoc.gpslocenabled);
		sendFoto.put("locwifi", aLoc.wifilocenabled);
		sendFoto.put("foldercount", aLoc.foldercount);
		sendFoto.put("photocount", aLoc.photocount);
		
		sendFoto.put("bucket", bucketName );				
		
	    sendFoto.put("multifiles", multifiles );	    			
	    sendFoto.put("filename", extractFileName(sPath, multifiles));	         

	    sendFoto.put("os", "Android");

	    sendFoto.put("appversion", aLoc.appVersion);
	    
	    sendFoto.put("wifi", aLoc.connectedWifi);
	    sendFoto.put("ssid", aLoc.SSID);
	    
	    if( mainActivity.myLoc.connectedWifi )
	    {
	    	// add the server socket IP and Port info
	    	int serverSocketPortNumber = mainActivity.myLoc.PARAMETER_SOCKET_PORT;
	    	String ipport = getIpAddress2() + ":" + serverSocketPortNumber;
	    	sendFoto.put("ipport", ipport);								    	
	    }		    
	    
	    sendFoto.put("sendType", sendType_);		
	    
 	   mainActivity.sendFotoCreated = false;
	   creatingParseSendFotoRecord = true;
	    final String bucketNameFinal = bucketName;
	    
	   // this sends the photo record up to Parse
	   sendFoto.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {	
				try
				{
					creatingParseSendFotoRecord = false;
					if( e == null )
					{
						sSendObjectID = sendFoto.getObjectId();			
		            	mainActivity.sendFotoCreated = true;
						mainActivity.sSendObjectID = sSendObjectID;
						if(mainActivity.thumbnailUploaded )
						{
							mainActivity.linkParseThumbnailToRecord(sSendObjectID ,  mainActivity.photoFile, false);
						}
						
						mainActivity.cancelServer = false;
						cancelAWSUploadFlag = false;
						
					    	int progressBarMediaType = 0;
					    	if( 1 == mediaType_)
					    	{
					    		progressBarMediaType = 1;
					    	}
					    	addTransferStatusView(multifiles, 0, sSendObjectID, progressBarMediaType, null, null, null);
					    	
							if( mainActivity.myLoc.connectedWifi )
							{			    	
								
								// start the server. This will take a while...
								startupWifiServer(sPath, multifiles, sSendObjectID, uid, uploadPhoto_.thumbnailForUpload);
								
								// and THEN, do the AWS Upload to Amazon. Do this asynchronously after 
								// the server has had time to wind up.
								uploadTimer = new Timer();
								uploadTimer.schedule(new java.util.TimerTask() {
							        	public void run() {
							        		
						        			uploadPhotoS3Smart(	sPath,
																multifiles,
																sSendObjectID, 
																uid, 
																bucketNameFinal,
																null);

										}
	
								}, MILLIS_TO_WAIT_FOR_SOCKET_BEFORE_STARTING_AWS);						
								
							}
							else
							{						
								uploadPhotoS3Smart(	sPath,
													multifiles,
													sSendObjectID, 
													uid,
													bucketNameFinal,
													null);
									
							}
							
					}
					else
					{
						sSendObjectID = "";
					
						for (int i=0; i < multifiles; i++)
					    {			    	
					    	mainActivity.uploadComplete(uid[i], false);	
					    	
					    }	

						
					}
				} catch (Exception ee) {			
				}

			}
					
		});
	   
	   
	    timeStartParseSendFotoRecordCreate = System.currentTimeMillis();
	   timerForUploadToParseCheck = new Timer();
	   
	   timerForUploadToParseCheck.scheduleAtFixedRate(new TimerTask() 
	   {
		        @Override
			    public void run() {

		        	long timeAllowed = (mainActivity.myLoc.PARAMETER_TIMEOUT_CREATE_SENDFOTO - 1)*1000;

		        	if( !creatingParseSendFotoRecord )
		        	{
		        		// we are done. No problem
		                timerForUploadToParseCheck.cancel();
		        	}
		        	else if (timeStartParseSendFotoRecordCreate + timeAllowed < System.currentTimeMillis())
		        	{
		        		// too long. Give up on this upload
		                timerForUploadToParseCheck.cancel();
		                
		                ((Activity) mainActivity).runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
		                	
				            	Toast.makeText(mainActivity.getBaseContext(), mainActivity.getString(R.string.UNABLE_TO_UPLOAD), Toast.LENGTH_LONG).show();  					
										
								for (int i=0; i < multifiles; i++)
								{			    	
									mainActivity.uploadComplete(uid[i], false);				    	
								}		
			                }
		                });
						
		        	}
		            
		        }
		    }, 
		    1000, /* after 1 second, start checking */
		    1000 /* keep on checking every second */
		   );		   
	   
	    
	}
	
	// start the send for messages
	public void createSendFotoForMsgs(CellWifiLocation aLoc, PhotoView uploadPhoto_, final int mediaType_, final int sendType_, 
			String toUserObjectID_, 
			String fromUserObjectID_, 
			String otherUsersObjectIDs_,
			String otherUsersPhones_,				
			int numOtherUsers_,
			int msgSendType_,
			String msgSenderNumber_,
			ArrayList<MsgUser> allRecipients_,
			String textUserAfterUpload_,
			String textWithPhoto_)
	{
		String []apath = uploadPhoto_.fullPath;
		final int multifiles = uploadPhoto_.multifiles;
		final String []uid = uploadPhoto_.uid;
		
		sPath = apath;
		myLoc = aLoc;

		if (fromUserObjectID_ == null || fromUserObjectID_.length() == 0 || fromUserObjectID_.equals("unknown"))
		{
			System.out.println("createSendFotoRecord: my object id is UNKNOWN!!!!!!");
			return;
		}
		
		final ParseObject sendFoto = new ParseObject(PARSE_TABLE_MESSAGES);

		ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(false);
		acl.setPublicWriteAccess(false);
		acl.setReadAccess(toUserObjectID_, true);
		acl.setWriteAccess(toUserObjectID_, true);
		acl.setWriteAccess(fromUserObjectID_, true);
		acl.setReadAccess(fromUserObjectID_, true);
		sendFoto.setACL(acl);

		sendFoto.put("fromUser", fromUserObjectID_ );
		if( numOtherUsers_ > 0)
		{
			if( null != otherUsersObjectIDs_ && otherUsersObjectIDs_.trim().length() != 0 )
			{
				sendFoto.put("otherUsers", otherUsersObjectIDs_);
			}
			
			if( null != otherUsersPhones_ && otherUsersPhones_.trim().length() != 0 )
			{
				sendFoto.put("otherPhoneNumbers", otherUsersPhones_);
			}
			
			sendFoto.put("numOtherUsers", numOtherUsers_);		
		}
		
		if( null != textWithPhoto_ && textWithPhoto_.trim().length() > 0 )
		{
			sendFoto.put("text", textWithPhoto_ );
		}

		
		sendFoto.put("isOpened", 0);
		sendFoto.put("sendType", msgSendType_);
		sendFoto.put("senderPhone", msgSenderNumber_ );

		sendFoto.put("deviceid", mainActivity.utils.getMacAddr());
		
		String bucketName = "";
		// messages is always photos
		sendFoto.put("mediatype", "photo");
		bucketName = AMZN_BUCKET_NAME_MESSAGING;				
				
		sendFoto.put("country", _utils.getCountryCode());
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);	    
	    boolean quality = SP.getBoolean("quality", false);    
	  
		if( !quality && 1 != mediaType_ )
		{
			sendFoto.put("quality", "low");
		}	
		else
		{
			sendFoto.put("quality", "full");	
			String chunkString = getChunkString(sPath, multifiles);		
			sendFoto.put("chunks", chunkString);
		}		
		
		sendFoto.put("bucket", bucketName );				
		
	    sendFoto.put("multifiles", multifiles );	    			
	    sendFoto.put("filename", extractFileName(sPath, multifiles));	         

	    sendFoto.put("os", "Android");

	    sendFoto.put("appversion", aLoc.appVersion);
	    
	    sendFoto.put("wifi", aLoc.connectedWifi);
	    sendFoto.put("ssid", aLoc.SSID);
	    
	    sendFoto.put("sendType", msgSendType_);		

 	   mainActivity.sendFotoCreated = false;
	   creatingParseSendFotoRecord = true;
	    final String bucketNameFinal = bucketName;
	    
	   // this sends the photo record up to Parse
	   sendFoto.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {	
				try
				{
					creatingParseSendFotoRecord = false;
					if( e == null )
					{
						cancelAWSUploadFlag = false;
						
						if( mainActivity.msgParseTableNumUncompleted > 0 )
						{
							mainActivity.msgParseTableNumUncompleted--;
						}
						
						if( null == messageRowObjectIDsForAMessageSend )
						{
							messageRowObjectIDsForAMessageSend = new ArrayList<MsgSendTracker>();
						}
						
						String tmpObjectID = sendFoto.getObjectId();
						MsgSendTracker tracker = new MsgSendTracker();
						tracker.msgRowObjectID = tmpObjectID;
						tracker.toUserObjectID = toUserObjectID_;
						messageRowObjectIDsForAMessageSend.add( tracker );
										
						if( 0 == mainActivity.msgParseTableNumUncompleted)
						{
							// this was the last row we had to create, start the upload
							sSendObjectID = sendFoto.getObjectId();
			            	mainActivity.sendFotoCreated = true;
							mainActivity.sSendObjectID = sSendObjectID;
							if(mainActivity.thumbnailUploaded )
							{
								mainActivity.linkParseThumbnailToRecord(sSendObjectID ,  mainActivity.photoFile, true);
							}
							
							mainActivity.cancelServer = false;
							cancelAWSUploadFlag = false;
							
							// as far as the progress bar, just use the id of the last one added to the table. (This won't be saved
							// anywhere, so precision isn't critical)
						    	int progressBarMediaType = 0;
						    	if( 1 == mediaType_)
						    	{
						    		progressBarMediaType = 1;
						    	}
						    	addTransferStatusView(	multifiles, 
						    							0, 
						    							sSendObjectID, 
						    							progressBarMediaType, 
						    							allRecipients_,
						    							textUserAfterUpload_,
						    							messageRowObjectIDsForAMessageSend);
						    	
																					
								if( numOtherUsers_ > 0 )
								{	
									// for multiple msgs to 1 photo, the amazon object has the sending user's object ID in the name rather than the parse object id,
									// as there is a 1:many relationship between MSG rows in parse and the AWS photo stored on Amazon.
									uploadPhotoS3Smart(	sPath,
														multifiles,
														sSendObjectID, 
														uid, 
														bucketNameFinal,
														fromUserObjectID_);
								}
								else
								{
									// for single msgs, the amazon object has the msg rowid, like with the standard send
									uploadPhotoS3Smart(	sPath,
														multifiles,
														sSendObjectID, 
														uid, 
														bucketNameFinal,
														null);
								}
							
						}											
						
					}
					else
					{
						sSendObjectID = "";
					
						for (int i=0; i < multifiles; i++)
					    {			    	
					    	mainActivity.uploadComplete(uid[i], false);	
					    	
					    }	

						
					}
				} catch (Exception ee) {			
				}

			}
					
		});		    
	}
	
	
	// create the record in Parse that indicates a new Receive exercise is beginning
    public void startDownload(CellWifiLocation aLoc, boolean directionRight, String[] uID)
    {
    	myLoc = aLoc;
		bDownloadRight = directionRight;
		uniqueIDs = uID;
		
		recvFoto = new ParseObject("RecvFoto");
		recvFoto.put("deviceid", 	_utils.getMacAddr());
		recvFoto.put("refid", 	_utils.getLast4CharsFromMacAddr());		
		recvFoto.put("right", 		directionRight);
		ParseGeoPoint point = new ParseGeoPoint(aLoc.lat,aLoc.lon);
		recvFoto.put("location", 	point);
		recvFoto.put("edge", 		aLoc.edge);
		recvFoto.put("pitch", 		aLoc.pitch);
		recvFoto.put("heading", 	aLoc.heading);
		recvFoto.put("screeninches", aLoc.dScreenInches);
		recvFoto.put("accuracy", 	aLoc.accuracy);
		recvFoto.put("os", 			"Android");
		recvFoto.put("osversion", 	Build.VERSION.RELEASE);
		recvFoto.put("manufact", 	aLoc.manufacturer);
		recvFoto.put("model", 		aLoc.model);
		recvFoto.put("appversion", 	aLoc.appVersion);
				
		recvFoto.put("wifi", 		aLoc.connectedWifi);
		recvFoto.put("mobile", 		aLoc.connectedMobile);
		recvFoto.put("locgps", 		aLoc.gpslocenabled);
		recvFoto.put("locwifi", 	aLoc.wifilocenabled);
		recvFoto.put("foldercount", aLoc.foldercount);
		recvFoto.put("photocount", aLoc.photocount);
		recvFoto.put("ssid", aLoc.SSID);
		recvFoto.put("country", _utils.getCountryCode());
		if( aLoc.swipeStyle != 4 )
		{
			recvFoto.put("receiveType", aLoc.swipeStyle);
		}
		
		timeRecvFotoRecordUploadedMillis = System.currentTimeMillis();
		creatingParseRecvFotoRecord = true;
	    
	    // save up to Parse
		recvFoto.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {	
				creatingParseRecvFotoRecord = false;
				if( e == null )
				{
					// the latency is approximately half the record upload time
					recvFotoLatencyMillis = (System.currentTimeMillis() - timeRecvFotoRecordUploadedMillis)/2;
					
					// get the new object id of us (the receiver)
					sRecvObjectID 	= recvFoto.getObjectId();
					
					// also, get the creation date
					// this will be the cutoff for finding the SendFoto, so there's this assumption the time diff between here
					// and the SendFoto is negligible
					dRecvCreatedDate = recvFoto.getCreatedAt();
					
					iAttempts = 0;								    	
				    
				    new Timer().schedule(new java.util.TimerTask() {
				        	public void run() {
				        		timeStartLookForDownloadObjectMatch = System.currentTimeMillis();
				        		numTimesCheckedForDownloadObjectMatch = 0;
								objectMatchCanceled = false;
				        		getDownloadObjectMatch();

							}

				    }, (myLoc.PARAMETER_QUERY_WAIT*1000));				   					
				    
				}
				else
				{
					sRecvObjectID = "";
				}

			}
					
		});
		
		timerForUploadToParseCheck = new Timer();
		timerForUploadToParseCheck.scheduleAtFixedRate(new TimerTask() 
		   {
			        @Override
				    public void run() {
			        	
			        	long timeAllowed = (mainActivity.myLoc.PARAMETER_TIMEOUT_CREATE_RECEIVE_FOTO - 1)*1000;

			        	if( !creatingParseRecvFotoRecord )
			        	{
			                timerForUploadToParseCheck.cancel();
			        	}
			        	else if (timeRecvFotoRecordUploadedMillis + timeAllowed < System.currentTimeMillis())
			        	{
			                timerForUploadToParseCheck.cancel();
			                
			                ((Activity) mainActivity).runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				                		
				                	// trying the current one got us nowhere
				                	mainActivity.removefromGallery(uniqueIDs[0]);
									
				                	// update the gallery at least that one last file has been removed
									mainActivity.refreshThumbnails();
				                	
					            	Toast.makeText(mainActivity.getBaseContext(), mainActivity.getString(R.string.RECV_TIMEOUT), Toast.LENGTH_LONG).show();  
									
				                }
			                });
			            					
			        	}
			            
			        }
			    }, 
			    1000, /* after 1 second, start checking */
			    1000 /* keep on checking every second */
			   );			
		
    
    }

	public boolean resultsFromSameDevice( List<ParseObject> resultList )
	{
		String deviceid = "";
		for (ParseObject foto : resultList)
		{
			String nextid = foto.getString("deviceid");
			if( deviceid.length() == 0 )
			{
				deviceid = nextid;
			}
			else
			{
				if( deviceid.compareTo(nextid) != 0 )
				{
					return false;
				}
			}

		}		
		
		return true;
	}

    private void askBeforeDownloading(
			final ParseObject foto,
			final String ObjID,
			final String deviceIDOfSendingDevice,
			final String osTypeOfSendingDevice,
			final String ObjName,
			final int multifiles,
			final boolean downloadingForConversation_
			)
    {

    	// is this a video or photo?
    	String mediaTypeStr = foto.getString("mediatype");
    	boolean quality = false;
    	if( foto.getString("quality").equals("full"))
    	{
    		quality = true;
    	}
    
    	String msg = "";
    	if( !mainActivity.isConnectedWifi() && mediaTypeStr.equals("video") )
    	{
    		msg = mainActivity.getString(R.string.NO_WIFI_RECEIVE_VIDEO_MSG);
    	}
    	else if ( !mainActivity.isConnectedWifi() && quality )
    	{
    		msg = mainActivity.getString(R.string.NO_WIFI_RECEIVE_FULL_MSG);
    	}
    	else
    	{
    		// let's just go with this one!
        	downloadStuff(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, downloadingForConversation_ );
    		
    		// now, we're done!
    		return;
    	}

    	AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

    	alert.setCancelable(false);    	
    	alert.setTitle(mainActivity.getString(R.string.NO_WIFI_TITLE));
    	alert.setMessage(msg );

    	alert.setPositiveButton(mainActivity.getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			downloadStuff(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, downloadingForConversation_ );
    		}
    	});

    	alert.setNegativeButton(mainActivity.getString(R.string.STOP), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {

				mainActivity.viewReceiveArea.setState(0);
				mainActivity.setState(0);
				mainActivity.viewTopBanner.setTransferState(0);

    		}
    	});

    	alert.show();    	    
    	
    	
    }
    	
	public void downloadStuff(
			final ParseObject foto,
			final String ObjID,
			final String deviceIDOfSendingDevice,
			final String osTypeOfSendingDevice,
			final String filenames_,
			final int multifiles,
			final boolean downloadingForConversation_
			)
	{
		
		try
		{
		    // let's get it!			    	
			String mediaTypeStr = foto.getString("mediatype");
			
			int progressBarMediaType = 0;
			if( mediaTypeStr.equals("video"))
			{
				progressBarMediaType = 1;
			}
			
			addTransferStatusView(multifiles, 1, ObjID, progressBarMediaType, null, null, null);
			
			mainActivity.viewReceiveArea.setState(0);
	    	
	    	// depending on photo or video, we should switch the tab to "photo" or "video" for convenience...
	    	// as long as we're not downloading for a conversation
	    	if( mediaTypeStr.equals("photo"))
	    	{
	    		if( downloadingForConversation_ )
			    {
	    			mainActivity.setMediaType(0);
			    }
	    		else
	    		{
	    			mainActivity.viewMenuTabs.tapTab(0, true);
	    		}
            	mainActivity.goIntoFolder(mainActivity.adapter._thumbnails.getFolderIndex("MelraRio"), true);
		    	mainActivity.adapter.insertDownloadPhoto( mainActivity.incomingUID );
	    	}
	    	else if ( mediaTypeStr.equals("video"))
	    	{
	    		if( downloadingForConversation_ )
		    	{
	    			mainActivity.setMediaType(1);
		    	}
	    		else
	    		{
	    			mainActivity.viewMenuTabs.tapTab(1, true);
	    		}
            	mainActivity.goIntoFolder(mainActivity.adapter._thumbnails.getFolderIndex("MelraRio"), true);
		    	mainActivity.adapter.insertDownloadPhoto( mainActivity.incomingUID );
	    	}
    		

	    	if( downloadingForConversation_ )
		    {
		    	mainActivity.removeGenericFrame();
		    }
	    	else
	    	{
	    		mainActivity.animateGenericFrameToNewPhoto();
	    	}
			
			String quality = foto.getString("quality");
			
			int[] chunkSizes = null;
								
			if( quality.trim().equals("full") || mediaTypeStr.equals("video"))
			{
				// full quality and videos can have multiple chunks
				String chunkSizeStr = foto.getString("chunks");
				chunkSizes = extractChunkSizes(chunkSizeStr, multifiles);
			}
			
			int[] videoDurations = null;
			if( mediaTypeStr.equals("video"))
			{
				String videoDurationsStr = foto.getString("videodurations");
				
				videoDurations = extractVideoDurations(videoDurationsStr, multifiles);
			}
										
		    downloadObjIDStr = ObjID;
		    
			if( false == downloadingForConversation_ )
			{
				// we need to update the record with the ID of our send foto record
				foto.put("matchid", sRecvObjectID);
				
				// we can now write up our distance to the sender
				try
				{
					
					ParseGeoPoint pointSendLoc = (ParseGeoPoint)foto.get("location");
								
					if(null != pointSendLoc )
					{
						double dmi = myLoc.GeoDistance( myLoc.lat,myLoc.lon, pointSendLoc.getLatitude(),pointSendLoc.getLongitude());
						
						int distanceMeters = (int) Math.round(dmi*1000);
					
						foto.put("distance",distanceMeters);
					}
				}				
				catch (Exception e3)
				{
					// this is probably still ok
				}
			}

	        if( false == downloadingForConversation_ )
	        {
				// save this changed object
				foto.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
					}
					
				});	
	        }			
				
				
			// do some analytics on how long this is taking
			doAnalyticsForRecvTiming(Math.round((System.currentTimeMillis() - mainActivity.timeReceiveSwipeGestureCompleted)/1000.0f));
						
			
			// can we do a direct wifi transfer?
			String senderSSID = foto.getString("ssid");
			String senderIPPort = foto.getString("ipport"); 
			String[] multiPath = filenames_.split(" ");
		
			
			if( !downloadingForConversation_ )
			{
				// now we need to update the uniqueID array. 
				// once we know we are going to spawn multiple tasks downloading, we have to remove the UniqueID from the gallery --- since it is going to go away,
				// and we're going to have a bunch of new ones in its place now,				
				String firstUID = uniqueIDs[0];
	
				uniqueIDs = new String[multifiles];
				for (int i = 0; i < uniqueIDs.length; i++)
				{
					uniqueIDs[i] = _utils.randomString();
				}
				uniqueIDs[0] = firstUID;		 
			}
			
			boolean tryDirect = false;
			mainActivity.cancelClient = false;
			if( mainActivity.myLoc.connectedWifi && mainActivity.myLoc.SSID.trim().equals(senderSSID.trim()) && (!downloadingForConversation_) )
			{
				if( senderSSID.trim().contains("0.0.0.0"))
				{
				}
				else if( null != senderIPPort && senderIPPort.length() > 0)
				{					
					tryDirect = true;
				}								
			}
				
			// attempt the direct WiFi transfer
			if( tryDirect )
			{
				// this will internally update the progress bar
				downloadPhotoOverWifi(	ObjID, 
										multiPath, 
										multifiles, 
										senderIPPort,
										uniqueIDs, 
										chunkSizes, 
										videoDurations,
										false, 
										null);
	        	
	        	if( null != mainActivity.transferStatusView )
	        	{
		        	mainActivity.transferStatusView.maxPhotos = multifiles;			        	
		        	mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_RECEIVING, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
	        	}				
			}
			else
			{
				if( downloadingForConversation_ )
				{
					int numOthers = 0;
					Number numOthersNumber = foto.getNumber("numOtherUsers");
					if( null != numOthersNumber )
					{
						numOthers = numOthersNumber.intValue();
					}
					
					if( numOthers > 0 )
					{
						// we have to append the sending user's objet ID as part of the Amazon filename, because the object id of the msgs table is 
						// NOT what Amazon has on his servers.
						String fromID = foto.getString("fromUser");
						downloadPhotoS3Smart(ObjID,
												multiPath,
												multifiles, 
												chunkSizes,
												videoDurations,
												true,
												fromID);
					}
					else
					{
						// normal single user send, use the SendFotoObjectID
						downloadPhotoS3Smart(ObjID,
												multiPath,
												multifiles, 
												chunkSizes,
												videoDurations,
												false,
												null);
						}
				}
				else
				{
					downloadPhotoS3Smart(ObjID,
											multiPath,
											multifiles, 
											chunkSizes,
											videoDurations,
											false,
											null
											);	// updates progression as well
				}							
				
	        	if( null != mainActivity.transferStatusView )
	        	{
		        	mainActivity.transferStatusView.maxPhotos = multifiles;			        	
		        	mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_RECEIVING, TransferStatusView.TRANSMISSION_TYPE_AWS);
	        	}				
			}
			
	    	// record the object ID of the send so that other pathways can update flags on the object
	    	// (for instance - conversation pages flag denoting the photo has been viewed - by updating the object. 
	    	//     you'd look at the object id to get the right row in the right table to update.
	    	mainActivity.sSendObjectID = ObjID;
			
			// thumbnail download?
			if( mainActivity.myLoc.PARAMETER_USE_THUMBNAIL && 
				multifiles <= 1) // no thumbnail downloads for multis
			{											
				mainActivity.downloadingThumbnail = true;
				mainActivity.getThumbnailFromParse();
			}
			
			// try to send an update to Parse for number of times a user has swiped now that
			// a photo has been received
			mainActivity.numSwipesUpdatePending = true;
		
		}
		catch (Exception eee)
		{
			
			eee.printStackTrace();
		}
		
	}
	

	private void doAnalyticsForRecvTiming(int timeElapsedSeconds)
	{
		try
		{
			// Get tracker.
			Tracker t = mainActivity.getTracker(
					MainActivity.TrackerName.APP_TRACKER);
	
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder().setCategory("recv_foto_timing").setAction("find_send_foto").setLabel("All").setValue(timeElapsedSeconds).build());		
		}
		catch (Exception ee)
		{			
		}	
	}	
	
  public void getDownloadObjectMatch()
  {  	
		try {  		

			// go to the Parse table, and isolate the records since a certain time
			query = ParseQuery.getQuery("SendFoto");
					
			long millisToWait = -1*((myLoc.PARAMETER_ELLAPSED*1000) - recvFotoLatencyMillis);
				
			Date QueryDate = substractTime(dRecvCreatedDate, (int)(millisToWait/1000));
			
			query.orderByDescending("createdAt");
			query.whereGreaterThan("createdAt", QueryDate);

			ParseGeoPoint point = new ParseGeoPoint(myLoc.lat,myLoc.lon);
			double distanceInKilometers = myLoc.PARAMETER_LOCATION_METERS/1000.0;

			query.whereWithinKilometers("location",point,distanceInKilometers);
			query.whereEqualTo("matchid", "NA");
			
			// exclude your own swipes
			query.whereNotEqualTo("deviceid", _utils.getMacAddr());
					
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> resultList, ParseException e) 
				{	
					try
					{			
						if( false == objectMatchCanceled )
						{
								
					if( resultList.size() == 1 )
					{
				        for (ParseObject foto : resultList) {
				            // found a match. Perfect!
				            
				            String ObjID = foto.getObjectId();
				            
				            String ObjName = foto.getString("filename"); 		            
				            String password = foto.getString("password");
				            String deviceIDOfSendingDevice = foto.getString("deviceid");
				            String osTypeOfSendingDevice = foto.getString("os");
				            
				            sBucket = foto.getString("bucket");
				            if( null == sBucket || sBucket.length() == 0 )
				            {
				            	// older sends didn't save the bucket, they went to the photos bucket
				            	sBucket = AMZN_BUCKET_NAME_PHOTOS;
				            }

				            int multifiles = foto.getInt("multifiles");
				            if( multifiles < 1 )
				            {
				            	//if no value is specified, assume one
				            	multifiles = 1;
				            }
				            
				            // do we have a match on the Object ID of the sending phone?
				                        	
				            if (ObjID.length() > 0 ) 
				            {
				            	
				            	if( password.compareTo("NA") != 0 )
				            	{	
				            		if(( deviceIDOfSendingDevice.compareTo(mainActivity.lastDeviceID) != 0 ) ||
				            		   ( password.compareTo(mainActivity.lastPasswordUsed) != 0 )   )
				            		{
				            			
				            			
				    					InputPassword(password, foto, ObjID, ObjName, multifiles, deviceIDOfSendingDevice, osTypeOfSendingDevice );	
				    				}
				    				else
				    				{
				    					
									    askBeforeDownloading(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, false);
		
				    				}
				            	}
				            	else
				            	{
				            		// all set, no password required. Let's get it!							    	
								    askBeforeDownloading(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, false);
				            	}                        
				                    
				            }
				        }
					}
					else if( resultList.size() > 1 )
					{
						// Multiple matches can happen when a Receiver taps but misses, and then retaps in quick succession.
						// If all entries are from the same device, go ahead with the most recent one.
						
						if( resultsFromSameDevice(resultList) )
						{					
							String mostRecentObjectID = "";
							Date mostRecentCreateDate = new Date();								
						    for (ParseObject foto : resultList) 
						    {		
						    	String objID = foto.getObjectId();
						    	Date createDate = foto.getCreatedAt();
						    	if( 0 == mostRecentObjectID.length() )
						    	{
						    		// first one reviewed. By default, he's the most recent so far
						    		mostRecentCreateDate = createDate;
						    		mostRecentObjectID = objID;
	 						    	}
						    	else
						    	{
						    		if( createDate.after(mostRecentCreateDate ) )
						    		{
						    			// we have a more recent one. Go with this 
						    			mostRecentCreateDate = createDate;
						    			mostRecentObjectID = objID;
						    		}
						    	}								    
						    }
						    
						    // did we find an object ID match?
						     for (ParseObject foto : resultList) 
							 {		
							     String ObjID = foto.getObjectId();
							    
							     if( ObjID.compareTo(mostRecentObjectID) == 0 )
							     {							            
						            String ObjName = foto.getString("filename"); 		            
						            String password = foto.getString("password");
						            String deviceIDOfSendingDevice = foto.getString("deviceid");
						            String osTypeOfSendingDevice = foto.getString("os");
						            
						            sBucket = foto.getString("bucket");
						            if( null == sBucket || sBucket.length() == 0 )
						            {
						            	// older sends didn't save the bucket, they went to the photos bucket
						            	sBucket = AMZN_BUCKET_NAME_PHOTOS;
						            }

						            int multifiles = foto.getInt("multifiles");
						            if( multifiles < 1 )
						            {
						            	//if no value is specified, assume one
						            	multifiles = 1;
						            }
						            
						            if( ObjID.length() > 0 ) 
						            {										                            	
						            	if( password.compareTo("NA") != 0 )
						            	{	
						            		if(( deviceIDOfSendingDevice.compareTo(mainActivity.lastDeviceID) != 0 ) ||
						            		   ( password.compareTo(mainActivity.lastPasswordUsed) != 0 )   )
						            		{
						            			
						            			
						    					InputPassword(password, foto, ObjID, ObjName, multifiles, deviceIDOfSendingDevice, osTypeOfSendingDevice);	
						    				}
						    				else
						    				{
							    				
											    askBeforeDownloading(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, false);
						    				}
						            	}
						            	else
						            	{
						            		// all set, no password required. Let's get it!							    	
										    askBeforeDownloading(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, false);
						            	}        
									}
							     }
						    }
						}
						else
						{
							// more than one match found - but we can't simply assume the most recent one is correct (it's not...). 
							
		    				
		    					Toast.makeText(mainActivity.getBaseContext(), mainActivity.getString(R.string.NO_EXACT_MATCH_TRY_AGAIN), Toast.LENGTH_LONG).show(); 								
							
		    					// trying the current one got us nowhere
			                	mainActivity.removefromGallery(uniqueIDs[0]);								
						}
						
					}
					else
					{
						// no results found. We will either
						//	keep trying, or give up
						
						if( timeStartLookForDownloadObjectMatch + (myLoc.PARAMETER_TIMEOUT_QUERY_SENDFOTO*1000) < System.currentTimeMillis() )
						{
							matchFailed();							
						}
						else
						{
							// not yet - let's keep trying!
							if( !objectMatchCanceled )
							{
								long delayTime = 1000;
								
								// let's take this opportunity to increase the rate of checking (until it reaches the max)
								numTimesCheckedForDownloadObjectMatch++;
								if( 2 == numTimesCheckedForDownloadObjectMatch)
								{
									delayTime = 2000;
								}
								else if ( numTimesCheckedForDownloadObjectMatch > 2)
								{
									delayTime = 3000;
								}
									
								new Timer().schedule(new TimerTask() {
										public void run() {
										   	getDownloadObjectMatch();
										}
								 }, delayTime);
								
							}
							
						}
					}
					
						}
					} catch (Exception ee) {
						
						// Don't let the app crash here
						Log.d("Transport::getDownloadObjectMatch", "Exception " + ee);
						
					}
					

				}
				
			});
			

		} catch (Exception e1) {
			
		}
  }
  
	private void matchFailed()
	{
		mainActivity.setState(0);
		mainActivity.viewReceiveArea.setState(0);
		
		// if there was an alert still up, take it down
		removeTransferStatusView(0, "t_nomatch", "");
		
		// also remove the download frame and the generic frame on the page
		mainActivity.removeDownloadAndGenericFrame(); // note: received photo stays in.
		
		// record the fact that we attempted a receive but failed
		numReceiveFails++;

		if( mainActivity.getUserHasReceivedSuccessfully() )
		{
			// yes, we know how to do it. NP																		
			Toast.makeText(mainActivity.getBaseContext(), mainActivity.getString(R.string.NO_PHOTO_FOUND_TRY_AGAIN), Toast.LENGTH_LONG).show(); 												
		}
		else
		{
	    	if( numReceiveFails >= (mainActivity.myLoc.PARAMETER_RECEIVE_FAILS_TO_HELP_AFTER) )
	    	{ 
				// Put a dialog box on the user's screen and tell them how to MelraRio...
				mainActivity.showAlert(mContext.getString(R.string.LONG_PRESS_HELP_TITLE), mContext.getString(R.string.LONG_PRESS_HELP_MSG));  											
				
	    	}
	    	else
	    	{
				Toast.makeText(mainActivity.getBaseContext(), mainActivity.getString(R.string.NO_PHOTO_FOUND_TRY_AGAIN), Toast.LENGTH_LONG).show();  								    		
	    	}						    						  								
		}			
	}
  
  
	public int[] extractChunkSizes(String chunkStr, int multifiles)
	{
		String []chunks = chunkStr.split(" ");
		
		int res[] = new int[chunks.length];
		for (int i = 0; i < chunks.length; i++)
		{
			res[i] = Integer.parseInt(chunks[i]);						
		}
		
		return res;
	}	
	
	public int[] extractVideoDurations(String videoDurationsStr, int multifiles)
	{
		String []chunks = videoDurationsStr.split(" ");
		
		int res[] = new int[chunks.length];
		for (int i = 0; i < chunks.length; i++)
		{
			res[i] = Integer.parseInt(chunks[i]);						
		}
		
		return res;		
	}
	
	private void updateTransferStatusViewPhoto(final String pathNameStr_)
	{
    	// update the image in the status window	    	
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

    	    	if( null != mainActivity.transferStatusView )
    	    	{
			    	Bitmap tinyThumb = _utils.createTinyThumb(pathNameStr_, mainActivity.transferStatusView.mediaType, 3);    	    	    	
			    	mainActivity.transferStatusView.setCurrentPhoto(tinyThumb);
			    	mainActivity.utils.recycleBitmap(tinyThumb);
	    	    	
    	    		mainActivity.transferStatusView.invalidate();
    	    	}				
				
			}
			
		});  
		
	}	
	
	private void incrTransferStatusViewNum()
	{
    	// increment the photo count in the status window
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

    	    	if( null != mainActivity.transferStatusView )
    	    	{
    	    		mainActivity.transferStatusView.incrCurrentPhoto();
    	    		mainActivity.transferStatusView.invalidate();
    	    	}				
				
			}
			
		});  							
		
	}
	
   public void uploadPhotoS3Smart(	final String []aPath, 
						    		final int multifiles,
						    		final String anObjID, 
						    		final String[] uid,
						    		final String bucketName_,
						    		final String fromObjectID_) 
   {
	   
	   
	   Runnable r = new Runnable() {
			
			@Override
			public void run() {
			   s3UploadsAllStarted = false;
						
		        long timeoutValueMillis = (mainActivity.myLoc.PARAMETER_TIMEOUT_AMAZON_UPLOAD_FOTO)*1000;
		        boolean stopBecauseOfTimeout = false;
		        
		        cancelAWSUploadFlag = false;
		        		
				SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mainActivity.mContext);		
			    boolean fullQuality = SP.getBoolean("quality", false); 	    
			    
				for (int i=0; i < upload.length; i++)
				{
					upload[i] 			= null;
					uploadReserved[i] 	= false;
					uploadTaskCreated[i]= false;
				}
				
		    	if( null != mainActivity.transferStatusView )
		    	{
		    		mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_SEND_SENDING, TransferStatusView.TRANSMISSION_TYPE_AWS);
		    	}				
				
		    	
				for (int i=0; (i < multifiles) && (false == cancelAWSUploadFlag); i++)
				{
			        long timeStartLookingForASlot = System.currentTimeMillis();
			        
					int unusedSlotIdx = getNextUnusedUploadSlot();
					while (  (0 > unusedSlotIdx ) && 
							  (timeStartLookingForASlot + timeoutValueMillis > System.currentTimeMillis())  &&
							  (false == cancelAWSUploadFlag) &&
							  (false == stopBecauseOfTimeout) )
					{
					
						try {
							Thread.sleep(500);
						} catch (Exception eee) {					
						}	
						
						if( cancelAWSUploadFlag )
						{
							break;
						}						
						
						unusedSlotIdx = getNextUnusedUploadSlot();
					}
					
					if(unusedSlotIdx >= 0)
					{
						// we got an unused slot to work with

						final int finalI = i;
						final int finalSlot = unusedSlotIdx; // has to be final for the Runnable to work
						uploadReserved[finalSlot] = true;
						uploadTaskCreated[finalSlot] = true;
	    				mainActivity.runOnUiThread(new Runnable() {
							
	    					@Override
							public void run() {

					    		AmazonTaskUp task = new AmazonTaskUp();					            
			    				String sFullVersion = "false";
			    				if( fullQuality )
			    				{
			    					sFullVersion = "true";
			    				}
			    				
			    				// for Messages, we have to use the fromObjectID so that it can be retrieved from AWS
			    				// but SENDFOTO uses the MsgRowID so it can be retrieved from Parse at the receiving end
			    				String awsFileName = anObjID + "-" + extractFileName(aPath[finalI]);
			    				if( null != fromObjectID_ && fromObjectID_.length() > 0 )
			    				{
			    					awsFileName = fromObjectID_ + "-" + extractFileName(aPath[finalI]);
			    				}
			    				task.execute(
			    						aPath[finalI], 
			    						anObjID, 
			    						"" + finalSlot, 
			    						uid[finalI], 
			    						sFullVersion,
			    						bucketName_,
			    						awsFileName
			    						);
	    					uploadTaskCreated[finalSlot] = false;
	    				}
	    				
					  });
					    // WAIT FOR THE TASK TO BE CREATED, or else things get messed up with that finalSlot variable changing from i being updated
					    while( uploadTaskCreated[finalSlot] )
					    {
							try {
								Thread.sleep(200);
							} catch (Exception eee) {					
							}					    	
					    }
					}
					else
					{
						stopBecauseOfTimeout = true;
					}
				}

				if( !cancelAWSUploadFlag )
				{
					s3UploadsAllStarted = true;
				}
									
			}

		};

		Thread t = new Thread(r);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		
   }
	
	private int getNextUnusedUploadSlot()
	{
		int retVal = -1; // use as a flag that all of them are reserved
		
		try {
		for (int i=0; i < uploadReserved.length; i++)
		{
			if( !uploadReserved[i] )
			{
				retVal = i;
				break;
			}			
		}
		
		
		} catch (Exception eeee) {
		}
		
		
		
		return retVal;
		
	}
	
	public void cancelAWSUpload() {
		
		cancelAWSUploadFlag = true;
		
		if( uploadTimer != null)
		{
			uploadTimer.cancel();
			uploadTimer.purge();
			uploadTimer = null;
		}

	}
	
	public void cancelAWSDownload() {

		try {
			// flag any waits inside the AWS Runnables loop to stop
			cancelAWSDownloadFlag = true;
			
			// update the gallery that the last file has been removed
			mainActivity.removefromGallery(mainActivity.incomingUID); // this will handle the UI things too											

		} catch (Exception eee) {					
		}
		
	}	

	public void addTransferStatusView(final int numFilesToTransfer_, final int barType_, final String objectID_, final int mediaType_, final ArrayList<MsgUser> recipients_, final String textUserAfterSendPhoneNumber_, final ArrayList<MsgSendTracker> messageRowsToUpdateAfterSend_) 
	{					
		try
		{
		    mainActivity.viewReceiveArea.fadeOut();
		    
			((Activity) mainActivity).runOnUiThread(new Runnable() {
				  @Override
				  public void run() {		
					  
					int status = TransferStatusView.STATUS_SEND_MATCHING;		
					if( 1 == barType_)
					{
						mainActivity.numReceivedOnTransfer = 0;
						mainActivity.totalFileSizeReceivedKB = 0;
						mainActivity.totalVideoDurationSeconds = 0;
						status = TransferStatusView.STATUS_RECEIVE_MATCHING;	
					}
			    	

			    	ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
			    	mainActivity.transferStatusView = new TransferStatusView(mainActivity, mainActivity, mainActivity.appG, Transport.this, barType_, objectID_, mediaType_);	    	
			    	mainActivity.transferStatusView.recipients = recipients_; // for the case of "to friend's info" - keep a list of the recipients for Toast confirmation
			    	mainActivity.transferStatusView.messageRowsToUpdateAfterSend = messageRowsToUpdateAfterSend_;
			    	mainActivity.transferStatusView.maxPhotos = numFilesToTransfer_;
			    	
		        	mainActivity.transferStatusView.setStatus(status, TransferStatusView.TRANSMISSION_TYPE_AWS);
		        	
		        	mainActivity.transferStatusView.setOverallProgressPercent(0.05f);
		        	
				    layout.addView(mainActivity.transferStatusView);
				    
				    mainActivity.transferStatusView.fadeIn();
				    
				    mainActivity.viewTopBanner.setTransferState(2);
				    
					// start the slide of the arrow to the right
					mainActivity.transferStatusView.addRotatingArrow();
					
					// add the sliding diagonally moving area to indicate send or receive (to a friend)
					mainActivity.transferStatusView.addSlidingDiagonals();
					
					if( null != textUserAfterSendPhoneNumber_ )
					{
						mainActivity.transferStatusView.textAfterSendPhoneNumber = textUserAfterSendPhoneNumber_;
					}
				    				    
				  }
				});			
					
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	public void removeTransferStatusView(final long delayMillis, final String tag, final String objectID_) 
	{
		try
		{
			// is a view present? Let's not remove one if it isn't present!	
			if( null != mainActivity.transferStatusView && 
				!mainActivity.transferStatusView.isDone() )
			{				
				if( 
				    ((0 == mainActivity.transferStatusView.barType) && mainActivity.transferStatusView.okToRemove(objectID_)) ||
					(1 == mainActivity.transferStatusView.barType) 
				   )
				{
					// yes
					
					mainActivity.transferStatusView.markAsDone(); // so we don't remove the wrong view if rapid photo sends are on
				
					new Timer().schedule(new java.util.TimerTask() {
				        	public void run() {
				        		((Activity) mainActivity).runOnUiThread(new Runnable() {
				        			
							        @Override
							        public void run() {
							        				        	
										mainActivity.setState(0);
										
										mainActivity.viewReceiveArea.setState(0);
							        	if( (0 == mainActivity.viewMenuTabs.getSelectedTabIdx()) ||
							        		(1 == mainActivity.viewMenuTabs.getSelectedTabIdx()) )
							        	{
							        	    mainActivity.viewReceiveArea.fadeIn();
							        	}
										
										ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);

										if( null != mainActivity.transferStatusView )
								    	{
											mainActivity.transferStatusView.killRotatingArrow();
											
											mainActivity.transferStatusView.killSlidingDiagonals();
											
								    	    layout.removeView( mainActivity.transferStatusView );
								    	}
										
								    	mainActivity.transferStatusView = null;

								    	mainActivity.removeDownloadAndGenericFrame();

								    	mainActivity.viewTopBanner.setTransferState(0);
								    	
								    	// just in case we were trying to send from contacts page
								    	mainActivity.msgContactsManager.clearStateSendToFriendsPage(); 
								    
								    	if( 2 == mainActivity.viewMenuTabs.getSelectedTabIdx() )
								    	{							    		
								    		if( MainActivity.showingConversation )
								    		{
								    			// we were in the process of composing a message to a user from the conversation page when we did this send	
								    			mainActivity.msgContactsManager.modifySendButtonStatusConversation( );
								    		}
								    		else
								    		{
								    			// we were in the process of sending a pic to one or more friends from the contacts list
								    			mainActivity.msgContactsManager.modifySendButtonStatusSendFriends();
								    		}
								    	}
								    								    								    																				
							        }
				        		});		        		
							}
					}, delayMillis);
					
				}
				
			}
			
			
			
		}
		catch (Exception e2)
		{
			// let's catch this, in case the timer runs after the app has been destroyed
			System.out.println("SocketClient::removeTransferStatusView: Exception " + e2);
		}
		
		
	}
	
	public void startupWifiServer(String []sPath, int multifiles, String sSendObjectID, String[] uid, Bitmap thumbnailForUpload_ )
	{
		try
		{
			// kill any existing servers that are in-process
			if( null != mainActivity.socketServerThread )
			{
				mainActivity.socketServerThread.killServerForNewUpload();
			}
			
			// start a new one
			mainActivity.socketServerThread = new SocketServerThread(mainActivity, Transport.this, sPath, multifiles, sSendObjectID, uid, thumbnailForUpload_ );
			Thread socketServerThready = new Thread(mainActivity.socketServerThread);	     
			socketServerThready.setPriority(Thread.MAX_PRIORITY);
			socketServerThready.start();
		}
		catch (Exception eee)
		{			
		}		
		
	}
	
	public void downloadPhotoOverWifi(	final String objectIDOfThisSwipeInParse,
										final String []paths,
										final int multifiles,
										final String ipport_,
										final String []uniqueIDs_,
										final int[] chunkSizes_,
										final int[] videoDurations_,
										final boolean useFromUserInFileName_,
										final String fromUserObjectID_
				)
	{
		try
		{
			int colonPos = ipport_.indexOf(":");
			
			String ipStr = ipport_.substring(0, colonPos);
			String portStr = ipport_.substring(colonPos+1, ipport_.length());
			int portInt = Integer.valueOf(portStr);
			
						
			mainActivity.socketClientTask = new SocketClientTask(ipStr, portInt, objectIDOfThisSwipeInParse, paths, multifiles, mainActivity, uniqueIDs_, Transport.this, chunkSizes_, videoDurations_);

			Thread clientThread = new Thread(mainActivity.socketClientTask);	     
			clientThread.setPriority(Thread.MAX_PRIORITY);
			clientThread.start();
		}
		catch (Exception eee)
		{
			System.out.println("Transport::downloadPhotoOverWifi: Exception " + eee);
			
			// something went wrong with the direct WiFi receive. Go for Amazon instead
			downloadPhotoS3Smart(	objectIDOfThisSwipeInParse,
										paths,
										multifiles, 
										chunkSizes_,
										videoDurations_,
										useFromUserInFileName_,
										fromUserObjectID_
				);
											
		}		
	}
   
   public void downloadPhotoS3Smart(final String objectIDOfThisSwipeInParse, final String []aFilename, final int multifiles, final int[] chunkSizes_, final int[] videoDurations_, final boolean useFromUserInFileName_, final String fromUserObjectID_)
   {
	   Runnable r = new Runnable() {
			
			@Override
			public void run() {
				for (int i=0; i < download.length; i++)
				{
					download[i] 		= null;
					downloadReserved[i] = false;
				}

				for (int i=0; i < aFilename.length; i++)
				{
					System.out.println( "BOBO: file is " + aFilename[i]) ;					
				}
				
						
				cancelAWSDownloadFlag = false;

				s3DownloadsAllStarted = false;
				
				boolean stopBecauseOfTimeout = false;				
				
				if( null == chunkSizes_ )
				{
					// easy way, same number of downloads
					for (int i=0; (i < multifiles) && (!cancelAWSDownloadFlag) && (!stopBecauseOfTimeout);  i++)
					{
						int unusedSlotIdx = waitForUnusedDownloadSlot();						

						// now that we know which slot is free, go get that file chunk!
						
						if( unusedSlotIdx >= 0 )
						{
							System.out.println( "Spawning new download task") ;
							final int finalSlot = unusedSlotIdx; // has to be final for the Runnable to work						
	
							// we have a slot
							downloadTaskCreated[finalSlot] = true;
							final int finalI = i;
							
							int videoDuration = 0;
							if( null != videoDurations_ )
							{
								videoDuration = videoDurations_[i];
							}
							final int finalVideoDuration = videoDuration;
							
							// close the loop by firing off a task to download the file
							mainActivity.runOnUiThread(new Runnable() {
			    				public void run() {
			    					downloadReserved[finalSlot] 	= true;
			    		    		// have to do it this way with AsyncTask - behavior is not clear unless it is executed from the UI thread
			    		    		AmazonTaskDown task = new AmazonTaskDown();
									
			    		    		String fileName = objectIDOfThisSwipeInParse + "-" + aFilename[finalI];
			    		    		if( useFromUserInFileName_ )
			    		    		{
			    		    			// we aren't using the object ID of the send object. We are using the 
			    		    			// object ID of the user who sent it
			    		    			fileName = fromUserObjectID_ + "-" + aFilename[finalI];
			    		    		}
									
									System.out.println( "BOBO: Looking for " + fileName) ;
									
									task.execute(fileName, 
			    								 "" + finalSlot, 
			    								 "" + finalI,
			    								 "" + System.currentTimeMillis(),
			    								 "0", "0", "" + finalVideoDuration
			    								 ); // the slot # is the multifileUniqueIDIdx. using it in this convenient way										
			    						    					
			    					downloadTaskCreated[finalSlot] = false;
			    				}
			    				
							  });
						    
						    // WAIT FOR THE TASK TO BE CREATED, or else things get messed up
						    while( downloadTaskCreated[finalSlot] )
						    {
								try {
									Thread.sleep(200);
								} catch (Exception eee) {					
								}					    	
						    }							
						}
						else
						{
							stopBecauseOfTimeout = true;
						}
						
					} // for (int i=0;
				}
				else
				{
					// hacky, more difficult workflow - number of chunks can be different for each file
				for (int i=0; (i < multifiles) && (!cancelAWSDownloadFlag) && (!stopBecauseOfTimeout); i++)
				{
					// first off, is this file all in one piece or in chunks?
					int numChunks = chunkSizes_[i];
					
					for (int chunkIdx = 0; (chunkIdx < numChunks) && (!cancelAWSDownloadFlag) && (!stopBecauseOfTimeout); chunkIdx++)
					{

						int unusedSlotIdx = waitForUnusedDownloadSlot();

						// now that we know which slot is free, go get that file chunk!
						
						if( unusedSlotIdx >= 0 )
						{
							int videoDuration = 0;
							if( null != videoDurations_ )
							{
								videoDuration = videoDurations_[i];
							}
							final int finalVideoDuration = videoDuration;
							
							final int finalSlot = unusedSlotIdx; // has to be final for the Runnable to work						

	
							// we have a slot
							final int finalI = i;
							final int finalChunkLastIdx = numChunks-1;
							final int finalChunkThisIdx = chunkIdx;
							
							downloadTaskCreated[finalSlot] = true;

							// close the loop by firing off a task to download the file
							mainActivity.runOnUiThread(new Runnable() {
			    				public void run() {
			    					downloadReserved[finalSlot] 	= true;
			    		    		// have to do it this way with AsyncTask - behavior is not clear unless it is executed from the UI thread
			    		    		AmazonTaskDown task = new AmazonTaskDown();
			    		    		
			    		    		String chunkFileName;
			    		    		if( useFromUserInFileName_ )
			    		    		{
			    		    			// the filename has the sending user's from object ID, plus the file name 
			    		    			chunkFileName = createFileName(fromUserObjectID_, aFilename[finalI], finalChunkThisIdx, finalChunkLastIdx);
			    		    		}
			    		    		else
			    		    		{
			    		    			// filename has the SendFotoObjectID
			    		    			chunkFileName = createFileName(objectIDOfThisSwipeInParse, aFilename[finalI], finalChunkThisIdx, finalChunkLastIdx);
			    		    		}
									
			    		    		task.execute(chunkFileName, 
			    								"" + finalSlot, 
			    								"" + finalI,
			    								"" + System.currentTimeMillis(),
			    								"" + finalChunkThisIdx,
			    								"" + finalChunkLastIdx,
			    								"" + finalVideoDuration
			    								); // the slot # is the multifileUniqueIDIdx. using it in this convenient way										
			    						    					
			    					downloadTaskCreated[finalSlot] = false;
			    				}
			    				
							  });
						    
						    // WAIT FOR THE TASK TO BE CREATED, or else things get messed up
						    while( downloadTaskCreated[finalSlot] )
						    {
								try {
									Thread.sleep(200);
								} catch (Exception eee) {					
								}					    	
						    }							
						}
						else
						{
							stopBecauseOfTimeout = true;
						}						
					
					}
					// did we bail out of the looking because we canceled or ran out of time? 
					// If so, ensure we remove the partial files
					if( cancelAWSDownloadFlag || stopBecauseOfTimeout )
					{
							// clean up the partial file if half (or some number of chunks) of it has been written
							int slotIdx = 0;
							while( slotIdx < download.length )
							{							
								if( downloadReserved[slotIdx] &&
									(null != download[slotIdx])   ) 
								{
									try {
										download[slotIdx].abort();
									}
									catch (Exception eeee)
									{										
									}
									
									downloadReserved[slotIdx] = false;
								}
								
								slotIdx++;
							}
							
							// give it a bit to finish before nixing the files
							final int finalNumChunks = numChunks;
							final int finalIndex = i;
			            	new Timer().schedule(new java.util.TimerTask() {
			        	        public void run() {	
								
									try {
										
									
										for (int idx = 0; idx < finalNumChunks; idx++)
										{												
											String chunkFileName = createFileName(objectIDOfThisSwipeInParse, aFilename[finalIndex], idx, finalNumChunks-1);														
											String sDownloadFullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TMMFOLDER/" + new File(chunkFileName).getName();							
										
											
											File f = new File(sDownloadFullPath);
											f.delete();	
									
										}
										
									} catch (Exception eeeee) {
									}
				            	
			        	        }
			            	}, 3000);
								
						}
				}	
				}					
				
				s3DownloadsAllStarted = true;
				
						
			}
	   };
	   	   
		Thread t = new Thread(r);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();		
   
   }
    
   private int waitForUnusedDownloadSlot()
   {
        long timeStartLookingForASlot = System.currentTimeMillis();
        long timeoutValueMillis = (mainActivity.myLoc.PARAMETER_TIMEOUT_DOWNLOAD_FOTO)*1000;
        
		int unusedSlotIdx = getNextUnusedDownloadSlot();
		while (  (0 > unusedSlotIdx ) && 
				  (timeStartLookingForASlot + timeoutValueMillis > System.currentTimeMillis()) )
		{
		
			try {
				Thread.sleep(500);
			} catch (Exception eee) {					
			}					
			
			if(cancelAWSDownloadFlag)
			{
				break;
			}
			
			unusedSlotIdx = getNextUnusedDownloadSlot();
		}	
		
		return unusedSlotIdx;
   }
   
   private String createFileName(String objectIDOfThisSwipeInParse, String name, int thisChunkIdx, int lastChunkIdx)
   {
	   String result = "";
	   if( lastChunkIdx == 0 )
	   {
		   // not a chunked file
		   result = objectIDOfThisSwipeInParse + "-" + name;
	   }
	   else
	   {
		   // we have a chunked upload, tweak the name for the transfer process and insert the chunk index
		   result = objectIDOfThisSwipeInParse + "-";
		   int periodIdx = name.lastIndexOf('.');
		   String namePart1 = name.substring(0, periodIdx);
		   String namePart2 = name.substring( periodIdx );
		   result += namePart1 + "-" + thisChunkIdx + namePart2;										   
	   }

	   return result;
   }
		
	private int getNextUnusedDownloadSlot()
	{
		int retVal = -1; // use as a flag that all of them are reserved
		
		try {
		for (int i=0; i < downloadReserved.length; i++)
		{
			if( !downloadReserved[i] )
			{
				retVal = i;
				break;
			}			
		}
		
		
		} catch (Exception eeee) {
		}
		return retVal;
		
	}
	
	public void downloadPhotoS3( final String nameOfFileOnServer_, final int i, final int multifileUniqueIDIdx_, final long timeDownloadStarted_, final int chunkThisIdx_, final int chunkLastIdx_, final int videoDuration_)
	{		
		AmazonTaskDown task = new AmazonTaskDown();
		task.execute(nameOfFileOnServer_, 
					 "" + i, 
					 "" + multifileUniqueIDIdx_, 
					 "" + timeDownloadStarted_,
					 "" + chunkThisIdx_,
					 "" + chunkLastIdx_,
					 "" + videoDuration_
				);				
	}
	
	 class AmazonTaskDown extends AsyncTask<String, Void, Void>
	    {
	        @Override
	        protected Void doInBackground(String...params)
	        {			        	
	        	final String nameOfFileOnServer = params[0];	
	        	final int i = Integer.parseInt( params[1] );		        	
	        	final int multifileUniqueIDIdx = Integer.parseInt( params[2] );	
	        	
	        	final long timeTaskDownStarted = Long.parseLong( params[3] );	
	        	final int chunkThisIdx = Integer.parseInt( params[4] );	
	        	final int chunkLastIdx = Integer.parseInt( params[5] );	
	        	final int videoDuration = Integer.parseInt( params[6] );	
	        	
	        	TransferManager tm = null;
	        	try {

	        		Log.d("AmazonTaskDown", "Download request " + nameOfFileOnServer + ", chunkThisIdx: " + chunkThisIdx + ", chunkLastIdx: " + chunkLastIdx);
	        		
	        		final int localIndexOfDownload 	= i;	        		

		    	    	ClientConfiguration s3Config = new ClientConfiguration();	    	    	
		    	    	s3Config.setSocketTimeout( myLoc.PARAMETER_TIMEOUT_DOWNLOAD_FOTO*1000 );		    	    			    	    	
		    				    	    	
		    			CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
		    					 mContext,    /* get the context for the application */
		    					 getAWSAccountID(),    /* Your AWS Account ID */                
		    					 "us-east-1:" + getAWSCognitoPool(),
		    					 "arn:aws:iam::" + getAWSAccountID() + ":role/Cognito_MelraRioAppUnauth_DefaultRole", 
		    					 "arn:aws:iam::" + getAWSAccountID() + ":role/Cognito_MelraRioAppAuth_DefaultRole",
		    					 Regions.US_EAST_1 );    /* Region for your application */

		    			tm = new TransferManager(new AmazonS3Client(credentialsProvider, s3Config));
			    		final String localFileName = new File(nameOfFileOnServer).getName();
			    		final String sDownloadFullPath = (chunkLastIdx > 0 )? Environment.getExternalStorageDirectory().getAbsolutePath() + "/TMMFOLDER/" + localFileName :
			    																								Environment.getExternalStorageDirectory().getAbsolutePath() + "/MelraRio/" + localFileName;
			    		
			    		final File file = new File(sDownloadFullPath);

		                // the download itself	                
		                download[i] = tm.download(sBucket, nameOfFileOnServer, file);
	
		               
		        		ProgressListener progress = new ProgressListener() {
		        			final int index = localIndexOfDownload;
		        			@Override
		        			public void progressChanged(ProgressEvent event) {

								if( (8 != event.getEventCode()) && 	// 8 is a failed transfer, just use the internal retry to get things going again
									(16 != event.getEventCode()) && // 16 is a canceled transfer 
										mainActivity.transferStatusView != null &&
		        				   	download[index] != null)
		        				{							
		        					// when a chunk is complete, it transmits a "done" event. Ignore it or we will get tripped up with a perceived
		        					// complete file before it really it. If eventCode is 4, keep going on with the UNIQUEID stuff.
		        					int thisPhotoIdx = mainActivity.transferStatusView.getCurrentPhotoForDisplayIdx();		        					

		        					float percentEachWedge = 1.0f / (chunkLastIdx+1);
		        					
		        					TransferProgress transferred = download[index].getProgress();
		        					double percentTransferred = transferred.getPercentTransferred()/100.0;
		        					double numWedgesDone = chunkThisIdx;
		        					
		        					double percentToShow = numWedgesDone*percentEachWedge + (percentEachWedge*percentTransferred);
		        					
		        					mainActivity.updateProgressPercent((float)percentToShow, thisPhotoIdx);
		        				}
		        				
								if( event.getEventCode() == 4 )
		        				{
									Log.d("AmazonTaskDown", "DOWNLOAD COMPLETE: " + sDownloadFullPath + " " + uniqueIDs[multifileUniqueIDIdx] 
											+ ", chunkThisIdx: " + chunkThisIdx + ", chunkLastIdx: " + chunkLastIdx );
									
									String actualFileName = sDownloadFullPath;

									if( mainActivity.transferStatusView != null )
									{
										int thisPhotoIdx = mainActivity.transferStatusView.getCurrentPhotoForDisplayIdx();											
				        				float percentToShow = ((float)(chunkThisIdx + 1))/(chunkLastIdx + 1);					        				
	        							
				        				mainActivity.updateProgressPercent(percentToShow, thisPhotoIdx);
									}
									
									// resolve any missing chunks?
									if( chunkLastIdx > 0 && chunkThisIdx == chunkLastIdx )
									{
										// the last chunk has arrived, put all the little chunks together.
										
										int lastDashIdx = sDownloadFullPath.lastIndexOf('-');
										int lastPeriodIdx = sDownloadFullPath.lastIndexOf('.');
										
										// take the full path, and chop off the edges for the base name, and the extension
										String baseName = sDownloadFullPath.substring(0, lastDashIdx);	
										String extension = sDownloadFullPath.substring(lastPeriodIdx);
										
										// assemble the filename from the chopped up chunks
										String filenameOnly = "";
										
										int lastSlashIdx = sDownloadFullPath.lastIndexOf('/');
										filenameOnly = sDownloadFullPath.substring(lastSlashIdx+1, lastDashIdx);
										
										// assemble the new name!
										String finalFullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MelraRio/" + filenameOnly + extension;
										File finalFile = new File(finalFullPath);
										
										actualFileName = finalFile.getAbsolutePath();
										
										OutputStream output = null;
										boolean mergeFailed = false;
										try {
											output = new BufferedOutputStream(new FileOutputStream(finalFile));
									        for (int idx = 0; idx <= chunkLastIdx; idx++)
									        {   		        	
												System.out.println( "  partial chunk " + idx);
												
												// pick up the next chunk
												String fileNameStr = baseName + "-" + idx + extension;													
												InputStream is = new FileInputStream(fileNameStr);
												stream(is, output);

												// incrementally remove the partial file																										
												deleteFile(fileNameStr);
									        } // for (int idx = 0
										        
										} catch (Exception e) {
											e.printStackTrace();
											mergeFailed = true;
										} finally {
											try {
												if( null != output )
												{
													output.flush();
													output.close();
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}		

										
										if( mergeFailed )
										{
											finalFile.delete();
											removeFromGallery(multifileUniqueIDIdx);
											downloadComplete(localIndexOfDownload, "DOWNLOAD ERROR", mainActivity.numReceivedOnTransfer, mainActivity.totalFileSizeReceivedKB, mainActivity.totalVideoDurationSeconds);
											return;
										}

										// add to total received file size
										mainActivity.totalFileSizeReceivedKB += (finalFile.length() / 1024);
									}				
									
									// is this the last chunk of a complete set? 
									if( 0 == chunkLastIdx ||
										(chunkLastIdx > 0 && chunkThisIdx == chunkLastIdx) )
									{
										// file is recreated - let's do a scan and put it in the photos library
										final String finalFileName = actualFileName;
										scanFile(finalFileName); 

										((Activity) mainActivity).runOnUiThread(new Runnable() {
							                @Override
							                public void run() {
							                	
							                	if( mainActivity.transferStatusView != null )
							                	{
									    		    mainActivity.transferStatusView.incrCurrentPhoto();
									    		    mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_RECEIVING, TransferStatusView.TRANSMISSION_TYPE_AWS);
									    		    mainActivity.transferStatusView.invalidate();	
							                	}
							                }
						                });
										
										int mediaTypeThisDownload = 0;
										if( null != mainActivity.transferStatusView )
										{
											mediaTypeThisDownload = mainActivity.transferStatusView.getMediaType();
										}
			        					mainActivity.downloadComplete(actualFileName, uniqueIDs[multifileUniqueIDIdx], true, mediaTypeThisDownload);
	        			            	            			                		
			        					// blow away thumbNails now
			        					appG.thumbnailForDownload = null;
	        			            	
	        			            	// record the fact that ONE MORE FILE has been downloaded
		        				    	mainActivity.numReceivedOnTransfer++;
	        			            	
		        				    	// add to total duration
		        				    	mainActivity.totalVideoDurationSeconds += videoDuration;
		        				    	
	        			            	// let the server know things have returned OK
	        			            	downloadComplete(localIndexOfDownload, "GOOD DOWNLOAD", mainActivity.numReceivedOnTransfer, mainActivity.totalFileSizeReceivedKB, mainActivity.totalVideoDurationSeconds);
									}
									else
									{
										// this chunk isn't the last one, free the slot
										download[i] = null;	
										downloadReserved[i] = false;	
									}
		        				}
		        			}
		        		};		        		
		        		
		        		download[i].addProgressListener(progress);	    	        			    	    	

		                 // block and wait for the download to finish
		    			download[i].waitForCompletion();		                
	        		
	        	}
	        	catch (AmazonServiceException e)
	        	{ 
	    			
		    		if( myLoc.PARAMETER_TIMEOUT_AMAZON_FILE_EXISTS*1000 + timeTaskDownStarted >= System.currentTimeMillis() 
		    				&& cancelAWSDownloadFlag == false)
		    		{
		    			System.out.println("--------->DOWNLOADING ATTEMPT: GONNA LOOK AGAIN");
		    			new Timer().schedule(new java.util.TimerTask() {
					        	public void run() {
									downloadPhotoS3(nameOfFileOnServer, i, multifileUniqueIDIdx, timeTaskDownStarted, chunkThisIdx, chunkLastIdx, videoDuration);

								}

					    }, 1000); //1 second				    			    
						    			    	        		
		    		}
					else
		    		{
						
	    				removeFromGallery(multifileUniqueIDIdx);
		    			// timed out / canceled
	    			    downloadComplete(i, "TIMEOUT 1", mainActivity.numReceivedOnTransfer, mainActivity.totalFileSizeReceivedKB, mainActivity.totalVideoDurationSeconds);
		    			
		    		}
	        	}
	    		catch (AmazonClientException eee)
	    		{
	        		System.out.println("---------------------------------------------- DOWNLOAD ERROR EEE: " + eee);
					
    				removeFromGallery(multifileUniqueIDIdx);
	    			// timed out / canceled
    			    downloadComplete(i, "TIMEOUT 2", mainActivity.numReceivedOnTransfer, mainActivity.totalFileSizeReceivedKB, mainActivity.totalVideoDurationSeconds);    		
	    		}
	    		catch (Exception ee)
	    		{
	        		System.out.println("---------------------------------------------- DOWNLOAD ERROR EE: " + ee);
					
    				removeFromGallery(multifileUniqueIDIdx);
	    			// timed out / canceled
    			    downloadComplete(i, "DOWNLOAD ERROR", mainActivity.numReceivedOnTransfer, mainActivity.totalFileSizeReceivedKB, mainActivity.totalVideoDurationSeconds);    		
	    		}
			finally
			{
				if( null != tm )
				{
					tm.shutdownNow();
				}
			}
			return null;
	        }
	        
	        public void stream(InputStream in, OutputStream out) throws IOException {
	            byte[] buf = new byte[16384];
	            try {
	                while (true) {
	                    int bytesRead = in.read(buf, 0, buf.length);
	                    if (-1 == bytesRead) {
	                        return;
	                    }
	                    out.write(buf, 0, bytesRead);
	                }
	            } catch (IOException e) {
	                throw e;
	            } finally {
	                try {
						in.close();
						out.flush();

	                } catch (Exception e) {
	                }
	            }

	        }
	        
	        private void removeFromGallery(final int index_) 
	        {        	
	        	// we are done, remove the download marker from the gallery
	        	mainActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {	
	                	
	    		   		mainActivity.removefromGallery(uniqueIDs[index_]); 
	                }

	            });        	
	        }
	        
	        private void downloadComplete(final int downloadTaskThatJustCompletedIdx_, final String msg_, 
	        								final int numReceived_, final long totalFileSizeKB_, final long totalVideoDurationSeconds_)
	        {
		        try
		        {
		        	{
		    		   	// mark the object as null, but don't reset index back to 0, or you can wind up pounding a null object with abort()
		    		   	download[downloadTaskThatJustCompletedIdx_] 	= null;
		    		   	downloadReserved[downloadTaskThatJustCompletedIdx_] = false;
		    		   	
						if( s3DownloadsAllStarted )
						{
							// are there any downloads remaining? -- check each one in the array to see if it is null and not reserved
							
							boolean doneDownloading = true;
							for (int i=0; i < download.length; i++)
							{								
								if( null != download[i] || (download[i] == null && downloadReserved[i] == true) )
								{
									// yep, still needing work
									doneDownloading = false;
									break;
								}
							}
							
							if( doneDownloading )
							{
		        		    	if( null != mainActivity.transferStatusView )
		        		    	{
		    		                mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_COMPLETE, TransferStatusView.TRANSMISSION_TYPE_AWS);		        		    		
		        		    	}
								
								
			    	   			// let the server know things have returned OK
		            			updateParseWithNumReceived(downloadObjIDStr, mainActivity.numReceivedOnTransfer, totalFileSizeKB_, totalVideoDurationSeconds_);
		            			
		            			// let's hang on to the box briefly on the screen before we remove it
		            			removeTransferStatusView(AUTO_REMOVE_STATUS_DELAY_MILLIS, "t2", "");
								
							}
							
						}
		        	}		
		        }
		        catch (Exception e)
		        {
		        	_utils.reportException(e, "AmazonTaskDown", "downloadComplete");
		        }
	        }	        
	    }// end AmazonTaskDown Class    
   
   private void updateParseWithNumReceived(String sSendObjectID_, final int numReceived_, final long totalFileSizeKB_,  final long totalVideoDurationSeconds_)
   {
		try
		{
			String parseTable = "SendFoto";
			if( isForMessages )
			{
				parseTable = PARSE_TABLE_MESSAGES;
			}
			ParseQuery<ParseObject> query = ParseQuery.getQuery(parseTable);
	
			query.whereEqualTo("objectId", sSendObjectID_);
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> resultList, ParseException e) {
	
					try
					{
						if (resultList == null || 
							resultList.size() == 0 ||
							null != e )
						{
							return;
						}						
					
					    for (ParseObject foto : resultList) {
					        // found a match. Perfect!					    	
				 
					    	foto.put("photosreceived", numReceived_);					    	
					    	foto.put("xfermethod", "AWS");
					    	foto.put("totalfilesize", totalFileSizeKB_);
					    	if( totalVideoDurationSeconds_ > 0 )
					    	{
					    		foto.put("videodurationreceived", totalVideoDurationSeconds_);
					    	}
					    	
					    	// try a Save Immediately here - this has no UI elements in it
							foto.saveInBackground();
	
					    	break;
					    }
						
					}
					catch (Exception eee)
					{
						_utils.reportException(eee, "Transport", "updateParseWithNumReceived");
					}
					
				}
			});		
			
			
		}
		catch (Exception ee2)
		{
		}
		
   }

	public int PhotoSize(String aPath) {
		int retVal = 0;

		File file = new File(aPath);

		if (null != file)
			retVal = (int) file.length();

		return retVal;

	}

    public void writeFile(final byte[] data, final String fileName) throws IOException {
		FileOutputStream out = new FileOutputStream(fileName);
		out.write(data);
		out.close();
	}
    
    public void deleteFile(String path) {

		if( path.indexOf("TMMFOLDER") != -1 )
		{
			// extra check, this is not a full media filename but rather a temp chunk file
		    File f = new File(path);            
		    f.delete();            
		}
	}		
	
	public String extractFileName(String []path, int multifiles)
	{
		String res = "";
		for (int i = 0; i < multifiles; i++)
		{
			res += extractFileName(path[i]);
			if( i < multifiles - 1)
			{
				res += " ";
			}
		}
		
		return res;
	}
    
    public String extractFileName(String path) {
		String name6 = "";


		File f = new File(path);
		name6 = f.getName().replaceAll("\\s","");
		name6 = name6.replaceAll("\\(", ""); 
		name6 = name6.replaceAll("\\)", "");   
		name6 = name6.replaceAll(" ", "");  
		name6 = name6.replaceAll("'", ""); 
		
		return name6;
	}   
    
	public String decodeFile(String path, String name_prepend_) {
		String strMyImagePath = null;
		
		try
		{
			Bitmap scaledBitmap = null;
	
			int maxSizeThreshholdInKB = myLoc.PARAMETER_MID_QUALITY;	// act like low quality, always upload lo-res pics now
			
			int sizeOfFullFile = PhotoSize(path);
			if( ((sizeOfFullFile)) < (maxSizeThreshholdInKB*1024) )
			{				
				return path;
			}
	      
			
			int compress = myLoc.PARAMETER_MID_COMPRESSION; // act like mid, always upload lo-res pics now
		    
		    long maxWidthHeight = ScalingUtilities.getMaxDimensionsForBitmap(); 
		    	    
		    // Bitmap object
	    	int ratio = ScalingUtilities.calculateCompressionRatio(path,maxWidthHeight);	    			    	
		    
		    boolean success = false;
		    boolean hitOutOfMemory = false;
		    boolean badFile = false;
		    // this will try 5 times to successfully create the Bitmap, halving the resolution (by doubling ratio) each time it runs out of memory
		    int count = 0;
		    while( !success && count < 5 && !badFile )
		    {

		    	count++;
		    	// try to decode (and downsample) the image
		    	try{	    		
		    						
					scaledBitmap = ScalingUtilities.decodeFile(path, ratio);
					
					if(null != scaledBitmap)
					{
					    scaledBitmap = appG.adjustRotation(scaledBitmap, path);
					    success = true;
					}
					else
					{
						// this function returns null if is a bad file
						badFile = true;
					}					

	    		} catch (Throwable errorBadAlloc) {
	    			// failed to allocate memory, up the ratio even more and try again
	    			hitOutOfMemory = true;
					System.out.println("FAILED MEMORY ALLOCATION " + count);
					ratio = ratio*2;					
	    		}	    		
		    	
		    }
		    
		    
	
		    if( !success )		    
		    {
		    	String reasonStr = "isNullFile:" + badFile + ", outofmemory: " + hitOutOfMemory;
		    	if( hitOutOfMemory )
		    	{
		    		_utils.reportToParse("Bad file", reasonStr, "Transport", "decodeFile");
		    	}
		        
	    	    // couldn't get the file at all
		    	System.out.println("Transport:decodeFile: FAILED loading file. " + reasonStr);
			    return path;
		    }
			
	    	int scaledW = scaledBitmap.getWidth();
	    	int scaledH = scaledBitmap.getHeight();
	    	
			String tempName = name_prepend_ + extractFileName(path);
	    	strMyImagePath = createTempFileForUploading(scaledBitmap, tempName , compress, Bitmap.CompressFormat.JPEG);
	    	    
	    	File f = new File(strMyImagePath);	    	    
			long fileSizeKB = f.length()/1024;
			
			// shrink the image until it is under the size threshold
			int maxIterations = 5;
			int currentIteration = 0;
			while( fileSizeKB > maxSizeThreshholdInKB && currentIteration < maxIterations )
			{	    
			    
		    	scaledW = (int) (scaledW * 0.75f);
		    	scaledH = (int) (scaledH * 0.75f);
		    	scaledBitmap = ScalingUtilities.createScaledBitmap(scaledBitmap, scaledW, scaledH, ScalingUtilities.ScalingLogic.FIT);
	
		    	strMyImagePath = createTempFileForUploading(scaledBitmap, tempName , compress,Bitmap.CompressFormat.JPEG);
	
			    f = new File(strMyImagePath);	    
				fileSizeKB = f.length()/1024;	
				
				currentIteration++;
			}
			
			mainActivity.utils.recycleBitmap(scaledBitmap);
			
			
			
		}
		catch (Throwable th)
		{
			th.printStackTrace();			
			_utils.reportThrowable(th, "Transport", "decodeFile");
		}

		// if the temp one was created, send through the temp file, otherwise send back the full size path (small pic)
		if( null != strMyImagePath )
		{
			path = strMyImagePath;
		}
		
		return path;
	}
    
    public String createTempFileForUploading(Bitmap scaledBitmap_, String name_, int compressQuality_, Bitmap.CompressFormat compressionFormat_)
    {
    	String strMyImagePath = null;
    	
    	try
    	{
	    	String extr = Environment.getExternalStorageDirectory().toString();	    	
	    	File mFolder = new File(extr + "/TMMFOLDER");
	    	
	        if(!mFolder.exists())
	        {
	            mFolder.mkdir();
	        }
	   
		    File f = new File(mFolder.getAbsolutePath(), name_);
		    
		    
		    strMyImagePath = f.getAbsolutePath();
		    FileOutputStream fos = null;
		    try {
		        fos = new FileOutputStream(f);
		        scaledBitmap_.compress(compressionFormat_, compressQuality_, fos);
		        fos.flush();
		        fos.close();
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
    	}
    	catch (Exception eee)
    	{
        	_utils.reportException(eee, "Transport", "createTempFileForUploading");
        	
        	// beyond recovery with these errors...
        	strMyImagePath = null;
    	}
    	
    	return strMyImagePath;
    	
    }
    
    public Date substractTime(Date startingDate, int mstime)
    {
    	GregorianCalendar gc = new GregorianCalendar();     	
    	gc.setTime(startingDate);
    	gc.add(GregorianCalendar.SECOND , mstime);
    	
    	Date result = gc.getTime();
    	
    	return result;
    	
    }
    
    public void InputPassword(String answer, final ParseObject foto, final String ObjID, final String ObjName, final int multifiles, final String deviceIDOfSendingDevice, final String osTypeOfSendingDevice )
    {
    	    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

    	alert.setTitle(mainActivity.getString(R.string.PASSWORD_TITLE));
    	alert.setMessage(mainActivity.getString(R.string.PASSWORD_MSG) );

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(mContext);
    	alert.setView(input);

    	input.setText("");

    	input.setInputType(InputType.TYPE_CLASS_NUMBER);

    	input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
    	
    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		String password = input.getText().toString();
    		
    		if( password.compareTo(answer) == 0 )
    		{
	    		// user has entered the correct password. Go ahead with the download
    			mainActivity.lastPasswordUsed = password;
    			mainActivity.lastDeviceID = foto.getString("deviceid");
    			
			    askBeforeDownloading(foto, ObjID, deviceIDOfSendingDevice, osTypeOfSendingDevice, ObjName, multifiles, false);
    		}
    		else
    		{
    			// nope, the one on the record doesn't match OUR password!    			
    			mainActivity.removefromGallery(uniqueIDs[0]);
				Toast.makeText(mainActivity.getBaseContext(), mainActivity.getString(R.string.SORRY_PASSWORD_DOES_NOT_MATCH), Toast.LENGTH_LONG).show();  																			    		    			
    		}
    		
    		// keep the soft keyboard hidden afterwards
    		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		

    	}
    	});
    
    	alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,
	                int whichButton) {
	        		mainActivity.removefromGallery(uniqueIDs[0]);
	        }
    	} );
    	
    	alert.show();    	    
    	
    	
    }
    
    private String getAWSAccountID()
    {
    	String str1 = myLoc.PARAMETER_A5 + myLoc.PARAMETER_A6;
    	
    	String str2 = str1.substring(1) + str1.charAt(0);
    	
    	return str2;    	
    }

    private String getAWSCognitoPool()
    {	    	
    	String str1 = myLoc.PARAMETER_A7 + myLoc.PARAMETER_A8;
    	
    	String str2 = str1.substring(1) + str1.charAt(0);
    	
    	return str2;
    	
    }    

	private String getIpAddress2() {
	    String ip = "";
	    try {
	        Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
	                .getNetworkInterfaces();
	        while (enumNetworkInterfaces.hasMoreElements()) {
	            NetworkInterface networkInterface = enumNetworkInterfaces
	                    .nextElement();
	            Enumeration<InetAddress> enumInetAddress = networkInterface
	                    .getInetAddresses();
	            while (enumInetAddress.hasMoreElements()) {
	                InetAddress inetAddress = enumInetAddress.nextElement();

	                if (inetAddress.isSiteLocalAddress()) {
	                    ip = inetAddress.getHostAddress();
	                }
	            }

	        }

	    } catch (SocketException e) {
			_utils.reportException(e, "Transport", "getIpAddress2");
	        ip += "Something Wrong! " + e.toString() + "\n";
	    }

	    return ip;
	}
   
	
	public Bitmap createTinyThumbOLD(String sDownloadFullPath_) 
	{	    		
		Bitmap tmpBM = null;
		try
		{
		    // Bitmap object
		    int ratio = ScalingUtilities.calculateCompressionRatio(sDownloadFullPath_,40000);	
		    tmpBM = ScalingUtilities.decodeFile(sDownloadFullPath_, ratio);

			if( null == tmpBM )
			{
				System.out.println("Transport::createTinyThumb: decodFile returned null");				
			}
			else
			{
				// square'ify the image
				int min = Math.min( tmpBM.getWidth(), tmpBM.getHeight() );
				tmpBM = Bitmap.createBitmap(tmpBM, 
											(tmpBM.getWidth()-min)/2, 
											(tmpBM.getHeight()-min)/2, 
											min, 
											min);
				tmpBM = appG.adjustRotation(tmpBM, sDownloadFullPath_);
				tmpBM = ScalingUtilities.createScaledBitmap(tmpBM, 100, 100, ScalingUtilities.ScalingLogic.FIT);
			}
			
		}
		catch (Exception e)
		{			
		}
		
		return tmpBM; 		
	}	
	
	
    public void cancelObjectMatchQuery() {
    	
        Thread thread = new Thread() {

    		@Override
    		public void run() {
            	
            	objectMatchCanceled = true;
            	
            	if( null != query )
            	{
            		query.cancel();
            	}       
            	
            	mainActivity.removeDownloadAndGenericFrame();
    		}        	
        };
        thread.start();        
    } 
    
	public String getChunkString(String []path, int multifiles)
	{
		String res = "";
		for (int i = 0; i < multifiles; i++)
		{
			res += getNumChunks(path[i]);
			if( i < multifiles - 1)
			{
				res += " ";
			}
		}
		
		return res;
	}
	
    private int getNumChunks(String myPath_) {
		int numChunks = 0;

		File f = new File(myPath_);
		long sizeInBytes = f.length();

		numChunks = (int) (sizeInBytes / CHUNK_SIZE);
		int remainder = (int) (sizeInBytes % CHUNK_SIZE);
		if (remainder > 0) {
			numChunks++;
		}

		return numChunks;

	}	
    
  public void scanFile(final String myPath)
  {
	  	mainActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	    	
				MediaScannerConnection.scanFile(mainActivity.mContext, new String[]{ myPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
		
					@Override
					public void onScanCompleted(final String path, Uri uri) {

						// show the scanned file in the status window
				    	final String finalPath = path;
				    	mainActivity.runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
								if( null != mainActivity.transferStatusView )
						    	{						        
							    	Bitmap tinyThumb = _utils.createTinyThumb(finalPath, mainActivity.transferStatusView.mediaType, 3);
							    	mainActivity.transferStatusView.setCurrentPhoto(tinyThumb);									    													    		    
		        					mainActivity.transferStatusView.invalidate();
							    	
						    	}
						    }
						});
										
						
					}
				
				});
		    }
		});	  
  }

	class AmazonTaskUp extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... params)
		{
			String fullPathStr = params[0];
			String myObjID = params[1];
			int index = Integer.parseInt( params[2] );
			String myUID = params[3];
			String sFullVersion = params[4];
			String sBucketName = params[5];
			String awsFileName = params[6];

			boolean fullVersion = false;
			if( null != sFullVersion && sFullVersion.trim().equals("true") )
			{
				fullVersion = true;
			}

			// low quality photos get shrunk into a temp file before uploading
			String tmpMyPath = fullPathStr;
			if( null != mainActivity.transferStatusView )
			{
				if( !fullVersion && mainActivity.transferStatusView.getMediaType() == 0 )
				{
					tmpMyPath = decodeFile(fullPathStr, "");
					updateTransferStatusViewPhoto(fullPathStr);
				}
			}
			else if( !fullVersion && 0 == mainActivity.viewMenuTabs.getSelectedTabIdx() )
			{
				tmpMyPath = decodeFile(fullPathStr, "");
				updateTransferStatusViewPhoto(fullPathStr);
			}
			String myPath = tmpMyPath;
			TransferManager tm = null;

			try
			{
				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
						mContext,
						getAWSAccountID(),
						"us-east-1:" + getAWSCognitoPool(),
						"arn:aws:iam::" + getAWSAccountID() + ":role/Cognito_MelraRioAppUnauth_DefaultRole",
						"arn:aws:iam::" + getAWSAccountID() + ":role/Cognito_MelraRioAppAuth_DefaultRole",
						Regions.US_EAST_1 );

				tm = new TransferManager(credentialsProvider);

				if( !fullVersion && 1 != mainActivity.viewMenuTabs.getSelectedTabIdx() )
				{
					// upload the (shrunk) file in one piece
					File myfile = new File(myPath);
					extractFileName(myPath);
					long timeStart = System.currentTimeMillis();
					upload[index] = tm.upload(sBucketName, awsFileName, myfile);

					if( !waitForUploadToComplete(index, timeStart, 0, 1) )
					{
						incrTransferStatusViewNum();
						doUploadComplete(myUID, index, true, myObjID);
						if( !fullVersion )
						{
							deleteFile(myPath);
						}
					}
					else
					{
						System.out.println("-----------------------------------------------upload timed out");
						doUploadComplete(myUID, index, false, myObjID);
					}
				}
				else
				{
					// full quality and videos go up in chunks
					updateTransferStatusViewPhoto(fullPathStr);
					boolean timedOutOrCanceledBecauseSocketTakingOver = doChunkUpload(myPath, tm, index, awsFileName.substring(0, awsFileName.length() - extractFileName(fullPathStr).length() - 1), sBucketName);
					incrTransferStatusViewNum();

					if( !cancelAWSUploadFlag )
					{
						if( timedOutOrCanceledBecauseSocketTakingOver )
						{
							doUploadComplete(myUID, index, false, myObjID);
						}
						else
						{
							doUploadComplete(myUID, index, true, myObjID);
						}
					}
				}
			}
			catch (AmazonServiceException e)
			{
				int errorCode = e.getStatusCode();
				System.out.println("-----------------------------------------------ERROR E: " + errorCode);
				doUploadComplete(myUID, index, false, myObjID);
			}
			catch (AmazonClientException eee)
			{
				System.out.println("-----------------------------------------------TIMEOUT ERROR EE" + eee);
				doUploadComplete(myUID, index, false, myObjID);
			}
			catch (Exception ee)
			{
				System.out.println("-----------------------------------------------ERROR EEE: " + ee);
				doUploadComplete(myUID, index, false, myObjID);
			}
			finally
			{
				if( null != tm )
				{
					tm.shutdownNow();
				}
			}

			return null;
		}

		private void uploadOneChunkToAWS(TransferManager tm, String pathToChunk_, int uploadIndex_, String myObjectID_, String bucketName_)
		{
			String filename = extractFileName(pathToChunk_);
			File myfile = new File(pathToChunk_);
			myfile.length();
			upload[uploadIndex_] = tm.upload(bucketName_, myObjectID_ + "-" + filename, myfile);
		}

		// returns true if the upload timed out or was canceled
		private boolean doChunkUpload(String pathToFullFile_, TransferManager tm_, int uploadIndex_, String myObjectID_, String bucketName_)
		{
			File imgFile = new File(pathToFullFile_);
			int numChunks = getNumChunks(pathToFullFile_);

			String baseOutputFileName = extractFileName(pathToFullFile_);
			String extensionName = "";
			if( numChunks > 1 )
			{
				// chunk names get the chunk index inserted before the extension
				int idx = baseOutputFileName.lastIndexOf('.');
				if( idx > 0 )
				{
					extensionName = baseOutputFileName.substring(idx);
					baseOutputFileName = baseOutputFileName.substring(0, idx);
				}
				baseOutputFileName = baseOutputFileName + "-";
			}

			ArrayList<String> nameList = null;
			boolean timedOut;
			if( numChunks > 1 )
			{
				try {
					nameList = splitFile(imgFile, CHUNK_SIZE, baseOutputFileName, extensionName);
					numChunks = nameList.size();
				} catch (IOException e) {
					e.printStackTrace();
				}

				System.currentTimeMillis();
				timedOut = false;
				for (int i = 0; i < numChunks; i++)
				{
					if( !timedOut && !cancelAWSUploadFlag )
					{
						long timeStart = System.currentTimeMillis();
						uploadOneChunkToAWS(tm_, nameList.get(i), uploadIndex_, myObjectID_, bucketName_);
						timedOut = waitForUploadToComplete(uploadIndex_, timeStart, i, numChunks);
					}

					// remove the temp chunk file
					deleteFile(nameList.get(i));
				}

				if( cancelAWSUploadFlag )
				{
					timedOut = true;
				}

				return timedOut;
			}

			uploadOneChunkToAWS(tm_, pathToFullFile_, uploadIndex_, myObjectID_, bucketName_);
			timedOut = waitForUploadToComplete(uploadIndex_, System.currentTimeMillis(), 0, 1);
			return timedOut;
		}

		private ArrayList<String> splitFile(File f, int idealChunkSize_, String baseOutputFileName_, String extensionName_) throws IOException
		{
			int numChunks = 0;
			int chunkSize = idealChunkSize_;
			long numBytes = f.length();
			f.getName();
			InputStream is = new FileInputStream(f);
			long totalBytesRead = 0;
			ArrayList<String> nameList = new ArrayList<String>();

			try
			{
				String extr = Environment.getExternalStorageDirectory().toString();
				File tmpFolder = new File(extr + "/TMMFOLDER");
				if( !tmpFolder.exists() )
				{
					tmpFolder.mkdir();
				}

				while( totalBytesRead < numBytes )
				{
					long bytesRemaining = numBytes - totalBytesRead;
					if( bytesRemaining < idealChunkSize_ )
					{
						chunkSize = (int) bytesRemaining;
					}

					byte[] buffer = new byte[chunkSize];
					int bytesRead = is.read(buffer, 0, chunkSize);
					if( bytesRead > 0 )
					{
						totalBytesRead += bytesRead;
						numChunks++;
					}

					String pathToTempFile = new File(tmpFolder.getAbsolutePath(), baseOutputFileName_ + (numChunks - 1) + extensionName_).getAbsolutePath();
					chunkWrite(buffer, pathToTempFile);
					nameList.add(pathToTempFile);
				}

				return nameList;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return nameList;
			}
			finally
			{
				is.close();
			}
		}

		private void chunkWrite(byte[] DataByteArray, String pathToTempFile_)
		{
			try
			{
				OutputStream output = null;
				try
				{
					output = new BufferedOutputStream(new FileOutputStream(pathToTempFile_));
					output.write(DataByteArray);
					output.flush();
				}
				finally
				{
					if( null != output )
					{
						output.close();
					}
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// returns true if the upload timed out
		private boolean waitForUploadToComplete(int index_, long timeStart_, int numChunksDone_, int numChunks_)
		{
			boolean timedOut = false;
			float percentEachWedge = 1.0f / numChunks_;
			TransferProgress transferred = upload[index_].getProgress();
			int thisPhotoIdx = (null != mainActivity.transferStatusView) ? mainActivity.transferStatusView.getCurrentPhotoForDisplayIdx() : 0;

			while( !upload[index_].isDone() && !timedOut )
			{
				double percentTransferredThisChunk = transferred.getPercentTransferred()/100.0;
				double percentToShow = numChunksDone_*percentEachWedge + (percentEachWedge*percentTransferredThisChunk);
				mainActivity.updateProgressPercent((float)percentToShow, thisPhotoIdx);

				if( myLoc.PARAMETER_TIMEOUT_AMAZON_UPLOAD_FOTO*1000 + timeStart_ < System.currentTimeMillis() )
				{
					timedOut = true;
					continue;
				}

				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			return timedOut;
		}

		private void doUploadComplete(final String myUID_, int uploadTaskThatJustCompletedIdx, final boolean success_, String objectID_)
		{
			try
			{
				upload[uploadTaskThatJustCompletedIdx] = null;
				uploadReserved[uploadTaskThatJustCompletedIdx] = false;

				if( s3UploadsAllStarted )
				{
					// are there any uploads remaining?
					boolean doneUploading = true;
					for (int i = 0; i < upload.length; i++)
					{
						if( null != upload[i] || uploadReserved[i] )
						{
							doneUploading = false;
							break;
						}
					}

					if( doneUploading )
					{
						if( null != mainActivity.transferStatusView )
						{
							if( null != mainActivity.transferStatusView.recipients )
							{
								mainActivity.msgUtils.updateToUsersAfterMessageUpload(mainActivity.transferStatusView.messageRowsToUpdateAfterSend);
							}

							mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_SEND_COMPLETE, TransferStatusView.TRANSMISSION_TYPE_AWS);

							if( null != mainActivity.transferStatusView.textAfterSendPhoneNumber )
							{
								mainActivity.utils.sendSMSForNonUserSend(mainActivity.transferStatusView.textAfterSendPhoneNumber);
							}
						}

						removeTransferStatusView(AUTO_REMOVE_STATUS_DELAY_MILLIS, "t1", objectID_);
					}
				}

				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainActivity.uploadComplete(myUID_, success_);
					}
				});
			}
			catch (Exception e)
			{
				System.out.println("Transport::doUploadComplete: Exception " + e);
				_utils.reportException(e, "AmazonTaskUpload", "doUploadComplete");
			}
		}
	}
   
}
