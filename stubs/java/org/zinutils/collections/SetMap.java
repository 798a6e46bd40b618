// Stand-in for zinutils' SetMap (no registry serves zinutils): only the members dynamoreader calls.
package org.zinutils.collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A map from each key to a set of values; keys and each key's values are ordered by the
 * comparators given.
 */
public class SetMap<K, V> implements Iterable<K> {
	private final TreeMap<K, Set<V>> map;
	private final Comparator<V> valueComparator;

	public SetMap(Comparator<K> keyComparator, Comparator<V> valueComparator) {
		this.map = new TreeMap<K, Set<V>>(keyComparator);
		this.valueComparator = valueComparator;
	}

	public void add(K key, V value) {
		Set<V> set = map.get(key);
		if (set == null) {
			set = new TreeSet<V>(valueComparator);
			map.put(key, set);
		}
		set.add(value);
	}

	public Set<V> get(K key) {
		return map.get(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public int totalSize() {
		int ret = 0;
		for (Set<V> s : map.values())
			ret += s.size();
		return ret;
	}

	public List<V> values() {
		List<V> ret = new ArrayList<V>();
		for (Set<V> s : map.values())
			ret.addAll(s);
		return ret;
	}

	@Override
	public Iterator<K> iterator() {
		return map.keySet().iterator();
	}
}
