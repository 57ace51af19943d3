package com.zentetix.miacore.core;

import java.util.ArrayList;

/**
 * Table names of the local database (assets/db.sqlite) and the SELECT statements SQLiteHelper
 * runs on them. Without a field list a query selects "id as _id, *", the row id under the name
 * list adapters need.
 */
public final class QueryFactory {

	public static final String TABLE_NAME_CONTROLLERS = "app_controllers";
	public static final String TABLE_NAME_NEWS = "app_news";
	public static final String TABLE_NAME_EVENTS = "app_events";
	public static final String TABLE_NAME_LOCATIONS = "app_locations";
	public static final String TABLE_NAME_POI = "app_points_of_interest";
	public static final String TABLE_NAME_SERVICES = "app_services";
	public static final String TABLE_NAME_STAFF = "app_staff";
	public static final String TABLE_NAME_STAFFS = TABLE_NAME_STAFF;
	public static final String TABLE_NAME_PRODUCTS = "app_products";
	public static final String TABLE_NAME_PRODUCTS_ECOMMERCE = TABLE_NAME_PRODUCTS;
	public static final String TABLE_NAME_ACTIVITIES_PLANNING = "app_planner";
	public static final String TABLE_NAME_COURSES = "app_courses";
	public static final String TABLE_NAME_VIDEO_GALLERIES = "app_video_galleries";
	public static final String TABLE_NAME_VOUCHERS_USERS = "app_user_vouchers";

	private QueryFactory() {
	}

	/**
	 * SELECT on one table, limited to the row with the given uniqueid when it is not empty.
	 */
	public static String getSelectQuery(ArrayList<String> fields, String table, String uniqueid, String orderBy,
			String orderDirection, String groupBy) {
		String where = (uniqueid != null && uniqueid.length() > 0) ? "uniqueid" + EquationBuilder.SQLEqual(uniqueid) : null;
		return getSelectQueryWhere(fields, table, where, orderBy, orderDirection, groupBy, null);
	}

	/**
	 * SELECT with an optional WHERE condition, GROUP BY, ORDER BY (with its direction) and LIMIT.
	 */
	public static String getSelectQueryWhere(ArrayList<String> fields, String table, String where, String orderBy,
			String orderDirection, String groupBy, String limit) {
		StringBuilder query = new StringBuilder("SELECT ");
		if (fields == null || fields.isEmpty()) {
			query.append("id as _id, *");
		} else {
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					query.append(", ");
				}
				query.append(fields.get(i));
			}
		}
		query.append(" FROM ").append(table);
		if (isSet(where)) {
			query.append(" WHERE ").append(where);
		}
		if (isSet(groupBy)) {
			query.append(" GROUP BY ").append(groupBy);
		}
		if (isSet(orderBy)) {
			query.append(" ORDER BY ").append(orderBy.trim());
			if (isSet(orderDirection)) {
				query.append(' ').append(orderDirection.trim());
			}
		}
		if (isSet(limit)) {
			query.append(" LIMIT ").append(limit);
		}
		return query.toString();
	}

	/**
	 * SELECT COUNT(*), with an optional WHERE condition.
	 */
	public static String getCountQuery(String table, String where) {
		return "SELECT COUNT(*) FROM " + table + (isSet(where) ? " WHERE " + where : "");
	}

	private static boolean isSet(String value) {
		return value != null && value.trim().length() > 0;
	}
}
