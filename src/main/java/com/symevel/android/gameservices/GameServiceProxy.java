/*
 * Connects the native game layer to one online game service, picked from the detected store type:
 * Google Play Games snapshots, or the Amazon games client with achievements and Whispersync
 * key-value data. Save, load and delete requests for named files become TaskData entries in mTasks
 * and run one at a time. nextTask runs on the UI thread, takes the head of the queue and starts a
 * store-specific AsyncTask from createTask; that task's onPostExecute clears mIsSyncingData and
 * calls nextTask again, so the queue drains in order while a progress dialog shows. A request made
 * while signed out is not queued; it is stored as the single pending after-login action, which
 * RunAfterLoginAction replays once onServiceSignInSucceeded runs. pauseTasks and resumeTasks
 * cancel the running task and later restart it.
 */
package com.symevel.android.gameservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.amazon.ags.api.AGFuture;
import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.model.SyncableNumber;
import com.amazon.ags.api.whispersync.model.SyncableString;
import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;
import com.symevel.android.gameservices.GameServiceUtils.ServiceAction;
import com.symevel.android.gameservices.GameServiceUtils.StoreTypes;
import com.symevel.android.tools.LogTags;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Vector;

import opengl.scenes.NativeInterface;

public class GameServiceProxy 
{
	/**
	 * The kind of work a queued TaskData carries; createTask switches on it to pick the save, load
	 * or delete factory for the current store.
	 */
	enum ETaskAction 
	{
		ETaskAction_Save,
		ETaskAction_Load,
		ETaskAction_Delete
	}
	
	/**
	 * Appended to a file name to form the Whispersync number key that holds that file's timestamp;
	 * for example "statistic.xml" pairs with "statistic.xml_TS". Only the Amazon load and save
	 * tasks use it.
	 */
	public static final String TIMESTAMP_SUFFIX = "_TS";	
	
	/**
	 * SyncGameFiles loads these five names and deleteSnapshots deletes them. Each name is the
	 * cloud snapshot or Whispersync key and also the local file name passed to GameServiceUtils.
	 */
	public static final String FILENAME_LATEST_SAVEGAME 	   = "latest_freegame.csav";
	public static final String FILENAME_CAMPAIGN_CAK_SAVEGAME  = "latest_campaign_cak.csav";
	public static final String FILENAME_CAMPAIGN_SEA_SAVEGAME  = "latest_campaign_seafarer.csav";
	public static final String FILENAME_STATISTICS   		   = "statistic.xml";
	public static final String FILENAME_GLOBAL_SETTINGS		   = "global_settings.csav";
	
	/**
	 * Bounds the recursion in processSnapshotOpenResult, which increments its counter before this
	 * check. Starting from 0: the calls see 1, 2 and 3, so a conflict that keeps recurring is
	 * resolved three times before null is returned.
	 */
	private final static int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
	
	/**
	 * Static, so every instance shares it and each constructor overwrites it. Every store branch
	 * in the class reads it. While it is Unknown, isSignedIn returns false and the create*Task
	 * factories return null.
	 */
	private static GameServiceUtils.StoreTypes mCurrentStore = GameServiceUtils.StoreTypes.Unknown;
	
	
	/**
	 * Set only in the Amazon onServiceReady callback. The Amazon achievement branch and the Amazon
	 * branch of openAchievementIntent do nothing while it is null.
	 */
	private AmazonGamesClient 	mAGSClient = null;
	/**
	 * init must set this before any task runs: nextTask posts through it, the Google paths cast it
	 * to CatanMain to get the API client, and the tasks read and write local files with it as the
	 * context.
	 */
	private Activity 			mMainActivity = null;
	private Context 			mAppContext = null;
	
	/**
	 * Requested each time the Amazon client is initialized, both in init and in signIn.
	 */
	EnumSet<AmazonGamesFeature> mAmazonGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
	
	/**
	 * Set by signIn and cleared by either sign-in outcome, so a second signIn during an attempt in
	 * progress does nothing.
	 */
	private boolean   				mIsSigningIn = false;
	
	// sync stuff
	private boolean mIsSyncingData = false;
	/**
	 * The AsyncTask that nextTask started last; pauseTasks cancels it. nextTask clears it only
	 * when it finds the queue empty.
	 */
	private AsyncTask<Void, Void, Object> mCurrentTask;
	/**
	 * The request being run. nextTask removes it from mTasks once started, so this field is its
	 * only record. pauseTasks puts it back at the head of the queue, and resumeTasks restarts the
	 * queue only while it is non-null.
	 */
	private TaskData mCurrentTaskData; 
	
	
	/**
	 * nextTask creates it when the first task starts and reuses it for the following ones. It is
	 * closed when the queue empties or pauseTasks runs.
	 */
	ProgressDialog mWaitForSyncDialog = null;
	
	// for ongoing sync processes
	private boolean mPaused = false;
	
	
	/**
	 * The one request replayed after the next successful sign-in. A later startAutoLoginWithAction
	 * overwrites it, and RunAfterLoginAction resets it to None.
	 */
	private ServiceAction 							mAfterLoginAction 		   = ServiceAction.None;
	/**
	 * Argument for mAfterLoginAction: a file name for the single-snapshot actions, an
	 * EAchievementType for SubmitAchievement, and null for the rest.
	 */
	private Object 									mAfterLoginActionMetaData  = null;
		
	
	
	

	/**
	 * Static, so only the first successful sign-in in the process triggers the full SyncGameFiles
	 * load. Later sign-ins skip it, including those on a newly created proxy.
	 */
	private static boolean mFirstStart = true;

	/**
	 * Achievements the native side can report. submitAchievement maps each constant to a Google
	 * string resource and to an Amazon id string. A new constant needs a case in both switches;
	 * otherwise its id stays empty and nothing is sent.
	 */
	public enum EAchievementType 
	{
		EAchievementType_LongStreet,
		EAchievementType_RessourcesCollector,
		EAchievementType_BrokeLongestStreet,
		EAchievementType_WinWithFivePointsAdvance,
		EAchievementType_RobberBaron,
		EAchievementType_TreasureHunter,
		EAchievementType_LoneWolf,
		EAchievementType_Villager_by_Conviction,
		EAchievementType_Explorer,
		EAchievementType_Knight_of_round_table,
		EAchievementType_Wholesaler,
		EAchievementType_On_Principle,
		EAchievementType_Domination,
		EAchievementType_Empire_Of_Catan,
		EAchievementType_Peace,
		EAchievementType_Coast_Road,
		EAchievementType_Monoculture,
		EAchievementType_Trading_Skills,
		EAchievementType_Rule_Them_All,
		EAchievementType_Defender_Of_The_Realm,
		EAchievementType_King_Of_All_Trades,
		EAchievementType_Wall_Builder,
		EAchievementType_Wood_For_Sheep,
		EAchievementType_Omnipresent,
		EAchievementType_Troublemaker,
		EAchievementType_Outsourcing,
		EAchievementType_BrawnBeforeBrains,
		EAchievementType_VeteranKnight
	}

