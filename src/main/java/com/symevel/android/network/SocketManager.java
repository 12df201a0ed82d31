/*
 * Lazily creates a single instance that drives one SerialSocket from JSON strings passed in
 * through static calls, and forwards every socket callback to the native layer. connect posts to
 * the UI thread, where a SocketConnectTask parses the connection JSON in the background and then,
 * back on the UI thread, builds the socket with a SocketCallback and connects it. emit and
 * emitUnreliable parse an event-and-data JSON and hand it to the socket. Each callback queues its
 * work on the GL thread so that NativeInterface runs there. The logged-in flag is set on connect
 * and cleared only through loggedOut.
 */
package com.symevel.android.network;

import android.os.AsyncTask;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.tools.Defines;
import com.symevel.android.tools.LogTags;
import com.galletra.androidlib.utils.XUTVarLogger;

import opengl.scenes.NativeInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    private static SocketManager mInstance = null;

    /**
     * Null until the connect task's UI-thread step creates it, and reset to null by
     * disconnectSocket; startConnection does nothing while it is set.
     */
    private SerialSocket mSocket = null;

    private boolean loggedInState = false;

    private SocketManager() {
    }

    public static void connect(String jsonString) {
        getInstance().startConnection(jsonString);
    }

    public static void disconnect() {
        getInstance().disconnectSocket();
    }

    /**
     * Disconnecting and dropping the reference lets a later connect start a fresh socket; calling
     * this with no socket only logs.
     */
    private void disconnectSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        } else {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "SocketManager.disconnectSocket : not connected.");
        }

    }

    public static void emit(String jsonString) {
        getInstance().emitEvent(jsonString);
    }


    /**
     * Expects a string such as {"event":"join","data":{...}}; a missing event string or a data
     * value that is not an object throws JSONException, which is logged, and the message is
     * dropped.
     */
    private void emitEvent(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            String event = jsonObj.getString(Defines.JNI_EVENT);
            JSONObject data = jsonObj.getJSONObject(Defines.JNI_DATA);
            XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "emit event \"" + event + "\"");
            mSocket.emit(event, data);
        } catch (JSONException e) {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, XUTVarLogger.stackTraceToString(e));
        }
    }

    /**
     * Parses the message the same way as emitEvent, but sends it through the socket's
     * emitUnreliable path.
     */
    private void emitEventUnreliable(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            String event = jsonObj.getString(Defines.JNI_EVENT);
            JSONObject data = jsonObj.getJSONObject(Defines.JNI_DATA);
            XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "emit event \"" + event + "\"");
            mSocket.emitUnreliable(event, data);
        } catch (JSONException e) {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, XUTVarLogger.stackTraceToString(e));
        }
    }

    public static void emitUnreliable(String jsonString) {
        getInstance().emitEventUnreliable(jsonString);
    }

    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static SocketManager getInstance() {
        if (mInstance == null) {
            mInstance = new SocketManager();
        }
        return mInstance;
    }

    /**
     * Android requires an AsyncTask to be executed on the UI thread, so the task is started from a
     * runnable posted there.
     */
    private void startConnection(final String jsonString) {
        if (mSocket == null) {
            CatanMain.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SocketConnectTask(jsonString).execute();
                }
            });
        }
    }

    public boolean isConnected() {
        // No socket counts as not connected; otherwise the socket's own state is reported.
        return (mSocket != null ? mSocket.isConnected() : false);
    }

    public boolean isLoggedIn() {
        return loggedInState;
    }

    public void loggedIn() {
        loggedInState = true;
    }

    public void loggedOut() {
        loggedInState = false;
    }

    private class SocketCallback implements SerialSocket.SerialSocketCallback {
        @Override
        public void on(final String event, final JSONObject data) {
            // Packs the event name and payload into the same {event, data} shape that emitEvent
            // accepts, and queues it on the GL thread so that NativeInterface is called from the
            // renderer's thread rather than from the calling thread.
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Server triggered event \"" + event + "\"");
            try {
                final JSONObject res = new JSONObject();
                res.put(Defines.JNI_EVENT, event);
                res.put(Defines.JNI_DATA, data);
                CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        NativeInterface.ProcessEvent(res.toString());
                    }
                });
            } catch (JSONException e) {
                XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, XUTVarLogger.stackTraceToString(e));
            }
        }

        @Override
        public void onCameOnline() {
            CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    NativeInterface.ProcessOnSocketCameOnline();

                }
            });
        }

        @Override
        public void onConnect() {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Socket - Connection established.");
            // A successful connection marks the manager as logged in before the native side is
            // told of it.
            loggedIn();
            CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    NativeInterface.ProcessOnConnect();
                }
            });
        }

        @Override
        public void onDisconnect(final JSONArray reason) {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, "Socket - Connection disconnected.");
            CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The reason array is passed to native code as its JSON text.
                    NativeInterface.ProcessOnDisconnectWithError(reason.toString());
                }
            });
        }

        @Override
        public void onWentOffline() {
            CatanMain.mGLSurfaceView.mGLThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    NativeInterface.ProcessOnSocketWentOffline();
                }
            });
        }
    }

    /**
     * Runs the JSON parsing off the UI thread; the socket itself is still created and connected on
     * the UI thread via runOnUiThread.
     */
    private class SocketConnectTask extends AsyncTask<Void, Void, Void> {

        private String mJsonString;

        public SocketConnectTask(String jsonString) {
            mJsonString = jsonString;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            XUTVarLogger.dumpToLogCat(LogTags.TAG_GUI, "connect");
            try {
                JSONObject jsonObj = new JSONObject(mJsonString);
                final String url = jsonObj.getString(Defines.JNI_URL);

                final int userID = jsonObj.getInt(Defines.JNI_USER_ID);
                // The token key is a literal here, while the URL and user ID keys come from
                // Defines. A missing key or a non-integer userID throws JSONException, so no
                // socket is created and the error is only logged.
                final String authToken = jsonObj.getString("authToken");

                CatanMain.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mSocket = new SerialSocket(new SocketCallback());
                        mSocket.connect(url, userID, authToken);

                    }
                });
            } catch (JSONException e) {
                XUTVarLogger.dumpToLogCat(LogTags.TAG_SERVICES, XUTVarLogger.stackTraceToString(e));
            }
            return null;
        }
    }
}
