/*
 * Tracks activity lifecycles across the app to keep a static list of live activities and to spot a
 * return from the background. onCreate registers ActivityLifecycleListener. Its callbacks add each
 * created activity to acts, remove it when destroyed, and keep countAct as the number of
 * activities started but not yet stopped. When that count drops to zero outside a configuration
 * change, isForeground becomes false; the next resume with a started activity sets it back to true
 * and calls restartApp, which relaunches through SplashScreenActivity. Of the pre and post
 * callbacks, all but onActivityPostResumed are empty.
 */
package com.jaldemex.casacam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application
{
    /**
     * Starts true so that the first launch does not trigger a restart.
     */
    public boolean isForeground = true;
    private int countAct = 0; // 记录已启动的 Activity 数量
    /**
     * Static, so it outlives any one activity; each activity stays in it from its create to its
     * destroy.
     */
    public static final List<Activity> acts = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Without this registration countAct and isForeground never change and acts stays empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks
    {
        // 注册了该监听器后,在每一个Activity对象的onCreate()之前就会调用该方法
        @Override
        public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle bundle)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onCreate()之后就会调用该方法
        @Override
        public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle bundle)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onStart()之前就会调用该方法
        @Override
        public void onActivityPreStarted(@NonNull Activity activity)
        {
        }

        // 注册了该监听器后,在每一个Activity对象的onStart()之后就会调用该方法
        @Override
        public void onActivityPostStarted(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onResume()之前就会调用该方法
        @Override
        public void onActivityPreResumed(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onResume()之后就会调用该方法
        @Override
        public void onActivityPostResumed(@NonNull Activity activity)
        {
            Log.i("周期", "PostResumed: " + activity);
        }

        // 注册了该监听器后,在每一个Activity对象的onPause()之前就会调用该方法
        @Override
        public void onActivityPrePaused(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onPause()之后就会调用该方法
        @Override
        public void onActivityPostPaused(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onStop()之前就会调用该方法
        @Override
        public void onActivityPreStopped(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onStop()之后就会调用该方法
        @Override
        public void onActivityPostStopped(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onSaveInstanceState()之前就会调用该方法
        @Override
        public void onActivityPreSaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onSaveInstanceState()之后就会调用该方法
        @Override
        public void onActivityPostSaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onDestroy()之前就会调用该方法
        @Override
        public void onActivityPreDestroyed(@NonNull Activity activity)
        {

        }

        // 注册了该监听器后,在每一个Activity对象的onDestroyed()之后就会调用该方法
        @Override
        public void onActivityPostDestroyed(@NonNull Activity activity)
        {

        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle)
        {
            //当前的Activity加入集合中
            if (!acts.contains(activity))
            {
                acts.add(activity);
            }
            Log.i("QRCodeAct", " " + activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity)
        {
            // Started comes before resumed, so on a return from the background countAct is already
            // 1 when onActivityResumed checks it.
            ++countAct;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity)
        {
            Log.i("周期", "Resumed:" + isForeground);
            // For example, pressing home stops the last activity: countAct goes from 1 to 0 and
            // isForeground turns false. Reopening starts it again (0 to 1), and the resume sees
            // false and 1, so the app restarts.
            if (!isForeground && countAct > 0)
            {
                // Set before restartApp so that the splash screen's own resume, which still finds
                // countAct above zero, does not restart the app again.
                isForeground = true;
                restartApp(activity);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity)
        {
            Log.i("周期", "Paused: " + activity);
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity)
        {
            --countAct;
            // Background begins only when the last started activity stops, and not for a rotation.
            if (countAct == 0 && !activity.isChangingConfigurations())
            {
                isForeground = false;
            }
            Log.i("周期", "Stopped: " + activity);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle)
        {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity)
        {
            Log.i("周期", "destory: " + activity);
            // Removing on destroy keeps acts from holding finished activities.
            acts.remove(activity);
        }
    }

    /**
     * 重启整个App
     *
     * @param activity
     */
    public void restartApp(Activity activity)
    {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) return;
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then nothing is started.
        Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null)
        {
            // With CLEAR_TOP, if a splash instance is already in the task, the activities above it
            // are closed instead of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setClass replaces the launcher component, so the splash screen is the target
            // whatever the launcher activity is.
            intent.setClass(activity, SplashScreenActivity.class);
            activity.startActivity(intent);
        }
    }
}
