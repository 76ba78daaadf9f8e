/*
 * Android-backed history store that serializes the inherited records table to an app-private file
 * with Java object streams. getInstance creates the shared instance lazily. setContext must be
 * called before loadRecords or saveRecords, because both open the file through that context.
 */
package com.telnelio.pillreminder.android;

import android.content.Context;
import android.util.Log;

import com.telnelio.pillreminder.common.HistoryStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Android implementation of Pill HistoryStore
 * 
 * 
 */
public class AppHistoryStore extends HistoryStore {

	protected Context context = null;

	protected static final String TAG = "HistoryStore";

	protected static final String STORE_FILENAME = "history_store.txt";

	public static AppHistoryStore getInstance() {
		if (instance == null)
			instance = new AppHistoryStore();
		return (AppHistoryStore) instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected void logError(String message) {
		Log.e(TAG, message);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadRecords() {
		try (
			FileInputStream fp = context.openFileInput(STORE_FILENAME);
			ObjectInputStream oi = new ObjectInputStream(fp)) {
			// Replaces the whole records table at once; if the file is missing or cannot be read,
			// the previous table is kept and only a log entry is written.
			records = (Hashtable) oi.readObject();
		} catch (FileNotFoundException e) {
			Log.w(TAG, "Unable to open input file [" + STORE_FILENAME + "]", e);
		} catch (IOException e) {
			Log.e(TAG, "Unable to write to input file [" + STORE_FILENAME
					+ "]", e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to deseralize hashtable from input file ["
					+ STORE_FILENAME + "]", e);
		}
	}

	@Override
	public void saveRecords() {
		// MODE_PRIVATE overwrites any existing file, so each save writes the complete table.
		try (
			FileOutputStream fp = context.openFileOutput(STORE_FILENAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream oo = new ObjectOutputStream(fp)) {
			oo.writeObject(records);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Unable to open output file [" + STORE_FILENAME + "]", e);
		} catch (IOException e) {
			Log.e(TAG, "Unable to write to output file [" + STORE_FILENAME
					+ "]", e);
		}
	}

}
