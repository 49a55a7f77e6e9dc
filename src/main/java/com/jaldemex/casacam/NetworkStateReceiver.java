/*
 * Reacts to network-change broadcasts by resetting or closing all cameras through MainActivity.
 * onReceive waits on the P2P library, then looks for a running process whose name contains this
 * package. It compares the current connection type with the mobile and Wi-Fi flags that static
 * fields keep between broadcasts. A change of type resets the cameras, and a loss of connection
 * clears both flags and closes the cameras; either action runs only while _IsActive is true.
 */
package com.jaldemex.casacam;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver
{
    /**
     * Public so that other code can hold back camera resets and closes; the flags still update
     * while it is false.
     */
    public static boolean _IsActive = true;
    private static boolean _IsWifiConnected = false;
    private static boolean _IsMobileConnected = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Called first so that the P2P library has been waited on before any camera is reset
            // or closed.
            P2PTunnel.WaitForP2PLibReady(1000);

            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++)
            {
                // contains matches the package name inside process names; the first match handles
                // the broadcast and the break stops the loop, so the work runs at most once.
                if (processes.get(i).processName.contains(context.getPackageName()))
                {
                    Tools.Log.Print(3, "Network status changing ...");

                    NetworkInfo info = Tools.IsNetworkAvailable(context);
                    if (intent != null && info != null && info.isConnected())
                    {
                        Tools.Log.Print(3, "Network " + info.getTypeName() + " is connected");

                        // reset cameras when the connection type changes
                        boolean v_bIsMobileConnected = (info.getType() == ConnectivityManager.TYPE_MOBILE);
                        boolean v_bIsWifiConnected = (info.getType() == ConnectivityManager.TYPE_WIFI);

                        // For example, moving from Wi-Fi to mobile changes the flags from
                        // false/true to true/false and resets the cameras, while a repeated Wi-Fi
                        // broadcast leaves the flags equal and does nothing.
                        if (_IsMobileConnected != v_bIsMobileConnected || _IsWifiConnected != v_bIsWifiConnected)
                        {
                            _IsMobileConnected = v_bIsMobileConnected;
                            _IsWifiConnected = v_bIsWifiConnected;

                            if ( _IsActive )
                            {
                                MainActivity.ResetAllCamera();
                            }
                        }
                    }
                    else
                    {
                        // Clearing both flags makes the next connection of any type count as a
                        // change, so the cameras are reset then.
                        _IsMobileConnected = false;
                        _IsWifiConnected = false;

                        Tools.Log.Print(3, "No any network is available");

                        if ( _IsActive )
                        {
                            MainActivity.CloseAllCamera();
                        }
                    }

                    break;
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
