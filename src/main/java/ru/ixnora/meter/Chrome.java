/*
 * WebChromeClient for the web view of Main. Confirm dialogs go to ConfirmDialogs. JavaScript
 * prompt() calls from the bundled asset page act as a command channel: the message names the
 * command, the default value carries its argument, and the prompt's return value is the reply.
 * File-chooser requests start the camera, the document picker or the image picker, and the
 * callback is stored in Main for the activity result.
 */
package ru.ixnora.meter;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;

public class Chrome extends WebChromeClient{

    public Main owner;

    public Chrome(Main owner){
        super();
        this.owner = owner;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result){

        return ConfirmDialogs.show(owner, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result){
        try{
            // Prompts from any page other than the bundled index page get "error".
            if(!"file:///android_asset/index.html".equals(url))
                throw new IOException();

            // The electricity tariff page is the default; messages ending in "gas" switch to the
            // gas page and name, which "check:" and "site:" then use.
            String site = "https://www.mosenergosbyt.ru/individuals/tariffs-n-payments/tariffs-mo/";
            String name = "power";
            if(message.endsWith("gas")){
                site = "https://mosoblgaz.ru/payment/prices/";
                name = "gas";
            }

            // Commands with the "v14:" prefix go whole to Gate.command, and its reply is returned
            // as is.
            if(message.startsWith("v14:")){
                result.confirm(Gate.command(owner, message, value));
                return true;
            }
            // Commands with no data to return fall through to the shared "ok"; an unknown message
            // throws and ends as "error".
            if(message.equals("update-check")){
                owner.startUpdateJob(null, null);
            }else if(message.equals("update-install")){
                result.confirm(owner.installUpdate());
                return true;
            }else if(message.startsWith("update-download:")){
                // substring(16) removes the "update-download:" prefix, and the value is passed
                // along with it.
                owner.startUpdateJob(message.substring(16), value);
            }else if(message.equals("backup-begin")){
                owner.beginBackup(value);
            }else if(message.equals("backup-write")){
                owner.writeBackup(value);
            }else if(message.equals("backup-finish")){
                owner.finishBackup();
            }else if(message.equals("backup-cancel")){
                owner.cancelBackup();
            }else if(message.equals("alarm-on")){
                owner.setReminder(true);
            }else if(message.equals("alarm-off")){
                owner.setReminder(false);
            }else if(message.equals("alarm-state")){
                result.confirm(owner.reminderState());
                return true;
            }else if(message.startsWith("check:")){
                owner.check(name, site);
            }else if(message.startsWith("site:")){
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
            }else if(message.startsWith("share:"))
                owner.share(message.substring(6), value);
            else if(message.equals("photo-done"))
                owner.finishCapture();
            else if(message.equals("close"))
                owner.finish();
            else
                throw new IOException();

            result.confirm("ok");
            return true;
        }catch(Exception ignored){
        }
        // Any exception, including one from Main's methods, gives "error"; returning true in every
        // case means WebView never shows its own prompt dialog.
        result.confirm("error");
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> files, FileChooserParams request){
        try{

            // The callback is kept in Main so the activity result for code 101 or 102 can deliver
            // the chosen files.
            owner.pending = files;
            Intent intent;
            int code;
            // For capture, the output URI from newCapture goes into EXTRA_OUTPUT and into the clip
            // data with read and write grants, so the camera can write to it; the request code is
            // 101.
            if(request.isCaptureEnabled()){
                owner.camera = owner.newCapture();
                intent = MeterCamera.intent(owner);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, owner.camera);
                intent.setClipData(ClipData.newUri(owner.getContentResolver(),
                        "Показание", owner.camera));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                code = 101;
            }else if(Arrays.asList(request.getAcceptTypes())
                    .contains("application/octet-stream")){
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                code = 102;
            }else{
                intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                        : new Intent(Intent.ACTION_OPEN_DOCUMENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intent.setType("image/*");
                code = 102;
            }

            owner.startActivityForResult(intent, code);
            return true;
        }catch(Exception ignored){
            // On failure the callback gets null, so the page's file input doesn't wait for an
            // answer that never comes.
            files.onReceiveValue(null);
            return true;
        }
    }
}
