package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The products sold together under a detail screen (its "listdata" extra: one map per product,
 * with title, subtitle, image, price, value and uniqueid), one row each. The product tapped is
 * handed back to the detail screen, which buys it when it resumes: this screen stores it as the
 * preferences product_uniqueid, product_price (its value, else the "mPrice" extra) and
 * product_title with groupproductsview set, and closes.
 */
public class PurchageablesListActivity extends ZenteTixActivity {

	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> products = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readProducts();
		onCreateContentView();
		hideProgressDialog();
	}

	@SuppressWarnings("unchecked")
	private void readProducts() {
		Serializable extra = getIntent().getSerializableExtra("listdata");
		if (!(extra instanceof List)) {
			return;
		}
		for (Object item : (List<Object>) extra) {
			if (!(item instanceof Map)) {
				continue;
			}
			ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) item).entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					row.put(entry.getKey().toString(), entry.getValue().toString());
				}
			}
			// the rows' adapter reads these three on every row
			for (String key : new String[] { "title", "image", "value" }) {
				if (!row.containsKey(key)) {
					row.put(key, "");
				}
			}
			products.add(row);
		}
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.purchageables_list, R.id.purchageables_list);
		ListView list = (ListView) findViewById(R.id.purchageables_list);
		list.setAdapter(new PuchagesableProductsAdapter(this, R.layout.purchageables_list_row, products));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position < products.size()) {
					choose(products.get(position));
				}
			}
		});
	}

	private void choose(Map<String, String> product) {
		String price = product.get("value");
		if (price == null || price.length() == 0) {
			price = getIntent().getStringExtra("mPrice");
		}
		mAppPreference.putString("product_uniqueid", product.get("uniqueid"));
		mAppPreference.putString("product_price", price);
		mAppPreference.putString("product_title", product.get("title"));
		mAppPreference.putBoolean("groupproductsview", true);
		finish();
	}
}
