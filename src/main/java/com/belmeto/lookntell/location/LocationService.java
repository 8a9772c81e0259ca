package com.belmeto.lookntell.location;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Polls a tracker until a fix arrives, then restarts it. Results reach the main thread through
 * LocationHandler.
 */
public class LocationService extends Service {

    public GpsTracker gpsTracker;
    LocationInfo listener;
    private LocationCallback callback = null;
    private volatile boolean stopped = true;

    /**
     * The polling thread that runs now. An older one ends at its next poll and leaves the tracker
     * to this one.
     */
    private volatile LocateThread thread;

    private final IBinder binder = new LocalBinder();

    /**
     * Created with the service, so its messages run on the service's main thread.
     */
    private Handler handler = new LocationHandler(this);

    /**
     * Static, so it is shared by every instance and read from the polling thread.
     */
    private static volatile boolean gotFix = false;

    @Override
    public void onCreate() {
        Log.e("Test", "LocationService onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        super.onStartCommand(i, flags, startId);

        Log.e("Test", "LocationService onStartCommand");
        // Started before any bind, the service makes its listener here.
        if (listener == null) {
            listener = new LocationInfo(this);
        }
        stopped = false;
        startThread();

        return Service.START_REDELIVER_INTENT; // 서비스가 종료 되었을때 intent를 다시 서비스로 보낸다.
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public void onDestroy() {
        stopped = true;

        stopLocationManager();

        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // listener is created on bind, or on a start before it. The polling thread and
        // LocationHandler both dereference it.
        listener = new LocationInfo(this);
        stopped = false;
        Log.e("Test", "LocationService onBind");
        startThread();

        return binder;
    }

    private boolean startLocationManager() {
        Log.e("Test", "LocationService StartLocationManager");
        gpsTracker = new GpsTracker(this, listener);
        return gpsTracker.start();
    }

    /**
     * Stops any running tracker first, so only one GpsTracker stays registered. The new thread
     * registers its tracker in its constructor, on the calling thread, before run starts, and
     * takes the place of any running one.
     */
    final synchronized void startThread() {
        Log.e("Test", "LocationService StartThread");
        stopLocationManager();
        thread = new LocateThread();
        thread.start();
    }

    private void stopLocationManager() {
        if (gpsTracker != null) {
            gpsTracker.stop();
            gpsTracker = null;
        }
    }

    public interface LocationCallback {
        void startTracking(LocationInfo info);

        void stopTracking(LocationInfo info);
    }

    public void setCallback(LocationCallback cb) {
        callback = cb;
    }

    public void startTracking(LocationInfo info) {
        if (callback != null) {
            callback.startTracking(info);
        }
    }

    public void stopTracking(LocationInfo info) {
        if (callback != null) {
            callback.stopTracking(info);
        }
    }

    public LocationInfo getLocationInfo() {
        return listener;
    }

    public static boolean isGotFix() {
        return gotFix;
    }

    public static void setGotFix(boolean got) {
        gotFix = got;
    }

    class LocateThread extends Thread {
        private boolean started = false;

        public LocateThread() {
            started = startLocationManager();
        }

        @Override
        public void run() {
            super.run();
            Log.e("Test", "LocationService run");

            // If registration failed, the thread ends at once without polling.
            if (started) {
                while (true) {
                    if (stopped || thread != this) {
                        break;
                    }

                    if (!isGotFix()) {
                        // Once per second the current status is sent as the message code. It has
                        // an effect only if it equals a LocationTag value.
                        handler.sendEmptyMessage(listener.updateNmeaFix());
                    } else {
                        // The flag is cleared before FIX_START so that the thread started in
                        // response does not see the same fix again.
                        setGotFix(false);
                        handler.sendEmptyMessage(LocationTag.FIX_START);
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        System.out.println("예외 발생");
                    }
                }

                // A thread that a newer one replaced leaves the newer one's tracker running.
                synchronized (LocationService.this) {
                    if (thread == this) {
                        stopLocationManager();
                    }
                }
            }
        }
    }
}
