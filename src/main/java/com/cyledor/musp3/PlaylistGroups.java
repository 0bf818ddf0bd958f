/*
 * Declares only private state and no methods: a one-slot header name array, a list of string
 * groups, and a pending list.
 */
package com.cyledor.musp3;

import java.util.LinkedList;

public class PlaylistGroups {

	private String[] headerNames = new String[1];

	private LinkedList <LinkedList<String>> groupedItems = new LinkedList <LinkedList<String>> ();
	private LinkedList <String> pendingItems = new LinkedList<String>();
}
