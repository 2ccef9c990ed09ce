/*
 * Turns versioned JSON stored by the app back into account objects. The version tag chooses how
 * parsing is done, and only "v1.00" is recognised. Any other tag yields an empty list or map.
 * Account lists are read first with the ISO-style date format. If that throws, they are read again
 * with DateDeserializer, which handles Gson's default date text.
 */
package teldetro.com.vcedmgr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataMigrator {

    /**
     * Fallback for dates written in Gson's default text form. It tries an English pattern with
     * AM/PM first, then the same with each run of spaces made one space, in the default locale. If
     * both fail, the field becomes null instead of aborting the list.
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

            Date date = null;
            // Each date field is handed over as its JSON string value.
            String dateString = element.getAsString();
            System.out.println("Date String: " + dateString);

            try {
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.ENGLISH);
                date = formatter.parse(dateString);
            } catch (final ParseException e) {
                e.printStackTrace();
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
                    // Whitespace runs, including non-breaking and narrow non-breaking spaces, are
                    // collapsed to one plain space before the second attempt. The pattern here has
                    // no explicit locale.
                    date = formatter.parse(dateString.replaceAll("[\\s\\u00a0\\u202f]+", " "));
                } catch (final ParseException e1) {
                    e1.printStackTrace();
                }
            }

            return date;
        }
    }

    /**
     * data_version is the five-character tag that PrefMgr splits off the stored text.
     */
    public static List<Account> getUpdatedAccountList(String data_version, String json_data){
        List<Account> old_account_list = new ArrayList<Account>();
        if(data_version.equals("v1.00")){
            try{
                // This matches the format PrefMgr writes with, e.g. "2024-01-31T00:00:00+0000".
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                Type listType = new TypeToken<List<Account>>(){}.getType();
                old_account_list = gson.fromJson(json_data,listType);

            }catch(Exception e){ // fall back to parsing the dates with DateDeserializer
                // The retry is not guarded, so an exception here reaches the caller.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                Type listType = new TypeToken<List<Account>>(){}.getType();
                old_account_list = gson.fromJson(json_data,listType);
            }
        }

        return old_account_list;
    }

    /**
     * Parsed with plain Gson, so dates must be in Gson's default text form.
     */
    public static Map<String, List<Account>> getUpdatedHistoryMap(String data_version, String json_data){
        Map<String, List<Account>> old_history_map = new HashMap<>();
        if(data_version.equals("v1.00")){
            Gson gson = new Gson();
            Type pType = new TypeToken<Map<String, List<Account>>>(){}.getType();
            old_history_map = gson.fromJson(json_data,pType);
        }

        return old_history_map;
    }
}
