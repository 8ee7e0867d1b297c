/*
 * Orders map entries by the natural order of their String keys and ignores the list of Object
 * arrays each entry holds.
 */
package kd.macc.sca.report.restore;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MapKeyComparator implements Comparator<Map.Entry<String, List<Object[]>>>{

	@Override
	public int compare(Map.Entry<String, List<Object[]>> key1, Map.Entry<String, List<Object[]>> key2) {
		return key1.getKey().compareTo(key2.getKey());
	}

}
