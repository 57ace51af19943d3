package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.core.UrlsFactory;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Cell;
import com.zentetix.miacore.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives the rows of a data model ({"data":[rows], "bindings":[...], "styles":[...]}) to the views
 * that show them. Each row is rendered by a binding {name, template, descriptor}: the template
 * names the cell layout and every descriptor entry {field, target, type, format, args} copies a
 * row value (a key, a dotted key path or a "$mia..." squid) into the view found by the target id
 * name or tag. Rows whose uniqueid is the list header id (456123) or the load-more id (321654)
 * are rendered by the header or load-more provider when one has been set.
 */
public class MIADataProvider {

    public static final String LIST_HEADER_ID = "456123";
    public static final String LOAD_MORE_ID = "321654";

    private Activity context;
    private JSONObject model;
    private JSONObject component;
    private JSONObject rules;
    private MIAListDataExtractor extractor;
    /**
     * True for header and footer providers, which render their own rows and never delegate.
     */
    private boolean supplementary;
    private MIADataProvider listHeaderDataProvider;
    private MIADataProvider loadMoreDataProvider;

    public MIADataProvider(Activity context, JSONObject model, JSONArray bindings, JSONObject component, JSONObject rules, boolean supplementary) {
        this.context = context;
        this.model = model;
        this.component = component;
        this.rules = rules;
        this.supplementary = supplementary;
        this.extractor = new MIAListDataExtractor(component, bindings);
    }

    public MIADataProvider(Activity context, JSONObject model, JSONObject component, MIAListDataExtractor extractor, boolean supplementary) {
        this.context = context;
        this.model = model;
        this.component = component;
        this.supplementary = supplementary;
        this.extractor = extractor != null ? extractor : new MIAListDataExtractor(component);
    }

    //region Rows
    /**
     * The row at position; an empty object when the position has no row.
     */
    public JSONObject getDataByPosition(int position) {
        JSONObject item = extractor.getItem(model, position);
        return item != null ? item : new JSONObject();
    }

    public long getItemId(int position) {
        JSONObject item = extractor.getItem(model, position);
        if (item == null)
            return transformStringId("#" + position);

        String key = item.optString(getComparisonKey());
        if (key.length() == 0)
            key = item.optString("uniqueid");
        if (key.length() == 0)
            key = "#" + position;
        return transformStringId(key);
    }

