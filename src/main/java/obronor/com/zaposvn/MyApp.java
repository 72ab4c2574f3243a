package obronor.com.zaposvn;

import android.app.Activity;
import android.app.Application;

// Holds the foreground activity, which each activity sets in onResume and clears when it leaves.
public class MyApp extends Application {
    private static MyApp intance;
    private Activity currentActivity = null;

    public static MyApp getIntance() {
        return intance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intance = this;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
