/*
 * Groups values under keys, appending each value to a per-key list in insertion order with
 * duplicates kept. get copies a key's list into an array whose element type is the values' closest
 * common superclass.
 */
package it.tgs.library.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

public class LovMap <K, V>
{
    HashMap<K, ArrayList<V>> mov = new HashMap<K,ArrayList<V>>();
    
    public void put(K key, V value)
    {
	ArrayList<V> lov = mov.get(key);
	if ( lov == null)
	{
	    lov = new ArrayList<V>();
	    mov.put(key, lov);
	}
	lov.add(value);
    }
    
    @SuppressWarnings("unchecked")
    public V[] get(K key)
    {
	
	ArrayList<V> lov = mov.get(key);
	V[] get = null;
	if ( lov != null)
	{
	    // The array's type is the nearest class that all the non-null values share.
	    Class<?> type = null;
	    for (V value : lov)
	    {
		if (value == null) continue;
		if (type == null) type = value.getClass();
		while (!type.isInstance(value)) type = type.getSuperclass();
	    }
	    // For a String and an Integer the loop climbs from String to Object. If every value is
	    // null an Object array is made. A missing key returns null rather than an empty array.
	    get = (V[])Array.newInstance(type == null ? Object.class : type, lov.size());
	    lov.toArray(get);
	}
	return get;
    }
}
