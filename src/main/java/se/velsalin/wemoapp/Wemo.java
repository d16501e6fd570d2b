/*
 * Wemo is a single shared instance that holds the logged-in user, the robot tree, user settings,
 * alarms and FAQs, and talks to a backend that takes JSON bodies by POST. Each backend call
 * follows one pattern: a request method fills a WemoApi task's map with credentials and
 * parameters, and the task posts that map as JSON on a background thread. The task turns any
 * failure into a made-up JSON reply, then on the UI thread hands the reply by its API code to the
 * matching ...Done method. The Done methods parse the reply with Gson or org.json, update the
 * shared fields or currentUser, and either call back into mainActivity or show an error dialog.
 * mainActivity is used on every error path and in every dialog, so it must be set before any
 * request runs, and init must load the stored user before the credentials are read.
 */
package se.velsalin.wemoapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Wemo {

	/**
	 * The backend root can be set through the wemo.url system property, with a fixed default when
	 * the property is absent. It is read directly when building the terms file address in
	 * getLatestAppTermsFileDone.
	 */
	public static String url = System.getProperty("wemo.url", "https://backend.example/");

	public static final Boolean isDebuggingMode = false;

	public static final int STATUS_INTERVAL = 10;

	private static Wemo ourInstance = new Wemo();

	/**
	 * Built once from url when the class loads, so assigning url later changes the terms file
	 * address but not any API endpoint.
	 */
	private static String baseUrl = url + "api/connect/";

	/**
	 * Codes that select both the endpoint in WemoApi.doInBackground and the Done handler in
	 * WemoApi.onPostExecute. A new call needs a case in both switches.
	 */
	private static final int API_ROBOT_TREE = 1;
	private static final int API_LOGIN = 2;
	private static final int API_LOGOUT = 3;
	private static final int API_ACTIVE_ALARMS = 4;
	private static final int API_ALL_ALARMS = 5;
	private static final int API_ERROR_REPORT = 6;
	private static final int API_USER_SETTINGS = 7;
	private static final int API_FAQS = 8;
	private static final int API_VIEW_IN_APP = 9;
	private static final int API_SEND_PUSH = 10;
	private static final int API_SEND_PUSH_ON_OFF = 11;
	private static final int API_GET_LATEST_APP_TERMS_FILE = 12;
	private static final int API_ACCEPT_API_APP_TERMS = 13;

	public int statusIntervalCounter = 0;

	/**
	 * Keyed by robot id. robotAlarmsMap is filled only by getAllAlarmsDone, which stores the
	 * parsed reply even when it reports failure.
	 */
	public Map<String, RobotStatus> robotStatusMap;
	public Map<String, AlarmResult> robotAlarmsMap;

	// Global properties
	public IMainActivity mainActivity;

	public User currentUser = null;
	public RobotTreeNode[] robots = null;
	public UserSetting[] settings;
	public UserScheme[] schemes;
	public Alarm[] alarms;
	public Faq[] faqs;
	public ErrorReport errorReport;
	public String errorReportString;

	/**
	 * Returns null for a robot whose status has never been stored.
	 */
	public RobotStatus getCurrentRobotStatus(String robotId) {
		return robotStatusMap.get(robotId);
	}

	/**
	 * Returns null until getAllAlarms has completed for this robot id. After a failed reply it
	 * returns that failed result rather than null.
	 */
	public AlarmResult getCurrentRobotAlarms(String robotId) {
		return robotAlarmsMap.get(robotId);
	}

	/**
	 * Does a linear scan of the flat robots array and skips nodes of any other type. It returns
	 * the first robot whose id matches regardless of case, or null when the tree is not loaded or
	 * has no match.
	 */
	public RobotTreeNode getRobotTreeNode(String robotId) {
		if(this.robots != null){
			for (int i = 0; i< this.robots.length; ++i) {
				RobotTreeNode robotTreeNode = this.robots[i];
				if(robotTreeNode.type == 10) //is it a robot?
				{
					if(robotTreeNode.id.equalsIgnoreCase(robotId)){// if it is, is it the one
						return robotTreeNode;// we are lokking for?
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The instance is created eagerly when the class loads, so every caller shares the same user
	 * and cached data.
	 */
	public static Wemo getInstance() {
		return ourInstance;
	}

	/**
	 * Creates an empty User and empty maps so that lookups work before any login or fetch. The
	 * stored user values are loaded later by init.
	 */
	private Wemo() {
		currentUser = new User();

		robotStatusMap = new HashMap<String, RobotStatus>();
		robotAlarmsMap = new HashMap<String, AlarmResult>();
	}

	/**
	 * Call this before any request, because every request method reads currentUser.userId and
	 * currentUser.password.
	 */
	public void init(SharedPreferences preferences) {
		currentUser.init(preferences);
	}

	/**
	 * Lower-cases the id so it compares the same way whatever case the backend returned. It
	 * returns an empty string, never null, when nobody is logged in.
	 */
	public String getUserId() {
		if(isUserLoggedIn()){
			return currentUser.userId.toLowerCase();
		}else
			return "";
	}
	public String getDeviceToken() {
		return currentUser.deviceToken;
	}

	/**
	 * Persists the token right away through currentUser.save. logoutDone clears it by passing an
	 * empty string.
	 */
	public void setDeviceToken(String deviceToken) {
		currentUser.deviceToken = deviceToken;
		currentUser.save();
	}

	/**
	 * Logged in means both the stored id and the stored password are non-null and non-empty. A 401
	 * reply or a logout sets both to null, and that makes this false.
	 */
	public boolean isUserLoggedIn() {
		return currentUser.userId != null && currentUser.password != null
				&& !currentUser.userId.isEmpty()
				&& !currentUser.password.isEmpty();
	}

	// Synchronous variant of the robot tree request
	protected void getRobotTree() {
		// Blocks the calling thread for up to the 20-second connect and read timeouts. Without
		// credentials it returns at once, without calling the backend or showing a dialog.
		if (!isUserLoggedIn()) {
			System.out
					.println("Wemo - getRobotTree: User not logged in -> No call to backend to get status");
			return;
		}

		// Uses the same endpoint as API_ROBOT_TREE in WemoApi, but only stores robots and does not
		// call onRobotTreeUpdated.
		String url = baseUrl + "robotTreeEx";
		String responseString = null;

		try {
			URL connectUrl = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) connectUrl
					.openConnection();
			connection.setReadTimeout(20000);
			connection.setConnectTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.connect();

			// The credentials are sent in the JSON body, giving {"userId":..., "password":...}.
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", currentUser.userId);
			map.put("password", currentUser.password);
			JSONObject obj = new JSONObject(map);
			String postData = obj.toString();
			System.out.println("Wemo - connect to:" + url);

			OutputStream outputStream = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(postData);
			writer.flush();
			writer.close();
			outputStream.close();

			// Reading the response code sends the request, and the body has already been written
			// and closed before this.
			int HttpResult = connection.getResponseCode();
			StringBuilder sb = new StringBuilder();
			if (HttpResult == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				br.close();

				responseString = sb.toString();
			} else {
				// The internal-error text is the fallback for any status other than 401 and 500.
				String errorMessage = mainActivity.getContext().getResources().getString(R.string.app_error_internal); 
				if(HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED){
					errorMessage = mainActivity.getContext().getResources()
									.getString(R.string.app_error_invalid_credentials);
					// A 401 clears the stored credentials and saves them, so isUserLoggedIn turns
					// false before onLoggedOut runs.
					currentUser.password = null;
					currentUser.userId = null;
					currentUser.save();
					mainActivity.onLoggedOut();
					
				}
				else if (HttpResult == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					// On a 500, the error body is expected to be JSON whose "message" is an array,
					// and its first entry replaces the generic text. If that body does not parse,
					// the outer catch shows the internal-error dialog instead.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									connection.getErrorStream(), "utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();

					String serverResponseString = sb.toString();

					JSONObject obj2 = new JSONObject(serverResponseString);

					if (obj2.has("message")) {
						errorMessage = obj2.getJSONArray("message").getString(0);
					}
				} 

				showErrorDialog(errorMessage);
			}
		} catch (SocketTimeoutException ex) {
			// A connect or read timeout gets its own message, separate from every other failure.
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));
			return;
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources()
							.getString(R.string.app_error_internal));
			return;
		}

		// This check is reached both after a failure dialog, when responseString stays null, and
		// after an HTTP 200 with an empty body. In either case a no-response dialog is shown.
		if (responseString == null || responseString.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));
			return;
		}

		try {
			Gson gson = new Gson();
			RobotTreeResult result = gson.fromJson(responseString,
					RobotTreeResult.class);

			// A reply that reports failure leaves robots unchanged and shows nothing.
			if (result.success) {
				robots = result.robots;
			}
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources()
					.getString(R.string.app_error_internal));
			return;
		}
	}


	// Help method to perform api call (asynchronous) 
	@SuppressWarnings("rawtypes")
	private class WemoApi extends AsyncTask<String, String, String> {  
		/**
		 * Filled by the request methods before execute. The whole map is serialised as the JSON
		 * body, and onPostExecute reads some entries back to pass on to the Done handlers.
		 */
		public Map<String, String> map = new HashMap<String, String>();
		/**
		 * When set before execute, a modal progress dialog with this text is shown until the reply
		 * arrives. Only postErrorRaport sets it.
		 */
		private String loadingMessage = null;

		private int apiMethod = -1;

		private ProgressDialog pDialog;

		public WemoApi(int apiMethod){
			this.apiMethod = apiMethod;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the dialog can be
			// created here.
			if(loadingMessage != null){
				pDialog = new ProgressDialog(mainActivity.getContext());
				pDialog.setMessage(loadingMessage);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... argument) {
			// The method always returns a JSON string. On every failure path it builds one with
			// "success" set to the string "false", so the Done handlers parse failures the same
			// way they parse real replies.
			String responseString = null;

			try {

				String url = null;

				switch(apiMethod){
				case API_ROBOT_TREE: url = baseUrl + "robotTreeEx"; break;
				case API_LOGIN: url = baseUrl + "loginapi"; break;
				case API_LOGOUT: url = baseUrl + "logoutapi"; break;
				case API_ACTIVE_ALARMS: url = baseUrl + "activeAlarms"; break;
				// Some endpoints also take values in the query string. For robotId "R1" the
				// address becomes baseUrl + "allAlarms?robotId=R1", and robotId is sent in the
				// JSON body as well.
				case API_ALL_ALARMS: url = baseUrl + "allAlarms?robotId="+map.get("robotId"); break;
				case API_ERROR_REPORT: url = baseUrl + "errorReport"; break;
				case API_USER_SETTINGS: url = baseUrl + "getUserRobotSettingsVer2"; break;
				case API_FAQS: url = baseUrl + "getFaq"; break;
				case API_VIEW_IN_APP: url = baseUrl + "setViewInApp"; break;
				case API_SEND_PUSH: url = baseUrl + "setSendPushVer2"; break;
				// For active true and schemeId "5" the address ends
				// "setSendPushOnOffVer2?active=true&schemeId=5". Both values are also part of the
				// body.
				case API_SEND_PUSH_ON_OFF: url = baseUrl + "setSendPushOnOffVer2?active="+map.get("active")+"&schemeId="+map.get("schemeId"); break;
				case API_GET_LATEST_APP_TERMS_FILE: url = baseUrl + "getAppTermsVersionFile"; break;
				case API_ACCEPT_API_APP_TERMS: url = baseUrl + "acceptTerms?termsType=20"; break;
				}

				URL connectUrl = new URL(url);

				HttpURLConnection connection = (HttpURLConnection) connectUrl
						.openConnection();
				// These timeouts are longer than the 20 seconds that getRobotTree uses.
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(25000);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.connect();

				JSONObject obj = new JSONObject(map);
				String postData = obj.toString();
				System.out.println("Wemo - apiRequest: "+ url);

				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(postData);
				writer.flush();
				writer.close();
				outputStream.close();

				// Set only on a 401. It decides whether the made-up reply carries the logout flag.
				boolean userIsLoggedOut = false;

				int HttpResult = connection.getResponseCode();
				StringBuilder sb = new StringBuilder();
				// A 200 reply is returned exactly as the server sent it, with each line ending in
				// "\n".
				if (HttpResult == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader(
							connection.getInputStream(), "utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();

					responseString = sb.toString();
					return responseString;
				} else {
					// This branch runs on the background thread, but reading string resources from
					// here works because it only loads text.
					String errorMessage = mainActivity.getContext().getResources().getString(R.string.app_error_internal); 
					if(HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED){
						userIsLoggedOut = true;
						errorMessage = mainActivity.getContext().getResources()
										.getString(R.string.app_error_invalid_credentials);
						// The stored credentials are cleared here, on the background thread,
						// before onPostExecute reports the logout to the UI.
						currentUser.password = null;
						currentUser.userId = null;
						currentUser.save();
					}
					else if (HttpResult == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						// A 500 reply body such as {"message":["Robot offline"]} gives
						// errorMessage "Robot offline". A body without "message" keeps the generic
						// text.
						BufferedReader br = new BufferedReader(
								new InputStreamReader(
										connection.getErrorStream(), "utf-8"));
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line + "\n");
						}
						br.close();

						String serverResponseString = sb.toString();

						JSONObject obj2 = new JSONObject(serverResponseString);

						if (obj2.has("message")) {
							errorMessage = obj2.getJSONArray("message").getString(0);
						}
					} 

					// JSONObject.quote escapes the message, so quotes in server text cannot break
					// the reply. The example above becomes {"success": "false", "message": "Robot
					// offline"}.
					responseString = "{\"success\": \"false\", \"message\": " + JSONObject.quote(errorMessage) + "}";
					if(userIsLoggedOut && apiMethod != API_LOGIN){ // inte om det är login som ger return 401!
						responseString = "{\"success\": \"false\", \"logout\": \"true\", \"message\": " + JSONObject.quote(errorMessage) + "}";
					}
				}
			} catch (SocketTimeoutException ex) {
				// The timeout and generic messages are inserted without quote. They come from the
				// app's own string resources.
				responseString = "{\"success\": \"false\", \"message\": \"" + mainActivity.getContext().getResources().getString(R.string.app_error_no_response) +"\"}";
			} catch (Exception ex) {
				responseString = "{\"success\": \"false\", \"message\": \"" + mainActivity.getContext().getResources().getString(R.string.app_error_internal) + "\"}";
			}

			// This is reached after a non-200 status or an exception. The 200 case has already
			// returned.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread. The progress dialog is closed first so that any
			// error dialog opened by a handler is not hidden behind it.
			if(pDialog != null && pDialog.isShowing())
			{
				pDialog.dismiss();
			}

			// org.json getBoolean accepts the string "true", which is what doInBackground writes.
			// Replies without the key, or that are not JSON, leave this false, and the empty catch
			// ignores the parse error.
			boolean userIsLoggedOut = false;
			try {
				JSONObject obj2 = new JSONObject(result);
				if (obj2.has("logout")) {
					userIsLoggedOut = obj2.getBoolean("logout");
				}
			} catch (JSONException e) {
			}
			// onLoggedOut runs before the Done handler, so the handler's own failure handling
			// comes after the logout.
			if(userIsLoggedOut){
				mainActivity.onLoggedOut();
			}

			// Values captured in map at request time, such as robotId, userName, password and
			// active, are handed to the handlers because the reply alone does not carry them.
			switch(apiMethod){
			case API_ROBOT_TREE: getRobotTreeAsyncDone(result); break;
			case API_LOGIN: loginDone(result, map.get("userName"), map.get("password")); break;
			case API_LOGOUT: logoutDone(result); break;
			case API_ACTIVE_ALARMS: getActiveAlarmsDone(result); break;
			case API_ALL_ALARMS: getAllAlarmsDone(map.get("robotId"), result); break;
			case API_ERROR_REPORT: postErrorRaportDone(result); break;
			case API_USER_SETTINGS: getUserSettingsDone(result); break;
			case API_FAQS: getAllFaqsDone(result); break;
			case API_VIEW_IN_APP: setViewInAppDone(result); break;
			case API_SEND_PUSH: setSendPushDone(result); break;
			case API_SEND_PUSH_ON_OFF: setSendPushOnOffDone(map.get("active"), result); break;
			case API_GET_LATEST_APP_TERMS_FILE: getLatestAppTermsFileDone(result); break;
			case API_ACCEPT_API_APP_TERMS: acceptAppTermsDone(result); break;

			}
		}  
	}  


	/**
	 * Sends the robot tree request on a background thread. The reply reaches getRobotTreeAsyncDone
	 * on the UI thread.
	 */
	protected void getRobotTreeAsync() {
		WemoApi api = new WemoApi(API_ROBOT_TREE);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});

	}
	/**
	 * On success this replaces robots and calls onRobotTreeUpdated. A reply that reports failure
	 * is dropped without a dialog, because the network error was already turned into that reply.
	 */
	protected void getRobotTreeAsyncDone(String result) {

		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			Gson gson = new Gson();
			RobotTreeResult resultObj = gson.fromJson(result, RobotTreeResult.class);

			if (resultObj.success) {
				robots = resultObj.robots;
				mainActivity.onRobotTreeUpdated();
			}
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources()
					.getString(R.string.app_error_internal));
		}

	}

	protected void getUserSettings() {
		WemoApi api = new WemoApi(API_USER_SETTINGS);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});
	}

	/**
	 * On success this stores settings and schemes and copies the image address to currentUser,
	 * which is not saved here. Any failure reply, including a server message, is shown as the
	 * no-response text.
	 */
	protected void getUserSettingsDone(String result) {

		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			Gson gson = new Gson();
			UserSettingResult resultObj = gson.fromJson(result, UserSettingResult.class);

			if (resultObj.success) {
				settings = resultObj.settings;
				schemes = resultObj.schemes;
				currentUser.userImageUrl = resultObj.userImageUrl;
				System.out.println("Wemo - return from getUserSettings, count="+settings.length);
				mainActivity.onUserSettingsUpdated();
			}
			else {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			}	
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}

	protected void getActiveAlarms() {
		WemoApi api = new WemoApi(API_ACTIVE_ALARMS);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});
	}

	/**
	 * alarms is assigned before success is checked, so a failed reply replaces any earlier list
	 * with whatever that reply holds. Only success triggers onActiveAlarmUpdated.
	 */
	protected void getActiveAlarmsDone(String result) {

		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			Gson gson = new Gson();
			AlarmResult resultObj = gson.fromJson(result, AlarmResult.class);

			alarms = resultObj.alarms;
			if (resultObj.success) {
				System.out.println("Wemo - return from getActiveAlarm, count="+alarms.length);
				mainActivity.onActiveAlarmUpdated();
			}
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}

	}

	/**
	 * This is the only request with a progress dialog, so the user cannot act while the report is
	 * being sent.
	 */
	protected void postErrorRaport(ErrorReport errorReport)
	{
		WemoApi api = new WemoApi(API_ERROR_REPORT);
		api.loadingMessage = mainActivity.getContext().getResources().getString(R.string.error_report_sending);

		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.map.put("message",errorReport.Message);
		api.map.put("robotId",errorReport.RobotId);

		api.execute(new String[]{});
	}

	/**
	 * On success it shows a confirmation dialog and then navigates back. errorReport is
	 * overwritten from the reply even when the reply reports failure.
	 */
	protected void postErrorRaportDone(String result)
	{
		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			Gson gson = new Gson();
			ErrorRaportResult resultObj = gson.fromJson(result, ErrorRaportResult.class);

			errorReport = resultObj.errorReport;

			if (resultObj.success) {
				System.out.println("Wemo - return from postErrorReport, report message="+errorReport.Message);
				String dialogTitel = mainActivity.getContext().getResources().getString(R.string.error_report_title);
				String dialogMessage = mainActivity.getContext().getResources().getString(R.string.error_report_dialog_message);
				mainActivity.showDialog(dialogTitel, dialogMessage);
				mainActivity.onNavigateBack();
			}
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}

	protected void getAllFaqs() {
		WemoApi api = new WemoApi(API_FAQS);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});
	}

	/**
	 * Like the alarms handler, faqs is replaced before success is checked, and onFaqsLoaded
	 * receives the new array.
	 */
	protected void getAllFaqsDone(String result) {

		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			Gson gson = new Gson();
			FaqResult resultObj = gson.fromJson(result, FaqResult.class);

			faqs = resultObj.faq;
			if (resultObj.success) {
				System.out.println("Wemo - return from getFaq, count="+faqs.length);
				mainActivity.onFaqsLoaded(faqs);
			}
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}

	/**
	 * robotId is put in the body and also in the query string, as shown in doInBackground.
	 * getAllAlarmsDone uses it to key the result.
	 */
	protected void getAllAlarms(String robotId) {
		WemoApi api = new WemoApi(API_ALL_ALARMS);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.map.put("robotId", robotId);
		api.execute(new String[]{});
	}

	/**
	 * Storing the result before the success check means callers of getCurrentRobotAlarms must
	 * check success themselves.
	 */
	protected void getAllAlarmsDone(String robotId, String result) {

		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			Gson gson = new Gson();
			AlarmResult resultObj = gson.fromJson(result, AlarmResult.class);

			robotAlarmsMap.put(robotId, resultObj);

			if (resultObj.success) {
				mainActivity.onAllAlarmUpdated(robotId);
			}
		} catch (Exception ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}

	}

	/**
	 * Sends the entered name and password without stored credentials. A 401 here does not produce
	 * the logout flag.
	 */
	protected void login(String userName, String password) {
		WemoApi api = new WemoApi(API_LOGIN);
		api.map.put("userName", userName);
		api.map.put("password", password);
		api.execute(new String[]{});
	}

	/**
	 * A reply without a "success" key counts as success. The made-up failure reply has
	 * "success":"false", and the message from that reply is shown. A success reply missing any of
	 * the six read fields throws JSONException, so nothing is saved and the internal-error dialog
	 * is shown.
	 */
	protected void loginDone(String result, String userName, String password) {

		if (result == null || result.isEmpty()) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
			return;
		}

		try {
			JSONObject o = new JSONObject(result);
			boolean success = !o.has("success") || o.getBoolean("success");
			if (success) {
				String userId = o.getString("userId");
				String tempUserName = o.getString("userName");
				String customerName = o.getString("customerName");
				String customerId = o.getString("customerId");
				String userImageUrl = o.getString("userImageUrl");
				boolean hasAcceptedAppTerms = o.getBoolean("hasAcceptedAppTerms");
				
				// The entered login name is kept as email, while userName is the display name from
				// the server. The password is the one the user typed, kept for later requests.
				currentUser.email = userName;
				currentUser.password = password;
				currentUser.userName = tempUserName;
				currentUser.userId = userId;
				currentUser.customerName = customerName;
				currentUser.customerId = customerId;
				currentUser.userImageUrl = userImageUrl;
				currentUser.hasAcceptedAppTerms = hasAcceptedAppTerms;
				
				currentUser.save();

				mainActivity.onLoggedIn();
			} else {
				String message = o.getString("message");

				showErrorDialog(message);
			}
		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}

	protected void logout() {
		WemoApi api = new WemoApi(API_LOGOUT);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});

	}

	/**
	 * This requires a "success" key, unlike loginDone. On failure the credentials stay stored and
	 * the user remains logged in.
	 */
	protected void logoutDone(String result) {
		try {
			if (result == null || result.isEmpty()) {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
				return;
			}

			JSONObject o = new JSONObject(result);
			boolean success = o.getBoolean("success");
			if (success) {
				currentUser.password = null;
				currentUser.userId = null;
				currentUser.customerName = null;
				currentUser.customerId = null;
				currentUser.save();
				// Clearing the device token saves the user a second time, after the cleared fields
				// have been saved.
				setDeviceToken("");
				mainActivity.onLoggedOut();
				return;
			} else {
				String message = o.getString("message");
				showErrorDialog(message);
			}
		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}

	}

	/**
	 * The local setting changes at once, after the request starts and before its reply.
	 * setViewInAppDone only reports failure and does not undo this change.
	 */
	protected void setViewInApp(String robotId, boolean viewInApp) {
		WemoApi api = new WemoApi(API_VIEW_IN_APP);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.map.put("robotId", robotId);
		api.map.put("active", viewInApp ? "true" : "false");
		api.execute(new String[]{});

		for (UserSetting setting : settings) {
			if (setting.robotId.equalsIgnoreCase(robotId)) {
				setting.viewInApp = viewInApp;
				break;
			}
		}
	}

	/**
	 * Success is silent. Only a reply that reports failure shows its message.
	 */
	protected void setViewInAppDone(String result) {
		try {
			if (result == null || result.isEmpty()) {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
				return;
			}

			JSONObject o = new JSONObject(result);
			boolean success = o.getBoolean("success");
			if (!success) {
				String message = o.getString("message");

				showErrorDialog(message);
			}
		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}

	/**
	 * The numeric setting is sent as a string in the body, and the local copy is updated right
	 * away, as in setViewInApp.
	 */
	protected void setSendPush(String robotId, int alarmPushSetting) {
		WemoApi api = new WemoApi(API_SEND_PUSH);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.map.put("robotId", robotId);
		api.map.put("alarmPushSetting", String.valueOf(alarmPushSetting));
		api.execute(new String[]{});

		for (UserSetting setting : settings) {
			if (setting.robotId.equalsIgnoreCase(robotId)) {
				setting.alarmPushSetting = alarmPushSetting;
				break;
			}
		}
	}

	protected void setSendPushDone(String result) {
		try {
			if (result == null || result.isEmpty()) {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
				return;
			}

			JSONObject o = new JSONObject(result);
			boolean success = o.getBoolean("success");
			if (!success) {
				String message = o.getString("message");

				showErrorDialog(message);
			}
		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}


	protected void setSendPushOnOff(boolean active, String schemeId) {
		WemoApi api = new WemoApi(API_SEND_PUSH_ON_OFF);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.map.put("active", active?"true":"false");
		api.map.put("schemeId", schemeId);
		api.execute(new String[]{});
	}

	/**
	 * active is the "true" or "false" string stored in map by setSendPushOnOff, so parseBoolean
	 * turns it back into the sent value. The flag is set in memory only and is not saved.
	 */
	protected void setSendPushOnOffDone(String active, String result) {
		try {
			if (result == null || result.isEmpty()) {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));  
				return;
			}

			JSONObject o = new JSONObject(result);
			boolean success = o.getBoolean("success");
			if (success) {
				boolean pushMsgActive = Boolean.parseBoolean(active);
				currentUser.isPushMessagesActive = pushMsgActive;						
			} else {
				String message = o.getString("message");
				showErrorDialog(message);
			}

		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}
	

	protected void getLatestAppTermsFile() {
		WemoApi api = new WemoApi(API_GET_LATEST_APP_TERMS_FILE);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});
	}

	/**
	 * termsFileUrl in the reply is a path relative to the backend root. For "files/terms.pdf" the
	 * callback gets url + "files/terms.pdf".
	 */
	protected void getLatestAppTermsFileDone(String result) {
		try {
			if (result == null || result.isEmpty()) {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));
				return;
			}

			JSONObject obj = new JSONObject(result);
			boolean success = obj.getBoolean("success");
			if (success) {
				String termsFileUrl = url + obj.getString("termsFileUrl");
				mainActivity.onTermsFileUpdated(termsFileUrl);
			} else {
				String message = obj.getString("message");
				showErrorDialog(message);
			}

		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}
	
	protected void acceptAppTerms() {
		WemoApi api = new WemoApi(API_ACCEPT_API_APP_TERMS);
		api.map.put("userId", currentUser.userId);
		api.map.put("password", currentUser.password);
		api.execute(new String[]{});
	}

	/**
	 * On success the acceptance is saved and onLoggedIn runs again, so the usual post-login flow
	 * continues now that the terms are accepted.
	 */
	protected void acceptAppTermsDone(String result) {
		try {
			if (result == null || result.isEmpty()) {
				showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_no_response));
				return;
			}

			JSONObject obj = new JSONObject(result);
			boolean success = obj.getBoolean("success");
			if (success) {
				currentUser.hasAcceptedAppTerms = true;
				currentUser.save();
				mainActivity.onLoggedIn();
			} else {
				String message = obj.getString("message");
				showErrorDialog(message);
			}

		} catch (JSONException ex) {
			showErrorDialog(mainActivity.getContext().getResources().getString(R.string.app_error_internal));
		}
	}
	
	//support methods
	private void showErrorDialog(String message) {
		// A context from mainActivity is required, and this must run on the UI thread. The single
		// cancel button only closes the dialog.
		String title = mainActivity.getContext().getResources()
				.getString(R.string.app_error_title);

		new AlertDialog.Builder(mainActivity.getContext())
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	/**
	 * Posting to the main looper lets this be called from any thread. Because isDebuggingMode is
	 * false here, the call shows nothing.
	 */
	public void ShowDebugToast(final String message, final int toastlength)
	{
		if(isDebuggingMode){
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
			    @Override
			    public void run() {
			        Toast.makeText(mainActivity.getContext(), 
			        		message, 
			        		toastlength).show();
			    }
			});
		}
	}

}
