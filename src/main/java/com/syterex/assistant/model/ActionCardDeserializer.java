/*
 * Gson deserializer that reads the mType field to choose the concrete ActionCard class, then hands
 * the whole object to the context to deserialize as that class.
 */
package com.syterex.assistant.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ActionCardDeserializer implements JsonDeserializer<ActionCard> {
    @Override
    public ActionCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement elm = jsonObject.get("mType");

        if (elm != null) {
            String value = elm.getAsString();

            switch (value) {
                case "PurchaseProActionCard":
                    return context.deserialize(jsonObject, PurchaseProActionCard.class);
                case "AirpodsConnectionActionCard":
                    return context.deserialize(jsonObject, AirpodsConnectionActionCard.class);
            }
        }

        // A missing mType field or an unrecognised value gives null rather than a card.
        return null;
    }
}
