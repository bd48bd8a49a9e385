/*
 * Exposes methods to JavaScript running in a WebView hosted by MainActivity. They save base64 PDF
 * or Excel data to a downloads folder and open it, pass receipt JSON to BluetoothUtils, open a
 * contact picker, open URLs through MainActivity, and log out. Before file, print and contact
 * work, each method asks PermissionService with a request code: 4 for files, 8 for printing, 12
 * for contacts. For files and contacts, a false check only sends the request, so the page must
 * call again once permission is granted. When Bluetooth is off, printing likewise only prompts the
 * user to enable it.
 */
package com.evvotec.Putra_Reload;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.evvotec.Putra_Reload.helper.PermissionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    /**
     * The hosting activity; intents, toasts and preferences all go through it.
     */
    MainActivity parent;
    PermissionService permissionService;

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException.
     */
    WebAppInterface(Context context) {
        parent = (MainActivity)context;
        permissionService = new PermissionService(context);
    }

    /**
     * Decodes data, a base64 string that may start with a data URL header, into the file filename
     * and opens it in a viewer. type picks the header to strip and the MIME type; option is not
     * read.
     */
    @JavascriptInterface
    public void convertToFileAndStore(String data, String option, String filename, String type) throws IOException {
        if(permissionService.checkReadWriteStoragePermission() == false){ //storage permission not granted yet
            permissionService.requestPermission(4);
        }else{ //permission granted
            try {
                File dest;
                File downloadDir;
                String targetPath = "/" + filename;
                // From Android 10 (Q) the app-specific downloads folder is used; older releases
                // write to the public downloads folder.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    downloadDir = parent.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    dest = new File(downloadDir, targetPath);
                }else{
                    downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    dest = new File(downloadDir + targetPath);
                }
                // Rejects names that resolve outside the folder, such as "../x.pdf"; the
                // IOException is caught below and its message shown as a Toast.
                if(!isInsideDirectory(downloadDir, dest)){
                    throw new IOException("Invalid file name: " + filename);
                }
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for this app, or getUriForFile throws.
                Uri path = FileProvider.getUriForFile(parent, parent.getApplicationContext().getPackageName() + ".provider", dest);
                // false truncates an existing file of the same name instead of appending to it.
                FileOutputStream os = new FileOutputStream(dest, false);
                try {
                    if(type.equals("pdf")){
                        // The anchored pattern strips the header only when it starts the string,
                        // so plain base64 is decoded unchanged.
                        byte[] decodedPdf = Base64.decode(data.replaceFirst("^data:application/pdf;base64,", ""), Base64.DEFAULT);
                        os.write(decodedPdf);
                    }else if(type.equals("excel")){
                        byte[] decodedExcel = Base64.decode(data.replaceFirst("^data:application/vnd.ms-excel;base64,", ""), Base64.DEFAULT);
                        os.write(decodedExcel);
                    }
                    os.flush();
                } finally {
                    // Runs even if decoding or writing throws, so the stream is always closed.
                    os.close();
                }

                //Show success message
                if(type.equals("pdf")){
                    Toast.makeText(parent, "PDF FILE DOWNLOADED!", Toast.LENGTH_LONG).show();
                }else if(type.equals("excel")){
                    Toast.makeText(parent, "EXCEL FILE DOWNLOADED!", Toast.LENGTH_LONG).show();
                }

                //Open downloaded file
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                if(type.equals("pdf")){
                    viewIntent.setDataAndType(path, "application/pdf");
                }else if(type.equals("excel")){
                    viewIntent.setDataAndType(path, "application/vnd.ms-excel");
                }
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Lets the viewer read the content URI; NO_HISTORY keeps the viewer off the back
                // stack once the user leaves it.
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                parent.startActivity(viewIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator to
     * the base stops a sibling such as /x/Download2/a.pdf from passing as inside /x/Download.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = new File(String.valueOf(baseDir)).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Parses receiptTransactionObject as JSON and hands it with type to
     * BluetoothUtils.findBluetooth. Unlike the file method, the storage request here does not stop
     * the method, which goes on to Bluetooth either way.
     */
    @JavascriptInterface
    public void printReceiptTransaction(String receiptTransactionObject, String type) throws IOException {
        if(permissionService.checkReadWriteStoragePermission() == false){ //storage permission not granted yet
            permissionService.requestPermission(8);
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and nothing happens then.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on with request code 2; nothing is printed on this
            // call.
            parent.startActivityForResult(enableBtIntent, 2);
        }else{
            try {
                JSONObject receiptJsonResult = new JSONObject(receiptTransactionObject);
                BluetoothUtils.findBluetooth(parent, parent.getResources(), receiptJsonResult, type);
            } catch (JSONException e) {
                // Malformed JSON only prints a stack trace, and the page gets no signal.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as printReceiptTransaction, with mloStrukData as the JSON.
     */
    @JavascriptInterface
    public void printMloStruk(String mloStrukData, String type) {
        if(permissionService.checkReadWriteStoragePermission() == false){ //storage permission not granted yet
            permissionService.requestPermission(8);
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            parent.startActivityForResult(enableBtIntent, 2);
        }else{
            try {
                JSONObject mloStrukJsonResult = new JSONObject(mloStrukData);
                BluetoothUtils.findBluetooth(parent, parent.getResources(), mloStrukJsonResult, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void showContact() {
        if(permissionService.checkReadContactPermission() == false){ //contact permission not granted yet
            permissionService.requestPermission(12);
        }else{ //permission granted
            // Opens a picker limited to phone-number entries; the result returns to MainActivity's
            // onActivityResult under code 12.
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Show user only contacts w/ phone numbers
            if (pickContactIntent.resolveActivity(parent.getPackageManager()) != null) {
                // Only started when some installed app can handle the pick.
                parent.startActivityForResult(pickContactIntent, 12);
            }
        }
    }

    /**
     * Expects JSON with "app" and "url" strings; a missing key or bad JSON throws and is only
     * logged.
     */
    @JavascriptInterface
    public void openUrl(String data) {
        try {
            JSONObject jObject = new JSONObject(data);
            //open whatsapp share
            if(jObject.getString("app").equals("whatsapp")){
                parent.openWhatsapp(jObject.getString("url"));
            }else{
				parent.openApp(jObject.getString("url"));
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Removes the stored token with a synchronous commit, then opens LoginActivity and finishes
     * MainActivity.
     */
    @JavascriptInterface
    public void logoutNative() {
        // remove token from shared preference
        SharedPreferences sp = parent.getSharedPreferences("Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("token");
        editor.commit();
        // Go to the Login activity
        Intent i = new Intent(parent, LoginActivity.class);
        parent.startActivity(i);
        parent.finish();
    }
}
