package com.zentetix.miacore.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.content.Observer;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.api.providers.ApiProvider;
import com.zentetix.miacore.api.providers.SessionProvider;
import com.zentetix.miacore.api.providers.StorageProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.InstallationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A service to provide authentication, backend calls and session control
 */

public class MIAApiService extends Service {

    //service instance
    private static MIAApiService authService;

    //Data providers
    private ApiProvider api;
    /**
     * The providers and the observer list stay null until initialize runs in onServiceConnected.
     */
    private StorageProvider storage;
    private SessionProvider session;
    private List<Observer> observers;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not recreated until startService is called again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and onServiceConnected accepts only this type.
        return new MIAApiServiceBinder();
    }

    private class MIAApiServiceBinder extends Binder {
        public MIAApiService getService(){
            return MIAApiService.this;
        }
    }

    // api methods

    /**
     * Retrieve service only if started
     * @return the MiaApiService service
     **/
    public static MIAApiService getService(){
        // Binding is asynchronous, so this is null until the connection completes and again after
        // a disconnect; callers must check for null.
        return authService;
    }

    /**
     * Start the MIA Api service
     * @param context app context
     **/
    public static void startService(Context context){
        try{
            Intent intent = new Intent(context, MIAApiService.class);
            // BIND_AUTO_CREATE creates the service on bind, and BIND_ADJUST_WITH_ACTIVITY ties its
            // priority to the client's visible activity.
            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder iService) {
                    if(iService instanceof MIAApiServiceBinder){
                        authService = ((MIAApiServiceBinder)iService).getService();
                        // initialize runs on every reconnection and replaces the providers, which
                        // also drops all existing subscriptions.
                        authService.initialize();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    authService = null;
                }
            }, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
            // Starting the service as well as binding it keeps it running even after every client
            // has unbound.
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Initialize the MIA Api service
     **/
    private void initialize(){

        //Init providers
        api = new ApiProvider(this);
        storage = new StorageProvider(this);
        session = new SessionProvider(this);
        observers = new ArrayList<>();

        Logger.onChannel(Channel.DEBUG, "# service MIAApiService initialized : "+ InstallationUtils.getSessionId());
    }

    /**
     * Call a backend api
     * @param request request to enqueue
     **/
    public void call(Request request){

        // Calls made before the connection completes are dropped, not queued.
        if(api == null)
            return;

        api.enqueue(request);
    }

    /**
     * Call a backend api
     * @param method backend method
     * @param encoding request params encoding
     * @param url request url
     * @param headerPayload request headers
     * @param elasticPayload request body
     * @param queryPayload request query
     * @param resolver request resolver
     **/
    public void call(final Method method, String encoding, String url, final Object headerPayload, final Object elasticPayload, final Object queryPayload, final Response resolver){

        if(api == null)
            return;

        // This request has a null rule, so its URL comes from urlWith and its headers come
        // straight from headerPayload. The wrapper allows a null resolver.
        api.enqueue(new Request(method.getValue(), encoding, url, null, headerPayload, elasticPayload, queryPayload, new Response() {
            @Override
            public void onSuccess(Object data) {
                if(resolver != null){
                    resolver.onSuccess(data);
                }
            }

            @Override
            public void onError(Object error) {
                if(resolver != null){
                    resolver.onError(error);
                }
            }
        }));
    }

    /**
     * Call a backend api
     * @param method backend method
     * @param endpoint request endpoint
     * @param headerPayload request headers
     * @param elasticPayload request body
     * @param queryPayload request query
     * @param request request resolver
     **/
    public void call(final Method method, final Endpoint endpoint, final Object headerPayload, final Object elasticPayload, final Object queryPayload, final Response request){

        if(api == null)
            return;

        // The direct callback runs first, then every observer subscribed to this endpoint gets the
        // same result.
        api.enqueue(new Request(method.getValue(), api.getRoute(endpoint), headerPayload, elasticPayload, queryPayload, new Response() {
            @Override
            public void onSuccess(Object data) {
                if(request != null){
                    request.onSuccess(data);
                }

                for(Observer observer : observers){
                    if(observer != null){
                        // Endpoints are compared by reference, so only the identical Endpoint
                        // object matches.
                        if(observer.getEndpoint() == endpoint && observer.getResponse() != null){
                            observer.getResponse().onSuccess(data);
                        }
                    }
                }
            }

            @Override
            public void onError(Object error) {
                if(request != null){
                    request.onError(error);
                }
                for(Observer observer : observers){
                    if(observer != null){
                        if(observer.getEndpoint() == endpoint && observer.getResponse() != null){
                            observer.getResponse().onError(error);
                        }
                    }
                }
            }
        }));
    }

    /**
     * Attach a listener to retrieve request values
     * @param endpoint listener endpoint
     * @param request listeneR
     **/
    public void subscribe(final Endpoint endpoint, final Response request){

        // Subscriptions are never removed; subscribing twice delivers each result twice.
        observers.add(new Observer(endpoint, request));
    }

    public ApiProvider getApiProvider(){ return api; }

    public StorageProvider getStorageProvider(){ return storage; }

    public SessionProvider getSessionProvider(){ return session; }

}