	// queued sync tasks
	private Vector<TaskData>  mTasks = new Vector<TaskData>();		
	/**
	 * One queued request: the file name, used as both cloud key and local file, and the action to
	 * apply to it.
	 */
	private class TaskData
	{
		String 		 mFilename;
		ETaskAction mAction;
				
		public TaskData(String filename, ETaskAction action)
		{
			mFilename = filename;
			mAction = action;			
		}		
	}
	
	

	/**
	 * Stores the detected store type in the shared static field. Google Play services are set up
	 * here only when the store is Google Play and useGoogle is true; in other cases signIn sets
	 * them up on first use.
	 */
	public GameServiceProxy(boolean useGoogle)
	{
		mCurrentStore = GameServiceUtils.getCurrentStoreType();
		
		if(mCurrentStore == StoreTypes.GooglePlay && useGoogle)
		{
			CatanMain.mUseGoogleServices = true;
			CatanMain.getInstance().setupPlayServiceHelper();
		}
	}

	
 
	/**
	 * Does nothing when data sync is off. When signed in, the delete is appended to the queue and
	 * nextTask is asked to run; if a task is already running, nextTask leaves this one queued
	 * until that task's onPostExecute calls it again. When signed out, the delete becomes the
	 * pending after-login action, with the file name as metadata.
	 */
	public void deleteSnapshot(String filename)
	{
		if(NativeInterface.IsGameServiceDataSyncEnabled())
		{
			if (isSignedIn()) 
			{
				mTasks.add(new TaskData(filename, ETaskAction.ETaskAction_Delete));
				nextTask("delete " + filename);
			}
			else
			{	
				startAutoLoginWithAction(ServiceAction.DeleteSnapshot, filename);
			}
		}
	}
		

	/**
	 * When signed out, the login is started once and all five deletes run after it, as the
	 * pending after-login action holds only one file.
	 */
	public void deleteSnapshots()
	{
		// With sync disabled this falls through to the five calls, and each of them returns at
		// once.
		if(NativeInterface.IsGameServiceDataSyncEnabled() && !isSignedIn())
		{
			startAutoLoginWithAction(ServiceAction.DeleteSnapshots, null);
			return;
		}
		deleteSnapshot(FILENAME_GLOBAL_SETTINGS);
		deleteSnapshot(FILENAME_LATEST_SAVEGAME);
		deleteSnapshot(FILENAME_CAMPAIGN_SEA_SAVEGAME);
		deleteSnapshot(FILENAME_CAMPAIGN_CAK_SAVEGAME);
		deleteSnapshot(FILENAME_STATISTICS);
	}


   	/**
   	 * Keeps the activity and context for the tasks and callbacks. Only Amazon is initialized here,
   	 * and its callback reports the outcome. For Google Play nothing starts here; sign-in goes
   	 * through signIn or startServicesLogin.
   	 */
   	public void init(Activity activity, Context context)
  	{	
   		mMainActivity = activity;
   		mAppContext = context;
   		
   		if(mCurrentStore != StoreTypes.GooglePlay)
   		{
   			if(mCurrentStore == StoreTypes.Amazon)
   			{
   				AmazonGamesClient.initialize(mMainActivity, mAmazonCallback, mAmazonGameFeatures);
   			}
   		}
   	}
 
   	
   	/**
   	 * For Amazon, an initialized client counts as signed in. Any other store reports false, so
   	 * each sync call on such a store takes the login path.
   	 */
   	public boolean isSignedIn()
   	{
   		if(mCurrentStore == StoreTypes.GooglePlay)
   			return CatanMain.getInstance().isSignedIn();
   		else if(mCurrentStore == StoreTypes.Amazon)
   		{
   			return AmazonGamesClient.isInitialized();
   		}  			
   		
   		return false;
   	}
   
   
    /**
     * Same rules as deleteSnapshot: nothing when sync is off, queued when signed in, and stored as
     * the LoadSnapshot after-login action otherwise.
     */
    public void loadSnapshot(String filename)
    {
    	if(NativeInterface.IsGameServiceDataSyncEnabled())
		{
			if (isSignedIn()) 
			{			
				mTasks.add(new TaskData(filename, ETaskAction.ETaskAction_Load));
				nextTask("load " + filename);
			}
			else
			{	
				startAutoLoginWithAction(ServiceAction.LoadSnapshot, filename);
			}
		}
    }
    
    
	/**
	 * Releases the Amazon client. pauseTasks then cancels the running task and requeues it so
	 * resumeTasks can restart it.
	 */
	public void onPause()
  	{	
   		if(mCurrentStore == StoreTypes.Amazon)
   		{
   			if(AmazonGamesClient.isInitialized())
   			{
   				AmazonGamesClient.release();
   			}
   		}
   		
   		// cancel all running tasks
   		pauseTasks();
	}

	
	/**
	 * Clears the in-progress flag so signIn can try again, then tells the native side the service
	 * is logged out. signOut also calls it before the store sign-out.
	 */
	public void onServiceSignInFailed()
	{
		mIsSigningIn = false;		
		NativeInterface.ServiceLoggedOut();		
	}
	
    /**
     * On the first success in the process, with sync enabled, SyncGameFiles queues loads of the
     * five files. resumeTasks then restarts a task that pauseTasks requeued, and
     * RunAfterLoginAction replays the request that caused the login, now on its signed-in path.
     */
    public void onServiceSignInSucceeded()
	{
		mIsSigningIn = false;
		NativeInterface.ServiceLoggedIn();
		
		if (mFirstStart)
		{
			if (NativeInterface.IsGameServiceDataSyncEnabled())
			{
				SyncGameFiles();
			}
			mFirstStart = false;
		}
		
		resumeTasks();		
		RunAfterLoginAction();		
	}
    
        
    /**
     * On Google Play with an API client and a signed-in user, this opens the achievements screen
     * under request code 1337. Otherwise it logs in and replays this call through
     * ShowAchievements. For Amazon it shows the sign-in page, and only once onServiceReady has set
     * mAGSClient.
     */
    public void openAchievementIntent()
    {
   	 if(mCurrentStore == StoreTypes.GooglePlay)
   	 {
   		 if (((CatanMain)mMainActivity).getApiClient() != null && isSignedIn()) 
   		 {
   			 ((CatanMain)mMainActivity).startActivityForResult(Games.Achievements.getAchievementsIntent(((CatanMain)mMainActivity).getApiClient()), 1337);
   		 } 
   		 else 
   		 { 
   			 startAutoLoginWithAction(ServiceAction.ShowAchievements, null);			 
   		 }
   	 }
   	 else if(mCurrentStore == StoreTypes.Amazon)
   	 {
   		 if (mAGSClient != null)
   		 {
   			 mAGSClient.showSignInPage(); }   		 
   	 }
    }	

	/**
	 * Cancels the running task, puts its TaskData back at index 0 so the same file is tried first
	 * again, and closes the dialog. mCurrentTaskData stays set; resumeTasks uses it as the sign
	 * that there is work to restart.
	 */
	public void pauseTasks() 
	{
		mPaused = true;		
		
		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "current task -> " + mCurrentTaskData + " /// " + mCurrentTask + " PAUSE");
		
