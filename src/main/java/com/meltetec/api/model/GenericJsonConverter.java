/*
 * Fills model objects from org.json objects by reflection: each key is turned from snake_case into
 * a camelCase field name, looked up on the target's class and set after a type-specific
 * conversion. Subclasses either inherit the lenient default loadFromJson or call
 * populateObjectFromJson with names to skip and then parse nested objects by hand.
 * extractObjectsFromArray builds lists of any JsonConverter through its no-arg constructor, and
 * toString prints fields found by the same lookup rule that populateParent selects.
 */
package com.meltetec.api.model;

import com.meltetec.api.Constants;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericJsonConverter implements JsonConverter {
	
	@Override
	public void loadFromJson(JSONObject json) throws JSONException {
		populateObjectFromJson(this, json, true);
	}
	
	/**
	 * Ignore names are compared with the translated field name, not the raw key. With
	 * skipNoSuchField false an unknown key aborts the load; reflection, date parse and JSON errors
	 * are all rethrown as IllegalArgumentException.
	 */
	protected void populateObjectFromJson(Object target, JSONObject json, boolean skipNoSuchField, String... ignoreFieldNames) {
		Iterator<String> iter = json.keys();
		List<String> ignored = Arrays.asList(ignoreFieldNames);
		Class<?> type = null;
		String key = null;
		try {
			while(iter.hasNext()) {
				key = iter.next();
				String fieldName = translateFieldName(key);
				if(!ignored.contains(fieldName)) {		
					try {
						final Field field;
						// getField sees only public fields, inherited ones included;
						// getDeclaredField sees private fields of the target's own class alone, so
						// private superclass fields are not filled.
						if (populateParent()) {
							field = target.getClass().getField(fieldName);
						} else {
							field = target.getClass().getDeclaredField(fieldName);
						}
						// Needed because the model fields are private.
						field.setAccessible(true);
						type = field.getType();
						if(type.equals(boolean.class)){
							field.set(target, json.optBoolean(key));
						} else if(type == Date.class){
							String value = json.optString(key);
							// A blank string leaves the field unchanged; other text must match
							// Constants.TIME_FMT or the ParseException is rethrown.
							if(value != "null" && value.trim().length() > 0){
								field.set(target, Constants.TIME_FMT.parse(json.getString(key)));
							}
						} else if(type.equals(int.class)){
							// Numbers pass through optDouble and are truncated, so 4.9 becomes 4;
							// a missing or non-numeric value gives NaN, which casts to 0.
							field.set(target, (int)json.optDouble(key));
						} else if (type.equals(double.class)) {
							field.set(target, json.optDouble(key));
						} else {
							// Other types get the raw JSON value, so a value whose class does not
							// fit the field fails in field.set; JSON null leaves the field
							// untouched.
							if(!json.isNull(key)){
								field.set(target, json.get(key));
							}
						}
					} catch (SecurityException e) {
						throw new IllegalArgumentException("Couldn't translate values to " + target.getClass() + ", key: " + key + " causing SecurityException, value: " + json.get(key), e);
					} catch (NoSuchFieldException e) {
						if(!skipNoSuchField){
							throw new IllegalArgumentException("Couldn't translate values to " + target.getClass() + ", key: " + key + " field doesn't exist: " + fieldName, e);
						}
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException("Couldn't translate values to " + target.getClass() + ", key: " + key + " causing IllegalArgumentException, value: " + json.get(key), e);
					} catch (IllegalAccessException e) {
						throw new IllegalArgumentException("Couldn't translate values to " + target.getClass() + ", key: " + key + " causing IllegalAccessException, value: " + json.get(key), e);
					} catch (ClassCastException e){
						throw new IllegalArgumentException("Couldn't transalte values to " + target.getClass() + ", key: " + key + " is of type: " + json.get(key).getClass() + " and field is of type: " + type);
					} catch (ParseException e) {
						throw new IllegalArgumentException("Couldn't translate values to " + target.getClass() + ", key: " + key + " causing ParseException, value: " + json.get(key), e);
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("Couldn't populate object, invalid JSON", e);
		}
	}
	
	// Converts snake_case keys to camelCase field names
	private static String translateFieldName(String key) {
		char c;
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<key.length();i++){
			c = key.charAt(i);
			switch(c) {
				case '_':
					// The character after an underscore is upper-cased and the underscore dropped,
					// so member_since becomes memberSince; a trailing underscore makes charAt(i+1)
					// throw StringIndexOutOfBoundsException.
					buf.append(Character.toUpperCase(key.charAt(i+1)));
					i++;
					break;
				default:
					buf.append(c);
					break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * Every element must be a JSONObject and the class needs an accessible no-arg constructor; the
	 * list keeps the array's order.
	 */
	protected final static <T extends JsonConverter> ArrayList<T> extractObjectsFromArray(Class<T> clazz, JSONArray array) throws JSONException {
		ArrayList<T> retVal = new ArrayList<T>(array.length());
		for(int i=0;i<array.length();i++) {
			JSONObject resultObj = array.getJSONObject(i);
			T newInst = null;
			
			try {
				newInst = clazz.newInstance();
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Couldn't create instance of class (" + clazz.getName() + ") make sure it is publically accessible");
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("Couldn't create instance of class (" + clazz.getName() + ") make sure it has a zero-args constructor");
			}
			newInst.loadFromJson(resultObj);
			retVal.add(newInst);
		}
		
		return retVal;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
	    String newLine = System.getProperty("line.separator");
	    result.append( this.getClass().getName() + " Object {" );
	    result.append(newLine);

	    final Field[] fields;
	    // Same lookup rule as populateObjectFromJson, so the printout covers the fields loading
	    // could fill.
	    if (populateParent()) {
	    	fields = this.getClass().getFields();
	    } else {
	    	fields = this.getClass().getDeclaredFields();
	    }

	    for (Field field : fields) {
	      result.append("  ");
	      try {
	        result.append( field.getName() );
	        result.append(": ");
	        //requires access to private field:
	        field.setAccessible(true);
	        result.append( field.get(this) );
	      } catch ( IllegalAccessException ex ) {
	        // An unreadable field prints with an empty value and the loop goes on.
	        System.out.println(ex);
	      }
	      result.append(newLine);
	    }
	    result.append("}");

	    return result.toString();
	}

	/**
	 * Subclasses return true to work on public fields, inherited ones included, instead of their
	 * own declared fields.
	 */
	public boolean populateParent() {
		return false;
	}
}
