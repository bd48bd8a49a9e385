package com.evvotec.Putra_Reload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The page's print calls reach a paired printer, stood for by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final String NODE = "'user':{'name':'Loket Satu','node':{'officer_id':'OF1','agen_id':'AG7','parent_pos_id':'40000'}}";
    private static final String PERSON = "{'name':'%s','address':'Jl. Mawar 1','kota':'Bandung','kode_pos':'40111','phone':'0812'}";
    private static final String RESI = "'ref_id':'%s','product_code':'PKH','product':{'name':'Paket Kilat'}," + NODE + ","
            + "'receiver':" + String.format(PERSON, "Budi") + ",'sender':" + String.format(PERSON, "Sari") + ","
            + "'item':{'name':'Baju','value':'50000','weight':250},'created_at':'2026-12-01 10:00'";

    private MainActivity main;
    private WebAppInterface page;

    @Before
    public void pairPrinter() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref", Context.MODE_PRIVATE)
                .edit().putString("token", "tok").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new WebAppInterface(main);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Calls the page's print, picks the printer in the dialog and returns what reached its socket.
     * The printer reads only once the pick has returned, so printing on the UI thread would stall
     * there on a full socket buffer.
     */
    private String print(String json, String tag) throws Exception {
        BluetoothUtils.socket = null;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final CountDownLatch picked = new CountDownLatch(1);
        final AtomicBoolean uiThreadFree = new AtomicBoolean();
        Thread printerSide = new Thread(() -> {
            try {
                uiThreadFree.set(picked.await(3, TimeUnit.SECONDS));
                while (BluetoothUtils.socket == null) Thread.sleep(5);
                InputStream sink = shadowOf(BluetoothUtils.socket).getOutputStreamSink();
                byte[] buffer = new byte[4096];
                for (int n; (n = sink.read(buffer)) > 0; ) printed.write(buffer, 0, n);
            } catch (Exception closed) {
                // the app closed the connection
            }
        });
        printerSide.start();
        page.printMloStruk(json.replace('\'', '"'), tag);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Printer", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        picked.countDown();
        printerSide.join(5000);
        while (BluetoothUtils.socket.isConnected()) Thread.sleep(5);
        assertTrue("printing held the UI thread", uiThreadFree.get());
        shadowOf(Looper.getMainLooper()).idle();
        return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static int count(String text, String part) {
        Matcher matcher = Pattern.compile(Pattern.quote(part)).matcher(text);
        int n = 0;
        while (matcher.find()) n++;
        return n;
    }

    @Test
    public void prepaidReceiptIsPrinted() throws Exception {
        String out = print("{'ref_id':'TRX1','agen_name':'Budi','product_name':'Pulsa 10K','nominal':'10000',"
                + "'customer_no':'0812','created_at':'2026-12-01 10:00','price':10500,'sn':'SN-998877'}", "prepaid");
        assertTrue(out.startsWith("\u001b!\u0010\u001ba\u0001\u001dv0"));
        assertTrue(out.contains("Struk Transaksi\nTRX1\n\n\u001ba\u0000Agen          : Budi\n"));
        assertTrue(out.contains("No Pelanggan  : 0812\n"));
        assertTrue(out.contains("Harga         : Rp10.500,00\n"));
        assertTrue(out.contains("SN-998877\n"));
        assertTrue(Pattern.compile("Tggl Terbit: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\u001b@$").matcher(out).find());
    }

    @Test
    public void postpaidReceiptPrintsPeriodsOfSupplierMpOrDf() throws Exception {
        String bill = "{'ref_id':'TRX2','agen_name':'Budi','provider':'PLN','customer_no':'5300','customer_name':'Sari',"
                + "'created_at':'2026-12-01','price':200000,'customPrice':2500,'type':'%s','supplier':'%s','supplier_response':%s}";
        String mp = print(String.format(bill, "", "mp",
                "{'lembar_tagihan':1,'tagihan':{'detail':{'periode':'202611','meter_awal':'100','meter_akhir':'180'}}}"), "postpaid");
        assertTrue(mp.contains("Nama Pelanggan: Sari\n"));
        assertTrue(mp.contains("Periode       : 202611\nMeter\nAwal-Akhir    : 100-180\n"));
        assertTrue(mp.contains("Jml Tagihan   : Rp200.000,00\nBiaya Admin   : Rp2.500,00\nTotal Bayar   : Rp202.500,00\n"));

        String df = print(String.format(bill, "pdam", "df", "{'lembar_tagihan':2,'detail':["
                + "{'periode':'202610','meter_awal':'1','meter_akhir':'9'},{'periode':'202611','meter_awal':'9','meter_akhir':'20'}]}"), "postpaid");
        assertTrue(df.contains("Periode & Meter\n"));
        assertTrue(df.contains("Periode       : 202610\n"));
        assertTrue(df.contains("Awal-Akhir    : 9-20\n"));

        String none = print(bill.replace(",'type':'%s','supplier':'%s','supplier_response':%s", ""), "postpaid");
        assertTrue(none.contains("Total Bayar   : Rp202.500,00\n"));
        assertTrue(none.contains("PEMBAYARAN SAH\n"));
    }

    @Test
    public void resiIsPrintedWithCodesAndACopyUnlessDuplicate() throws Exception {
        String out = print("{'duplicate':false," + String.format(RESI, "RESI01") + "}", "resi");
        assertEquals(2, count(out, "Bukti Tanda Terima\n"));
        assertTrue(out.contains("\u001dw\u0003\u001dh\u00a8\u001df\u0001\u001dH\u0002\u001dkH\u0006RESI01"));
        assertTrue(out.contains("\u001d(k\u0004\u00001A1\u0000\u001d(k\u0003\u00001C\u0008\u001d(k\u0003\u00001E3\u001d(k\u0009\u00001P0RESI01\u001d(k\u0003\u00001Q0"));
        assertTrue(out.contains("Penerima : Budi\n"));
        assertTrue(out.contains("Loket : OF1 - Loket Satu\n"));

        String collective = print("{'duplicate':true,'collective':true,'transactions':[{" + String.format(RESI, "RESI02")
                + "},{" + String.format(RESI, "RESI03") + "}]}", "resi");
        assertEquals(2, count(collective, "Bukti Tanda Terima Duplikat\n"));
        assertTrue(collective.contains("No. Transaksi : RESI03\n"));
    }

    @Test
    public void manifestListsItsItems() throws Exception {
        String out = print("{'duplicate':false,'manifest':{'parentposid':'40000','date':'2026-12-01','manifestnumber':'MAN9',"
                + "'agen_name':'Agen Budi','agenid':'AG7'},'transByProduct':[{'name':'Paket Kilat','trans':["
                + "{'ref_id':'RESI01','item':{'weight':250}},{'ref_id':'RESI02','item':{'weight':1200}}]}],"
                + "'totalTrans':'2','totalWeight':'1450'}", "manifest");
        assertTrue(out.contains("No. Manifest : MAN9\n\n"));
        assertTrue(out.contains("    Nomor Resi                  \n"));
        assertTrue(out.contains("1   RESI01                   250\n2   RESI02                  1200\n"));
        assertTrue(out.contains("Total Berat Item (Gr.) : 1450\n"));
    }

    @Test
    public void customsDeclarationCn23IsPrintedForEmptyTag() throws Exception {
        String address = "{'name':'%s','phone':'0812','address':'Jl. Mawar','zipcode':'40111','city':'Bandung','country':'%s'}";
        String out = print("{'duplicate':false,'resi':'CN01','shipper':" + String.format(address, "Sari", "Indonesia")
                + ",'receiver':" + String.format(address, "John", "Malaysia") + ",'detailedcontents':[{'description':'Batik',"
                + "'quantity':'2','weight':'0.5','value':'40','hscode':'6205','origincountry':'ID'}],'itemcategory':'Gift',"
                + "'weight':'0.6','totalvalue':'40','postalcharges':'150000','created_at':'01-12-2026','user':{'name':'KPRK Bandung'}}", "");
        assertTrue(out.contains("KETERANGAN PABEAN CN23\n\n"));
        assertTrue(out.contains("Country/Negara    : Malaysia\n"));
        assertTrue(out.contains("tentang isi kiriman (1) : Batik\n"));
        assertTrue(out.contains("KPRK Bandung / 01-12-2026\n"));
    }

    @Test
    public void shopReceiptIsPrinted() throws Exception {
        String out = print("{'inv_code':'INV5','agen_name':'Budi','shiping_courier':'JNE','shiping_service':'REG',"
                + "'no_resi':'JN01','created_at':'2026-12-01','group_total_price':'90000','shiping_cost':'10000',"
                + "'price_with_shiping':'100000'}", "shop");
        assertTrue(out.contains("INV5\n\n"));
        assertTrue(out.contains("Kurir         : JNE\nLayanan       : REG\nNo Resi       : JN01\n"));
        assertTrue(out.contains("Total         : 100000\n"));
    }

    @Test
    public void unknownTagOnlyToasts() throws Exception {
        assertEquals("", print("{}", "voucher"));
        assertEquals("UNKNOWN TYPE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.printReceiptTransaction("{}", "prepaid");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
    }

    @Test
    public void bitmapIsRasterisedEightDarkPixelsAByte() {
        Bitmap bitmap = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(8, 0, Color.BLACK);
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0x80, (byte) 0x80}, PrintUtils.decodeBitmap(bitmap));
    }
}
