package com.zentetix.miacore.core;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Wraps a ListAdapter whose items are SectionListItem objects and inserts a header row before each
 * run of items sharing a section. Headers and items share one position space, held in
 * sectionPositions and itemPositions.
 */
public final class SectionedListAdapter extends BaseAdapter implements ListAdapter, AdapterView.OnItemClickListener, IView {

    /**
     * Contains the list of objects that represent the sections.
     */
    private final Map<Integer, String> sectionPositions = new LinkedHashMap<>();

    /**
     * Contains the list of objects that represent the list items.
     */
    private final Map<Integer, Integer> itemPositions = new LinkedHashMap<>();

    /**
     * Contains the list of all current section views.
     */
    private final Map<View, String> currentViewSections = new HashMap<>();

    /**
     * The linked adapter to take values from on demand.
     */
    private final ListAdapter linkedAdapter;

    /**
     * Number of view types the list should have.
     */
    private int viewTypeCount;

    protected LayoutInflater inflater;

    /**
     * Create a list adapter that has sections.
     *
     * @param linkedAdapter the adapter to have as contents
     */
    public SectionedListAdapter(LayoutInflater inflater, String componentName, String gravity, ListAdapter linkedAdapter){
        super();
        this.linkedAdapter = linkedAdapter;
        // The component name is trimmed and lowercased here, and gravity is lowercased; a null
        // argument throws NullPointerException.
        this.mComponentName = componentName.trim().toLowerCase();
        this.mGravity = gravity.toLowerCase();
        this.inflater = inflater;
        // Our own observer rebuilds the position maps whenever the linked adapter reports a
        // change.
        this.linkedAdapter.registerDataSetObserver(dataSetObserver);
        // The maps are built now so getCount and the lookups are valid before any change is
        // reported.
        updateSessionCache();
    }

    public SectionedListAdapter(View mHeaderView, String componentName, ListAdapter linkedAdapter) {
        super();
        this.linkedAdapter = linkedAdapter;
        this.mComponentName = componentName.toLowerCase();
        this.mHeaderView = mHeaderView;
        this.inflater = LayoutInflater.from(mHeaderView.getContext());
        this.linkedAdapter.registerDataSetObserver(dataSetObserver);
        updateSessionCache();
    }

    /**
     * Null-safe equality. A leading run of items with a null section matches the initial null and
     * gets no header.
     */
    private boolean isTheSame(String object1, String object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * Rebuilds both maps from the linked adapter. Sections A, A, B give headers {0: A, 3: B} and
     * items {1→0, 2→1, 4→2}, five rows in all.
     */
    private void updateSessionCache() {
        synchronized (this) {
            sectionPositions.clear();
            itemPositions.clear();
            // One extra view type is reserved for headers. It takes the highest index so the
            // linked types keep their own numbers.
            viewTypeCount = linkedAdapter.getViewTypeCount() + 1;

            String prevSection = null;
            int sectionCounter = 0;
            for (int i = 0, linkedCount = linkedAdapter.getCount(); i < linkedCount; i++) {
                // Every linked item must be a SectionListItem, or this throws ClassCastException.
                SectionListItem oi = (SectionListItem) linkedAdapter.getItem(i);

                // A header is added at each change of section, not once per distinct name, so a
                // section that reappears later gets a second header.
                if (!isTheSame(prevSection, oi.mSection)) {
                    // A new section starts here: insert its header position.
                    this.sectionPositions.put(sectionCounter, oi.mSection);
                    prevSection = oi.mSection;
                    sectionCounter++;
                }

                // Map this adapter position to the linked adapter position.
                itemPositions.put(sectionCounter, i);

                sectionCounter++;
            }
        }
    }

    @Override
    public synchronized int getCount() {
        return sectionPositions.size() + itemPositions.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        if (isSection(position)) {
            // Header rows return the section name as a String rather than a linked item, so
            // callers must check isSection first.
            return sectionPositions.get(position);
        } else {
            int linkedPosition = getLinkedPosition(position);
            return this.linkedAdapter.getItem(linkedPosition);
        }
    }

    /**
     * Called to check if the position in the adapter is an section or not.
     *
     * @param position the position to check
     *
     * @return true if section, false if not
     * */
    public synchronized boolean isSection(int position) {
        return sectionPositions.containsKey(position);
    }

    /**
     * Returns the section name of an position (NULL if it's not a section)
     */
    public synchronized String getSectionName(int position) {
        return isSection(position) ? sectionPositions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            // Header ids come from the name's hashCode, so two headers with the same name share an
            // id; a header of items without a section has id 0.
            return Objects.hashCode(sectionPositions.get(position));
        } else {
            return this.linkedAdapter.getItemId(getLinkedPosition(position));
        }
    }

