/*
 * Persists address suggestions as one JSON string in private shared preferences. It uses Gson
 * limited to exposed fields, with a custom AddressSuggestion deserializer. Writes run on the
 * caller's thread. Reads run on a background task and hand their result back on the activity's UI
 * thread. The activity is held weakly, so both calls do nothing once it is gone.
 */
package com.brimenex.mctstracker.directions2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AddressSuggestionRepoStorage {

  public interface ReadCallback {
    void onSuggestionsRead(List<AddressSuggestion> suggestions);
  }

  /**
   * Upper bound on entries written. For example, if 45 are given, only the first 30 are stored.
   */
  private static final int MAX_TO_WRITE = 30;
  private static final String PREF_NAME = "SOME>DAMN>NAME";


  private static final String TAG = "MCTS AddrSuggRepoStore";
  private final WeakReference<Activity> mContextRef;


  public AddressSuggestionRepoStorage(Activity context) {
    mContextRef = new WeakReference<>(context);
  }

  private Gson getJsonSerializer() {
    return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(
        AddressSuggestion.class, new AddressSuggestion.AddressSuggestionDeserializer()).create();
  }

  public void write(List<AddressSuggestion> suggestions) {
    Context context = mContextRef.get();
    if (context == null) {
      return;
    }
    // subList is a view over the caller's list. The bound keeps it in range, so an empty list
    // still writes.
    List<AddressSuggestion> toWrite = suggestions.subList(0, suggestions.size() < MAX_TO_WRITE ? suggestions.size() : MAX_TO_WRITE);
    String value = null;
    try {
      Gson gson = getJsonSerializer();
      value = gson.toJson(toWrite);
    } catch (Exception ex) {
    }
    // If serialization fails, value stays null and the write is skipped, so the previously stored
    // string remains.
    if (value == null) {
      return;
    }


    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit().putString(PREF_NAME, value);
    // commit writes synchronously, blocking the calling thread until the value is saved.
    editor.commit();
  }

  private void sendReadResponse(final ReadCallback callback, Activity context, final List<AddressSuggestion> suggestions) {
    // Posts to the UI thread so the callback can touch views and repository state there.
    context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        callback.onSuggestionsRead(suggestions);
      }
    });
  }

  public void read(final ReadCallback callback) {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        Activity context = mContextRef.get();
        if (context == null) {
          return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_NAME, null);
        if (stored == null) {
          sendReadResponse(callback, context, null);
          return;
        }

        AddressSuggestion[] suggestions = null;
        try {
          Gson gson = getJsonSerializer();
          suggestions = gson.fromJson(stored, AddressSuggestion[].class);
        } catch (Exception ex) {
          // Data that cannot be parsed is cleared so later reads stop failing on it. The callback
          // then receives null.
          prefs.edit()
              .putString(PREF_NAME, null).apply();
        }

        if (suggestions == null) {
          sendReadResponse(callback, context, null);
          return;
        }

        // Arrays.asList gives a fixed-size list backed by the array.
        List<AddressSuggestion> suggestionList = Arrays.asList(suggestions);
        sendReadResponse(callback, context, suggestionList);
      }
    });

  }
}
