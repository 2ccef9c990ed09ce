/*
 * Holds global settings and folder paths, and saves accounts to SharedPreferences and to
 * .edl/.edlz backup files. Stored account JSON is always prefixed with the five-character
 * data_version tag, which getAccounts and importAccounts split off and pass to DataMigrator.
 * Export writes a .edl file and zips it together with the image folder. Import moves the current
 * images aside to image_t, unzips, and calls restoreImages if any step fails.
 */
package teldetro.com.vcedmgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrefMgr {

    /**
     * The working folder for images and temp files. CommFunc.createAppFolder may point it at
     * user_app_folder_path.
     */
    public static String system_app_folder_path;
    public static String user_app_folder_path;
    public static final boolean isPremium = false;
    /**
     * Exactly five characters, matching the substring(0,5) split used on read.
     */
    public static final String data_version = "v1.00";
    public static final int default_notify_days = 30;
    public static final long suggest_notify_days_divider = 6;
    public static final int default_notify_days_threshold = 180;
    public static String language = "en";

    public static boolean saveAccounts(Context context){

        List<Account> account_list = AccountMgr.getAccountList();
        SharedPreferences sharedPrefs = context.getSharedPreferences("vcedmgr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String json_data = gson.toJson(account_list);
        String account_list_with_version;

        if (json_data == null) return false;

        // For example "v1.00" + "[{...}]" is stored as "v1.00[{...}]".
        account_list_with_version = data_version + json_data;
        editor.putString("account_list", account_list_with_version);
        editor.commit();

        // An empty list removes the key, so getAccounts then returns a new empty list.
        if(account_list.size() == 0){
            editor.remove("account_list");
            editor.commit();
        }

        return true;
    }

    public static List<Account> getAccounts(Context context){

        List<Account> old_account_list;
        SharedPreferences sharedPrefs = context.getSharedPreferences("vcedmgr", Context.MODE_PRIVATE);

        String json_data = sharedPrefs.getString("account_list", null);
        if(json_data == null)
            return new ArrayList<Account>();

        // Assumes the stored text starts with the five-character tag written by saveAccounts.
        String data_version = json_data.substring(0,5);
        json_data = json_data.substring(5);

        if (data_version != null && json_data != null){
           old_account_list = DataMigrator.getUpdatedAccountList(data_version, json_data);
        }else
           return null;

        return old_account_list;
    }

    /**
     * Returns false when there are no accounts or writing the .edl throws. The result of the zip
     * step is not checked.
     */
    public static boolean exportAccounts(Context context, String file_name){

        boolean result = true;

        List<Account> account_list = AccountMgr.getAccountList();
        if(account_list.size() == 0) return false;

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String json_data = gson.toJson(account_list);

        try {
            // The .edl is written to the system folder, and zipFileAtPath deletes it once it has
            // been archived.
            File file = new File(PrefMgr.system_app_folder_path + "/vcedmgr/" + file_name + ".edl");
            file.getParentFile().mkdirs();
            file.createNewFile();

            FileWriter fileWriter = new FileWriter(file,false);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            bw.write(data_version + json_data);
            bw.close();

            // The archive holds the .edl at its root plus every image under "/image/", and it is
            // saved in the user-visible folder.
            CommFunc.zipFileAtPath(PrefMgr.system_app_folder_path + "/vcedmgr/" + file_name + ".edl",PrefMgr.system_app_folder_path + "/vcedmgr/image/",PrefMgr.user_app_folder_path + "/vcedmgr/" + file_name + ".edlz");

        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public static boolean importAccounts(File import_file){

        String[] list_account_file;
        String data_version;
        String json_data;

        // A leftover image_t from an earlier run is cleared first so the rename below can succeed.
        if(new File(PrefMgr.system_app_folder_path + "/vcedmgr/image_t/").exists()){
            if(!CommFunc.deleteFolder(new File(PrefMgr.system_app_folder_path + "/vcedmgr/image_t/"))) return false;
        }

        // The current images are moved aside so they can be restored if unzipping or reading the
        // data file fails. If no image folder exists, the rename fails and the import stops.
        if(!CommFunc.renameFolder(PrefMgr.system_app_folder_path + "/vcedmgr/image/", PrefMgr.system_app_folder_path + "/vcedmgr/image_t/"))
            return false;
        // Unzipping into vcedmgr/ recreates image/ from the archive and places the .edl next to
        // it.
        if(!CommFunc.unzip(import_file,PrefMgr.system_app_folder_path + "/vcedmgr/")){
            restoreImages();
            return false;
        }

        FilenameFilter account_filename = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // we want to find files with extension ".edl"
                if(filename.endsWith(".edl")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Only the first matching name is parsed, in whatever order File.list returns. All matches
        // are deleted afterwards.
        list_account_file = new File(PrefMgr.system_app_folder_path + "/vcedmgr/").list(account_filename);
        if(list_account_file.length > 0){
            try (BufferedReader br =
                        new BufferedReader(new FileReader(new File(PrefMgr.system_app_folder_path + "/vcedmgr/" + list_account_file[0])))) {

                // Gson writes compact JSON with no line breaks, so the whole versioned record is
                // on the first line.
                json_data  = br.readLine();

                if(json_data != null && !json_data.isEmpty()){
                    data_version = json_data.substring(0,5);
                    json_data = json_data.substring(5);
                }else { restoreImages(); return false; }

                if (data_version != null && json_data != null){
                    List<Account> account_list = DataMigrator.getUpdatedAccountList(data_version, json_data);
                    AccountMgr.setAccountList(account_list);
                }else { restoreImages(); return false; }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                restoreImages();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                restoreImages();
                return false;
            }
        }else { restoreImages(); return false; }

        for(String file : list_account_file){
            File file_todelete = new File(PrefMgr.system_app_folder_path + "/vcedmgr/" + file);
            file_todelete.delete();
        }

        //try to delete the temp folder which includes the original files.
        CommFunc.deleteFolder(new File(PrefMgr.system_app_folder_path + "/vcedmgr/image_t/"));
        // Reached only after the imported accounts have replaced the current list.
        return true;
    }

    /* Whatever was extracted goes before the images moved aside to image_t are moved back. */
    private static void restoreImages(){
        CommFunc.deleteFolder(new File(PrefMgr.system_app_folder_path + "/vcedmgr/image/"));
        CommFunc.renameFolder(PrefMgr.system_app_folder_path + "/vcedmgr/image_t/", PrefMgr.system_app_folder_path + "/vcedmgr/image/");
    }

    /**
     * Stored in the same "vcedmgr" preferences file as the accounts, under its own key.
     */
    public static void saveSetting(Context context){

        SharedPreferences sharedPrefs = context.getSharedPreferences("vcedmgr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("setting_language", language);
        editor.commit();
    }

    /**
     * Defaults to "en" when no language was saved.
     */
    public static void loadSetting(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences("vcedmgr", Context.MODE_PRIVATE);
        language = sharedPrefs.getString("setting_language", "en");
    }
}
