package it.tgs.library.util;

import java.util.ArrayList;
import java.util.HashMap;

public class LovMap <K, V>
{
    /**
     * Each key maps to the values put under it, in insertion order.
     */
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
	    get = (V[])new Object[lov.size()];
	    lov.toArray(get);
	}
	return get;
    }
}
