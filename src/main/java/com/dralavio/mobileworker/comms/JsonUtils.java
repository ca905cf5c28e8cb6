/*
 * Holds one shared Gson instance, set up once when the class loads, and wraps it in helpers that
 * turn objects into JSON and turn JSON streams into payloads, queue items, session tokens, string
 * arrays and maps. Each concrete payload class is written with an "@type" tag naming its class,
 * and reading into Payload uses that tag to pick the concrete class, so the two adapters must
 * agree on the tag text. Dates are read with the default locale's date format, or as epoch
 * milliseconds when that fails. The shared instance skips static, transient and volatile fields.
 */
package com.dralavio.mobileworker.comms;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.common.model.comm.DataPayload;
import com.dralavio.mobileworker.common.model.comm.KeyValuePayload;
import com.dralavio.mobileworker.common.model.comm.ObjectPayload;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.common.model.comm.PrintReportPayload;
import com.dralavio.mobileworker.common.model.comm.StringPayload;
import com.dralavio.mobileworker.common.model.comm.track.TrackPayload;
import com.dralavio.mobileworker.comms.queue.QueueItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JsonUtils
{
	private static final String TAG = "JsonUtils";

	/**
	 * Built during class initialisation and reused by every helper; a Gson instance can be shared
	 * between threads.
	 */
	private static Gson _gsonInstance = buildGsonInstance();

/**
 * Builds a JSON representation of the passed in {@link Object}.
 *
 *
 * @param object Object to serialize.
 * @return String
 */
	public static String toJson (Object object) {
		return _gsonInstance.toJson(object);
	}
	public static String serializeHashMap(Map map) {
		// The anonymous TypeToken subclass keeps the generic Map<String, String> type, so the raw
		// map is written as that type.
		Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();
		return _gsonInstance.toJson(map, mapType);
	}

/**
 * Deserializes a JSON into a Payload.
 *
 *
 * @param messageBytes Stream containing the JSON.
 * @return Payload
 */
	public static Payload buildPayload (InputStream messageBytes) {
		// With no charset given, the reader decodes with the platform default. The stream is read
		// but left for the caller to close.
		InputStreamReader isr = new InputStreamReader(messageBytes);
		// Asking for Payload.class goes through the @type adapter, so the result is a concrete
		// subclass.
		return _gsonInstance.fromJson(isr, Payload.class);
	}

    public static ObjectPayload buildObjectPayload(InputStream messageBytes) {
        InputStreamReader isr = new InputStreamReader(messageBytes);
        return _gsonInstance.fromJson(isr, ObjectPayload.class);
    }

    /**
 * Deserializes a list of payloads into an array.
 *
 *
 * @param messageBytes Stream containing the JSON.
 * @return Payload[]
 */
	public static Payload[] buildPayloadArray (InputStream messageBytes) {
		InputStreamReader isr = new InputStreamReader(messageBytes);
		// Each element passes through the Payload adapter on its own, so one array can hold
		// several payload kinds.
		return _gsonInstance.fromJson(isr, Payload[].class);
	}

	public static QueueItem[] buildQueueItemArray(InputStream messageBytes) {
		InputStreamReader isr = new InputStreamReader(messageBytes);
		return _gsonInstance.fromJson(isr, QueueItem[].class);
	}

	public static SessionToken buildSessionToken(InputStream messageBytes) {
		InputStreamReader isr = new InputStreamReader(messageBytes);
		return _gsonInstance.fromJson(isr, SessionToken.class);
	}

	public static Map<String, Map<String, Object>> buildScheduledMessageConfig(
			InputStream messageBytes) {
		// Values typed Object come back as Gson's defaults: maps, lists, strings, booleans or
		// doubles.
		Type t = new TypeToken<Map<String, Map<String, Object>>>() {
        }.getType();
		InputStreamReader isr = new InputStreamReader(messageBytes);
		return _gsonInstance.fromJson(isr, t);
	}
	
	public static Map<String, List<Payload>> buildMapStringListPayloads(
			InputStream messageBytes) {
		Type t = new TypeToken<Map<String, List<Payload>>>() {
        }.getType();
		InputStreamReader isr = new InputStreamReader(messageBytes);
		return _gsonInstance.fromJson(isr, t);
	}
	
	public static String[] buildStringArray(InputStream messageBytes) {
		InputStreamReader isr = new InputStreamReader(messageBytes);
		return _gsonInstance.fromJson(isr, String[].class);
	}

	public static Map<String, Object> buildMapStringObject(InputStream messageBytes) {
		Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();
		InputStreamReader isReader = new InputStreamReader(messageBytes);
		return _gsonInstance.fromJson(isReader, mapType);
	}
	
/**
 * Instantiates and configures the {@link Gson} instance.
 *
 * @return Gson
 */
    private static Gson buildGsonInstance() {

        // Shared by the six concrete payload classes registered below and used only for writing.
        JsonSerializer<Payload> payloadJsonSerializer = new JsonSerializer<Payload>() {
            @Override
            public JsonElement serialize(Payload payload, Type type, JsonSerializationContext context) {
                // The tag is the simple class name with a leading dot, so KeyValuePayload gives
                // ".KeyValuePayload".
                String payloadClass = "." + payload.getClass().getSimpleName();
                // Any class name containing "Track" gets a "track" segment: TrackPayload becomes
                // ".track.TrackPayload", which is the tag the deserializer checks for.
                if (payloadClass.contains("Track")) {
                    payloadClass = "." + "track" + payloadClass;
                }
                // A separate plain Gson does the field mapping, because serialising through the
                // context would come back to this adapter. As a result, nested values skip the
                // custom adapters and the shared instance's volatile exclusion.
                JsonElement je = new Gson().toJsonTree(payload);
                // there are cases when extra payloads may exist as ObjectPayloads
                if (payload instanceof DataPayload) {
                    // The plain Gson writes the nested extraPayload without a tag, so it is tagged
                    // ".ObjectPayload" here and is later read back as an ObjectPayload.
                    JsonElement extraPayloadElement = je.getAsJsonObject().get("extraPayload");
                    if (extraPayloadElement != null && !extraPayloadElement.isJsonNull()) {
                        extraPayloadElement.getAsJsonObject().addProperty("@type", ".ObjectPayload");
                    }
                }
                je.getAsJsonObject().addProperty("@type", payloadClass);
                return je;
            }
        };
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            // A date-only format in the device's default locale.
            DateFormat format = DateFormat.getDateInstance();

            // synchronized: the one format is shared by every thread using this Gson instance
            @Override
            public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                String name = json.getAsString();
                Date date = null;
                try {
                    date = this.format.parse(name);
                } catch (ParseException e) {
                    Log.d(TAG, e.getMessage() + "-> parsing it as a long");
                    // Fallback for numeric text: "86400000" fails the date format and becomes that
                    // many milliseconds after the epoch. Text that is neither form throws
                    // NumberFormatException.
                    date = new java.util.Date(Long.parseLong(json.getAsString()));
                }

                return date;
            }

        });

        // These registrations cover writing only. Reading into Payload goes through the adapter
        // below, while reading an exact class such as ObjectPayload uses Gson's default mapping.
        builder.registerTypeAdapter(StringPayload.class, payloadJsonSerializer);
        builder.registerTypeAdapter(ObjectPayload.class, payloadJsonSerializer);
        builder.registerTypeAdapter(KeyValuePayload.class, payloadJsonSerializer);
        builder.registerTypeAdapter(TrackPayload.class, payloadJsonSerializer);
        builder.registerTypeAdapter(PrintReportPayload.class, payloadJsonSerializer);
        builder.registerTypeAdapter(DataPayload.class, payloadJsonSerializer);

        // Register an adapter that picks the concrete payload class from the
        // "@type" property
        builder.registerTypeAdapter(Payload.class, new JsonDeserializer<Payload>() {
            @Override
            public Payload deserialize(JsonElement jsonElement,
                                       Type type,
                                       JsonDeserializationContext jsonDeserializationContext)
                    throws JsonParseException {
                // Any tag not matched below, or no tag, yields StringPayload.
                Class deserializeClass = StringPayload.class;
                // toString returns the JSON text with its quotes, which is why the comparisons
                // below include escaped quote characters; a missing tag reads as "null".
                String className = String.valueOf(jsonElement.getAsJsonObject().get("@type"));
                // remove "@type" field from json object not to clutter the generated classes
                jsonElement.getAsJsonObject().remove("@type");
                // Example: the tag ".track.TrackPayload" fails the first four tests and selects
                // TrackPayload, while an unknown tag falls through to StringPayload.
                if (className.equals("\".KeyValuePayload\"")) {
                    deserializeClass = KeyValuePayload.class;
                } else if (className.equals("\".ObjectPayload\"")) {
                    deserializeClass = ObjectPayload.class;
                } else if (className.equals("\".DataPayload\"")) {
                    deserializeClass = DataPayload.class;
                } else if (className.equals("\".PrintReportPayload\"")) {
                    deserializeClass = PrintReportPayload.class;
                } else if (className.equals("\".track.TrackPayload\"")) {
                    deserializeClass = TrackPayload.class;
                }

                // The context is asked for the concrete class, not Payload, so this adapter is not
                // entered again for the same object.
                return jsonDeserializationContext.deserialize(jsonElement, deserializeClass);
            }
        });

        // for regular serializable object, use Object type adapter
        builder.registerTypeAdapter(Serializable.class, new JsonDeserializer<Serializable>() {
            @Override
            public Serializable deserialize(JsonElement jsonElement,
                                            Type type,
                                            JsonDeserializationContext jsonDeserializationContext)
                    throws JsonParseException {
                // A field declared as Serializable is read as a plain Object, which yields Gson's
                // default maps, lists, strings, booleans or doubles instead of failing on the
                // interface type.
                return (Serializable) jsonDeserializationContext.deserialize(jsonElement, Object.class);
            }
        });

        // Replaces Gson's default exclusion of static and transient fields and adds volatile to
        // it.
        builder.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE);

        return builder.create();
    }
}
