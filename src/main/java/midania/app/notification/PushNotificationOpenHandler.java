/*
 * Handles a tap on a push notification by opening the article list, passing along an article title
 * taken from the notification's extra data when one is present.
 */
package midania.app.notification;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import midania.app.App;
import midania.app.ui.articleList.ArticleListActivity;

import timber.log.Timber;

public class PushNotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

    private static final String KEY_ARTICLE_TITLE = "a_t";

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
       Timber.d("::notificationOpened:: %s",result);
        // Stays null when any link of the result chain or the "a_t" entry is missing; the list is
        // still opened, just without a title.
        String title = null;
        if (result != null &&
                result.notification != null &&
                result.notification.payload != null &&
                result.notification.payload.additionalData != null ) {

            Timber.d("::notificationOpened:: %s",result.notification.payload.additionalData);
            title =  result.notification.payload.additionalData.optString(KEY_ARTICLE_TITLE, null);
        }
        App.getInstance()
                .startActivity(ArticleListActivity.getStartIntent(App.getInstance(), title));

    }
}
