/*
 * Serializable holder for a list of entry strings, one per playlist item.
 */
package com.cyledor.musp3;

import java.io.Serializable;
import java.util.LinkedList;

public class Playlist implements Serializable {
    public LinkedList<String> entries = new LinkedList<String>();
}
