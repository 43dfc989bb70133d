/*
 * Keeps favourite vods in shared preferences as one JSON string and rebuilds the whole list on
 * every call: loadAll parses it into Records, toggleFavorite edits that list, and save writes it
 * back in full. No state is held between calls, so each read sees the last write made through
 * save. Lookups go by vodId, and because toggleFavorite only inserts an id it did not find, writes
 * through it never store two entries with the same id.
 */
package me.talratec.video.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites shared by the player and the favourites screen: one JSON array in the
 * "tv_favorites" prefs, newest first.
 */
public final class TvFavoriteStore {

    private static final String PREF_TV_FAVORITES = "tv_favorites";
    private static final String KEY_FAVORITES = "favorites";

    private TvFavoriteStore() {
    }

    /**
     * Missing or empty data gives an empty list; array entries that are not objects are skipped,
     * and missing fields read as empty strings.
     */
    public static List<Record> loadAll(Context context) {
        List<Record> records = new ArrayList<>();
        String raw = prefs(context).getString(KEY_FAVORITES, null);
        if (TextUtils.isEmpty(raw)) {
            return records;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                records.add(new Record(
                        json.optString("vodId", ""),
                        json.optString("vodName", ""),
                        json.optString("vodPic", "")
                ));
            }
        } catch (JSONException ignored) {
            // An unreadable store reads as empty.
        }
        return records;
    }

    /**
     * Parses the full store on each call, so it costs as much as loadAll.
     */
    public static boolean isFavorited(Context context, String vodId) {
        return indexOf(loadAll(context), vodId) >= 0;
    }

    /**
     * Removes the vod when it is stored, otherwise stores it first in the list.
     *
     * @return whether the vod is a favourite afterwards
     */
    public static boolean toggleFavorite(Context context, String vodId, String vodName, String vodPic) {
        // A null or empty id is neither stored nor removed, and reports not favourited.
        if (TextUtils.isEmpty(vodId)) {
            return false;
        }
        List<Record> records = loadAll(context);
        int index = indexOf(records, vodId);
        // Not found means this toggle adds it, so the return value is true exactly when an entry
        // was inserted.
        boolean favorited = index < 0;
        if (favorited) {
            // Inserting at index 0 keeps newest first; e.g. toggling C on a stored [A, B] saves
            // [C, A, B].
            records.add(0, new Record(vodId, vodName, vodPic));
        } else {
            // Removes only the first entry whose vodId matches.
            records.remove(index);
        }
        save(context, records);
        return favorited;
    }

    /**
     * Returns the first index whose vodId equals the given id, or -1; a null or empty id never
     * matches.
     */
    private static int indexOf(List<Record> records, String vodId) {
        if (TextUtils.isEmpty(vodId)) {
            return -1;
        }
        for (int i = 0; i < records.size(); i++) {
            if (vodId.equals(records.get(i).vodId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rewrites the whole array; null names and pictures are stored as empty strings, while vodId
     * is written without that substitution.
     */
    private static void save(Context context, List<Record> records) {
        JSONArray array = new JSONArray();
        try {
            for (Record record : records) {
                JSONObject json = new JSONObject();
                json.put("vodId", record.vodId);
                json.put("vodName", record.vodName == null ? "" : record.vodName);
                json.put("vodPic", record.vodPic == null ? "" : record.vodPic);
                array.put(json);
            }
        } catch (JSONException ignored) {
            // On a JSON error nothing is written, so the previously stored list stays in place.
            return;
        }
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a loadAll right after sees the new list.
        prefs(context).edit().putString(KEY_FAVORITES, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_TV_FAVORITES, Context.MODE_PRIVATE);
    }

    /**
     * An immutable snapshot of one favourite; the constructor is package-private, so code outside
     * this package gets Records only from loadAll.
     */
    public static final class Record {
        public final String vodId;
        public final String vodName;
        public final String vodPic;

        Record(String vodId, String vodName, String vodPic) {
            this.vodId = vodId;
            this.vodName = vodName;
            this.vodPic = vodPic;
        }
    }
}
