/*
 * Stand-in for the vendor's libreaderapi, which can't be had here. It gives the reader's USB ids
 * to DeviceComm, DeviceLib's ID photo through the libwltdecode stand-in (wltdecode.c), and reads
 * the bank card number and the social security card through DeviceLib's own card calls (JNI calls
 * back into the same object), so the card's answers come from the reader.
 *
 * Card types: 1 the contact card in slot 1, 2 the contactless card. The card functions give 0 and
 * the text, ending in a 0 byte, in the caller's buffer; or, leaving the buffer as it was: -1 for
 * another card type, -2 when the card can't be powered on, -3 for an answer that does not end
 * 90 00, -4 for a missing tag or record, -5 when the text does not fit the buffer.
 */
#include <string.h>
#include "wltjni.h"

#define ANSWER_MAX 512

/* The card that a card function works on: the DeviceLib object and the card type. */
typedef struct {
    JNIEnv *env;
    jobject lib;
    jbyte type;
} card_t;

/* The stand-in reader's vendor id; stubs/java's ReaderShadow plugs a reader in with the same. */
#define READER_VENDOR_ID 0x1234

JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceComm_getVendorID(JNIEnv *env, jobject self, jint id)
{
    return READER_VENDOR_ID;
}

JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceComm_getProductID(JNIEnv *env, jobject self, jint id)
{
    return id;
}

/* packagePath names where a device keeps the vendor's decoder; the stand-in does not open it. */
JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceLib_wltTobmp(JNIEnv *env, jobject self,
        jbyteArray wlt, jbyteArray bmp, jstring packagePath)
{
    return wlt_decode_arrays(env, wlt, bmp);
}

static jmethodID lib_method(card_t *c, const char *name, const char *signature)
{
    return (*c->env)->GetMethodID(c->env, (*c->env)->GetObjectClass(c->env, c->lib), name, signature);
}

static int power_on(card_t *c)
{
    JNIEnv *env = c->env;
    jbyteArray atr = (*env)->NewByteArray(env, 64);
    int ret = -1;
    if (c->type == 1) {
        ret = (*env)->CallIntMethod(env, c->lib, lib_method(c, "ICC_Reader_pre_PowerOn", "(B[B)I"),
                (jbyte) 1, atr) > 0 ? 0 : -2;
    } else if (c->type == 2) {
        ret = (*env)->CallIntMethod(env, c->lib, lib_method(c, "PICC_Reader_PowerOnTypeA", "([B)I"),
                atr) >= 0 ? 0 : -2;
    }
    (*env)->DeleteLocalRef(env, atr);
    return ret;
}

/* Sends an APDU to the card; gives the answer's length without its 90 00, or -3. */
static int apdu(card_t *c, const unsigned char *cmd, int len, unsigned char *answer)
{
    JNIEnv *env = c->env;
    jbyteArray in = (*env)->NewByteArray(env, len);
    jbyteArray out = (*env)->NewByteArray(env, ANSWER_MAX);
    (*env)->SetByteArrayRegion(env, in, 0, len, (const jbyte *) cmd);
    int n = c->type == 1
            ? (*env)->CallIntMethod(env, c->lib, lib_method(c, "ICC_Reader_Application", "(BI[B[B)I"),
                    (jbyte) 1, len, in, out)
            : (*env)->CallIntMethod(env, c->lib, lib_method(c, "PICC_Reader_Application", "(I[B[B)I"),
                    len, in, out);
    int fits = n >= 2 && n <= ANSWER_MAX;
    if (fits) {
        (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *) answer);
    }
    (*env)->DeleteLocalRef(env, in);
    (*env)->DeleteLocalRef(env, out);
    if (!fits || answer[n - 2] != 0x90 || answer[n - 1] != 0x00) {
        return -3;
    }
    return n - 2;
}

/* Finds a tag in BER-TLV data, inside constructed tags too; gives its value's length, or -1. */
static int tlv_find(const unsigned char *p, int len, unsigned tag, const unsigned char **value)
{
    int i = 0;
    while (i < len) {
        unsigned t = p[i++];
        int constructed = t & 0x20;
        if (t == 0x00 || t == 0xFF) {
            continue;
        }
        if ((t & 0x1F) == 0x1F) {
            do {
                if (i >= len) {
                    return -1;
                }
                t = t << 8 | p[i];
            } while (p[i++] & 0x80);
        }
        if (i >= len) {
            return -1;
        }
        int l = p[i++];
        if (l == 0x81 && i < len) {
            l = p[i++];
        } else if (l == 0x82 && i + 1 < len) {
            l = p[i] << 8 | p[i + 1];
            i += 2;
        }
        if (l > len - i) {
            return -1;
        }
        if (t == tag) {
            *value = p + i;
            return l;
        }
        if (constructed) {
            int found = tlv_find(p + i, l, tag, value);
            if (found >= 0) {
                return found;
            }
        }
        i += l;
    }
    return -1;
}

