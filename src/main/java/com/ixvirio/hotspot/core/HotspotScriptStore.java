package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provide storage for some content and credentials used by the Hotspot object.
 */
public class HotspotScriptStore {

    private Context mContext;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;
        
    private static final String SCRIPT_STORE = "script-store";
    
    /**
     * Set up a store for scripts and credentials to use. Begin by initializing
     * the access to shared preferences store, and then initialize the keystore.
     */
    public HotspotScriptStore(Object context) {
        // An object that is not a Context ends construction here. Both stores then stay unset, so
        // every public method returns false, null or -1 instead of throwing.
        try {
        	mContext = (Context)context;
        } catch (ClassCastException e) {
        	return;
        }
        // The script store is set up before the credential store. Both depend on mContext, which
        // must already be assigned.
        scriptStoreInit();
        credStoreInit();    	        	        
    }
    
    /**
     * Set up an access to the shared preferences store into which scripts and
     * their associated credential ids are saved. Scripts have the key suffix
     * -script and credential ids have the key suffix -credential-id.
     */
    private void scriptStoreInit() {
        // Mode 0 is Context.MODE_PRIVATE, so only this application can read the preferences file.
        mPrefs = mContext.getSharedPreferences(SCRIPT_STORE, 0);
        if (mPrefs != null) {
            // One editor is shared by every write in this class, and each write commits it
            // straight away.
            mPrefsEditor = mPrefs.edit();
        }
    }
    
    /**
     * Store a script and credential id. This operation overwrites any
     * previous entry with the same "script name".
     * @param scriptName name of stored script
     * @param script full text of the content to store
     * @param credentialId credential identifier
     * @return <code>true</code> if it was successful, <code>false</code> otherwise
     */
    public boolean scriptStoreSet(String scriptName, String script, int credentialId) {
        boolean result = false;
        if (mPrefs != null) {
        	// Both keys come from the same name, so one name holds exactly one script and one
        	// credential id. For example, "login" writes "login-script" and "login-credential-id".
        	mPrefsEditor.putString(scriptName+"-script", script);
        	mPrefsEditor.putInt(scriptName+"-credential-id", credentialId);
            // true is returned whatever commit reports.
            mPrefsEditor.commit();
            result = true;
        }
        return result;
    }

    /**
     * Retrieve a script associated with a "script name" (index)
     * @param scriptName name of stored script
     * @return script or <code>null</code>
     */
    public String scriptStoreGetScript(String scriptName) {
        String result = null;
        if (mPrefs != null) {
            result = mPrefs.getString(scriptName+"-script", null);
        }
        return result;
    }
    
    /**
     * Retrieve a credential id associated with a "script name" (index)
     * @param scriptName name of stored script
     * @return credential id or -1
     */
    public int scriptStoreGetCredentialId(String scriptName) {
        int result = -1;
        if (mPrefs != null) {
            // -1 means "no entry", so -1 should never be stored as a real credential id.
            result = mPrefs.getInt(scriptName+"-credential-id", -1);
        }
        return result;
    }

    /**
     * Clear up all scripts and associated credential ids from
     * the store.
     * @return <code>true</code> if it was successful, <code>false</code> otherwise
     */
    public boolean scriptStoreClearScripts() {
        boolean result = false;
        if (mPrefs != null) {
        	// This removes every key in this preferences file, scripts and credential ids alike.
        	// Usernames and passwords in the keystore are left as they are.
        	mPrefsEditor.clear();
            mPrefsEditor.commit();
            result = true;
        }
        return result;
    }
    
    // -------------------------------------------------------------------------------------------
    
    /**
     * The credentials store is a keystore. Define the name of the file we will
     * use for storing data.
     */
    private static final String KEYSTORE_FILE = "creds.keystore";
    
    /**
     * The keystore password is 32 hex digits of an MD5 hash of the
     * device id plus a fixed string.
     */
    private static final String CREDS_PASSWORD_RANDOM_STRING = "eureka"; 
    
    /**
     * Password is the MD5 hash of the string "akerue". 32 hex digits.
     */
    private static final char[] KEY_PASSWORD = CoreUtils.md5("akerue").toCharArray();

