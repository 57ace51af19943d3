package com.zentetix.miacore.components.recycler.sections;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class created in order to handle section header, cells
 * and section footer adapted data. Basically this wrapper
 * is used to merge header, section cell and footer data
 * (those data "pieces" usually comes from the web service
 * or local data) into one unique JSONObject used by the
 * MIAListAdapter<V> in order to being able to show, create,
 * instantiate and/or initialize view holder for the recycler
 * view header, section cell and section footer.
 */

public class MIAListSectionWrapper {
    private MIARecyclerViewConfiguration configuration; //general configuration to know
                                                        //which and how headers, sections and footers
                                                        //must be handled by the algorithm

    private int currentUniqueId = 1;  //counter used to generate the uniqueid of header and footer items

    public MIAListSectionWrapper(MIARecyclerViewConfiguration configuration)
    {
        this.configuration = configuration;
    }

    //get the adapted data from a source JSONObject data and config data
    public JSONObject getAdaptedData(JSONObject originalData)
    {
        // Stays null if adapting throws, so any failure below falls back to returning originalData
        // unchanged.
        JSONArray adaptedData = null;

        //if the multi-sections are enabled is because our data comes with the source
        //key containing a JSONArray with all sections data
        if(configuration.isMultiSectionsEnabled())
        {
            try{
                //so we adapt the original data JSONObject
                adaptedData = adaptSectionedData(originalData);
            }
            catch (Throwable tx) {adaptedData = null;}
        }
        else
        {
            try{
                adaptedData = adaptNotSectionedData(originalData);
            }
            catch (Throwable tx) {adaptedData = null;}
        }

        try
        {
            // An empty result means no template matched, so the caller gets the source data as it
            // came.
            if ((adaptedData == null) || (adaptedData.length() == 0))
                return originalData;
            // Result shape is {"data": [items...]} plus "next" and "flag_next" when more pages
            // follow.
            JSONObject _adaptedData = new JSONObject();
            _adaptedData.put("data", adaptedData);

            //merge to the result the next and flag_next keys/values.
            //The important to keep is "next" since is used to indicate when the current list has finished
            _adaptedData = mergeNextObject(_adaptedData, originalData);

            return _adaptedData;
        }
        catch (Throwable tx)
        {
            // Reached only if building the result throws; callers must handle a null return.
            return null;
        }
    }

    /**
     * "next" is copied only when present, non-empty and not "EOF" in any case, so its absence
     * marks the end of the list. "flag_next" is copied only together with "next".
     */
    private JSONObject mergeNextObject(JSONObject _adaptedData, JSONObject data)
    {

        if (data == null)
            return _adaptedData;

        if (_adaptedData == null)
            _adaptedData = new JSONObject();

        // Cleared first so stale paging keys never survive when data has no next page.
        try{_adaptedData.remove("next");}catch (Throwable tx) {}
        try{_adaptedData.remove("flag_next");}catch (Throwable tx) {}

        if (data.optString("next", null) == null)
            return _adaptedData;

        if (data.optString("next", "").equalsIgnoreCase(""))
            return _adaptedData;

        if (data.optString("next", "").equalsIgnoreCase("EOF"))
            return _adaptedData;

        try{

            _adaptedData.put("next", data.optString("next", ""));

            if (data.has("flag_next"))
                _adaptedData.put("flag_next", data.optString("flag_next", ""));
            return _adaptedData;
        }
        catch (JSONException jse)
        {
            return _adaptedData;
        }
    }