    /**
     * A stable 64-bit id for a string id: numeric ids keep their value, others are hashed (FNV-1a).
     */
    public long transformStringId(String id) {
        if (id == null)
            id = "";
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            long hash = 0xcbf29ce484222325L;
            for (int i = 0; i < id.length(); i++) {
                hash ^= id.charAt(i);
                hash *= 0x100000001b3L;
            }
            return hash;
        }
    }

    private String getComparisonKey() {
        JSONObject args = component != null ? component.optJSONObject("args") : null;
        String key = args != null ? args.optString("comparison_key") : "";
        return key.length() > 0 ? key : "uniqueid";
    }

    private MIADataProvider getDelegate(JSONObject item) {
        if (supplementary || item == null)
            return null;
        String uid = item.optString("uniqueid");
        if (LIST_HEADER_ID.equalsIgnoreCase(uid))
            return listHeaderDataProvider;
        if (LOAD_MORE_ID.equalsIgnoreCase(uid))
            return loadMoreDataProvider;
        return null;
    }
    //endregion

    //region Templates
    public String getItemViewTemplate(int position) {
        JSONObject item = extractor.getItem(model, position);
        MIADataProvider delegate = getDelegate(item);
        if (delegate != null)
            return delegate.getItemViewTemplate(0);
        return extractor.getTemplate(model, item);
    }

    /**
     * The layout of the row's template: the cell provider's entry, else a layout of that name,
     * else the "cell not found" layout.
     */
    public int getItemViewType(int position) {
        JSONObject item = extractor.getItem(model, position);
        MIADataProvider delegate = getDelegate(item);
        if (delegate != null)
            return delegate.getItemViewType(0);

        String template = extractor.getTemplate(model, item).toLowerCase(Locale.US);
        int layout = 0;
        if (template.length() > 0) {
            try {
                layout = Factory.of(Cell.class).getResource(template);
            } catch (Exception e) {
                layout = 0;
            }
            if (layout == 0 && context != null)
                layout = context.getResources().getIdentifier(template, "layout", context.getPackageName());
        }
        return layout != 0 ? layout : R.layout.cellnotfound;
    }
    //endregion

    //region Binding
    public void bindViewHolder(View view, int position) {
        if (view == null)
            return;

        JSONObject item = extractor.getItem(model, position);
        MIADataProvider delegate = getDelegate(item);
        if (delegate != null) {
            delegate.bindViewHolder(view, 0);
            return;
        }
        if (item == null)
            return;

        JSONObject binding = extractor.getBinding(model, item);
        if (binding != null) {
            JSONArray descriptor = binding.optJSONArray("descriptor");
            if (descriptor != null) {
                for (int i = 0; i < descriptor.length(); i++) {
                    try {
                        bindDescriptor(view, item, descriptor.optJSONObject(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            applyModelStyles(view, binding);
        }
        applyRules(view);
    }

    private void bindDescriptor(View root, JSONObject item, JSONObject descriptor) {
        if (descriptor == null)
            return;

        View target = findTarget(root, descriptor.optString("target"));
        if (target == null)
            return;

        JSONObject args = descriptor.optJSONObject("args") != null ? descriptor.optJSONObject("args") : new JSONObject();
        String type = descriptor.optString("type", "string").toLowerCase(Locale.US);
        Object value = resolveValue(item, descriptor.optString("field"));
        String text = value == null || value == JSONObject.NULL ? "" : value.toString();
        if (text.length() == 0 && args.has("default"))
            text = args.optString("default");
        if (text.length() > 0 && isTrue(args.opt("localize")))
            text = StringUtils.localize(root.getContext(), text);

        if (type.startsWith("image") || (target instanceof ImageView && !type.equals("visibility") && !type.equals("visible"))) {
            if (target instanceof ImageView)
                bindImage((ImageView) target, text, type);
            return;
        }

        if (type.equals("visibility") || type.equals("visible")) {
            target.setVisibility(text.length() > 0 && !text.equals("0") && !text.equalsIgnoreCase("false") ? View.VISIBLE : View.GONE);
            return;
        }

        if (target instanceof CompoundButton && (type.equals("bool") || type.equals("boolean") || type.equals("switch"))) {
            ((CompoundButton) target).setChecked(isTrue(text));
            return;
        }

        if (!(target instanceof TextView))
            return;
        TextView label = (TextView) target;

        if (type.equals("date")) {
            text = formatDate(root.getContext(), text, descriptor.optString("format"), args.optString("input_format"));
        } else if (text.length() > 0) {
            text = applyFormat(root.getContext(), descriptor.optString("format"), text, type.equals("number"));
        }

        if (type.equals("html")) {
            label.setText(Html.fromHtml(text));
        } else if (type.equals("icon") || type.equals("glyph")) {
            label.setText(text.length() > 0 ? StringUtils.gliphy(text) : "");
        } else {
            label.setText(text);
        }
    }

    /**
     * The view whose id has the target name, else the view tagged with it, else the root when
     * the root itself carries the tag.
     */
    private View findTarget(View root, String target) {
        if (target == null || target.length() == 0)
            return null;
        int id = root.getResources().getIdentifier(target, "id", root.getContext().getPackageName());
        if (id != 0 && root.findViewById(id) != null)
            return root.findViewById(id);
        View tagged = root.findViewWithTag(target);
        if (tagged != null)
            return tagged;
        return target.equals(root.getTag()) ? root : null;
    }

    /**
     * A squid field is resolved globally, then in the controller context; a dotted field walks
     * nested objects and arrays ("user.addresses.0.city"); any other field is a key of the row.
     */
    private Object resolveValue(JSONObject item, String field) {
        if (field == null || field.length() == 0)
            return null;

        if (MIASquid.isSquid(field) && context != null) {
            String value = MIASquid.get(context, field);
            if (value == null || value.length() == 0 || MIASquid.isSquid(value))
                value = MIASquid.getContext(context, field);
            return value == null || MIASquid.isSquid(value) ? null : value;
        }

        if (item.has(field))
            return item.opt(field);

        Object current = item;
        for (String part : field.split("\\.")) {
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(part);
            } else if (current instanceof JSONArray) {
                try {
                    current = ((JSONArray) current).opt(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return current;
    }

    /**
     * format may be a localisation key; a format holding "%" is applied to the value (as a
     * number when the value is numeric), any other format is put before the value.
     */
    private String applyFormat(Context context, String format, String value, boolean number) {
        if (format == null || format.length() == 0)
            return number ? formatNumber(value) : value;

        String pattern = StringUtils.localizeRaw(context, format);
        if (pattern == null || pattern.length() == 0)
            return value;
        if (!pattern.contains("%"))
            return pattern.equals(format) ? value : pattern + " " + value;

        pattern = pattern.replace("%@", "%s");
        try {
            if (pattern.matches(".*%[-+ 0,(#]*\\d*d.*"))
                return String.format(Locale.getDefault(), pattern, Math.round(Double.parseDouble(value)));
            if (pattern.matches(".*%[-+ 0,(#]*\\d*(\\.\\d+)?f.*"))
                return String.format(Locale.getDefault(), pattern, Double.parseDouble(value));
            return String.format(Locale.getDefault(), pattern, value);
        } catch (Exception e) {
            return value;
        }
    }

    private String formatNumber(String value) {
        try {
            double number = Double.parseDouble(value);
            if (number == Math.rint(number))
                return String.valueOf((long) number);
            return String.valueOf(number);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Dates come as unix seconds, milliseconds or text in input_format (default
     * "yyyy-MM-dd HH:mm:ss"); format is a SimpleDateFormat pattern or a localisation key of one.
     */
    private String formatDate(Context context, String value, String format, String inputFormat) {
        if (value == null || value.length() == 0)
            return "";
        Date date = null;
        try {
            long time = Long.parseLong(value.trim());
            date = new Date(time < 100000000000L ? time * 1000L : time);
        } catch (NumberFormatException e) {
            String[] patterns = new String[]{inputFormat, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
            for (String pattern : patterns) {
                if (pattern == null || pattern.length() == 0)
                    continue;
                try {
                    date = new SimpleDateFormat(pattern, Locale.US).parse(value);
                    break;
                } catch (Exception ignored) {
                }
            }
        }
        if (date == null)
            return value;
        String pattern = format != null && format.length() > 0 ? StringUtils.localizeRaw(context, format) : format;
        try {
            return new SimpleDateFormat(pattern != null && pattern.length() > 0 ? pattern : "dd/MM/yyyy", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * A URL is loaded as is, "image_cdn" values through the CDN sized on the view, and any other
     * value as a drawable of that name (extension dropped). An empty value clears the image.
     */
    private void bindImage(ImageView imageView, String value, String type) {
        try {
            Glide.clear(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == null || value.length() == 0) {
            imageView.setImageDrawable(null);
            return;
        }

        String url = null;
        if (value.startsWith("http://") || value.startsWith("https://")) {
            url = value;
        } else if (type.equals("image_cdn") || type.equals("image_url")) {
            int width = imageView.getWidth() > 0 ? imageView.getWidth() : imageView.getResources().getDisplayMetrics().widthPixels;
            int height = imageView.getHeight() > 0 ? imageView.getHeight() : 0;
            url = UrlsFactory.getCdnUrl(value, width, height);
        }

        if (url == null) {
            String name = value.contains(".") ? value.substring(0, value.indexOf('.')) : value;
            int drawable = imageView.getResources().getIdentifier(name.toLowerCase(Locale.US), "drawable", imageView.getContext().getPackageName());
            if (drawable != 0)
                imageView.setImageResource(drawable);
            else
                imageView.setImageDrawable(null);
            return;
        }

        try {
            Glide.with(imageView.getContext()).load(url).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isTrue(Object value) {
        if (value == null)
            return false;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return true;
        try {
            return Float.parseFloat(s) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies the model's "styles" items whose id is the binding name or template: "#" styles the
     * cell root, any other key the view with that tag.
     */
    private void applyModelStyles(View view, JSONObject binding) {
        JSONArray styles = model != null ? model.optJSONArray("styles") : null;
        if (styles == null)
            return;
        for (int i = 0; i < styles.length(); i++) {
            JSONArray items = styles.optJSONObject(i) != null ? styles.optJSONObject(i).optJSONArray("items") : null;
            if (items == null)
                continue;
            for (int j = 0; j < items.length(); j++) {
                JSONObject styleItem = items.optJSONObject(j);
                if (styleItem == null)
                    continue;
                String id = styleItem.optString("id");
                if (id.length() > 0 && (id.equalsIgnoreCase(binding.optString("name")) || id.equalsIgnoreCase(binding.optString("template"))))
                    applyStyleRules(view, styleItem.optJSONObject("rules"), true);
            }
        }
    }

    /**
     * The component rules style the tagged views of the cell; "#" belongs to the component root
     * and is left to the component.
     */
    private void applyRules(View view) {
        applyStyleRules(view, rules, false);
    }

    private void applyStyleRules(View view, JSONObject styleRules, boolean includeRoot) {
        if (styleRules == null)
            return;
        Iterator<String> keys = styleRules.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject style = styleRules.optJSONObject(key);
            if (style == null)
                continue;
            if (key.equals("#")) {
                if (includeRoot)
                    MIAStyler.bindStyle(view.getContext(), view, style);
            } else {
                View tagged = view.findViewWithTag(key);
                if (tagged != null)
                    MIAStyler.bindStyle(view.getContext(), tagged, style);
            }
        }
    }
    //endregion

    //region View Models
    /**
     * Asks the view model component uid to prepare the cell view; null when there is no view
     * model or it gives no view back.
     */
    public View createViewModel(View view, MIADispatcher dispatcher, String uid) {
        if (view == null || dispatcher == null || uid == null || uid.length() == 0)
            return null;
        Object result = dispatcher.dispatchMessage(uid, new MessageModel(view, null, "createViewModel"), MIADispatcher.Options.FORCE_ARRIVAL);
        return result instanceof View ? (View) result : null;
    }

    /**
     * Hands the row at position and its cell view to the view model component uid.
     */
    public void bindViewModel(int position, View view, MIADispatcher dispatcher, String uid) {
        if (view == null || dispatcher == null || uid == null || uid.length() == 0)
            return;
        dispatcher.dispatchMessage(uid, new MessageModel(getDataByPosition(position), view, "bindViewModel"), MIADispatcher.Options.FORCE_ARRIVAL);
    }
    //endregion

    //region Getters and Setters
    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public JSONObject getModel() {
        return model;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
        this.extractor.setComponent(component);
    }

    public void setListHeaderDataProvider(MIADataProvider listHeaderDataProvider) {
        this.listHeaderDataProvider = listHeaderDataProvider;
    }

    public void setLoadMoreDataProvider(MIADataProvider loadMoreDataProvider) {
        this.loadMoreDataProvider = loadMoreDataProvider;
    }
    //endregion
}
