/*
 * Exposes an in-memory collection of resource entries through the Android Cursor interface with
 * three columns: id, name and value. Navigation walks a single forward iterator over the
 * collection. The current entry (_dsr) and its index (_position) are the state every getter reads,
 * so a move method must succeed before column values mean anything. Backward or absolute moves
 * restart the iterator from the first entry and step forward. close drops the collection, after
 * which isClosed reports true.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ResourceCursor implements Cursor {
	/**
	 * Enum order fixes the column indexes: getColumnIndex and the getters use ordinal position,
	 * which matches each constant's id.
	 */
	private enum Columns {
		ID(0, "id"), NAME(1, "name"), VALUE(2, "value");
		public final String name;
		public final int id;
		Columns(int id, String name) {
			this.name = name;
			this.id = id;
		}
	};
	
	/**
	 * Null until the first move; isBeforeFirst and moveToNext treat that null as the
	 * not-yet-started state.
	 */
	private  Iterator<DSResource> iter = null;
	DSResource _dsr = null;
	int _position = 0;
	private Collection<DSResource> values = null;
	
	public ResourceCursor(Collection<DSResource> values) {
		this.values = values;
	}
	/**
	 * Keeps only entries whose id (when selectionArg is "id", ignoring case) or name (otherwise,
	 * compared ignoring case) equals one of values2. An entry is added once per matching argument,
	 * so args {"3","3"} put the entry with id 3 in twice. In id mode, arguments that are not
	 * integers are skipped.
	 */
	public ResourceCursor(Collection<DSResource> values, String selectionArg, String values2[] ) {
		this.values = new ArrayList<DSResource>();
		if( selectionArg.equalsIgnoreCase("id") ) {
			for(DSResource dsr : values) {
				for(String ds : values2) {
					try {
					if( Integer.valueOf(ds).equals(dsr.id))
						this.values.add(dsr);
					} catch (NumberFormatException ex){}
				}
			}
		} else {
			for(DSResource dsr : values) {
				for(String ds : values2) {
					if( ds.equalsIgnoreCase(dsr.name) )
						this.values.add(dsr);
				}
			}
		}
	}
	
	@Override
	public void close() {
		iter = null;
		_dsr = null;
		_position = 0;
		this.values = null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public void deactivate() {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

    @Override
	public byte[] getBlob(int columnIndex) {
		return null;
	}

	@Override   
	public int getColumnCount() {
		return Columns.values().length;
	}
	 
	@Override   
	public int getColumnIndex(String s) {
		// Returns the ordinal of the first column whose name matches ignoring case, e.g. "VALUE"
		// gives 2.
		int c = -1;
		for(Columns column : Columns.values()) {
			c++;
			if( s.equalsIgnoreCase( column.name)) {
				return c;
			}
		}
		
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		int c = getColumnIndex(columnName);
		if( c < 0 ) {
			throw new IllegalArgumentException( columnName + " does not exist");
		}
		return c;
	}

	@Override
	public String getColumnName(int i) {
		return i < Columns.values().length ?Columns.values()[i].name : null;
	}

	@Override
	public String[] getColumnNames() {
		ArrayList<String> retVal = new ArrayList();
		for(Columns column : Columns.values()) {
			retVal.add(column.name);
		}
		return retVal.toArray(new String[0]);
	}

	@Override
	public int getCount() {
		return this.values.size();
	}

	@Override
	public double getDouble(int columnIndex) {
		// Each numeric getter indexes the enum directly and returns 0 when no row is current. Name
		// and value are parsed from text, so non-numeric text raises NumberFormatException.
		Columns cIndex = Columns.values()[columnIndex];
		if( _dsr != null ) {
			switch(cIndex) {
			case ID : 
				return _dsr.id;
			case NAME : 
				return Double.valueOf(_dsr.name);
			case VALUE : 
				return Double.valueOf(String.valueOf(_dsr.value));
			}
		}
		return 0;
	}

	@Override
	public float getFloat(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];
		if( _dsr != null ) {
			switch(cIndex) {
			case ID : 
				return _dsr.id;
			case NAME : 
				return Float.valueOf(_dsr.name);
			case VALUE : 
				return Float.valueOf(_dsr.value);
			}
		}
		return 0;
	}

	@Override
	public int getInt(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];
		if( _dsr != null ) {
			switch(cIndex) {
			case ID : 
				return _dsr.id;
			case NAME : 
				return Integer.valueOf(_dsr.name);
			case VALUE : 
				return Integer.valueOf(_dsr.value);
			}
		}
		return 0;
	}

	@Override
	public long getLong(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];
		if( _dsr != null ) {
			switch(cIndex) {
			case ID : 
				return _dsr.id;
			case NAME : 
				return Long.valueOf(_dsr.name);
			case VALUE : 
				return Long.valueOf(_dsr.value);
			}
		}
		return 0;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean requery() {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public short getShort(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];
		if( _dsr != null ) {
			switch(cIndex) {
			case ID : 
				// Goes through text so the Integer id is parsed into a short.
				return Short.valueOf(String.valueOf(_dsr.id));
			case NAME : 
				return Short.valueOf(_dsr.name);
			case VALUE : 
				return Short.valueOf(_dsr.value);
			}
		}
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];
		if( _dsr != null ) {
			switch(cIndex) {
			case ID : 
				return String.valueOf( _dsr.id);
			case NAME : 
				return _dsr.name;
			case VALUE : 
				return _dsr.value;
			}
		}
		return null;
	}

	@Override
	public int getType(int columnIndex) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public boolean isFirst() {
		return _position == 0;
	}

	@Override
	public boolean isLast() {
		return _position == this.getCount() - 1;
	}

	@Override
	public boolean isBeforeFirst() {
		return iter == null;
	}

	@Override
	public boolean isAfterLast() {
		// True once moveToNext has run out, because it then sets _position to the count.
		return iter != null && _position >= this.getCount();
	}

	@Override
	public boolean isNull(int columnIndex) {
		// Reports null only for an index outside the three columns; a null name or value still
		// gives false.
		return columnIndex < 0 || columnIndex >= Columns.values().length;
	}

	@Override
	public boolean isClosed() {
		return this.values == null;
	}

	@Override
	public boolean move(int offset) {
		// Steps forward only; a zero or negative offset returns true without moving.
		for(int i = 0; i < offset; i++) 
			if( !this.moveToNext()) 
				return false;
		return true;
	}

	@Override
	public boolean moveToFirst() {
		// Every call builds a fresh iterator and resets _position to -1, so the following
		// moveToNext lands on index 0.
		if( values != null)
			iter = values.iterator();
		_position = -1;
		return iter != null ? this.moveToNext() : false;
	}

	@Override
	public boolean moveToLast() {
		return this.moveToPosition(this.getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		// A first call with no iterator starts from the beginning instead of failing.
		if( iter == null)
			return this.moveToFirst();
		if( iter.hasNext()) {
			_dsr = iter.next();
			_position++;
			return true;
		}
		// Past the end, _position is pinned to the count so isAfterLast holds.
		_position = this.getCount();
		return false;
	}

	@Override
	public boolean moveToPrevious() {
		// Works by replaying from the start to _position - 1, e.g. from 3 it rewinds and steps
		// forward to 2.
		return this.moveToPosition(_position - 1);
	}

	@Override
	public boolean moveToPosition(int position) {
		// Restarts at row 0 and steps forward: for position 2, moveToFirst gives 0 and move(2)
		// calls moveToNext twice to reach 2. An empty collection returns false.
		return this.moveToFirst() ? this.move(position) :  false;
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public int getPosition() {
		return _position;
	}
	@Override
	public Uri getNotificationUri() {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	@Override
	public boolean getWantsAllOnMoveCalls() {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	@Override
	public void setExtras(Bundle extras) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	@Override
	public Bundle getExtras() {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	@Override
	public Bundle respond(Bundle extras) {
		try {
			throw (new Exception("Not implemnted"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
