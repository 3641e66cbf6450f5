/*
 * Stores flash settings in SQLite across three tables: per-app flash settings, the keyword ids
 * chosen for each app, and a cache of launchable apps on the phone. Rows are linked by package
 * name, not by the _id keys. One shared instance comes from getInstance. The app list is refreshed
 * by updateDBAppInPhone and then read with getMainListAppThisSettings, which joins it with the
 * settings. The add, change and delete methods keep the settings row and its keyword rows in step.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns{
	
	public static final String TABLE_FLASH_OTHER_APP = "tableflashotherapp";
	public static final String FOA_ID = "pid";
	public static final String FOA_PACKAGE_NAME = "packagename";
	public static final String FOA_NAME_APP = "nameapp";
	public static final String FOA_COUNT_FLASH = "countflash";
	public static final String FOA_TIME_BETWEEN_FLICKER = "timebetweenflicker";
	public static final String FOA_TIME_FLICKER = "timeflicker";
	/**
	 * Stored as 1 when alarm is on and 2 when off; readers treat any value other than 1 as off.
	 */
	public static final String FOA_IS_ALARM = "isalarm";
	
	private static final String CREATE_TABLE_FLASH_OTHER_APP = "create table "
	        + TABLE_FLASH_OTHER_APP + " (_id integer primary key autoincrement, "
	        + FOA_ID + " text, "
	        + FOA_PACKAGE_NAME + " text, "
	        + FOA_NAME_APP + " text, "
	        + FOA_COUNT_FLASH + " int, "
	        + FOA_TIME_BETWEEN_FLICKER + " int, "
	        + FOA_TIME_FLICKER + " int, "
	        + FOA_IS_ALARM + " int);";
	
	/**
	 * Holds one row per keyword id for a package, so a package with three selected ids has three
	 * rows.
	 */
	public static final String TABLE_KEYWORD_APP = "tablekeywords";
	public static final String KEYWORD_ID = "pid";
	public static final String KEYWORD_PACKAGE = "packagename";	
	public static final String KEYWORD_ID_LIST = "id_list";
	
	private static final String CREATE_TABLE_KEYWORDS = "create table "
	        + TABLE_KEYWORD_APP + " (_id integer primary key autoincrement, "
	        + KEYWORD_ID + " text, "
	        + KEYWORD_ID_LIST + " int, "
	        + KEYWORD_PACKAGE + " text);";
	
	public static final String TABLE_APP_IN_PHONE = "tableappInPhone";
	public static final String APP_IN_PHONE_ID = "pid";
    public static final String APP_IN_PHONE_NAME = "name";
    public static final String APP_IN_PHONE_PACKAGE = "packagename";	
	public static final String APP_IN_PHONE_URL_IMG = "urlimg";	
	
	private static final String CREATE_TABLE_APP_IN_PHONE = "create table "
	        + TABLE_APP_IN_PHONE + " (_id integer primary key autoincrement, "
	        + APP_IN_PHONE_ID + " text, "
	        + APP_IN_PHONE_NAME + " text, "
	        + APP_IN_PHONE_PACKAGE + " text, "
	        + APP_IN_PHONE_URL_IMG + " text);";

	private static DatabaseHelper mInstance = null;

	Context mContext;
	
	private static final String DROP_TABLE_FLASH_OTHER_APP = "DROP TABLE IF EXISTS " + TABLE_FLASH_OTHER_APP + ";";
	private static final String DROP_TABLE_KEYWORD = "DROP TABLE IF EXISTS " + TABLE_KEYWORD_APP + ";";
	private static final String DROP_TABLE_APP_IN_PHONE = "DROP TABLE IF EXISTS " + TABLE_APP_IN_PHONE + ";";
	
	/**
	 * Lazy singleton that holds the application context, so it keeps no activity alive. The null
	 * check is not synchronized.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context.getApplicationContext(),
					"flashoncallplus.db", null, 1);
		}
		return mInstance;
	}

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FLASH_OTHER_APP);
        db.execSQL(CREATE_TABLE_KEYWORDS);
        db.execSQL(CREATE_TABLE_APP_IN_PHONE);
    }
    
    /**
     * Any version increase drops all three tables and recreates them empty, so stored settings and
     * keywords are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
    	if(newVersion>oldVersion){
    		db.execSQL(DROP_TABLE_FLASH_OTHER_APP);
    		db.execSQL(DROP_TABLE_KEYWORD);
    		db.execSQL(DROP_TABLE_APP_IN_PHONE);
    		onCreate(db);
    	}
    }
    
    //обновить список приложений
    public void updateDBAppInPhone(){
    	// The old rows are deleted before the transaction begins, so the delete is not part of the
    	// batch of inserts.
    	SQLiteDatabase sdb = this.getWritableDatabase();
    	sdb.delete(TABLE_APP_IN_PHONE, null, null);
        ContentValues cv = new ContentValues();
        final PackageManager pm = mContext.getPackageManager();
        // Queries launcher activities, so there is one row per launcher activity, and a package
        // with two of them gets two rows.
        Intent i = new Intent(Intent.ACTION_MAIN, null);  
        i.addCategory(Intent.CATEGORY_LAUNCHER);  
        List<ResolveInfo> packages = pm.queryIntentActivities(i, 0); 
        sdb.beginTransaction();
        for (ResolveInfo packageInfo : packages) {
        	cv.clear();
        	cv.put(APP_IN_PHONE_NAME,packageInfo.activityInfo.applicationInfo.loadLabel(pm).toString());    	
        	cv.put(APP_IN_PHONE_PACKAGE,packageInfo.activityInfo.applicationInfo.packageName.toString());
        	// Stores the activity's icon resource id in the image column.
        	cv.put(APP_IN_PHONE_URL_IMG,packageInfo.activityInfo.icon);
        	sdb.insert(TABLE_APP_IN_PHONE, null, cv);
        }
		sdb.setTransactionSuccessful();		
		sdb.endTransaction();
		sdb.close();
    }
    
    //получить список всех приложений с указанием их настройки на мигание
    public ArrayList<AppInstall> getMainListAppThisSettings(){
    	String sql = "SELECT "+
        		TABLE_APP_IN_PHONE+"."+APP_IN_PHONE_ID+", "+
        		TABLE_APP_IN_PHONE+"."+APP_IN_PHONE_NAME+", "+
        		TABLE_APP_IN_PHONE+"."+APP_IN_PHONE_PACKAGE+", "+
        		TABLE_APP_IN_PHONE+"."+APP_IN_PHONE_URL_IMG+", "+
    	        "CASE WHEN "+TABLE_FLASH_OTHER_APP+"."+FOA_PACKAGE_NAME+" is null THEN 2 ELSE 1 END as isset, "+
    			TABLE_FLASH_OTHER_APP+"."+FOA_IS_ALARM+","+
    			TABLE_FLASH_OTHER_APP+"."+FOA_COUNT_FLASH+
        		" FROM "+TABLE_APP_IN_PHONE+
    		    " left join "+TABLE_FLASH_OTHER_APP+" on "+
    			TABLE_APP_IN_PHONE+"."+APP_IN_PHONE_PACKAGE+" = "+TABLE_FLASH_OTHER_APP+"."+FOA_PACKAGE_NAME+
         		" order by isset,"+TABLE_APP_IN_PHONE+"."+APP_IN_PHONE_NAME;
    	SQLiteDatabase sdb = this.getWritableDatabase();
    	ArrayList<AppInstall> arr = new ArrayList<AppInstall>();
    	arr.clear();
    	String title;
    	String urlImg;
    	String pckg;
    	String isset;
    	String isalarm;
    	int countFlash;
    	Cursor c = sdb.rawQuery(sql,null);
        if (c != null) {
            while (c.moveToNext()) {
                title = c.getString(c.getColumnIndex(APP_IN_PHONE_NAME));
                pckg = c.getString(c.getColumnIndex(APP_IN_PHONE_PACKAGE));
                urlImg = c.getString(c.getColumnIndex(APP_IN_PHONE_URL_IMG));
                isset = c.getString(c.getColumnIndex("isset"));
                isalarm = c.getString(c.getColumnIndex(FOA_IS_ALARM));
                countFlash = c.getInt(c.getColumnIndex(FOA_COUNT_FLASH));
                AppInstall app = new AppInstall(title,pckg,urlImg);
                app.setAlarm(isalarm!=null && isalarm.equals("1"));
                app.setCount(countFlash);
                app.setEnabled(isset!=null && isset.equals("1"));
                //теперь получим список id ключевых событий для других приложений
                if(isset.equals("1")){
                	ArrayList<Integer> keyIdList = new ArrayList<Integer>();
                	sql = "select * from "+TABLE_KEYWORD_APP+
                			" where "+KEYWORD_PACKAGE+" = ?";
                	Cursor cc = sdb.rawQuery(sql,new String[] { pckg });
                	if (cc.moveToFirst()) {
                        do{
        					keyIdList.add(cc.getInt(cc.getColumnIndex(KEYWORD_ID_LIST)));	
                        }while(cc.moveToNext());
                    }                	
                	cc.close();
                	app.setListKeywordId(keyIdList);
                }
                arr.add(app);
            }
        }
    	c.close();
    	return arr;
    }

    //Получить приложение с параметрами мигания
    public AppWithFlash getAppWithFlash(String namePack){
    	SQLiteDatabase sdb = this.getWritableDatabase();
        String sql = "select * from "+
          TABLE_FLASH_OTHER_APP+" where "+FOA_PACKAGE_NAME+" = ?";
    	Cursor c = sdb.rawQuery(sql,new String[] { namePack });
        AppWithFlash app = null;
    	if (c.moveToFirst()) {
    		app = new AppWithFlash();
    		app.setAlarm(c.getInt(c.getColumnIndex(FOA_IS_ALARM))==1);
    		app.setCountflash(c.getInt(c.getColumnIndex(FOA_COUNT_FLASH)));
    		app.setNameapp(c.getString(c.getColumnIndex(FOA_NAME_APP)));
    		app.setPackagename(c.getString(c.getColumnIndex(FOA_PACKAGE_NAME)));
    		app.setTimebetweenflicker(c.getInt(c.getColumnIndex(FOA_TIME_BETWEEN_FLICKER)));
    		app.setTimeflicker(c.getInt(c.getColumnIndex(FOA_TIME_FLICKER)));
        	sql = "select * from "+TABLE_KEYWORD_APP+
        			" where "+KEYWORD_PACKAGE+" = ?";
        	Cursor cc = sdb.rawQuery(sql,new String[] { namePack });
        	ArrayList<Integer> list = new ArrayList<Integer>();
        	if (cc.moveToFirst()) {
                do{
					list.add(cc.getInt(cc.getColumnIndex(KEYWORD_ID_LIST)));	
                }while(cc.moveToNext());
            }                	
        	cc.close();
        	app.setListKeywords(list);
    	}    	
    	c.close();
        return app;
    }
    
    //Получить приложение из таблицы приложений
    public AppInstall getAppInstall(String packageApp){
    	AppInstall app = null;
    	SQLiteDatabase sdb = this.getWritableDatabase();
        String sql = "select * from "+
        		TABLE_APP_IN_PHONE+" where "+APP_IN_PHONE_PACKAGE+" = ?";
    	Cursor c = sdb.rawQuery(sql,new String[] { packageApp });
    	if (c.moveToFirst()) {
    		app = new AppInstall(c.getString(c.getColumnIndex(APP_IN_PHONE_NAME)),
    				c.getString(c.getColumnIndex(APP_IN_PHONE_PACKAGE)),
    				c.getString(c.getColumnIndex(APP_IN_PHONE_URL_IMG)));
    	}    	
    	c.close();    
    	return app;
    }
    
    /**
     * Inserts without checking for an existing row, so a stored package should go through
     * changeAppWithFlash; a second insert makes two settings rows, and the list join then returns
     * that app twice.
     */
    public void addAppWithFlash(AppWithFlash app){
    	SQLiteDatabase sdb = this.getWritableDatabase();
        ContentValues cv = new ContentValues();    
        cv.put(FOA_NAME_APP,app.getNameapp());
        cv.put(FOA_PACKAGE_NAME,app.getPackagename());
        cv.put(FOA_COUNT_FLASH,app.getCountflash());
        cv.put(FOA_TIME_BETWEEN_FLICKER,app.getTimebetweenflicker());
        cv.put(FOA_TIME_FLICKER,app.getTimeflicker());
        if(app.isAlarm()){
            cv.put(FOA_IS_ALARM,1);        	
        }else{        	
            cv.put(FOA_IS_ALARM,2);        	
        }
        sdb.insert(TABLE_FLASH_OTHER_APP,null, cv);
        for(int i=0;i<app.getListKeywords().size();i++){
        	cv.clear();
        	cv.put(KEYWORD_PACKAGE,app.getPackagename());
        	cv.put(KEYWORD_ID_LIST,app.getListKeywords().get(i));
        	sdb.insert(TABLE_KEYWORD_APP,null, cv);
        }
    }

    /**
     * Replaces the whole keyword list by deleting all rows for the package and inserting the
     * current ones. If no settings row exists, the update changes nothing but the keyword rows are
     * still written.
     */
    public void changeAppWithFlash(AppWithFlash app){
    	SQLiteDatabase sdb = this.getWritableDatabase();
        ContentValues cv = new ContentValues();    
        cv.put(FOA_NAME_APP,app.getNameapp());
        cv.put(FOA_PACKAGE_NAME,app.getPackagename());
        cv.put(FOA_COUNT_FLASH,app.getCountflash());
        cv.put(FOA_TIME_BETWEEN_FLICKER,app.getTimebetweenflicker());
        cv.put(FOA_TIME_FLICKER,app.getTimeflicker());
        if(app.isAlarm()){
            cv.put(FOA_IS_ALARM,1);        	
        }else{        	
            cv.put(FOA_IS_ALARM,2);        	
        }
        sdb.update(TABLE_FLASH_OTHER_APP,cv, FOA_PACKAGE_NAME + "=?", new String[] { app.getPackagename() });
        sdb.delete(TABLE_KEYWORD_APP, KEYWORD_PACKAGE + "=?", new String[] { app.getPackagename() });
        for(int i=0;i<app.getListKeywords().size();i++){
        	cv.clear();
        	cv.put(KEYWORD_PACKAGE,app.getPackagename());
        	cv.put(KEYWORD_ID_LIST,app.getListKeywords().get(i));
        	sdb.insert(TABLE_KEYWORD_APP,null, cv);
        }
    }
    
    /**
     * Removes both the settings row and all keyword rows for the package, so neither table keeps
     * entries for it.
     */
    public void deleteAppWithFlash(String packName){
    	SQLiteDatabase sdb = this.getWritableDatabase();
        sdb.delete(TABLE_FLASH_OTHER_APP, FOA_PACKAGE_NAME + "=?", new String[] { packName });
        sdb.delete(TABLE_KEYWORD_APP, KEYWORD_PACKAGE + "=?", new String[] { packName });
    }
    
}