/* Puts the text and a 0 byte into the caller's buffer. */
static int put_text(JNIEnv *env, jbyteArray buf, char *text, int len)
{
    if (len + 1 > (*env)->GetArrayLength(env, buf)) {
        return -5;
    }
    text[len] = 0;
    (*env)->SetByteArrayRegion(env, buf, 0, len + 1, (const jbyte *) text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceLib_iReadBankCardNo(JNIEnv *env, jobject self,
        jbyte scrType, jbyteArray buf)
{
    card_t c = {env, self, scrType};
    unsigned char cmd[32] = {0x00, 0xA4, 0x04, 0x00, 14};
    unsigned char answer[ANSWER_MAX];
    const unsigned char *v;
    char number[48];
    int n, l, digits = 0;

    if ((n = power_on(&c)) < 0) {
        return n;
    }
    memcpy(cmd + 5, scrType == 1 ? "1PAY.SYS.DDF01" : "2PAY.SYS.DDF01", 14);
    cmd[19] = 0x00;
    if ((n = apdu(&c, cmd, 20, answer)) < 0) {
        return n;
    }
    if ((l = tlv_find(answer, n, 0x4F, &v)) < 0 || l > 16) {
        return -4;
    }
    cmd[4] = (unsigned char) l;
    memcpy(cmd + 5, v, l);
    cmd[5 + l] = 0x00;
    if ((n = apdu(&c, cmd, 6 + l, answer)) < 0) {
        return n;
    }
    static const unsigned char read_record[] = {0x00, 0xB2, 0x01, 0x0C, 0x00};
    if ((n = apdu(&c, read_record, 5, answer)) < 0) {
        return n;
    }
    /* Tag 5A holds the number in BCD, padded with F; tag 57 holds it before the separator D. */
    if ((l = tlv_find(answer, n, 0x5A, &v)) < 0 && (l = tlv_find(answer, n, 0x57, &v)) < 0) {
        return -4;
    }
    for (int i = 0; i < 2 * l && digits < (int) sizeof(number) - 1; i++) {
        int nibble = i % 2 ? v[i / 2] & 0x0F : v[i / 2] >> 4;
        if (nibble > 9) {
            break;
        }
        number[digits++] = (char) ('0' + nibble);
    }
    return put_text(env, buf, number, digits);
}

/* Reads a record by tag from the file that p2 names; its answer is tag, length, value. */
static int read_tagged(card_t *c, unsigned char tag, unsigned char p2, unsigned char *answer)
{
    unsigned char cmd[5] = {0x00, 0xB2, tag, p2, 0x00};
    int n = apdu(c, cmd, 5, answer);
    if (n < 0) {
        return n;
    }
    if (n < 2 || answer[0] != tag || answer[1] > n - 2) {
        return -4;
    }
    return answer[1];
}

static void append_field(char *text, int *len, const unsigned char *value, int l)
{
    memcpy(text + *len, value, l);
    *len += l;
    text[(*len)++] = '|';
}

JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceLib_iReadSSSECardTY(JNIEnv *env, jobject self,
        jbyte type, jbyteArray buf)
{
    card_t c = {env, self, type};
    /* SELECT by name the social security application "sx1.sh." followed by its GBK name. */
    static const unsigned char select[] = {0x00, 0xA4, 0x04, 0x00, 0x0F, 0x73, 0x78, 0x31, 0x2E,
            0x73, 0x68, 0x2E, 0xC9, 0xE7, 0xBB, 0xE1, 0xB1, 0xA3, 0xD5, 0xCF, 0x00};
    unsigned char cardid[ANSWER_MAX], cardno[ANSWER_MAX], ssn[ANSWER_MAX], name[ANSWER_MAX];
    char text[6 + 4 * 256 + 6];
    int n, lid, lno, lssn, lname, len = 0;

    if ((n = power_on(&c)) < 0) {
        return n;
    }
    if ((n = apdu(&c, select, sizeof(select), cardid)) < 0) {
        return n;
    }
    if ((lid = read_tagged(&c, 0x01, 0x2C, cardid)) < 0) {
        return lid;
    }
    if ((lno = read_tagged(&c, 0x07, 0x2C, cardno)) < 0) {
        return lno;
    }
    if ((lssn = read_tagged(&c, 0x08, 0x34, ssn)) < 0) {
        return lssn;
    }
    if ((lname = read_tagged(&c, 0x09, 0x34, name)) < 0) {
        return lname;
    }
    append_field(text, &len, cardid + 2, lid < 6 ? lid : 6);
    append_field(text, &len, ssn + 2, lssn);
    append_field(text, &len, name + 2, lname);
    append_field(text, &len, cardno + 2, lno);
    append_field(text, &len, cardid + 2, lid);
    return put_text(env, buf, text, len);
}
