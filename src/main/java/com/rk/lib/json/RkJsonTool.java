/*
 * Wraps org.json so callers can read nested values without handling JSONException. parse stores
 * one root object in the instance, and the static helpers step from any object or array to a child
 * or a typed value. Each helper returns null or the caller's default when an argument is null or
 * the lookup throws, after printing the stack trace. A chain such as getObject, getArray, arrayAt
 * and intAttribute therefore ends in the default when any step fails.
 */
package com.rk.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * JsonTool to easy parse json data
 * 
 */

public class RkJsonTool
{
	/**
	 * Root from the last successful parse; null until one succeeds.
	 */
	protected JSONObject m_json;

	public boolean parse(String jsonString)
	{
		boolean result = true;
		try
		{
			m_json = new JSONObject(jsonString);
		} catch (JSONException e)
		{
			// A failed parse returns false but keeps any earlier root, so getRoot can still return
			// the previous document.
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public JSONObject getRoot()
	{
		return m_json;
	}

	public static JSONObject getObject(JSONObject root, String key)
	{
		JSONObject result = null;
		if (root != null && key != null)
		{
			try
			{
				result = root.getJSONObject(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static JSONArray getArray(JSONObject root, String key)
	{
		JSONArray result = null;
		if (root != null && key != null)
		{
			try
			{
				result = root.getJSONArray(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static JSONObject arrayAt(JSONArray array, int position)
	{
		JSONObject result = null;
		if (array != null)
		{
			try
			{
				// A position outside the array, or an element that is not an object, throws and
				// yields null.
				result = array.getJSONObject(position);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static int intAttribute(JSONObject parent, String key, int defaultValue)
	{
		// For example intAttribute(obj, "n", 7) gives 7 when obj is null or has no "n" key.
		int result = defaultValue;
		if (parent != null && key != null)
		{
			try
			{
				result = parent.getInt(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean boolAttribute(JSONObject parent, String key, boolean defaultValue)
	{
		boolean result = defaultValue;
		if (parent != null && key != null)
		{
			try
			{
				result = parent.getBoolean(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static double doubleAttribute(JSONObject parent, String key, double defaultValue)
	{
		double result = defaultValue;
		if (parent != null && key != null)
		{
			try
			{
				result = parent.getDouble(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static long longAttribute(JSONObject parent, String key, long defaultValue)
	{
		long result = defaultValue;
		if (parent != null && key != null)
		{
			try
			{
				result = parent.getLong(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String textAttribute(JSONObject parent, String key, String defaultValue)
	{
		String result = defaultValue;
		if (parent != null && key != null)
		{
			try
			{
				String tmp = parent.getString(key);
				if (tmp != null)
				{
					result = tmp;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
}
