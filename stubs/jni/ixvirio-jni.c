/*
 * Stand-in for the maker's native engine library "ixvirio-jni" (the JNI side of
 * com.ixvirio.hotspot.core.Hotspot; the engine itself is the maker's and is not here).
 * Only the natives that run without an engine handle are written:
 *   nativeHotspotSetLogFileName / nativeHotspotLog  - append log lines to a file
 *   nativeHotspotVersion                            - the version of this stand-in
 *   nativeHotspotWPAPSK                             - WPA pre-shared key from a passphrase
 *                                                     (PBKDF2-HMAC-SHA1, OpenSSL libcrypto)
 *   nativeHotspotInit                               - refuses every licence token (0)
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libixvirio-jni.so ixvirio-jni.c -lcrypto
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/evp.h>

#define STANDIN_VERSION "stand-in 1.0"

#define WPA_PSK_ITERATIONS 4096
#define WPA_PSK_BYTES 32

static char *g_log_file = NULL;

static int hex_digit(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

/*
 * Decodes a string of hex digits (the form the callers pass SSIDs and passphrases in:
 * SSID.getString(), CoreUtils.hexString). *len gets the byte count.
 * Returns a malloc'ed buffer, or NULL when s is not an even number of hex digits (or no memory).
 */
static unsigned char *unhex(const char *s, int *len)
{
    size_t n = strlen(s);
    if (n % 2 != 0)
        return NULL;
    unsigned char *out = malloc(n / 2 + 1);
    if (out == NULL)
        return NULL;
    for (size_t i = 0; i < n; i += 2) {
        int hi = hex_digit(s[i]), lo = hex_digit(s[i + 1]);
        if (hi < 0 || lo < 0) {
            free(out);
            return NULL;
        }
        out[i / 2] = (unsigned char)(hi << 4 | lo);
    }
    *len = (int)(n / 2);
    return out;
}

/* Appends one line to the log file, if one is set. */
static void log_line(const char *msg)
{
    if (g_log_file != NULL) {
        FILE *f = fopen(g_log_file, "a");
        if (f != NULL) {
            fputs(msg, f);
            fputc('\n', f);
            fclose(f);
        }
    }
}

/* private static native void nativeHotspotSetLogFileName(String filename); null unsets it */
JNIEXPORT void JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotSetLogFileName(JNIEnv *env, jclass cls,
                                                                  jstring filename)
{
    (void)cls;
    free(g_log_file);
    g_log_file = NULL;
    if (filename == NULL)
        return;

    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    if (name == NULL)
        return;
    g_log_file = strdup(name);
    (*env)->ReleaseStringUTFChars(env, filename, name);
}

/* private static native void nativeHotspotLog(String msg); */
JNIEXPORT void JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls, jstring msg)
{
    (void)cls;
    if (msg == NULL)
        return;
    const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
    if (text == NULL)
        return;
    log_line(text);
    (*env)->ReleaseStringUTFChars(env, msg, text);
}

/* private static native String nativeHotspotVersion(); */
JNIEXPORT jstring JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotVersion(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

/*
 * private static native String nativeHotspotWPAPSK(String ssid, String password);
 * Both arguments come hex-encoded, as HotspotRadioControl.addNetworkEntry passes them (the
 * profile's hex SSID and CoreUtils.hexString of the passphrase).
 * The 256-bit WPA PSK: PBKDF2-HMAC-SHA1(passphrase, salt = SSID bytes, 4096 rounds),
 * as 64 lower-case hex digits. Null when an argument is null or not hex, or the hash fails.
 */
JNIEXPORT jstring JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotWPAPSK(JNIEnv *env, jclass cls,
                                                          jstring ssid, jstring password)
{
    (void)cls;
    static const char hex[] = "0123456789abcdef";
    if (ssid == NULL || password == NULL)
        return NULL;

    const char *ssid_s = (*env)->GetStringUTFChars(env, ssid, NULL);
    if (ssid_s == NULL)
        return NULL;
    const char *pass_s = (*env)->GetStringUTFChars(env, password, NULL);
    if (pass_s == NULL) {
        (*env)->ReleaseStringUTFChars(env, ssid, ssid_s);
        return NULL;
    }
    int ssid_len = 0, pass_len = 0;
    unsigned char *ssid_b = unhex(ssid_s, &ssid_len);
    unsigned char *pass_b = unhex(pass_s, &pass_len);
    (*env)->ReleaseStringUTFChars(env, password, pass_s);
    (*env)->ReleaseStringUTFChars(env, ssid, ssid_s);
    jstring result = NULL;

    if (ssid_b != NULL && pass_b != NULL) {
        unsigned char key[WPA_PSK_BYTES];
        if (PKCS5_PBKDF2_HMAC_SHA1((const char *)pass_b, pass_len, ssid_b, ssid_len,
                                   WPA_PSK_ITERATIONS, WPA_PSK_BYTES, key) == 1) {
            char out[WPA_PSK_BYTES * 2 + 1];
            for (int i = 0; i < WPA_PSK_BYTES; i++) {
                out[2 * i] = hex[key[i] >> 4];
                out[2 * i + 1] = hex[key[i] & 0x0F];
            }
            out[WPA_PSK_BYTES * 2] = '\0';
            result = (*env)->NewStringUTF(env, out);
        }
    }

    free(pass_b);
    free(ssid_b);
    return result;
}

/*
 * private native long nativeHotspotInit(String licenseToken, String store_name,
 *         String deviceId, int registered, String[] noconnect_vals, String[] values,
 *         Object tObject, String locale, String state, int maxGreyShade,
 *         String policy_servers, boolean passive);
 * Licence tokens are issued by the engine's maker and none is accepted here: no engine
 * is made and no handle is returned (0).
 */
JNIEXPORT jlong JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotInit(JNIEnv *env, jobject self,
        jstring licenseToken, jstring storeName, jstring deviceId, jint registered,
        jobjectArray noconnectVals, jobjectArray values, jobject tObject, jstring locale,
        jstring state, jint maxGreyShade, jstring policyServers, jboolean passive)
{
    (void)env; (void)self; (void)licenseToken; (void)storeName; (void)deviceId;
    (void)registered; (void)noconnectVals; (void)values; (void)tObject; (void)locale;
    (void)state; (void)maxGreyShade; (void)policyServers; (void)passive;

    log_line("ixvirio-jni stand-in: licence token refused, no engine");
    return 0;
}
