/*
 * Joins a collection into a delimited string and splits a delimited string back into a list.
 */
package kd.macc.sca.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * 集合工具类
 */
public class CollectionsUtils {
	/***
	 * 集合转为字符串
	 */
	public static String collectionToString(Collection<?> coll, String splitCharacter) {

		StringBuilder sb = new StringBuilder();

		int i = 0;
		for (Iterator<?> it = coll.iterator(); it.hasNext(); i++) {

			Object obj = it.next();
			// The separator precedes every element but the first, so [1, 2, 3] with "," gives
			// "1,2,3"; a null element throws at toString.
			if (i > 0) {
				sb.append(splitCharacter);
			}
			sb.append(obj.toString());
		}
		return sb.toString();
	}
	
	/***
	 * 字符串转为List
	 */
	public static List<String> stringToList(String all, String splitCharacter) {
		List<String> rs = new ArrayList<String>();
		if (StringUtils.isNotEmpty(all) && StringUtils.isNotEmpty(splitCharacter)) {
			// String.split treats the separator as a regular expression, so "." or "|" must be
			// escaped; trailing empty parts are dropped.
			String[] ss = all.split(splitCharacter);
			for (String s : ss) {
				rs.add(s);
			}
		}
		return rs;
	}
}