    //Handles the case where the data are not sectioned. If nothing can be adapted, the array under the configured
    // source key is used as it is.
    private JSONArray adaptNotSectionedData(JSONObject originalData)
    {
        //create a list of items that will be used for adapting
        //HEADER, SECTION CELL AND FOOTER
        ArrayList<JSONObject> result = new ArrayList<>();

        //checks sections header config data and adapt them
        result.addAll(toList(adaptHF(originalData, configuration.getHeader(), "header")));

        //checks sections item config data and adapt them
        result.addAll(toList(adaptC(originalData, configuration.getCell(), "cell")));

        //checks sections footer config data and adapt them
        result.addAll(toList(adaptHF(originalData, configuration.getFooter(), "footer")));

        // No header, cell or footer matched, so the raw items under the source key are used. If
        // that key is missing or not an array, result becomes null and getAdaptedData returns the
        // original data. Entries that are not objects become null elements.
        if (result.size() == 0)
        {
            try
            {
                result = toList(originalData.optJSONArray(configuration.getSource()));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        //convert the result to JSONArray type
        return toArray(result);
    }

    //Handles the case where the data are sectioned. The configured source key holds an array of sections (or the
    //same array as a JSON string). Each section of this array is adapted into its header, cells and footer, and all
    //of them are put one after the other in the final result.
    private JSONArray adaptSectionedData(JSONObject originalData)
    {
        //if there is no data, we return an empty list
        if ((originalData == null) || (originalData.length() == 0))
            return new JSONArray();

        //create a list of items that will be used for adapting
        //HEADER, SECTION CELL AND FOOTER
        ArrayList<JSONObject> result = new ArrayList<>();

        //gets all similar section content (from the same type, one below each other)
        Object _sectionArrayContent = originalData.opt(configuration.getSource());
        JSONArray sectionArrayContent = null;

        // The source key may hold the array itself or a JSON string of it. In the string case
        // every element must be an object; otherwise Gson throws and getAdaptedData returns the
        // original data.
        if ((_sectionArrayContent != null) && _sectionArrayContent instanceof JSONArray)
            sectionArrayContent = (JSONArray)_sectionArrayContent;
        else if ((_sectionArrayContent != null) && (_sectionArrayContent instanceof String))
        {
            String linkedTreeMapContent = _sectionArrayContent.toString();
            sectionArrayContent = new JSONArray();
            JsonArray linkedTreeMapArray = new JsonParser().parse(linkedTreeMapContent).getAsJsonArray();

            for (int i = 0; i < linkedTreeMapArray.size(); i++) {

                JsonElement currentValue = linkedTreeMapArray.get(i).getAsJsonObject();
                String currentValueToString = currentValue.toString();

                try {
                    sectionArrayContent.put(new JSONObject(currentValueToString));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //if data on the source key don't exists, we return an empty list
        if ((sectionArrayContent == null) || (sectionArrayContent.length() == 0))
            return new JSONArray();

        // Sections that are not objects are skipped. Each section adds its header, cells and
        // footer in that order, so one section's items stay together.
        for (int i = 0; i <  sectionArrayContent.length(); i ++)
        {
            JSONObject sectionObject = sectionArrayContent.optJSONObject(i); //se obtiene el object de la section (por ej header, list, etc...)

            if (sectionObject != null)
            {
                //checks sections header config data and adapt them
                result.addAll(toList(adaptHF(sectionObject, configuration.getHeader(), "header")));

                //checks sections item config data and adapt them
                result.addAll(toList(adaptC(sectionObject, configuration.getCell(), "cell")));

                //checks sections footer config data and adapt them
                result.addAll(toList(adaptHF(sectionObject, configuration.getFooter(), "footer")));
            }
        }

        //convert the result to JSONArray type
        return toArray(result);
    }

    /**
     * Resolves a dot-separated key path: "user.address.city" on {"user":{"address":{"city":"X"}}}
     * gives "X". Any missing segment gives null. Intermediate values may be a JSONObject, a Gson
     * LinkedTreeMap or a JSON string; a value that cannot be parsed becomes an empty object, so
     * the lookup ends in null.
     */
    private static Object getValueWithKeyPath(JSONObject source, String fieldWithPosibleKeyPath)
    {
        StringTokenizer stringTokenizer = new StringTokenizer(fieldWithPosibleKeyPath, ".");
        if (!stringTokenizer.hasMoreTokens())
            return null;

        JSONObject partialObjectResult = source;
        while (stringTokenizer.countTokens() > 1)
        {
            String currentField = stringTokenizer.nextToken();
            if ((partialObjectResult != null) && (partialObjectResult.has(currentField)))
            {
                Object _partialObjectResult = partialObjectResult.opt(currentField);
                JSONObject __partialObjectResult = null;

                if (_partialObjectResult instanceof JSONObject)
                    __partialObjectResult = (JSONObject) _partialObjectResult;
                else if (_partialObjectResult instanceof LinkedTreeMap)
                    __partialObjectResult = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap)_partialObjectResult);
                else
                {
                    try
                    {
                        __partialObjectResult = new JSONObject(_partialObjectResult.toString());
                    }
                    catch (JSONException jse)
                    {
                        __partialObjectResult = new JSONObject();
                    }
                }

                partialObjectResult = __partialObjectResult;
            }
            else
                partialObjectResult = null; //the key path doesn't exist in the source
        }
        String lastField = stringTokenizer.nextToken();

        return  (partialObjectResult != null) ? partialObjectResult.opt(lastField) : null;
    }

    //adapt an H/F data from THE CONFIGURATION TO FINAL RESULT.
    //ChooseTemplate for headers or footer content from a source and config data.
    //sourceObject correspond to the section list item data
    //result is a json of type "js"
    private JSONArray adaptHF(JSONObject sourceObject, JSONObject config, String type)
    {
        // Returns at most one item: the first selector that matches and finds its template wins. A
        // selector matches when it has only an id, or when the value at its key path equals
        // expression ignoring case; any other combination is skipped. No config or no selectors
        // gives an empty array.
        JSONArray result = new JSONArray();

        if (config == null)
            return result;

        //selectors nunca tendria que ser null si se llega aqui, pero sin embargo, hago el checkeo igual
        JSONArray selectors = config.optJSONArray("selectors");
        JSONArray templates = config.optJSONArray("templates"); //templates nunca debe ser null

        if (selectors == null)
            return result;

        //analiza cada uno de los selectors disponibles
        for (int i = 0; i < selectors.length(); i ++)
        {
            if (selectors.optJSONObject(i) == null)
                continue;

            JSONObject currentItem = new JSONObject();

            String id =  selectors.optJSONObject(i).optString("id"); //id del template a escoger (aunque no necesariamente lo escoger)
            String field =  selectors.optJSONObject(i).optString("field", null); //el key path del valor dentro del obj "data" que debe ser el asignado a expresiÃ³n para determinar si id es escogido o no
            String expression =  selectors.optJSONObject(i).optString("expression", null); //exp para determinar el algoritmo a escoger.

            //para cada item del selector eliga si se cumple o no la condicion para obtener el templateid.
            //La condicion para el h/f sera de la forma o tiene solo el id o tiene el expression y el field en => { "id": "id_del_template", "field": "otro.subx.w", "expression": "membership"  }
            if ((id != null) && (field == null) && (expression == null))
            {
                //do nothing in this case since it's the default value
            }
            else if ((id != null) && (field != null) && (expression != null))
            {
                //then checks the template to choose and indicate if this index_sections fullfill the condition.
                if ((getValueWithKeyPath(sourceObject, field) == null) || (!getValueWithKeyPath(sourceObject, field).toString().equalsIgnoreCase(expression)))
                    continue; //no fullfill the condition to be chosen so go to the next selector
            }
            else
                continue; //go to the next selector

            //find the template indicated by the selectors to later assign it to attributeset
            for (int temp = 0; temp < templates.length(); temp++)
            {
                if (templates.optJSONObject(temp) == null)
                    continue;

                // Every template with this id is applied in turn, so when several share it the
                // last one's attributeset wins.
                if ((templates.optJSONObject(temp).optString("id") != null) && templates.optJSONObject(temp).optString("id").equalsIgnoreCase(id))
                {
                    //the id_to_choose correspond to the current template. So we add a "result" where inside we put "attributeset"
                    try {
                        currentItem.put("attributeset", templates.optJSONObject(temp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //handles for not chosenID the bindings (same algorithm)
                    if (templates.optJSONObject(temp).optJSONArray("bindings") != null)
                    {
                        for (int bind = 0; bind < templates.optJSONObject(temp).optJSONArray("bindings").length(); bind++)
                        {
                            if (templates.optJSONObject(temp).optJSONArray("bindings").optJSONObject(bind) == null)
                                continue;

                            String field1 = templates.optJSONObject(temp).optJSONArray("bindings").optJSONObject(bind).optString("field"); //se obtiene el field
                            // The value is read from the top level of sourceObject, not through a
                            // key path; a missing key yields "" and the field is still written.
                            String value1 = sourceObject.optString(templates.optJSONObject(temp).optJSONArray("bindings").optJSONObject(bind).optString("field")); //se obtiene el valor del field

                            if ((field1 != null) && (value1 != null))
                            {
                                try {
                                    currentItem.put(field1, value1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //añadimos asumimos que no existen uniqueid, así que generamos uno propio
                        try {
                            // uniqueid and from are set only when the template has a bindings
                            // array; without one the item carries just attributeset. A uniqueid
                            // bound from the data is kept.
                            if (!currentItem.has("uniqueid"))
                                currentItem.put("uniqueid", "" + currentUniqueId);
                            currentItem.put("from", type);
                            // The counter belongs to the wrapper and is never reset, so ids keep
                            // rising across headers, footers and later getAdaptedData calls.
                            currentUniqueId ++; //incrementamos por si se necesita en una proxima iteración
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            //se escogio un template para este h/f por lo tanto no se necesita seguir analizando.
            //y nos devolvemos result en el caso de header o footer de un solo "item"
            if (currentItem.length() > 0)
            {
                result.put(currentItem);
                break;
            }
        }

        return result;
    }

    ///////////////////////////FUNCION PARA CELDAS//////////////////////////
    //adapt a CELL data.
    //ChooseTemplate for cells from a source and config data.
    //sourceObject correspond to the whole data => js
    //result is a array of json
    private JSONArray adaptC(JSONObject sourceObject, JSONObject config, String from)
    {
        // Each selector names a key in sourceObject holding an array of items, or a string of one;
        // an unparsable string yields no items. For each object item the rules are tried in order,
        // and the first rule whose template exists produces one cell. An item therefore gives at
        // most one cell per selector, and cells are appended in selector order.
        JSONArray result = new JSONArray();

        if (config == null)
            return result;

        //selectors nunca tendria que ser null si se llega aqui, pero sin embargo, hago el checkeo igual
        JSONArray selectors = config.optJSONArray("selectors");
        JSONArray templates = config.optJSONArray("templates"); //templates nunca debe ser null

        if (selectors == null)
            return result;

        //analiza cada uno de los selectors disponibles
        for (int i = 0; i < selectors.length(); i ++)
        {
            if ((selectors.optJSONObject(i) == null) || (selectors.optJSONObject(i).optJSONArray("rules") == null)
                    || selectors.optJSONObject(i).optString("source") == null)
                continue;

            String source  = selectors.optJSONObject(i).optString("source"); //source
            Object __source = (sourceObject == null) ? null : sourceObject.opt(source);
            JSONArray originalSourceData = null;

            if(__source == null)
                continue;
            else if(__source instanceof JSONArray)
                originalSourceData = (JSONArray)  __source;
            else
            {
                try
                {
                    originalSourceData = new JSONArray(__source.toString());
                }
                catch (JSONException je)
                {
                    originalSourceData = new JSONArray();
                }
            }

            //a partir de aqui tengo el null test positivo y puedo recorrer cada item en busca de las celdas......
            for(int data = 0; data < originalSourceData.length(); data ++)
            {
                if (originalSourceData.optJSONObject(data) == null) //para cuando solo es un string pero se considera como un objeto
                    continue;

                //despues que obtuvimos el source, en caso en que haya mas de un rule por cada selector puede haber mas de uno
                //por lo que para un mismo js podria haber mas n num de items
                for(int rule = 0; rule < selectors.optJSONObject(i).optJSONArray("rules").length(); rule ++)
                {
                    if (selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(rule) == null)
                        continue;

                    String id_to_choose = selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(rule).optString("id"); //id del template a escoger (aunque no necesariamente lo escoger)
                    String field = selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(rule).optString("field"); //el key path del valor dentro del obj "data" que debe ser el asignado a expresiÃ³n para determinar si id es escogido o no
                    String expression =  selectors.optJSONObject(i).optJSONArray("rules").optJSONObject(rule).optString("expression"); //exp para determinar el algoritmo a escoger.

                    boolean idHasCondition = ((field != null) && (field.length() > 0) && (originalSourceData.optJSONObject(data).optString(field) == null));

                    if (idHasCondition) //HAY CONDICION SOBRE EL ID PERO EL FIELD NO EXISTE EN EL ITEM
                        continue; //irÃ¡ al siguiente item

                    // A rule matches when the value at its key path equals expression ignoring
                    // case. A rule whose field and expression are both empty always matches, and
                    // optString returns "" for a missing key, so a rule with only an id matches
                    // too.
                    boolean conditionIsChecked = (id_to_choose != null) && (field != null) && (expression != null) && (expression.length() > 0) && (getValueWithKeyPath(originalSourceData.optJSONObject(data), field) != null) && getValueWithKeyPath(originalSourceData.optJSONObject(data), field).toString().equalsIgnoreCase(expression);

                    //si ninguna condicion se ha efecctuado y ademas checkeo que los campos se encuentren todos vacio lo cual me indica
                    //que quiere devolver el id siempre
                    if ((id_to_choose != null) && (field != null) && (field.length() == 0) && (expression != null) && (expression.length() == 0))
                        conditionIsChecked = true;

                    //if con esto ya me puedo ir intentando de una vez hayo el template con el id_to_choose, entonces a su vez el algoritmo
                    if (conditionIsChecked)
                    {
                        //muy bien, aqui debe aÃ±adirse en el result el item realmente y no solo el item correspondiente al "source" ok.
                        for (int temp = 0; temp < templates.length(); temp++)
                        {
                            if (templates.optJSONObject(temp) == null)
                                continue;

                            if ((templates.optJSONObject(temp).optString("id") != null) && templates.optJSONObject(temp).optString("id").equalsIgnoreCase(id_to_choose))
                            {
                                //the id_to_choose correspond to the current template.
                                JSONObject currentItem = createEnhancedObject(originalSourceData.optJSONObject(data), templates.optJSONObject(temp), from);

                                if (currentItem.length() > 0)
                                    result.put(currentItem);

                                //como ya no necesita analizarse nada mas del template pues hago break y salgo.
                                temp = templates.length();
                                // Together with the temp assignment above this ends both loops,
                                // like a double break. A rule that matches but names no existing
                                // template lets the next rule be tried.
                                rule = selectors.optJSONObject(i).optJSONArray("rules").length();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * In the usual case attributeset goes in first, then every item key, then from. An item key
     * named "attributeset" therefore replaces the template, and the from argument always wins over
     * an item's own "from". Items with uniqueid "321654" get from "footer" and "456123" get
     * "header", regardless of the argument.
     */
    private JSONObject createEnhancedObject(JSONObject item, JSONObject template, String from)
    {
        /* Items whose uniqueid is 321654 or 456123 are footer and header content that uses the same
         * template as the section cells. They keep their own data and are marked as footer or header. */

        JSONObject result = new JSONObject();

        if ((item.optString("uniqueid") == null) || (!item.optString("uniqueid").equalsIgnoreCase("321654") && !item.optString("uniqueid").equalsIgnoreCase("456123"))) //NO uniqueid, so usual case
        {
            //so we add a "result" where inside we put "attributeset"
            try {
                result.put("attributeset", template);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //adds all the data from the item inside template
            Iterator<String> keys = item.keys();
            while (keys.hasNext()){
                String k = keys.next();
                Object v = item.opt(k);

                try {
                    result.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                result.put("from", from); //será header, footer, cell
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            //añade todas las propiedades pero añadir obligatoriamente el from!!!!!
            Iterator<String> keys = item.keys();
            while (keys.hasNext()){
                String k = keys.next();
                Object v = item.opt(k);

                try {
                    result.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                if ((item.optString("uniqueid") != null) && item.optString("uniqueid").equalsIgnoreCase("321654"))
                    result.put("from", "footer");
                else if ((item.optString("uniqueid") != null) && item.optString("uniqueid").equalsIgnoreCase("456123"))
                    result.put("from", "header");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    //////////////////////END/////////////////////////////////////
    private ArrayList<JSONObject> toList(JSONArray jsArray)
    {
        // A null array maps to null, not to an empty list; entries that are not objects become
        // null elements.
        if (jsArray == null)
            return null;

        if (jsArray.length() == 0)
            return new ArrayList<>();

        ArrayList<JSONObject> result = new ArrayList<>();

        for (int i = 0; i < jsArray.length(); i ++)
            result.add(jsArray.optJSONObject(i));
        return result;
    }

    private JSONArray toArray(ArrayList<JSONObject> jsList)
    {
        // null maps to null, which getAdaptedData treats like an empty result and answers with the
        // original data.
        if (jsList == null)
            return null;

        if (jsList.size() == 0)
            return new JSONArray();

        JSONArray result = new JSONArray();

        for (int i = 0; i < jsList.size(); i ++)
            result.put(jsList.get(i));
        return result;
    }
}
