package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A detail payload read by PayPalPaymentActivity.parseJSONWithMultiProducts: the detail's own
 * fields (one map in dataArray) and the products sold with it (one map each in productsArray).
 */
public class MultiProductObject {

	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray;
	private ArrayList<HashMap<String, String>> productsArray;

	public MultiProductObject(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray,
			ArrayList<HashMap<String, String>> productsArray) {
		this.dataArray = dataArray;
		this.productsArray = productsArray;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getDataArray() {
		return dataArray;
	}

	public void setDataArray(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray) {
		this.dataArray = dataArray;
	}

	public ArrayList<HashMap<String, String>> getProductsArray() {
		return productsArray;
	}

	public void setProductsArray(ArrayList<HashMap<String, String>> productsArray) {
		this.productsArray = productsArray;
	}
}
