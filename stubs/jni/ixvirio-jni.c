/*
 * Stand-in for the maker's native engine library "ixvirio-jni" (the JNI side of
 * com.ixvirio.hotspot.core.Hotspot; the engine itself is the maker's and is not here).
 * Only the natives that run without an engine handle are written:
 *   nativeHotspotSetLogFileName / nativeHotspotLog  - append log lines to a file
 *   nativeHotspotVersion                            - the version of this stand-in
 *   nativeHotspotWPAPSK                             - WPA pre-shared key from a passphrase
 *                                                     (PBKDF2-HMAC-SHA1, OpenSSL libcrypto)
 *   nativeHotspotSetDnsServers                      - records the DNS servers in use
 *   nativeHotspotInit                               - refuses every licence token (0)
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libixvirio-jni.so ixvirio-jni.c -lcrypto
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/evp.h>

#define STANDIN_VERSION "stand-in 1.0"

#define WPA_PSK_ITERATIONS 4096
#define WPA_PSK_BYTES 32

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_log_file = NULL;   /* guarded by g_lock */
static jint g_dns1 = 0;           /* guarded by g_lock */
static jint g_dns2 = 0;           /* guarded by g_lock */

/*
 * The string as standard UTF-8 (JNI's GetStringUTFChars gives "modified" UTF-8, which
 * differs for NUL and characters outside the BMP). *len gets the byte count.
 * Returns a malloc'ed, NUL-terminated buffer, or NULL (null string or no memory).
 */
static char *utf8_of(JNIEnv *env, jstring s, size_t *len)
{
    if (s == NULL)
        return NULL;

    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (u == NULL)
        return NULL;

    char *out = malloc((size_t)n * 3 + 1);   /* 3 bytes per UTF-16 unit at most */
    if (out == NULL) {
        (*env)->ReleaseStringChars(env, s, u);
        return NULL;
    }

    size_t o = 0;
    for (jsize i = 0; i < n; i++) {
        unsigned long c = u[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n
                && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = 0xFFFD;                           /* lone surrogate */
        }

        if (c < 0x80) {
            out[o++] = (char)c;
        } else if (c < 0x800) {
            out[o++] = (char)(0xC0 | (c >> 6));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out[o++] = (char)(0xE0 | (c >> 12));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else {
            out[o++] = (char)(0xF0 | (c >> 18));
            out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        }
    }
    out[o] = '\0';
    (*env)->ReleaseStringChars(env, s, u);
    if (len != NULL)
        *len = o;
    return out;
}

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
 * Decodes in place a string of hex digits (the form the callers pass SSIDs and passphrases in:
 * SSID.getString(), CoreUtils.hexString). *len gets the byte count.
 * Returns 0, or -1 when s is not an even number of hex digits.
 */
static int unhex_in_place(char *s, size_t *len)
{
    if (*len % 2 != 0)
        return -1;
    for (size_t i = 0; i < *len; i += 2) {
        int hi = hex_digit(s[i]), lo = hex_digit(s[i + 1]);
        if (hi < 0 || lo < 0)
            return -1;
        s[i / 2] = (char)(hi << 4 | lo);
    }
    *len /= 2;
    return 0;
}

/* Appends one line to the log file, if one is set. */
static void log_line(const char *msg, size_t len)
{
    pthread_mutex_lock(&g_lock);
    if (g_log_file != NULL) {
        FILE *f = fopen(g_log_file, "a");
        if (f != NULL) {
            fwrite(msg, 1, len, f);
            fputc('\n', f);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

/* private static native void nativeHotspotSetLogFileName(String filename); null unsets it */
JNIEXPORT void JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotSetLogFileName(JNIEnv *env, jclass cls,
                                                                  jstring filename)
{
    (void)cls;
    char *name = utf8_of(env, filename, NULL);
    if (name != NULL && name[0] == '\0') {
        free(name);
        name = NULL;
    }

    pthread_mutex_lock(&g_lock);
    free(g_log_file);
    g_log_file = name;
    pthread_mutex_unlock(&g_lock);
}

/* private static native void nativeHotspotLog(String msg); */
JNIEXPORT void JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls, jstring msg)
{
    (void)cls;
    size_t len = 0;
    char *text = utf8_of(env, msg, &len);
    if (text == NULL)
        return;
    log_line(text, len);
    free(text);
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
    size_t ssid_len = 0, pass_len = 0;
    char *ssid_b = utf8_of(env, ssid, &ssid_len);
    char *pass_b = utf8_of(env, password, &pass_len);
    size_t pass_size = pass_len;
    jstring result = NULL;

    if (ssid_b != NULL && pass_b != NULL
            && unhex_in_place(ssid_b, &ssid_len) == 0 && unhex_in_place(pass_b, &pass_len) == 0) {
        unsigned char key[WPA_PSK_BYTES];
        if (PKCS5_PBKDF2_HMAC_SHA1(pass_b, (int)pass_len,
                                   (const unsigned char *)ssid_b, (int)ssid_len,
                                   WPA_PSK_ITERATIONS, WPA_PSK_BYTES, key) == 1) {
            char out[WPA_PSK_BYTES * 2 + 1];
            for (int i = 0; i < WPA_PSK_BYTES; i++) {
                out[2 * i] = hex[key[i] >> 4];
                out[2 * i + 1] = hex[key[i] & 0x0F];
            }
            out[WPA_PSK_BYTES * 2] = '\0';
            result = (*env)->NewStringUTF(env, out);
        }
        OPENSSL_cleanse(key, sizeof key);
    }

    if (pass_b != NULL) {
        OPENSSL_cleanse(pass_b, pass_size);
        free(pass_b);
    }
    free(ssid_b);
    return result;
}

/*
 * private native boolean nativeHotspotSetDnsServers(int dns1, int dns2);
 * Records the DNS servers (IPv4 as ints, 0 = none) the engine would resolve through.
 */
JNIEXPORT jboolean JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotSetDnsServers(JNIEnv *env, jobject self,
                                                                 jint dns1, jint dns2)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&g_lock);
    g_dns1 = dns1;
    g_dns2 = dns2;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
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

    static const char msg[] = "ixvirio-jni stand-in: licence token refused, no engine";
    log_line(msg, sizeof msg - 1);
    return 0;
}
