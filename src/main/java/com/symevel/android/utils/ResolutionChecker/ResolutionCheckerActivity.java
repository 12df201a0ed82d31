/*
 * Measures the display and the real OpenGL drawing surface, then hands both back to the activity
 * that launched it. onCreate reads fullscreen, orientation and maximum-height options from the
 * launching intent, fixes the window mode and orientation, and stores the display size swapped so
 * width and height match the requested orientation. It then shows a GLSurfaceView whose renderer
 * records each surface size on the GL thread. The renderer calls finish on the second size change,
 * or when a timer fires TIME_OUT ms after the first. finish derives a size capped at the maximum
 * height and returns every measured value as result extras.
 */
package com.symevel.android.utils.ResolutionChecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.tools.LogTags;
import com.galletra.androidlib.utils.XUTVarLogger;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import opengl.scenes.NativeInterface;

public class ResolutionCheckerActivity extends Activity {
	
	// delay (ms) after the first surface change before the result is returned
	private int TIME_OUT = 500;
	
	// minimum "DP weight" (width + height) of a tablet screen
	public static int TABLET_MIN_DP_WEIGHT = 450;
	
	
	/**
	 * Keys of the result extras that finish fills; the RES_ values are the display metrics after
	 * the orientation swap in onCreate.
	 */
	public static final String RES_X_START		= "RES_X_START";
	public static final String RES_Y_START		= "RES_Y_START";
	public static final String RES_WIDTH	 	= "RES_WIDTH";
	public static final String RES_HEIGHT	 	= "RES_HEIGHT";
	public static final String DENSITY_DPI		= "DENSITY_DPI";
	public static final String DENSITY			= "DENSITY";
	
	/**
	 * The stored strings put X and Y after SURFACE, unlike the constant names, so readers must use
	 * the constants.
	 */
	public static final String SURFACE_START_X			= "SURFACE_X_START";
	public static final String SURFACE_START_Y			= "SURFACE_Y_START";
	public static final String SURFACE_WIDTH		= "SURFACE_WIDTH";
	public static final String SURFACE_HEIGHT		= "SURFACE_HEIGHT";
	
	
	public static final String FIXED_WIDTH		= "FIXED_WIDTH";
	public static final String FIXED_HEIGHT		= "FIXED_HEIGHT";
	/**
	 * The factor is stored under the string "RES_FACTOR".
	 */
	public static final String FIXED_SIZE_FACTOR= "RES_FACTOR"; 
	
	public static final String RESOURCE_HEIGHT	 	= "RESOURCE_HEIGHT";
	
	//These parameters are passed in by the calling activity
	public static final String PARAM_IS_FULLSCREEN  = "IS_FULLSCREEN";
	public static final String PARAM_ORIENTATION    = "ORIENTATION";
	/**
	 * Caps the fixed height in calcFixedSize; read with a default of 0.
	 */
	public static final String PARAM_MAX_HEIGHT     = "MAX_HEIGHT";
	

	private int 			mResXStart		= 0;
	private int 			mResYStart		= 0;
	private int 			mResWidth		= 0;
	private int 			mResHeight 		= 0;
	private int				mDensityDpi		= 0;
	private float			mDensity		= 0;

	/**
	 * Written by the renderer on the GL thread and read by finish when it builds the result.
	 */
	private int				mSurfaceXStart	= 0;
	private int				mSurfaceYStart	= 0;
	private int				mSurfaceWidth	= 0;
	private int				mSurfaceHeight	= 0;
	
	private float			mFixedSizeFactor	= 0;
	private int				mFixedSizeWidth		= 0;
	private int				mFixedSizeHeight	= 0;
	
	private int				mFixedScreenMaxHeight	= 0;

	private SurfaceView 	mSurfaceView 	= null;
	private GLSurfaceView.Renderer		mRenderer		= null;
	
