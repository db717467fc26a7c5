/*
 * Stores pending local messages in one SQLite table whose rows hold message, URL and due time as
 * text under an autoincrement ID. Each public method opens a connection and closes it before
 * returning, so calls do not depend on one another. Inserting replaces any row with the same
 * message, reading returns rows as message, URL and due-time triples, and deleting removes rows by
 * message text.
 */
package jp.co.zenbevio.plugin.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalPushDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "localpush.db";
	private static final String DB_TABLE = "localpush";
	private static final int DB_VERSION = 1;

	private static final String KEY_ID = "ID";
	private static final String KEY_MESSAGE= "MESSAGE";
	private static final String KEY_URL = "URL";
	private static final String KEY_DATE= "DATE";

    private static final String SQL_CREATE_TABLE = "create table if not exists ";
    private static final String SQL_CREATE_TABLE_COLUMNS = "(ID integer primary key autoincrement, MESSAGE text, URL text, DATE text)";
    private static final String SQL_UPDATE_TABLE = "drop table if exists ";
	

	public LocalPushDBHelper(Context context) {
		super(context, DB_NAME,null, DB_VERSION);
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened; readDB then fails on the
	 * query, catches the error and returns null.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getReadableDatabase();
		} catch (SQLiteException sqe) {
		} catch (Exception e) {
		}
		return db;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE + DB_TABLE + SQL_CREATE_TABLE_COLUMNS);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**データ読み出し*/
	public String[][] readDB(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		String[][] read = null;
		try{
			c = db.query(DB_TABLE,new String[]{KEY_ID,KEY_MESSAGE,KEY_URL,KEY_DATE},null,null,null,null,null);
			// An empty table gives null, not an empty array; the finally block still closes the
			// cursor and the database.
			if(c.getCount() == 0){
				return null;
			}
			read = new String[c.getCount()][3];
			c.moveToFirst();
			for(int i=0; i < read.length; i++){
				// Index 0 is ID, so columns 1 to 3 fill the triple.
				read[i][0] = c.getString(1);
				read[i][1] = c.getString(2);
				read[i][2] = c.getString(3);
				c.moveToNext();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null) c.close();
			if(db != null) db.close();
		}
        return read;
	}

	/**データ登録**/
	public boolean insertLocalPushData(String message,String url,String date){
        //データベース登録
		SQLiteDatabase db = getWritableDatabase();
		boolean inserted = false;
		try {
			Cursor c;
			c = db.rawQuery("SELECT ID FROM " + DB_TABLE + " WHERE MESSAGE=? ", new String[]{String.valueOf(message)});
            int isAdd = c.getCount();
            c.close();
            if(isAdd > 0)
            {
                // The two-argument overload reuses this open database; the one-argument form would
                // close the helper's shared connection before the insert below.
                deleteDB(db, message);
            }

			ContentValues values = new ContentValues();
			values.put(KEY_MESSAGE, message);
			values.put(KEY_URL, url);
			values.put(KEY_DATE, date);
			// insert returns -1 on failure, and any exception leaves inserted false.
			inserted = db.insert(DB_TABLE, "", values) != -1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) db.close();
		}
		return inserted;
	}

    /**データ消去**/
    public void deleteDB(SQLiteDatabase db, String message) throws Exception{
        // String.valueOf turns a null message into the text "null".
        db.delete(DB_TABLE, KEY_MESSAGE + "=?", new String[]{String.valueOf(message)});
    }

    /**データ消去**/
    public void deleteDB(String message){
        SQLiteDatabase db = getWritableDatabase();
        try{
            deleteDB(db, message);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
    }
}
