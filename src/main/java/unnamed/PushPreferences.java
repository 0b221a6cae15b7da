/*
 * Static accessors for one private SharedPreferences file holding the connection settings, the
 * stored channel paths and the flag that says whether a full subscribe is due. The string getters
 * return null for unset keys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

// The library's settings: one SharedPreferences file
public class PushPreferences {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.lorredex.push", Context.MODE_PRIVATE);
    }

    public static String getAppId(Context context) {
        return getSharedPreferences(context).getString("appId", null);
    }

    public static String getUserId(Context context) {
        return getSharedPreferences(context).getString("userId", null);
    }

    public static String getUsername(Context context) {
        return getSharedPreferences(context).getString("username", null);
    }

    public static String getPassword(Context context) {
        return getSharedPreferences(context).getString("password", null);
    }

    // The channel paths (public/news, {userId}/default) that a full subscribe includes
    public static Set<String> getTopics(Context context) {
        // A copy is returned because the set from getStringSet must not be modified; an absent key
        // gives an empty set.
        return new HashSet<>(getSharedPreferences(context).getStringSet("topics", new HashSet<String>()));
    }

    /**
     * Adding a path that is already stored leaves the set unchanged; the new set is saved with
     * apply.
     */
    public static void addTopic(Context context, String channelPath) {
        Set<String> topics = getTopics(context);
        topics.add(channelPath);
        getSharedPreferences(context).edit().putStringSet("topics", topics).apply();
    }

    public static boolean isSubscriptionDirty(Context context) {
        // Defaults to true, so with nothing saved a full subscribe is still due.
        return getSharedPreferences(context).getBoolean("subscriptionDirty", true);
    }

    public static void setSubscriptionDirty(Context context, boolean dirty) {
        getSharedPreferences(context).edit().putBoolean("subscriptionDirty", dirty).apply();
    }
}
