package de.brirazo.stabila.android.database;

import android.content.Context;
import android.os.Parcelable;

/**
 * Base of the stored rows. Result codes of the record methods: 1 = success, 2 = error,
 * 3 = not valid.
 */
public abstract class DbTable implements Parcelable {

	public abstract int addRecord(Context context);

	public abstract int updateRecord(Context context);

	public abstract int deleteRecord(Context context);

	public abstract boolean validate(Context context);

	/**
	 * The current time in milliseconds, as stored in the INTEGER created and modified columns.
	 */
	public String getNowDate() {
		return String.valueOf(System.currentTimeMillis());
	}
}
