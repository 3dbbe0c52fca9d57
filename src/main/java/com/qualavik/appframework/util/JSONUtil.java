/*
 * JSON helpers built on org.json. One group reads a JSON object from a zip entry. Another group
 * wraps getters so they return null or a caller default instead of throwing. A third group inserts
 * or removes JSONArray elements by building new arrays. parseDataObject binds a JSONObject onto a
 * new instance: it walks the class and its superclasses, and handleDataAnnotation converts the
 * value of each @Data field by its type, recursing through parseDataObject for arrays and nested
 * types, then calls a public regulate() if there is one. Failures are mostly printed and turned
 * into null or defaults; the two-argument point getters throw instead.
 */
package com.qualavik.appframework.util;

import android.graphics.Point;
import android.graphics.PointF;

import com.qualavik.appframework.annotation.Data;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONUtil {
	// Opens the archive by path and delegates; the finally block closes it on every path, and any
	// failure yields null after printing the stack trace.
	public static JSONObject parseJSONStringFromZipFile(String zipFilePath, String inner) {
		ZipFile zipFile = null;
		JSONObject result = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			result = JSONUtil.parseJSONStringFromZipFile(zipFile, inner);
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		finally {
			if(zipFile != null) {
				try { zipFile.close(); } catch(Throwable ignored) {}
			}
		}
		return result;
	}
	
	// Reads the whole entry into a buffer sized by its uncompressed size and parses it as UTF-8; a
	// missing entry raises an IOException that the catch turns into a null result.
	public static JSONObject parseJSONStringFromZipFile(ZipFile zipFile, String inner) {
		InputStream in = null;
		JSONObject result = null;
		try {
			ZipEntry entry = zipFile.getEntry(inner);
			if(entry != null) {
				in = zipFile.getInputStream(entry);
				int size = (int)entry.getSize();
				byte[] buf = new byte[size];
				int pos = 0;
				// A single read may return fewer bytes than requested, so the loop keeps reading
				// until size bytes are collected.
				while(pos < size) {
					int n = in.read(buf, pos, size - pos);
					pos += n;
				}
				String json = new String(buf, "utf-8");
				result = new JSONObject(json);
			}
			else {
				throw new IOException("Invalid Zip File Format");
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		// Sits after the catch, which does not rethrow, so the stream is closed whether or not
		// parsing succeeded.
		FileUtil.safeCloseInputStream(in);
		return result;
	}
	
	// Edits the array in place: elements from pos onward shift one slot right, then obj fills the
	// gap, e.g. [a,b,c] with pos 1 becomes [a,obj,b,c]; a pos past the end is clamped to append.
	public static void insertJSONObjectToArray(JSONArray array, JSONObject obj, int pos) {
		int n = array.length();
		if(pos > n) pos = n;
		try {
			for(int i=n-1;i>=pos;i--) {
				Object o = array.get(i);
				array.put(i + 1, o);
			}
			array.put(pos, obj);
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public static JSONObject parseJSONString(String json) {
        // Null, empty and malformed input all yield null, so callers need only a null check.
        if(json == null || json.length() == 0) return null;
        try {
        	return new JSONObject(json);
        }
        catch(JSONException ex) {
        	return null;
        }		
	}
	
	public static long getJsonLong(JSONObject obj, String name, long defaultValue) {
		// isNull is true for both a missing key and JSON null, and both return the default; a
		// value that cannot be read as a long also falls back to it.
		if(obj.isNull(name)) return defaultValue;
		try {
			return obj.getLong(name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static int getJsonInt(JSONObject obj, String name, int defaultValue) {
		if(obj.isNull(name)) return defaultValue;
		try {
			return obj.getInt(name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static boolean getJsonBool(JSONObject obj, String name, boolean defaultValue) {
		if(obj.isNull(name)) return defaultValue;
		try {
			return obj.getBoolean(name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static double getJsonDouble(JSONObject obj, String name, double defaultValue) {
		if(obj.isNull(name)) return defaultValue;
		try {
			return obj.getDouble(name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static float getJsonFloat(JSONObject obj, String name, float defaultValue) {
		// Reads through the double getter and then narrows, so the default makes the same round
		// trip.
		return (float)getJsonDouble(obj, name, defaultValue);
	}

	// Expects a "x,y" string, e.g. "10,20" gives Point(10,20); extra tokens are ignored, and a
	// token Integer.valueOf rejects, such as " 20", throws NumberFormatException rather than
	// JSONException.
	public static Point getJsonPoint(JSONObject obj, String name) throws JSONException {
		String s = obj.getString(name);
		if(StringUtil.isEmpty(s)) {
			throw new JSONException("Invalid JSON Format");
		}
		String[] tokens = s.split(",");
		if(tokens.length < 2) {
			throw new JSONException("Invalid JSON Format");
		}
		int x = Integer.valueOf(tokens[0]);
		int y = Integer.valueOf(tokens[1]);
		return new Point(x, y);
	}

	public static PointF getJsonPointF(JSONObject obj, String name) throws JSONException {
        String s = obj.getString(name);
        if(StringUtil.isEmpty(s)) {
            throw new JSONException("Invalid JSON Format");
        }
        String[] tokens = s.split(",");
        if(tokens.length < 2) {
            throw new JSONException("Invalid JSON Format");
        }
        float x = Float.valueOf(tokens[0]);
        float y = Float.valueOf(tokens[1]);
        return new PointF(x, y);
    }

	// Only JSONException falls back to the default; a non-numeric token still propagates as
	// NumberFormatException.
	public static PointF getJsonPointF(JSONObject obj, String name, PointF defaultValue) {
		try {
			return getJsonPointF(obj, name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static Point getJsonPoint(JSONObject obj, String name, Point defaultValue) {
		try {
			return getJsonPoint(obj, name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static String getJsonString(JSONObject obj, String name, String defaultValue) {
		if(obj.isNull(name)) return defaultValue;
		try {
			return obj.getString(name);
		}
		catch(JSONException ex) {
			return defaultValue;
		}
	}

	public static String getJsonString(JSONObject obj, String name) {
		return getJsonString(obj, name, null);
	}

	// Null when the key is missing or its value is not an object.
	public static JSONObject getJsonObject(JSONObject parent, String name) {
		try {
			return parent.getJSONObject(name);
		}
		catch(JSONException ex) {
			return null;
		}
	}

	public static JSONArray getJsonArray(JSONObject parent, String name) {
		try {
			return parent.getJSONArray(name);
		}
		catch(JSONException ex) {
			return null;
		}
	}

	public static JSONObject getJsonObject(JSONArray parent, int n) {
		try {
			return parent.getJSONObject(n);
		}
		catch(JSONException ex) {
			return null;
		}
	}

	public static String getJsonString(JSONArray parent, int n) {
		try {
			return parent.getString(n);
		}
		catch(JSONException ex) {
			return null;
		}
	}

	// Returns the first object whose key holds an equal string; value must be non-null, and a
	// non-object element ends the search with null.
	public static JSONObject findJSONObject(JSONArray ary, String key, String value) {
		int n = ary.length();
		try {
			for(int i=0;i<n;i++) {
				JSONObject obj = ary.getJSONObject(i);
				if(obj.has(key) && value.equals(obj.getString(key)))
					return obj;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	// Same search as findJSONObject but returns the index, or -1 when nothing matches or an
	// element is not an object.
	public static int findJSONObjectIndex(JSONArray ary, String key, String value) {
		int n = ary.length();
		try {
			for(int i=0;i<n;i++) {
				JSONObject obj = ary.getJSONObject(i);
				if(obj.has(key) && value.equals(obj.getString(key)))
					return i;
			}
		} catch (JSONException e) {
		}
		return -1;
	}

	// Builds a new array without index n and leaves the input untouched; an n outside the range
	// copies every element.
	public static JSONArray removeJSONObject(JSONArray ary, int n) {
		JSONArray out = new JSONArray();
		int max = ary.length();
		for(int i=0;i<max;i++) {
			if(i == n) continue;
			JSONObject js = JSONUtil.getJsonObject(ary, i);
			out.put(js);
		}
		return out;
	}

	// obj lands at pos, at the end when pos is the length.
	public static JSONArray insertJSONObject(JSONArray ary, int pos, JSONObject obj) {
		JSONArray out = new JSONArray();
		int max = ary.length();
		for(int i=0;i<max;i++) {
			if(i == pos) {
				out.put(obj);
			}
			JSONObject js = JSONUtil.getJsonObject(ary, i);
			out.put(js);
		}
		if(pos == max) out.put(obj);
		return out;
	}

	// String counterpart of insertJSONObject, e.g. [a,b] with pos 1 gives [a,value,b]; a pos
	// outside 0..length drops the value.
	public static JSONArray insertJSONString(JSONArray ary, int pos, String value) {
		JSONArray out = new JSONArray();
		int max = ary.length();
		for(int i=0;i<max;i++) {
			if(i == pos) {
				out.put(value);
			}
			String s = JSONUtil.getJsonString(ary, i);
			out.put(s);
		}
		if(pos == max) out.put(value);
		return out;
	}

	public static JSONArray removeString(JSONArray ary, int n) {
		JSONArray out = new JSONArray();
		int max = ary.length();
		for(int i=0;i<max;i++) {
			if(i == n) continue;
			String s = JSONUtil.getJsonString(ary, i);
			out.put(s);
		}
		return out;
	}

	// A null array gives -1; value must be non-null because equals is called on it.
	public static int findString(JSONArray ary, String value) {
		if(ary == null) return -1;
		int n = ary.length();
		for(int i=0;i<n;i++) {
			String s = JSONUtil.getJsonString(ary, i);
			if(value.equals(s))
				return i;
		}
		return -1;
	}

	@SuppressWarnings("unused")
	public static Object parseDataObject(Class<?> clazz, Object value) {
		if(value instanceof JSONObject == false) {
			return value;
		}
		
		try {
			Object result = clazz.newInstance();
			Class _CurClass = result.getClass();
			// Walks up through every superclass so that inherited @Data fields are bound as well.
			while(_CurClass != null) {
				Field[] fields = _CurClass.getDeclaredFields();
				for(Field field: fields) {
					Data data = field.getAnnotation(Data.class);
					handleDataAnnotation(result, field, data, (JSONObject)value);			
				}
				_CurClass = _CurClass.getSuperclass();
			}
			try {
				// getMethod finds only public methods; a class without regulate() is returned
				// unchanged.
				Method m = result.getClass().getMethod("regulate");
				m.setAccessible(true);
				m.invoke(result);
			}
			catch(NoSuchMethodException ignored) {
			}
			return result;
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	static void handleDataAnnotation(Object obj, Field field, Data data, JSONObject jsonObject) {
		if(data == null || jsonObject == null) return;
		
		String name = data.value();
		// An empty annotation value means the JSON key is the field name; a defValue of "null"
		// means no default.
		if(name.length() == 0) name =  field.getName();	
		String defValue = data.defValue();
		if("null".equals(defValue)) defValue = null;
		Class _type = field.getType();
		field.setAccessible(true);
		try {
			String s;
			if(_type == boolean.class || _type == Boolean.class) {
				s = getJsonString(jsonObject, name, defValue);
				boolean bval = false;
				// Only "Y", "1" or "true" give true; any other text, or a missing key without a
				// default, gives false.
				if(s != null && (s.equals("Y") || s.equals("1") || s.equals("true")))
					bval = true;
				field.setBoolean(obj, bval);
			}
			else if(_type == int.class || _type == Integer.class) {
				if(data.scale() == 1) {
					// defValue is parsed as an int; text it cannot parse throws, is caught below
					// and leaves the field unchanged.
					int ival = getJsonInt(jsonObject, name, defValue != null ? Integer.valueOf(defValue) : 0);
					field.setInt(obj, ival);
				}
				else {
					int val = getJsonInt(jsonObject, name, defValue != null ? Integer.valueOf(defValue) : 0);
					// The JSON number is multiplied by scale and truncated, e.g. 7 with a scale of
					// 0.5 gives 3.5, stored as 3.
					int ival = (int)(val * data.scale());
					field.setInt(obj, ival);
				}
			}
			else if(_type == float.class || _type == Float.class) {
				if(data.scale() == 1) {
					float fval = getJsonFloat(jsonObject, name, defValue != null ? Float.valueOf(defValue) : 0);
					field.setFloat(obj, fval);
				}
				else {
					float val = getJsonFloat(jsonObject, name, defValue != null ? Float.valueOf(defValue) : 0);
					float fval = (float)(val * data.scale());
					field.setFloat(obj, fval);
				}
			}
			else if(_type == double.class || _type == Double.class) {
				if(data.scale() == 1) {
					double fval = getJsonDouble(jsonObject, name, defValue != null ? Double.valueOf(defValue) : 0);
					field.setDouble(obj, fval);
				}
				else {
					double val = getJsonDouble(jsonObject, name, defValue != null ? Double.valueOf(defValue) : 0);
					double fval = val * data.scale();
					field.setDouble(obj, fval);
				}
			}
			else if(_type == long.class || _type == Long.class) {
				if(data.scale() == 1) {
					long val = getJsonLong(jsonObject, name, defValue != null ? Long.valueOf(defValue) : 0);
					field.setLong(obj, val);
				}
				else {
					long val = getJsonLong(jsonObject, name, defValue != null ? Long.valueOf(defValue) : 0);
					long val2 = (long)(val * data.scale());
					field.setLong(obj, val2);
				}
			}
			else if(_type == String.class) {
				s = getJsonString(jsonObject, name, defValue);
				field.set(obj, s);
			}
			else if(_type.isEnum()) {
				// Uses the first public method returning the enum type with one String parameter,
				// such as valueOf, and calls it with the JSON string; valueOf is static, so the
				// receiver is ignored.
				Method[] methods = _type.getMethods();
				for(Method m: methods) {
					if(m.getReturnType() == _type) {
						Class<?>[] types = m.getParameterTypes();
						if(types != null && types.length == 1 && types[0] == String.class) {
							Object o = m.invoke(obj, new Object[] {getJsonString(jsonObject, name, defValue)});
							field.set(obj, o);
							break;
						}
					}
				}
			}
			else if(_type.isArray()) {
				Class _itemType = _type.getComponentType();
				// A missing key leaves the field unchanged; a JSONArray is converted element by
				// element, while any other value is assigned directly.
				Object value = jsonObject.has(name) ? jsonObject.get(name) : null;		// value == null인 경우 처리
				if(value != null) { 
					if(value instanceof JSONArray) {
						JSONArray ary = (JSONArray)value;
						int max = ary.length();
						// The cast to Object[] holds only for array fields whose element type is
						// not primitive.
						Object[] array = (Object[])Array.newInstance(_itemType, max);
						for(int i=0;i<max;i++) {
							// Elements that are objects become new instances of the element type;
							// getJsonObject returns null for any other element.
							Object o = JSONUtil.parseDataObject(_itemType, JSONUtil.getJsonObject(ary, i));
							array[i] = o;
						}
						field.set(obj, array);
					}
					else {
						field.set(obj, value);
					}
				}
			}
			else {
				// "-" binds the same JSON object into the nested type, so its keys are read from
				// the parent object.
				if("-".equals(name)) {
					field.set(obj, JSONUtil.parseDataObject(_type, jsonObject));		// jsonobject를 바로 사용하라는 뜻
				}
				else {
					// jsonObject.get throws for a missing key; the catch below leaves the field
					// unchanged.
					field.set(obj, JSONUtil.parseDataObject(_type, jsonObject.get(name)));		// REF type인 경우, DataObject를 생성한다.
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
