/*
 * Stores one integer user selection per Wi-Fi SSID in a single-table SQLite database, reached only
 * through the public manipulateBlackholeDB. Each call takes a lock, opens the database through the
 * nested SQLiteOpenHelper, picks a private synchronized helper by operation code, and closes the
 * database again in a finally block, so no connection stays open between calls. The private
 * helpers all read mDB, which dbOpen sets, and return a neutral value (false, null or 0) when it
 * is null. Rows whose stored selection is 0 are the ones the no-op queries treat as having no user
 * selection.
 */
package com.ixvirio.hotspot.bha;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.HashMap;

public class BlackholeDB{
    private static final String TAG = BlackholeDB.class.getCanonicalName();
    /**
     * Open handle; it is non-null only between dbOpen and dbClose inside manipulateBlackholeDB.
     */
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    /**
     * Context handed to DBHelper when dbOpen first creates it.
     */
    private Context mContext = null;
    
    // Database properties
    private static final String DATABASE_NAME = "blackhole.db";
    /**
     * Passed to SQLiteOpenHelper; a stored database with a lower version makes it call onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "blackhole";
    
    /**
     * Only records the context; no database is opened until manipulateBlackholeDB runs.
     */
    public BlackholeDB(Context c){
	mContext = c;
    }
    
    /**
     * Blackhole entry is not in database; add, update, delete
     */
    public static final int BLACKHOLE_NO_ACTION = 0;
    /**
     * Show Blackhole sign in page
     */
    public static final int BLACKHOLE_SIGNIN = 1;
    /**
     * forget about the Blackhole for now
     */
    public static final int BLACKHOLE_FORGET = 2;
    /**
     * Stay connected
     */
    public static final int BLACKHOLE_STAY = 3;
    
    /**
     * Database operations
     */
    public static final int BLACKHOLE_DBADD_ENTRY = 1;
    /**
     * Values 1 to 7 are matched by the switch in manipulateBlackholeDB; 1 to 3 overlap the
     * selection codes above, so the two sets are told apart only by the parameter they are passed
     * in.
     */
    public static final int BLACKHOLE_DBUPDATE_ENTRY = 2;
    public static final int BLACKHOLE_DBDELETE_ENTRY = 3;
    public static final int BLACKHOLE_DBQUERY_ENTRY = 4;
    public static final int BLACKHOLE_DBDELETE_DATABASE = 5;
    public static final int BLACKHOLE_DBDELETE_ALL_ENTRIES = 6;
    public static final int BLACKHOLE_DBDELETE_ALL_NOOP_ENTRIES = 7;