    private KeyStore keyStore;
    private char[] keyStorePassword;
    private File keyStoreFile;

    /**
     * Initialize the keystore.
     * 
     * Our key protector is a keystore.
     */
    private void credStoreInit() {
    	try {
    		// If this fails, keyStore stays null and every credential method returns false or
    		// null.
    		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    	} catch (KeyStoreException e1) {
    		return;
    	}

    	/**
    	 * The password is based on the device id and a fixed string.
    	 */
    	keyStorePassword = CoreUtils.md5(Hotspot.deviceId()+CREDS_PASSWORD_RANDOM_STRING).toCharArray();
    	
    	/**
    	 * Set up the file. If it already exists, load it into the keystore.
    	 */
    	keyStoreFile = new File(mContext.getFileStreamPath("ixvirio").getAbsolutePath()+"/"+KEYSTORE_FILE);
    	// fIn stays null when no file exists. load(null, password) then starts an empty store, and
    	// load must run before any entry can be set or read.
    	FileInputStream fIn = null;
    	try {
    		if (keyStoreFile.exists()) {
    			fIn = new FileInputStream(keyStoreFile);
    		}
    		keyStore.load(fIn, keyStorePassword);
    	} catch (NoSuchAlgorithmException e1) {
    	} catch (CertificateException e1) {
    	} catch (EOFException e1) {
    	} catch (IOException e1) {
    	}	
    }

    /**
     * Save the credential store to local storage.
     * @return <code>true</code> if it was successful, <code>false</code> otherwise
     */
    private boolean credStoreSave() {
    	boolean result = false;
    	if (keyStoreFile != null) {
    		if (!keyStoreFile.exists()) {
    			try {
    				// The first save creates the parent directory and the file.
    				keyStoreFile.getParentFile().mkdirs();
    				keyStoreFile.createNewFile();
    			} catch (IOException e1) {
    				return false;
    			}
    		}
    		FileOutputStream fOut;
    		try {
    			// FileOutputStream truncates the file, so each save rewrites the whole keystore.
    			fOut = new FileOutputStream(keyStoreFile);
    		} catch (FileNotFoundException e) {
    			return false;
    		}
    		try {
    			keyStore.store(fOut, keyStorePassword);
    			result = true;
    		} catch (KeyStoreException e) {
    		} catch (NoSuchAlgorithmException e) {
    		} catch (CertificateException e) {
    		} catch (IOException e) {
    		}
    	}
    	return result;
    }
    
    /**
     * Set a username and password in a credentials store.
     * @param username username to store
     * @param password password to store
     * @param credentialId credential identifier to associate with the credentials
     * @return <code>true</code> if it was successful, <code>false</code> otherwise
     */
    public boolean credStoreCredSet(String username, String password, int credentialId) {
    	boolean result = false;
    	if (keyStore != null) {
    		try {
    			// Each credential id owns two entries, so id 7 gives "7-username" and
    			// "7-password". Setting an existing alias replaces it. The stored bytes come from
    			// CredKey.getEncoded.
    			keyStore.setKeyEntry(credentialId+"-username", new CredKey(username), KEY_PASSWORD, (Certificate[]) null);
    			keyStore.setKeyEntry(credentialId+"-password", new CredKey(password), KEY_PASSWORD, (Certificate[]) null);
    		} catch (KeyStoreException e) {
    			return false;
    		}
    		// Changes reach the file only through this save. If it fails, the entries still sit in
    		// memory but false is returned.
    		result = credStoreSave();
		}
	     return result;
    }
    
    /**
     * Delete a username and password from a credentials store.
     * @param credentialId credential identifier to delete
     * @return <code>true</code> if it was successful, <code>false</code> otherwise
     */
    public boolean credStoreCredDelete(int credentialId) {
    	boolean result = false;
    	if (keyStore != null) {
    		try {
    			keyStore.deleteEntry(credentialId+"-username");
    			// A failure on the username entry returns before the password entry or the file is
    			// touched.
    			keyStore.deleteEntry(credentialId+"-password");
    		} catch (KeyStoreException e) {
    			return false;
    		}
    		result = credStoreSave();
    		}
    	return result;
    }
    
