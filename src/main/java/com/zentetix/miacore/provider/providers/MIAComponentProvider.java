/*
 * Registers every component type identifier, a string such as "list_view" or "mia.button", against
 * the component class that implements it. All the entries live in one static `HashMap` of `Class`
 * objects bounded by `MIABaseComponent`, filled once at class initialization. The map is then
 * passed to the `Provider` base class by the constructor. Identifiers come in two styles, bare
 * names and names prefixed with "mia.". Several identifiers point at the same class, so one class
 * can serve more than one name.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.components.MIAAcceptRulesComponent;
import com.zentetix.miacore.components.MIAActionBarComponent;
import com.zentetix.miacore.components.MIAActivityComponent;
import com.zentetix.miacore.components.MIAAlertViewComponent;
import com.zentetix.miacore.components.MIAAnimateToolbarComponent;
import com.zentetix.miacore.components.MIAAuthenticationComponent;
import com.zentetix.miacore.components.MIABang;
import com.zentetix.miacore.components.MIABannerComponent;
import com.zentetix.miacore.components.MIABrowserApp;
import com.zentetix.miacore.components.MIAButtonComponent;
import com.zentetix.miacore.components.MIACameraPickerComponent;
import com.zentetix.miacore.components.MIACategoryCursorComponent;
import com.zentetix.miacore.components.MIACategoryFilter;
import com.zentetix.miacore.components.MIACodeComponent;
import com.zentetix.miacore.components.MIACodeCreator;
import com.zentetix.miacore.components.MIACodeReaderComponent;
import com.zentetix.miacore.components.MIACodeScannerComponent;
import com.zentetix.miacore.components.MIAConfirmButtonComponent;
import com.zentetix.miacore.components.MIAContainerBuilderComponent;
import com.zentetix.miacore.components.MIAContainerEvents;
import com.zentetix.miacore.components.MIAContainerLoader;
import com.zentetix.miacore.components.MIAContainerResumeComponent;
import com.zentetix.miacore.components.MIAContextAdapterComponent;
import com.zentetix.miacore.components.MIAContextComponent;
import com.zentetix.miacore.components.MIAControllerHost;
import com.zentetix.miacore.components.MIADataSenderTmpl1;
import com.zentetix.miacore.components.MIADataSource;
import com.zentetix.miacore.components.MIADataSourceFilter;
import com.zentetix.miacore.components.MIADemux;
import com.zentetix.miacore.components.MIADetailSegueComponent;
import com.zentetix.miacore.components.MIADictionary;
import com.zentetix.miacore.components.MIADictionaryManager;
import com.zentetix.miacore.components.MIADismissSegue;
import com.zentetix.miacore.components.MIAErrorDecoder;
import com.zentetix.miacore.components.MIAErrorViewComponent;
import com.zentetix.miacore.components.MIAEventStoreComponent;
import com.zentetix.miacore.components.MIAEventsCalendarComponent;
import com.zentetix.miacore.components.MIAExpandableLabel;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIAFormDataSender;
import com.zentetix.miacore.components.MIAHTTPCodeComponent;
import com.zentetix.miacore.components.MIAHeadingButtonComponent;
import com.zentetix.miacore.components.MIAHttpRequest;
import com.zentetix.miacore.components.MIAIconTextComponent;
import com.zentetix.miacore.components.MIAIf;
import com.zentetix.miacore.components.MIAImageDataComponent;
import com.zentetix.miacore.components.MIAImageGallery;
import com.zentetix.miacore.components.MIAImageLoaderComponent;
import com.zentetix.miacore.components.MIAImageViewComponent;
import com.zentetix.miacore.components.MIAInfoViewComponent;
import com.zentetix.miacore.components.MIAIsNullComponent;
import com.zentetix.miacore.components.MIAJSONDecoderComponent;
import com.zentetix.miacore.components.MIAList;
import com.zentetix.miacore.components.MIAListSorter;
import com.zentetix.miacore.components.MIALoadingDialogComponent;
import com.zentetix.miacore.components.MIALocationServices;
import com.zentetix.miacore.components.MIALog;
import com.zentetix.miacore.components.MIALoginAdapterComponent;
import com.zentetix.miacore.components.MIALoyaltyDataComponent;
import com.zentetix.miacore.components.MIALoyaltyDetailProductComponent;
import com.zentetix.miacore.components.MIAMailApp;
import com.zentetix.miacore.components.MIAMapAnnotationsManager;
import com.zentetix.miacore.components.MIAMapViewComponent;
import com.zentetix.miacore.components.MIAMapsApp;
import com.zentetix.miacore.components.MIAMux;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIANumberValidator;
import com.zentetix.miacore.components.MIAOfflineCacheComponent;
import com.zentetix.miacore.components.MIAPagerComponent;
import com.zentetix.miacore.components.MIAPagerIndicatorComponent;
import com.zentetix.miacore.components.MIAPhoneApp;
import com.zentetix.miacore.components.MIAPhotoLibraryComponent;
import com.zentetix.miacore.components.MIAPlaceLocationView;
import com.zentetix.miacore.components.MIAProductCartComponent;
import com.zentetix.miacore.components.MIAProfileViewComponent;
import com.zentetix.miacore.components.MIASearchComponent;
import com.zentetix.miacore.components.MIASegueRouterComponent;
import com.zentetix.miacore.components.MIASegueToInstanceComponent;
import com.zentetix.miacore.components.MIASeparatorView;
import com.zentetix.miacore.components.MIASignupAdapterComponent;
import com.zentetix.miacore.components.MIASimpleImageComponent;
import com.zentetix.miacore.components.MIASimpleMapComponent;
import com.zentetix.miacore.components.MIASimpleTextComponent;
import com.zentetix.miacore.components.MIASocialComponent;
import com.zentetix.miacore.components.MIASplitView;
import com.zentetix.miacore.components.MIASquidComponent;
import com.zentetix.miacore.components.MIAStandAloneHeaderComponent;
import com.zentetix.miacore.components.MIAStringConversionComponent;
import com.zentetix.miacore.components.MIAStringManagerComponent;
import com.zentetix.miacore.components.MIAStringValidatorComponent;
import com.zentetix.miacore.components.MIAStruct;
import com.zentetix.miacore.components.MIASummaryComponent;
import com.zentetix.miacore.components.MIASwitch;
import com.zentetix.miacore.components.MIATextButtonComponent;
import com.zentetix.miacore.components.MIATimestampComponent;
import com.zentetix.miacore.components.MIAToolbarComponent;
import com.zentetix.miacore.components.MIAUIControlComponent;
import com.zentetix.miacore.components.MIAUILabelComponent;
import com.zentetix.miacore.components.MIAUrlScheme;
import com.zentetix.miacore.components.MIAUserSummaryComponent;
import com.zentetix.miacore.components.MIAValue;
import com.zentetix.miacore.components.MIAVideoComponent;
import com.zentetix.miacore.components.MIAViewModelComponent;
import com.zentetix.miacore.components.MIAWebActionComponent;
import com.zentetix.miacore.components.MIAWebViewComponent;
import com.zentetix.miacore.components.RatingControlComponent;
import com.zentetix.miacore.components.attendances.MIAAttendanceError;
import com.zentetix.miacore.components.attendances.MIAAttendanceEvents;
import com.zentetix.miacore.components.attendances.MIAAttendanceRegistrar;
import com.zentetix.miacore.components.attendances.MIAAttendanceTicketSync;
import com.zentetix.miacore.components.attendances.MIAAttendanceTickets;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.favorites.MIAFavorites;
import com.zentetix.miacore.components.lccard.LCCardComponent;
import com.zentetix.miacore.components.lccard.LCCardHistoryComponent;
import com.zentetix.miacore.components.model.MIAModel;
import com.zentetix.miacore.components.navbar.MIANavbarStyler;
import com.zentetix.miacore.components.recycler.MIALoadMoreComponent;
import com.zentetix.miacore.components.recycler.MIAPullToRefreshComponent;
import com.zentetix.miacore.components.recycler.MIARecyclerViewComponent;
import com.zentetix.miacore.components.recycler.MIARecyclerViewHeaderComponent;
import com.zentetix.miacore.components.recycler.wrapped.MIAWrappedRecyclerViewComponent;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Adds no methods of its own. Whatever resolution of identifiers to components happens is done by
 * `Provider` with the map given in the constructor.
 */
