/*
 * Keeps the list of downloadable speech language packs and drives their download, install and
 * removal. syncPackList fetches the pack list JSON over HTTP and caches it in default shared
 * preferences under package_info. refreshPackList parses that cache into PackInfo entries, whose
 * status comes from comparing each pack with what the installer reports. startDownload enqueues a
 * DownloadManager job and records the job id and language in the download_pack preferences, so
 * reconcileDownloads can rebuild the mapping after a restart. handleDownloadComplete installs the
 * finished file and clears the record, and observers are notified when the published list is
 * replaced or a download completes.
 */
package com.baidu.android.speechengine.languagePack;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.asr.langpack.LanguagePack;
import com.baidu.android.common.util.CommonParam;
import com.baidu.android.speechengine.DebugConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setChanged and notifyObservers are always called with no argument, so observers must call
 * getPacks to read the new state.
 */
public class LanguagePackManager extends Observable{
    private Application application;

    private final String serverUrl="http://langpacks.example/udata/getdata";
    private DownloadManager downloadManager;
    /**
     * Maps job id to locale for every download being tracked; reconcileDownloads rebuilds it from
     * download_pack, and saveDownloadJob and forgetDownloadJob mirror it back. Its values decide
     * isDownloading.
     */
    private HashMap<Long,String> jobIdToLanguage=new HashMap<Long,String>();
    /**
     * Published pack list keyed by locale; refreshPackList replaces it whole under its own lock
     * and getPacks copies it out.
     */
    private HashMap<String, PackInfo> packsByLanguage=new HashMap<String,PackInfo>();
    /**
     * Consulted through getPack for installed versions and called to install and uninstall packs.
     */
    private com.baidu.android.asr.langpack.LanguagePackManager packInstaller;

    /**
     * Holds downloading_languages, the set of locales with a job, and for each such locale its
     * DownloadManager job id.
     */
    private SharedPreferences downloadPrefs;
    /**
     * Holds under package_info the last pack list JSON whose errno read as 0.
     */
    private SharedPreferences packInfoPrefs;

    /**
     * Reconciliation runs during construction, so jobs that finished while the process was gone
     * get installed and the cached list is published without any network call.
     */
    public LanguagePackManager(Application application) {
        this.application = application;
        this.packListUrl=buildPackListUrl(application);
        this.downloadManager=(DownloadManager)this.application.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadPrefs = this.application.getSharedPreferences("download_pack",Context.MODE_PRIVATE);
        this.packInfoPrefs = PreferenceManager.getDefaultSharedPreferences(this.application);
        this.packInstaller= com.baidu.android.asr.langpack.LanguagePackManager.getInstance(application);
        this.reconcileDownloads();
    }

