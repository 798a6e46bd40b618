package org.rallavan.tools.dynamoreader;

import java.util.Comparator;

/**
 * Orders a domain's tokens by the token itself.
 */
public class ShowTokenComparator implements Comparator<ShowToken> {

	@Override
	public int compare(ShowToken a, ShowToken b) {
		return a.token.compareTo(b.token);
	}

}
