/*
 * Copies each element of a JSON array, read as a string, into a new list.
 */
package epsilon.mobile.daurul.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils {
	
	public static List<String> convertJSONArrayToStringList(JSONArray jsonList){
		List<String> rs = new ArrayList<String>();
		
		try {
			for(int i = 0 ; i < jsonList.length() ; i++){
				rs.add(jsonList.getString(i));
			}
		} catch (JSONException e) {
			Log.e("JsonUtils::convertJSONArrayToStringList", "Failed to convert json array to string list", e);
		}
		
		return rs;
	}
}
