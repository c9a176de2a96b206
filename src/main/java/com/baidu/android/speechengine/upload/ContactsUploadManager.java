package com.baidu.android.speechengine.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.util.CommonParam;
import com.baidu.android.slot.ObservableSlotSource;
import com.baidu.android.slot.SlotSources;
import com.baidu.android.speechengine.DebugConfig;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Uploads the contact names, one a line, when started and again on each change of the contacts,
 * until stopped.
 */
public class ContactsUploadManager implements Observer {

    private static final String TAG = "ContactsUploadManager";

    private final String serverUrl = "http://contacts.example/udata/upload";

    private Context context;
    private ObservableSlotSource contactSource;

    public ContactsUploadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        if (contactSource != null) {
            return;
        }
        try {
            contactSource = SlotSources.createContactSource(context, true);
        } catch (SecurityException e) {
            Log.w(TAG, e.getMessage());
            return;
        }
        // Observing the source makes it listen to the contacts provider.
        contactSource.getObservable().addObserver(this);
        upload(contactSource.getValues());
    }

    public synchronized void stop() {
        if (contactSource != null) {
            contactSource.getObservable().deleteObserver(this);
            contactSource = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        upload(((ObservableSlotSource) data).getValues());
    }

    private void upload(List<String> names) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("cuid", CommonParam.getCUID(context)));
        String url = DebugConfig.getProperty("easr.upload.url", serverUrl) + "?"
                + URLEncodedUtils.format(params, HTTP.UTF_8);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(url);
        try {
            postMethod.setEntity(new StringEntity(TextUtils.join("\n", names), HTTP.UTF_8));
            HttpResponse response = httpClient.execute(postMethod);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("upload code:%1$d,result:%2$s", response.getStatusLine().getStatusCode(),
                        EntityUtils.toString(response.getEntity())));
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }
}
