/*
 * Holds a fixed lookup table from lowercase controller names to the Android activity classes that
 * handle them, and hands that table to the Provider superclass whenever an instance is built. The
 * table is one static map filled once when the class loads, so every instance passes the same map
 * object to its superclass. Several names share one class, so different names can open the same
 * screen.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.core.AccountActivity;
import com.zentetix.miacore.core.BiographyActivity;
import com.zentetix.miacore.core.BookingDaySelectionActivity;
import com.zentetix.miacore.core.BookingDetailActivity;
import com.zentetix.miacore.core.BookingHistoryListActivity;
import com.zentetix.miacore.core.BookingUserHistoryListActivity;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.CourseDetailActivity;
import com.zentetix.miacore.core.CoursesListActivity;
import com.zentetix.miacore.core.CreditsActivity;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.EventDetailActivity;
import com.zentetix.miacore.core.EventsViewPagerActivity;
import com.zentetix.miacore.core.FavoritesListsTabActivity;
import com.zentetix.miacore.core.GiftDetailActivity;
import com.zentetix.miacore.core.InfoPointsListActivity;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.core.LocationsPOIsListActivity;
import it.allenex.puntogrillapp.controllers.LoginViewActivityNew;
import com.zentetix.miacore.core.LoyaltyAwardRedeemableActivity;
import com.zentetix.miacore.core.LoyaltyAwardRedeemedActivity;
import com.zentetix.miacore.core.LoyaltyAwardsAchievedActivity;
import com.zentetix.miacore.core.LoyaltyAwardsActivity;
import com.zentetix.miacore.core.LoyaltyAwardsDetailActivity;
import com.zentetix.miacore.core.LoyaltyCodeActivity;
import com.zentetix.miacore.core.LoyaltyHomeActivity;
import com.zentetix.miacore.core.LoyaltySummaryActivity;
import com.zentetix.miacore.core.MIACategoriesCCViewController;
import com.zentetix.miacore.core.MIAInfoComponentContainer;
import com.zentetix.miacore.core.MIAMoreActivity;
import com.zentetix.miacore.core.ZenteTixWebViewActivity;
import com.zentetix.miacore.core.NewsDetailActivity;
import com.zentetix.miacore.core.POIDetailActivity;
import it.allenex.puntogrillapp.controllers.PasswordRecoverActivity;
import com.zentetix.miacore.core.PhotoGalleriesListActivity;
import com.zentetix.miacore.core.PhotoGalleryGridActivity;
import com.zentetix.miacore.core.ProductDetailActivity;
import com.zentetix.miacore.core.QRReaderActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.core.ServicesListActivity;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.core.TutorialActivity;
import com.zentetix.miacore.core.VideoDetailActivity;
import com.zentetix.miacore.core.VideoGalleriesListActivity;
import com.zentetix.miacore.core.VoucherDetailActivity;
import com.zentetix.miacore.core.VoucherPaymentDetailActivity;
import com.zentetix.miacore.core.VouchersViewPagerActivity;
import com.zentetix.miacore.mcommerce.controller.MIACartActivity;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Maps controller names to the activity classes that implement them.
 */
public class MIAControllerProvider extends Provider {

