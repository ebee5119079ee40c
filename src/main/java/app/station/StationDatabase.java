/*
 * Stores stations and favourite names in SQLite through a lazily created helper. init must run
 * once with a Context before any other call, because every method reaches the database through
 * getDatabase, which uses that helper. The station table holds full station rows, while stationFb
 * holds only a name and an active flag, and the two are matched only by name. Readers turn cursor
 * rows into Station objects, and getGenres splits comma-joined genre strings into a sorted,
 * de-duplicated list.
 */
package app.station;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class StationDatabase 
{
  private static DatabaseHelper dbHelper = null;
  /**
   * Index 0 is the station table and index 1 the favourites table; the insert, delete and query
   * methods refer to tables by these positions, and onUpgrade drops both.
   */
  private static final String[] tables = new String[] { "station","stationFb" };

  private static class DatabaseHelper extends SQLiteOpenHelper 
  {
    public DatabaseHelper(Context context) 
    {
      // Raising this version number makes onUpgrade drop and recreate both tables, discarding all
      // stored stations and favourites.
      super(context, "Stationdb", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	try {
	    	// The genre column is spelled genere, and every reader and writer below uses that same
	    	// spelling.
	    	db.execSQL("create table station ( ID integer primary key autoincrement, name TEXT,  dial TEXT,  streaming TEXT,  genere TEXT DEFAULT '', image TEXT DEFAULT '')");
	    	db.execSQL("create table stationFb ( ID integer primary key autoincrement, name TEXT,active integer default 1)");
    	}catch(Exception c){}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
      for (String table : tables) 
      {
        db.execSQL("DROP TABLE IF EXISTS " + table);
      }
      onCreate(db);
    }
  }
  public static void init(Context context)
  {
    if (dbHelper == null) 
    {
      dbHelper = new DatabaseHelper(context);
    }
  } 
  public static Boolean isFavourite(String name)
  {
	    SQLiteDatabase db = getDatabase();
	    // The name is bound as a parameter, and any matching row counts as a favourite whatever
	    // its active flag.
	    Cursor cur= db.rawQuery("Select * from stationFb where  name = ?", new String[]{ name });
	    if(cur.getCount()>0)
	    {
	    	cur.close();
	    	return true;
	    }
	    cur.close();
	    return false;
  }
  public static void addFavourite(String name)
  {
	    SQLiteDatabase db = getDatabase();
	    ContentValues values = new ContentValues();
	    values.put("name", escapeSql(name));
	    db.insertOrThrow(tables[1], null, values);
  }

  public static void addStation(Station station)
  {
    SQLiteDatabase db = getDatabase();
    ContentValues values = new ContentValues();
    values.put("name", escapeSql(station.getName()));
    values.put("dial", escapeSql(station.getDial()));
    values.put("streaming", escapeSql(station.getStreaming()));
    values.put("genere", escapeSql(station.getGenre()));
    values.put("image", escapeSql(station.getImage()));
    db.insertOrThrow(tables[0], null, values);
  }

  public static void clearStations() 
  {
    SQLiteDatabase db = getDatabase();
    db.delete(tables[0], null, null);
  }
  public static void clearActiveFavourites() 
  {
    SQLiteDatabase db = getDatabase();
    // Removes only favourites whose active value is 1, which new rows get from the column default;
    // rows with any other value survive.
    db.delete(tables[1], "active=1", null);
  }
  public static void deleteFavourite(String name)
  {
	    SQLiteDatabase db = getDatabase();
	    db.delete(tables[1],"name=?", new String[]{ name });
  }

  /**
   * Synchronized on the class, so only one thread at a time asks the helper for the writable
   * database.
   */
  private static synchronized SQLiteDatabase getDatabase()
  {
    return dbHelper.getWritableDatabase();
  }
  
  public static Vector<Station> getFavourites() {
		SQLiteDatabase db = getDatabase();
		Vector<Station> vs = new Vector<Station>();
		// The single projection string names three columns, so cursor indexes 0, 1 and 2 map to
		// ID, name and active.
		Cursor c = db.query(tables[1], 
			new String[]
			{ 
			 " ID, name, active"
		    }, 
		    null, null, null, null, null, null);
		Station s;
		if(c.moveToFirst())
		{
			do
			{
				s = new Station();
				s.setId(c.getLong(0));
				s.setName(c.getString(1));
				s.setActive(c.getInt(2));				
				vs.add(s);
			}while(c.moveToNext());
		}
        
		if (c != null && !c.isClosed()) 
		{
			c.close();
		}
		return vs;
	}
  public static ArrayList<String> getGenres()
  {
      Cursor cursor = getDatabase().query(true,"station", new String[]{"genere"}, null, null, "genere", null, null,null);
      ArrayList<String> list1=new ArrayList<String>();
      ArrayList<String> list2=new ArrayList<String>();
	    while (cursor.moveToNext()) 
	    {
	    	String s=cursor.getString(0);
	    	// A stored value may hold several genres separated by commas; each piece is trimmed,
	    	// empty pieces are skipped, and the contains check is case-sensitive.
	    	String a[]=s.split(",");
	    	for(String x: a)
	    	{
	    		x=x.trim();
	  	       if (!list1.contains(x)&& !x.isEmpty())
	  	        {
	  	            list1.add(x);
	  	        }
	    	}
	        
	    }
	    cursor.close();
	    for(String x:list1)
	    {
	    	// Upper-cases only the first letter; the empty check above guarantees x has at least
	    	// one character.
	    	String cap = x.substring(0, 1).toUpperCase() + x.substring(1, x.length());
	    	list2.add(cap);
	    }
	    Collections.sort(list2);
	    // All is inserted after sorting so it always stays first; for example rows "rock, jazz"
	    // and "jazz" give [All, Jazz, Rock].
	    list2.add(0,"All");
	    return list2;

  }
  public static Vector<Station> getStations(String orderBy) 
  {
	    SQLiteDatabase db = getDatabase();
	    // Codes 1 and 2 sort by name, 3 and 4 by dial; 0 or any other code keeps the literal text
	    // "null", which becomes ORDER BY null and leaves row order unspecified.
	    String strOrder = "null";
	    if(orderBy.equals("1")){strOrder = "name ASC";}
	    else if(orderBy.equals("2")){strOrder = "name DESC";}
	    else if(orderBy.equals("3")){strOrder = "CAST(dial AS INTEGER) ASC";}
	    else if(orderBy.equals("4")){strOrder = "CAST(dial AS INTEGER) DESC";}
	    else if(orderBy.equals("0")){strOrder = "null";};
		Vector<Station> vs = new Vector<Station>();
		Cursor c = db.query(tables[0], 
			new String[]
			{ 
			 " ID, name, dial, streaming, genere, image"
		    }, 
		    null, null, null, null, strOrder, null);
		Station s;
		if(c.moveToFirst())
		{
			do
			{
				s = new Station();
				s.setName(c.getString(1));
				s.setDial(c.getString(2));
				s.setStreaming(c.getString(3));
				s.setGenre(c.getString(4));
				s.setImage(c.getString(5));
				vs.add(s);
			}while(c.moveToNext());
		}
        
		if (c != null && !c.isClosed()) 
		{
			c.close();
		}
		return vs;
	}
  /**
   * Maps null to an empty string and returns any other value unchanged.
   */
  private static String escapeSql(String s)
  {
    if (s != null) 
    {
      return s;
    }
    return "";
  }
}
