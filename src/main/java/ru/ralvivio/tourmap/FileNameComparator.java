/*
 * Orders file names by the part before their last dot, so "b.txt" sorts after "a.dat", and
 * "map.v2.tmap" is compared as "map.v2".
 */
package ru.ralvivio.tourmap;

import java.util.Comparator;

class FileNameComparator implements Comparator 
{

	public int compareWithoutExtension(String o1, String o2)
	{
		int firstLength = o1.lastIndexOf('.');
		// A name with no dot, or whose only last dot is at position 0 as in ".cfg", is compared
		// whole.
		if (firstLength <= 0)
			firstLength = o1.length();
		int secondLength = o2.lastIndexOf('.');
		if (secondLength <= 0)
			secondLength = o2.length();
		return o1.substring(0, firstLength).compareTo(o2.substring(0, secondLength));
	}
	
	@Override
	public int compare(Object o1, Object o2) 
	{
		return compareWithoutExtension((String)o1, (String)o2);
	}

}
