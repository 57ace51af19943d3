/*
 * Acts as a no-UI component that makes sure device location settings suit high-accuracy tracking.
 * When the activate_location_service event arrives, activateLocationService builds a location
 * request and connects a Google API client with the Location Services API. Once the client
 * connects, onConnected sends a settings check and fires the authorization_changed signal, and the
 * check's outcome comes back in onResult. If the outcome can be resolved, the system dialog is
 * started, and onActivityResult shows a toast saying whether GPS was enabled. The client and
 * request live in fields shared by these callbacks, and the client is disconnected in onDestroy.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * <h1>MIALocationServices</h1>
 * Component that helps you managing your location using Android Location Services
 *
 * <br/><br/><blockquote>
 * <i>An extension of <code>MIABaseComponent.java</code></i>
 *
 * @see com.zentetix.miacore.components.base.MIABaseComponent.java
 */
@Receptors(
        {
                // Each Receptor pairs an incoming event name with the name of a private method
                // below that takes one Object argument.
                @Receptor({"ask_always_status", "askStatusAlways"}),
                @Receptor({"ask_when_in_use_status", "askStatusWhenInUse"}),
                @Receptor({"activate_location_service", "activateLocationService"})
        }
)
@Signals(
        {
                // The second name is the one passed to fireSignal, as onConnected does.
                @Signal({"authorization_changed", "onAuthorizationChanged"})
        }
)
public class MIALocationServices extends MIABaseComponent implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback
{
    // Null until the first activation; onConnected uses it to describe the accuracy the settings
    // check tests against.
    private LocationRequest locationRequest;
    // Null until activateLocationService runs, and replaced by a new client on every activation.
    private GoogleApiClient googleApiClient;
    // Tags the settings dialog started in onResult so onActivityResult can tell its reply apart
    // from other results.
    private final int REQUEST_CHECK_SETTINGS = 105;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment instance survives activity recreation, so the client and request
        // fields are kept across configuration changes.
        setRetainInstance(true);
        // There is no view to wait for, so readiness is reported as soon as the component is
        // created.
        componentIsReady();
    }

    @Override
    public void onDestroy() {
        // The client exists only after an activation, so a component that was never activated has
        // nothing to disconnect.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public Object onMessageReceived(String trigger_event, String target_uid, Object message) {
        // Direct messages are ignored; all work arrives through the receptor methods.
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The check asks whether current device settings can satisfy the high-accuracy request
        // built at activation.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Marks location as required, which changes how the resolution dialog presents the
        // request.
        builder.setAlwaysShow(true);
        // The check runs asynchronously and its result is delivered to onResult, because this
        // class is the callback.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
        // The signal fires as soon as the check is sent, before onResult, with a null payload, so
        // listeners learn only that the client connected.
        fireSignal("onAuthorizationChanged", null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; i is the suspension cause code passed by Google Play services.
        Logger.onChannel(Channel.DEBUG, "# Location : onConnectionSuspended : " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; no resolution is attempted, so onConnected and the settings check do not
        // run for this client.
        Logger.onChannel(Channel.DEBUG, "# Location : onConnectionFailed : " + connectionResult.getErrorMessage());
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onResult(@NonNull Result result) {
        Logger.onChannel(Channel.DEBUG, "# Location : onResult : " + result.getStatus());
        final Status status = result.getStatus();
        // Three status codes are handled; any other code leaves the switch after only the log line
        // above.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                Logger.onChannel(Channel.DEBUG, "# Location : NO need to show the dialog");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                Logger.onChannel(Channel.DEBUG, "# Location : Location settings are not satisfied. Show the user a dialog");
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    Logger.onChannel(Channel.DEBUG, "# Location : Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult()");
                    // The dialog is started on the host activity, so its reply returns to the
                    // activity with REQUEST_CHECK_SETTINGS, and this fragment's onActivityResult
                    // handles it when it is passed on here.
                    status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, settings stay as they were and only
                    // this log line records it.
                    Logger.onChannel(Channel.DEBUG, "# Location : failed to show");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Logger.onChannel(Channel.DEBUG, "# Location : Location settings are unavailable so not possible to show any dialog now");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // RESULT_OK means the user accepted the dialog; any other code, including a
                // cancel, gives the "not enabled" toast.
                if (resultCode == Activity.RESULT_OK) {
                    final String message = "GPS enabled";
                    // The toast context comes from FacebookSdk rather than from this fragment, so
                    // it depends on that SDK holding an application context.
                    Toast.makeText(FacebookSdk.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    final String message = "GPS is not enabled";
                    Toast.makeText(FacebookSdk.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // Receptors callbacks

    private void activateLocationService(Object message) {
        // connect() only starts the connection. onConnected runs later and reads locationRequest,
        // so the request is built here before that callback can fire. Each call creates and
        // connects a new client, after disconnecting the previous one.
        if (googleApiClient != null) {
            // The old client is disconnected so that only the newest client delivers connection
            // callbacks.
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(getContext()).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Values are in milliseconds, so updates are wanted every 30 s but may come as often as
        // every 5 s; here the request only feeds the settings check.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
    }

    private void askStatusAlways(Object message) {

    }

    private void askStatusWhenInUse(Object message) {

    }
}
