/*
 * Drives the certificate-choice screen under Robolectric with a one-entry certificate list and
 * captures what the screen hands back through the finish callback. open registers a callback that
 * stores the result intent in delivered, then builds the activity with the list under the
 * SingCertList extra. Each test then reads rows from the list view and clicks one. The result is
 * read from the bundle_uvresult bundle, so if the click produces no callback, delivered stays null
 * and the test fails with a NullPointerException.
 */
package com.dream.magic.fido.authenticator.localActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.local.kfido.TestCertificate;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The certificate choice that the ASM starts for a GetInfo with several registered certificates. */
@RunWith(RobolectricTestRunner.class)
public class SelectCertActivityTest {
    /**
     * Set only by the finish callback; JUnit makes a new instance for each test, so a value never
     * carries over from an earlier test.
     */
    private Intent delivered;

    /**
     * Finds a row's child view by resource name through AuthenticatorHelper and returns its text
     * as a String.
     */
    private static String text(View row, String id) {
        return ((TextView) row.findViewById(AuthenticatorHelper.getIdResourceId(row.getContext(), id))).getText().toString();
    }

    private SelectCertActivity open(String cert) {
        ArrayList<String> certs = new ArrayList<String>();
        certs.add(cert);
        // Registered under code 2 before the activity is built, so the callback is already in
        // place when a click finishes the screen.
        AuthBaseActivity.setFinishCallback(2, (reqId, resultCode, data) -> delivered = data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCertActivity.class)
                .putStringArrayListExtra("SingCertList", certs);
        return Robolectric.buildActivity(SelectCertActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheCertificatesAndReturnsTheChosenOne() {
        String cert = Base64URLHelper.encodeToString(TestCertificate.CERT);
        SelectCertActivity screen = open(cert);

        ListView list = screen.findViewById(AuthenticatorHelper.getIdResourceId(screen, "cert_list_view"));
        // The shadow must populate the rows before getChildAt can return them; without this call,
        // row 0 would be null.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Hong Gildong", text(row, "certDN"));
        // The issuer and type lines carry a label before the value, so only the suffix is
        // compared.
        assertTrue(text(row, "issuerDN").endsWith(": 금융결제원"));
        assertTrue(text(row, "certType").endsWith(": 범용(개인)"));

        shadowOf(list).performItemClick(0);
        Bundle result = delivered.getBundleExtra("bundle_uvresult");
        assertEquals(cert, result.getString("SelectedSignCert"));
        assertFalse(result.getBoolean("usercancel"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backThenDismissingTheQuestionStillReturnsTheChosenCertificate() {
        String cert = Base64URLHelper.encodeToString(TestCertificate.CERT);
        SelectCertActivity screen = open(cert);

        // Back first raises a question dialog; cancelling it must leave the list usable, and
        // idling the main looper runs the dialog's pending work before the list is clicked.
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(AuthenticatorHelper.getIdResourceId(screen, "cert_list_view"));
        shadowOf(list).performItemClick(0);
        Bundle result = delivered.getBundleExtra("bundle_uvresult");
        assertEquals(cert, result.getString("SelectedSignCert"));
        assertFalse(result.getBoolean("usercancel"));
    }
}
