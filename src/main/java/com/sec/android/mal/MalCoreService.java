/*
 * Runs a bound Android service that serves IMALCoreAPI to callers whose uid owns a package
 * accepted by Utils.isAppAllowed. A client first registers a binder token, which becomes a
 * ClientTag in a shared list. startProfile then starts a DataAnalyticsSession under that tag,
 * keyed by a handle derived from the configuration file and profile name. stopProfile, unregister,
 * the session's finish callback and the client's death stop or drop those sessions. Every read or
 * change of the tag list and of any tag's session map happens under synchronized(mClientTags),
 * because binder calls arrive on several threads.
 */
package com.sec.android.mal;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.cbo.ClientRegisterationError;
import com.sec.malcoreobjects.cbo.ProfileAlreadyActive;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * MAL Service
 * Handles the client requests.
 */
public class MalCoreService extends Service{
    
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same stub, so all clients share one registration list.
		return mBinder;
	}

    @Override
    public void onCreate() {
    	Logger.d("onCreate");
    	super.onCreate();
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.d("onStartCommand");
    	
		if(intent != null){
	    	String action = intent.getAction();
	    	// Only this action logs the stored times; any other intent just passes to super.
	    	if(action != null && action.compareTo("com.sec.android.mal.coreservice.start") == 0){
	    		SharedPreferences settings = getSharedPreferences("MAL_preferences", MODE_PRIVATE);
	    	    Calendar shutdown_time = Calendar.getInstance();
	    	    Calendar bootup_time = Calendar.getInstance();

	    	    // A missing preference defaults to -1, one millisecond before the epoch, so the
	    	    // log shows an epoch-time date instead of failing.
	    	    shutdown_time.setTimeInMillis(settings.getLong("shutdown_time", -1));
	    	    bootup_time.setTimeInMillis(settings.getLong("bootup_time", -1));
	    	    Logger.i("Device boot time: " + DateFormat.getDateTimeInstance().format(bootup_time.getTime()));
	    	    Logger.i("Device shutdown time: " + DateFormat.getDateTimeInstance().format(shutdown_time.getTime()));    	    
	    	}
		}

		// The restart policy is whatever Service's default implementation returns.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
	    Logger.d("onDestroy");
	    super.onDestroy();
    }

	//Implementation of the IMALCoreAPI
	IMALCoreAPI.Stub mBinder = new IMALCoreAPI.Stub() {
		
		// One entry per registered token; the list also serves as the lock guarding every
		// ClientTag's session map.
		private List<ClientTag> mClientTags = new ArrayList<ClientTag>();
		
		// Passed to each session together with its ClientTag as the object tag; onFinished casts
		// it back and drops the finished handle under the same lock as the list.
		DataAnalyticsSession.SessionStatus mSessionCallback = new DataAnalyticsSession.SessionStatus() {
			@Override
			public void onFinished(Object objectTag, String requestHandle) {
				Logger.i("Removing stopped client session");
				ClientTag clientTag = (ClientTag)objectTag;
				synchronized (mClientTags) {
					clientTag.mSessions.remove(requestHandle);
				}
			}
		};

		/*
		 * Register an app as MAL client
		 */
		@Override
		public boolean register(IBinder token) throws RemoteException {
			
			// The uid is read before clearCallingIdentity, because after that getCallingUid
			// returns this service's own uid.
			int uId = Binder.getCallingUid();
        	// An unauthorised caller gets a RemoteException here, before any state changes.
        	validatePackageAccess(uId);
        	
			// From here the call runs with the service's own identity until
			// restoreCallingIdentity.
			long identity = Binder.clearCallingIdentity();
			Logger.i("register new client: "+uId);
				
			// Built before taking the lock; simply discarded when the token is already registered.
			ClientTag clientTag = new ClientTag(uId, token);

			synchronized (mClientTags) {
				//-- check if the token has already been used --
	        	int tagIndex = findTagIndex(token);
	        	
	        	if(tagIndex < 0){
	        		// When the client process dies, binderDied removes the tag and stops its
	        		// sessions. A token already dead throws here, before the tag is added.
	        		token.linkToDeath(clientTag, 0);
	        		mClientTags.add(clientTag);
	        		Logger.i("Client registered: "+uId);
	        		Logger.d("Client count updated: "+mClientTags.size());
	        	}
	        	else
	        		Logger.i("Client: "+uId+" already registered");
			}

			Binder.restoreCallingIdentity(identity);
			// Returns true both for a new registration and for a repeated one.
			return true;
        }

		/*
		 * Unregister an app as MAL client
		 */
		@Override
		public boolean unregister(IBinder token) throws RemoteException {
			
			validatePackageAccess(Binder.getCallingUid());
        	
			long identity = Binder.clearCallingIdentity();
			
			ClientTag clientTag = null;
			synchronized (mClientTags) {
				int tagIndex = findTagIndex(token);
				
				if(tagIndex >= 0){
					// Each session of the removed tag is stopped and the map emptied;
					// unlinkToDeath keeps binderDied from running later for this token.
					clientTag = mClientTags.remove(tagIndex);
					Set<String> keys = clientTag.mSessions.keySet();
					for (String key : keys) {
						DataAnalyticsSession session = clientTag.mSessions.get(key);
						if(session != null)
							session.stop();
					}
					clientTag.mSessions.clear();
					token.unlinkToDeath(clientTag, 0);
					Logger.i("Client unregistered: "+clientTag.getTag());
					Logger.d("Client count updated: "+mClientTags.size());
				}
			}
			
			Binder.restoreCallingIdentity(identity);
			// An unknown token is ignored and still gets true.
			return true;
        }
		
		/*
		 * Check if a registration is valid
		 */
		@Override
		public boolean isRegistered(IBinder token) throws RemoteException {
			
			boolean exists = false;
			validatePackageAccess(Binder.getCallingUid());
			long identity = Binder.clearCallingIdentity();

        	synchronized (mClientTags) {
        		int tagIndex = findTagIndex(token);
        		if(tagIndex >= 0)
        			exists = true;
			}
        	
        	Binder.restoreCallingIdentity(identity);
			return exists;
        }
		
		/**
		 * Start/Activate a qualification profile for a particular configuration
		 */
		@Override
		public String startProfile(IBinder token, String configurationFile, String profileName,
					String resultsDir, IMALCallback statusCallback, IMALCallback errorCallback,
					IMALCallback dataCallback) throws RemoteException {
			
			int uId = Binder.getCallingUid();
			Logger.i("Start profile request: "+profileName);
        	validatePackageAccess(uId);
	        	
        	long identity = Binder.clearCallingIdentity();
        	String sessionHandle = null;

        	// A null or empty configuration file or profile name skips all work and returns null
        	// without calling errorCallback.
        	if(configurationFile != null && profileName != null){
        		if(configurationFile.length() > 0 && profileName.length() > 0){

        			synchronized (mClientTags) {

        				// get the client tag first
        				int tagIndex = findTagIndex(token);
    					// The handle is Base64 of Utils.stringSHA1 over configuration file then
    					// profile name, so the same pair gives the same handle for every client.
    					// Base64.DEFAULT ends the string with a newline, and that newline is part
    					// of the handle. It is computed before the registration check so error
    					// callbacks can carry it.
    					sessionHandle = 
    							Base64.encodeToString(Utils.stringSHA1(""+configurationFile+profileName), Base64.DEFAULT);

    					if(tagIndex >= 0){

            				ClientTag clientTag = mClientTags.get(tagIndex);
            				// Duplicates are checked per client: a second start of the same pair
            				// by one client reports ProfileAlreadyActive and returns null.
            				String activeHandle = isActiveProfile(clientTag, configurationFile, profileName);
            				if(activeHandle == null){
    							// start a new session under this handle
    							DataAnalyticsSession dataSession = DataAnalyticsSession.start(getApplicationContext(), configurationFile, profileName,
    									resultsDir, sessionHandle, statusCallback, errorCallback, dataCallback, clientTag.getTag(), clientTag, mSessionCallback);
    							clientTag.addSession(sessionHandle, dataSession);
            				}
            				else{
            					//profile is already active
            					ProfileAlreadyActive e = new ProfileAlreadyActive(profileName, configurationFile, "profile already active");
            					String json = e.toJson();
            					// The error is delivered while the list lock is still held, and
            					// the method then returns null.
            					errorCallback.onResult(e.getType(), sessionHandle, json);
            					Logger.e("Profile already active");
            					sessionHandle = null;
            				}
    					}
    					else{
    						// client not registered
            				ClientRegisterationError e = new ClientRegisterationError("First register client");
            				String json = e.toJson();
            				errorCallback.onResult(e.getType(), sessionHandle, json);
            				Logger.e("Client not registered");
            				sessionHandle = null;
    					}
    				}
        		}
        	}
				
			Binder.restoreCallingIdentity(identity);
			return sessionHandle;
		}

		/** Stop/Deactivate a qualification profile
		 */
		@Override
		public boolean stopProfile(IBinder token, String requestHandle)	throws RemoteException {
			
			// Never set false, so stopProfile reports true whether or not a session was found.
			boolean success = true;
			validatePackageAccess(Binder.getCallingUid());
			long identity = Binder.clearCallingIdentity();
			
			Logger.i("Stop Profile: "+requestHandle);
			ClientTag clientTag = null;
			synchronized (mClientTags) {
				
				int tagIndex = findTagIndex(token);
				// get the client tag first
				if(tagIndex >= 0){
					clientTag = mClientTags.get(tagIndex);
					DataAnalyticsSession session = clientTag.mSessions.get(requestHandle);
					if(session != null){
						Logger.i("Profile Stopped: "+session.getConfiguration().getProfileName());
						// The handle stays in the map here; removing it is left to
						// mSessionCallback.onFinished.
						session.stop();
					}
					else
						Logger.i("No such handle found: "+requestHandle);
				}
				else{
					// client not registered
    				Logger.e("Client not registered");
				}
			}

			Binder.restoreCallingIdentity(identity);
			return success;
		}

		/**
		 * Check the status of a profile
		 */
		@Override
		public String isProfileActive(IBinder token, String configurationFile, String profileName)	throws RemoteException {
			
			validatePackageAccess(Binder.getCallingUid());
			long identity = Binder.clearCallingIdentity();
        	
			String handle = null;
			synchronized (mClientTags) {
				
				int tagIndex = findTagIndex(token);
				// get the client tag first
				if(tagIndex >= 0){
    				ClientTag clientTag = mClientTags.get(tagIndex);
    				// An unregistered token, or no matching session, leaves the handle null.
    				handle = isActiveProfile(clientTag, configurationFile, profileName);
				}
			}

			Binder.restoreCallingIdentity(identity);
			return handle;
		}
		
		/*
		 * find the index of a client tag
		 */
		private int findTagIndex(IBinder token){

			int index = 0;
			for (ClientTag tag : mClientTags) {
				// Tokens are compared by reference; within this process one remote binder arrives
				// as one IBinder object, so identity serves as the key. The scan is linear in the
				// number of clients.
				if(tag.mToken == token)
					return index;
				index++;
			}
			return -1;
		}
		
		/*
		 * Check if a profile is active
		 */
		private String isActiveProfile(ClientTag clientTag, String configurationFile, String profileName){

			// now search the sessions
			Set<String> keys = clientTag.mSessions.keySet();
			for (String key : keys) {
				DataAnalyticsSession session = clientTag.mSessions.get(key);
				if(session == null)
					continue;
				String sessionProfileName = session.getConfiguration().getProfileName();
				String sessionConfigurationFile = session.getConfiguration().getConfigurationFile();
				
				// Both the profile name and the configuration file must match exactly, case
				// included.
				if((sessionProfileName.compareTo(profileName) == 0) && (sessionConfigurationFile.compareTo(configurationFile) == 0))
					return key;
			}

			return null;
		}
		
		private void validatePackageAccess(int uid) throws RemoteException{
        	// check if any package running under the given uid is allowed to access MAL APIs
        	PackageManager pm = getPackageManager();
        	// getPackagesForUid returns null for an unknown uid, which leaves packageFound false
        	// and rejects the call. With a shared uid, one allowed package is enough.
        	String[] packages = pm.getPackagesForUid(uid);
        	boolean packageFound = false;
        	if (packages != null)
        	for (String packageName : packages) {
        		if(Utils.isAppAllowed(MalCoreService.this, packageName)){
        			packageFound = true;
        		}
			}
        	if(!packageFound)
        			throw new RemoteException("Calling process is not authorized to use MAL");
        }
		
		/*
		 * ClientTag represents a unique registration of a caller process
		 */
		final class ClientTag implements IBinder.DeathRecipient{
			
			/**
			 * Holds the caller's uid, used for logging and handed to each session as its tag.
			 */
			private int mTag = -1;
			private IBinder mToken = null;
			private HashMap<String, DataAnalyticsSession> mSessions = new HashMap<String,DataAnalyticsSession>();

			public ClientTag(int tag, IBinder token){
				mTag = tag;
				mToken = token;
			}
			
			@Override
			public void binderDied() {
				
				Logger.e("Binder Died: "+mTag);
				synchronized (mClientTags) {
					
					// ClientTag does not override equals, so indexOf finds this exact instance; it
					// gives -1 when unregister has already removed the tag.
					int index = mClientTags.indexOf(this);
					if(index >= 0){
						Logger.i("Removing dead client");
						ClientTag tag = mClientTags.remove(index);
						// The removed tag is this object, so its own sessions are stopped and then
						// cleared.
						Set<String> keys = mSessions.keySet();
						for (String key : keys) {
							DataAnalyticsSession session = mSessions.get(key);
							if(session != null)
								session.stop();
						}
						tag.mSessions.clear();
						Logger.d("Client count updated: "+mClientTags.size());
					}
					else
						Logger.i("no such client found");
				}
			}
			
			public int getTag(){
				return mTag;
			}
			
			public void addSession(String id, DataAnalyticsSession session){
				mSessions.put(id, session);
			}
		}
    };
}
