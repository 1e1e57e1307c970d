/*
 * Runs once per start on a worker thread: it builds an API client from the search API with an
 * empty scope list, connects it, and asks the search auth API for an auth result for a web client
 * ID. The client's d() is called in finally, whether or not the request throws. When the status
 * check b() fails, an analytics event is sent and GMNowUtils.onDisconnected is called. Otherwise
 * the auth state's code, or failing that its token, goes into a broadcast that also carries every
 * incoming extra, so GMNowResponseHandler receives back the same "method" and "user".
 */
package ru.privara.privara.now;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;
import com.google.android.gms.common.internal.bc;
import com.google.android.gms.search.GoogleNowAuthState;
import com.google.android.gms.search.c;
import com.google.android.gms.search.d;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.privara.privara.GMAnalytics;
import ru.privara.privara.R;

public class GMNowGetAuthCodeService extends IntentService {
    public GMNowGetAuthCodeService() {
        super("GMNowGetAuthCode");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same action is used by GMNowHttpPostService, so one receiver handles both; copying
        // the extras keeps "method" and "user" for it.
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

        c searchAuthApi = com.google.android.gms.search.a.c;

        // подключаем Api поиска к клиенту Google API
        j clientBuilder = new j(this);
        com.google.android.gms.common.api.a searchApi = com.google.android.gms.search.a.b;
        bc.a(searchApi, "Api must not be null");
        clientBuilder.c.put(searchApi, null);
        searchApi.a();
        List scopes = Collections.emptyList();
        clientBuilder.b.addAll(scopes);
        clientBuilder.a.addAll(scopes);
        i apiClient = clientBuilder.a();
        apiClient.c();

        d authResult = null;
        try {
            // Any exception leaves authResult null, so the method returns below without
            // broadcasting.
            authResult = (d) searchAuthApi.a(apiClient, "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").a();
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            apiClient.d();
        }

        // запрос не выполнен, ответа нет
        if (authResult == null) {
            // Nothing is broadcast here, so the handler never learns of this attempt.
            return;
        }

        Status status = authResult.a();
        if (status == null || !status.b()) {
            GMAnalytics.getInstance().sendEvent(getResources().getString(R.string.Category_GoogleNow),
                    getResources().getString(R.string.Action_AccessError),
                    status.h_2);

            GMNowUtils.onDisconnected(getApplicationContext());
        }
        else {
            GoogleNowAuthState authState = authResult.b();
            if (authState != null) {
                // The code is preferred; the token is sent only when the code is empty, and if
                // both are empty the broadcast carries neither and the handler takes no branch.
                if (TextUtils.isEmpty(authState.b) == false) {
                    broadcastIntent.putExtra("authCode", authState.b);
                }
                else if (TextUtils.isEmpty(authState.c) == false) {
                    broadcastIntent.putExtra("accessToken", authState.c);
                }
                // Restricting to this package keeps the code or token inside the app's own
                // receivers.
                broadcastIntent.setPackage(getPackageName());
                sendBroadcast(broadcastIntent);
            }
        }
    }
}