		if(mCurrentTask != null)
		{
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the chain
			// through nextTask stops here until resumeTasks calls it again.
			mCurrentTask.cancel(true);
			
			// Cleared so the next nextTask call is not blocked by the cancelled task.
			mIsSyncingData = false;
		}
				
		
		if(mCurrentTaskData != null)
		{
			mTasks.add(0, mCurrentTaskData);		
			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "current task -> " + mCurrentTaskData.mFilename + " PAUSE");
		}
				
		
		if (mWaitForSyncDialog != null)
		{
			mWaitForSyncDialog.cancel();
			mWaitForSyncDialog = null;
		}
	}
	
	
	/**
	 * Turns an open result into a usable snapshot. It blocks on await, so it must run on a
	 * background thread, as the tasks' doInBackground methods do. It returns the snapshot on OK
	 * and null on not-found, on unavailable contents and on any other status. On a conflict it
	 * keeps whichever snapshot was modified later, resolves with it and feeds the new result back
	 * in, up to MAX_SNAPSHOT_RESOLVE_RETRIES times.
	 */
	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result,
			int retryCount) 
	{
		// Incremented first, so the first call, made with 0, compares 1 against the limit.
		retryCount++;

		int status = result.getStatus().getStatusCode();
		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Open Snapshot Result status: " + status);

		if (status == GamesStatusCodes.STATUS_OK) 
		{
			return result.getSnapshot();
		} 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) 
		{
			return null;
		} 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) 
		{
			return null;
		} 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) 
		{
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();
			
			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "timestamp diff " + (snapshot.getMetadata().getLastModifiedTimestamp() - conflictSnapshot.getMetadata().getLastModifiedTimestamp()));
			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "timestamp diff local" + (conflictSnapshot.getMetadata().getLastModifiedTimestamp() - System.currentTimeMillis()));
								
			
			// keep the newer of both snapshots
			if(snapshot.getMetadata().getLastModifiedTimestamp() < 
					conflictSnapshot.getMetadata().getLastModifiedTimestamp() )
			{
				// Example: timestamps 1000 and 2000 pick the conflicting snapshot. On equal
				// timestamps the one from getSnapshot is kept.
				snapshot = conflictSnapshot;
			}

			// The resolve result can itself report a new conflict, which the recursion below
			// handles.
			PendingResult<Snapshots.OpenSnapshotResult> resolve = Games.Snapshots
					.resolveConflict(((CatanMain)mMainActivity).getApiClient(),
							result.getConflictId(), snapshot);

			Snapshots.OpenSnapshotResult resolveResult = resolve.await();

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) 
			{
				// Recursively attempt again
				return processSnapshotOpenResult(resolveResult, retryCount);
			}

			Log.e(LogTags.TAG_SERVICES, "failed to resolve conflict");
			return null;
		}

		return null;
	}
	
	
	/**
	 * Replays the stored request by calling the same public method again. Sign-in has now
	 * succeeded, so that method normally takes its signed-in path. The reset below runs after the
	 * replay, so an action stored again during the replay is dropped.
	 */
	public void RunAfterLoginAction()
	{
		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "RunAfterLoginAction " + mAfterLoginAction);
		
		if(mAfterLoginAction != ServiceAction.None)
		{
			// A logout requested while signed out is replayed as a sign-out once the login
			// completes.
			if(mAfterLoginAction == ServiceAction.Logout)
			{
				signOut();
				
			}	
			else if(mAfterLoginAction == ServiceAction.LoadSnapshot)
			{
				loadSnapshot((String)mAfterLoginActionMetaData);
			}
			else if(mAfterLoginAction == ServiceAction.SaveSnapshot)
			{
				saveSnapshot((String)mAfterLoginActionMetaData);
			}
			else if(mAfterLoginAction == ServiceAction.DeleteSnapshot)
			{
				deleteSnapshot((String)mAfterLoginActionMetaData);
			}
			else if(mAfterLoginAction == ServiceAction.DeleteSnapshots)
			{
				deleteSnapshots();
			}
			else if(mAfterLoginAction == ServiceAction.SubmitAchievement)
			{
				submitAchievement((EAchievementType)mAfterLoginActionMetaData);
			}
			else if(mAfterLoginAction == ServiceAction.SyncGameFiles)
			{
				startAppSyncProcess();
			}
			else if(mAfterLoginAction == ServiceAction.ResumeTasks)
			{				
				resumeTasks();
			}			
			else if(mAfterLoginAction == ServiceAction.ShowAchievements)
			{				
				openAchievementIntent();
			}
		}
		
		mAfterLoginAction = ServiceAction.None;
		mAfterLoginActionMetaData = null;
	}

	
	/**
	 * Clears mPaused. When signed in, nextTask runs only if mCurrentTaskData is set, and then
	 * starts the head of the queue, which after pauseTasks is the interrupted task. nextTask
	 * starts nothing while mIsSyncingData is set, so calling this during a normal run has no
	 * effect. When signed out, this logs in and replays itself through ResumeTasks.
	 */
	public void resumeTasks()
	{
		mPaused = false;
		
		if(isSignedIn())
		{
			if(mCurrentTaskData != null)
			{
				XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "current task -> " + mCurrentTaskData.mFilename + " RESUME");
				nextTask("resume");
			}
		}
		else
		{
			startAutoLoginWithAction(ServiceAction.ResumeTasks, null);			
		}
	}

	
	/**
	 * Same rules as loadSnapshot. The file bytes are not read here: both save tasks read the local
	 * file in onPostExecute, so the upload holds whatever is on disk when the task completes.
	 */
	public void saveSnapshot(String filename)
	{
		if(NativeInterface.IsGameServiceDataSyncEnabled())
		{
			if (isSignedIn()) 
			{
				mTasks.add(new TaskData(filename, ETaskAction.ETaskAction_Save));
				nextTask("save " + filename);
			}
			else
			{						
				startAutoLoginWithAction(ServiceAction.SaveSnapshot, filename);
			}
		}
	}
	
	
  
	/**
	 * Only the Amazon client is torn down; Google Play needs nothing here.
	 */
	public void shutdown()
  	{	
   		if(mCurrentStore == StoreTypes.Amazon)
   		{
   			if(AmazonGamesClient.isInitialized())
   			{
   				AmazonGamesClient.shutdown();
   			}
   		}
  	}
    

    /**
     * Does nothing while an attempt is running or the user is already signed in. It turns on
     * Google services and sets up the helper whenever the flag is off, whatever the store. Google
     * Play then starts its sign-in; Amazon initializes its client, and the callback ends in
     * onServiceSignInSucceeded or onServiceSignInFailed.
     */
    public void signIn()
    {
    	XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "signIn " + mIsSigningIn + " " + isSignedIn());
    	
    	if (!mIsSigningIn && !isSignedIn())
    	{
    		if(CatanMain.mUseGoogleServices == false)
    		{    			
    			CatanMain.mUseGoogleServices = true;
    			CatanMain.getInstance().setupPlayServiceHelper();    			
    		}
    		    		
    		mIsSigningIn = true;
    		
    		if(mCurrentStore == StoreTypes.GooglePlay)
    		{
    			CatanMain.getInstance().startGooglePlaySignIn();
    		}
    		else if(mCurrentStore == StoreTypes.Amazon)
    		{
    			AmazonGamesClient.initialize(mMainActivity, mAmazonCallback, mAmazonGameFeatures);
    		}   		  		
    	}
   
    }
    
    
    /**
     * The native side is marked logged out before the store sign-out starts. Google Play clears
     * mIsSigningIn again after its sign-out call; Amazon releases its client. Any other store does
     * nothing, and the native side is not notified.
     */
    public void signOut()
    {	
	    if(mCurrentStore == StoreTypes.GooglePlay)
		{
    		onServiceSignInFailed();
			CatanMain.getInstance().startGooglePlaySignOut();			
			mIsSigningIn = false;			
		} 	
	    else if(mCurrentStore == StoreTypes.Amazon)
		{	
	    	onServiceSignInFailed();
    		if(AmazonGamesClient.isInitialized())
    		{
    			AmazonGamesClient.release();
    		}    			
		}   	
    }
    
    
    /**
     * The Google branch sends nothing unless signed in, and queues no login. It looks up the id
     * from a string resource and unlocks it. The Amazon branch uses fixed id strings and needs
     * mAGSClient rather than a sign-in check.
     */
    public void submitAchievement(EAchievementType achievement)
    {
    	 if(mCurrentStore == StoreTypes.GooglePlay)
    	 {
	    	if (isSignedIn())
	    	{
	    		
	    		// Stays empty for a constant without a case, and the unlock is then skipped.
	    		String id = "";     		
	    		switch (achievement)    		
	    		{
					case EAchievementType_LongStreet:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_roadworks_expert_active);
						break;
			
					case EAchievementType_RessourcesCollector:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_pack_rat_active);
						break;
			
					case EAchievementType_BrokeLongestStreet:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_roadblock_active);
						break;
			
					case EAchievementType_WinWithFivePointsAdvance:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_second_to_none_active);
						break;
			
					case EAchievementType_RobberBaron:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_robber_baron_active);
						break;
			
					case EAchievementType_TreasureHunter:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_treasure_hunter_active);
						break;

					case EAchievementType_LoneWolf:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_lone_wolf_active);
						break;
			
					case EAchievementType_Villager_by_Conviction:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_villager_by_conviction_active);
						break;
	
					case EAchievementType_Explorer:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_explorer_active);
						break;
						
					case EAchievementType_Knight_of_round_table:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_knights_of_the_round_table_active);
						break;
			
					case EAchievementType_Wholesaler:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_wholesaler_active);
						break;
			
					case EAchievementType_On_Principle:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_on_principle_active);
						break;
			
					case EAchievementType_Domination:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_domination_active);
						break;
			
					case EAchievementType_Empire_Of_Catan:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_empire_of_catan_active);
						break;
			
					case EAchievementType_Peace:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_peace_active);
						break;
			
					case EAchievementType_Coast_Road:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_coastal_road_active);
						break;
			
					case EAchievementType_Monoculture:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_monoculture_active);
						break;
			
					case EAchievementType_Trading_Skills:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_trading_skills_active);
						break;
			
					case EAchievementType_Rule_Them_All:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_rule_them_all_active);
						break;
			
					case EAchievementType_Defender_Of_The_Realm:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_defender_of_the_realm_active);
						break;
						
					case EAchievementType_King_Of_All_Trades:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_king_of_all_trades_active);
						break;
						
					case EAchievementType_Wall_Builder:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_wallbuilder_active);
						break;		
			
					case EAchievementType_Wood_For_Sheep:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_wood_for_sheep_active);
						break;
			
					case EAchievementType_Omnipresent:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_omnipresent_active);
						break;
			
					case EAchievementType_Troublemaker:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_troublemaker_active);
						break;
			
					case EAchievementType_Outsourcing:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_outsourcing_active);
						break;
			
					case EAchievementType_BrawnBeforeBrains:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_brawn_before_brains_active);
						break;			
		
					case EAchievementType_VeteranKnight:
						id = CatanMain.getInstance().getResources().getString(R.string.achievement_veteran_knight_active);
						break;					
					
					default:
						break;
				}
	    		
	    		if(!id.isEmpty() && id != null)
	    		{	    			
		    		// Exceptions from the unlock call are dropped, so a failed report never
		    		// reaches the caller.
		    		try { Games.Achievements.unlock(CatanMain.getInstance().getApiClient(), id); } catch(Exception e) {}
		    	}
	    	} 
    	 }
		else if(mCurrentStore == StoreTypes.Amazon)
		{
			// These ids match the Google resource names without the _active suffix.
			String id = "";     		
    		switch (achievement)    		
    		{
				case EAchievementType_LongStreet:
					id = "achievement_roadworks_expert";
					break;
		
				case EAchievementType_RessourcesCollector:
					id = "achievement_pack_rat";
					break;
		
				case EAchievementType_BrokeLongestStreet:
					id = "achievement_roadblock";
					break;
		
				case EAchievementType_WinWithFivePointsAdvance:
					id =  "achievement_second_to_none";
					break;
		
				case EAchievementType_RobberBaron:
					id =  "achievement_robber_baron";
					break;
		
				case EAchievementType_TreasureHunter:
					id =  "achievement_treasure_hunter";
					break;

				case EAchievementType_LoneWolf:
					id =  "achievement_lone_wolf";
					break;
		
				case EAchievementType_Villager_by_Conviction:
					id =  "achievement_villager_by_conviction";
					break;

				case EAchievementType_Explorer:
					id =  "achievement_explorer";
					break;
					
				case EAchievementType_Knight_of_round_table:
					id =  "achievement_knights_of_the_round_table";
					break;
		
				case EAchievementType_Wholesaler:
					id =  "achievement_wholesaler";
					break;
		
				case EAchievementType_On_Principle:
					id =  "achievement_on_principle";
					break;
		
				case EAchievementType_Domination:
					id =  "achievement_domination";
					break;
		
				case EAchievementType_Empire_Of_Catan:
					id =  "achievement_empire_of_catan";
					break;
		
				case EAchievementType_Peace:
					id =  "achievement_peace";
					break;
		
				case EAchievementType_Coast_Road:
					id =  "achievement_coastal_road";
					break;
		
				case EAchievementType_Monoculture:
					id =  "achievement_monoculture";
					break;
		
				case EAchievementType_Trading_Skills:
					id =  "achievement_trading_skills";
					break;
		
				case EAchievementType_Rule_Them_All:
					id =  "achievement_rule_them_all";
					break;
		
				case EAchievementType_Defender_Of_The_Realm:
					id =  "achievement_defender_of_the_realm";
					break;
					
				case EAchievementType_King_Of_All_Trades:
					id =  "achievement_king_of_all_trades";
					break;
					
				case EAchievementType_Wall_Builder:
					id =  "achievement_wallbuilder";
					break;		
		
				case EAchievementType_Wood_For_Sheep:
					id =  "achievement_wood_for_sheep";
					break;
		
				case EAchievementType_Omnipresent:
					id =  "achievement_omnipresent";
					break;
		
				case EAchievementType_Troublemaker:
					id =  "achievement_troublemaker";
					break;
		
				case EAchievementType_Outsourcing:
					id =  "achievement_outsourcing";
					break;
		
				case EAchievementType_BrawnBeforeBrains:
					id =  "achievement_brawn_before_brains";
					break;			
	
				case EAchievementType_VeteranKnight:
					id =  "achievement_veteran_knight";
					break;					
				
				default:
					break;
    		}
    		
    		if(!id.isEmpty() && id != null)
    		{	    			
    			if (mAGSClient != null) 
    			{
    				// A progress of 100.0f reports the achievement as fully reached. The call
    				// returns a future, and the callback below receives the response.
    				AGFuture<UpdateProgressResponse> future = mAGSClient.getAchievementsClient().updateProgress(id, 100.0f);

    				future.setCallback(new AGResponseCallback<UpdateProgressResponse>() 
    				{
    					@Override
    					public void onComplete(UpdateProgressResponse result) 
    					{
    						result.isError();
    					}
    				}); 
    			}
	    	}  			   		
		}		
    }

	
	/**
	 * Entry point for a full sync. Nothing happens with sync off. When signed in, the five loads
	 * are queued; otherwise this logs in and replays itself through SyncGameFiles.
	 */
	public void startAppSyncProcess()
	{
		// only start sync process when option is enabled
		if(NativeInterface.IsGameServiceDataSyncEnabled())
		{
			if(isSignedIn())
			{
				SyncGameFiles();
			}
			else
			{
				startAutoLoginWithAction(ServiceAction.SyncGameFiles, null);
			}
		}
	}
	
		
	/**
	 * Overwrites any earlier pending action, so only the latest request survives a login. For
	 * example, loadSnapshot("a") followed by saveSnapshot("b") while signed out leaves only the
	 * save of "b". CatanMain.startServicesLogin starts the login itself.
	 */
	public void startAutoLoginWithAction(ServiceAction action, Object meta)
	{
		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "startServiceLoginWithAction " + action + " " + meta);
		
		mAfterLoginAction = action;
		mAfterLoginActionMetaData = meta;
		
		CatanMain.getInstance().startServicesLogin();
	}
	
	
	/**
	 * Queues the five loads, settings first. Each loadSnapshot checks sign-in again. The callers
	 * shown here call this only when signed in; otherwise each load would overwrite the single
	 * pending action.
	 */
	public void SyncGameFiles()
	{ 
		// enqueue all synced files for loading
		loadSnapshot(FILENAME_GLOBAL_SETTINGS);
		loadSnapshot(FILENAME_LATEST_SAVEGAME);
		loadSnapshot(FILENAME_CAMPAIGN_SEA_SAVEGAME);
		loadSnapshot(FILENAME_CAMPAIGN_CAK_SAVEGAME);
		loadSnapshot(FILENAME_STATISTICS);		
	}
 
    
	/**
	 * Posts to the UI thread, where the queue, the flags and the dialog are read and changed, and
	 * where AsyncTask.execute is called. It starts at most one task: while mIsSyncingData is set
	 * it does nothing, and the running task's onPostExecute calls it again. An empty queue resets
	 * the state and closes the dialog. taskInfo only labels the retry.
	 */
	private void nextTask(final String taskInfo)
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "next task..." + mTasks.size());
				
				if(mTasks.isEmpty() == false)
				{
					if(mIsSyncingData == false)
					{
						try
						{
							// only show syncdialog if hasFocus
							if(mWaitForSyncDialog == null	&& CatanMain.mHasFocus)
							{
					        	// Not cancelable, so the user cannot dismiss it during a sync. It
					        	// is closed below when the queue empties, or by pauseTasks.
					        	mWaitForSyncDialog = new ProgressDialog(new ContextThemeWrapper(mMainActivity, android.R.style.Theme_DeviceDefault));
					        	mWaitForSyncDialog.setMessage(mMainActivity.getText(R.string.syncing_game));
					        	mWaitForSyncDialog.setCancelable(false);
					        	mWaitForSyncDialog.show();
					        }  
							
							// The head is only read here; the remove after the try takes it out
							// once the task has started.
							TaskData task = mTasks.firstElement();
							XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "current task -> " + task.mFilename + "(" + task.mAction.toString() + ")");
							
							mCurrentTaskData = task;
							
							// createTask returns null for a store other than Google Play or
							// Amazon, so execute throws and the catch below runs.
							mCurrentTask = createTask(task);
							mIsSyncingData = true;														
							mCurrentTask.execute();
						}
						catch(Exception e)
						{
							// Because this Runnable already runs on the UI thread, runOnUiThread
							// runs the retry at once, before the remove below.
							mIsSyncingData = false;
							
							// if starting the task failed, retry
							nextTask(taskInfo + " (retry)");
						}			
						
						// Takes the started request out of the queue; mCurrentTaskData still holds
						// it for pauseTasks.
						mTasks.remove(0);
					}
				}
				else
				{
					// With the queue empty, clearing mCurrentTaskData means resumeTasks has
					// nothing to restart.
					mIsSyncingData = false;					
					mCurrentTask = null;	
					mCurrentTaskData = null;
					
					if(mWaitForSyncDialog != null)
					{
						mWaitForSyncDialog.cancel();
						mWaitForSyncDialog = null;		
					}
				}
			}
		});
	}	
	
	
	
	/**
	 * Opens the snapshot without creating it, blocks for the result and resolves a conflict to the
	 * newer copy. The cloud bytes replace the local file only when the cloud timestamp is strictly
	 * later than the native local one: cloud 5000 against local 5000 keeps the local file. Once a
	 * snapshot is obtained, the native side is told to continue either way, and the snapshot is
	 * closed without committing.
	 */
	private AsyncTask<Void, Void, Object> createGooglePlayLoadSnapshotTask(final TaskData task)
	{
		return new AsyncTask<Void, Void, Object>() 
	  	{
	      @Override
	      protected Object doInBackground(Void... params) 
	      {
	    	// Stays 14 if open or await throws; onPostExecute then skips the menu update and
	    	// still chains the next task.
	    	int status = 14;
	    	  
	    	try
	    	{
		  		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Opening snapshot by name: " + task.mFilename);
		  		
		  		PendingResult<Snapshots.OpenSnapshotResult> pendingResult =
		    				Games.Snapshots.open(((CatanMain)mMainActivity).getApiClient(), task.mFilename, false);	    	
		  		
		  		// block until the result is available
		  	    Snapshots.OpenSnapshotResult snapshotResult = pendingResult.await();
		  	    
		  	    // Status comes from the open call; a resolved conflict replaces it with STATUS_OK
		  	    // below.
		  	    status = snapshotResult.getStatus().getStatusCode();  
		  	    Snapshot snapshot = null;	    	
		  	    // The local timestamp comes from the native side, not from the file system, and is
		  	    // read before any comparison.
		  	    long localTS = NativeInterface.GetLocalTimestampForFile(task.mFilename);	    	   
		  	    
		  	    if (status == GamesStatusCodes.STATUS_OK) 
	    		{	    		      	      	    	 
	    	      snapshot = snapshotResult.getSnapshot();
	    	    } 
	    	    else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) 
	    	    {    	      	    	      
	    	    	snapshot = processSnapshotOpenResult(snapshotResult,0);
	    		  	    	
	    		  	if (snapshot != null) 
	    		  	{
	    		  		status = GamesStatusCodes.STATUS_OK;	   		  		
	    		  	} 
	    		  	else 
	    		  	{
	    		  		Log.w(LogTags.TAG_SERVICES, "Conflict was not resolved automatically");
	    		  	}
	    	    } 
	    	    else 
	    	    {
	    	      Log.e(LogTags.TAG_SERVICES, "Error while loading: " + status);
	    	    }
		  		   	    	    	    	     
	    	    if (snapshot != null) 
	    	    {	     
	    	    	XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "current time is " + System.currentTimeMillis());            	    	      	    	  
	    	    	XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "timestamp of file " + task.mFilename + " is " + snapshotResult.getSnapshot().getMetadata().getLastModifiedTimestamp());
	    	    	XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "local timestamp of " + task.mFilename + " is " + localTS + " / diff " + (localTS - snapshotResult.getSnapshot().getMetadata().getLastModifiedTimestamp()));
	    	   
	    	    	              	    	  	
	    	    	// only update local if TS is later than local file
	    	    	if(snapshot.getMetadata().getLastModifiedTimestamp() > localTS)
	    	    	{
	    	    		// readFully loads the whole contents into memory before they are written
	    	    		// to the local file.
	    	    		GameServiceUtils.saveBytesToFile(mMainActivity, task.mFilename, snapshot.getSnapshotContents().readFully());	    	    	
	    	    	}
	    	    	else
	    	    	{
	    	    		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Snapshot file " + task.mFilename + " will not be replaced because the local file is newer (diff " + (snapshot.getMetadata().getLastModifiedTimestamp() - localTS) + "ms)");
	    	    	}                
	             
	    	    	// Both native calls run whether or not the local file was replaced.
	    	    	NativeInterface.ContinueSnapshotLoading();
	    	    	NativeInterface.SyncingSuccessfull(); 
	    	    	// Load changes nothing in the cloud, so the snapshot is closed without a
	    	    	// commit.
	    	    	Games.Snapshots.discardAndClose(((CatanMain)mMainActivity).getApiClient(), snapshot);
	    	    }
		  	}
	    	catch(Exception e)
	    	{
	    		// Runs on the background thread; onPostExecute clears the flag again before moving
	    		// on.
	    		mIsSyncingData = false;
	    		status = 14;
	    	}
	      
	      return status;
	      }
		
	      @Override
	      protected void onPostExecute(Object result) 
	      {	    	 
	    	 try
	    	 {
		    	 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Snapshot " + task.mFilename + " loaded: " + result);		    	 
		    	
		    	 // doInBackground returns the status as a boxed int.
		    	 int status = ((Integer)result).intValue();		    	 
		    	 // 14 is the value doInBackground sets when it threw. Every status, including 14
		    	 // and the snapshot errors below, moves on to the next task.
		    	 if (status != 14) 
		    	 {
		    		if(status ==  GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND)
		    		{
		    			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Error: Snapshot not found");
		    		}
		    		else if(status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE)
		    		{
		    			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Error: Snapshot contents unavailable");
		    		}
		    		else if(status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE)
		    		{
		    			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Error: Snapshot folder unavailable");
		    		}
	    	 
			    	 // onPostExecute already runs on the UI thread, so UpdateGameMenus runs at
			    	 // once. It runs once for each loaded file that ended without an exception.
			    	 mMainActivity.runOnUiThread(new Runnable()	{
			    		@Override
			    		public void run() {	    		
			    			NativeInterface.UpdateGameMenus();					
						}
			    	 });
			    	 
			    	 mIsSyncingData = false;
			    	 nextTask(task.mFilename + " (loading)");
		    	 }
		    	 else
		    	 {
		    		 mIsSyncingData = false;
		    		 nextTask(task.mFilename + " (loading)");
		    	 }
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 // An exception here ends the chain: the flag is cleared, but nextTask is not
	    		 // called, so the remaining requests wait for the next nextTask call.
	    		 mIsSyncingData = false;
	    	 }
	    }
	  };
	}
				
	
	
	/**
	 * Opens with create set to true, so a missing snapshot is made. Conflicts are resolved to the
	 * newer copy in the background. onPostExecute then reads the local file and writes and commits
	 * it on the UI thread. The queue advances in both branches.
	 */
	private AsyncTask<Void, Void, Object> createGooglePlaySaveSnapshotTask(final TaskData task)
	{
		return new AsyncTask<Void, Void, Object>() 
	  	{	    	  
	      @Override
	      protected Object doInBackground(Void... params) 
	      {
	    	 Snapshot snapshotResult = null;
	    	 
	    	 try
	    	 {
	    		 PendingResult<Snapshots.OpenSnapshotResult> pendingResult =
	    				Games.Snapshots.open(((CatanMain)mMainActivity).getApiClient(), task.mFilename, true);
	    	  
		     // block until the result is available; a conflict is resolved here as well, since
		     // resolving blocks on await too
		  	 snapshotResult = processSnapshotOpenResult(pendingResult.await(), 0);	    	 
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 mIsSyncingData = false;
	    	 }
	      
	    	 return snapshotResult;
	     }
		
	      @Override
	      protected void onPostExecute(Object result) 
	      {
	    	 try
	    	 {
		    	 if(result != null)
		    	 {
			    	 Snapshot snapshotResult = (Snapshot)result;
			    	 	    	 
			    	 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "write snapshot " + snapshotResult);
			         
			    	 if (snapshotResult != null) 
			    	 {
			    		 // The commit's PendingResult is not awaited, so the next task can start
			    		 // before the commit completes.
			    		 writeGooglePlaySnapshot(snapshotResult, GameServiceUtils.getFileBytes(mMainActivity, task.mFilename));
			    	 }
			    	 	    	 	    	 	    	 
			    	 mIsSyncingData = false;
			    	 nextTask(task.mFilename + " (saving)");
		    	 }
		    	 else
		    	 {
		    		 // No snapshot could be opened, or doInBackground threw: the queue still
		    		 // moves on.
		    		 mIsSyncingData = false;
		    		 nextTask(task.mFilename + " (saving)");
		    	 }
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 mIsSyncingData = false;
	    	 }
	      }
	  };
	}
	
	
	
	/**
	 * Opens without creating, resolves a conflict to the newer copy, and deletes by metadata only
	 * when the status is STATUS_OK. A missing snapshot means nothing to delete, and the queue
	 * still advances.
	 */
	private AsyncTask<Void, Void, Object> createGooglePlayDeleteSnapshotTask(final TaskData task)
	{
		return new AsyncTask<Void, Void, Object>() 
	  	{	 
	      @Override
	      protected Object doInBackground(Void... params) 
	      {	     	       	 
	    	// Stays 14 if open, await or delete throws; onPostExecute still moves on to the next
	    	// task.
	    	int status = 14;
	    	  
	    	try
	    	{
		  		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Delete snapshot with name: " + task.mFilename);
		  		
		  		PendingResult<Snapshots.OpenSnapshotResult> pendingResult =
		    				Games.Snapshots.open(((CatanMain)mMainActivity).getApiClient(), task.mFilename, false);		    	
		  		
		  		// block until the result is available
		  	    Snapshots.OpenSnapshotResult snapshotResult = pendingResult.await();
		  	    
		  	    status = snapshotResult.getStatus().getStatusCode();
		  	    
		  	    Snapshot snapshot = null;
		    	
		  	  if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) 
	    	    {    	      	    	      	    	     
	    	    	snapshot = processSnapshotOpenResult(snapshotResult, 0);
	    		  	    	
	    		  	if (snapshot != null) 
	    		  	{
	    		  		status = GamesStatusCodes.STATUS_OK;	   
	    		  	} 
	    		  	else 
	    		  	{
	    		  		Log.w(LogTags.TAG_SERVICES, "Conflict was not resolved automatically");
	    		  	}
	    	    }
	    	    
		  		// STATUS_OK here means either the open succeeded or a conflict was resolved above. Any
		  		// other status deletes nothing, yet onPostExecute still advances the queue.
		  		if(status == GamesStatusCodes.STATUS_OK)
		  		{		  		   
			  		if(snapshot == null)
			  		{
				        // use the snapshot that was just opened
				        snapshot = snapshotResult.getSnapshot();
			  		}
			  		
	        		// The PendingResult from delete is not awaited, so onPostExecute and the next
	        		// task may run before the deletion completes.
	        		Games.Snapshots.delete(((CatanMain)mMainActivity).getApiClient(),
	   			    		snapshot.getMetadata());
		  		}
	    	}
	    	catch(Exception e)
	    	{
	    		mIsSyncingData = false;    		
	    		status = 14;
	    	}	    	
	    	
	    	return status;
		}
		
	      @Override
	      protected void onPostExecute(Object result) 
	      {	    	      
	    	 try
	    	 {
		    	 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Snapshot deleted: " + result);    	 
		    	
		    	 int status = ((Integer)result).intValue();
		    	        		
		    	 // As in the load task, every status moves on to the next task.
		    	 if (status != 14) 
		    	 {
		    		if(status ==  GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND)
		    		{
		    			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Error: Snapshot not found");
		    		}
		    		else if(status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE)
		    		{
		    			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Error: Snapshot contents unavailable");
		    		}
		    		else if(status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE)
		    		{
		    			XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Error: Snapshot folder unavailable");
		    		}   
		    		
		    		mIsSyncingData = false;
		    		nextTask(task.mFilename + " (delete)");
		    	 }	    	 		    	
		    	 else
		    	 {
		    		 mIsSyncingData = false;
		    		 nextTask(task.mFilename + " (delete)");
		    	 }				   
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 mIsSyncingData = false;
	    	 }
	      }
		
	  };
	}
	
		
	/**
	 * doInBackground only synchronizes Whispersync and returns the file name, so the result is
	 * never null. onPostExecute reads the string and the _TS number for the file and applies the
	 * cloud data when its timestamp is at least the local one. Unlike the Google load, a tie
	 * favours the cloud: 5000 against 5000 is applied.
	 */
	private AsyncTask<Void, Void, Object> createAmazonLoadSnapshotTask(final TaskData task)
    {
		return new AsyncTask<Void, Void, Object>() 
		{
			
	      @Override
	      protected Object doInBackground(Void... params) 
	      {
	    	 
	    		AmazonGamesClient.getWhispersyncClient().synchronize();	    	 
	    		return task.mFilename;
	    	
	      }
		
	      @Override
	      protected void onPostExecute(Object result) 
	      {
	    	  
	    	XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "createAmazonLoadSnapshotTask.onPost " +result);
	    	
	    	 try
	    	 {
		    	 if(result != null)
		    	 {
		    		 GameDataMap gameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();
		    		 
		    		 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "gameDataMap " + gameDataMap);
		    		 SyncableString snapshot = gameDataMap.getLatestString(task.mFilename);
		    			
		    		 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "snapshot " + snapshot);	    
		 	    	 
		    		 String snapshotValue = null;
		    		 
		    		 // An unset key leaves snapshotValue null, and no file is written below.
		    		 if(snapshot.isSet())		    				    	 
		    			 snapshotValue = snapshot.getValue();
		    			    							    		 
		    		 SyncableNumber snapshotTS = gameDataMap.getLatestNumber(task.mFilename + TIMESTAMP_SUFFIX);
		    		 // An unset timestamp counts as 0, so such an entry is applied only when the
		    		 // local timestamp is 0 or less.
		    		 long tsValue = 0;
		    		 
		    		 if(snapshotTS.isSet())
		    		 {
		    			 tsValue = snapshotTS.asLong();
		    		 }
		    		 
		    		 long localTS = NativeInterface.GetLocalTimestampForFile(task.mFilename);
		    		 
		    		 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "read timestamps " + task.mFilename + "; online: " + tsValue + " ; local: " + localTS + " ; diff: " + (tsValue - localTS));
		    		 		    		 
		    		 // only save the online data if it is not older than the local file
		    		 if(tsValue >= localTS)
		    		 {
		    			 // An empty value, which the Amazon delete task writes, leaves the local
		    			 // file as it is, but the native side is still told to continue.
		    			 if(snapshotValue != null && snapshotValue.isEmpty()==false)
		    			 {
		    				 // NO_WRAP matches the flag the save task uses to encode.
		    				 byte[] data = Base64.decode(snapshotValue, Base64.NO_WRAP);
		    				 
		    				 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "load data length" + data.length);
		    				 
			    			 GameServiceUtils.saveBytesToFile(mMainActivity, task.mFilename, data);    			
		    			 }
		    			    			 		    			
		    			 // done -> continue
	 	    	    	 NativeInterface.ContinueSnapshotLoading();	 	    	    	 
	 	    	    	 NativeInterface.SyncingSuccessfull();
	 	    	    	 
	 	    			 mMainActivity.runOnUiThread(new Runnable()
	 	    			 {
	 	    				@Override
	 	    				public void run() 
	 	    				{	    		
	 	    					NativeInterface.UpdateGameMenus();					
	 						}
	 	    			 });	 	    	    	 
		    		 }
		    		 else
		    		 {
		    			 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "local timestamp: " + localTS);
		    			 // This logs the string's own timestamp, not the _TS number used in the
		    			 // comparison.
		    			 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "snapshot timestamp: " + snapshot.getTimestamp());
		    			 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "didn't load snapshot " + task.mFilename +  " because local file is newer " + (localTS - snapshot.getTimestamp()));
		    		 }
		    		    		    		    		    
		    	 	 // Reached whether or not the data was applied, so the queue moves on.
		    	 	 mIsSyncingData = false;
					 nextTask(task.mFilename + " (loading)");
		    	 }
			}
	    	catch(Exception e)
	    	{
	    		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Exception" + e.getMessage());
	    		mIsSyncingData = false;
	    	}
		  }			
		};
    }
	
	
	/**
	 * Whispersync is synchronized in the background. Then the file's string is set to empty
	 * instead of being removed, the _TS number is left as it is, and synchronize is called again
	 * on the UI thread before the queue moves on.
	 */
	private AsyncTask<Void, Void, Object> createAmazonDeleteSnapshotTask(final TaskData task)
	{	  
		return new AsyncTask<Void, Void, Object>() 
		{
	      @Override
	      protected Object doInBackground(Void... params) 
	      {	      
	    		AmazonGamesClient.getWhispersyncClient().synchronize();	    	 
	    		return task.mFilename;	    	 
	     }
		
	      @Override
	      protected void onPostExecute(Object result) 
	      {
	    	try
	    	{
		    	 if(result != null)
		    	 {	    	 		    		
		    		 GameDataMap gameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();		    		    
		    		 SyncableString snapshot = gameDataMap.getLatestString(task.mFilename);
		    		 
		    		 snapshot.set("");
		    		 
		    		 mIsSyncingData = false;
					 
					 AmazonGamesClient.getWhispersyncClient().synchronize();
				    
					 nextTask(task.mFilename + " (delete)");					 
		    	 }
	    	}
	    	catch(Exception e)
	    	{
	    		mIsSyncingData = false;    		
	    	}
	      }
	 };
}
	
	
	/**
	 * Synchronizes in the background, then on the UI thread stores the Base64 of the current local
	 * file under the file name, and the native local timestamp under the _TS key. It flushes
	 * before moving on to the next task.
	 */
	private AsyncTask<Void, Void, Object> createAmazonSaveSnapshotTask(final TaskData task)
    {	  
		return new AsyncTask<Void, Void, Object>() 
		{
	      @Override
	      protected Object doInBackground(Void... params) 
	      {	      
	    		AmazonGamesClient.getWhispersyncClient().synchronize();	    	 
	    		return task.mFilename;	    	 
	     }
		
	      @Override
	      protected void onPostExecute(Object result) 
	      {
	    	try
	    	{
		    	 if(result != null)
		    	 {	    
		    		 GameDataMap gameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();		    		    
		    		 SyncableString snapshot = gameDataMap.getLatestString(task.mFilename);
		    		 SyncableNumber cloudSnapshotTS = gameDataMap.getLatestNumber(task.mFilename + TIMESTAMP_SUFFIX);
		    		 
		    		 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "snapshot " + snapshot);
		    		 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "snapshotTS " + task.mFilename + " " + cloudSnapshotTS + " ; new :" + NativeInterface.GetLocalTimestampForFile(task.mFilename));   
		    		 
		    		 // result is the file name that doInBackground returned, so this reads the
		    		 // same local file the task was queued for.
		    		 byte[] data = GameServiceUtils.getFileBytes(mMainActivity, result.toString());
		    		 
		    		 XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "data " + data.length);
		    		 
		    		 // store the encoded file data
		    		 snapshot.set(Base64.encodeToString(data, Base64.NO_WRAP));
		    				    		
		    		 // store the timestamp of the local file
		    		 cloudSnapshotTS.set(NativeInterface.GetLocalTimestampForFile(task.mFilename));
		    		    		 
					 // flush pushes the two new values out before the next task starts.
					 AmazonGamesClient.getWhispersyncClient().flush();
					 
					 mIsSyncingData = false;
				    
					 nextTask(task.mFilename + " (saving)");				 
		    	 }
	    	}
	    	catch(Exception e)
	    	{
	    		mIsSyncingData = false;    		
	    	}
	      }
	 };
}
	

	
	/**
	 * Picks the load task for the current store. Any other store gets null, and execute in
	 * nextTask then throws.
	 */
	private AsyncTask<Void, Void, Object> createLoadSnapshotTask(TaskData task)
	{	  
		if(mCurrentStore == StoreTypes.GooglePlay)
		{
			return createGooglePlayLoadSnapshotTask(task);
		}
		else if(mCurrentStore == StoreTypes.Amazon)
		{
			return createAmazonLoadSnapshotTask(task);
		}
		
		return null;
	}
 
   
	/**
	 * Picks the delete task for the current store; null for any other store.
	 */
	private AsyncTask<Void, Void, Object> createDeleteSnapshotTask(TaskData task)
    {	  
		if(mCurrentStore == StoreTypes.GooglePlay)
		{
			return createGooglePlayDeleteSnapshotTask(task);
		}
		else if(mCurrentStore == StoreTypes.Amazon)
		{
			return createAmazonDeleteSnapshotTask(task);
		}
		
		return null;
    }
	

	/**
	 * Picks the save task for the current store; null for any other store.
	 */
	private AsyncTask<Void, Void, Object> createSaveSnapshotTask(TaskData task)
    {	  
		if(mCurrentStore == StoreTypes.GooglePlay)
		{
			return createGooglePlaySaveSnapshotTask(task);
		}
		else if(mCurrentStore == StoreTypes.Amazon)
		{
			return createAmazonSaveSnapshotTask(task);
		}
		
		return null;
    }

	
	/**
	 * Maps the queued action to its factory. Every constant has a case; the final return only
	 * satisfies the compiler.
	 */
	private AsyncTask<Void, Void, Object> createTask(TaskData task)
	{
		switch(task.mAction)
		{
			case ETaskAction_Save:
				return createSaveSnapshotTask(task);
			
			case ETaskAction_Load:
				return createLoadSnapshotTask(task);
				
			case ETaskAction_Delete:
				return createDeleteSnapshotTask(task);
		}
	
		return null;
	}
	
	
	/**
	 * Replaces the snapshot's contents with data, sets a description stamped with the current
	 * time, and commits and closes it without waiting for the result. Returns the snapshot's
	 * toString.
	 */
	private String writeGooglePlaySnapshot(Snapshot snapshot, byte[] data) 
	{
	    // Set the data payload for the snapshot
		XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "write snapshot " + data);    	
		
	    snapshot.getSnapshotContents().writeBytes(data);

	    // Save the snapshot
	    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
	            .setDescription("Modified data at: " + Calendar.getInstance().getTime())
	            .build();
	    
	    Games.Snapshots.commitAndClose(((CatanMain)mMainActivity).getApiClient(), snapshot, metadataChange);

	    return snapshot.toString();
	}
		
	
	/**
	 * Routes Amazon initialization into the shared sign-in handlers. onServiceReady stores the
	 * client before calling onServiceSignInSucceeded, so the replayed actions and achievement
	 * calls can already use mAGSClient.
	 */
	AmazonGamesCallback mAmazonCallback = new AmazonGamesCallback() 
	{
		  @Override
		  public void onServiceNotReady(AmazonGamesStatus status) 
		  {
			// initialize failed
			 onServiceSignInFailed();
		  }

		  @Override
		  public void onServiceReady(AmazonGamesClient agsClient) 
		  {
			// initialize succeeded
			mAGSClient = agsClient;			
			onServiceSignInSucceeded();
		  }
	};
}
