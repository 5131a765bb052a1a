/*
 * Sends the account requests: mobile registration, image captcha, SMS code, login, and a two-step
 * password reset. Each method fills an insertion-ordered map and replaces passwords with the
 * signHmacSha256 value. The captcha-guarded requests are also signed with signParams. The form
 * then goes to the one shared AsyncHttpClient, and the caller's response handler receives the
 * reply. Every address is the CommunityUrls base plus an action path.
 */
package com.briralin.camera.libxiaoyiregister;

import android.util.Base64;
import android.util.Log;

import com.briralin.camera.common.community.api.CommunityUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.LinkedHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RegisterApi {
    private static final String LOG_TAG = "RegisterHttpClient";
    /**
     * A single static client serves every instance and request; its constructor arguments turn the
     * no-response fix off and use ports 80 and 443.
     */
    public static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public void registerByMobile(String mobile, String validationCode, String pwd, ResponseHandlerInterface responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Nulls become empty strings, so the map holds no null and the password hash always has
        // input.
        if (mobile == null) {
            mobile = "";
        }
        if (validationCode == null) {
            validationCode = "";
        }
        if (pwd == null) {
            pwd = "";
        }
        // Only the HMAC-SHA256 value goes into the form as the password field, never the typed
        // text.
        pwd = signHmacSha256(pwd);
        params.put("sms_code", validationCode);
        params.put("password", pwd);
        params.put("mobile", mobile);
        params.put("seq", "1");
        params.put("v", "v3.2");

        RequestParams requestParams = new RequestParams(params);
        logRequestUrl("/user/register_mobile", requestParams);
        client.post(buildUrl("/user/register_mobile"), requestParams, responseHandler);
    }

    public void getValidationCode(ResponseHandlerInterface responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("v", "v3.2");
        RequestParams requestParams = new RequestParams(params);
        logRequestUrl("/user/val_code", requestParams);
        // A GET carrying only the version; RegisterManager.getValidationCode reads the captcha
        // image and its unique code from the reply.
        client.get(buildUrl("/user/val_code"), requestParams, responseHandler);

    }

    public void getSmsValidationCode(String mobile, String clientCode, String uniqueCode,
                              ResponseHandlerInterface responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (mobile == null) {
            mobile = "";
        }
        if (clientCode == null) {
            clientCode = "";
        }
        // uniqueCode gets no null default; a null would enter the signed text as the word null,
        // since StringBuilder appends it that way.
        params.put("seq", "1");
        params.put("mobile", mobile);
        params.put("client_code", clientCode);
        params.put("uniqueCode", uniqueCode);
        // The signature covers seq, mobile, client_code and uniqueCode in that insertion order and
        // is keyed by mobile&clientCode, so mobile 123 with code ab gives the key 123&ab. v is put
        // in afterwards and is therefore left out of the signature.
        String hmac = signParams(params, mobile + "&" + clientCode);
        params.put("v", "v3.2");

        RequestParams requestParams = new RequestParams(params);
        // hmac is added only to the outgoing form, never to the map that was signed.
        requestParams.add("hmac", hmac);
        logRequestUrl("/user/sms_val_code", requestParams);
        client.post(buildUrl("/user/sms_val_code"), requestParams, responseHandler);
    }

    public void loginByMobileOrEmail(String usernameMobileOrEmail, String password,
                              ResponseHandlerInterface responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // RegisterValidator decides whether the identifier is sent under the email or the mobile
        // field.
        boolean isEmail = RegisterValidator.isEmail(usernameMobileOrEmail);
        params.put("v", "v3.2");
        if (isEmail) {
            params.put("email", usernameMobileOrEmail);
        } else {
            params.put("mobile", usernameMobileOrEmail);
        }
        // The password has no null default here and must be non-null, because signHmacSha256 calls
        // getBytes on it.
        params.put("password", signHmacSha256(password));
        RequestParams requestParams = new RequestParams(params);
        // Unlike the other methods, this one sends the request before it logs the address.
        client.post(buildUrl("/user/login_account"), requestParams, responseHandler);
        logRequestUrl("/user/login_account", requestParams);
    }

    public void requestResetPassword(boolean isMobile, String emailOrMobileStr, String clientCode,
                              String uniqueCode, ResponseHandlerInterface responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        if (isMobile) {
            params.put("mobile", emailOrMobileStr);
        } else {
            params.put("email", emailOrMobileStr);
        }
        params.put("client_code", clientCode);
        params.put("uniqueCode", uniqueCode);
        // Signed the same way as getSmsValidationCode, but the key is built from whichever
        // identifier was given, mobile or email.
        String hmac = signParams(params, emailOrMobileStr + "&" + clientCode);
        params.put("v", "v3.2");

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        logRequestUrl("/user/reset_pwd_request", requestParams);
        client.post(buildUrl("/user/reset_pwd_request"), requestParams,
                responseHandler);
    }

    public void resetPassword(boolean isMobile, String emailOrMobileStr, String pwd, String code,
                       ResponseHandlerInterface responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("v", "v3.2");
        if (isMobile) {
            params.put("mobile", emailOrMobileStr);
        } else {
            params.put("email", emailOrMobileStr);
        }
        // pwd must be non-null, as in login; code is sent as it is, without signing and without a
        // null default.
        params.put("password", signHmacSha256(pwd));
        params.put("code", code);

        RequestParams requestParams = new RequestParams(params);
        logRequestUrl("/user/reset_pwd", requestParams);
        client.post(buildUrl("/user/reset_pwd"), requestParams,
                responseHandler);
    }

    private void logRequestUrl(String actionPath, RequestParams requestParams) {
        // query parameters may carry the password hash, so only the address is logged
        Log.d(LOG_TAG, "showUrl:" + buildUrl(actionPath));
    }

    // The community base-URL setting (CommunityUrls.setBaseUrl) also points the sign-in service elsewhere.
    private String buildUrl(String actionPath) {
        String base = CommunityUrls.getBaseUrl();
        // When no base is set, a fixed test host is used in its place.
        return (base != null ? base : "https://api-test.example") + actionPath;
    }

    /**
     * Joins the pairs as key=value with & in the map's iteration order and signs the result with
     * HMAC-SHA1 under signKey; {seq=1, mobile=5} gives seq=1&mobile=5. A null or empty map signs
     * the empty string.
     */
    public String signParams(LinkedHashMap<String, String> params, String signKey) {
        String hmac;
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String s : params.keySet()) {
                sb.append("&").append(s).append("=").append(params.get(s));
            }
        }
        String content = sb.toString();
        if (!content.isEmpty()) {
            // Drops the & that the loop puts before the first pair.
            content = content.substring(1);
        }
        hmac = HmacSha1Util.signAndLog(content, signKey);
        return hmac;
    }


    /**
     * HmacSHA256 of the source, Base64 encoded; null if the key cannot be set up.
     */
    public String signHmacSha256(String src) {
        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKey key = new SecretKeySpec("YOUR_HMAC_SHA256_KEY".getBytes("UTF-8"),
                    sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The source bytes use the platform default charset while the key uses UTF-8; a null src
        // throws at this line.
        byte[] bytes = sha256_HMAC.doFinal(src.getBytes());
        // NO_WRAP: no line breaks in the encoded value
        String dst = new String(Base64.encode(bytes, Base64.NO_WRAP));
        return dst;
    }
}
