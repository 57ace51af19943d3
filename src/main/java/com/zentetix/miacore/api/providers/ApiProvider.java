/*
 * Builds a route table from the raw JSON resource api_client_conf and runs a Volley request queue
 * that callers submit requests to. The constructor reads each API entry's encoding and base_url
 * plus every route's path and GET/POST objects into Route objects in one map keyed by route name.
 * It then starts the queue over a disk cache and a HurlStack network. getRoute turns an Endpoint
 * into its map key through Mapper, and enqueue hands requests to the already started queue.
 */
package com.zentetix.miacore.api.providers;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Mapper;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Route;
import com.zentetix.miacore.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ApiProvider {
    private Context context;
    private Map<String, Route> routes;

    private RequestQueue requestQueue;
    private Cache cache;
    private Network network;

    public ApiProvider(Context context) {
        this.context = context;

        routes = new HashMap<>();
        // Cargar rutas de api_client_conf
        final JSONObject apisConfig = FileUtils.readJSONFromRaw(context, R.raw.api_client_conf);
        final Iterator<String> apisNames = apisConfig.keys();
        while(apisNames.hasNext()) {
            // Obtener configuracion de api
            final JSONObject apiConfig = apisConfig.optJSONObject(apisNames.next());
            // API entries that are not objects or have no "routes" object are skipped without
            // error.
            if(apiConfig==null||apiConfig.optJSONObject("routes")==null) {
                continue;
            }

            final Iterator<String> routesNames = apiConfig.optJSONObject("routes").keys();
            // Routes from every API share one map keyed only by route name, so a name repeated in
            // a later API replaces the earlier Route.
            while(routesNames.hasNext()) {
                // Obtener nombre de la ruta
                final String routeKey = routesNames.next();
                // Obtener configuracion de ruta
                final JSONObject routeConfig = apiConfig.optJSONObject("routes").optJSONObject(routeKey);
                // Non-object route entries are skipped; missing encoding falls back to "utf-8",
                // missing base_url and path to an empty string, and a missing GET or POST object
                // is passed as null.
                if(routeConfig==null) {
                    continue;
                }
                // Cargar ruta en el HashMap
                this.routes.put(
                        routeKey,
                        new Route(
                                apiConfig.optString("encoding", "utf-8"),
                                apiConfig.optString("base_url", ""),
                                routeConfig.optString("path", ""),
                                routeConfig.optJSONObject("GET"),
                                routeConfig.optJSONObject("POST")
                        )
                );
            }
        }

        // The cache lives in "mia_api_volley" under the app cache directory and is capped at
        // 16*1024*1024 = 16,777,216 bytes.
        this.cache = new DiskBasedCache(new File(context.getCacheDir(), "mia_api_volley"), 16*1024*1024);
        this.network = new BasicNetwork(new HurlStack());

        this.requestQueue = new RequestQueue(cache, network);
        // The queue must be started before it dispatches anything, so requests passed to enqueue
        // are sent as soon as they are added.
        this.requestQueue.start();
    }

    public Route getRoute(Endpoint endpoint) {
        if(this.routes==null) {
            return null;
        }

        // Returns null when the mapped key has no loaded route.
        return this.routes.get(Mapper.getValueOf(endpoint));
    }

    public void enqueue(Request request) {
        if(this.requestQueue==null) {
            return;
        }

        this.requestQueue.add(request);
    }
}
