/*
 * Stores the app's local data in one SQLite database with four tables: notifications, a queue of
 * pending requests, categories and areas. Each public method opens the database through the
 * SQLiteOpenHelper, runs its queries and closes it again before returning, so callers hold no
 * connection between calls. Category and area tables are pruned by passing the ids to keep to the
 * depure methods, which build parameterized NOT IN clauses through splitIdList and placeholders.
 * Pending requests work as a queue: getPendingReqs returns them and empties the table in the same
 * call.
 */
package lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import objects.Alert;
import objects.Area;
import objects.Category;
import objects.PendingReq;

public class DataSQL extends SQLiteOpenHelper {
	/**
	 * When true, each operation prints a short trace to standard output.
	 */
	private static boolean DEBUG_MODE = false;
	private static String tableNameNotifications = "notification";
	private static String tableNamePending = "pend_req";
	private static String tableNameCategories = "category";
	private static String tableNameAreas = "area";
	private static String DBNAME = "DBData";
	/**
	 * readed holds a counter rather than a flag, and arrived defaults to the insert time when no
	 * value is given.
	 */
	String createNotifications = "CREATE TABLE "
			+ tableNameNotifications
			+ " (id INTEGER PRIMARY KEY NOT NULL , title VARCHAR NOT NULL , content VARCHAR NOT NULL , arrived DATETIME DEFAULT CURRENT_TIMESTAMP, readed INT NOT NULL, ty VARCHAR NOT NULL  DEFAULT 'all')";
	/**
	 * id autoincrements, so each queued request gets a new, increasing id that getPendingReqs uses
	 * as its order.
	 */
	String createPendingReqs = "CREATE TABLE "
			+ tableNamePending
			+ " (action VARCHAR NOT NULL , value VARCHAR, id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL)";
	/**
	 * The ca and es columns, with ca_desc and es_desc, hold per-language text and are picked by
	 * name in getCategories.
	 */
	String createCategories = "CREATE TABLE "
			+ tableNameCategories
			+ " (id INTEGER PRIMARY KEY  NOT NULL ,ca VARCHAR NOT NULL  DEFAULT (null) ,image VARCHAR NOT NULL ,content_id INTEGER NOT NULL ,ord INTEGER NOT NULL  DEFAULT (0) ,es VARCHAR DEFAULT (null) ,active INTEGER NOT NULL  DEFAULT (0) ,ca_desc VARCHAR,es_desc VARCHAR,type VARCHAR NOT NULL  DEFAULT ('n') )";
	String createAreas = "CREATE TABLE "
			+ tableNameAreas
			+ " (id INTEGER PRIMARY KEY  NOT NULL , lang VARCHAR NOT NULL , father INTEGER, value VARCHAR NOT NULL , key VARCHAR NOT NULL )";

