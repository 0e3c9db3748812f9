/*
 * Hosts the settings screens in one activity that swaps preference fragments into a main
 * container, and adds a navigation panel beside it when the layout resource reports two panes.
 * Grove settings can be imported from a URL that arrives in the launching intent, comes from a QR
 * scan, or is typed into GroveImportDialog. importGrove checks and parses that URL with the shared
 * DeepLink singleton and asks for confirmation. Confirming imports the settings and shows a result
 * dialog, which may quit with RESULT_QUIT. Every dialog uses one fragment tag, so a new dialog
 * replaces any that is showing.
 */
package cn.renridex.streamer.preference;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.renridex.streamer.DeepLink;
import cn.renridex.streamer.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class SettingsActivity extends AppCompatActivity {
	private static final String TAG = "SettingsActivity";

	/**
	 * Start result codes
	 */
	public final static int RESULT_QUIT = 202;

	/**
	 * Header IDs (indexed from 0)
	 */
	public final static int CONNECTIONS = 0;
	public final static int TALKBACK = 1;
	public final static int GROVE = 2;
	public final static int VIDEO = 3;
	public final static int AUDIO = 4;
	public final static int RECORDING = 5;
	public final static int DISPLAY = 6;
	public final static int OVERLAYS = 7;
	public final static int ADV_OPTIONS = 8;
	public final static int HELP = 9;

	/**
	 * Header order and names
	 */
	static public final int[] HEADERS = new int[] {
		CONNECTIONS,
	    TALKBACK,
	    GROVE,
	    VIDEO,
	    AUDIO,
	    RECORDING,
	    DISPLAY,
	    OVERLAYS,
	    ADV_OPTIONS,
	    HELP
	};

	/**
	 * Maps each header id to its title string resource; put on it throws
	 * UnsupportedOperationException because createHeadersMap wraps it read-only.
	 */
	static public final Map<Integer, Integer> HEADERS_MAP = createHeadersMap();

	private static Map<Integer, Integer> createHeadersMap() {
		Map<Integer, Integer> headersMap = new HashMap<>();
		headersMap.put(CONNECTIONS, R.string.pref_fragment_header_connection);
		headersMap.put(TALKBACK, R.string.pref_fragment_header_incoming_connection);
		headersMap.put(GROVE, R.string.pref_fragment_header_grove);
		headersMap.put(VIDEO, R.string.pref_fragment_header_video);
		headersMap.put(AUDIO, R.string.pref_fragment_header_audio);
		headersMap.put(RECORDING, R.string.pref_fragment_header_mp4rec);
		headersMap.put(DISPLAY, R.string.pref_fragment_header_display);
		headersMap.put(OVERLAYS, R.string.pref_fragment_header_overlays);
		headersMap.put(ADV_OPTIONS, R.string.pref_fragment_header_advanced_options);
		headersMap.put(HELP, R.string.pref_fragment_header_help_and_support);

		return Collections.unmodifiableMap(headersMap);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// In two-pane mode the Connection page is pushed above the root page, so a back stack
		// count of 1 means only the first detail page is showing; the navigation methods below
		// rely on this.
		boolean mTwoPane = getResources().getBoolean(R.bool.has_two_panes);
		final FragmentManager fm = getSupportFragmentManager();

		/*
		 * Load root fragment `savedInstanceState' is null when the
		 * activity is created for the first time.
		 */
		if(savedInstanceState == null) {
			// The root page is committed without a back stack entry, so popping the back stack
			// never removes it.
			fm.beginTransaction()
			  .replace(R.id.settings, new PreferenceFragmentRoot())
			  .commit();
			// Pushing with addToBackStack makes the count 1, which is the two-pane base state.
			if(mTwoPane) {
				fm.beginTransaction()
				  .replace(R.id.settings, 
						   new PreferenceFragmentConnection())
				  .addToBackStack(null)
				  .commit();	
			}
		} else { // the activity is recreated
			// On recreation the FragmentManager restores the earlier fragments, so the Connection
			// page is only pushed when nothing is stacked, for instance when the activity was on
			// the root page before it was recreated in a two-pane layout.
			if(mTwoPane && fm.getBackStackEntryCount() == 0) {
				fm.beginTransaction()
				  .replace(R.id.settings, 
						   new PreferenceFragmentConnection())
				  .addToBackStack(null)
				  .commit();	
			}
		}
		// The navigation panel is placed on every create, recreation included, and never goes on
		// the back stack.
		if(mTwoPane) {
			getSupportFragmentManager()
				  .beginTransaction()
				  .replace(R.id.settings_navigate, 
						   new SettingNavPanelFragment())
				  .commit();
		}
		// A settings link opened from outside (MainActivity hands it on) is imported as one typed in.
		if (savedInstanceState == null && getIntent().getData() != null && !importGrove(getIntent().getData())) {
			// The savedInstanceState check keeps a recreated activity from importing the same link
			// a second time.
			showGroveImportFailed();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		return getResources().getBoolean(R.bool.has_two_panes) ?
			onSupportNavigateUp_TwoPane() : onSupportNavigateUp_OnePane();
	}

	private boolean onSupportNavigateUp_OnePane() {
		final FragmentManager fm = getSupportFragmentManager();
		// One pane: close the top page if there is one; at the root, back handling runs, which
		// finishes the activity because nothing is stacked.
		if (fm.popBackStackImmediate()) {
			return true;
		}
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	private boolean onSupportNavigateUp_TwoPane() {
		final FragmentManager fm = getSupportFragmentManager();
		// Despite its name, lastIndex holds the entry count; popping only above 1 keeps the detail
		// pane from ever going empty, and at 1 the activity finishes instead.
		int lastIndex = fm.getBackStackEntryCount();
		if(lastIndex > 1) {
			return fm.popBackStackImmediate();
		}
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onBackPressed() {
		// Same rule as navigate-up: in two panes, back at the base page leaves the activity
		// instead of emptying the detail pane.
		if (getResources().getBoolean(R.bool.has_two_panes)
			&& getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
			return;
		}

		super.onBackPressed();
	}

	public void scanQRCode() {
		// The zxing scanner reports its result through onActivityResult.
		new IntentIntegrator(this).initiateScan(IntentIntegrator.QR_CODE_TYPES);
	}

	@Override
	public void onActivityResult(final int requestCode,
								 final int resultCode,
								 final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// parseActivityResult returns null for results that are not from the scanner, so other
		// activity results pass through unchanged.
		IntentResult scanResult
			 = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// Contents are null when the scan was cancelled, which shows no dialog at all.
			final String scannedUrl = scanResult.getContents();
			if (scannedUrl != null) {
				// Surrounding whitespace is trimmed before parsing; the failure dialog covers both
				// a URL that is not a deep link and one that fails to parse.
				final Uri uri = Uri.parse(scannedUrl.trim());
				final boolean importSuccess = uri != null && importGrove(uri);
				if (!importSuccess) {
					showGroveImportFailed();
				}
			}
		}
	}

	/**
	 * Pops back to and including the first back stack entry, clearing every pushed page, then
	 * pushes the chosen page, so the count returns to 1 as two-pane mode expects; it needs at
	 * least one entry on the back stack.
	 */
	public void goTo(final int id) {
		final FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Fragment f = makeFragment(id);
		FragmentTransaction ft
			= fm.beginTransaction()
			    .replace(R.id.settings, f)
			    .addToBackStack(null);
		ft.commit();
	}

	/**
	 * Any id without its own case, HELP (9) included, falls to the default and gets the support
	 * page.
	 */
	private Fragment makeFragment(int id) {
		switch(id) {
		case CONNECTIONS: return new PreferenceFragmentConnection();
		case TALKBACK: return new PreferenceFragmentIncomingConnection();
		case GROVE: return new PreferenceFragmentGrove();
		case AUDIO: return new PreferenceFragmentAudio();
		case VIDEO: return new PreferenceFragmentVideo();
		case DISPLAY: return new PreferenceFragmentDisplay();
		case ADV_OPTIONS: return new PreferenceFragmentDevOptions();
		case OVERLAYS: return new PreferenceFragmentImageLayer();
		case RECORDING: return new PreferenceFragmentRecord();
		default: return new PreferenceFragmentSupport();
		}
	}

	public void quitApp() {
		setResult(RESULT_QUIT);
		finish();
	}

	/**
	 * Returns true only when the URL passes isDeepLinkUrl, parses without JSONException and leaves
	 * parsed settings; the actual import waits for the user to confirm.
	 */
	private boolean importGrove(final Uri uri) {
		final DeepLink deepLink = DeepLink.getInstance();

		if (!deepLink.isDeepLinkUrl(this, uri)) return false;

		// The singleton is reset before parsing so each import starts from the reset state and not
		// from the previous URL.
		deepLink.reset();

		// Host and path are joined without a scheme, so host a with path /b gives "a/b"; only
		// strings starting with deep_link_set_url are parsed, and others go on to the
		// hasParsedSettings check.
		String authority = uri.getHost() + uri.getPath();
		if (authority.startsWith(getString(R.string.deep_link_set_url))) {
			try {
				deepLink.parseDeepLink(uri);
			} catch(JSONException ex) {
				Log.e(TAG, "Unable to process URL");
				return false;
			}
		}

		if (!deepLink.hasParsedSettings()) return false;

		String body = deepLink.getImportConfirmationBody(this);
		DialogFragment dialog = GroveImportConfirmationDialog.newInstance(body);
		// The confirmation dialog cannot be cancelled, so it ends only through its yes or no
		// buttons.
		showDialogFragment(dialog, false);
		return true;
	}

	public void showGroveImportDialog(final CharSequence url) {
		DialogFragment dialog = GroveImportDialog.newInstance(url.toString());
		showDialogFragment(dialog, false);
	}

	private void showGroveImportFailed() {
		showGroveImportResult(getString(R.string.settings_import_failed), false);
	}

	private void showGroveImportSuccess() {
		// needRestart and the result text are read before the reset on the last line clears the
		// singleton for the next import.
		final boolean needRestart = DeepLink.getInstance().needRestart();
		String result = DeepLink.getInstance().getImportResultBody(this, true);
		// An empty result body is reported as a failure.
		if (result.isEmpty()) {
			result = getString(R.string.settings_import_failed);
		}
		showGroveImportResult(result, needRestart);
		DeepLink.getInstance().reset();
	}

	private void showGroveImportResult(final String result, final boolean needRestart) {
		final DialogFragment dialog = GroveImportResultDialog.newInstance(result, needRestart);
		// A result that needs a restart cannot be dismissed with back or an outside tap, so its OK
		// button, which quits, is the only way out.
		showDialogFragment(dialog, !needRestart);
	}

	public void showRestartDialog(final int resourceId) {
		String message = getString(resourceId);
		DialogFragment dialog = RestartDialog.newInstance(message);
		showDialogFragment(dialog, false);
	}

	private void showDialogFragment(DialogFragment dialog, boolean allowCancel) {
		FragmentManager fm = getSupportFragmentManager();
		// Every dialog shares the ALERT_DIALOG tag; removing the current one first means, for
		// example, that the result dialog replaces the confirmation dialog.
		Fragment alertDialog = fm.findFragmentByTag(ALERT_DIALOG);
		if (alertDialog != null) {
			fm.beginTransaction()
			  .remove(alertDialog)
			  .commit();
		}

		dialog.setCancelable(allowCancel);
		dialog.show(fm, ALERT_DIALOG);
	}

	public void performBack(final View view) {
		final FragmentManager fm = getSupportFragmentManager();
		// popBackStack is asynchronous, unlike the immediate pops used for navigate-up.
		fm.popBackStack();
	}

	public void performSaveLayer(View view) {
		FragmentManager fm = getSupportFragmentManager();
		// Save and delete act on the layer editor only while it is attached under its tag;
		// otherwise nothing happens.
		Fragment fragment = fm.findFragmentByTag(PreferenceFragmentImageLayerEditor.fragmentTag);
		if (fragment != null) {
			((PreferenceFragmentImageLayerEditor)fragment).onSave();
		}
	}

	public void performDeleteLayer(View view) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(PreferenceFragmentImageLayerEditor.fragmentTag);
		if (fragment != null) {
			((PreferenceFragmentImageLayerEditor)fragment).onDelete();
		}
	}

	/**
	 * Super class to all dialogs shown in the settings
	 */
	public static abstract class DialogFragmentBase extends DialogFragment {
		/**
		 * Argument key used by every subclass for its text, whether a message, a confirmation body
		 * or a prefilled URL.
		 */
		protected static final String ARG_MESSAGE = "message";

		protected Context getCtx() {
			// Picks getContext on API 23 and above and the activity below that; either can be null
			// once the fragment is detached, so callers check for it.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext() : getActivity();
		}
	}

	private static final String ALERT_DIALOG = "cnf_dialog";

	/**
	 * Dialog that asks to restart the app
	 */
	public static class RestartDialog extends DialogFragmentBase {
		/**
		 * The message is kept in the arguments Bundle so the framework restores it when the dialog
		 * fragment is recreated.
		 */
		public static RestartDialog newInstance(final String message) {
			RestartDialog instance = new RestartDialog();
			Bundle bundle = new Bundle();
			bundle.putString(ARG_MESSAGE, message);
			instance.setArguments(bundle);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String message = getArguments().getString(ARG_MESSAGE);

			return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.devopts_restart_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					  (dialog, which) -> {
						  // The quit runs only while the host is a SettingsActivity; otherwise OK
						  // just closes the dialog.
						  final FragmentActivity context = getActivity();
						  if (context instanceof SettingsActivity) {
							  ((SettingsActivity)context).quitApp();
						  }
					})
				.create();
		}
	}

	/**
	 * Dialog that shows status of Grove parameter import from an URL.
	 */
	public static class GroveImportResultDialog extends DialogFragmentBase {
		protected static final String ARG_RESTART = "restart";

		public static GroveImportResultDialog newInstance(final String message,
														  final boolean needRestart) {
			GroveImportResultDialog instance = new GroveImportResultDialog();
			Bundle bundle = new Bundle();
			bundle.putString(ARG_MESSAGE, message);
			bundle.putBoolean(ARG_RESTART, needRestart);
			instance.setArguments(bundle);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String message = getArguments().getString(ARG_MESSAGE);
			// Chooses whether OK only closes the dialog or also quits the app.
			final boolean needRestart = getArguments().getBoolean(ARG_RESTART);

			return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.import_grove)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					  (dialog, which) -> {
						if (!needRestart) return;

						final FragmentActivity context = getActivity();
						if (context instanceof SettingsActivity) {
							((SettingsActivity)context).quitApp();
						}
					})
				.create();
		}
	}

	/**
	 * Dialog asking to confirm the import of Grove parameters.
	 */
	public static class GroveImportConfirmationDialog extends DialogFragmentBase {

		public static GroveImportConfirmationDialog newInstance(final String body) {
			GroveImportConfirmationDialog instance = new GroveImportConfirmationDialog();
			Bundle bundle = new Bundle();
			bundle.putString(ARG_MESSAGE, body);
			instance.setArguments(bundle);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The body is rendered as HTML markup, so tags in it format the message.
			Spanned message = Html.fromHtml(getArguments().getString(ARG_MESSAGE));
			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.settings_import_title)
					.setMessage(message)
				    .setPositiveButton(android.R.string.yes,
					  (dialog, which) -> {
						// The import runs only after yes; a detached dialog has no context and
						// does nothing.
						final Context context = getCtx();
						if (context == null) return;

						final DeepLink deepLink = DeepLink.getInstance();
						// Settings are imported first and camera parameters are updated after,
						// both from the parsed singleton state.
						deepLink.importSettings(context);
						deepLink.updateCameraParameters(context);

						// The result dialog comes from the activity because it reads and resets
						// the shared DeepLink state.
						final FragmentActivity activity = getActivity();
						if (activity instanceof SettingsActivity) {
							((SettingsActivity) activity).showGroveImportSuccess();
						}
					})
				    .setNegativeButton(android.R.string.no, null)
				    .create();
		}
	}

	/**
	 * Dialog for importing Grove parameters by entering an URL.
	 */
	public static class GroveImportDialog extends DialogFragmentBase {

		public static GroveImportDialog newInstance(final String url) {
			GroveImportDialog instance = new GroveImportDialog();
			Bundle bundle = new Bundle();
			bundle.putString(ARG_MESSAGE, url);
			instance.setArguments(bundle);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final LayoutInflater inflater =
				(LayoutInflater) requireContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent because the AlertDialog supplies the container through
			// setView.
			final View dialogView = inflater.inflate(R.layout.import_grove, null);

			TextView aboutGrove = dialogView.findViewById(R.id.textAbout);
			aboutGrove.setText(R.string.about_grove);
			aboutGrove.setLinksClickable(true);

			final String prefilled = getArguments().getString(ARG_MESSAGE);
			// The argument must be non-null; an empty string leaves the field and its layout
			// limits untouched.
			final int length = prefilled.length();
			if (length > 0) {
				TextView url = dialogView.findViewById(R.id.editUrl);
				// The length limit is the prefilled length plus 1024, so a 200-character URL
				// allows 1224 characters and the prefilled text is never cut.
				url.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length + 1024)});
				url.setText(prefilled);
			}

			final String aboutUrl = getString(R.string.grove_about_url);
			// Opens the about page in a viewer, and does nothing when no app can handle the link.
			aboutGrove.setOnClickListener((final View v) -> {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl)));
				} catch (final ActivityNotFoundException ignored) { }
			});
			return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.import_grove)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok,
						(final DialogInterface dialog, final int which) -> {
						// The field is read again from the dialog view at click time, so the text
						// is whatever the user left in it.
						final TextView url = dialogView.findViewById(R.id.editUrl);
						if (url == null) return;
						final String text = url.getText().toString();
						boolean importSuccess = false;
						if (text != null) {
							final Uri uri = Uri.parse(text.trim());

							if (uri != null) {
								final FragmentActivity activity = getActivity();
								if (activity instanceof SettingsActivity) {
									importSuccess
											= ((SettingsActivity) activity).importGrove(uri);
								}
							}
						}
						// Any path where importGrove did not return true, including a missing host
						// activity, ends here, and the failure dialog is shown when the host is a
						// SettingsActivity.
						if (!importSuccess) {
							final FragmentActivity activity = getActivity();
							if (activity instanceof SettingsActivity) {
								((SettingsActivity) activity).showGroveImportFailed();
							}
						}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		}
	}
}