	private boolean 		mIsFullscreen 	= true;
	private int 			mOrientation 	= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
	/**
	 * Keeps the surface aspect ratio while capping its height: for a 1920x1080 surface with max
	 * height 720, height becomes 720, factor 1080/720 = 1.5, and width (int)(1920/1.5) = 1280.
	 */
	private void calcFixedSize()
	{
		mFixedSizeWidth      = mSurfaceWidth;
		mFixedSizeHeight     = Math.min(mSurfaceHeight, mFixedScreenMaxHeight);

		mFixedSizeFactor = (float)mSurfaceHeight / mFixedSizeHeight;
		// The factor exceeds 1 only when the height was capped; otherwise it is 1 and the width
		// stays the full surface width.
		if (mFixedSizeFactor > 1)
			mFixedSizeWidth = (int)(mSurfaceWidth / mFixedSizeFactor);


	}
	/**
	 * Called from the timer thread or the GL thread, never directly from onCreate; the fixed size
	 * is computed here so it uses the latest surface size.
	 */
	@Override
	public void finish()
	{
		calcFixedSize();
		
		Intent intent = new Intent();
		intent.putExtra(RES_X_START, mResXStart);
		intent.putExtra(RES_Y_START, mResYStart);
		intent.putExtra(RES_WIDTH, mResWidth);
		intent.putExtra(RES_HEIGHT, mResHeight);
		intent.putExtra(DENSITY_DPI,  mDensityDpi);
		intent.putExtra(DENSITY, mDensity);

		intent.putExtra(SURFACE_START_X, mSurfaceXStart);
		intent.putExtra(SURFACE_START_Y, mSurfaceYStart);
		intent.putExtra(SURFACE_WIDTH, mSurfaceWidth);
		intent.putExtra(SURFACE_HEIGHT, mSurfaceHeight);
		
		intent.putExtra(FIXED_WIDTH, mFixedSizeWidth);
		intent.putExtra(FIXED_HEIGHT, mFixedSizeHeight);
		intent.putExtra(FIXED_SIZE_FACTOR, mFixedSizeFactor);
		
		// The result has to be set before super.finish so the caller receives these extras.
		setResult(Activity.RESULT_OK, intent);
		
		XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "ResolutionChecker.finished");
		
