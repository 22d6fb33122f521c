/*
 * Fetches an account balance from a remote HTTPS JSON endpoint on a background thread and reports
 * the result through Community.send under the caller's request id. start checks the inputs and
 * returns at once, while check does the request and maps every outcome to an amount, "no-debt",
 * "missing" or "unavailable".
 */
package ru.ixnora.meter;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class HartiyaMo {
    private HartiyaMo() {
    }

    /**
     * The request id is a fixed prefix plus 24 lowercase hex digits and the account is 6 to 20
     * digits; otherwise "error" is returned and no thread starts, and "ok" only means the lookup
     * began.
     */
    static String start(Gate gate, String request, String account) {
        if (!request.matches("hartiya-[0-9a-f]{24}")
                || !account.matches("[0-9]{6,20}")) return "error";
        new Thread(() -> {
            Community.send(gate, request, check(account));
        }, "HartiyaBalance").start();
        return "ok";
    }

    private static String check(String account) {
        HttpsURLConnection connection = null;
        try {
            Uri endpoint = Uri.parse("https://pay.hartiya.ru/api/account/get")
                    .buildUpon()
                    .appendQueryParameter("account_no", account)
                    .build();
            connection = (HttpsURLConnection) new URL(
                    endpoint.toString()
            ).openConnection();
            // A redirect yields a non-200 status and so "unavailable".
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(9_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Referer", "https://mo.hartiya.ru/");
            connection.setRequestProperty("Origin", "https://mo.hartiya.ru");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return "unavailable";
            byte[] body;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1_024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Responses above 8 KiB are rejected
                    if (output.size() + read > 8_192) return "unavailable";
                    output.write(buffer, 0, read);
                }
                body = output.toByteArray();
            }
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // exists must be a JSON boolean; absent, a string or null ends as "unavailable".
            if (Boolean.FALSE.equals(json.opt("exists"))) return "missing";
            if (!Boolean.TRUE.equals(json.opt("exists"))) return "unavailable";
            // A missing amount becomes "null" and fails the pattern; 1500 is returned as "1500",
            // -20 becomes "no-debt", and 15.5 is "unavailable".
            String amount = String.valueOf(json.opt("amount"));
            if (!amount.matches("-?[0-9]{1,14}")) return "unavailable";
            return amount.startsWith("-") ? "no-debt" : amount;
        } catch (Exception ignored) {
            return "unavailable";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
