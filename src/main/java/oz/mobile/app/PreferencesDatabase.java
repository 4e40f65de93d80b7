package oz.mobile.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Keeps each value as Gson JSON text in the SharedPreferences file named by the database name.
 * Each call fetches the file afresh with MODE_MULTI_PROCESS, so the platform reloads it if another
 * process changed it.
 */
public class PreferencesDatabase 
{
	/*===============================================================================================
	 * CLASS FIELDS VARIABLES
	 * =============================================================================================
	 */
	public final static int KEY_MAX_LENGTH = 256;
	
	private Context mContext = null;
	private final String mDatabaseName;
	
	/**
	 * 
	 * Constructor
	 * 
	 * @param context					Will use this context to access the database.
	 * @param databaseName				The database name.
	 */
	public PreferencesDatabase(Context context, String databaseName)
	{
		mDatabaseName = databaseName;
		setContext(context);
	}

	/**
	 * Any existing value under the key is replaced. Values are stored as JSON strings, so getAll()
	 * returns strings rather than typed values. A null object is stored as the text null, which
	 * reads back as null. commit() finishes the write before returning.
	 */
	public void storeData(String key, Object object)
	{
		android.content.SharedPreferences db = getContext().getSharedPreferences(getDatabaseName(), 
				android.content.Context.MODE_PRIVATE | android.content.Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor databaseEditor = db.edit();
		Gson gson = new Gson();
		String data = gson.toJson(object);
		databaseEditor.putString(key, data);
		databaseEditor.commit();
	}
	
	public boolean contains(String key)
	{
		android.content.SharedPreferences db = getContext().
													getSharedPreferences(getDatabaseName(), 
													android.content.Context.MODE_PRIVATE | 
													android.content.Context.MODE_MULTI_PROCESS);
		return db.contains(key);
	}
	
	public Map<String, ?> getAll()
	{
		return getContext().getSharedPreferences(getDatabaseName(), 
												Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).
												getAll();
	}
	
	public int size()
	{
		android.content.SharedPreferences db = getContext().
													getSharedPreferences(getDatabaseName(), 
													android.content.Context.MODE_PRIVATE | 
													android.content.Context.MODE_MULTI_PROCESS);
		return db.getAll().size();
	}
	
	public void remove(String key)
	{
		android.content.SharedPreferences db = getContext().
													getSharedPreferences(getDatabaseName(), 
													android.content.Context.MODE_PRIVATE | 
													android.content.Context.MODE_MULTI_PROCESS);
		db.edit().remove(key).commit();
	}
	
	public void clear()
	{
		android.content.SharedPreferences db = getContext().
													getSharedPreferences(getDatabaseName(), 
													android.content.Context.MODE_PRIVATE | 
													android.content.Context.MODE_MULTI_PROCESS);
		db.edit().clear().commit();
	}
	
	/**
	 * The first argument is parsed as JSON text; nothing is read from the database.
	 */
	public static Object valueToClass(String key, Class<?> class_type)
	{
		Gson gson = new Gson();
		Object object = gson.fromJson(key, class_type);
		return object;
	}
	
	/**
	 * Get boolean value from the database based on the URI (key).
	 * 
	 * @param key		Key (URI) that is associated with the wanted value.
	 * 
	 * @return		New flag value
	 */
	public boolean getBoolean(String key)
	{
		// The key must exist: a missing key yields null here, and unboxing it throws
		// NullPointerException.
		Object object = findDataByURI(key, Boolean.class);
		return ((Boolean)object).booleanValue();
	}
	
	/**
	 * Get boolean value from the database based on the URI (key).
	 * 
	 * @param key		Key (URI) that is associated with the wanted value.
	 * @param default_value	Value returned when the key is not found.
	 * 
	 * @return		New flag value
	 */
	public boolean getBoolean(String key, boolean default_value)
	{
		Object object = findDataByURI(key, Boolean.class);
		// A missing key, or one holding the JSON text null, yields default_value.
		default_value = object == null ? default_value : ((Boolean)object).booleanValue();
		
		return default_value;
	}
	
	/**
	 * Get integer value from the database based on the URI (key).
	 * 
	 * @param key		Key (URI) that is associated with the wanted value.
	 * 
	 * @return			New integer value
	 */
	public int getInt(String key)
	{
		Object object = findDataByURI(key, Integer.class);
		// A missing key returns 0, the same as a stored 0.
		if(object == null)
		{
			return 0;
		}
		return ((Integer)object).intValue();
	}
	
	/**
	 * Get string value from the database based on the URI (key).
	 * 
	 * @param key		Key (URI) that is associated with the wanted value.
	 * 
	 * @return			New string value
	 */
	public String getString(String key)
	{
		Object object = findDataByURI(key, String.class);
		return (String)object;
	}
	
	public Object getData(String json, Class<?> class_type)
	{
		Gson gson = new Gson();
		Object object = gson.fromJson(json, class_type);
		return object;
	}
	
	/**
	 * Find data based on the key (url)
	 * 
	 * @param key
	 * @param class_type
	 * @return		Will return the data if found, otherwise null.
	 */
	public Object findDataByURI(String key, Class<?> class_type)
	{
		Object object = null;
		android.content.SharedPreferences db = getContext().
													getSharedPreferences(getDatabaseName(), 
													android.content.Context.MODE_PRIVATE | 
													android.content.Context.MODE_MULTI_PROCESS);
		// Entries must be strings written by storeData; getString throws ClassCastException for a
		// value of another type.
		if(db.contains(key))
		{
			Gson gson = new Gson();
			String json = db.getString(key, null);
			object = gson.fromJson(json, class_type);
		}
		return object;
	}
	
	/**
	 * Find data based on the key (url)
	 * 
	 * @param key
	 * @return		Will return the JSON data if found, otherwise null.
	 */
	public String findJsonDataByURI(String key)
	{
		String json = null;
		android.content.SharedPreferences db = getContext().
													getSharedPreferences(getDatabaseName(), 
															android.content.Context.MODE_PRIVATE | 
															android.content.Context.MODE_MULTI_PROCESS);
		if(db.contains(key))
		{
			// The raw text keeps its JSON quoting: storing abc returns it with surrounding quote
			// characters.
			json = db.getString(key, null);
		}
		else
		{
			json = null;
		}
		
		return json;
	}
	
	/**
	 * A 300-character key becomes substring(44), its last 256 characters. A key of exactly 256
	 * characters comes back whole. A null key throws NullPointerException.
	 */
	public static String getValidKey(String key)
	{
		String valid_key = "";
		
		// Keep only the last KEY_MAX_LENGTH characters of a long key
		valid_key = key.length() < KEY_MAX_LENGTH ? key : 
										key.substring(key.length() - KEY_MAX_LENGTH);
		
		return valid_key;
	}

	/**
	 * @return the mContext
	 */
	public Context getContext() 
	{
		return mContext;
	}

	/**
	 * @param context the mContext to set
	 */
	public void setContext(Context context) 
	{
		this.mContext = context;
	}

	/**
	 * @return the mDatabaseName
	 */
	public String getDatabaseName() 
	{
		return mDatabaseName;
	}
}