public class MIAComponentProvider extends Provider {

    /**
     * The bounded wildcard means the compiler rejects any value that is not a `MIABaseComponent`
     * subclass. The map stores `Class` literals, not instances, and a class literal does not
     * initialize its class, so building this table creates no component.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Class<? extends MIABaseComponent>> values = new HashMap<String, Class<? extends MIABaseComponent>>() {{
        // Keys are plain strings matched exactly. "list_view" and "mia.table_view" (further down)
        // are separate keys that lead to different recycler classes, `MIARecyclerViewComponent`
        // here and `MIAWrappedRecyclerViewComponent` there.
        put("list_view", MIARecyclerViewComponent.class);
        put("map_view", MIAMapViewComponent.class);
        // "web_view" and "mia.web_view" both resolve to `MIAWebViewComponent`. They are
        // independent entries, so changing one leaves the other pointing at the old class.
        put("web_view", MIAWebViewComponent.class);
        put("banner_ad", MIABannerComponent.class);
        put("icon_text", MIAIconTextComponent.class);
        put("detail_product", MIALoyaltyDetailProductComponent.class);
        // The key names the role, not the class: "disclaimer" yields `MIAAcceptRulesComponent`. To
        // find which class serves an identifier, search this table rather than guessing from class
        // names.
        put("disclaimer", MIAAcceptRulesComponent.class);
        put("confirm_button", MIAConfirmButtonComponent.class);
        put("profile_view", MIAProfileViewComponent.class);
        // These two keys register a pager component and its indicator as separate types. Each
        // needs its own key to be resolvable.
        put("controller_pager_component", MIAPagerComponent.class);
        put("segmented_pager_navigator", MIAPagerIndicatorComponent.class);
        put("code_view", MIACodeComponent.class);
        put("summary_view", MIASummaryComponent.class);
        put("form_component", MIAFormComponent.class);
        put("simple_image", MIASimpleImageComponent.class);
        put("simple_label", MIASimpleTextComponent.class);
        put("simple_map", MIASimpleMapComponent.class);
        put("std_navbar_styler", MIANavbarStyler.class);
        // The list helpers "list_pull_refresh", "list_continuous_load" and "list_header" all map
        // to classes from the recycler package, under bare keys.
        put("list_pull_refresh", MIAPullToRefreshComponent.class);
        put("mia.no_data_director", MIANoDataViewComponent.class);
        // "mia.uicontrol" and "mia.uiview" (below) both resolve to `MIAUIControlComponent`. Either
        // identifier yields the same class.
        put("mia.uicontrol", MIAUIControlComponent.class);
        put("mia.image_view", MIAImageViewComponent.class);
        put("mia.ui.label", MIAUILabelComponent.class);
        // A second key for the same class as "web_view". Removing either key breaks only lookups
        // using that spelling.
        put("mia.web_view", MIAWebViewComponent.class);
        put("mia.split_view", MIASplitView.class);
        put("mia.sender_data_tmpl1", MIADataSenderTmpl1.class);
        put("segue_router", MIASegueRouterComponent.class);
        put("data_source", MIADataSource.class);
        // "mia.list" maps to `MIAList`, a different class from the one behind "list_view". The
        // prefix is part of the key, not decoration.
        put("mia.list", MIAList.class);
        put("detail_segue", MIADetailSegueComponent.class);
        put("error_view", MIAErrorViewComponent.class);
        put("loading_view", MIALoadingDialogComponent.class);
        put("category_cursor", MIACategoryCursorComponent.class);
        put("component_container_builder", MIAContainerBuilderComponent.class);
        put("segue_to_instance", MIASegueToInstanceComponent.class);
        put("view_model", MIAViewModelComponent.class);
        put("list_continuous_load", MIALoadMoreComponent.class);
        put("list_header", MIARecyclerViewHeaderComponent.class);
        put("mia.context", MIAContextComponent.class);
        put("mia.context_adapter", MIAContextAdapterComponent.class);
        // The demultiplexer and multiplexer ("mia.mux", below) are registered as two distinct
        // classes under two keys.
        put("mia.demux", MIADemux.class);
        put("mia.image_loader", MIAImageLoaderComponent.class);
        put("mia.offline_cache", MIAOfflineCacheComponent.class);
        put("mia.dictionary_manager", MIADictionaryManager.class);
        put("mia.dictionary", MIADictionary.class);
        put("mia.list_sorter", MIAListSorter.class);
        put("search", MIASearchComponent.class);
        put("loyalty_data_component", MIALoyaltyDataComponent.class);
        put("dismiss_segue", MIADismissSegue.class);
        put("mia.value", MIAValue.class);
        put("mia.mux", MIAMux.class);
        put("mia.category_filter_adapter", MIACategoryFilter.class);
        // A key may contain several dots, as in "mia.data_source.filter". To the `HashMap` it is
        // one opaque string, not a nested path.
        put("mia.data_source.filter", MIADataSourceFilter.class);
        put("mia.header_contest", MIAStandAloneHeaderComponent.class);
        put("mia.container_loader", MIAContainerLoader.class);
        // Lookups must use this British spelling, "favourites", even though the class is
        // `MIAFavorites`. "favorites" would not be found.
        put("favourites", MIAFavorites.class);
        put("mia.container_events", MIAContainerEvents.class);
        put("mia.if", MIAIf.class);
        put("mia.controller_host", MIAControllerHost.class);
        put("mia.struct", MIAStruct.class);
        put("mia.url_scheme", MIAUrlScheme.class);
        put("mia.location_services", MIALocationServices.class);
        put("mia.map_annotations_manager", MIAMapAnnotationsManager.class);
        put("mia.http_request", MIAHttpRequest.class);
        put("mia.toolbar", MIAToolbarComponent.class);
        put("mia.animate_toolbar", MIAAnimateToolbarComponent.class);
        put("mia.authentication", MIAAuthenticationComponent.class);
        put("mia.number_validator", MIANumberValidator.class);
        // "mia.code_scanner" and the bare "code_reader" that follows map to two different classes,
        // `MIACodeScannerComponent` and `MIACodeReaderComponent`.
        put("mia.code_scanner", MIACodeScannerComponent.class);

        put("code_reader", MIACodeReaderComponent.class);
        put("mia.info_view", MIAInfoViewComponent.class);
        put("mia.bang", MIABang.class);
        put("mia.log", MIALog.class);
        // The bare key "container" yields `MIAContainerResumeComponent`. This is distinct from
        // "component_container_builder" and "mia.container_loader", which map to their own
        // classes.
        put("container", MIAContainerResumeComponent.class);
        put("mia.alert_view", MIAAlertViewComponent.class);
        put("mia.string_validator", MIAStringValidatorComponent.class);
        put("mia.squid", MIASquidComponent.class);
        put("web_action_component", MIAWebActionComponent.class);
        put("product_cart", MIAProductCartComponent.class);


        // Alias of "mia.uicontrol": both keys resolve to the same class.
        put("mia.uiview", MIAUIControlComponent.class);
        put("mia.activity", MIAActivityComponent.class);
        put("mia.button", MIAButtonComponent.class);
        put("mia.separator_view", MIASeparatorView.class);
        // Values may come from any package, as `MIAModel` does from the model package, provided
        // the class extends `MIABaseComponent`.
        put("mia.model", MIAModel.class);

        // "http_status" has no prefix, while its neighbours "mia.error_decoder" and
        // "mia.action_bar" do, so each must be looked up with its own spelling.
        put("http_status", MIAHTTPCodeComponent.class);
        put("mia.error_decoder", MIAErrorDecoder.class);
        put("mia.action_bar", MIAActionBarComponent.class);

        // These keys register the components `MIAPhoneApp`, `MIAMailApp`, `MIABrowserApp` and
        // `MIAMapsApp`. The last two entries of the group add the place location view and the
        // expandable label.
        put("mia.phone_call", MIAPhoneApp.class);
        put("mia.mail_app", MIAMailApp.class);
        put("mia.browser_app", MIABrowserApp.class);
        put("mia.maps_app", MIAMapsApp.class);
        put("mia.place_location_view", MIAPlaceLocationView.class);
        put("mia.expandable_label", MIAExpandableLabel.class);
        put("mia.image_gallery_view", MIAImageGallery.class);

        put("mia.form_data_sender", MIAFormDataSender.class);
        put("mia.is_null", MIAIsNullComponent.class);
        put("mia.switch", MIASwitch.class);


        // The two card entries come from the lccard package and use the "mia." prefix, although
        // their classes lack the MIA prefix.
        put("mia.lc_card", LCCardComponent.class);
        put("mia.lc_history", LCCardHistoryComponent.class);
        put("mia.heading_button", MIAHeadingButtonComponent.class);
        put("mia.json_decoder", MIAJSONDecoderComponent.class);
        // "mia.table_view" resolves to the wrapped recycler component, not to
        // `MIARecyclerViewComponent`, which "list_view" names.
        put("mia.table_view", MIAWrappedRecyclerViewComponent.class);
        put("mia.timestamp", MIATimestampComponent.class);
        put("mia.string_manager", MIAStringManagerComponent.class);
        put("mia.login_adapter", MIALoginAdapterComponent.class);
        put("mia.signup_adapter", MIASignupAdapterComponent.class);
        put("mia.social", MIASocialComponent.class);
        put("mia.string_conversion", MIAStringConversionComponent.class);
        // The five attendance identifiers map one-to-one onto the five classes imported from the
        // attendances package.
        put("mia.attendance_events", MIAAttendanceEvents.class);
        put("mia.attendance_tickets", MIAAttendanceTickets.class);
        put("mia.attendance_error", MIAAttendanceError.class);
        put("mia.attendance_registrar", MIAAttendanceRegistrar.class);
        put("mia.attendance_ticket_sync", MIAAttendanceTicketSync.class);
        put("mia.text_button", MIATextButtonComponent.class);
        put("mia.code_creator", MIACodeCreator.class);
        // `RatingControlComponent` has no MIA prefix. Only the `MIABaseComponent` bound in the
        // map's type matters for it to be registered.
        put("mia.rating_control", RatingControlComponent.class);
        put("mia.user_summary_view", MIAUserSummaryComponent.class);
        put("mia.camera_picker", MIACameraPickerComponent.class);

        put("mia.photo_library", MIAPhotoLibraryComponent.class);
        put("mia.image_data", MIAImageDataComponent.class);
        put("mia.video", MIAVideoComponent.class);
        put("mia.events_calendar", MIAEventsCalendarComponent.class);
        // The key is plural ("events_store") while the class is `MIAEventStoreComponent`. A later
        // `put` with an existing key would silently replace the earlier class, and `HashMap` keeps
        // no order, so an entry's position in this list carries no meaning.
        put("mia.events_store", MIAEventStoreComponent.class);
    }};

    /**
     * Every instance passes the same static map reference to `Provider`; no per-instance table is
     * built.
     */
    public MIAComponentProvider() {
        super(values);
    }
}