    /**
     * Convert the position from the adapter data set to the linked adapter data set.
     *
     * @param adapterPosition the position to convert
     *
     * @return the position of the linked adapter
     */
    protected Integer getLinkedPosition(int adapterPosition) {
        // Yields null for header positions. The callers below unbox it to int, so they only call
        // this once isSection is false.
        return this.itemPositions.get(adapterPosition);
    }

    @Override
    public int getItemViewType(int position) {
        if (isSection(position)) {
            // Headers always report viewTypeCount - 1, so a recycled convertView for a header is
            // itself a header view.
            return viewTypeCount - 1;
        } else {
            return linkedAdapter.getItemViewType(getLinkedPosition(position));
        }
    }

    private View getSectionView(View convertView, String sectionText) {
        if (convertView == null) {
            convertView = createNewSectionView();
        }

        setSectionText(sectionText, convertView);
        // Records which section this view now shows, for makeSectionInvisibleIfFirstInList.
        replaceSectionViewsInMaps(sectionText, convertView);

        return convertView;
    }

    protected void setSectionText(String sectionText, View sectionView) {
        String section_header_bg_color = "";
        String section_header_text_color = "";
        String section_header_image = "";
        if (StringUtils.isNotEmpty(mComponentName)) {
            section_header_bg_color = "app_std_" + mComponentName + "_section_header_bg_color";
            section_header_text_color = "app_std_" + mComponentName + "_section_header_text_color";
            section_header_image = "app_std_" + mComponentName + "_section_header_ico";
        }

        // With an empty component name no keys are built, and this returns before even the title
        // is set.
        if (section_header_bg_color.length() == 0 || section_header_text_color.trim().length() == 0
                || section_header_image.trim().length() == 0) {
            return;
        }

        ImageView sectionBackground = (ImageView) sectionView.findViewById(R.id.background_container);
        if (IPConstants.app_settings.containsKey(section_header_bg_color)) {
            String hex_color_bg = IPConstants.getKeySafely(section_header_bg_color);
            // Black is kept when the stored value fails to parse.
            int color = inflater.getContext().getApplicationContext().getResources().getColor(R.color.black);
            try {
                // Color.parseColor needs a leading '#', so a stored "ff0000" becomes "#ff0000".
                if (!hex_color_bg.contains("#")) {
                    hex_color_bg = "#" + hex_color_bg;
                }
                color = Color.parseColor(hex_color_bg);
            } catch (Exception e) {
            }
            Drawable drawable = new ColorDrawable(color);
            sectionBackground.setImageDrawable(drawable);
        }

        // This global image goes on the background layer, beneath the color set as the image
        // drawable.
        if(IPConstants.app_settings.containsKey("app_std_header_section_image")){
            sectionBackground.setBackgroundDrawable((BitmapDrawable) BitmapLoader.getImage(
                    IPConstants.getKeySafely("app_std_header_section_image"), sectionView.getContext()));
        }

        TextView sectionText1 = (TextView) sectionView.findViewById(R.id.section_title);
        // Each whitespace-separated word gets an upper-case first letter, so "new items" shows as
        // "New Items".
        sectionText1.setText(WordUtils.capitalize(sectionText));
        if (IPConstants.app_settings.containsKey(section_header_text_color)) {
            sectionText1.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely(section_header_text_color)));
        }

        ImageView sectionImage = (ImageView) sectionView.findViewById(R.id.section_icon);
        Drawable icon = BitmapLoader.getImage(IPConstants.getKeySafely(section_header_image), sectionView.getContext());
        if (icon != null) {
            sectionImage.setImageDrawable(icon);
        } else {
            sectionImage.setVisibility(View.GONE);
        }
    }

    protected synchronized void replaceSectionViewsInMaps(String sectionText, View sectionView) {
        if (currentViewSections.containsKey(sectionView)) {
            currentViewSections.remove(sectionView);
        }
        // The view itself is the key, so a recycled header keeps only its latest section.
        currentViewSections.put(sectionView, sectionText);
    }

    private String mComponentName;
    private String mGravity;
    private View mHeaderView;
    /**
     * Creates the view for a section header. Without a component name the header view given
     * to the constructor is returned the first time, and a new section view after that.
     *
     * @return the view for the section
     */
    protected View createNewSectionView() {
        // Without a component name, the first header or the transparent view is the header view
        // given to the second constructor; a view can have one parent only, so the others are new.
        if(mComponentName != null && !mComponentName.equals(""))
        {
            View view = inflater.inflate(R.layout.section_view, null);
            RelativeLayout.LayoutParams lp_img = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            try{
                ImageView section_icon = (ImageView) view.findViewById(R.id.section_icon);
                TextView section_title = (TextView) view.findViewById(R.id.section_title);

            }catch(Exception e){
                e.printStackTrace();
            }finally{
                ImageView section_icon = (ImageView) view.findViewById(R.id.section_icon);
                TextView section_title = (TextView) view.findViewById(R.id.section_title);

                lp_img.addRule(RelativeLayout.CENTER_VERTICAL);
                lp_title.addRule(RelativeLayout.CENTER_VERTICAL);
                // Margins are in pixels.
                lp_img.setMargins(5, 0, 10, 0);

                // "left" pins the icon left with the title to its right. "center" centers the icon
                // with the title to its left. Any other non-empty value pins the icon right. An
                // empty gravity leaves only vertical centering.
                if(StringUtils.isNotEmpty(mGravity)){
                    if(mGravity.equalsIgnoreCase("left")){
                        lp_img.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp_title.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);

                    }else if(mGravity.equalsIgnoreCase("center")){
                        lp_img.addRule(RelativeLayout.CENTER_IN_PARENT);
                        lp_title.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);

                    }else{
                        lp_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp_title.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
                    }
                }

                section_icon.setLayoutParams(lp_img);
                section_title.setLayoutParams(lp_title);
            }

            return view;

        } else {
            return currentViewSections.isEmpty() && transparentSectionView == null ? mHeaderView
                    : inflater.inflate(R.layout.section_view, null);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            return getSectionView(convertView, sectionPositions.get(position));
        } else {
            // The convertView is passed on unchanged; the separate header view type keeps header
            // views out of it.
            return this.linkedAdapter.getView(getLinkedPosition(position), convertView, parent);
        }
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public boolean hasStableIds() {
        return linkedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return linkedAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return linkedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        if (isSection(position)) {
            // Headers count as enabled so their clicks reach sectionClicked.
            return true;
        } else {
            return linkedAdapter.isEnabled(getLinkedPosition(position));
        }
    }

    /** Hides the first section view showing the section at the given position and updates the transparent section view. */
    public void makeSectionInvisibleIfFirstInList(int position) {
        // For a non-header position this is null, so no view matches and every tracked header is
        // made visible.
        String sectionTitle = getSectionName(position);
        // Iterate through all current visible headers.
        boolean hasBeenFound = false;

        // currentViewSections is a HashMap, so which matching view counts as first follows its
        // iteration order.
        for (Map.Entry<View, String> viewEntry : currentViewSections.entrySet()) {
            if (isSection(position) && isTheSame(viewEntry.getValue(), sectionTitle) && !hasBeenFound) {
                // Disable this section view to hide it!
                viewEntry.getKey().setVisibility(View.INVISIBLE);
                hasBeenFound = true;
            } else {
                viewEntry.getKey().setVisibility(View.VISIBLE); // Enable all others.
            }
        }

        // Header positions were inserted in ascending order, so this stops at the first header
        // past position + 1. The transparent view is left showing the last header before that
        // point. With headers at 0 and 3 and position 2, it ends on the section at 3.
        for (Map.Entry<Integer, String> sectionEntries : sectionPositions.entrySet()) {
            if (sectionEntries.getKey() > position + 1) {
                break;
            }
            setSectionText(sectionEntries.getValue(), getTransparentSectionView());
        }
    }

    private View transparentSectionView;

    public synchronized View getTransparentSectionView() {
        // Created once on first use; synchronized so concurrent callers get the same instance.
        if (transparentSectionView == null) {
            transparentSectionView = createNewSectionView();
        }
        return transparentSectionView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This only runs if this adapter is set as the list's click listener. Item clicks are
        // forwarded with the linked position but the original id.
        if (isSection(position)) {
            sectionClicked(getSectionName(position));
        } else if (linkedListener != null) {
            linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
        }
    }

    /** Selection and clicking related... implementation */
    private AdapterView.OnItemClickListener linkedListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.linkedListener = listener;
    }

    /**
     * This method is called if a section was clicked.
     *
     * @param sectionText the sections name (title)
     */
    protected void sectionClicked(String sectionText) { }

    /**
     * Caching part of the adapter implementation...
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Both change and invalidation rebuild the maps, and only then tell this adapter's own
            // observers, so a list reads the new count.
            updateSessionCache();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateSessionCache();
            notifyDataSetInvalidated();
        }
    };
}