    /**
     * Retrieve a username from the credentials store.
     * @param credentialId credential identifier to retrieve
     * @return value of username or null
     */
    public String credStoreGetUsername(int credentialId) {
    	String result = null;
    	if (keyStore != null) {
			Key key;
			try {
				// A missing alias gives a null key, and extractSecret turns that into a null
				// result.
				key = keyStore.getKey(credentialId+"-username", KEY_PASSWORD);
			} catch (UnrecoverableKeyException e) {
				return null;
			} catch (KeyStoreException e) {
				return null;
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			result = extractSecret(key);
    	}
	    return result;
    }
    
    /**
     * Retrieve a password from the credentials store.
     * @param credentialId credential identifier to retrieve
     * @return value of password or null
     */
    public String credStoreGetPassword(int credentialId) {
    	String result = null;
    	if (keyStore != null) {
			Key key;
			try {
				key = keyStore.getKey(credentialId+"-password", KEY_PASSWORD);
			} catch (UnrecoverableKeyException e) {
				return null;
			} catch (KeyStoreException e) {
				return null;
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			result = extractSecret(key);
    	}
	    return result;
    }
    
    /**
     * extract the password or username from its encrypted
     * protected key.
     * @param key key that holds a secret
     * @return the secret or null
     */
    private static String extractSecret(Key key) {
    	String result = null;
    	if (key != null) {
    		try {
    			// The decrypt path must mirror CredKey.getEncoded. Bytes are ciphertext when the
    			// cipher exists and plain bytes when it does not. Both sides use the default
    			// charset.
    			if (CredKey.cipher != null) {
    				// The cipher is shared with CredKey and left in encrypt mode there, so it is
    				// initialised for decryption on every call.
    				CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
    				byte[] plaintext = CredKey.cipher.doFinal(key.getEncoded());
	    			result = new String(plaintext);
    			} else {
    				/* no cipher available: the key holds the plain bytes */
        			result = new String(key.getEncoded());
    			}
    		} catch (InvalidKeyException e1) {
    			return null;
    		} catch (IllegalBlockSizeException e1) {
    			return null;
    		} catch (BadPaddingException e1) {
    			return null;
    		}
    	}
    	return result;
    }
    
    /**
     * CredKey stores a string - the characters, and the encoded version of
     * those characters.
     */
    private static final class CredKey implements Key {
    	
		private static final long serialVersionUID = 1L;
		private String payload = null;
		
		/* The data is stored encrypted with a DES key derived from the device id. */
		private static Key cipherKey;
		private static Cipher cipher;
		static {
			// DES needs an 8-byte key, taken from "eu" plus the device id. A device id of
			// "123456789" gives "eu123456". An id shorter than 6 characters makes substring throw
			// inside this class initialiser.
			String cipherKeyString = ("eu"+Hotspot.deviceId()).substring(0,8); /* first 8 characters of "eu" followed by the device id */
			cipherKey = new SecretKeySpec(cipherKeyString.getBytes(), "DES");
			try {
				// If no provider offers this transformation, cipher stays null and both directions
				// fall back to plain bytes.
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			}	
		};
		
		CredKey(String s) {
			payload = s;
		}
		
    	public String getAlgorithm() { return "DES"; }
    	public byte[] getEncoded() {
    		byte[] ciphertext;
    		try {
    			if (cipher != null) {
	    			cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
	    			// PKCS5 padding rounds the output up to the next multiple of 8 bytes, so 5
	    			// bytes give 8 and 8 bytes give 16.
	    			ciphertext = cipher.doFinal(payload.getBytes());
    			} else {
    				/* no cipher available: keep the plain bytes */
    				ciphertext = payload.getBytes();
    			}
			} catch (InvalidKeyException e) {
				return null;
			} catch (IllegalBlockSizeException e) {
				return null;
			} catch (BadPaddingException e) {
				return null;
			}
    		return ciphertext;
    	}
    	public String getFormat() { return "RAW"; }
    }
    
}
