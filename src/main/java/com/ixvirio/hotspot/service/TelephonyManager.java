/*
 * Reads telephony state from the platform telephony service by looking up its methods and
 * constants through reflection, and maps raw network type codes to names, generation classes and
 * radio families through static switches. The constructor resolves the platform class and fetches
 * the system service once, and every instance method reflects on that shared pair. String and int
 * getters swallow failures and return null or -1. The boolean checks and getNetworkType throw one
 * of the inner exceptions instead. On API 17 and later, getLac and getCid first ask
 * TelephonyManagerAPI17 and fall back to the legacy cell location when that yields
 * Integer.MAX_VALUE.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Wrapper for android.telephony.TelephonyManager
 **/

public class TelephonyManager{
	private static final String TAG = "TelephonyManager";
	/**
	 * Used only to build TelephonyManagerAPI17 in getLac and getCid; it stays null if the
	 * constructor's service lookup throws.
	 */
	private Context mContext = null;
	/**
	 * Resolved platform class used for every getMethod and getField lookup below.
	 */
	private Class<?> mClass = null;
	/**
	 * The service instance each reflected method is invoked on. When it is null, the string
	 * getters return null, the cell getters skip the legacy fallback, and the boolean checks
	 * throw.
	 */
	private Object mTelephonyManager = null;
 
