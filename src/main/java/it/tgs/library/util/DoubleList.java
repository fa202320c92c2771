/*
 * Keeps pairs in two parallel lists that put extends together, so a key on either side finds its
 * partner at the same position by first equal match, or null when absent.
 */
package it.tgs.library.util;

import java.util.ArrayList;

public class DoubleList<L,R>
{
	private ArrayList<L> leftList = new ArrayList<L>();
	private ArrayList<R> rightList = new ArrayList<R>();
	
	public void put(L key, R value)
	{
		leftList.add(key);
		rightList.add(value);
	}
	
	public L getLeft(R key)
	{
		int index = rightList.indexOf(key);
		return index<0?null:leftList.get(index);
	}
	public R getRight(L key)
	{
		int index = leftList.indexOf(key);
		return index<0?null:rightList.get(index);
	}
}
