/*
 * Converts between plain and concurrent list-of-map record sets, and sorts or de-duplicates them.
 * The list converters pass each element to the map converters, so every map in a converted list is
 * a new map holding the same String references. sortMap and sortHashMapByValues build new ordered
 * maps. The two de-duplication methods differ: eliminateDuplicates compares one field and keeps
 * input order, while removeDuplicates compares whole maps through a HashSet. The class has no
 * fields, so no state carries over between calls.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is designed to manipulate data sets ArrayList<HashMap<String,String>>, CopyOnWriteArrayList<ConcurrentHashMap<String, String>>
 * and HashMap<String, String>
 *
 */
public final class ManipulateDataSets {
	
	/**
	 * Keeps element order and size. A null element becomes an empty ConcurrentHashMap, because
	 * converMapToConcurrentMap returns an empty map for null input.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converListToCopyOnArrayList(ArrayList<HashMap<String, String>> array){
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> endArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		for(HashMap<String, String> map : array){
			endArray.add(converMapToConcurrentMap(map));
		}
		return endArray;
	}
	
	/**
	 * Mirror of converListToCopyOnArrayList: each concurrent map is copied into a fresh HashMap,
	 * and order is kept.
	 */
	public static ArrayList<HashMap<String, String>> converCopyOnArrayListToList(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> array){
		ArrayList<HashMap<String, String>> endArray = new ArrayList<HashMap<String, String>>();
		for(ConcurrentHashMap<String, String> map : array){
			endArray.add(converConcurrentMapToMap(map));
		}
		return endArray;
	}
		
	/**
	 * A null or empty argument yields a new empty HashMap, never null, so callers can use the
	 * result without a null check.
	 */
	public static HashMap<String,String> converConcurrentMapToMap(ConcurrentHashMap<String,String>mapTbc){
		HashMap<String, String> finalMap = new HashMap<String, String>();
		if(mapTbc != null && mapTbc.size() > 0){
			for (Map.Entry<String, String> entry : mapTbc.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    finalMap.put(key, value);
			}
		} 
		return finalMap;
	}
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so an input entry holding null makes put
	 * throw NullPointerException. Null or empty input returns an empty map.
	 */
	public static ConcurrentHashMap<String, String> converMapToConcurrentMap(HashMap<String, String> map){
		ConcurrentHashMap<String, String>finalMap = new ConcurrentHashMap<String, String>();
		if(map != null && map.size() > 0){
			for (Map.Entry<String, String> entry : map.entrySet()) {
			    String key = entry.getKey();
			    String value = entry.getValue();
			    finalMap.put(key, value);
			}
			return finalMap;
		} else {
			return finalMap;
		}
	}	
	
	/**
	 * sorting HashMaps By Key or By Value
	 * @param map
	 * @param sortBy  - byValue (keys of equal values by key); anything else sorts by key
	 */
	public static TreeMap<String, String> sortMap(Map<String, String> map, String sortBy){
		// A null sortBy throws here. Any value other than "byValue" (ignoring case and surrounding
		// spaces) sorts by key.
		if(sortBy.trim().equalsIgnoreCase("byValue")){
			TreeMap<String,String> map2 = new TreeMap<String,String>(new Comparator<String>() {
				@Override
				public int compare(String key1, String key2) {
					// The comparator reads values from the source map, so it only works for keys
					// present there. Ties on value fall back to the key so that entries with equal
					// values are not merged. Example: {a:"2", b:"1", c:"2"} gives b, a, c.
					int byValue = map.get(key1).compareTo(map.get(key2));
					return byValue != 0 ? byValue : key1.compareTo(key2);
				}
			});
			map2.putAll(map);
			return map2;
		} else {
			// Natural String order of the keys; for example "10" sorts before "9".
			return new TreeMap<String,String>(map);
		}
	}
	
	
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateDuplicates(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arrayList, String keyToFilter){
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cleanList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			// A null or empty filter key returns the input list itself, not a copy.
			if(Utils.isNotEmpty(keyToFilter)){
				// Lists of zero or one element cannot hold duplicates and are also returned as the
				// same instance.
				if(arrayList != null && arrayList.size() > 1){
					ArrayList<String>validKeys = new ArrayList<String>();
					ArrayList<Integer>toAddIds = new ArrayList<Integer>();
					
					// Keeps the first map seen for each value of keyToFilter. Maps lacking the key
					// all share the value null, so only the first of them survives. Example:
					// values A, B, A give indices 0 and 1.
					for(int i=0;i<arrayList.size();i++){
						String key = arrayList.get(i).get(keyToFilter);
						if(!validKeys.contains(key)){
							toAddIds.add(i);
							validKeys.add(key);
						}
					}
					
					// The collected indices are ascending, so the clean list keeps the original
					// relative order.
					for(Integer id : toAddIds){
						cleanList.add(arrayList.get(id));
					}
					
					return cleanList;
				} else {
					return arrayList;
				}
			} else {
				return arrayList;
			}
		} catch (Exception e){e.printStackTrace();}
		
		return arrayList;
	}
	
	/**
	 * Two maps count as duplicates when they hold equal entries, as defined by Map.equals and
	 * Map.hashCode.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> removeDuplicates(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arrayList){
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cleanList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		HashSet<ConcurrentHashMap<String, String>> hs = new HashSet<ConcurrentHashMap<String, String>>();
		hs.addAll(arrayList);
		// The result follows HashSet iteration order, not the input order.
		cleanList.addAll(hs);
		return cleanList;
	}
	
	
	/**
	 * Values are sorted, and each one is paired with the first key (in key order) still holding
	 * it. Example: {x:"b", y:"a", z:"a"} gives y=a, z=a, x=b.
	 */
	public static LinkedHashMap<String, String> sortHashMapByValues(HashMap<String, String> passedMap) {
	    // The working copy is taken so the removals below do not alter the caller's map.
	    passedMap = new HashMap<String, String>(passedMap);
	    List<String> mapKeys = new ArrayList<String>(passedMap.keySet());
	    List<String> mapValues = new ArrayList<String>(passedMap.values());
	    Collections.sort(mapValues);
	    Collections.sort(mapKeys);

	    LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();

	    Iterator<String> valueIt = mapValues.iterator();
	    while (valueIt.hasNext()) {
	        Object val = valueIt.next();
	        Iterator<String> keyIt = mapKeys.iterator();

	        while (keyIt.hasNext()) {
	            Object key = keyIt.next();
	            String comp1 = passedMap.get(key).toString();
	            String comp2 = val.toString();

	            // On a match, the key is removed from both the copy and the key list so a later
	            // equal value picks a different key. The break is required because mapKeys was
	            // just changed under keyIt, and advancing that iterator again would throw
	            // ConcurrentModificationException.
	            if (comp1.equals(comp2)){
	                passedMap.remove(key);
	                mapKeys.remove(key);
	                sortedMap.put((String)key, (String)val);
	                break;
	            }

	        }

	    }
	    return sortedMap;
	}

}
