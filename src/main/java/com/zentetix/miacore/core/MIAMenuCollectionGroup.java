package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The side menu's controllers grouped by their "main_category". Each group is a
 * MIAMenuCollectionItem holding the category name and the controllers under it, in the order they
 * were added.
 */
public class MIAMenuCollectionGroup {

	private ArrayList<MIAMenuCollectionItem> items = new ArrayList<MIAMenuCollectionItem>();

	public ArrayList<MIAMenuCollectionItem> getItems() {
		return items;
	}

	/**
	 * Adds a group. A null category is kept as one group whose header shows no title.
	 */
	@SuppressWarnings("unchecked")
	public void addItem(String category, ArrayList childs) {
		items.add(new MIAMenuCollectionItem(category, childs != null ? childs : new ArrayList<ConcurrentHashMap<String, String>>()));
	}

	/**
	 * Puts the groups named in ordering first, in that order. Groups the ordering does not name
	 * keep their relative order after them; names that match no group are skipped. Names are
	 * compared ignoring case.
	 */
	public void orderList(ArrayList ordering) {
		if (ordering == null || ordering.isEmpty()) {
			return;
		}
		ArrayList<MIAMenuCollectionItem> remaining = new ArrayList<MIAMenuCollectionItem>(items);
		ArrayList<MIAMenuCollectionItem> ordered = new ArrayList<MIAMenuCollectionItem>();
		for (Object name : ordering) {
			if (name == null) {
				continue;
			}
			for (int i = 0; i < remaining.size(); i++) {
				String category = remaining.get(i).getCategory();
				if (category != null && category.equalsIgnoreCase(name.toString())) {
					ordered.add(remaining.remove(i));
					break;
				}
			}
		}
		ordered.addAll(remaining);
		items = ordered;
	}

	public static class MIAMenuCollectionItem {

		private final String category;
		private final ArrayList<ConcurrentHashMap<String, String>> childs;

		public MIAMenuCollectionItem(String category, ArrayList<ConcurrentHashMap<String, String>> childs) {
			this.category = category;
			this.childs = childs;
		}

		public String getCategory() {
			return category;
		}

		public ArrayList<ConcurrentHashMap<String, String>> getChilds() {
			return childs;
		}
	}
}
