/*
 * Reads JSON with org.json for single fields and with Jackson for whole beans, and writes beans
 * back to JSON. The get*3 and getDouble2 helpers parse the whole string for each call and return
 * one field, or null when parsing or lookup fails. The readBean and readBeanArray overloads pick
 * out a JSONObject or JSONArray, turn it back into text, and pass that text to Jackson through
 * newMapper. Failures are printed and logged rather than thrown, so callers see null instead.
 */
package com.melderio.yingxia.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引用jackson
 */
public class JsonUtils
{
    private final static String TAG = JsonUtils.class.getSimpleName();

    public static  Boolean getBoolean3(String jsonString,String field) {
        Boolean b = null;
        try {
            // The input is parsed again on every call, so reading several fields this way parses
            // the string several times.
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing field, or a value that the library cannot coerce to boolean, throws
            // JSONException and leaves b null.
            b = jsonObject.getBoolean(field);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(TAG, "getBoolean:" + e.toString());
        }
        return b;
    }

    public static  Double getDouble2(String jsonString,String field) {
        Double d = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            d = jsonObject.getDouble(field);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(TAG, "getDouble:" + e.toString());
        }
        return d;
    }

    public static  Integer getInt3(String jsonString,String field)
    {
        Integer i = null;
		try {
             JSONObject jsonObject = new JSONObject(jsonString);
			 // The primitive int is boxed, so a successful read never yields null.
			 i = jsonObject.getInt(field);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.debug(TAG, "getInt:" + e.toString());
		}
        return i;
    }

    public static  Long getLong3(String jsonString,String field)
    {
        Long i = null;
		try {
             JSONObject jsonObject = new JSONObject(jsonString);
			 i = jsonObject.getLong(field);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.debug(TAG, "getLong:" + e.toString());
		}
        return i;
    }

    public static  String getString3(String jsonString,String field)
    {
        String date = null;
		try {
             JSONObject jsonObject = new JSONObject(jsonString);
			 date = jsonObject.getString(field);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.debug(TAG, "getString:" + e.toString());
		}
        return date;
    }

    public static <T> T readBean( JSONObject jsonObject, String field,
            Class<T> valueBeanClass)
    {
    	 String json;
		try {
			// Throws when the field is missing or is not an object; both cases return null.
			// Otherwise the object is turned back into text for Jackson.
			json = jsonObject.getJSONObject(field).toString();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "readBean:" + e.toString());
			 return null;
		}
    	 
    	return readBean(json, valueBeanClass);
    }

    public static <T> T
            readBean(String json, Class<T> valueBeanClass)
    {
    	Object obj = null;
        try
        {
           // Unknown properties in the JSON are ignored because of the settings in newMapper.
           obj = newMapper().readValue(json, valueBeanClass);
        } catch (Exception e)
        {
            e.printStackTrace();
        	Logger.debug(TAG, "readBean:" + e.toString());
        }
        // The cast is unchecked; the result is null whenever readValue throws.
        return (T) obj;
    }

    public static <T> ArrayList<T> readBeanArray(JSONObject jsonObject,
            String field, Class<T> valueBeanClass)
    {
    	JSONArray jsonArray;
		try {
			// A missing field or a non-array value returns null before any element is read.
			jsonArray = jsonObject.getJSONArray(field);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "readBeanArray:" + e.toString());
			 return null;
		}
    	
        return readBeanList(jsonArray, valueBeanClass);
    }

    public static <T> ArrayList<T> readBeanArray(String json,
            Class<T> valueBeanClass)
    {
        JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(json);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "readBeanArray:" + e.toString());
			 return null;
		}
        return readBeanList(jsonArray, valueBeanClass);
    }

    /**
     * All-or-nothing: if any element fails to map, the catch discards the partial list and the
     * method returns null.
     */
    public static <T> ArrayList<T> readBeanList(JSONArray jsonArray,
            Class<T> valueBeanClass)
    {
        try
        {
            int length = jsonArray.length();
            ArrayList<T> result = new ArrayList<T>(length);
            ObjectMapper mapper = newMapper();
            for (int i = 0; i < length; i++)
            {
                // Each element's text is parsed on its own, reusing one mapper for the whole
                // array.
                result.add(mapper.readValue(jsonArray.getString(i),
                        valueBeanClass));
            }
            return result;
        } catch (Exception e)
        {
            e.printStackTrace();
			Logger.debug(TAG, "readBeanArray:" + e.toString());
        }
        return null;
    }

    /**
     * Lenient per element: a string that fails to parse is skipped, so ["{...}", "bad", "{...}"]
     * gives a list of 2. Only a failure outside the loop, such as a null list, returns null.
     */
    public static <T> ArrayList<T> readBeanList(
            ArrayList<String> contactsList, Class<T> class1)
    {
        try
        {
            ObjectMapper mapper = newMapper();
            ArrayList<T> result = new ArrayList<T>(contactsList.size());
            for(String contacts : contactsList)
            {
                T o = null;
                try
                {
                    o = mapper.readValue(contacts, class1);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(o != null)
                {
                    result.add(o);
                }
            }
            return result;
        } catch (Exception e)
        {
            e.printStackTrace();
			Logger.debug(TAG, "readBeanArray:" + e.toString());
        }
        return null;
    }

    public static LinkedHashMap<String, Object> readLinkedHashMap(
            String json)
    {
    	LinkedHashMap<String, Object> lhm = null;
        try
        {
             // Nested objects come back as LinkedHashMap and arrays as ArrayList, because of
             // Jackson's default untyped mapping.
             lhm = newMapper().readValue(json, LinkedHashMap.class);
        } catch (Exception e)
        {
            e.printStackTrace();
			Logger.debug(TAG, "readLinkedHashMap:" + e.toString());
        }
        return lhm;
    }

    public static ArrayList<LinkedHashMap<String, Object>>
            readLinkedHashMapList(String json)
    {
    	ArrayList<LinkedHashMap<String, Object>> lhmList = null;
        try
        {
             // The element types follow the JSON: they are maps only where the array holds
             // objects, whatever the declared type says.
             lhmList = newMapper().readValue(json, ArrayList.class);
        } catch (Exception e)
        {
            e.printStackTrace();
			Logger.debug(TAG, "readLinkedHashMap:" + e.toString());
        }
        return lhmList;
    }

    public static String writeBeanToJson(Object obj) {
    	String json = null;
        try {
             // Returns null when serialization fails.
             json = newMapper().writeValueAsString(obj);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "writeBeanToJSON:" + e.toString());
        }
        return json;
    }

    /**
     * Creates a mapper that ignores unknown properties.
     */
    private static ObjectMapper newMapper()
    {
        // A fresh mapper is made on each call; readBeanList creates one and reuses it across its
        // loop.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

}
