/*
 * Runs once per process. It sets the static instance first so that code reached later can call
 * getInstance, plants a debug log tree only in debuggable builds, and builds the REST service with
 * the Gson converter and the error-mapping adapter. It then creates the managers, starts OneSignal
 * and asks for the recent posts. The managers live as long as the process and are shared through
 * the getters.
 */
package midania.app;

import android.content.pm.ApplicationInfo;

import com.onesignal.OneSignal;
import com.solrenex.lib.base.BaseApp;
import com.solrenex.lib.rest.RxErrorHandlingCallAdapterFactory;

import midania.app.managers.DataManager;
import midania.app.managers.ErrorManager;
import midania.app.notification.PushNotificationOpenHandler;
import midania.app.repository.ArticlesRepository;
import midania.app.rest.MidaniaService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Builds the site service, the managers and the repository once per process, hands the
 * notification handler to OneSignal and starts loading the recent posts.
 */
public class App extends BaseApp {
    /**
     * Null until onCreate runs; ResProviderImpl and the screens reach the managers through it.
     */
    private static App instance;

    private DataManager dataManager;
    private ErrorManager errorManager;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (isInDebugMode()) {
            Timber.plant(new Timber.DebugTree());
        }

        MidaniaService midaniaService = new Retrofit.Builder()
                .baseUrl(getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .build()
                .create(MidaniaService.class);
        errorManager = new ErrorManager();
        // The error manager is created first because DataManager is given it.
        dataManager = new DataManager(midaniaService, ArticlesRepository.create(), errorManager);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new PushNotificationOpenHandler())
                .init();

        // The repository replays what arrives, so the list shows it whenever it opens.
        dataManager.getRecentPosts();
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ErrorManager getErrorManager() {
        return errorManager;
    }

    @Override
    public boolean isInDebugMode() {
        // FLAG_DEBUGGABLE is one bit of flags, and the mask is non-zero only in debuggable builds.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static final class Constants {
        public static final String CONTACT_EMAIL_SEND_TO = "contact@example.com";
        public static final String CONTACT_EMAIL_CC = "editor@example.com";

        private Constants() {
        }
    }
}