	public DataSQL(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DBNAME, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createNotifications);
		db.execSQL(createPendingReqs);
		db.execSQL(createCategories);
		db.execSQL(createAreas);
	}

	/**
	 * Drops and recreates all four tables on any version change, so every stored row is discarded
	 * rather than migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + tableNameNotifications);
		db.execSQL(createNotifications);
		db.execSQL("DROP TABLE IF EXISTS " + tableNamePending);
		db.execSQL(createPendingReqs);
		db.execSQL("DROP TABLE IF EXISTS " + tableNameCategories);
		db.execSQL(createCategories);
		db.execSQL("DROP TABLE IF EXISTS " + tableNameAreas);
		db.execSQL(createAreas);
	}

	/**
	 * Skips the insert unless id is positive and title and content are non-null; a null type is
	 * stored as 'all'.
	 */
	public void addNotification(int id, String title, String content,
			String arrived, int readed, String type) {
		if (id > 0 && title != null && content != null) {
			if (type == null)
				type = "all";
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("title", title);
			values.put("content", content);
			// When arrived is null the column is left out so its CURRENT_TIMESTAMP default
			// applies.
			if (arrived != null)
				values.put("arrived", arrived);
			values.put("readed", readed);
			values.put("ty", type);
			// CONFLICT_REPLACE makes a repeated id overwrite the earlier row, including its readed
			// count.
			db.insertWithOnConflict(tableNameNotifications, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			if (DEBUG_MODE)
				System.out.println("Notification SQL: add");
		}
	}

	public void readNotification(int id) {
		if (id <= 0)
			return;
		SQLiteDatabase db = this.getWritableDatabase();
		// Increments rather than sets readed, so a row read twice holds 2; the read and unread
		// counts below test only > 0 and = 0.
		db.execSQL("UPDATE " + tableNameNotifications
				+ " SET readed = readed + 1 WHERE id = ?",
				new Integer[] { id });
		db.close();
		if (DEBUG_MODE)
			System.out.println("Notification SQL: read");
	}

	public int getReadedAlerts() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT count(*) as total from " + tableNameNotifications
				+ " where readed > 0";
		int total = 0;
		// count(*) yields exactly one row, so the loop leaves total at that row's value.
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				total = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		if (DEBUG_MODE) {
			System.out.println("Notification SQL: reads: " + total);
		}
		return total;
	}

	public int getUnreadedAlerts() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT count(*) as total from " + tableNameNotifications
				+ " where readed = 0";
		int total = 0;
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				total = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		if (DEBUG_MODE) {
			System.out.println("Notification SQL: unreads: " + total);
		}
		return total;
	}

	public Alert[] getNotifications() {
		SQLiteDatabase db = this.getReadableDatabase();
		String columns = "id,title,content,arrived,readed,ty";
		String query = "SELECT " + columns + " from " + tableNameNotifications
				+ " ORDER BY " + "arrived DESC";
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (DEBUG_MODE)
			System.out.println("Notification SQL: get all: " + cursor.getCount());
		// The array is sized from the cursor count, so an empty table returns a zero-length array,
		// not null.
		Alert[] alerts = new Alert[cursor.getCount()];
		if (cursor.moveToFirst()) {
			int i = 0;
			do {
				// The id is read back as text for Alert, and delNotification takes it in that same
				// string form.
				String id = cursor.getString(0);
				String title = cursor.getString(1);
				String content = cursor.getString(2);
				String arrived = cursor.getString(3);
				int readed = cursor.getInt(4);
				String ty = cursor.getString(5);
				Alert alert = new Alert(id, title, content, arrived, readed, ty);
				alerts[i] = alert;
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return alerts;
	}

	public void delNotifications() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tableNameNotifications, null, null);
		db.close();
		if (DEBUG_MODE)
			System.out.println("Notification SQL: del all");
	}

	public void delNotification(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tableNameNotifications, "id=?", new String[] { id });
		db.close();
		if (DEBUG_MODE)
			System.out.println("Notification SQL: del");
	}

	public void addPendingReq(String action, String value) {
		if (action == null)
			return;
		// A null value is stored as an empty string; no id is supplied, so the autoincrement
		// assigns one.
		if (value == null)
			value = "";
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			ContentValues values = new ContentValues();
			values.put("action", action);
			values.put("value", value);
			try {
				// Any exception from the insert is caught and ignored, and the method returns
				// normally.
				db.replace(tableNamePending, null, values);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Pending Req SQL: add");
	}

	public void delPendingReq(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			try {
				db.delete(tableNamePending, "id='" + id + "'", null);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Pending Req SQL: del");
	}

	/**
	 * Reads every queued request in id order and then deletes all rows, so each call drains the
	 * queue and a second call returns an empty array. If the query throws before the array is
	 * created, null is returned; if it throws midway, the array may be partly filled and the rows
	 * are not deleted.
	 */
	public PendingReq[] getPendingReqs() {
		PendingReq[] pendingReqs = null;
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			Cursor cursor;
			try {
				String columns = "id,action,value";
				String query = "SELECT " + columns + " from "
						+ tableNamePending + " ORDER BY " + "id ASC";
				cursor = db.rawQuery(query, new String[] {});
				if (DEBUG_MODE)
					System.out.println("Pending Req SQL: get all: "
							+ cursor.getCount());
				pendingReqs = new PendingReq[cursor.getCount()];
				if (cursor.moveToFirst()) {
					int i = 0;
					do {
						int id = cursor.getInt(0);
						String action = cursor.getString(1);
						String value = cursor.getString(2);
						PendingReq pendingReq = new PendingReq(id, action,
								value);
						pendingReqs[i] = pendingReq;
						i++;
					} while (cursor.moveToNext());
				}
				cursor.close();
				// The delete runs only after every row has been read into the array.
				db.delete(tableNamePending, null, null);
			} catch (Exception e) {
				;
			}
		}
		db.close();
		return pendingReqs;
	}

	public ArrayList<Category> getCategories(String lang, int filter) {
		// lang is concatenated into column names, so anything but 'es' or 'ca', including null,
		// falls back to 'ca' to match an existing column.
		if (lang == null)
			lang = "ca";
		else if (!lang.equals("es") && !lang.equals("ca"))
			lang = "ca";
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<Category> categories = new ArrayList<Category>();
		synchronized (db) {
			try {
				String columns = "id," + lang + ",image,content_id,ord,"
						+ lang + "_desc,type,active";
				String where = "";
				// filter 0 keeps inactive rows, 1 active rows, and any other value applies no
				// where clause. For example lang 'es' and filter 1 select
				// id,es,image,content_id,ord,es_desc,type,active where active = 1, ordered by ord.
				if (filter == 0)
					where = " where active = 0";
				else if (filter == 1)
					where = " where active = 1";
				String query = "SELECT " + columns + " from "
						+ tableNameCategories + where + " ORDER BY " + "ord asc";
				Cursor cursor = db.rawQuery(query, new String[] {});
				if (DEBUG_MODE)
					System.out.println("Categories SQL: get: "
							+ cursor.getCount());
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						String ca = cursor.getString(1);
						String image = cursor.getString(2);
						int content_id = cursor.getInt(3);
						int ord = cursor.getInt(4);
						String desc = cursor.getString(5);
						String type = cursor.getString(6);
						int active = cursor.getInt(7);
						Category category = new Category(id, ca, image,
								content_id, ord, desc, type, active);
						categories.add(category);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				;
			}
		}
		db.close();
		return categories;
	}

	public void updateCategory(int id, String ca, String es, String image,
			int content_id, int ord, int active, String ca_desc,
			String es_desc, String type) {
		// Negative ids and null names, image or type abort with no write; null descriptions become
		// empty strings.
		if (id < 0 || es == null || ca == null || image == null || type == null)
			return;
		if (ca_desc == null)
			ca_desc = "";
		if (es_desc == null)
			es_desc = "";
		SQLiteDatabase db = this.getWritableDatabase();
		// Counts rows with this id to choose between inserting and updating.
		String query = "SELECT count(*) as total from " + tableNameCategories
				+ " where id =" + id;
		int total = 0;
		Cursor cursor = db.rawQuery(query, new String[] {});
		if (cursor.moveToFirst()) {
			do {
				total = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		synchronized (db) {
			ContentValues values = new ContentValues();
			// ord and active are written only for a new row, so an update keeps the order and
			// status set by changeCategoryOrder and changeCategoryStatus.
			if (total == 0) {
				values.put("id", id);
				values.put("ord", ord);
				values.put("active", active);
			}
			values.put("ca", ca);
			values.put("es", es);
			values.put("image", image);
			values.put("content_id", content_id);
			values.put("ca_desc", ca_desc);
			values.put("es_desc", es_desc);
			values.put("type", type);
			try {
				if (total == 0)
					db.replace(tableNameCategories, null, values);
				else
					db.update(tableNameCategories, values, "id = " + id, null);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Categories SQL: update");
	}

	public void changeCategoryStatus(int id, int active) {
		// Only 0 and 1 are accepted, matching the filter values used by getCategories.
		if (active != 0 && active != 1)
			return;
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			ContentValues values = new ContentValues();
			values.put("active", active);
			try {
				db.update(tableNameCategories, values, "id = " + id, null);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Categories SQL: change status");
	}

	public void changeCategoryOrder(int id, int ord) {
		// Negative orders are clamped to 0.
		if (ord < 0)
			ord = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			ContentValues values = new ContentValues();
			values.put("ord", ord);
			try {
				db.update(tableNameCategories, values, "id = " + id, null);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Categories SQL: Change order");
	}

	/**
	 * Deletes every category whose id is not in the comma-separated notid list; for notid "3, 5"
	 * the clause becomes id not in (?,?) bound to 3 and 5. A null notid throws inside the try, so
	 * nothing is deleted.
	 */
	public void depureCategories(String notid) {
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			try {
				String[] ids = splitIdList(notid);
				db.delete(tableNameCategories, "id not in ("
						+ placeholders(ids.length) + ")", ids);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Categories SQL: depure: " + notid);
	}

	public void updateArea(int id, String lang, int father, String value,
			String key) {
		// Rejects negative ids and null text fields; otherwise replace inserts the row or
		// overwrites one with the same id.
		if (id < 0 || lang == null || value == null || key == null)
			return;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("lang", lang);
		values.put("father", father);
		values.put("value", value);
		values.put("key", key);
		try {
			db.replace(tableNameAreas, null, values);
		} catch (Exception e) {
			;
		}
		db.close();
		if (DEBUG_MODE)
			System.out.println("Areas SQL: update");
	}

	public Area[] getAreas(String father, String lang) {
		SQLiteDatabase db = this.getReadableDatabase();
		Area[] areas = null;
		try {

			String where = " where father = ? and lang = ?";
			// Callers pass a short code; 'es' maps to the stored es_ES and any other code to
			// ca_ES. A null lang throws here and the method returns null.
			if (lang.equals("es"))
				lang = "es_ES";
			else
				lang = "ca_ES";

			// A null father matches rows stored with father -1; the value is trimmed before
			// binding.
			if (father == null)
				father = "-1";

			String columns = "id,lang,father,value,key";
			String query = "SELECT " + columns + " from " + tableNameAreas
					+ where + " ORDER BY " + "key asc";
			Cursor cursor = db.rawQuery(query, new String[] { father.trim(),
					lang });
			// Sized from the cursor count; the result stays null only if an exception occurs
			// before this line.
			areas = new Area[cursor.getCount()];
			if (DEBUG_MODE)
				System.out.println("Areas SQL: get all: " + cursor.getCount());
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					int id = cursor.getInt(0);
					String this_lang = cursor.getString(1);
					int this_father = cursor.getInt(2);
					String this_value = cursor.getString(3);
					String this_key = cursor.getString(4);
					Area area = new Area(id, this_lang, this_father,
							this_value, this_key);
					areas[i] = area;
					i++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			;
		}
		db.close();
		return areas;
	}

	/**
	 * Same pruning as depureCategories, applied to the area table.
	 */
	public void depureAreas(String notid) {
		SQLiteDatabase db = this.getWritableDatabase();
		synchronized (db) {
			try {
				String[] ids = splitIdList(notid);
				db.delete(tableNameAreas, "id not in ("
						+ placeholders(ids.length) + ")", ids);
			} catch (Exception e) {
				;
			}
			db.close();
		}
		if (DEBUG_MODE)
			System.out.println("Areas SQL: depure: " + notid);
	}

	/**
	 * Trims each piece so ids written with spaces, like "3, 5", bind as "3" and "5".
	 */
	private static String[] splitIdList(String list) {
		String[] items = list.split(",");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}

	/**
	 * Builds one '?' per id joined by commas: 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}
}
