package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.UserAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountFormsTest extends AppTestCase {

	private static EditText field(android.app.Activity page, int id, String text) {
		EditText field = (EditText) page.findViewById(id);
		field.setText(text);
		return field;
	}

	@Test
	public void loginChecksItsFieldsThenShowsARefusal() throws Exception {
		signIn("pia@example.com");
		PreferenceUtil.clear();
		final LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
		EditText name = field(page, R.id.editname, "");
		EditText pwd = field(page, R.id.editpassword, "");
		page.findViewById(R.id.surebutton).performClick();
		assertEquals("请输入邮箱", name.getError().toString());
		name.setText("pia@");
		page.findViewById(R.id.surebutton).performClick();
		assertEquals("邮箱格式不正确", name.getError().toString());
		name.setText("pia@example.com");
		page.findViewById(R.id.surebutton).performClick();
		assertEquals("请输入密码", pwd.getError().toString());
		pwd.setText("a b");
		page.findViewById(R.id.surebutton).performClick();
		assertEquals("密码格式不正确", pwd.getError().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
		pwd.setText("secret9");
		page.findViewById(R.id.surebutton).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.isFinishing());
		assertNull(PreferenceUtil.getUserAgent().account);
	}

	@Test
	public void registerChecksEachRuleAndRefusesATakenEmail() throws Exception {
		signIn("quin@example.com");
		RegisterPage page = Robolectric.buildActivity(RegisterPage.class).setup().get();
		EditText email = field(page, R.id.d_emial, "quin@example.com");
		EditText pwd = field(page, R.id.d_password, "secret1");
		EditText again = field(page, R.id.d_surepassword, "secret2");
		EditText phone = field(page, R.id.d_nickname, "");
		page.findViewById(R.id.d_surebutton).performClick();
		assertEquals("请先阅读并同意注册条款", ShadowToast.getTextOfLatestToast());
		page.showContent(null);
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.agree).performClick();
		email.setText("quin@example");
		page.findViewById(R.id.d_surebutton).performClick();
		assertEquals("邮箱格式不正确", email.getError().toString());
		email.setText("quin@example.com");
		pwd.setText("ab");
		page.findViewById(R.id.d_surebutton).performClick();
		assertEquals("密码须为4到50位字母或数字", pwd.getError().toString());
		pwd.setText("secret1");
		page.findViewById(R.id.d_surebutton).performClick();
		assertEquals("两次输入的密码不一致", again.getError().toString());
		again.setText("secret1");
		phone.setText("12345");
		page.findViewById(R.id.d_surebutton).performClick();
		assertEquals("手机号码格式不正确", phone.getError().toString());
		phone.setText("");
		page.findViewById(R.id.d_surebutton).performClick();
		waitFor(() -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.isFinishing());
	}

	@Test
	public void passwordRecoveryKnowsWhichEmailsExist() throws Exception {
		signIn("rae@example.com");
		final GetPasswordPage page = Robolectric.buildActivity(GetPasswordPage.class).setup().get();
		EditText email = field(page, R.id.user_email, "");
		page.findViewById(R.id.getPassword).performClick();
		assertEquals("请输入邮箱", email.getError().toString());
		email.setText("rae");
		page.findViewById(R.id.getPassword).performClick();
		assertEquals("邮箱格式不正确", email.getError().toString());
		email.setText("nobody@example.com");
		page.findViewById(R.id.getPassword).performClick();
		waitFor(() -> "该邮箱尚未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.isFinishing());
		email.setText("rae@example.com");
		page.findViewById(R.id.getPassword).performClick();
		waitFor(page::isFinishing);
		assertEquals("密码已发送到您的邮箱", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScreenWithNoStoredUserOpensTheLogin() throws Exception {
		CourseList page = Robolectric.buildActivity(CourseList.class).setup().get();
		waitFor(page::isFinishing);
		next(page, LoginPage.class);
	}

	@Test
	public void logoSignsInAStoredUserOrSendsARefusedOneToTheLogin() throws Exception {
		signIn("sam@example.com");
		PreferenceUtil.setInited();
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		waitFor(logo::isFinishing);
		next(logo, ShowPage.class);

		UserAgent user = PreferenceUtil.getUserAgent();
		user.pwd = "changed1";
		PreferenceUtil.saveUserInfo(user);
		Logo refused = Robolectric.buildActivity(Logo.class).setup().get();
		waitFor(refused::isFinishing);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		next(refused, LoginPage.class);
	}

	@Test
	public void logoWithoutNetworkOffersTheSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络不可用", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(logo.isFinishing());
	}
}
