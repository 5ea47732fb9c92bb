/*
 * Holds one app item's id, image URL, link URL and numeric type, and turns server JSON text into
 * plain Java collections. filterStatusResponse copies a fixed set of known keys from a JSON object
 * into a map, and filterAreaResponse reads a JSON array of strings into a list. Both parsers print
 * the stack trace and return null when parsing fails, so callers must check for null before using
 * the result.
 */
package apps.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBaseDTO{
      
    private String id;
    
    private String imageUrl;
    
    private String url;
    
    private int type = -1;
    
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String toString() {
        return new StringBuilder().append(imageUrl).toString();
    }
    
    public static Map<String,Object> filterStatusResponse(String response){
    	try{
    		JSONObject login = new JSONObject(response); 
    		Map<String,Object> loginResultMap= new HashMap<String,Object>();
    		if(login != null){
    			if(login.has("status")){
    				// status goes through toInt, so both the number 200 and the string "200"
    				// become the Integer 200, and anything that does not parse becomes -1; every
    				// other key below is read with getString.
    				loginResultMap.put("status",toInt(login.get("status")));
    			}
    			
    			if(login.has("message")){
    				loginResultMap.put("message",login.getString("message"));
    			}
    			
    			if(login.has("memberId")){
    				loginResultMap.put("memberId",login.getString("memberId"));
    			}
    			
    			if(login.has("uploadPath")){
    				loginResultMap.put("uploadPath",login.getString("uploadPath"));
    			}
    			
    			if(login.has("articleCount")){
    				loginResultMap.put("articleCount",login.getString("articleCount"));
    			}
    			
    			if(login.has("entCount")){
    				loginResultMap.put("entCount",login.getString("entCount"));
    			}
    			
    			if(login.has("designerCount")){
    				loginResultMap.put("designerCount",login.getString("designerCount"));
    			}
    			
    			if(login.has("societyCount")){
    				loginResultMap.put("societyCount",login.getString("societyCount"));
    			}
    			
    			if(login.has("icon")){
    				loginResultMap.put("icon",login.getString("icon"));
    			}
    			
    			if(login.has("url")){
    				loginResultMap.put("url",login.getString("url"));
    			}
    			
    			if(login.has("email")){
    				loginResultMap.put("email",login.getString("email"));
    			}
    			
    			if(login.has("phone")){
    				loginResultMap.put("phone",login.getString("phone"));
    			}
    			
    			if(login.has("content")){
    				loginResultMap.put("content",login.getString("content"));
    			}
    			
    			if(login.has("version")){
    				loginResultMap.put("version",login.getString("version"));
    			}
    			// Keys absent from the response are missing from the map, not mapped to null, so
    			// an empty object {} gives an empty map.
    			return loginResultMap;
    		}else{
    			return null;
    		}
    	}catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
    }
    
    
    public static List<String> filterAreaResponse(String response){
    	try{
    		JSONArray cityArray = new JSONArray(response); 
    		List<String> cityList = new ArrayList<String>();
    		if(cityArray != null){
    			for(int i = 0; i < cityArray.length(); i++){
    				String city = cityArray.getString(i);
    				cityList.add(city);
    			}
    			return cityList;
    		}else{
    			return cityList;
    		}
    	}catch (Exception e) {
        	e.printStackTrace();
        	// Null means the text was not a valid JSON array; a valid "[]" gives an empty list
        	// instead.
        	return null;
        }
    }
    
    public static Integer toInt(Object value){
		if (value == null) {
			return -1;
		} else {
			try {
				// The value is made into text and then parsed, so Integer 7 and string "7" both
				// give 7, while a Double 2.5 becomes "2.5", fails to parse and falls through to
				// -1.
				return Integer.parseInt("" + value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// -1 stands for both a null input and unparsable text, so a real -1 from the server looks
		// the same as a failure.
		return -1;
	}
}
