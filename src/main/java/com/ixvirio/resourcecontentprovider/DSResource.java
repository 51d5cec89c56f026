/*
 * Holds one resource entry as a URI, integer id, name and value, and converts it to and from two
 * forms: an Android Parcel of four strings and a single tab-separated line. writeToParcel and the
 * Parcel constructor must keep the same field order, and so must toTabSep and the text
 * constructor.
 */
package com.ixvirio.resourcecontentprovider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.StringTokenizer;

public class DSResource implements Parcelable {
	
	public DSResource(Parcel in) {
		String[] data = new String[4];
	
	    in.readStringArray(data);
		this.uri = Uri.parse(data[0]);
		this.id = Integer.valueOf(data[1]);
		this.name = data[2];
		this.value = data[3];
	}
	
	public DSResource(String tabSep) {
		// StringTokenizer skips empty fields, so an empty name shifts the value into the name
		// slot; missing trailing fields stay null.
		StringTokenizer st = new StringTokenizer(tabSep, "\t\n");
		if( st.hasMoreTokens() )
			this.uri = Uri.parse(st.nextToken());
		if( st.hasMoreTokens() )
			this.id = Integer.valueOf( st.nextToken() );
		if( st.hasMoreTokens() )
			this.name = st.nextToken();
		if( st.hasMoreTokens() )
			this.value = st.nextToken();
	}
	
	public DSResource(Uri uri, String name, Integer id, String value) {
		this.uri = uri;
		this.name = name;
		this.id = id;
		this.value = value;
	}
	
	public DSResource(Uri uri, String name, String id, String value) {
		// Starts with id 0 and keeps it when the trimmed text is not a number, e.g. " 7 " gives 7
		// and "x" gives 0.
		this( uri, name, 0,  value );
		
		try {
			this.id = Integer.valueOf( id.trim() );
		} catch (NumberFormatException ex){}
	}
	
	public Uri uri = null;
	public String name = null;
	public Integer id = null;
	public String value = null;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DSResource createFromParcel(Parcel in) {
            return new DSResource(in);
        }

        public DSResource[] newArray(int size) {
            return new DSResource[size];
        }
    };
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {this.uri.toString(), String.valueOf(this.id), this.name, this.value});
   	}
	
	public String toTabSep() {
		StringBuilder sb = new StringBuilder (this.uri.toString());
		sb.append('\t').append(String.valueOf( this.id ));
		sb.append('\t').append(this.name);
		// The trailing newline lets several entries be concatenated and split again by the text
		// constructor.
		sb.append('\t').append(this.value).append('\n');
		return sb.toString();
	}
}
