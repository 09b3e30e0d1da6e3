/*
 * Reaches hidden NFC tag-service methods by reflection so that a tag connection can be
 * re-established over and over while a card stays in the field. Tag_getTagService and
 * Tag_getServiceHandle pull the service object and handle out of an android.nfc.Tag.
 * CardWatchdogRearm then calls INfcTag_connect and INfcTag_isPresent on that pair every 40 ms.
 * Three of the helpers turn any reflective failure into a fallback value (-1, 0 or null), while
 * INfcTag_isPresent lets its exceptions reach the caller.
 */
package it.sad.sii.spasscards;

import android.nfc.Tag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class to keep NFC reader awake. This class relies on hidden Android APIs
 * accessed through reflection; if the reflective calls fail, the helpers fall back
 * to default return values.
 */
public class NfcKeepAlive {
    private static final String LOG_TAG = NfcKeepAlive.class.getName();

    /**
     * Returns the boxed int from the hidden connect call, or -1 when the class lookup, method
     * lookup or call fails; the watchdog loop ignores this result.
     */
    public static int INfcTag_connect(Object tagService, int serviceHandle, int command) {
        try {
            Class<?> tClass = Class.forName("android.nfc.INfcTag$Stub$Proxy");
            Method method = tClass.getMethod("connect", Integer.TYPE, Integer.TYPE);
            return (Integer)method.invoke(tagService, serviceHandle, command);
        } catch (Exception e) {
            // reflective call failed
        }
        return -1;
    }

    public static boolean INfcTag_isPresent(Object tagService, int serviceHandle)
            throws ClassNotFoundException, IllegalAccessException,
                   NoSuchMethodException, InvocationTargetException
    {
        Class<?> tClass = Class.forName("android.nfc.INfcTag$Stub$Proxy");
        Method method = tClass.getMethod("isPresent", Integer.TYPE);
        return (Boolean)method.invoke(tagService, serviceHandle);
    }

    public static int Tag_getServiceHandle(Tag tag) {
        try {
            Class<?> tClass = Class.forName("android.nfc.Tag");
            Method method = tClass.getMethod("getServiceHandle");
            return (Integer)method.invoke(tag);
        } catch (Exception e) {
            // reflective call failed
        }
        return 0;
    }

    public static Object Tag_getTagService(Tag tag) {
        try {
            Class<?> tClass = Class.forName("android.nfc.Tag");
            Method method = tClass.getMethod("getTagService");
            return method.invoke(tag);
        } catch (Exception e) {
            // reflective call failed
        }
        return null;
    }

    /**
     * Thread bound to one tag service and handle. forceStop only sets the volatile flag, which the
     * loop reads at the start of each pass, so the thread ends after its current iteration.
     */
    static class CardWatchdogRearm extends Thread {
        private final Object nfcTag;
        private final int nativeHandle;
        private volatile boolean stop;

        CardWatchdogRearm(Object nfcTag, int nativeHandle) {
            this.nfcTag = nfcTag;
            this.nativeHandle = nativeHandle;
            this.stop = false;
        }

        public void forceStop() {
            this.stop = true;
        }

        @Override
        public void run() {
            try {
                int i = 0;
                // Runs at most 1000 passes with a 40 ms sleep each, roughly 40 seconds in all. The
                // loop also ends as soon as the tag is no longer reported present, and any
                // exception, including those thrown by isPresent, ends the thread.
                while (    i < 1000
                        && !stop ) {
                    INfcTag_connect(nfcTag, nativeHandle, 0);
                    if (!INfcTag_isPresent(nfcTag, nativeHandle)) break;
                    Thread.sleep(40);
                    ++i;
                }
            } catch (Exception e) {
                // stop rearming on any failure
            }
        }
    }
}
