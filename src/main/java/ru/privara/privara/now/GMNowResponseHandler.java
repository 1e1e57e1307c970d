/*
 * Moves the Google Now connection forward by branching on the "method" extra echoed back by the
 * two services, passing "user" along at every step. A credential check answering "valid" marks the
 * user connected, and "invalid" starts an auth code request. A code is posted to add_credentials,
 * where a 200 marks the user connected; a token is revoked instead, and a 200 from the revoke asks
 * for a fresh code.
 */
package ru.privara.privara.now;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import ru.privara.privara.GMSettings;

public class GMNowResponseHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String method = intent.getStringExtra("method");
        final String user = intent.getStringExtra("user");

        // Exact match; the revoke URL below needs a prefix match because the token is appended to
        // it.
        if (method.equals("https://now.forecast.example/check_credentials")) {
            String text = intent.getStringExtra("responseText");
            // A missing body (non-200 or IO failure) becomes "", which matches neither answer, so
            // the flow stops here.
            if (text == null) {
                text = "";
            }
            if (text.equals("valid")) { // пользователь подключен
                GMNowUtils.onConnected(context);
            }
            else if (text.equals("invalid")) { // пользователь не подключен
                requestAuthCode(context, user);
            }
        }
        else if (method.equals("GetAuthCode")) { // полученее использование GetAuthCode
            String authCode = intent.getStringExtra("authCode");
            String accessToken = intent.getStringExtra("accessToken");
            // The token is checked first; GMNowGetAuthCodeService puts only one of the two, and
            // only puts a token when the code is empty.
            if (accessToken != null) { // значит нам нужно отключиться
                Intent httpPostServiceIntent = new Intent(context, GMNowHttpPostService.class);
                httpPostServiceIntent.putExtra("method", "https://accounts.google.com/o/oauth2/revoke?token=" + accessToken);
                httpPostServiceIntent.putExtra("user", user);

                context.startService(httpPostServiceIntent);
            }
            else if (authCode != null) { // мы получили auth code, авторизуемся на сервере
                Bundle extras = new Bundle();
                HashMap<String, String> connectParams = new HashMap<String, String>();
                connectParams.put("user", user);
                connectParams.put("authCode", authCode);
                extras.putSerializable("params", connectParams);

                Intent httpPostServiceIntent = new Intent(context, GMNowHttpPostService.class);
                httpPostServiceIntent.putExtra("method", "https://now.forecast.example/add_credentials");
                httpPostServiceIntent.putExtras(extras);

                context.startService(httpPostServiceIntent);
            }
        }
        else if (method.equals("https://now.forecast.example/add_credentials")) {
            // Default 0 covers a failed post, where no status was broadcast, and is treated like
            // any non-200 reply.
            int statusCode = intent.getIntExtra("statusCode", 0);

            if (statusCode == 200) { // подключились успешно
                GMSettings.instance.updateNowState();
                GMNowUtils.onConnected(context);
            }
        }
        else if (method.startsWith("https://accounts.google.com/o/oauth2/revoke")) {
            int statusCode = intent.getIntExtra("statusCode", 0);

            if (statusCode == 200) { // успешно отключились
                requestAuthCode(context, user); // запрашиваем auth code
            }
        }
    }

    /**
     * The "GetAuthCode" method is what routes the resulting broadcast back into the second branch
     * of onReceive.
     */
    private static void requestAuthCode(Context context, String user) {
        Intent getAuthCodeIntent = new Intent(context, GMNowGetAuthCodeService.class);
        getAuthCodeIntent.putExtra("method", "GetAuthCode");
        getAuthCodeIntent.putExtra("user", user);

        context.startService(getAuthCodeIntent);
    }
}
