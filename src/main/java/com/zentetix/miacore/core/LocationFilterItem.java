package com.zentetix.miacore.core;

/**
 * The locations a list can be filtered by, as the news feed gives them with filter_type=locations
 * (Gson reads it): {"data":[{"uniqueid":..., "name":..., "address":..., "city":...}, ...]}.
 */
public class LocationFilterItem {

	private Filter[] data;

	public LocationFilterItem(Filter[] data) {
		this.data = data;
	}

	/**
	 * The locations, never null.
	 */
	public Filter[] getFilters() {
		return data != null ? data : new Filter[0];
	}

	public static class Filter {

		private String uniqueid;
		private String name;
		private String address;
		private String city;

		public String getUniqueid() {
			return uniqueid;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public String getCity() {
			return city;
		}
	}
}