    /**
     * Add a new entry to database
     * 
     * @param ssid
     * @return - true  success
     *            false failure
     */
    private synchronized boolean addUserSelection(String ssid, int userSelection) {
            boolean ok = false;
	    
    	Hotspot.hotspotLog(TAG, "addUserSelection " +  ssid);
    	if (null!=mDB) {
    		try {
			                String sqlCmd = "INSERT INTO " + DATABASE_TABLE;
					if (null != ssid) {
						sqlCmd = sqlCmd + " (ssid,userSelection)  VALUES (?,?);";
						// Both values are bound as arguments, so the SSID text is never spliced
						// into the SQL; nothing here checks for an existing row, which is why the
						// update branch of manipulateBlackholeDB checks existence before adding.
						mDB.execSQL(sqlCmd, new Object[] { ssid, userSelection });
					}
					ok = true;
			}
			catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addUserSelection " + e);
			}
		}
		return ok;
    }

    /**
     * Update an entry in database
     * 
     * @param ssid
     * @return - true  success
     *            false failure
     */
    private synchronized boolean updateUserSelection(String ssid, int userSelection) {
	    	    
	    boolean ok = false;

	    Hotspot.hotspotLog(TAG, "updateUserSelection " +  ssid + "user selection "  + userSelection);
	    if (null!=mDB) {
		    try {
		                    String sqlCmd = "UPDATE " + DATABASE_TABLE;
				    if (null != ssid) {
					    // UPDATE changes every row with this SSID, so duplicate rows all get the
					    // same selection; zero matching rows is not an error and still yields
					    // true.
					    sqlCmd  = sqlCmd +  " SET userSelection=" + userSelection +
					    " WHERE ssid=?;";
					    mDB.execSQL(sqlCmd, new Object[] { ssid });
				    }
				    ok = true;
		    } 
		    catch (Exception e) {
			    Hotspot.hotspotLog(TAG, "Exception in updateUserSelection" + e);
		    }
	    }
	    return ok;
    }

    /**
     * Delete an entry from database
     * 
     * @param ssid
     * @return - true  success
     *           false failure
     */
    private synchronized boolean deleteUserSelection(String ssid) {
    		boolean ok = false;

    		if (null!=mDB) {
    			if (null!=ssid) {
    				try {
    				// Removes every row with this SSID; an exception is swallowed and leaves ok
    				// false.
    				mDB.execSQL("DELETE FROM "+DATABASE_TABLE+" WHERE ssid=?;", new Object[] { ssid });
				ok = true;
    			}catch (Exception e){}
    			}
    		}
    		return ok;
    }

    /**
     * Delete all entries from database
     * 
     * @return - true  success
     *           false failure
     */
    private synchronized boolean deleteAll() {
    		boolean ok = false;

    		if (null!=mDB) {
    			try {
    				// Empties the table but keeps its schema.
    				mDB.execSQL("DELETE FROM "+DATABASE_TABLE+";");
    				ok = true;
    			}catch (Exception e){}
    		}
    		return ok;
    }

    /**
     * fetch no op entries from database
     * 
     * @return - list of entries, or null if none
     */
    private synchronized ArrayList<HashMap<String, String>> getNoUserOpEntries() {
    		// Stays null when the query fails or matches nothing, so callers get null rather than
    		// an empty list.
    		ArrayList<HashMap<String, String>> map = null;
    		if (null!=mDB) {
    			Cursor cursor = null;
			try {
                                // all ssids without a user selection
				String returnColumns[] = new String[] {
				    "ssid",
				};
                                // The INT column gives the quoted '0' integer affinity in the
                                // comparison, so this matches rows whose stored selection is the
                                // number 0.
                                String selection = "userSelection='0'";
				cursor = mDB.query(DATABASE_TABLE, returnColumns, selection, null, null, null, null, null);

				int numResults = cursor.getCount();
                                
				if (numResults > 0 && cursor.moveToFirst()) {
    					map = new ArrayList<HashMap<String, String>>();
					// Bounded by the count taken above and also stopped early if moveToNext
					// reports no further row, whichever comes first.
					for (int i = 0; i < numResults; i++) {
						String ssid = cursor.getString(cursor.getColumnIndex("ssid"));

    						HashMap<String, String> m = new HashMap<String, String>();

    						m.put("ssid", ssid);

    						map.add(m);
						if (!cursor.moveToNext())
						    break;
    					}
				}
					
			}catch (Exception e){
			    Hotspot.hotspotLog(TAG, "Exception in getNoUserOpEntries " + e);
			}
			finally{
				// Closing in finally releases the cursor even when the query throws.
				if (null!=cursor) {
				cursor.close();
				}
			}
    		}
    		return map;
    }

    /**
     * delete no op entries from database
     * 
     * @return - true  success
     *           false failure
     */
    private synchronized boolean deleteNoUserOpEntries() {
    		boolean ok = false;
    		if (null!=mDB) {
    			Cursor cursor = null;
			try {
                                // all ssids without a user selection
				String returnColumns[] = new String[] {
				    "ssid",
				};
                                String selection = "userSelection='0'";
				cursor = mDB.query(DATABASE_TABLE, returnColumns, selection, null, null, null, null, null);

				int numResults = cursor.getCount();
                                
				if (numResults > 0 && cursor.moveToFirst()) {
					for (int i = 0; i < numResults; i++) {
						String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
						// Deletes by SSID, which removes every row sharing that SSID whatever its
						// selection; calling this synchronized method from inside another one is
						// allowed because Java monitors are reentrant.
						deleteUserSelection(ssid);
						if (!cursor.moveToNext())
						    break;
					}
				}
					
			}catch (Exception e){
			    Hotspot.hotspotLog(TAG, "Exception in deleteNoUserOpEntries " + e);
			}
			finally{
				if (null!=cursor) {
				cursor.close();
				}
			}
			// Set whenever the database was open, even if the query threw, so true only means mDB
			// was available.
			ok = true;
    		}
    		return ok;
    }

    /**
     * Checks whether the database has an entry for the ssid
     * 
     * @param ssid
     * @return - true if an entry exists
     */
     private synchronized boolean isBlackHoleUserSelectionAvailable(String ssid) {
             boolean ok = false;
             if (null!=mDB&&null!=ssid) {
                     Cursor cursor = null;
                             try {
                                String[] columns = {"ssid"};

                                String selection = "ssid=?"; 
				// The SSID is bound as a selection argument; any matching row, including one with
				// selection 0, counts as present.
				cursor = mDB.query(DATABASE_TABLE, columns, selection, new String[] { ssid }, null, null, null, null);

                     int numResults = cursor.getCount();
                     if (numResults > 0&&cursor.moveToFirst()){
                             ok= true;
                        }
                 }catch (Exception e){
     			Hotspot.hotspotLog(TAG, "Exception in isBlackHoleUserSelectionAvailable" + e);
     		}
     		finally{
     			if (null!=cursor) {
                             cursor.close();
                     }
     		}
     	}
     	return ok;
     }


   
    /**
    *
    * getBlackHoleUserSelection
    *
    */
    private synchronized int getBlackHoleUserSelection(String ssid) {
 	    int value = 0;
 
 	    if ((null!=mDB)&&(null!=ssid)) {
 		Cursor cursor = null;
 		try {
 		    String[] columns = {"userSelection"};
 
 		    String selection = "ssid=?"; 
 		    cursor = mDB.query(DATABASE_TABLE, columns, selection, new String[] { ssid }, null, null, null, null);
 
 		    int numResults = cursor.getCount();
 		    if (numResults > 0&&cursor.moveToFirst()){
 			// With several rows for the SSID only the first the cursor returns is read; with none
 			// the default 0 is returned, the same value as BLACKHOLE_NO_ACTION.
 			value = cursor.getInt(cursor.getColumnIndex("userSelection")); //because we compare with int
 			Hotspot.hotspotLog(TAG,"Black hole user selection from database = " + value);
 		    }
 		}catch (Exception e){
 		    Hotspot.hotspotLog(TAG, "Exception in getBlackHoleUserSelection " +e);
 		}
 		finally{
 		    if (null!=cursor) {
 			cursor.close();
 		    }
 		}
 	    }
 	    return value;
    }

    /**
     * Close database
     */
    private synchronized void dbClose() {
    		try {
                 Hotspot.hotspotLog(TAG,"Closing Blackhole DB");
               
                 // The database is closed before its helper, and both are nulled so the next
                 // dbOpen builds a fresh helper and handle.
                 if (null!=mDB) {
                     mDB.close();
                     mDB = null;
                 }
                 if (null!=mDBHelper) {
                     mDBHelper.close();
                     mDBHelper = null;
                 }
             } catch (Exception e) {
                 Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
             }
    }

    
    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade from inside getWritableDatabase when the file
     * is new or older than DATABASE_VERSION.
     */
    private static class DBHelper extends SQLiteOpenHelper {
            DBHelper(Context context) {
                    super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
              
            @Override
	    public void onCreate(SQLiteDatabase db) {
                // No primary key or unique constraint, so the same SSID can occupy more than one
                // row.
                String sqlCmd =
		    "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE +
		    " (ssid VARCHAR, userSelection INT);";
                db.execSQL(sqlCmd);
            }

            @Override
	    public void onUpgrade(SQLiteDatabase database, int oldVersion,
		    int newVersion) {
    		      Hotspot.hotspotLog(DBHelper.class.getName(), "Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
              onCreate(database);
            }
    }
    /**
     * Open database
     * 
     * @return - true  success
     *           false failure
     */
    private synchronized boolean dbOpen() {
    		try {
                   Hotspot.hotspotLog(TAG, "Opening Blackhole DB");
                   boolean ok = true;
                   // The helper is created lazily and reused while non-null; getWritableDatabase
                   // creates or upgrades the file on first use.
                   if (null==mDBHelper) {
                       mDBHelper = new DBHelper(mContext);
                   }
                   if (null==mDB) {
                       mDB = mDBHelper.getWritableDatabase();
                       if (null==mDB) {
                               Hotspot.hotspotLog(TAG,"Opening db failed");
                               ok = false;
                       }
                   }
                   // Also true when mDB was already open, since only a fresh open can set ok to
                   // false.
                   return ok;
               } catch (Exception e) {
                   Hotspot.hotspotLog(TAG,"Exception in dbOpen: " + e);
            	   return false;
           }
    }

    /**
     * Serialises the whole open, operate and close sequence; the synchronized methods alone lock
     * per call, so without this one caller's dbClose could run between another caller's dbOpen and
     * its query.
     */
    final Object manipulateBlackholeDBLock = new Object();

    //a global function for database operation
    public int manipulateBlackholeDB(SSID hspSSID, int uSelection, int dbOperation) {
            int value = BLACKHOLE_NO_ACTION;
               
            // open database
            synchronized(manipulateBlackholeDBLock) {
              try {
    		    boolean dbOpen = dbOpen();
    		    if(dbOpen) {
                	try {
    		            switch(dbOperation){
    		            case BLACKHOLE_DBADD_ENTRY: {
                                Hotspot.hotspotLog(TAG, "Add entry to black hole database for " + hspSSID.toString());
    		            	addUserSelection(hspSSID.getString(), uSelection);
    		            	break;
    			    }
    		            case BLACKHOLE_DBUPDATE_ENTRY: {
				//entry in database: update the user selection
				if(true == isBlackHoleUserSelectionAvailable(hspSSID.getString())) {
					Hotspot.hotspotLog(TAG, "Update entry in black hole database for " + hspSSID.toString());
					updateUserSelection(hspSSID.getString(), uSelection);
				}
				else {
					Hotspot.hotspotLog(TAG, "Add entry to black hole database for " + hspSSID.toString());
					addUserSelection(hspSSID.getString(), uSelection);
    		            	}
    		            	break;
    			    }
    		            case BLACKHOLE_DBDELETE_ENTRY :{
    				Hotspot.hotspotLog(TAG, "Delete entry from black hole database for " + hspSSID.toString());
    				deleteUserSelection(hspSSID.getString());
    				break;
    		            }
    		            case BLACKHOLE_DBQUERY_ENTRY :{
                                Hotspot.hotspotLog(TAG, "Query entry from black hole database for " + hspSSID.toString());
                                value = getBlackHoleUserSelection(hspSSID.getString());
    				break;
    		            }
    		            case BLACKHOLE_DBDELETE_DATABASE : {
    				Hotspot.hotspotLog(TAG, "Delete black hole database");
    			        break;
    			    }
    		            case BLACKHOLE_DBDELETE_ALL_ENTRIES : {
                                boolean ok = deleteAll();
				if(false == ok) {
					Hotspot.hotspotLog(TAG, "WARNING: Delete all entries did not happen!");
				}else {
					Hotspot.hotspotLog(TAG, "Delete all entries from black hole database");
				}
    			        break;
    			    }
    			    case BLACKHOLE_DBDELETE_ALL_NOOP_ENTRIES : {
                                Hotspot.hotspotLog(TAG, "Delete all entries with no operation from black hole database");
    			        break;
    			    }
    		        }// end of switch
    		    } catch(Exception e) {
                        Hotspot.hotspotLog(TAG, "Hotspot database operation failed : " + e.toString());
    		     }
            }// end dbOpen
              } finally {
                 // close database
    	         dbClose();
              }
             }
    		return value;
    }
}
