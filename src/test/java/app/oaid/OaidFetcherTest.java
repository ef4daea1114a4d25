/*
 * Robolectric tests that run OaidFetcher on its own thread against test-side binder services and
 * content providers. Each test sets the device maker through ShadowBuild and ROM properties
 * through ShadowSystemProperties. It then registers a binder for an exact intent or a provider for
 * an authority, runs the fetch, and checks both OaidHolder.oaid and the ks_oaid preference. The
 * empty-result tests instead expect nothing stored and the "onResult empty:true" log line.
 */
package app.oaid;

import app.oaid.aidl.OaidInterface;
import com.android.id.impl.IdProviderImpl;
import vendor.VendorIdProvider;
import vendor.VendorIdService;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OaidFetcherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The static result outlives each test, so it is cleared here. fetching is left as the
        // last fetch left it, and the first test checks that the fetch resets it to false.
        OaidHolder.oaid = null;
    }

    @Test
    public void unlistedMakerOnPlainRomReportsEmptyAndWakesWaiter() throws Exception {
        // As the README's example: the waiter holds the monitor from the start until it waits.
        long start = System.currentTimeMillis();
        Thread worker = null;
        // Holding the monitor from the check through wait() means the worker's release() can't run
        // before this thread waits. notifyAll needs the same monitor, and wait() gives it up only
        // once this thread is waiting.
        synchronized (OaidHolder.class) {
            if (!OaidHolder.isFetching()) {
                OaidHolder.setFetching(true);
                worker = new Thread(new OaidFetcher(app));
                worker.start();
            }
            OaidHolder.class.wait(20_000);
        }
        // A timed-out wait returns after at least 20000 ms and fails here, so this tells a real
        // wake-up from a timeout.
        assertTrue(System.currentTimeMillis() - start < 20_000);
        worker.join();
        assertFalse(OaidHolder.isFetching());
        // The test expects null for this maker and ROM, unlike the refused-bind case, which
        // expects "".
        assertNull(OaidHolder.oaid);
        assertEmptyReported();
    }

    @Test
    public void romChecksFollowTheirProperties() {
        // At first no property is set, so both checks read an empty value and are false.
        assertFalse(OaidHolder.isFreemeRom() || OaidHolder.isSsuiRom());
        ShadowSystemProperties.override("ro.build.freeme.label", "FreemeOS");
        assertTrue(OaidHolder.isFreemeRom() && !OaidHolder.isSsuiRom());
        // Overrides persist within the test, so the freeme label stays set; only the second
        // check's result is asserted.
        ShadowSystemProperties.override("ro.ssui.product", "ssui");
        assertTrue(OaidHolder.isSsuiRom());
    }

    @Test
    public void huaweiReadsOpenIdsService() throws Exception {
        // trackLimited makes transaction 2 answer 1, which the log check below expects the fetcher
        // to report as true.
        bind(new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid"),
                OaidInterface.DESCRIPTOR, 1, "hw-id").trackLimited = true;
        fetch("Honor");
        assertFetched("hw-id");
        // Only the first line logged under HWDeviceIDHelper is read, so that line must carry the
        // flag.
        assertTrue(ShadowLog.getLogsForTag("HWDeviceIDHelper").get(0).msg.endsWith("--boos:true"));
    }

    @Test
    public void oppoReadsHeytapServiceWithAppSignature() throws Exception {
        // Installs one signing certificate for the app, which getSignature hashes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c0d")};
        Intent intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE")
                .setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
        // The service answers only if the call carries a non-null signature equal to this string,
        // followed by the literal OUID. Otherwise it writes a SecurityException and no id comes
        // back.
        bind(intent, "com.heytap.openid.IOpenID", 1, "oppo-id").appSignature = "22a4085137435f513d56f326230c3ad7733f8203";
        fetch("OnePlus");
        assertFetched("oppo-id");
    }

    @Test
    public void motorolaReadsLenovoService() throws Exception {
        // This service answers the id on code 1, while the services read through readMsaId use 3.
        bind(new Intent().setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"),
                "com.zui.deviceidservice.IDeviceidInterface", 1, "lenovo-id");
        fetch("motorola");
        assertFetched("lenovo-id");
    }

    @Test
    public void samsungReadsDeviceIdService() throws Exception {
        bind(new Intent().setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService"),
                "com.samsung.android.deviceidservice.IDeviceIdService", 1, "samsung-id");
        fetch("samsung");
        assertFetched("samsung-id");
    }

    @Test
    public void zteReadsMsaService() throws Exception {
        bindMsa("zte-id");
        fetch("ZTE");
        assertFetched("zte-id");
    }

    @Test
    public void unlistedMakerOnFreemeRomReadsMsaService() throws Exception {
        // With an unlisted maker, only the freeme label property leads the fetch to the MSA
        // service.
        ShadowSystemProperties.override("ro.build.freeme.label", "FreemeOS");
        bindMsa("freeme-id");
        fetch("Unlisted");
        assertFetched("freeme-id");
    }

    @Test
    public void asusReadsSupplementaryDidService() throws Exception {
        bind(new Intent("com.asus.msa.action.ACCESS_DID").setClassName("com.asus.msa.SupplementaryDID",
                "com.asus.msa.SupplementaryDID.SupplementaryDIDService"),
                "com.asus.msa.SupplementaryDID.IDidAidlInterface", 3, "asus-id");
        fetch("asus");
        assertFetched("asus-id");
    }

    @Test
    public void refusedBindReportsEmpty() throws Exception {
        // Makes bindService return false for this action. The test expects "" in oaid but nothing
        // stored and the empty result reported.
        shadowOf(app).declareActionUnbindable("com.uodis.opendevice.OPENIDS_SERVICE");
        fetch("HUAWEI");
        assertEquals("", OaidHolder.oaid);
        assertEmptyReported();
    }

    @Test
    public void xiaomiReadsRomClass() throws Exception {
        // A static field, so it lasts across tests in the same JVM; only this test sets it.
        IdProviderImpl.oaid = "mi-id";
        fetch("Xiaomi");
        assertFetched("mi-id");
    }

    @Test
    public void vivoReadsIdProvider() throws Exception {
        // The provider answers both query and call with the same id and code, 0 unless a test
        // changes it.
        provider("com.vivo.vms.IdProvider", "vivo-id");
        fetch("vivo");
        assertFetched("vivo-id");
    }

    @Test
    public void meizuReadsOpenIdProvider() throws Exception {
        provider("com.meizu.flyme.openidsdk", "meizu-id");
        fetch("Meizu");
        assertFetched("meizu-id");
    }

    @Test
    public void nubiaReadsIdentityProvider() throws Exception {
        provider("cn.nubia.identity", "nubia-id");
        fetch("nubia");
        assertFetched("nubia-id");
    }

    @Test
    public void nubiaFailingCodeReportsEmpty() throws Exception {
        // A non-zero code still comes with the id. The test expects the id to be dropped, with ""
        // left in oaid.
        provider("cn.nubia.identity", "nubia-id").code = 1;
        fetch("nubia");
        assertEquals("", OaidHolder.oaid);
        assertEmptyReported();
    }

    /**
     * Robolectric hands service to a bind whose intent matches this one, so each intent is built
     * exactly as the fetcher builds it. The component name only labels the binding.
     */
    private VendorIdService bind(Intent intent, String token, int idCode, String id) {
        VendorIdService service = new VendorIdService(token, idCode, id);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("vendor", token), service);
        return service;
    }

    private void bindMsa(String id) {
        // Same action and component as DefaultOaidReader's intent, with code 3 as readMsaId sends.
        bind(new Intent("com.bun.msa.action.bindto.service").setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService"),
                "com.bun.lib.MsaIdInterface", 3, id);
    }

    private VendorIdProvider provider(String authority, String id) {
        // Creates the provider and registers it under authority, so a resolver call for that
        // authority reaches it.
        VendorIdProvider provider = Robolectric.setupContentProvider(VendorIdProvider.class, authority);
        provider.id = id;
        return provider;
    }

    // Runs the fetch on a worker thread while this thread idles the main looper, on which the
    // service connections arrive.
    private void fetch(String manufacturer) throws InterruptedException {
        ShadowBuild.setManufacturer(manufacturer);
        Thread worker = new Thread(new OaidFetcher(app));
        worker.start();
        // Loops at most 1000 times with 10 ms joins, about 10 s in all. A fetch stuck waiting for
        // a binder fails the assertion below instead of hanging the test.
        for (int i = 0; worker.isAlive() && i < 1000; i++) {
            // Runs pending main-looper work, delivering any onServiceConnected so the worker's
            // binderQueue.take() can return.
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        assertFalse(worker.isAlive());
    }

    private void assertFetched(String id) {
        assertEquals(id, OaidHolder.oaid);
        // The fetcher is expected to store the id under ks_oaid in the same preferences file that
        // KeyValueStore writes.
        assertEquals(id, app.getSharedPreferences("monitorsdk", Context.MODE_PRIVATE).getString("ks_oaid", null));
    }

    private void assertEmptyReported() {
        assertNull(app.getSharedPreferences("monitorsdk", Context.MODE_PRIVATE).getString("ks_oaid", null));
        // anyMatch, so other lines logged under the same tag don't affect the check.
        assertTrue(ShadowLog.getLogsForTag("OAIDHelper").stream().anyMatch(item -> item.msg.equals("onResult empty:true")));
    }
}