    /**
     * Rebuilds jobIdToLanguage from preferences and asks DownloadManager for each job's status. It
     * installs the jobs that succeeded and forgets every tracked job that is not pending, running
     * or paused, including ids DownloadManager no longer returns. It always ends by refreshing the
     * pack list.
     */
    public void reconcileDownloads(){
        Set<String> languages=downloadPrefs.getStringSet("downloading_languages",null);
        if(languages!=null&&languages.size()>0){
            //create job ids and languages list
            long[] jobIds=new long[languages.size()];
            // Sized to the number of locales; slots not filled by a running job stay 0.
            long[] runningJobs=new long[languages.size()];
            int i=0;
            for(String l:languages){
                // A locale with no stored id yields job id 0.
                long jobId=downloadPrefs.getLong(l,0);
                jobIds[i]=jobId;
                jobIdToLanguage.put(jobId,l);
                i++;
            }
            //query job status
            DownloadManager.Query query=new DownloadManager.Query();
            query.setFilterById(jobIds);
            Cursor cursor=this.downloadManager.query(query);
            int statusIndex=cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int jobIdIndex=cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            int r=0;
            List<Long> finishedJobs=new ArrayList<Long>();
            while(cursor.moveToNext()){
                int status=cursor.getInt(statusIndex);
                long jobId=cursor.getLong(jobIdIndex);
                if(status==DownloadManager.STATUS_PENDING||status==DownloadManager.STATUS_RUNNING||status==DownloadManager.STATUS_PAUSED){
                    runningJobs[r]=jobId;
                    r++;
                }else if(status==DownloadManager.STATUS_SUCCESSFUL){
                    finishedJobs.add(jobId);
                }
            }
            cursor.close();
            // a download that finished while the app was not running is installed now
            for(long jobId:finishedJobs){
                handleDownloadComplete(jobId);
            }
            //check if all the jobs are still running

            for(Map.Entry<Long,String> entry : new HashMap<Long,String>(jobIdToLanguage).entrySet()){
                long jobId=entry.getKey();
                boolean isRunning=false;
                for(int k=0;k<runningJobs.length;k++){
                    if(runningJobs[k]==jobId){
                        isRunning=true;
                        break;
                    }
                }
                if(!isRunning)
                    forgetDownloadJob(jobId);
            }
        }
        this.refreshPackList();
    }
    private String packListUrl;
    /**
     * Starts from DebugConfig.getProperty with serverUrl as its default, then appends the UTF-8
     * encoded parameters app, cate and cuid. It adds ua only when the manifest meta-data holds a
     * non-empty versionName; for example, versionName 2.1.0 gives ua=1_1_1_1_2-1-0_j2.
     */
    private String buildPackListUrl(Context context){
        String url=DebugConfig.getProperty("easr.packs.url",serverUrl);
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("app", "voice"));
        params.add(new BasicNameValuePair("cate", "voice_sdk_package"));
        params.add(new BasicNameValuePair("cuid", CommonParam.getCUID(context)));
        try {
            PackageInfo pkgInfo=context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            if(pkgInfo.applicationInfo.metaData!=null){
                String pkgVersionName=pkgInfo.applicationInfo.metaData.getString("versionName");
                if(!TextUtils.isEmpty(pkgVersionName)) {
                    pkgVersionName=pkgVersionName.replace('.','-');
                    String ua=String.format("1_1_1_1_%1$s_j2",pkgVersionName);
                    params.add(new BasicNameValuePair("ua", ua));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info only drops the ua parameter; the URL is still built.
            e.printStackTrace();
        }
        String paramStr = URLEncodedUtils.format(params, HTTP.UTF_8);
        url = url + "?" + paramStr;
        return url;
    }

    /**
     * Keeps one job per locale: the locale key stores the id, and downloading_languages is
     * rewritten from all current values, so a restart can rebuild the map.
     */
    private void saveDownloadJob(long jobId,String language){
        jobIdToLanguage.put(jobId,language);
        SharedPreferences.Editor editor=downloadPrefs.edit();
        editor.putLong(language,jobId);
        editor.putStringSet("downloading_languages",new HashSet<String>(jobIdToLanguage.values()));
        editor.apply();
    }
    // matches downloaded file names like <locale>_v<versionCode>
    private final static Pattern versionPattern=Pattern.compile(".+?_v(\\d+).*");
    /**
     * Ids not in jobIdToLanguage skip the install but are still removed. For a tracked job it
     * reads COLUMN_LOCAL_URI, takes the version code from the file name and hands locale, version
     * and URI to the installer. For example, a last segment zh-CN_v12 installs version 12, and a
     * name without _v followed by digits installs nothing.
     */
    public void  handleDownloadComplete(long jobId){
        // Observers hear of completion before the install; refreshPackList notifies them again if
        // it publishes a list.
        this.setChanged();
        this.notifyObservers();
        String language=jobIdToLanguage.get(jobId);
        if (Log.isLoggable("langPackUpdate", Log.DEBUG)) {
            Log.d("langPackUpdate", String.format("handleComplete:jobid=%1$d,language:%2$s",jobId,language));
        }
        if(!TextUtils.isEmpty(language)) {
            // the file: URI of the download; getUriForDownloadedFile gives a content: URI
            Cursor cursor=this.downloadManager.query(new DownloadManager.Query().setFilterById(jobId));
            String localUri=cursor.moveToFirst()?cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)):null;
            cursor.close();
            Uri uri=localUri==null?null:Uri.parse(localUri);
            if (Log.isLoggable("langPackUpdate", Log.DEBUG)) {
                Log.d("langPackUpdate", String.format("localUri=%1$s",uri));
            }
            if(uri!=null){
                String path=uri.getLastPathSegment();
                if(!TextUtils.isEmpty(path)){
                    Matcher matcher=versionPattern.matcher(path);
                    if(matcher.matches()){
                        int versionCode=Integer.valueOf(matcher.group(1));
                        packInstaller.install(language,versionCode, uri);
                    }
                }
            }
        }
        // The job leaves DownloadManager and the records whether or not the install ran, so an
        // unmatched file is not tried again.
        this.downloadManager.remove(jobId);//delete temporary file
        forgetDownloadJob(jobId);
        this.refreshPackList();
    }
    /**
     * Drops the job from the map and from download_pack, then rewrites downloading_languages from
     * the remaining values.
     */
    private void forgetDownloadJob(long jobId){
        String language=jobIdToLanguage.remove(jobId);
        SharedPreferences.Editor editor=downloadPrefs.edit();
        editor.remove(language);
        editor.putStringSet("downloading_languages",new HashSet<String>(jobIdToLanguage.values()));
        editor.apply();
    }

    /**
     * Does nothing when the locale already has a tracked job or DownloadManager is missing. It
     * saves the file under language in the app's external downloads directory as locale_v plus the
     * version code, the name that handleDownloadComplete parses; for example, en-US at version 3
     * becomes en-US_v3.
     */
    public void startDownload(PackInfo pack){

        if (Log.isLoggable("langPackUpdate", Log.DEBUG)) {
            Log.d("langPackUpdate", String.format("downLoadPack:%1$s,isDownLoading%2$s",pack.getLocale(),isDownloading(pack.getLocale())));
        }
        if(!isDownloading(pack.getLocale())) {

            if (this.downloadManager!=null) {
                String downloadUrl=pack.getDownloadUrl();

                Uri downloadUri = Uri.parse(downloadUrl);
                DownloadManager.Request downloadReq = new DownloadManager.Request(downloadUri);
                downloadReq.setVisibleInDownloadsUi(false);
                File sdDir=new File(this.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"language");
                if(!sdDir.exists()) sdDir.mkdir();
                // Without mounted external storage nothing is enqueued and a toast is shown
                // instead.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    downloadReq.setDestinationUri(Uri.fromFile(new File(sdDir, String.format("%1$s_v%2$d", pack.getLocale(), pack.getVersionCode()))));
                    long jobId = this.downloadManager.enqueue(downloadReq);
                    // The job is recorded before refreshPackList so the rebuilt list marks this
                    // pack DOWNLOADING.
                    this.saveDownloadJob(jobId, pack.getLocale());
                    this.refreshPackList();
                }else{
                    Toast.makeText(this.application,"no external storage",Toast.LENGTH_LONG).show();
                }

            }
        }
    }
    /**
     * True while any tracked job maps to this locale.
     */
    public boolean isDownloading(String language){
        return this.jobIdToLanguage.containsValue(language);
    }
    /**
     * Runs the HTTP GET on the calling thread. A non-200 response or an I/O error falls back to
     * the cached package_info, and with no cache it returns without refreshing. The body is cached
     * only when it parses and optInt reads errno as 0, which also covers a missing errno, so an
     * error reply leaves the previous list in place.
     */
    public void syncPackList(){
        HttpClient httpClient=new DefaultHttpClient();
        HttpGet getMethod=new HttpGet(this.packListUrl);
        HttpResponse response;
        String responseStr=null;
        try {
            if (Log.isLoggable("langPackUpdate", Log.DEBUG)) {
                Log.d("langPackUpdate", "sync language packages:"+this.packListUrl);
            }
            response = httpClient.execute(getMethod);
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
                responseStr=EntityUtils.toString(response.getEntity());
            }
            if (Log.isLoggable("langPackUpdate", Log.DEBUG)) {
                Log.d("langPackUpdate", String.format("sync finish code:%1$d,result:%2$s",response.getStatusLine().getStatusCode(),responseStr));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(responseStr==null){
            responseStr=packInfoPrefs.getString("package_info",null);
            if(responseStr==null) return;
        }
        JSONObject json=null;
        try {
            json=new JSONObject(responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(json!=null&&json.optInt("errno")==0) {
            SharedPreferences.Editor editor = packInfoPrefs.edit();
            editor.putString("package_info", responseStr);
            editor.commit();
        }
        this.refreshPackList();
    }
    /**
     * Parses the cached data array into PackInfo entries. A pack the installer has is INSTALLED,
     * or UPGRADABLE when the listed version_code is higher; a tracked download overrides either
     * with DOWNLOADING, and all other packs stay NONE. For example, listed 5 over installed 4
     * gives UPGRADABLE with installedVersion 4.
     */
    private void refreshPackList(){
        HashMap<String,PackInfo> newPacks=new HashMap<String,PackInfo>();

        String resultStr = packInfoPrefs.getString("package_info",null);
        if(!TextUtils.isEmpty(resultStr)) {
            try {
                JSONObject result=new JSONObject(resultStr);
                JSONArray packInfoArray = result.optJSONArray("data");


                // Any exception ends the loop, such as a missing data array or a non-numeric
                // version_code or size; packs built before it are still published.
                for (int i = 0; i < packInfoArray.length(); i++) {
                    PackInfo pack = new PackInfo();

                    JSONObject packInfo = packInfoArray.optJSONObject(i);
                    pack.setLocale(packInfo.optString("bcp47locale"));
                    pack.setLabel(packInfo.optString("label"));
                    pack.setVersion(packInfo.optString("version"));
                    pack.setVersionCode(Integer.parseInt(packInfo.optString("version_code")));
                    pack.setSize(Integer.parseInt(packInfo.optString("size")));
                    pack.setDownloadUrl(packInfo.optString("download_url"));

                    LanguagePack installedPack=packInstaller.getPack(pack.getLocale());
                    if(installedPack!=null){
                        pack.setInstalledVersion(installedPack.getVersion());
                        if(pack.getVersionCode()>installedPack.getVersion()){
                            pack.setStatus(PackStatus.UPGRADABLE);
                        }else {
                            pack.setStatus(PackStatus.INSTALLED);
                        }
                    }

                    if(this.isDownloading(pack.getLocale())){
                        pack.setStatus(PackStatus.DOWNLOADING);
                    }
                    // When a locale appears twice, the later entry wins.
                    newPacks.put(pack.getLocale(), pack);
                }
            } catch (Exception e) {
                Log.w("langPackUpdate",e);
            }


        }
        // An empty result keeps the previous list and sends no notification.
        if(newPacks.size()>0) {
            synchronized (packsByLanguage) {
                packsByLanguage.clear();
                packsByLanguage.putAll(newPacks);
                this.setChanged();
                this.notifyObservers();
            }
        }
    }
    /**
     * Returns a copy, so callers can iterate while refreshPackList replaces the map.
     */
    public ArrayList<PackInfo> getPacks(){
        synchronized (packsByLanguage) {
            return new ArrayList<PackInfo>(this.packsByLanguage.values());
        }
    }


    /**
     * Removes the installed version recorded on the given PackInfo, so the entry should come from
     * the current list.
     */
    public void uninstallPack(PackInfo pack){
        String language=pack.getLocale();
        int version=pack.getInstalledVersion();
        packInstaller.uninstall(language, version);
        refreshPackList();
    }

    /**
     * Removes the installed version first, and the new one is installed when its download
     * completes. If the locale is already downloading, only the uninstall happens.
     */
    public void upgradePack(PackInfo packInfo){
        this.uninstallPack(packInfo);
        this.startDownload(packInfo);
    }

}
