/* Stand-in for Google Play services' GoogleApiClient: keeps the sign-in state locally, no network. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	/** Set by a run: connect() then reports onConnectionFailed. */
	public static volatile boolean failConnect = false;

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient mClient = new GoogleApiClient();

		/**
		 * The context is ignored here, whereas the real Builder keeps it to reach Google Play
		 * services.
		 */
		public Builder(Context context)
		{
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			// Each call replaces the earlier callbacks here, and addOnConnectionFailedListener
			// does the same, whereas the real Builder registers every listener added so that all
			// of them are called.
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mClient.mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private volatile boolean mConnecting, mConnected;

	private GoogleApiClient()
	{
	}

	/** Signs in: the outcome is posted to the main looper. */
	public void connect()
	{
		if (mConnecting || mConnected)
			return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!mConnecting) // disconnected meanwhile
					return;
				mConnecting = false;
				if (failConnect)
				{
					if (mFailedListener != null)
						mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
				}
				else
				{
					mConnected = true;
					if (mCallbacks != null)
						mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}
}
