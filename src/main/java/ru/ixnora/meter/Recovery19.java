/*
 * Adds an emergency fallback to a screen whose journal failed to open. One button records today's
 * meter reading into a private preferences file, and the other shows and shares device and WebView
 * details together with the error text passed in. Each reading is stored as a JSON string keyed by
 * a random UUID. list returns every stored reading as one JSON array, and acknowledge deletes one
 * by id, so a reading stays on the phone until it is acknowledged. store reports whether the app
 * counts as a store install, either by a build flag or by its installer package.
 */
package ru.ixnora.meter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Recovery19 {
    /**
     * Every temporary reading lives in this one file under its UUID id, so getAll().size() is the
     * number of saved readings.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("journal-emergency19", Context.MODE_PRIVATE);
    }

    /**
     * Two buttons are appended to r in order, and webMessage becomes the last line of the shared
     * report exactly as given.
     */
    static void attach(Activity activity, LinearLayout r, String webMessage) {
        Button b = new Button(activity);
        b.setText("Записать показание до восстановления");
        b.setOnClickListener(v -> capture(activity));
        r.addView(b);
        Button s = new Button(activity);
        s.setText("Сведения о сбое");
        s.setOnClickListener(v -> {
            String web = "не определена";
            // The WebView package lookup can throw or be missing on some devices, so any Exception
            // or LinkageError leaves the "not determined" text in place.
            try {
                PackageInfo p = WebView.getCurrentWebViewPackage();
                if (p != null) web = p.versionName;
            } catch (Exception | LinkageError ignored) {}
            String details = Build.MANUFACTURER + " " + Build.MODEL + "\n"
                           + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                           + "WebView " + web + "\n"
                           + "Этап: открытие журнала\n"
                           + webMessage;
            // The details are only sent if the user presses the positive button and then picks a
            // target in the plain-text share chooser.
            new AlertDialog.Builder(activity)
                .setTitle("Что отправится в поддержку")
                .setMessage(details).setNegativeButton("Закрыть", null)
                .setPositiveButton("Поделиться", (d, w) -> activity.startActivity(
                    Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, details), "Отправить сведения")
                )).show();
        });
        r.addView(s);
    }

    private static void capture(Activity activity) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        // This converts 16dp to pixels, so a density of 2.75 gives 44 px of padding on the left,
        // top and right.
        int p = (int) (activity.getResources().getDisplayMetrics().density * 16);
        l.setPadding(p, p, p, 0);
        Spinner sp = new Spinner(activity);
        String[] labels = {"Газ", "Электричество", "Холодная вода", "Горячая вода"};
        // keys is matched to labels by index, so the spinner position chooses the stored key, and
        // "Электричество" maps to "power".
        String[] keys = {"gas", "power", "cold", "hot"};
        sp.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        l.addView(sp);
        TextView h = new TextView(activity);
        h.setText("Показания на сегодня. Для нескольких зон введите значения через пробел. При открытии журнала вы выберете счётчик.");
        l.addView(h);
        EditText in = new EditText(activity);
        in.setSingleLine();
        in.setHint("Например 124,560");
        l.addView(in);
        AlertDialog d = new AlertDialog.Builder(activity)
            .setTitle("Временная запись")
            .setView(l)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить", null)
            .create();
        d.show();
        // The positive button gets a null listener at build time and its real listener after
        // show(), because getButton is only usable once the dialog is shown. A failed check then
        // leaves the dialog open instead of closing it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String key = keys[sp.getSelectedItemPosition()];
                String[] parts = in.getText().toString().trim().split("\\s+");
                // Electricity accepts up to three space-separated zone values and the other meters
                // accept one. For example, "100 200" on gas throws and shows the error. Empty
                // input trims and splits to one empty string, which then fails the pattern.
                if (parts.length > (key.equals("power") ? 3 : 1)) throw new Exception();
                JSONArray values = new JSONArray();
                for (String s : parts) {
                    // Each value needs 1 to 9 integer digits and an optional 1 to 3 decimals after
                    // a comma or dot, so "124,560" is stored as 124.56.
                    if (!s.matches("[0-9]{1,9}([.,][0-9]{1,3})?")) throw new Exception();
                    values.put(Double.parseDouble(s.replace(',', '.')));
                }
                // The reading is tagged with the home stored under "active18" in Platform18's
                // preferences, or "main" when none is set.
                JSONObject o = new JSONObject().put("k", key)
                    .put("date", LocalDate.now().toString()).put("values", values)
                    .put("id", UUID.randomUUID().toString())
                    .put("home", Platform18.prefs(activity).getString("active18", "main"));
                // At 200 saved readings the save is refused before writing, and the dialog stays
                // open with a hint to move them into the journal first.
                if (prefs(activity).getAll().size() >= 200) {
                    in.setError("Сначала перенесите временные записи в журнал");
                    return;
                }
                // commit() writes synchronously, and a false result is treated like bad input so
                // the user never sees the success toast for an unsaved reading.
                if (!prefs(activity).edit().putString(o.getString("id"), o.toString()).commit()) throw new Exception();
                Toast.makeText(activity, "Сохранено на телефоне", Toast.LENGTH_LONG).show();
                d.dismiss();
            } catch (Exception e) {
                // Any exception here, whether from the count check, the pattern, JSON building or
                // the write, shows the same message.
                in.setError("Проверьте количество зон и цифры");
            }
        });
    }

    static String list(Context c) throws JSONException {
        JSONArray out = new JSONArray();
        // Non-string values are skipped, and a stored string that is not valid JSON makes the
        // whole call throw JSONException.
        for (Object o : prefs(c).getAll().values()) {
            if (o instanceof String) out.put(new JSONObject((String) o));
        }
        return out.toString();
    }

    static String acknowledge(Context c, String id) {
        // The id must be 36 characters of lowercase hex and hyphens, which is the shape
        // UUID.toString() produces. "ok" is returned only when that check passes and the removal
        // commits.
        return id.matches("[a-f0-9-]{36}") && prefs(c).edit().remove(id).commit() ? "ok" : "error";
    }

    static boolean store(Context c) {
        // The build flag returns true without consulting the package manager.
        if (PlusAccess21.storeBuild()) return true;
        try {
            // API 30 and later uses getInstallSourceInfo, and older versions use
            // getInstallerPackageName. A null installer or any exception yields false.
            String source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? c.getPackageManager().getInstallSourceInfo(c.getPackageName()).getInstallingPackageName()
                : c.getPackageManager().getInstallerPackageName(c.getPackageName());
            return "ru.vk.store".equals(source);
        } catch (Exception ignored) {
            return false;
        }
    }
}