		super.finish();
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "ResolutionChecker.onCreate()");
        
        // Missing extras fall back to fullscreen and portrait.
        mIsFullscreen = getIntent().getBooleanExtra(PARAM_IS_FULLSCREEN, true);
        mOrientation  = getIntent().getIntExtra(PARAM_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mFixedScreenMaxHeight = getIntent().getIntExtra(PARAM_MAX_HEIGHT, 0);

    		// Below KITKAT, requestWindowFeature must run before setContentView, which happens at
    		// the end of onCreate; any Throwable is logged so setup still continues.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    		{
    			try
    			{
		    		if (mIsFullscreen)
		    			requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		    		// Only the title bar depends on mIsFullscreen; this flag is set in every case
		    		// on these versions.
		    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			}
    			catch (Throwable t)
    			{
    				XUTVarLogger.dumpToLogCat(Log.WARN, LogTags.TAG_GUI, "Init: fetched error with requestWindowFeature " + t.getMessage());
    			}
    		}
    		else
    		{
    			// On KITKAT and later this hands the decor view to CatanMain.hideSystemUI,
    			// whatever mIsFullscreen holds.
    			CatanMain.hideSystemUI(getWindow().getDecorView());
    		}
    		
    		setRequestedOrientation(mOrientation);
    		
    		final DisplayMetrics dm = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		
    		mResXStart  = 0;
    		mResYStart  = 0;
    		mResWidth   = dm.widthPixels;
    		mResHeight  = dm.heightPixels;
    		mDensityDpi = dm.densityDpi;
    		mDensity    = dm.density;
    			
    		// The metrics may still reflect the current rotation, so the values are swapped to
    		// suit the requested one: 1920x1080 with portrait gives width 1080, height 1920. Any
    		// other orientation value leaves them as read.
    		if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    		{
                final int min = Math.min(mResWidth, mResHeight);
                mResHeight = Math.max(mResWidth, mResHeight);
                mResWidth  = min;
    		}
			// now you calculate the screen-resolution like you are in landscape mode
			else if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    		{
				final int max = Math.max(mResWidth, mResHeight);
				mResHeight = Math.min(mResWidth, mResHeight);
				mResWidth  = max;
    		}
			


        // Creating the view installs the renderer, whose callbacks end this activity.
        mSurfaceView = new SurfaceView(this);
		setContentView(mSurfaceView);
    }
    
    
	//--------------------------------------------------------------------
    class SurfaceView extends GLSurfaceView
    {
    	/**
    	 * Stores the renderer in the activity's mRenderer field as a side effect.
    	 */
    	public SurfaceView(Context context)
    	{
    		super(context);
    		
    		mRenderer = new GLRenderer();
    		
            setRenderer(mRenderer);
    	}
    }
    
    
	//--------------------------------------------------------------------
    class GLRenderer implements GLSurfaceView.Renderer
    {
        /**
         * False until the first surface change; it picks the timer branch once.
         */
        private boolean mAppStarted = false;
        private Timer mTimeOutTimer;

        
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
        	
        }

        
		/**
		 * Start offsets are the display size minus the surface size, e.g. display height 1920 and
		 * surface 1845 give a Y start of 75.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height)
        {
        	mSurfaceXStart	= mResWidth - width;
        	mSurfaceYStart	= mResHeight - height;
        	mSurfaceWidth	= width;
        	mSurfaceHeight 	= height;
        	
        	NativeInterface.SetSurfaceSize(mSurfaceWidth, mSurfaceHeight);

        	XUTVarLogger.dumpToLogCat( LogTags.TAG_GUI, 
        							"ResolutionChecker: " + mSurfaceXStart + " : " + mSurfaceYStart + " ; " + mSurfaceWidth + " : " + mSurfaceHeight + "(" + mResWidth + " : " + mResHeight + ")"
        							);

        	// On the first change, a timer is started instead of finishing, so a following resize
        	// can still update the size.
        	if (!mAppStarted)
        	{
        		// The first surface size may not be the final one: finish on the
        		// second change or, failing that, after the timeout.
        		mAppStarted = true;

            	XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "ResolutionChecker: onSurfaceChanged 1 [" + width + ":" + height + "]");
            	
                mTimeOutTimer = new Timer();  
                mTimeOutTimer.schedule(new TimerTask(){  
                    public void run(){  
                    	// the timer will invoke only once; it locks the renderer, as a later surface
                    	// change does
                    	synchronized (GLRenderer.this) {
                    		if (mTimeOutTimer != null)
                    		{
                    			// Clearing the timer under the lock means whichever path runs
                    			// first finishes, and the other finds null and does nothing.
                    			mTimeOutTimer.cancel();
                    			mTimeOutTimer.purge();
                    			mTimeOutTimer = null;
                    			finish(); //finish the calculation
                    		}
                    	}
                    }  
                }, TIME_OUT);   
        	}
        	else
        	{
        		// The same lock as GLRenderer.this in the timer task; a third or later change
        		// finds the timer null and only updates the fields.
        		synchronized (this) {

        			XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "ResolutionChecker: onSurfaceChanged 2 [" + width + ":" + height + "]");
        			
        			// the timer will invoke only once.
        			if (mTimeOutTimer != null)
        			{
        				mTimeOutTimer.cancel();
        				mTimeOutTimer.purge();
        				mTimeOutTimer = null;
        				finish(); //finish the calculation
        			}
				}
        	}
        }
        

		/**
		 * Nothing is drawn; the activity needs only the surface size.
		 */
		public void onDrawFrame(GL10 gl)
        {
        }
    }
};
