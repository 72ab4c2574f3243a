/*
 * Maps keys to softly held values. put and remove return the previous value only if it has not
 * been cleared, and get drops an entry whose value was cleared.
 */
package obronor.com.server.urlimageviewhelper;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

//A hashtable that uses soft references, so the garbage collector can reclaim values.
public class SoftReferenceHashTable<K,V> {

    /**
     * Hashtable throws on a null key. A null value is stored as a reference to null and reads back
     * as absent.
     */
    Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

    public V put(K key,V v) {
        SoftReference<V> result = mTable.put(key, new SoftReference<V>(v));
        if (result == null)
            return null;
        return result.get();
    }

    public V get(K key) {
        SoftReference<V> result = mTable.get(key);
        if (result == null)
            return null;
        V ret = result.get();
        if (ret == null)
            mTable.remove(key);
        return ret;
    }

    public V remove(K key) {
        SoftReference<V> result = mTable.remove(key);
        if (result == null)
            return null;
        return result.get();
    }
}
