/*
 * Reads cell identity codes from the API 17 CellInfo list for TelephonyManager's getLac and
 * getCid. getCellInfo picks one registered cell, and the two getters read the cell id or area code
 * from it according to its cell type. They return Integer.MAX_VALUE when no cell matches, so the
 * caller can fall back.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import java.util.List;

public class TelephonyManagerAPI17 {

	private Context mContext;

	TelephonyManagerAPI17(Context ctx) {
		mContext = ctx;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	int getCi_API17() {
		// Integer.MAX_VALUE is kept when getCellInfo returns null or an unhandled type; for CDMA
		// the base station id is returned.
		int retVal = Integer.MAX_VALUE;

			CellInfo cellInfo = getCellInfo();
			if (cellInfo instanceof CellInfoLte) {
				retVal = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
			} else if (cellInfo instanceof CellInfoGsm) {
				retVal = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
			} else if (cellInfo instanceof CellInfoCdma) {
				retVal = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
			} else if ((cellInfo instanceof CellInfoWcdma) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				retVal = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
			}
		
		return retVal;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	int getLac_API17() {
		int retVal = Integer.MAX_VALUE;

		CellInfo cellInfo = getCellInfo();
		if (cellInfo instanceof CellInfoLte) {
            retVal = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
		} else if (cellInfo instanceof CellInfoGsm) {
            retVal = ((CellInfoGsm) cellInfo).getCellIdentity().getLac(); 
		} else if (cellInfo instanceof CellInfoCdma) {
            // No area code is read for CDMA cells, so 0 is returned, which getLac passes on
            // because it differs from Integer.MAX_VALUE.
            retVal = 0; 
		} else if ((cellInfo instanceof CellInfoWcdma) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            retVal = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac(); 
		}
	    return retVal;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	CellInfo getCellInfo() {
		// Only registered cells count. The first registered LTE cell wins at once; otherwise the
		// last registered GSM, CDMA or (on API 18 and later) WCDMA cell in list order is kept. A
		// null list or no match returns null.
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		List<CellInfo> cellInfoList = tm.getAllCellInfo();
		
		CellInfo retVal = null;

		if (cellInfoList == null) {
			return retVal;
		} else {
			
		    for (CellInfo cellInfo : cellInfoList) {
		    	if (cellInfo.isRegistered()) {
		    		if( cellInfo instanceof CellInfoLte ) {
		    			retVal = cellInfo;
		    			// Lte takes priority,so break here.
		    			break;
		    		} else if( cellInfo instanceof CellInfoGsm ) {
		    			retVal = cellInfo;
		    		} else if( cellInfo instanceof CellInfoCdma ) {
		    			retVal = cellInfo;
		    		} else if ((cellInfo instanceof CellInfoWcdma) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
		    			retVal = cellInfo;
		    		}
		    	}
		    }
		}

		return retVal;	
	}
	
}