	/**
	 * Each of these checked exceptions carries no message or cause. The methods below throw them
	 * when the service is missing or a reflected lookup, call or field read fails. Being inner
	 * classes, they need an enclosing instance to be constructed.
	 */
	public class SimStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;      
	}
	public class PhoneTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;      
	}
	
	public class RoamingStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;      
	}
 
	public class NetworkTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;      
	}
	
	/**
	 * Network type codes compared against the int returned by the reflected getNetworkType; the
	 * static helpers below switch on them.
	 */
	static final int NETWORK_TYPE_UNKNOWN  = 0;
	static final int NETWORK_TYPE_GPRS     = 1;
	static final int NETWORK_TYPE_EDGE     = 2;
	static final int NETWORK_TYPE_UMTS     = 3;
	static final int NETWORK_TYPE_CDMA     = 4;
	static final int NETWORK_TYPE_EVDO_0   = 5;
	static final int NETWORK_TYPE_EVDO_A   = 6;
	static final int NETWORK_TYPE_1xRTT    = 7;
	static final int NETWORK_TYPE_HSDPA    = 8;
	static final int NETWORK_TYPE_HSUPA    = 9;
	static final int NETWORK_TYPE_HSPA     = 10;
	static final int NETWORK_TYPE_IDEN     = 11;
	static final int NETWORK_TYPE_EVDO_B   = 12;
	static final int NETWORK_TYPE_LTE      = 13;
	static final int NETWORK_TYPE_EHRPD    = 14;
	static final int NETWORK_TYPE_HSPAP    = 15;
	
	/**
	 * Radio families returned by getRadioTechnology; UNKNOWN makes isNetworkTypeGSM throw.
	 */
	static final int RADIO_TECHNOLOGY_UNKNOWN = 0;
	static final int RADIO_TECHNOLOGY_GSM     = 1;
	static final int RADIO_TECHNOLOGY_CDMA    = 2;
	
	/**
	 * Generation classes returned by getNetworkClass.
	 */
	static final int NETWORK_CLASS_UNKNOWN    = 0;
	static final int NETWORK_CLASS_2_G        = 1;
	static final int NETWORK_CLASS_3_G        = 2;
	static final int NETWORK_CLASS_4_G        = 3;
	
	/**
	 * Any code outside 0..15 falls through the switch and keeps the default, so 16 or -1 both give
	 * "Unknown", the same as NETWORK_TYPE_UNKNOWN.
	 */
	public static String networkTypeToName( int networkType ){
		String name = "Unknown";
		switch( networkType ){
		case NETWORK_TYPE_UNKNOWN: name = "Unknown"; break;
		case NETWORK_TYPE_GPRS:    name = "GPRS"; break;
		case NETWORK_TYPE_EDGE:    name = "EDGE"; break;
		case NETWORK_TYPE_UMTS:    name = "UMTS"; break;
		case NETWORK_TYPE_CDMA:    name = "CDMA"; break;
		case NETWORK_TYPE_EVDO_0:  name = "EVDO rev. 0"; break;
		case NETWORK_TYPE_EVDO_A:  name = "EVDO rev. A"; break;
		case NETWORK_TYPE_EVDO_B:  name = "EVDO rev. B"; break;
		case NETWORK_TYPE_1xRTT:   name = "1xRTT"; break;
		case NETWORK_TYPE_HSDPA:   name = "HSDPA"; break;
		case NETWORK_TYPE_HSUPA:   name = "HSUPA"; break;
		case NETWORK_TYPE_HSPA:    name = "HSPA"; break;
		case NETWORK_TYPE_IDEN:    name = "iDen"; break;
		case NETWORK_TYPE_LTE:     name = "LTE"; break;
		case NETWORK_TYPE_EHRPD:   name = "eHRPD"; break;
		case NETWORK_TYPE_HSPAP:   name = "HSPA+"; break;
		}
		return name;
	}
	
	/**
	 * Groups a type code into a generation: HSPAP (15) falls in the 3G cases and returns
	 * NETWORK_CLASS_3_G (2), while UNKNOWN (0) or any unlisted code keeps NETWORK_CLASS_UNKNOWN.
	 */
	public static int getNetworkClass( int networkType ){
		int networkClass = NETWORK_CLASS_UNKNOWN;
		switch( networkType ){
		case NETWORK_TYPE_GPRS:	 
		case NETWORK_TYPE_EDGE:	 
		case NETWORK_TYPE_CDMA:	 
		case NETWORK_TYPE_1xRTT: 
		case NETWORK_TYPE_IDEN:
			networkClass = NETWORK_CLASS_2_G;
			break;
		case NETWORK_TYPE_UMTS:	 
		case NETWORK_TYPE_EVDO_0:
		case NETWORK_TYPE_EVDO_A:
		case NETWORK_TYPE_HSDPA:
		case NETWORK_TYPE_HSUPA:
		case NETWORK_TYPE_HSPA:
		case NETWORK_TYPE_EVDO_B:
		case NETWORK_TYPE_EHRPD: 
		case NETWORK_TYPE_HSPAP: 
			networkClass = NETWORK_CLASS_3_G;
			break;
		case NETWORK_TYPE_LTE:
			networkClass = NETWORK_CLASS_4_G;
			break;
		}
		return networkClass;		
	}

	/**
	 * Splits type codes into the CDMA and GSM families: EHRPD (14) gives RADIO_TECHNOLOGY_CDMA,
	 * LTE (13) gives RADIO_TECHNOLOGY_GSM, and 0 or any unlisted code stays
	 * RADIO_TECHNOLOGY_UNKNOWN.
	 */
	public static int getRadioTechnology( int networkType ){
		int radioTechnology = RADIO_TECHNOLOGY_UNKNOWN;
		
		switch( networkType ){
		case NETWORK_TYPE_CDMA:
		case NETWORK_TYPE_EVDO_0:
		case NETWORK_TYPE_EVDO_A:
		case NETWORK_TYPE_EVDO_B:
		case NETWORK_TYPE_1xRTT:
		case NETWORK_TYPE_IDEN:
		case NETWORK_TYPE_EHRPD:
			radioTechnology = RADIO_TECHNOLOGY_CDMA;
			break;

		case NETWORK_TYPE_GPRS:
		case NETWORK_TYPE_EDGE:
		case NETWORK_TYPE_UMTS:
		case NETWORK_TYPE_HSDPA:
		case NETWORK_TYPE_HSUPA:
		case NETWORK_TYPE_HSPA:
		case NETWORK_TYPE_LTE:
		case NETWORK_TYPE_HSPAP:
			radioTechnology = RADIO_TECHNOLOGY_GSM;
			break;
		}

		return radioTechnology;
	}
	
	/** 
	 * Constructor
	 * @param context
	 * @throws ClassNotFoundException 
	 */
	public TelephonyManager( Context context ) throws ClassNotFoundException {
		// Only ClassNotFoundException escapes. Any other failure, such as getSystemService
		// throwing, is swallowed and leaves the remaining fields null, so the instance is still
		// built and later calls take their unavailable paths.
		try{
			mClass = Class.forName("android.telephony.TelephonyManager");
			mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
			mContext = context;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
		}
	}
	
	/** 
	 * Returns the phone number string for line 1, for example, 
	 * the MSISDN for a GSM phone. Return null if it is unavailable.
	 */
	public String getLine1Number(){

		String value = null;

		if( mTelephonyManager != null ){
			try {            
				// Passing null parameter types looks up the no-argument method.
				Method method = mClass.getMethod("getLine1Number", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );
				
				if( value == null || value.length() == 0 ){
					// try device id
					value = getDeviceId();
					if( value != null && value.length() > 0 ){
						// prepend "I"
						value = "I" + value;
					}
				}
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		Hotspot.hotspotLog(TAG,"line 1 number = " + value );
		return value;
	}	
	
	/** 
	 * Returns the unique device ID, for example, the IMEI for GSM and the MEID or ESN for CDMA phones.
	 * Return null if device ID is not available.
	 */
	public String getDeviceId(){

		String value = null;

		if( mTelephonyManager != null ){
			// Any reflection or permission failure is swallowed, so null means either unavailable
			// or not readable.
			try {            
				Method method = mClass.getMethod("getDeviceId", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		Hotspot.hotspotLog(TAG,"device id = " + value );
		return value;
	}	
	
	/**
	 * Returns the alphabetic name of current registered operator.
	 */
	public String getNetworkOperatorName(){

		String value = null;

		if( mTelephonyManager != null ){
			try {            
				// Builds "simName/networkName [simNumeric/networkNumeric]" from four reflected
				// calls, for example "A/B [123/456]". A null part is concatenated as the text
				// "null".
				Method method = mClass.getMethod("getSimOperatorName", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );

				method = mClass.getMethod("getNetworkOperatorName", (Class[])null );
				value += "/" + (String) method.invoke(mTelephonyManager, (Object[]) null );
				
				method = mClass.getMethod("getSimOperator", (Class[])null );
				value += " [" + (String) method.invoke(mTelephonyManager, (Object[]) null );

				method = mClass.getMethod("getNetworkOperator", (Class[])null );
				value += "/" + (String) method.invoke(mTelephonyManager, (Object[]) null );
			
				value += "]";
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		Hotspot.hotspotLog(TAG,"operator name = " + value );
		return value;
	}
	
	/**
	 * Returns the numeric name (MCC+MNC) of current registered operator.
	 */
	public String getNetworkOperator(){

		String value = null;

		if( mTelephonyManager != null ){
			try {            
				Method method = mClass.getMethod("getNetworkOperator", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		return value;
	}
	
	/**
	 * Returns the serial number of the SIM, if applicable. Return null if it is unavailable.
	 * @return String
	 */
	public String getICCID(){

		String value = null;

		if( mTelephonyManager != null ){
			try {            
				// The ICCID is read through the platform's getSimSerialNumber.
				Method method = mClass.getMethod("getSimSerialNumber", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		Hotspot.hotspotLog(TAG,"ICCID = " + value );
		return value;
	}
	
	/**
	 * Returns the Location Area Code (tracking area code for LTE) of the serving cell, -1 if unavailable.
	 */
	public int getLac() {
		// -1 is the result when neither source yields a value.
		int value = -1;
		
		// On API 17 and later the CellInfo-based reader is tried first; it returns
		// Integer.MAX_VALUE when it finds no registered cell or no code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			TelephonyManagerAPI17 telephonyManager = new TelephonyManagerAPI17(mContext);
			value = telephonyManager.getLac_API17();
		} 

		// Falls back to getCellLocation when the API is older or the new reader gave
		// Integer.MAX_VALUE. The value is reset to -1, so that sentinel is never returned.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && value != Integer.MAX_VALUE ) {
			// Jelly Bean API both existent and valid
		} else {
			value = -1;
			if( mTelephonyManager != null ){
				try {       
					Method method = mClass.getMethod("getCellLocation", (Class[])null );
					Object result = method.invoke(mTelephonyManager, (Object[]) null );
	
					// Only a GsmCellLocation is read. Any other location class, such as a CDMA
					// one, leaves -1, and a null result throws inside the try and also leaves -1.
					if( result.getClass().getName().equals("android.telephony.gsm.GsmCellLocation") ){
						Method getLac = result.getClass().getMethod("getLac", (Class[])null );
						// The reflected int comes back boxed and is unboxed here.
						int val = (Integer) getLac.invoke( result, (Object[]) null );
						value = val;
					}
				} catch (Exception e) {
					// OEM does not allow access
				}
			}
		}
		return value;
	}	
		
	/**
	 * Returns the Cell Identity of the serving cell, -1 if unavailable.
	 */	
	public int getCid() {
		// Mirrors getLac for the cell id: on API 17 with a registered LTE cell the CI is returned,
		// while a MAX_VALUE result falls through to the legacy GSM path.
		int value = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			TelephonyManagerAPI17 telephonyManager = new TelephonyManagerAPI17(mContext);
			value = telephonyManager.getCi_API17();
		}

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && value != Integer.MAX_VALUE ) {
			// Jelly Bean API both existent and valid
		} else {
			value = -1;
			if( mTelephonyManager != null ){
				try {       
					Method method = mClass.getMethod("getCellLocation", (Class[])null );
					Object result = method.invoke(mTelephonyManager, (Object[]) null );
	
					if( result.getClass().getName().equals("android.telephony.gsm.GsmCellLocation") ){
						Method getCid = result.getClass().getMethod("getCid", (Class[])null );
						int val = (Integer) getCid.invoke( result, (Object[]) null );
						value = val;
					}
				} catch (Exception e) {
					// OEM does not allow access
				}
			}
		}
		return value;
	}
	
	/**
	 * Returns true if SIM card is absent, false otherwise.
	 */
	public boolean isSimAbsent() throws SimStateUnknownException {
		// Compares getSimState's result with the SIM_STATE_ABSENT constant read from the class at
		// runtime, not a hard-coded value. Every failing step is logged and turned into
		// SimStateUnknownException.
		boolean value = false;

		if( mTelephonyManager == null ){
			throw new SimStateUnknownException();
		}

		Method getSimState = null;

		try {
			getSimState = mClass.getMethod("getSimState", (Class [])null );
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "SecurityException: getMethod");
			throw new SimStateUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "NoSuchMethodException: getMethod");
			throw new SimStateUnknownException();
		}  // end try-catch for TelephonyManager.getSimState()

		// This initial value is never returned: the invoke either assigns the state or the method
		// throws.
		int simState = 0xBAD;

		try {
			simState = (Integer)getSimState.invoke(mTelephonyManager, (Object[])null);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "IllegalArgumentException: invoke");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "IllegalAccessException: invoke");
			throw new SimStateUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "InvocationTargetException: invoke");
			throw new SimStateUnknownException();
		}  // end try-catch for invoking getSimState()

		Field SIMSTATE_ABSENT = null;
		try {
			SIMSTATE_ABSENT = mClass.getField("SIM_STATE_ABSENT");
		} catch (NoSuchFieldException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "NoSuchFieldException: SIM_STATE_ABSENT");
			throw new SimStateUnknownException();
		}  // end try-catch for TelephonyManager.SIM_STATE_ABSENT field

		int simState_Absent = 0xBAD;

		try {
			// For a static field the object argument to getInt is ignored, so passing mClass reads
			// the class constant.
			simState_Absent = SIMSTATE_ABSENT.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "IllegalArgumentException: getInt");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG,"isSimAbsent: "+ "IllegalAccessException: getInt");
			throw new SimStateUnknownException();
		}  // end try-catch to get SIM_STATE_ABSENT value

		// True only on an exact match; any other SIM state gives false.
		value = (simState == simState_Absent) ? true : false;
		
		Hotspot.hotspotLog(TAG,"isSimAbsent = " + value );
		return value;
	}
	
	/**
	 * Returns true if the device is considered roaming on the current network, false otherwise.
	 */
	public boolean isNetworkRoaming() throws RoamingStateUnknownException{
		// Any failure, including a null result failing to unbox, is logged and reported as
		// RoamingStateUnknownException rather than false.
		boolean value = false;

		if( mTelephonyManager == null ){
			throw new RoamingStateUnknownException();
		}

		try {            
			Method method = mClass.getMethod("isNetworkRoaming", (Class[])null );
			value = (Boolean) method.invoke(mTelephonyManager, (Object[]) null );
		} catch (Exception e) {
			value = false;
			Hotspot.hotspotLog(TAG,"isNetworkRoaming Exception " + e );
			throw new RoamingStateUnknownException();
		}
	    			
			
		Hotspot.hotspotLog(TAG,"isNetworkRoaming = " + value );
		return value;		
	}
	
	/**
	 * Returns true if the phone radio type is GSM, false otherwise.
	 */
	public boolean isPhoneTypeGSM() throws PhoneTypeUnknownException {
		// Follows the same steps as isSimAbsent, comparing getPhoneType with PHONE_TYPE_GSM; a
		// CDMA or no-phone device returns false rather than throwing.
		boolean value = false;

		if( mTelephonyManager == null ){
			throw new PhoneTypeUnknownException();
		}

		Method getPhoneType = null;

		try {
			getPhoneType = mClass.getMethod("getPhoneType", (Class [])null );
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "SecurityException: getMethod");
			throw new PhoneTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "NoSuchMethodException: getMethod");
			throw new PhoneTypeUnknownException();
		}

		int phoneType = 0xBAD;

		try {
			phoneType = (Integer)getPhoneType.invoke(mTelephonyManager, (Object[])null);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "IllegalArgumentException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "IllegalAccessException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "InvocationTargetException: invoke");
			throw new PhoneTypeUnknownException();
		} 

		Field PHONETYPE_GSM = null;
		try {
			PHONETYPE_GSM = mClass.getField("PHONE_TYPE_GSM");
		} catch (NoSuchFieldException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "NoSuchFieldException: PHONE_TYPE_GSM");
			throw new PhoneTypeUnknownException();
		}

		int phoneType_GSM = 0xBAD;

		try {
			phoneType_GSM = PHONETYPE_GSM.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "IllegalArgumentException: getInt");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG,"isPhoneTypeGSM: "+ "IllegalAccessException: getInt");
			throw new PhoneTypeUnknownException();
		}

		value = (phoneType == phoneType_GSM) ? true : false;
		
		Hotspot.hotspotLog(TAG,"isPhoneTypeGSM = " + value );
		return value;
	}
	
 	/**
 	 * Returns the raw code from the reflected getNetworkType without range checking, so a value
 	 * above 15 passes through and maps to unknown in the static helpers.
 	 */
 	public int getNetworkType()throws NetworkTypeUnknownException{
 
		int networkType = NETWORK_TYPE_UNKNOWN;
		
		if( mTelephonyManager == null ){
			throw new NetworkTypeUnknownException();
		}
 
		Method method = null;
		
		try{
			method = mClass.getMethod("getNetworkType", (Class [])null );
		}catch ( SecurityException e ){
			Hotspot.hotspotLog(TAG,"getNetworkType: "+ "SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}catch( NoSuchMethodException e ){
			Hotspot.hotspotLog(TAG,"getNetworkType: "+ "NoSuchMethodException: getMethod");
			throw new NetworkTypeUnknownException();			
		}
		try{			
			networkType = ((Integer)method.invoke( mTelephonyManager, (Object[])null )).intValue();
		}catch ( IllegalArgumentException e ){
			Hotspot.hotspotLog(TAG,"getNetworkType: "+ "IllegalArgumentException: invoke");
			throw new NetworkTypeUnknownException();
		}catch ( IllegalAccessException e ) {
			Hotspot.hotspotLog(TAG,"getNetworkType: "+ "IllegalAccessException: invoke");
			throw new NetworkTypeUnknownException();			
		}catch ( InvocationTargetException e ){
			Hotspot.hotspotLog(TAG,"getNetworkType: "+ "InvocationTargetException: invoke");
			throw new NetworkTypeUnknownException();
		}
	
		return( networkType );
	}
 	
	/**
	 * True only for code 13; a caught failure is rethrown as a new exception instance.
	 */
	public boolean isNetworkTypeLTE()throws NetworkTypeUnknownException{
		try{
			int networkType = getNetworkType();
			return networkType == NETWORK_TYPE_LTE;			
		}catch ( NetworkTypeUnknownException e ){
			Hotspot.hotspotLog(TAG,"isNetworkTypeGSM: "+ "SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}
	}

	public boolean isNetworkTypeGSM()throws NetworkTypeUnknownException {

		int networkType = NETWORK_TYPE_UNKNOWN; 
		
		try{
			networkType = getNetworkType();
		}catch ( NetworkTypeUnknownException e ){
			Hotspot.hotspotLog(TAG,"isNetworkTypeGSM: "+ "SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}

		
		// An unknown family, from code 0 or one outside the switch, is reported as an exception
		// rather than false, so callers can tell "not GSM" from "cannot tell": UMTS (3) gives true
		// and EVDO_A (6) gives false.
		int radioTechnology = getRadioTechnology( networkType );

		if( radioTechnology == RADIO_TECHNOLOGY_UNKNOWN ){
			throw new NetworkTypeUnknownException();
		}
		
		return( radioTechnology == RADIO_TECHNOLOGY_GSM );
	}
	
	/**
	 * Reads the SIM's operator code through getSimOperator, unlike getNetworkOperator, which
	 * reports the registered network; returns null on any failure.
	 */
	public String getCarrierCode(){
		String value = null;
		if( mTelephonyManager != null ){
			try {            
				Method method = mClass.getMethod("getSimOperator", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		return value;
	}
	
	/**
	 * Package-private variant that returns only the network operator name, without the SIM and
	 * numeric parts that getNetworkOperatorName adds, and without logging.
	 */
	String getNetworkName(){
		
		String value = null;
		
		if( mTelephonyManager != null ){
			try {            
				Method method = mClass.getMethod("getNetworkOperatorName", (Class[])null );
				value = (String) method.invoke(mTelephonyManager, (Object[]) null );
			} catch (Exception e) {
				// OEM does not allow access
			}
		}
		
		return value;
	}
}
