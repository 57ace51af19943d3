/*
 * Lists, as styled cards in a vertical recycler, the navigation controllers that come after the
 * "moreviewcontroller" entry. Tapping a card resolves an Intent for that controller and copies the
 * controller's map into it as extras. It then asks PermissionManager for the Intent's permissions
 * and either starts the Intent or, when login is needed, stores the tapped position and launches
 * login. resolveMoreIntentTo later reads that stored position back and repeats the start. Header
 * layout, padding and card styling all come from IPConstants keys, and a static reference exposes
 * the live activity to other code.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MIAMoreActivity extends ZenteTixActivity 
{
    /**
     * ObjectStore key for a tapped position that is waiting on login; finalizeIntentStart writes
     * it and resolveMoreIntentTo reads and removes it.
     */
    public static final String MORE_INTENT_TO = "MORE_INTENT_TO";
    private MIARecyclerView recycler;
    private MIAAdapter adapter;
    /**
     * Trimmed controller list shared by the adapter and startIntentByPosition, so a card's
     * position indexes straight into it.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;
    private ObjectStore objectStore;

    /**
     * Most recently created activity; onCreate sets it and onDestroy clears it.
     */
    private static MIAMoreActivity instance = null;

    @Override
    public void onDestroy()
    {
        // Only clears the reference if it still points here, so destroying an older instance after
        // a newer one was created keeps the newer reference.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    // get current instance
    public static MIAMoreActivity getMIAMoreActivity()
    {
        // Returns null when no instance is alive.
        return instance;
    }

    /**
     * Replays a start that was deferred for login; the key is removed before starting, so a stored
     * position fires only once, and -1 means nothing was stored.
     */
    public void resolveMoreIntentTo()
    {
        // A fresh local store that shadows the field; both are built on this activity.
        ObjectStore objectStore = new ObjectStore(this);
        int position = -1;
        if (objectStore.contains(MORE_INTENT_TO))
        {
            position = objectStore.get(MORE_INTENT_TO, Integer.class);
            objectStore.remove(MORE_INTENT_TO);
        }

        if (position == -1)
        {
            return;
        }

        // The stored index is applied to the current controllers list, so it must still fall
        // within that list.
        startIntentByPosition(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so getMIAMoreActivity already returns this activity while
        // base-class creation runs.
        instance = this;

        super.onCreate(savedInstanceState);

        objectStore = new ObjectStore(this);

        onCreateContentView();

        if (NavigationHelper.isMenuNavigation()) {
            // In menu navigation, a screen opened with "backDisabled" or "isNotChild" hides the
            // back button and shows a menu button that opens the left drawer.
            if (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild")) {
                Utils.removeBundleValue(getIntent(), "isChild");
                setNavigationButtons("f036", NavBarAction.LEFT_BUTTON_ACTION_MENU);

                // The base class may not have resolved these buttons, so they are looked up in the
                // header, and each use is guarded because the lookup can still yield null.
                if(mBackButton == null)
                    mBackButton = headerContainer.findViewById(R.id.btn_back);
                if(mBackButton != null)
                    mBackButton.setVisibility(View.GONE);

                if(mMenuButton == null)
                    mMenuButton = headerContainer.findViewById(R.id.btn_menu);
                if(mMenuButton != null) {
                        mMenuButton.setVisibility(View.VISIBLE);
                        mMenuButton.setIcon("f036");
                        mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                        mMenuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menu_drawer.openDrawer(Gravity.LEFT);
                            }
                        });

                }
            }
        }
    }

    @Override
    public void onCreateContentView() {
        setContentView(R.layout.more_controller, R.id.recycler);

        // The header shows either the app logo or a text title, never both.
        if (IPConstants.getKeySafely("app_navbar_uses_logo").equalsIgnoreCase("YES")) {

            // show app logo
            TextView textView = header.findViewById(R.id.text_center);
            ImageView imageView = header.findViewById(R.id.logo_container);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);

            try
            {
                Bitmap logo = NavBarUtils.getBitmapFromKey("app_logo", getContext());
                if (logo != null)
                {
                    imageView.setImageBitmap(logo);
                }
                else
                {
                    // A missing logo is turned into an exception so that one catch path clears the
                    // image; the logo slot stays empty rather than falling back to text.
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                imageView.setImageBitmap(null);
            }
        }
        else
        {
            // show text
            TextView textView = header.findViewById(R.id.text_center);
            ImageView imageView = header.findViewById(R.id.logo_container);
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);

            // show custom title
            Object titleKey = Utils.getBundleValue(getIntent(), "title_key");
            String barTitleKey;
            if (titleKey != null)
            {
                barTitleKey = titleKey.toString();
            }
            else
            {
                barTitleKey = getResources().getString(R.string.more_title);
            }

            if(IPConstants.getKeySafely(barTitleKey).length() > 0)
                barTitleKey = IPConstants.getKeySafely(barTitleKey);

            ableNavText(StringUtils.localizeRaw(getContext(), barTitleKey), ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));


        }

        /* - obtain recycler - */
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(false);
        recycler.setLongClickable(false);
        recycler.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);

        recycler.setClipToPadding(false);

        /* - sidemargin & topmargin - */
        int top = 0;
        try {
            top = Integer.parseInt(IPConstants.getKeySafely("app_std_title_margin_top"));
            top = (int)(top * getContext().getResources().getDisplayMetrics().density);
        } catch (Exception e) {}

        // Cards get 5dp side padding when app_std_more_full_width is null, empty or "NO"; any
        // other value such as "YES" leaves 0.
        int side = 0;
        try {
            String more_full_width = IPConstants.getKeySafely("app_std_more_full_width");
            if(more_full_width == null || more_full_width.length() == 0 || more_full_width.equalsIgnoreCase("NO"))
                side = (int)(5 * getContext().getResources().getDisplayMetrics().density);
        } catch (Exception e) {}
        // With clipToPadding off, cards scroll through the padding area instead of being clipped
        // at it.
        recycler.setPadding(side, top, side, 0);

        /* - setup recycler - */
        recycler.setClipToPadding(false);

        /* - setup adapter - */
        controllers = NavigationFactory.getInstance().getControllers(mContext);

        // Finds the first "moreviewcontroller" entry, then removes it and every entry before it;
        // e.g. [A, B, more, C, D] gives moreIndex 2, and three removals of index 0 leave [C, D].
        // Without such an entry the list stays whole.
        int moreIndex = -1;
        // drop every controller up to and including 'moreviewcontroller'
        for (int x = 0; x < controllers.size(); x++)
        {
            ConcurrentHashMap<String, String> map = controllers.get(x);

            if (map != null && map.get("android_controller") != null && map.get("android_controller").equalsIgnoreCase("moreviewcontroller"))
            {
                moreIndex = x;
                break;
            }
        }

        if (moreIndex != -1)
        {
            for (int x = 0; x <= moreIndex; x++)
            {
                controllers.remove(0);
            }
        }

        // The adapter gets the same list reference as the field, so adapter positions and
        // startIntentByPosition indices match.
        adapter = new MIAAdapter(getContext(), controllers);

        recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(adapter);

        /* - setup divider - */

        recycler.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(recycler.getContext())
                        .color(Color.TRANSPARENT)
                        .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                            @Override
                            public int dividerSize(int position, RecyclerView parent) {
                                return (int)(4 * getContext().getResources().getDisplayMetrics().density);
                            }
                        })
                        .build());

        adapter.notifyDataSetChanged();
        hideProgressDialog();
    }

    /**
     * Looks up an Intent by "instance_id" first and by "android_controller" name second, and
     * returns quietly when the entry is null or no Intent is found. Position must be within the
     * controllers list.
     */
    private void startIntentByPosition(final int position)
    {
        ConcurrentHashMap<String, String> controller = controllers.get(position);

        if (controller == null)
        {
            // do nothing
            return;
        }

        String intentName = controller.get("android_controller");
        String instanceId = controller.get("instance_id");
        Intent nextIntent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);

        // the tutorial controller is started directly, without permissions or login
        if (intentName != null && intentName.equalsIgnoreCase("TutorialViewController"))
        {
            if (nextIntent == null)
            {
                nextIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), intentName);
            }
            if (nextIntent != null)
            {
                getActivity().startActivity(nextIntent);
            }
            return;
        }

        // if not found by instance, try by name next
        if (nextIntent == null)
        {
            nextIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), intentName);
        }

        if (nextIntent == null)
        {
            return;
        }

        if (nextIntent != null) {
            // Every key of the controller map becomes an extra on the Intent.
            Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(controller), nextIntent);
        }

        // set controller to not forward back
        Utils.copyBundleValue("closePreviousActivityOnBackPressed", "false", nextIntent);
        Utils.copyBundleValue("isChild", true, nextIntent);
        finalizeIntentStart(position, nextIntent);
    }

    /**
     * Runs the permission request for the Intent, then decides in the callback whether to start it
     * now, defer it behind login, or drop it.
     */
    private void finalizeIntentStart(final int position, final Intent intent)
    {
        PermissionManager.getInstance().buildRequest(this, NavigationFactory.getInstance().getPermissionsFromObject(intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> groups, ArrayList<Permission> passedPermissions, ArrayList<Permission> permissions) {
                // Proceeds when at least one permission passed, when all passed, or when the
                // location group is involved. With nothing requested both sizes are 0, so it
                // proceeds; otherwise the tap is ignored.
                if (passedPermissions.size() > 0 || passedPermissions.size() == permissions.size() || groups.contains("android.permission-group.LOCATION")) {
                    // setFlags replaces any flags already on the Intent with NEW_TASK, and only
                    // for Intents not meant for a child container.
                    if(!NavigationHelper.isChildContainer(intent))   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (UIServiceBaseActivity.uiservice.isLoginNeeded(intent)) {
                        // Saves the position so resolveMoreIntentTo can start the same controller
                        // after login.
                        objectStore.store(MORE_INTENT_TO, position);
                        UIServiceBaseActivity.uiservice.launchLoginActivity(false, false);
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Binds controller maps to cards. Styling is read once from IPConstants in the constructor, so
     * a key that changes later takes effect only in a new adapter.
     */
    class MIAAdapter extends RecyclerView.Adapter<MIAAdapter.MIAHolder> 
    {
        private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;
        private Context context;
        private int cellRadius = 0;
        private int labelColor = Color.BLACK;
        private boolean titleUppercase = false;
        private String titleFont = null;
        private int titleSize = 16;
        private int backgroundColor = Color.TRANSPARENT;

        public MIAAdapter(Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers)
        {
            this.context = context;
            this.controllers = controllers;
            // Stable ids are just positions, as getItemId shows.
            this.setHasStableIds(true);

            try {
                // An unparseable radius falls back to 0 and an unparseable font size to 16sp.
                cellRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_more_border_radius"));
            } catch (Exception e) { cellRadius = 0; }

            labelColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_more_link_color"));

            titleUppercase = IPConstants.getKeySafely("app_std_more_title_uppercase").equalsIgnoreCase("YES");

            titleFont = IPConstants.getKeySafely("app_std_more_link_font");

            try {
                titleSize = Integer.parseInt(IPConstants.getKeySafely("app_std_more_link_font_size"));
            } catch (Exception e) { titleSize = 16; }

            backgroundColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_button_more_color"));
        }

        @Override
        public int getItemCount() 
        {
            int count = 0;
            
            try 
            {
                // A null list makes size() throw, and the catch turns that into zero items.
                count = controllers.size();
            } 
            catch (Exception e) {}
            
            return count;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The layout resource id doubles as the single view type, which onCreateViewHolder
            // then inflates.
            return R.layout.more_list_item;
        }

        @Override
        public MIAHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view;
            
            try 
            {
                view = LayoutInflater.from(context).inflate(viewType, parent, false);
            
            } 
            catch (Exception e) 
            {
                // If inflation fails, an empty View is used instead.
                view = new View(context);
            }
            
            return new MIAHolder(view);
        }

        @Override
        public void onBindViewHolder(final MIAHolder holder, final int position)
        {
            final ConcurrentHashMap<String, String> item = controllers.get(position);

            holder.container.setRadius(cellRadius);
            holder.container.setCardBackgroundColor(backgroundColor);

            Bitmap image = getImageFromController(item);
            if(image != null)
                holder.image.setImageBitmap(image);
            // SRC_IN tints the icon fully with the label color while keeping the icon's own
            // transparency.
            holder.image.setColorFilter(new PorterDuffColorFilter(labelColor, PorterDuff.Mode.SRC_IN));

            String title = getTitleFromController(item);
            holder.name.setText(title);
            holder.name.setAllCaps(titleUppercase);
            holder.name.setTypeface(FontManager.getInstance(context).getFont(titleFont));
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            holder.name.setTextColor(labelColor);


            // The listener captures the position at bind time and starts that controller on tap.
            holder.view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startIntentByPosition(position);
                }
            });


        }

        /**
         * Starts from the "title_key" value, swaps in its IPConstants value if the key exists,
         * then applies raw and normal localization, where a failing step is logged and skipped. An
         * empty result falls back to the raw "title_key"; any other exception is logged and the
         * title built so far is returned.
         */
        private String getTitleFromController(ConcurrentHashMap<String, String> controller)
        {
            String titleText = null;

            try
            {
            	if(controller.containsKey("title_key")) {
                	titleText = controller.get("title_key").toString();
            	}
            	if(IPConstants.hasKeySafely(titleText)) {
                	titleText = IPConstants.getKeySafely(titleText);
            	}
 				try {
                	titleText = StringUtils.localizeRaw(getActivity(), titleText);
            	} catch (Exception e) {
					e.printStackTrace();
				}
            	try {
                	titleText = StringUtils.localize(getActivity(), titleText);
            	} catch (Exception e) {
					e.printStackTrace();
				}

				if(titleText == null || titleText.length() == 0 || titleText.equalsIgnoreCase("")) {
                	titleText = controller.get("title_key").toString();
            	}
            }
            catch (Exception e) 
            {
            	e.printStackTrace();
            }
            return titleText;
        }

        /**
         * Tries the bitmap under the icon key, then under "_hdpi" and "_ldpi" variants, taking the
         * first that loads, e.g. "ic_x", "ic_x_hdpi", "ic_x_ldpi"; returns null if none loads.
         */
        private Bitmap getImageFromController(ConcurrentHashMap<String, String> controller)
        {
            if (controller == null) return null;

            String iconKey = controller.get("icon_key");
            Bitmap image = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(iconKey), getActivity());
            if (image == null) image = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(iconKey + "_hdpi"), getActivity());
            if (image == null) image = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(iconKey + "_ldpi"), getActivity());

            return image;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }
        
        class MIAHolder extends RecyclerView.ViewHolder 
        {
            public View view;
            public CardView container;
            public ImageView image;
            public TextView name;

            /**
             * Caches the card container, icon and label once per row so binding does no lookups.
             */
            public MIAHolder(View view)
            {
                super(view);

                this.view = view;
                container   = view.findViewById(R.id.container);
                image       = view.findViewById(R.id.image);
                name        = view.findViewById(R.id.name);
            }
        }
    }
}
