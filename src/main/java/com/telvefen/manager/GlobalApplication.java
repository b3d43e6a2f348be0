/*
 * Application object holding process-wide state: a static self reference, the preference manager,
 * the screen size and the list of open activities that BaseActivity adds to and removes from.
 * onCreate publishes the instance, initialises the preferences, installs a default
 * uncaught-exception handler and reads the display size. The handler logs the throwable and, on a
 * new thread, collects package and Build details, finishes every listed activity and exits the
 * process. The clear methods finish activities from that list: all of them, a run below the top,
 * or one chosen by clearIndex.
 */
package com.telvefen.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.telvefen.manager.config.PfUtil;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.utils.FileUtil;
import com.telvefen.manager.utils.SDcardUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalApplication extends Application {
    private static final String TAG = GlobalApplication.class.getName();
    /**
     * Null until onCreate runs; getInstance returns it.
     */
    private static GlobalApplication mInstance = null;
    public static PfUtil PREF_MANAGER;
    /**
     * Defaults used until start overwrites them with the real display size.
     */
    public static int WINDOWS_WIDTH_PX = 720;
    public static int WINDOWS_HEIGHT_PX = 1280;
    /** 1、会员卡业务开启 **/
    public static boolean isTcCardOpen;
    /** 2、嘟嘟通业务 **/
    public static boolean isReCardOpen;
    public Department department;
    /**
     * Filled by collectDeviceInfo with version and Build values as strings, keyed by name.
     */
    private Map<String, String> deviceInfos = new HashMap<String, String>();
    /**
     * activity List
     */
    public List<Activity> mActivityList = new ArrayList<Activity>();
    /**
     * Read by clearActivityListInIndex: 0 means nothing to close, n closes the entry at index n-1.
     */
    public int clearIndex = 0;

    public static synchronized GlobalApplication getInstance() {
        return mInstance;
    }

    public static String getImageCachePath(){
        String relativePath = "/telvefen/app/imagecache/";
        // Creates the directory on each call if it is missing, so callers get an existing path.
        String path = SDcardUtil.getRoot().getAbsolutePath() + relativePath;
        FileUtil.createDirIfMissed(path);
        return path;
    }

    public void onCreate() {
        super.onCreate();

        mInstance = this;

        PREF_MANAGER = PfUtil.getInstance();
        PREF_MANAGER.init(getApplicationContext());


        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                // Runs on a new thread that prepares its own Looper; System.exit(1) stops the
                // process, so the Looper.loop after it is not reached in normal flow.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        handleException(throwable);
                        finish();

                        System.exit(1);
                        Looper.loop();
                    }
                }).start();
                // Runs on the crashing thread right after the helper thread starts, so it may log
                // before the exit.
                Log.e(TAG, throwable.getMessage(), throwable);
            }
        });

        start();
    }


    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

    /**
     * init
     */
    public void start() {
        WINDOWS_HEIGHT_PX = getResources().getDisplayMetrics().heightPixels;
        WINDOWS_WIDTH_PX = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 清空ActivityList
     */
    public void clearActivityList() {
        for (int i = 0; i < mActivityList.size(); i++) {
            Activity activity = mActivityList.get(i);
            activity.finish();
        }
        mActivityList.clear();
    }

    /**
     * 从倒数第二个开始向前finish
     *
     * @param doSize - 需要完成的总数
     */
    public void clearActivityListInSize(int doSize) {
        // With 5 entries and doSize 2, lowest is 2 and the loop removes index 3 then 2, finishing
        // the two activities just under the top one, which stays.
        int lowest = mActivityList.size() - doSize - 1;
        for (int index = mActivityList.size() - 2; index >= lowest; index--) /* 减二:是为了刚开始倒数第二个 */ {
            Activity activity = mActivityList.get(index);
            activity.finish();
            mActivityList.remove(index);
        }
    }

    /**
     * finish下标为clearIndex - 1的activity
     *
     * @param doIndex - 未使用, 以clearIndex为准
     */
    public void clearActivityListInIndex(int doIndex) {
        if (clearIndex != 0) {
            int index = clearIndex - 1;
            Activity activity = mActivityList.get(index);
            activity.finish();
            mActivityList.remove(index);

        }
    }

    /**
     * 清空所有, 关闭程序
     */
    public void finish() {
        // Finishes every registered activity and requests a GC; it does not end the process
        // itself, which the crash handler does with System.exit.
        onTerminate();

        clearActivityList();

        System.gc();
    }

    /**
     * 自定义异常处理. 收集设备信息
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        // 收集设备参数信息
        ex.printStackTrace();
        collectDeviceInfo(this);
        return true;
    }

    /**
     * 收集设备参数信息
     *
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName is stored as the text null so the map holds no null values.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfos.put("versionName", versionName);
                deviceInfos.put("versionCode", versionCode);
            }
            // Reads every static field of Build by reflection; each is guarded on its own, so one
            // failing field, such as a null value throwing on toString, does not stop the rest.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    deviceInfos.put(field.getName(), field.get(null).toString());
                    Log.d(TAG, field.getName() + " : " + field.get(null));

                } catch (Exception e) {
                    Log.e(TAG, "an error occured when collect crash info", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
    }
}
