/*
 * Drives a first run of the app under Robolectric. Starting Logo shows a disclaimer, and its yes
 * button must set PreferenceUtil's inited flag. The test then steps from the recommend page to
 * login and on to registration, where it registers with an email and the same password typed
 * twice. Next it signs in with those details on the login page it left behind, and ends by asking
 * next for ShowPage.
 */
package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartJobTest extends AppTestCase {

	@Test
	public void firstRunRegistersAndSignsIn() throws Exception {
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		disclaimer.findViewById(R.id.button_yes).performClick();
		assertTrue(PreferenceUtil.isInited());
		RecommendPage recommend = next(logo, RecommendPage.class);
		recommend.findViewById(R.id.pagebutton).performClick();
		LoginPage login = next(recommend, LoginPage.class);
		login.findViewById(R.id.registrationbutton).performClick();
		RegisterPage register = next(login, RegisterPage.class);
		((EditText) register.findViewById(R.id.d_emial)).setText("amy@example.com");
		((EditText) register.findViewById(R.id.d_password)).setText("secret1");
		((EditText) register.findViewById(R.id.d_surepassword)).setText("secret1");
		// showContent must come first, because getLatestDialog returns the last dialog shown and
		// the agree button is looked up on that dialog.
		register.showContent(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
		register.findViewById(R.id.d_surebutton).performClick();
		// The stored account is read only after the register page is finishing.
		waitFor(register::isFinishing);
		assertEquals("amy@example.com", PreferenceUtil.getUserAgent().account);
		((EditText) login.findViewById(R.id.editname)).setText("amy@example.com");
		((EditText) login.findViewById(R.id.editpassword)).setText("secret1");
		login.findViewById(R.id.surebutton).performClick();
		waitFor(login::isFinishing);
		next(login, ShowPage.class);
	}
}
