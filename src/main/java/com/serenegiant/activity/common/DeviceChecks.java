/*
 * Static checks on device state: whether mobile or Wi-Fi data is connected, whether free storage
 * is at most 100 MB, whether any Bluetooth device is paired, and whether a file reaches 3.5 GiB.
 * Each check reads the system services or the file system fresh on every call and keeps no state.
 */
package com.serenegiant.activity.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.belmeto.lookntell.LooknTellApp;

import java.io.File;
import java.util.Set;

public class DeviceChecks {
    /**
     * True when either the mobile or the Wi-Fi network reports connected. A network type the
     * device lacks returns null info and counts as not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info3G = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean is3GAvailable = false;
        if(info3G != null){
            is3GAvailable = info3G.isConnected();
        }

        NetworkInfo infoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiAvailable = false;
        if(infoWifi != null){
            isWifiAvailable = infoWifi.isConnected();
        }

        return is3GAvailable || isWifiAvailable;
    }

    /**
     * 저장공간 체크
     */
    public static boolean isStorageLow(){
        boolean storage_low = false;
        // The limit is inclusive: exactly 100 MB free counts as low.
        if(availableStorageMb() <= 100){
            storage_low = true;
        }

        return storage_low;
    }

    private static double availableStorageMb() {
        File dir = null;
        // Storage type 1 means the path saved under storage_sdcard; any other value uses the
        // primary external storage.
        if(LooknTellApp.getPrefStore().getInt("storage_type") == 1){
            dir = new File(LooknTellApp.getPrefStore().getString("storage_sdcard"));
        } else{
            dir = Environment.getExternalStorageDirectory();
        }
        StatFs stat = new StatFs(dir.getPath());

        // Block size times free blocks gives bytes, which are divided by 1024 twice to get MB. For
        // example, 4096-byte blocks with 25600 free blocks give 100.0, which isStorageLow treats
        // as low.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong()
                / (1024d * 1024d);
    }

    /**
     * 블루투스 짝 체크
     */
    public static boolean isBluetoothPaired(){
        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter, and so nothing paired.
        if (bluetoothAdapter == null) return result;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If there are paired devices

        if (pairedDevices.size() > 0) {

            // Loop through paired devices

            for (BluetoothDevice device : pairedDevices) {
                device.getBluetoothClass();
                // Any bonded device makes the result true.
                result = true;
            }
        }

        return result;
    }

    /**
     * 3.5 GB
     */
    public static boolean isLargeFile (String videoPath) {
        File video = new File(videoPath);
        // 3.5 * 1024^3 is 3758096384 bytes. A missing file has length 0, so it does not count as
        // large.
        if (video.length() >= 3.5 * 1024 * 1024 * 1024) {
            return true;
        } else {
            return false;
        }

    }
}
