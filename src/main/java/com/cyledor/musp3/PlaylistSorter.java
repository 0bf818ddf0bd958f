/*
 * Sorts a list of strings in place with a collator for the default locale and returns that same
 * list, so the order follows the locale's language rules.
 */
package com.cyledor.musp3;

import java.text.Collator;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class PlaylistSorter {
	LinkedList<String> items = new LinkedList<String>();

	LinkedList<String> sortList(LinkedList<String> list) {
		Collections.sort(list, Collator.getInstance(Locale.getDefault()));
		return list;
	}

}
