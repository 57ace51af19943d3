/*
 * Drives the app's account flows end to end in a Robolectric run under HttpClientRunner: each test
 * starts the backend, launches the app, opens tab 4 and taps rows, fields and buttons as a user
 * would. It then checks screen state, dialog texts, the session stored through UserData and the
 * backend's user records. The helpers chain: moreList starts the backend and opens the tab,
 * loginScreen taps its login row, and logIn, register and recoverPassword fill a form by field
 * position. returnResult hands a finished screen's result back, and waitIdle pumps the main loop
 * repeatedly so background work settles before the asserts.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.find;
import static start.Host.tap;
import static start.Host.shown;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AccountActivity;
import com.zentetix.miacore.core.UserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.AppData;
import backend.Backend;
import backend.Users;

/** The account jobs: registration, login, the session across restarts, logout, password recovery, card linking, login-gated screens. */
@RunWith(HttpClientRunner.class)
public class AccountJobsTest {

	/**
	 * Runs after each test, including the ones that already stopped the backend mid-test, so every
	 * test's own moreList or Backend.start call brings the backend up.
	 */
	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
	}

	@Test
	public void loginWithTheRightPasswordOpensTheSession() throws Exception {
		Activity login = loginScreen();
		logIn(login, "mario.rossi@mail.example", "grill2024");

		// A successful login shows as the login screen finishing; the refusal tests expect it to
		// stay open instead.
		assertTrue(login.isFinishing());
		// Only an e-mail and a password were typed, so the profile name here comes from the
		// backend's answer as saved through UserData.
		assertEquals("Mario", UserData.getInstance(RuntimeEnvironment.getApplication()).getUserData("name"));
	}

	@Test
	public void loginWithTheEmailTypedWithCapitalsAndASpaceOpensTheSession() throws Exception {
		// The address differs from the stored one only in case and a trailing space, so the login
		// has to normalise it before matching.
		Activity login = loginScreen();
		// as the keyboard's autocomplete leaves it
		logIn(login, "Mario.Rossi@mail.example ", "grill2024");

		assertTrue(login.isFinishing());
		assertEquals("Mario", UserData.getInstance(RuntimeEnvironment.getApplication()).getUserData("name"));
	}

	@Test
	public void loginWithAWrongPasswordIsRefused() throws Exception {
		Activity login = loginScreen();
		logIn(login, "mario.rossi@mail.example", "wrong");

		assertFalse(login.isFinishing());
		// dialogTexts reads only the latest dialog and only while it shows, so the refusal must
		// still be on screen at this point.
		assertTrue(dialogTexts().contains("E-mail o password errate"));
	}

	@Test
	public void registeringANewUserLogsThemIn() throws Exception {
		Activity login = loginScreen();
		Activity registration = register(login, "anna.neri@mail.example");
		// OK on the success alert finishes the registration screen; returnResult then passes its
		// result to the login screen, which the login needs before it closes itself.
		confirmDialog();
		returnResult(registration, login);
		waitIdle();

		// Both sides are checked: the backend's user list for the app holds the new account, and
		// the app's stored session holds its e-mail.
		assertNotNull(Users.byEmail(AppData.of("puntogrill"), "anna.neri@mail.example"));
		assertEquals("anna.neri@mail.example", UserData.getInstance(RuntimeEnvironment.getApplication()).getUserData("email"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registeringAnExistingEmailIsRefused() throws Exception {
		// the date typed with dots, as on a phone keypad
		Activity registration = register(loginScreen(), "mario.rossi@mail.example", "03.07.1992");

		// The registration screen stays open with the duplicate-address error, so the user can
		// correct the address.
		assertFalse(registration.isFinishing());
		assertTrue(dialogTexts().contains(registration.getString(R.string.registration_error_506)));
	}

	@Test
	public void registeringWhileTheBackendIsDownTellsTheRegistrationFailed() throws Exception {
		Activity login = loginScreen();
		// The backend is stopped only after the login screen is up, so only the registration
		// request meets the outage.
		Backend.stop();
		Activity registration = register(login, "anna.neri@mail.example");

		assertFalse(registration.isFinishing());
		assertTrue(dialogTexts().contains(registration.getString(R.string.registration_failed)));
	}

	@Test
	public void loginWhileTheBackendIsDownAsksToCheckTheConnection() throws Exception {
		Activity login = loginScreen();
		Backend.stop();
		logIn(login, "mario.rossi@mail.example", "grill2024");

		assertFalse(login.isFinishing());
		// With no backend, login shows the connection message, while registration shows its own
		// failure text.
		assertTrue(dialogTexts().contains(login.getString(R.string.internet_dialog_message)));
	}

	@Test
	public void theAccountRowAsksForLoginFirstThenShowsTheUser() throws Exception {
		tapRow(moreList(), "Account");
		// With no session, the Account row first leads to the login; after it, the next screen
		// expected is the account screen itself.
		logIn(Host.next(3000), "mario.rossi@mail.example", "grill2024");
		Activity account = Host.next(3000);

		assertTrue(account instanceof AccountActivity);
		assertTrue(Host.texts(account).contains("Mario Rossi"));
	}

	@Test
	public void loggingOutOnTheAccountScreenEndsTheSession() throws Exception {
		Activity more = moreList();
		tapRow(more, "Accedi");
		logIn(Host.next(3000), "mario.rossi@mail.example", "grill2024");
		// The same More screen is reused after the login, so its Account row now opens directly
		// with the session in place.
		tapRow(more, "Account");
		Activity account = Host.next(3000);
		tap(account, account.getString(R.string.text_logout_btn));
		// Lets the logout finish before the stored data and the account screen's texts are
		// checked.
		Host.idle();

		assertTrue(UserData.getInstance(RuntimeEnvironment.getApplication()).getAllUserData().isEmpty());
		assertFalse(Host.texts(account).contains("Mario Rossi"));
	}

	@Test
	public void theSessionSurvivesARestart() throws Exception {
		logIn(loginScreen(), "mario.rossi@mail.example", "grill2024");
		// Kept for comparison after the restart: validating the token at start must keep the same
		// token.
		String token = UserData.getInstance(RuntimeEnvironment.getApplication()).getUserData("token");

		// the app starts again: the splash has the backend validate the stored token
		Activity more = Host.openTab(Host.launch(), 4);
		waitIdle();
		tapRow(more, "Account");
		Activity account = Host.next(3000);

		assertTrue(account instanceof AccountActivity);
		assertTrue(Host.texts(account).contains("Mario Rossi"));
		assertEquals(token, UserData.getInstance(RuntimeEnvironment.getApplication()).getUserData("token"));
	}

	@Test
	public void aTokenTheBackendRefusesEndsTheSessionAtTheStart() throws Exception {
		Backend.start();
		// A token and a name stored as an earlier session would leave them, with no login in this
		// run; the backend does not know this token, so everything stored must be cleared.
		UserData.getInstance(RuntimeEnvironment.getApplication()).save("token", "0123456789abcdef");
		UserData.getInstance(RuntimeEnvironment.getApplication()).save("name", "Mario");
		Host.launch();
		waitIdle();

		assertTrue(UserData.getInstance(RuntimeEnvironment.getApplication()).getAllUserData().isEmpty());
	}

	@Test
	public void recoveringAPasswordAsksTheBackendForTheReset() throws Exception {
		Activity recovery = recoverPassword("mario.rossi@mail.example");

		assertTrue(dialogTexts().contains(recovery.getString(R.string.recovery_success)));
		confirmDialog();
		assertTrue(recovery.isFinishing());
	}

	@Test
	public void recoveringThePasswordOfAnUnknownEmailIsRefused() throws Exception {
		Activity recovery = recoverPassword("nobody@mail.example");

		assertTrue(dialogTexts().contains(recovery.getString(R.string.recovery_error)));
	}

	@Test
	public void linkingACardByTypingItLogsTheHolderIn() throws Exception {
		Activity login = loginScreen();
		// Login screen buttons are found by their label upper-cased, as with the registration and
		// login buttons below.
		tap(login, login.getString(R.string.link_a_card).toUpperCase());
		Activity link = Host.next(3000);
		List<EditText> fields = fields(link);
		// Fields in screen order: card number, e-mail, password.
		fields.get(0).setText("2040000000035");
		fields.get(1).setText("luca.verdi@mail.example");
		fields.get(2).setText("costata5");
		tap(link, "INVIA");
		waitIdle();
		// OK on the alert finishes the link screen; its result is then passed back to the login
		// screen, which closes only after it.
		confirmDialog();
		returnResult(link, login);
		waitIdle();

		// The card number must be stored as external_sw_id both on the backend's user record and
		// in the app's session.
		assertEquals("2040000000035", Users.byEmail(AppData.of("puntogrill"), "luca.verdi@mail.example").get("external_sw_id"));
		assertEquals("2040000000035", UserData.getInstance(RuntimeEnvironment.getApplication()).getUserData("external_sw_id"));
		assertTrue(login.isFinishing());
	}

	/** Opens the password recovery from the login screen and sends it for that e-mail. */
	private static Activity recoverPassword(String email) throws Exception {
		Activity login = loginScreen();
		tap(login, login.getString(R.string.recover_password));
		Activity recovery = Host.next(3000);
		fields(recovery).get(0).setText(email);
		tap(recovery, recovery.getString(R.string.password_recover_send));
		waitIdle();
		return recovery;
	}

	/** Opens the registration from the login screen, fills it in for that e-mail and sends it. */
	private static Activity register(Activity login, String email) throws Exception {
		// The default date of birth is typed as digits only, with no separators.
		return register(login, email, "03071992");
	}

	/** The same, with the date of birth typed as given. */
	private static Activity register(Activity login, String email, String dateOfBirth) throws Exception {
		tap(login, login.getString(R.string.registration).toUpperCase());
		Activity registration = Host.next(3000);
		List<EditText> fields = fields(registration);
		// Values in the order the form's EditTexts appear: name, surname, e-mail, date of birth,
		// phone, password and its repeat; the form must show at least seven fields.
		String[] values = { "Anna", "Neri", email, dateOfBirth, "3351234567", "bistecca9", "bistecca9" };
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		tap(registration, registration.getString(R.string.form_key_sex_select));
		// The sex picker is a framework AlertDialog list; item 1 is its second entry.
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Ticks the first CheckBox found in the registration window.
		shown(registration.getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0).performClick();
		tap(registration, registration.getString(R.string.lg_btn_register).toUpperCase());
		waitIdle();
		return registration;
	}

	/** Does the host's part when a screen started for a result finishes: hands its result to the screen that asked. */
	private static void returnResult(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		// Robolectric does not deliver the result by itself; receiveResult calls the caller's
		// onActivityResult with the finished screen's intent, result code and data.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Taps OK on the alert shown. */
	private static void confirmDialog() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The alert may come from the framework or the support library, whose AlertDialog classes
		// are unrelated, so each is cast separately.
		if (dialog instanceof android.app.AlertDialog)
			((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's handler, such as finishing the screen, run before the caller checks.
		Host.idle();
	}

	/** From the start, against the backend: the More tab. */
	private static Activity moreList() throws Exception {
		Backend.start();
		// Tab 4 is the More list that the row helpers scroll and tap.
		return Host.openTab(Host.launch(), 4);
	}

	/** The More list's Login row. */
	private static Activity loginScreen() throws Exception {
		tapRow(moreList(), "Accedi");
		return Host.next(3000);
	}

	/** Fills the login screen's e-mail and password and taps its button. */
	static void logIn(Activity login, String email, String password) throws Exception {
		// The login form's first two fields are the e-mail and the password.
		List<EditText> fields = fields(login);
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		tap(login, login.getString(R.string.login_btn_text).toUpperCase());
		waitIdle();
	}

	private static void waitIdle() throws Exception {
		// Ten passes let work that posts further work, such as a request whose answer updates the
		// screen, run through; a single pass may stop midway.
		for (int i = 0; i < 10; i++)
			Host.idle();
	}

	private static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		// With no dialog, or one already dismissed, the list is empty, so a closed alert's texts
		// never count.
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Empty TextViews are skipped; the walk is depth first, so texts come in layout order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static List<EditText> fields(Activity activity) {
		// Helpers index into this list by position, so the form's field order decides which value
		// goes where.
		return shown(activity.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
	}

	/** Taps the More list's row of that title, scrolling the list to it as a user does. */
	private static void tapRow(Activity more, String title) throws Exception {
		// A RecyclerView binds only rows near its scroll position, so a row far down has no view
		// to find. Scrolling one position at a time, bounded by the item count, stops as soon as
		// the title appears.
		RecyclerView rows = (RecyclerView) more.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getAdapter().getItemCount() && find(rows, title) == null; i++) {
			rows.scrollToPosition(i);
			Host.idle();
		}
		tap(more, title);
	}
}
