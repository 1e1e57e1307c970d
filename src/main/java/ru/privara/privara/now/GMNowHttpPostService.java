/*
 * Sends one POST per start, with the URL from the "method" extra and the body built from the
 * "params" map, then broadcasts the outcome together with all incoming extras so
 * GMNowResponseHandler can branch on the same method. The broadcast is sent in finally, so it also
 * goes out after an IOException, but then without "statusCode", which the handler reads as 0.
 */
package ru.privara.privara.now;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.a.a.a.a.f;
import com.google.a.a.a.c;
import com.google.a.a.a.k;
import com.google.a.a.a.l;
import com.google.a.a.a.n;
import com.google.a.a.a.q;
import com.google.a.a.a.u;

import java.io.IOException;
import java.util.HashMap;

import ru.privara.privara.GMAnalytics;
import ru.privara.privara.GMSettings;
import ru.privara.privara.R;

public class GMNowHttpPostService extends IntentService {
    public GMNowHttpPostService(){
        super("GMNowHttpPostService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        f httpTransport = new f();

        String method = intent.getStringExtra("method");
        // Without a URL nothing is sent and no broadcast follows.
        if (method == null) return;

        Intent broadcastIntent = new Intent("ru.privara.privara.now.NOW_BROADCAST_ACTION");
        Bundle extras = intent.getExtras();
        HashMap<String, String> connectParams = new HashMap<String, String>();
        if (extras != null) {
            broadcastIntent.putExtras(extras);
            Object paramsTemp =  extras.getSerializable("params");
            if (paramsTemp != null) {
                connectParams.putAll((HashMap<String, String>) paramsTemp);
            }
        }

        l requestFactory = new l(httpTransport);

        u urlContent = new u(connectParams);

        try {
            c requestUrl = new c(method);

            // собираем POST-запрос
            q requestTransport = requestFactory.a;
            k requestPost = new k(requestTransport);
            requestPost.a("POST");
            requestPost.a(requestUrl);
            requestPost.d = urlContent;

            n response = requestPost.a();
            int statusCode = response.b;
            // The status is added for any code, but the body only for 200, so a failed request
            // reaches the handler with no "responseText".
            broadcastIntent.putExtra("statusCode", statusCode);

            String responseText = response.d();

            if (statusCode == 200) {
                broadcastIntent.putExtra("responseText", responseText.trim());
            }

            response.c();
        } catch (IOException e) {
            // The event carries the URL and the exception message; updateNowState then runs before
            // the finally block broadcasts.
            GMAnalytics.getInstance().sendEvent(getResources().getString(R.string.Category_GoogleNow),
                    getResources().getString(R.string.Action_PostError),
                    "url: " + method + "\n" + e.getMessage());

            GMSettings.instance.updateNowState();
        } finally {
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        }
    }
}
