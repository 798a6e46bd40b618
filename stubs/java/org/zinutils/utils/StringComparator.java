// Stand-in for zinutils' StringComparator (no registry serves zinutils).
package org.zinutils.utils;

import java.util.Comparator;

public class StringComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		return a.compareTo(b);
	}

}
