/*
 * Sets up the native side before any activity runs. onCreate initializes Firebase in the main
 * process only, installs a crash handler over the default one, activates AppMetrica, stores a weak
 * application context, starts an ANR watchdog, creates the notification channel and prunes the
 * MuStar folder. The weak context gates the static folder helpers, which return null once it is
 * cleared.
 */
package org.cydera.mustar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.facebook.CallbackManager;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import com.BV.LinearGradient.LinearGradientPackage;
import org.cydera.fabricutils.FabricUtilsPackage;
import rn.js.commonutils.RnCommonUtilsModule;
import rn.js.commonutils.RnCommonUtilsPackage;

public class MainApplication extends Application implements ReactApplication {

  //CALLBACK MANAGER
  private static CallbackManager callbackManager = CallbackManager.Factory.create();
  // AND ITS GETTER
  protected static CallbackManager getCallbackManager() {
    return callbackManager;
  }

  /**
   * Set in onCreate, so getContext and the folder helpers may only be used after that; get()
   * yields null once the context is collected.
   */
  private static WeakReference<Context> appContext;
  public static Context getContext() {
    return appContext.get();
  }

  /**
   * Captured in onCreate just before crashHandler replaces it, so crashHandler can hand on every
   * error it does not swallow.
   */
  private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
  private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
    @Override
    public void uncaughtException(Thread th, Throwable ex) {
      // OkHttp's "closed" error on its dispatcher thread is only logged; everything else goes to the default handler.
      if (ex instanceof IllegalStateException && "closed".equals(ex.getMessage()) && "OkHttp Dispatcher".equals(th.getName())) {
        // Returning without calling the default handler lets the dispatcher thread end while the
        // process keeps running.
        RnCommonUtilsModule.jsLog("java_error", "OkHttp/closed/IllegalStateException");
      } else {
        MainApplication.defaultExceptionHandler.uncaughtException(th, ex);
      }
    }
  };

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // Packages that cannot be autolinked yet are added manually here.
      packages.add(new RnCommonUtilsPackage(MainApplication.this));
      packages.add(new MuReactPackage());
      packages.add(new FabricUtilsPackage());
      packages.add(new LinearGradientPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // Runs here, before onCreate, so classes in secondary dex files can be loaded by anything
    // onCreate touches.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    // Only the process named after the package initializes Firebase, and it does so before
    // super.onCreate.
    if (isMainProcess()) {
      FirebaseApp.initializeApp(this);
    }
    super.onCreate();

    defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Order matters: the current handler is saved before it is replaced; otherwise crashHandler
    // would delegate to itself.
    Thread.setDefaultUncaughtExceptionHandler(crashHandler);

    //APPMETRICA
    YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key));

    // Initializing the AppMetrica SDK.
    YandexMetrica.activate(getApplicationContext(), configBuilder.build());
    // Automatic tracking of user activity.
    YandexMetrica.enableActivityAutoTracking(this);

    //CONTEXT
    appContext = new WeakReference<Context>(getApplicationContext());
    SoLoader.init(this, /* native exopackage */ false);

    // Enable ANR reporting.
    new ANRWatchDog()
            .setIgnoreDebugger(true)
            .setANRListener(new ANRWatchDog.ANRListener() {
              @Override
              public void onAppNotResponding(ANRError error) {
                // Each ANR is logged and recorded in Crashlytics as a non-fatal exception, and the
                // app keeps running; pauses in a debugger are not reported.
                Log.w("ANR", error);
                FirebaseCrashlytics.getInstance().recordException(error);
              }
            })
            .start();
    // Creates the "Silent" channel that NotificationReceiver posts to.
    NotificationHelper.createChannel(getApplicationContext());

    deleteOldVideos();

  }

  /**
   * Deletes every entry whose name ends in "mp4" (no dot is required, so "clipmp4" matches), plus
   * any other entry last modified more than 86,400,000 ms (24*60*60*1000, one day) ago. Does
   * nothing if the folder is missing or cannot be listed.
   */
  private void deleteOldVideos() {
    File mustarDir = getMuStarDir();
    if (mustarDir != null && mustarDir.listFiles() != null) {
      for (File videoFile: mustarDir.listFiles()) {
        String name = videoFile.getName();
        if (name.endsWith("mp4")) {
          videoFile.delete();
        } else if ((System.currentTimeMillis() - videoFile.lastModified()) > 24*60*60*1000) { //OLDER 1 DAY
          videoFile.delete();
        }
      }
    }
  }

  /**
   * Tries the videos folder first; if that throws IOException it repeats in the MuStar folder, and
   * a second IOException reaches the caller. An existing file of the same name is deleted first so
   * createNewFile can create it afresh.
   */
  public static File createVideoFile(String videoFileName) throws IOException {

      try {
        File videoFile = new File(getVideosDir(), videoFileName);
        if (videoFile.exists()) videoFile.delete();
        videoFile.createNewFile();
        return videoFile;
      } catch (IOException e) {
        File videoFile = new File(getMuStarDir(), videoFileName);
        if (videoFile.exists()) videoFile.delete();
        videoFile.createNewFile();
        return videoFile;
      }
  }

  /**
   * Loops while createTempFileIn yields null, pausing 10 ms each time; an interrupt is printed and
   * the loop carries on, while an IOException ends the call.
   */
  public static File createTempFileSafely(String fileName, String extension) throws IOException {
    File file = null;
    while (file == null) {
      file = createTempFileIn(fileName, extension, MainApplication.getMuStarDir());
      if (file == null) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    return file;
  }

  private static File createTempFileIn(String fileName, String extension, File mustarDir) throws IOException {
    // The name is fileName, then random characters, then extension (".tmp" if extension is null).
    // A fileName shorter than three characters throws IllegalArgumentException, and a null folder
    // means the system temp folder.
    File tempFile = File.createTempFile(fileName, extension, mustarDir);
    if (tempFile.exists()) tempFile.deleteOnExit();

    return tempFile;
  }

  /**
   * On API 30 (R) and later the folder is Documents/MuStar in public external storage; before that
   * it is MuStar at the external storage root. Returns null when the context is gone or the folder
   * can neither be found nor created.
   */
  public static File getMuStarDir() {
    Context context = appContext.get();
    if (context == null) return null;

    File mustarDir = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      mustarDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/MuStar");
    } else {
      mustarDir = new File(Environment.getExternalStorageDirectory() + "/MuStar");
    }

    if (mustarDir.exists() || mustarDir.mkdirs()) {
      return mustarDir;
    }
    return null;
  }

  /**
   * Works like getMuStarDir, but the folder is named videos.
   */
  public static File getVideosDir() {
    Context context = appContext.get();
    if (context == null) return null;

    File videosDir = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      videosDir= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/videos");
    } else {
      videosDir = new File(Environment.getExternalStorageDirectory() + "/videos");
    }

    if (videosDir.exists() || videosDir.mkdirs()) {
      return videosDir;
    }
    return null;
  }

  /**
   * Works like getMuStarDir, but the folder is named music.
   */
  public static File getMusicDir() {
    Context context = appContext.get();
    if (context == null) return null;

    File musicDir = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      musicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/music");
    } else {
      musicDir = new File(Environment.getExternalStorageDirectory() + "/music");
    }

    if (musicDir.exists() || musicDir.mkdirs()) {
      return musicDir;
    }
    return null;
  }

  /**
   * Finds the running process whose pid matches this one; returns null if none is listed.
   */
  private String getCurrentProcessName() {
    int pid = android.os.Process.myPid();
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
      if (processInfo.pid == pid) {
        return processInfo.processName;
      }
    }
    return null;
  }
  /**
   * True only when the process name equals the package name; a null name gives false.
   */
  private boolean isMainProcess() {
    return getPackageName().equals(getCurrentProcessName());
  }
}