    /**
     * Built with double-brace initialization: an anonymous HashMap subclass whose instance
     * initializer runs each put once, at class load. Keys are all lowercase, and HashMap lookups
     * are case-sensitive, so a name is found only if it arrives in exactly this lowercase form.
     * Values are Class objects rather than instances, so no activity is created here. Because the
     * map is a mutable static, every instance sees the same contents.
     */
    private static HashMap<String, Class<?>> values = new HashMap<String, Class<?>>() {{
        // Both the plain and the prefixed container names resolve to ComponentContainer.
        put("componentcontainer", ComponentContainer.class);
        put("miacomponentcontainer", ComponentContainer.class);
        put("mialoyaltyawardsviewcontroller", LoyaltyAwardsActivity.class);
        put("miaawardsachievedviewcontroller", LoyaltyAwardsAchievedActivity.class);
        put("miaawardredeemedcontroller", LoyaltyAwardRedeemedActivity.class);
        put("miaawardredeemablecontroller", LoyaltyAwardRedeemableActivity.class);
        // LoyaltyCodeActivity is reachable under this name and again under loyaltycodeactivity
        // further down.
        put("miacodeviewcontroller", LoyaltyCodeActivity.class);
        put("miaawardsummaryviewcontroller", LoyaltySummaryActivity.class);
        put("miacategoriesccviewcontroller", MIACategoriesCCViewController.class);
        put("miainfocomponentcontainer", MIAInfoComponentContainer.class);
        put("creditsviewcontroller", CreditsActivity.class);
        put("accountsmanagerviewcontroller", AccountActivity.class);
        put("loginviewcontroller", LoginViewActivityNew.class);
        put("registrationviewcontroller", RegistrationViewActivityNew.class);
        put("passwordrecovercontroller", PasswordRecoverActivity.class);
        put("mialoyaltyawarddetailviewcontroller", LoyaltyAwardsDetailActivity.class);
        put("eventdetailviewcontroller", EventDetailActivity.class);
        put("servicedetailviewcontroller", ServiceDetailActivity.class);
        put("newsdetailviewcontroller", NewsDetailActivity.class);
        put("poidetailviewcontroller", POIDetailActivity.class);
        // The advanced product detail name maps to the e-commerce detail activity, while the plain
        // name just below maps to ProductDetailActivity, so the two names open different screens.
        put("productdetailadvancedviewcontroller", EComProductDetailActivity.class);
        put("productdetailviewcontroller", ProductDetailActivity.class);
        put("locationdetailadvancedviewcontroller", LocationDetailActivity.class);
        put("staffdetailviewcontroller", StaffDetailActivity.class);
        put("coursedetailviewcontroller", CourseDetailActivity.class);
        put("videodetailviewcontroller", VideoDetailActivity.class);
        put("miagiftdetailviewcontroller", GiftDetailActivity.class);
        put("tutorialviewcontroller", TutorialActivity.class);
        put("bookingslistviewcontroller", BookingHistoryListActivity.class);
        put("bookingdayselectionviewcontroller", BookingDaySelectionActivity.class);
        put("coursesviewcontroller", CoursesListActivity.class);
        // The basic and advanced booking detail names both open BookingDetailActivity.
        put("bookingdetailviewcontroller", BookingDetailActivity.class);
        put("bookingdetailadvancedviewcontroller", BookingDetailActivity.class);
        put("mialoyaltyhomeviewcontroller", LoyaltyHomeActivity.class);
        // The names cross over: bookingslistviewcontroller above opens BookingHistoryListActivity,
        // while this name opens BookingUserHistoryListActivity.
        put("bookinghistorylistviewcontroller", BookingUserHistoryListActivity.class);
        put("voucherdetailviewcontroller", VoucherDetailActivity.class);
        put("biographyviewcontroller", BiographyActivity.class);
        put("servicesviewcontroller", ServicesListActivity.class);
        put("locationsviewcontroller", LocationsListActivity.class);
        // homesampleviewcontroller reuses LocationsListActivity, the same class as
        // locationsviewcontroller.
        put("homesampleviewcontroller", LocationsListActivity.class);
        put("infopointviewcontroller", InfoPointsListActivity.class);
        put("qrreaderviewcontroller", QRReaderActivity.class);
        put("voucherpaymentdetailcontroller", VoucherPaymentDetailActivity.class);
        put("miacartcontroller", MIACartActivity.class);
        put("moreviewcontroller", MIAMoreActivity.class);
        // From here on, keys are named after an activity rather than a view controller, so
        // activity-style names resolve as well.
        put("eventsviewpageractivity", EventsViewPagerActivity.class);
        put("locationspoislistactivity", LocationsPOIsListActivity.class);
        put("photogallerieslistactivity", PhotoGalleriesListActivity.class);
        put("photogallerygridactivity", PhotoGalleryGridActivity.class);
        put("videogallerieslistactivity", VideoGalleriesListActivity.class);
        // Both favorites names open the tabbed FavoritesListsTabActivity.
        put("favoritessectionslistactivity", FavoritesListsTabActivity.class);
        put("favoritesliststabactivity", FavoritesListsTabActivity.class);
        // The key for the web view screen does not match the name of the class it maps to, so
        // lookups must use this exact key.
        put("makeitappwebviewactivity", ZenteTixWebViewActivity.class);
        put("vouchersviewpageractivity", VouchersViewPagerActivity.class);
        put("loyaltycodeactivity", LoyaltyCodeActivity.class);
    }};

    /**
     * Passes the shared static map to the superclass constructor; no per-instance copy is made
     * here.
     */
    public MIAControllerProvider() {
        super(values);
    }

}
