/*
 * Prints receipts, manifests and customs forms to a Bluetooth printer that the user picks from the
 * phone's paired devices. findBluetooth saves the job data in static fields and shows a device
 * dialog. Picking a device starts a background thread that runs openBluetoothConnection, which
 * connects a socket and then calls bluetoothListen. bluetoothListen opens the streams, starts a
 * reader thread, and sends the job to one print method based on the type string. Every print
 * method writes printer command bytes and text straight to the shared outputStream, and the
 * connection is closed once the chosen method returns. All state is static, so only one print job
 * can run at a time.
 */
package com.evvotec.Putra_Reload;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothUtils {

    /**
     * Set in findBluetooth and used again by the device dialog's click handler to look up the
     * chosen device by its address.
     */
    static BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the connected socket from the first or the fallback attempt, and is closed by
     * closeSocket or closeBluetoothConnection.
     */
    static BluetoothSocket socket;
    static BluetoothDevice bluetoothDevice;

    /**
     * Every print method writes to this stream, so it must be set by bluetoothListen before any of
     * them runs.
     */
    static OutputStream outputStream;
    static InputStream inputStream;
    static Thread thread;

    /**
     * readBuffer collects incoming bytes until a newline arrives, and readBufferPosition is the
     * next free index. Both are reset at the start of each bluetoothListen call.
     */
    static byte[] readBuffer;
    static int readBufferPosition;
    /**
     * Volatile because one thread sets it (closeBluetoothConnection, or the reader's own catch
     * block) while the reader thread polls it, so the loop sees the change without other
     * synchronization.
     */
    static volatile boolean stopWorker;
    /**
     * These fields carry the caller's arguments from findBluetooth to the print methods, which run
     * later on the connection thread. A second findBluetooth call overwrites them for any job
     * still in progress.
     */
    static JSONObject data_global = null;
    static Context context_global = null;
    static Resources resources_global = null;
    static String type_global = "";
    static String file_name_global;

    /**
     * Raw printer escape sequences, named by their constants. Each one stays in effect on the
     * printer until another command changes it, so the order of writes decides how the following
     * text looks.
     */
    private static final byte[] ALIGN_LEFT = new byte[] {0x1b, 0x61, 0x00};
    private static final byte[] ALIGN_CENTER = new byte[] {0x1b, 0x61, 0x01};

    /**
     * DOUBLE_HEIGHT_MODE is written at the start of every layout and stays on until RESET at the
     * end, so the whole document prints in that mode.
     */
    private static final byte[] DEFAULT_MODE = new byte[] {0x1b, 0x21, 0x00};
    private static final byte[] DOUBLE_HEIGHT_MODE = new byte[] {0x1b, 0x21, 0x10};

    /**
     * Written as the last command of each layout so the alignment, size and bold settings do not
     * carry over into the next document on the same printer.
     */
    private static final byte[] RESET = {0x1b, 0x40};

    /**
     * Entry point for a print job: context shows the dialog and toasts, resources supplies the
     * logo bitmaps, data holds the JSON fields the layout reads, and type picks the layout in
     * bluetoothListen. The method returns right away, and printing happens later on a separate
     * thread after the user picks a device.
     */
    public static void findBluetooth(Context context, Resources resources, JSONObject data, String type){

        // Saved before the dialog opens because the print methods read them later, on another
        // thread, with no arguments passed along.
        resources_global = resources;
        context_global = context;
        data_global = data;
        type_global = type;
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            // On a device with no Bluetooth adapter this is null, so the next call throws; the
            // catch below only prints that exception and no dialog appears.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            List<String> deviceNames = new ArrayList<>();
            // The names and pairedDeviceList both come from iterating this same set, so dialog
            // index which points to the matching device in pairedDeviceList.
            Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
            final List<BluetoothDevice> pairedDeviceList = new ArrayList<BluetoothDevice>(pairedDevice);

            // With no paired devices no dialog is shown and the job ends without any message to
            // the user.
            if(pairedDevice.size()>0){
                for(BluetoothDevice bt : pairedDevice)
                {
                    deviceNames.add(bt.getName());
                }
                // setItems shows these names in list order, and a tap calls onClick with the
                // position of the tapped row.
                CharSequence[] item_array = deviceNames.toArray(new CharSequence[deviceNames.size()]);
                dialog.setTitle("Pilih Printer Anda")
                        .setIcon(R.drawable.ic_print)
                        .setItems(item_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The device is fetched again by address through the adapter
                                // rather than reusing the list entry directly; either way it
                                // identifies the same paired device.
                                String address = pairedDeviceList.get(which).getAddress();
                                bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
                                // Connecting and printing block on socket I/O, so they run on a
                                // new thread instead of the dialog's UI thread. That is also why
                                // showToast posts its work to the main looper.
                                new Thread(new Runnable() {
                                    public void run() {
                                        openBluetoothConnection();
                                    }
                                }).start();
                            }
                        });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tries an insecure RFCOMM socket found through the service-record UUID first. If connect
     * throws IOException, it falls back to a reflected createRfcommSocket call on channel 1.
     * Either success continues straight into bluetoothListen on the same thread. bluetoothListen
     * catches its own exceptions, so in practice only connection errors reach the fallback.
     */
    public static void openBluetoothConnection() {
        try {
            // Fixed service UUID used to look up the printer's RFCOMM service record; the same
            // value is used for every device.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            // A socket that was just created is not yet connected, so connect runs here; it blocks
            // until it succeeds or throws IOException.
            if(!socket.isConnected()){
                socket.connect();
            }
            bluetoothListen();
        }
        catch (IOException e){
            Log.e("ERROR", e.getMessage());
            closeSocket();

            try {
                Log.e("ERROR", "trying fallback...");

                // Reflection reaches a createRfcommSocket(int) method that is not part of the
                // public BluetoothDevice API. If that method is missing, the reflection error is
                // caught by the Exception handler below like any connect failure.
                socket =(BluetoothSocket) bluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(bluetoothDevice,1);
                socket.connect();

                Log.e("STATUS", "Connected");
                bluetoothListen();
            }
            catch (Exception e2) {
                Log.e("ERROR", "Couldn't establish Bluetooth connection");
                closeSocket();
                showToast("Gagal terhubung ke printer");
            }
        }
    }

    /**
     * Catches every exception, including a null socket if creating it failed, so the error paths
     * in openBluetoothConnection can always call this without checking.
     */
    private static void closeSocket() {
        try {
            socket.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toasts have to be shown from a thread with a Looper, and this is called from the connection
     * thread, so the work is posted to the main looper. It uses the context saved by
     * findBluetooth.
     */
    private static void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context_global, text, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Opens both socket streams, starts a reader thread, then prints the document for type_global
     * on the calling thread. The finally block closes the connection after any branch, even if
     * printing threw. This works because every print method only returns after writing all its
     * bytes to outputStream.
     */
    public static void bluetoothListen() {
        try{
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // Resetting the flag, position and buffer lets a new job start its reader even after
            // an earlier job stopped one.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            // Reader thread: it polls the input stream and gathers bytes into lines ending in
            // newline. When a newline arrives, the bytes so far become a US-ASCII string and the
            // buffer position returns to 0.
            thread  = new Thread(new Runnable()
            {
                public void run()
                {
                    // The loop ends when the thread is interrupted, when stopWorker is set by
                    // closeBluetoothConnection, or when a read fails.
                    while(!Thread.currentThread().isInterrupted() && !stopWorker)
                    {
                        try
                        {
                            // available() reports how many bytes can be read without blocking, so
                            // the read below gets at most that many and the loop checks stopWorker
                            // again on every pass.
                            int bytesAvailable = inputStream.available();
                            if(bytesAvailable > 0)
                            {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);
                                for(int i=0; i<bytesAvailable; i++)
                                {
                                    byte b = packetBytes[i];
                                    // The newline itself is not stored, so a received line such as
                                    // "OK\n" yields a 2-byte copy of the buffer and then position
                                    // 0.
                                    if(b == '\n')
                                    {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                    }
                                    else
                                    {
                                        // Bytes before a newline build up across reads, so a line
                                        // split over two packets is still joined in readBuffer.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any read error, including the stream being closed by
                            // closeBluetoothConnection, stops the reader for good.
                            stopWorker = true;
                        }
                    }
                }
            });

            // The reader runs alongside the printing below. Printing does not wait for or use
            // anything the reader receives.
            thread.start();
            // Layout dispatch: "prepaid" and "postpaid" print payment receipts, "resi" prints
            // shipment receipts, "manifest" prints a handover manifest, the empty string prints
            // the customs declaration, "shop" prints a shop order receipt, and any other value
            // only shows a toast.
            if(type_global.equals("prepaid")){
                printReceiptPrepaid();
            }
            else if(type_global.equals("postpaid")){
                printReceiptPostpaid();
            }
            else if(type_global.equals("resi")){
                // Without a "collective" key, data_global itself is one shipment. When duplicate
                // is false, it prints twice, the second copy being identical to the first; when
                // duplicate is true, it prints once, titled as a duplicate.
                if(!data_global.has("collective")){
                    printMloResi(data_global, data_global.getBoolean("duplicate"));
                    if(!data_global.getBoolean("duplicate")){
                        printMloResi(data_global, data_global.getBoolean("duplicate"));
                    }
                }
                else{
                    // Collective job: each element of "transactions" gets the same one-or-two-copy
                    // rule, using the top-level duplicate flag. For example, three transactions
                    // with duplicate false print six receipts in the order 1,1,2,2,3,3.
                    // printMloResi catches its own errors, so a bad transaction skips only its own
                    // copies.
                    JSONArray transactions = data_global.getJSONArray("transactions");
                    for(int i = 0; i < transactions.length(); i++){
                        printMloResi(transactions.getJSONObject(i), data_global.getBoolean("duplicate"));
                        if(!data_global.getBoolean("duplicate")){
                            printMloResi(transactions.getJSONObject(i), data_global.getBoolean("duplicate"));
                        }
                    }
                }
            }
            else if(type_global.equals("manifest")){
                printMloManifest();
            }
            else if(type_global.equals("")){
                printMloCN23();
            }
            else if(type_global.equals("shop")){
                printTransaksiShop();
            }
            else{
                showToast("UNKNOWN TYPE");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            closeBluetoothConnection();
        }

    }

    /**
     * Sets stopWorker before closing the input stream, so the reader loop exits even if closing
     * does not make its read throw. Closes happen in order: output, input, socket. All exceptions
     * are only logged.
     */
    public static void closeBluetoothConnection() {
        try{
            stopWorker = true;
            outputStream.close();
            inputStream.close();
            socket.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prepaid receipt layout: centered logo, title and ref_id, then left-aligned label/value
     * lines, the serial number line, a centered notice and the current issue time. Every field is
     * read with getString/getLong on data_global, so a missing key throws and skips the rest of
     * the receipt, including the closing RESET.
     */
    public static void printReceiptPrepaid(){
        try {
            // Size and alignment are set before the logo so the image bytes and the header lines
            // print in this mode.
            outputStream.write(DOUBLE_HEIGHT_MODE);
            outputStream.write(ALIGN_CENTER);
            // The launcher icon bitmap is converted by PrintUtils.decodeBitmap into printer bytes
            // and written like any other command.
            Bitmap bmp = BitmapFactory.decodeResource(resources_global,
                    R.mipmap.ic_launcher);
            byte[] command = PrintUtils.decodeBitmap(bmp);
            outputStream.write(command);
            outputStream.write("\n".getBytes());

            outputStream.write(ALIGN_CENTER);
            outputStream.write("Struk Transaksi\n".getBytes());
            outputStream.write("".getBytes());
            outputStream.write(new byte[]{});
            String refId = data_global.getString("ref_id")+"\n\n";
            outputStream.write(refId.getBytes());
            outputStream.write(new byte[]{});

            outputStream.write(ALIGN_LEFT);

            // %-14s pads each label with spaces to 14 characters so the colons line up. For
            // example, "Agen" gets 10 trailing spaces and "No Pelanggan" gets 2, so every colon
            // lands in column 15. A label longer than 14 characters would not be cut short and
            // would push its colon to the right.
            String agen = String.format("%-14s","Agen") + ": " + data_global.getString("agen_name") + "\n";
            String product = String.format("%-14s","Produk") + ": " + data_global.getString("product_name") + "\n";
            String nominal = String.format("%-14s","Nominal") + ": " + data_global.getString("nominal") + "\n";
            String customerNo = String.format("%-14s","No Pelanggan") + ": " + data_global.getString("customer_no") + "\n";
            String processAt = String.format("%-14s","Tggl Proses") + ": " + data_global.getString("created_at") + "\n";
            // Currency formatting follows the Indonesian locale's style, so the printed amount
            // carries that locale's currency symbol and separators rather than the device's.
            NumberFormat localFormatter = NumberFormat.getCurrencyInstance(new Locale("in","ID"));
            // customPrice, when present, replaces price as the amount printed on a prepaid
            // receipt. For example, price 10000 with customPrice 11000 prints 11000 formatted as
            // currency.
            Long price = data_global.has("customPrice") ? data_global.getLong("customPrice"):data_global.getLong("price");
            String totalPrice = String.format("%-14s","Harga") + ": " + localFormatter.format(price) + "\n";

            String extraLine = "" + data_global.getString("sn") + "\n";
            outputStream.write(agen.getBytes());
            outputStream.write(product.getBytes());
            outputStream.write(nominal.getBytes());
            outputStream.write(customerNo.getBytes());
            outputStream.write(processAt.getBytes());
            outputStream.write(totalPrice.getBytes());

            outputStream.write(extraLine.getBytes());

            outputStream.write(ALIGN_CENTER);

            outputStream.write("".getBytes());
            outputStream.write(("SIMPAN STRUK INI\n" +
                    "STRUK INI MERUPAKAN BUKTI\n" +
                    "PEMBAYARAN SAH\n").getBytes());
            // The issue time is the phone's current clock when printing, separate from the
            // created_at process time printed above, so reprints show a new issue time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String tgl_terbit = "Tggl Terbit: " + currentDateandTime;
            outputStream.write(tgl_terbit.getBytes());
            // No newline follows the issue time before RESET, so the last line ends the document
            // as it is.
            outputStream.write(RESET);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Postpaid bill receipt layout: header, customer lines, optional supplier-specific period and
     * meter rows, then a "Detail" block with bill, admin fee and total. Any missing required key
     * aborts the rest of the receipt in this single try. Errors inside the detail helpers are
     * caught in those helpers, so they do not stop this method.
     */
    public static void printReceiptPostpaid(){
        try {
            outputStream.write(DOUBLE_HEIGHT_MODE);
            outputStream.write(ALIGN_CENTER);
            Bitmap bmp = BitmapFactory.decodeResource(resources_global,
                    R.mipmap.ic_launcher);
            byte[] command = PrintUtils.decodeBitmap(bmp);
            outputStream.write(command);
            outputStream.write("\n".getBytes());
            outputStream.write(ALIGN_CENTER);
            outputStream.write("Struk Transaksi\n".getBytes());
            outputStream.write("".getBytes());

            outputStream.write(new byte[]{});
            String refId = data_global.getString("ref_id") + "\n\n";
            outputStream.write(refId.getBytes());
            outputStream.write(new byte[]{});

            String agen = String.format("%-14s","Agen") + ": " + data_global.getString("agen_name") + "\n";
            String provider = String.format("%-14s","Provider") + ": " + data_global.getString("provider") + "\n";
            String idCustomer = String.format("%-14s","No. Pelanggan") + ": " + data_global.getString("customer_no") + "\n";
            String customerName = String.format("%-14s","Nama Pelanggan") + ": " + data_global.getString("customer_name") + "\n";
            String processAt = String.format("%-14s","Tggl Proses") + ": " + data_global.getString("created_at") + "\n";

            // Here price is the bill itself, and customPrice, when present, is shown as the admin
            // fee and added to the total. For example, price 150000 and customPrice 2500 give bill
            // 150000, admin 2500 and total 152500. Without customPrice the admin fee prints as 0
            // and the total equals price.
            NumberFormat localFormatter = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            String billString = localFormatter.format(data_global.getLong("price"));
            String totalAdmin = data_global.has("customPrice") ? localFormatter.format(data_global.getLong("customPrice")) : localFormatter.format(0L);
            String totalString = localFormatter.format(data_global.has("customPrice") ? (data_global.getLong("price")+data_global.getLong("customPrice")) : data_global.getLong("price"));

            String bill  = String.format("%-14s","Jml Tagihan") + ": " + billString + "\n";
            String admin = String.format("%-14s","Biaya Admin") + ": " + totalAdmin + "\n";
            String total = String.format("%-14s","Total Bayar") + ": " + totalString + "\n";

            outputStream.write(ALIGN_LEFT);

            outputStream.write(agen.getBytes());
            outputStream.write(provider.getBytes());
            outputStream.write(idCustomer.getBytes());
            outputStream.write(customerName.getBytes());
            outputStream.write(processAt.getBytes());

            // optJSONObject returns null when supplier_response is missing or not an object, and
            // then no period/meter rows print. When it is present, the "supplier" key must exist,
            // or getString throws and the rest of the receipt is lost.
            JSONObject supplierResponse = data_global.optJSONObject("supplier_response");

            if(supplierResponse != null) {
                String supplier = data_global.getString("supplier");
                // Only supplier codes "mp" and "df" have detail layouts; any other supplier value
                // prints no detail rows.
                if (supplier.equals("mp")) {
                    postpaidMPDetail(data_global.getString("type"), supplierResponse);
                } else if (supplier.equals("df")) {
                    postpaidDFDetail(data_global.getString("type"), supplierResponse);
                }
            }
            outputStream.write(ALIGN_CENTER);

            outputStream.write("".getBytes());
            outputStream.write("Detail\n".getBytes());
            outputStream.write("".getBytes());

            outputStream.write(ALIGN_LEFT);

            outputStream.write(bill.getBytes());
            outputStream.write(admin.getBytes());
            outputStream.write(total.getBytes());
            outputStream.write(ALIGN_CENTER);

            outputStream.write("".getBytes());
            outputStream.write(("SIMPAN STRUK INI\n" +
                    "STRUK INI MERUPAKAN BUKTI\n" +
                    "PEMBAYARAN SAH\n").getBytes());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String tgl_terbit = "Tggl Terbit: " + currentDateandTime;
            outputStream.write(tgl_terbit.getBytes());
            outputStream.write(RESET);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handover manifest layout: title, destination and manifest numbers, then one numbered table
     * of receipt numbers and weights per product group, totals, blank fill-in lines and signature
     * areas. Expects data_global to hold "manifest", "transByProduct", "totalTrans", "totalWeight"
     * and "duplicate".
     */
    public static void printMloManifest(){
        try {
            outputStream.write(DOUBLE_HEIGHT_MODE);
            Bitmap bmp = BitmapFactory.decodeResource(resources_global,
                    R.drawable.header);
            byte[] command = PrintUtils.decodeBitmap(bmp);
            outputStream.write(command);
            outputStream.write("\n".getBytes());

            outputStream.write(ALIGN_CENTER);
            outputStream.write(new byte[]{});
            // The " Duplikat" suffix is added only when the duplicate flag is true; a missing flag
            // throws and stops the manifest here.
            String judulBSK = "BUKTI SERAH KIRIMAN POS"+(data_global.getBoolean("duplicate") ? " Duplikat":"")+"\n\n";
            outputStream.write(judulBSK.getBytes());
            outputStream.write(new byte[]{});

            // Destination, date, number and the agent fields near the end all come from this
            // nested object, not from data_global directly.
            JSONObject manifest = data_global.getJSONObject("manifest");
            outputStream.write(ALIGN_LEFT);
            String tujuan = "Tujuan : " + manifest.getString("parentposid") + "\n";
            outputStream.write(tujuan.getBytes());

            String manDate = "Tgl. Manifest : " + manifest.getString("date") + "\n";
            outputStream.write(manDate.getBytes());

            String manNumber = "No. Manifest : " + manifest.getString("manifestnumber")+"\n\n";
            outputStream.write(manNumber.getBytes());

            // Each element is one product group with a "name" and a "trans" array; groups print in
            // array order, each under its own JENIS KIRIMAN heading.
            JSONArray transByProduct = data_global.getJSONArray("transByProduct");
            for(int i = 0; i < transByProduct.length(); i++){
                JSONObject product = transByProduct.getJSONObject(i);
                String jenisKiriman = "JENIS KIRIMAN :\n" + product.getString("name") + "\n";
                outputStream.write(jenisKiriman.getBytes());

                outputStream.write(ALIGN_CENTER);

                outputStream.write(new byte[]{});

                outputStream.write(new byte[]{});
                String headerItem = String.format("");
                outputStream.write(headerItem.getBytes("US-ASCII"));

                // Header row built with the same column widths as the item rows: 4 blank columns,
                // "Nomor Resi" padded to 20, and 8 blank columns, 32 characters in all.
                String header = String.format("%-4s%-20s%8s\n", "", "Nomor Resi", "");
                outputStream.write(header.getBytes("US-ASCII"));
                String itemSeparator = String.format("");
                outputStream.write(itemSeparator.getBytes("US-ASCII"));

                //ITEM LIST
                for(int j = 0; j < product.getJSONArray("trans").length(); j++){
                    JSONObject item = product.getJSONArray("trans").getJSONObject(j);
                    // Row layout: index left-aligned in 4 columns, ref_id left-aligned in 20,
                    // weight right-aligned in 8. For example, j=0, ref "ABC123" and weight 250
                    // give "1", 3 spaces, "ABC123", 14 spaces, 5 spaces, "250". Numbering restarts
                    // at 1 in every group, and the weight must be readable as an int.
                    String itemString = String.format("%-4d%-20s%8d\n",(j+1),item.getString("ref_id"), item.getJSONObject("item").getInt("weight"));
                    outputStream.write(itemString.getBytes("US-ASCII"));
                    if(j < (product.getJSONArray("trans").length()-1)){
                        String withSeparator = String.format("");
                        outputStream.write(withSeparator.getBytes("US-ASCII"));
                    }
                }
                String footerString = String.format("");
                outputStream.write(footerString.getBytes("US-ASCII"));
                outputStream.write(new byte[]{});
                outputStream.write("\n".getBytes());
            }
            outputStream.write(ALIGN_LEFT);
            // Totals are taken from data_global as given, not added up from the rows above.
            // Android's org.json getString turns numeric values into strings here.
            String totalTrans = "Total Item : " + data_global.getString("totalTrans") + "\n";
            outputStream.write(totalTrans.getBytes());
            String totalWeight = "Total Berat Item (Gr.) : " + data_global.getString("totalWeight") + "\n\n";
            outputStream.write(totalWeight.getBytes());
            String transportType = "Jenis Angkutan : ...............\n";
            outputStream.write(transportType.getBytes());
            String noPolice = "No. Polisi     : ...............\n";
            outputStream.write(noPolice.getBytes());
            String petugas = "Nama Petugas\n";
            outputStream.write(petugas.getBytes());
            String pickUp = "Pick Up        : ...............\n";
            outputStream.write(pickUp.getBytes());
            // Print time comes from the phone's clock in the default locale and is not taken from
            // the manifest data.
            String tglCetak = "Tanggal Cetak  : "+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            outputStream.write(tglCetak.getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write("Diserahkan\n".getBytes());
            outputStream.write("sebanyak : .....(..........)\n".getBytes());
            outputStream.write("Item dengan\n".getBytes());
            outputStream.write("berat    : .....(..........)\n".getBytes());

            outputStream.write("Diterima\n".getBytes());
            outputStream.write("sebanyak : .....(..........)\n".getBytes());
            outputStream.write("Item dengan\n".getBytes());
            outputStream.write("berat    : .....(..........)\n".getBytes());

            outputStream.write("Terdapat : (Cocok / Tidak Cocok)\n\n".getBytes());

            outputStream.write(ALIGN_CENTER);

            // The blank lines after each signature caption leave room for a handwritten signature
            // above the printed name or officer field.
            outputStream.write("Diserahkan Oleh\n".getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write(manifest.getString("agen_name").getBytes());

            outputStream.write("\n".getBytes());
            outputStream.write("".getBytes());

            outputStream.write(ALIGN_LEFT);

            String agenId = ""+ manifest.getString("agenid") +"\n";
            outputStream.write(agenId.getBytes());
            outputStream.write("".getBytes());

            outputStream.write(ALIGN_CENTER);

            outputStream.write("Diterima Oleh\n".getBytes());

            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write("".getBytes());
            outputStream.write("Nippos : .............,\n".getBytes());

            outputStream.write("".getBytes());

            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write("".getBytes());
            outputStream.write(RESET);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Prints one shipment receipt for the given item, independent of data_global, so
     * bluetoothListen can call it once per transaction. It prints a header logo, a barcode of
     * ref_id, receiver and sender blocks, a second bar command of ref_id, the sender's statement,
     * posting details and signature space. The catch covers only this copy, so a failure cuts this
     * receipt short without stopping the caller's loop.
     */
    public static void printMloResi(JSONObject item, boolean duplicate){
        try {
            outputStream.write(DOUBLE_HEIGHT_MODE);
            Bitmap bmp = BitmapFactory.decodeResource(resources_global,
                    R.drawable.header);
            byte[] command = PrintUtils.decodeBitmap(bmp);
            outputStream.write(command);
            outputStream.write("\n".getBytes());

            outputStream.write(new byte[]{});

            // PrintUtils builds the barcode bytes from ref_id using the fixed size and layout
            // arguments given here. The same ref_id is encoded again further down with
            // getBarCommand.
            byte[] codeBar = PrintUtils.getCodeBarCommand(item.getString("ref_id"),72, 3, 168, 1, 2);
            outputStream.write(codeBar);

            outputStream.write(new byte[]{});

            // The duplicate flag comes from the caller, which passes data_global's flag even for
            // collective transactions.
            String judulBSK = "Bukti Tanda Terima"+(duplicate ? " Duplikat":"")+"\n";
            outputStream.write(judulBSK.getBytes());
            outputStream.write(new byte[]{});
            outputStream.write(new byte[]{});

            // Needs item.product_code and item.product.name; a missing one throws JSONException
            // and ends this copy.
            String jenisKirim = "JENIS KIRIMAN  : "+ item.getString("product_code")+" - "+item.getJSONObject("product").getString("name")+"\n";
            outputStream.write(jenisKirim.getBytes());

            // Officer and agent ids come from item.user.node, which also supplies the KPRK
            // destination and the counter line, so that nested object must be present for most of
            // the receipt.
            String kantorKirim = "KANTOR KIRIMAN : "+ item.getJSONObject("user").getJSONObject("node").getString("officer_id")+" "+item.getJSONObject("user").getJSONObject("node").getString("agen_id") +"\n";
            outputStream.write(kantorKirim.getBytes());

            String kantorTujuan = "KANTOR TUJUAN  : \n";
            outputStream.write(kantorTujuan.getBytes());

            outputStream.write("\n".getBytes());
            // The receiver block prints name, address, city plus postcode, and phone on separate
            // lines. The sender block below uses the same keys on item.sender.
            JSONObject receiver = item.getJSONObject("receiver");
            String recName = "Penerima : " + receiver.getString("name") + "\n";
            outputStream.write(recName.getBytes());

            String recAddress = receiver.getString("address") + "\n";
            outputStream.write(recAddress.getBytes());

            String recKotaKdPos = receiver.getString("kota") + " " + receiver.getString("kode_pos") + "\n";
            outputStream.write(recKotaKdPos.getBytes());

            String recPhone = receiver.getString("phone") + "\n";
            outputStream.write(recPhone.getBytes());

            String kprkTujuan = "KPRK Tujuan   : " + item.getJSONObject("user").getJSONObject("node").getString("parent_pos_id") + "\n";
            outputStream.write(kprkTujuan.getBytes());

            outputStream.write("\n".getBytes());

            JSONObject sender = item.getJSONObject("sender");
            String sendName = "Pengirim : " + sender.getString("name") + "\n";
            outputStream.write(sendName.getBytes());

            String sendAddress = sender.getString("address") + "\n";
            outputStream.write(sendAddress.getBytes());

            String sendKotaKdPos = sender.getString("kota") + " " + sender.getString("kode_pos") + "\n";
            outputStream.write(sendKotaKdPos.getBytes());

            String sendPhone = sender.getString("phone") + "\n";
            outputStream.write(sendPhone.getBytes());

            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());
            // Built before the empty write so the bar command bytes follow a blank line directly.
            byte[] barCommand = PrintUtils.getBarCommand(item.getString("ref_id"),1,3, 8);
            outputStream.write(new byte[]{});
            outputStream.write(barCommand);
            outputStream.write("\n".getBytes());

            outputStream.write(ALIGN_LEFT);

            String pernyataanPengirim = "Pernyataan Pengirim\n" +
                    "1. Setuju dengan ketentuan dan\n" +
                    "   syarat pengiriman yang\n" +
                    "   ditetapkan PT. Pos Indonesia\n" +
                    "   (Persero)\n";
            outputStream.write(pernyataanPengirim.getBytes());

            String isiKiriman = "2. Isi Kiriman : " + item.getJSONObject("item").getString("name") + "\n";
            outputStream.write(isiKiriman.getBytes());

            String nilaiPertanggungan = "3. Nilai pertanggungan isi\n" +
                    "   kiriman Rp. "+ item.getJSONObject("item").getString("value") + "\n";
            outputStream.write(nilaiPertanggungan.getBytes());

            outputStream.write(new byte[]{});

            outputStream.write("Pengirim\n".getBytes());

            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write("".getBytes());

            outputStream.write(ALIGN_LEFT);
            // created_at is printed as stored, with no reformatting, unlike the CN23 layout, which
            // parses and reformats its date.
            String diposkan = "Diposkan tgl  : " + item.getString("created_at") + "\n";
            outputStream.write(diposkan.getBytes());
            String transaksi = "No. Transaksi : " + item.getString("ref_id") + "\n";
            outputStream.write(transaksi.getBytes());
            String loket = "Loket : " + item.getJSONObject("user").getJSONObject("node").getString("officer_id") + " - " + item.getJSONObject("user").getString("name") + "\n";
            outputStream.write(loket.getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write("Diserahkan tgl :\n".getBytes());
            outputStream.write("  Pengantar         Penerima\n".getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write("".getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write("\n".getBytes());

            outputStream.write("".getBytes());
            outputStream.write(RESET);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Customs declaration (CN23) layout with bilingual captions: title, shipment number, sender
     * and receiver address blocks, one block per entry in "detailedcontents", totals, blank
     * licence/certificate/invoice fields, posting office and date, and the declaration text. It
     * reads everything from data_global, and any missing key or unparsable date stops the rest of
     * the form.
     */
    public static void printMloCN23(){
        try {
            outputStream.write(DOUBLE_HEIGHT_MODE);
            Bitmap bmp = BitmapFactory.decodeResource(resources_global,
                    R.drawable.header);
            byte[] command = PrintUtils.decodeBitmap(bmp);
            outputStream.write(command);
            outputStream.write("\n".getBytes());

            outputStream.write(ALIGN_CENTER);

            // Bold is turned on once and stays on for the whole declaration until the closing
            // RESET.
            byte[] boldOn = new byte[]{ 0x1B,0x45,0x01};
            outputStream.write(boldOn);

            // When duplicate is true, "Duplikat" prints on its own line under the title.
            String title = "CUSTOM DECLARATION/\n" +
                    "KETERANGAN PABEAN CN23"+(data_global.getBoolean("duplicate") ? "\nDuplikat":"")+"\n\n";
            outputStream.write(title.getBytes());
            outputStream.write(new byte[]{});
            outputStream.write(ALIGN_LEFT);
            outputStream.write("No. of item\n".getBytes());

            String resi = "No. Kiriman : " + data_global.getString("resi") + "\n";
            outputStream.write(resi.getBytes());
            outputStream.write(("May be opened officially\n" +
                    "Boleh dibuka secara dinas\n\n").getBytes());

            outputStream.write(ALIGN_CENTER);
            outputStream.write("----------- From/Dari -----------\n\n".getBytes());
            outputStream.write(ALIGN_LEFT);

            JSONObject shipper = data_global.getJSONObject("shipper");
            String nameShipper = "Name/Nama         : "+ shipper.getString("name") +"\n";
            outputStream.write(nameShipper.getBytes());
            String phoneShipper = "Phone/No. HP      : "+ shipper.getString("phone") +"\n";
            outputStream.write(phoneShipper.getBytes());
            outputStream.write("Business/Usaha    : \n".getBytes());
            String jalanShipper = "Street/Jalan      : "+ shipper.getString("address") +"\n";
            outputStream.write(jalanShipper.getBytes());
            String kdPosShipper = "Postcode/Kode Pos : "+ shipper.getString("zipcode") +"\n";
            outputStream.write(kdPosShipper.getBytes());
            String kotaShipper = "City/Kota         : "+ shipper.getString("city") +"\n";
            outputStream.write(kotaShipper.getBytes());
            String negaraShipper = "Country/Negara    : "+ shipper.getString("country") +"\n\n";
            outputStream.write(negaraShipper.getBytes());

            outputStream.write(("Importer's reference (if any)\n" +
                    "(taxcode/VAT No/importer code) (Optional)\n" +
                    "No Importir (jika ada) (Kode pajak/No PPn/\n" +
                    "Kode importir) (Optional) :\n\n").getBytes());
            outputStream.write(("Importer's telephone/fax/e-mail (if known)\n" +
                    "No. Telephone/fax/e-mail importir\n" +
                    "(jika ada) :\n\n").getBytes());

            outputStream.write(ALIGN_CENTER);
            outputStream.write("----------- To/Kepada -----------\n\n".getBytes());
            outputStream.write(ALIGN_LEFT);

            JSONObject receiver = data_global.getJSONObject("receiver");
            String nameReceiver = "Name/Nama         : "+ receiver.getString("name") +"\n";
            outputStream.write(nameReceiver.getBytes());
            String phoneReceiver = "Phone/No. HP      : "+ receiver.getString("phone") +"\n";
            outputStream.write(phoneReceiver.getBytes());
            outputStream.write("Business/Usaha    : \n".getBytes());
            String jalanReceiver = "Street/Jalan      : "+ receiver.getString("address") +"\n";
            outputStream.write(jalanReceiver.getBytes());
            String kdPosReceiver = "Postcode/Kode Pos : "+ receiver.getString("zipcode") +"\n";
            outputStream.write(kdPosReceiver.getBytes());
            String kotaReceiver = "City/Kota         : "+ receiver.getString("city") +"\n";
            outputStream.write(kotaReceiver.getBytes());
            String negaraReceiver = "Country/Negara    : "+ receiver.getString("country") +"\n\n";
            outputStream.write(negaraReceiver.getBytes());

            // One block per declared content item, numbered from 1. Its description, quantity,
            // weight, value, HS code and origin come from the item itself.
            JSONArray detailedContents = data_global.getJSONArray("detailedcontents");
            for(int i = 0; i < detailedContents.length(); i++) {
                outputStream.write(ALIGN_CENTER);
                String itemNo = "------------ item " + String.valueOf(i+1) + "";
                outputStream.write(itemNo.getBytes());
                outputStream.write(ALIGN_LEFT);

                JSONObject content = detailedContents.getJSONObject(i);
                outputStream.write("Detailed description of content/Uraian rincian\n".getBytes());
                String desc = "tentang isi kiriman (1) : "+ content.getString("description") +"\n";
                outputStream.write(desc.getBytes());
                String qty = ""+ content.getString("quantity") +"\n";
                outputStream.write(qty.getBytes());
                outputStream.write("Net Weight(in Kg)/\n".getBytes());
                String netWeight = "Berat Bersih(Kg) (3)    : "+ content.getString("weight") +"\n";
                outputStream.write(netWeight.getBytes());
                outputStream.write("".getBytes());
                String value = "Nilai (USD) (6)         : "+ content.getString("value") +"\n";
                outputStream.write(value.getBytes());
                outputStream.write("Category of item/\n".getBytes());
                // The category is read from data_global, so every item block prints the same
                // shipment-wide category.
                String category = "Kategori Kiriman (10)   : "+ data_global.getString("itemcategory") +"\n";
                outputStream.write(category.getBytes());
                outputStream.write("Hs tarif number/\n".getBytes());
                String hscode = "Nomor tarif HS (7)      : "+ content.getString("hscode") +"\n";
                outputStream.write(hscode.getBytes());
                outputStream.write("Country of origin of goods/\n".getBytes());
                String origin = "Negara asal barang (8)  : "+ content.getString("origincountry") +"\n\n";
                outputStream.write(origin.getBytes());
            }

            outputStream.write(ALIGN_CENTER);
            outputStream.write("-------- Detail Kiriman --------\n\n".getBytes());
            outputStream.write(ALIGN_LEFT);

            outputStream.write("Total gross weight/\n".getBytes());
            String grossWeight = "Total Berat Kotor (4) : "+ data_global.getString("weight") +"\n";
            outputStream.write(grossWeight.getBytes());

            outputStream.write("Total value/\n".getBytes());
            String valueTotal = "Total nilai (5)       : "+ data_global.getString("totalvalue") +"\n";
            outputStream.write(valueTotal.getBytes());

            outputStream.write("Postal charge/Fee\n".getBytes());
            String fee = "Bea pos/Ongkos (9)    : "+ data_global.getString("postalcharges") +"\n\n";
            outputStream.write(fee.getBytes());

            outputStream.write("Explanation/Penjelasan :\n\n".getBytes());

            outputStream.write("Comments/Komentar (11) :\n\n".getBytes());
            outputStream.write(("(e.g: goods subject to quarantine,\n" +
                    "sanitary/phytosanitary inspection\n" +
                    "or other restrictions)\n").getBytes());
            outputStream.write(("(misalnya: barang dikenai karantina,\n" +
                    "pemeriksaan kesehatan/phytosanitary atau\n" +
                    "larangan lainnya)\n\n").getBytes());

            outputStream.write("Licensi/Izin(12)\n".getBytes());
            outputStream.write("No(s). of licence(s)/No. Izin : \n\n".getBytes());

            outputStream.write("Certificate/Sertifikat(13)\n".getBytes());
            outputStream.write("No(s). of certificate(s)/No. Sertifikat : \n\n".getBytes());

            outputStream.write("Invoice/Bukti pembelian(14)\n".getBytes());
            outputStream.write("No(s). of invoice(s)/No. Kuitansi : \n\n".getBytes());

            outputStream.write("Office of origin/Date of posting\n".getBytes());

            // Uses the default locale implicitly. The same pattern parses created_at and formats
            // it back, so the printed posting date is always in dd-MM-yyyy form.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // DateFormat.parse reads from the start of the text and throws ParseException if the
            // start does not match the pattern; that jumps to the catch and drops the rest of the
            // form.
            Date date = dateFormat.parse(data_global.getString("created_at"));
            String kantorDate = "Kantor Asal/tanggal pengeposan :\n"+ data_global.getJSONObject("user").getString("name") + " / " + dateFormat.format(date) + "\n\n";
            outputStream.write(kantorDate.getBytes());
            outputStream.write(ALIGN_CENTER);

            outputStream.write("".getBytes());
            outputStream.write(ALIGN_LEFT);
            outputStream.write(("I certify that the particulars given in this\n" +
                    "customs declaration are correct and that this\n" +
                    "item does not contain any dangerous article or\n" +
                    "articles prohibited by legislation or by\n" +
                    "postal or customs regulations.\n\n").getBytes());
            outputStream.write(("Saya menerangkan bahwa uraian yang diberikan\n" +
                    "dalam keterangan ini adalah benar bahwa kiriman\n" +
                    "tidak berisi benda berbahaya atau dilarang\n" +
                    "oleh undang-undang atau\n" +
                    "aturan pos atau pabean.\n\n").getBytes());
            outputStream.write("Date and sender's signature/\n".getBytes());
            outputStream.write("Tanggal dan tanda tangan pengirim (15)\n\n\n\n".getBytes());

            // The sender date under the signature is today's date on the phone, not the posting
            // date printed above.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String currentDate = sdf.format(new Date());
            String senderDate = currentDate+ " / " + shipper.getString("name")+"\n\n";
            outputStream.write(senderDate.getBytes());

            outputStream.write(RESET);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prints the period and meter rows for supplier "mp". Sub-type "" reads lembar_tagihan and the
     * tagihan.detail keys, while "pdam" reads bill_quantity and the bill.detail keys with English
     * field names. Any other sub-type prints nothing. Errors are caught here, so a malformed
     * supplier response shortens only this section and printReceiptPostpaid goes on with its
     * totals.
     */
    private static void postpaidMPDetail(String subType, JSONObject supplierResponse){
        try {
            if(subType.equals("")) {
                // The sheet count picks the shape of "detail": exactly 1 means a single object,
                // and more than 1 means an array. A count of 0 or less prints nothing.
                int lembarTagihan = supplierResponse.getInt("lembar_tagihan");

                if(lembarTagihan == 1) {
                    JSONObject tagihan = supplierResponse.getJSONObject("tagihan").getJSONObject("detail");
                    String periode = String.format("%-14s","Periode") + ": " + tagihan.getString("periode") + "\n";
                    String meterAwalAkhir = String.format("%-14s","Awal-Akhir") + ": " + tagihan.getString("meter_awal") + "-" + tagihan.getString("meter_akhir")+"\n";

                    outputStream.write(periode.getBytes());
                    outputStream.write("Meter\n".getBytes());
                    outputStream.write(meterAwalAkhir.getBytes());
                }
                else if(lembarTagihan > 1) {
                    outputStream.write(ALIGN_CENTER);

                    outputStream.write("".getBytes());
                    outputStream.write("Periode & Meter\n".getBytes());
                    outputStream.write("".getBytes());

                    outputStream.write(ALIGN_LEFT);
                    JSONArray tagihan = supplierResponse.getJSONObject("tagihan").getJSONArray("detail");
                    // The loop trusts the count, not the array length. If the array holds fewer
                    // elements, getJSONObject throws after the rows already printed and the
                    // section ends there.
                    for(int i = 0; i < lembarTagihan; i++) {
                        JSONObject tagItem = tagihan.getJSONObject(i);
                        String periode = String.format("%-14s","Periode") + ": " + tagItem.getString("periode") + "\n";
                        String meterAwalAkhir = String.format("%-14s","Awal-Akhir") + ": " + tagItem.getString("meter_awal") + "-" + tagItem.getString("meter_akhir")+"\n";

                        outputStream.write(periode.getBytes());
                        outputStream.write("Meter\n".getBytes());
                        outputStream.write(meterAwalAkhir.getBytes());
                    }
                }
            } else if(subType.equals("pdam")) {
                // Same one-versus-many rule as above, but the pdam response keeps its count under
                // bill_quantity and its rows under bill.detail.
                int lembarTagihan = supplierResponse.getInt("bill_quantity");
                if(lembarTagihan == 1) {
                    JSONObject tagihan = supplierResponse.getJSONObject("bill").getJSONObject("detail");
                    String periode = String.format("%-14s","Periode") + ": " + tagihan.getString("period") + "\n";
                    String meterAwalAkhir = String.format("%-14s","Awal-Akhir") + ": " + tagihan.getString("first_meter") + "-" + tagihan.getString("last_meter")+"\n";

                    outputStream.write(periode.getBytes());
                    outputStream.write("Meter\n".getBytes());
                    outputStream.write(meterAwalAkhir.getBytes());
                }
                else if(lembarTagihan > 1) {
                    outputStream.write(ALIGN_CENTER);
                    outputStream.write("".getBytes());
                    outputStream.write("Periode & Meter\n".getBytes());
                    outputStream.write("".getBytes());
                    outputStream.write(ALIGN_LEFT);

                    JSONArray tagihan = supplierResponse.getJSONObject("bill").getJSONArray("detail");
                    for(int i = 0; i < lembarTagihan; i++) {
                        JSONObject tagItem = tagihan.getJSONObject(i);
                        String periode = String.format("%-14s","Periode") + ": " + tagItem.getString("period") + "\n";
                        String meterAwalAkhir = String.format("%-14s","Awal-Akhir") + ": " + tagItem.getString("first_meter") + "-" + tagItem.getString("last_meter")+"\n";

                        outputStream.write(periode.getBytes());
                        outputStream.write("Meter\n".getBytes());
                        outputStream.write(meterAwalAkhir.getBytes());
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Prints the period and meter rows for supplier "df". Unlike the "mp" layout, "detail" is
     * always an array read directly from supplierResponse, even for a single sheet. Both sub-types
     * "" and "pdam" read the same keys. Errors are caught here like in postpaidMPDetail.
     */
    private static void postpaidDFDetail(String subType, JSONObject supplierResponse){
        try {
            int lembarTagihan = supplierResponse.getInt("lembar_tagihan");

            // The heading depends only on the count, so it is printed before the sub-type is
            // checked. An unknown sub-type with a count above 1 prints the heading with no rows
            // under it.
            if(lembarTagihan > 1) {
                outputStream.write(ALIGN_CENTER);

                outputStream.write("".getBytes());
                outputStream.write("Periode & Meter\n".getBytes());
                outputStream.write("".getBytes());

                outputStream.write(ALIGN_LEFT);
            }

            if(subType.equals("")) {
                JSONArray tagihan = supplierResponse.getJSONArray("detail");
                // The count is read again on each pass; a count larger than the array throws
                // partway through and ends the section after the rows printed so far.
                for(int i = 0; i < supplierResponse.getInt("lembar_tagihan"); i++) {
                    JSONObject tagItem = tagihan.getJSONObject(i);
                    String periode = String.format("%-14s","Periode") + ": " + tagItem.getString("periode") + "\n";
                    String meterAwalAkhir = String.format("%-14s","Awal-Akhir") + ": " + tagItem.getString("meter_awal") + "-" + tagItem.getString("meter_akhir")+"\n";

                    outputStream.write(periode.getBytes());
                    outputStream.write("Meter\n".getBytes());
                    outputStream.write(meterAwalAkhir.getBytes());
                }
            }
            else if(subType.equals("pdam")) {
                JSONArray tagihan = supplierResponse.getJSONArray("detail");
                for(int i = 0; i < supplierResponse.getInt("lembar_tagihan"); i++) {
                    JSONObject tagItem = tagihan.getJSONObject(i);
                    String periode = String.format("%-14s","Periode") + ": " + tagItem.getString("periode") + "\n";
                    String meterAwalAkhir = String.format("%-14s","Awal-Akhir") + ": " + tagItem.getString("meter_awal") + "-" + tagItem.getString("meter_akhir")+"\n";

                    outputStream.write(periode.getBytes());
                    outputStream.write("Meter\n".getBytes());
                    outputStream.write(meterAwalAkhir.getBytes());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Shop order receipt layout: logo, invoice code, order and shipping lines, then subtotal,
     * shipping cost and total. Every amount is printed exactly as getString returns it, without
     * the currency formatting used by the prepaid and postpaid receipts.
     */
    private static void printTransaksiShop(){
        try {
            outputStream.write(DOUBLE_HEIGHT_MODE);
            outputStream.write(ALIGN_CENTER);
            Bitmap bmp = BitmapFactory.decodeResource(resources_global,
                    R.mipmap.ic_launcher);
            byte[] command = PrintUtils.decodeBitmap(bmp);
            outputStream.write(command);
            outputStream.write("\n".getBytes());

            outputStream.write(ALIGN_CENTER);
            outputStream.write("Struk Transaksi\n".getBytes());
            outputStream.write("".getBytes());
            outputStream.write(new byte[]{});

            // The invoice code is the centered identifier on this receipt, in the same spot where
            // ref_id appears on the payment receipts.
            String invoiceCode = data_global.getString("inv_code")+"\n\n";
            outputStream.write(invoiceCode.getBytes());
            outputStream.write(new byte[]{});

            outputStream.write(ALIGN_LEFT);

            // The key names, including the "shiping_" spelling, must match the incoming data
            // exactly, or getString throws and the receipt stops.
            String agen = String.format("%-14s","Agen") + ": " + data_global.getString("agen_name") + "\n";
            String courier = String.format("%-14s","Kurir") + ": " + data_global.getString("shiping_courier") + "\n";
            String service = String.format("%-14s","Layanan") + ": " + data_global.getString("shiping_service") + "\n";
            String noResi = String.format("%-14s","No Resi") + ": " + data_global.getString("no_resi") + "\n";
            String processAt = String.format("%-14s","Tggl Proses") + ": " + data_global.getString("created_at") + "\n";

            // These three amounts are printed separately and are not checked against each other;
            // the total comes straight from price_with_shiping.
            String subtotal = String.format("%-14s","Subtotal") + ": " + data_global.getString("group_total_price") + "\n";
            String biayaKirim = String.format("%-14s","Biaya Kirim") + ": " + data_global.getString("shiping_cost") + "\n";
            String total = String.format("%-14s","Total") + ": " + data_global.getString("price_with_shiping") + "\n";

            outputStream.write(agen.getBytes());
            outputStream.write(courier.getBytes());
            outputStream.write(service.getBytes());
            outputStream.write(noResi.getBytes());
            outputStream.write(processAt.getBytes());

            outputStream.write(ALIGN_CENTER);
            outputStream.write("".getBytes());
            outputStream.write(ALIGN_LEFT);

            outputStream.write(subtotal.getBytes());
            outputStream.write(biayaKirim.getBytes());
            outputStream.write(total.getBytes());

            outputStream.write(ALIGN_CENTER);

            outputStream.write("".getBytes());
            outputStream.write(("SIMPAN STRUK INI\n" +
                    "STRUK INI MERUPAKAN BUKTI\n" +
                    "PEMBAYARAN SAH\n").getBytes());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String tgl_terbit = "Tggl Terbit: " + currentDateandTime;
            outputStream.write(tgl_terbit.getBytes());
            outputStream.write(RESET);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

}
