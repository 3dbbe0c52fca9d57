/*
 * Builds one HTTP request with OkHttp, runs it off the main thread and turns the JSON reply into a
 * ProtocolResult through the shared ProtocolHandler. A constructor sets the URL, headers and
 * default parameters, and callers then add form, file, bitmap or JSON body parts before execute.
 * executeRequest moves itself onto the main looper, adds the command to requestingJSONCommands and
 * starts a ThreadCommand that performs the blocking call. Completion goes through doFire, where
 * the handler may hold the command for pending or reauth before Fire delivers it once. A static
 * EventListener and timerMap tie OkHttp call events back to each command, so a 15 s internal timer
 * can guard DNS and connection setup, while test JSON from assets can replace the network
 * entirely.
 */
package com.qualavik.appframework.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.pattern.SimpleCommand;
import com.qualavik.appframework.pattern.ThreadCommand;
import com.qualavik.appframework.util.FileUtil;
import com.qualavik.appframework.util.JSONUtil;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommand extends SimpleCommand {

	/**
	 * Error codes set by setErrorResult: 3001 for a transport failure or internal timeout, 3002
	 * for a reply that cannot be parsed into a result.
	 */
	public static final int ERR_JSON_SERVER_NO_RESPNSE = 3001;
	public static final int ERR_JSON_INVALID_FORMAT = 3002;

	/**
	 * Connect timeout in milliseconds for the shared client; a nonzero constructor timeout
	 * replaces it in a fresh client.
	 */
	static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Read timeout in milliseconds, used by every client this class builds.
	 */
	static final int READ_TIMEOUT = 20000;
	static final int INTERNAL_TIMEOUT = 15000;	// Add Timeout - Domain Lookup(DNS) + Connection Establish

	/**
	 * Filled in by the worker: Timeout when the exception text contains "timeout", UnknownHost for
	 * UnknownHostException, PacketError when the reply fails to parse, and Etc otherwise.
	 */
	public enum RequestErrorType {
		UnknownHost, Timeout, PacketError, Etc, RawDataError
	}

	/**
	 * Progress of the current call as reported by eventListener; InternalTimeout is set only by
	 * the request timer.
	 */
	public enum EventState {
		Init, DNSStart, DNSEnd, ConnectStart, ConnectEnd, ConnectFailed, InternalTimeout
	}

	/**
	 * Stays null until a reply is parsed or setErrorResult runs, and the getters below dereference
	 * it, so read them only after completion.
	 */
	protected ProtocolResult protocolResult;

	static OkHttpClient insecureHttpClient;
	/**
	 * Built lazily on the first request with timeout 0 and shared by all such commands.
	 */
	static OkHttpClient secureHttpClient;

	/**
	 * Commands between executeRequest and Fire or cancel.
	 */
	static ArrayList<JSONCommand> requestingJSONCommands = new ArrayList<JSONCommand>();
	/**
	 * Fetched once from AppInstance by the first init and shared by all commands.
	 */
	static ProtocolHandler protocolHandler;

	static boolean isSecure = true;
	
	/**
	 * The HTTP method and body are set on this builder in the worker, just before it is built.
	 */
	Request.Builder request;
	MultipartBody.Builder bodyBuilder;
	/**
	 * JSON body; when present it takes precedence over any multipart parts.
	 */
	JSONObject requestBody;
	
	/**
	 * Assigned on the worker thread and read by cancel to stop the call.
	 */
	Call call;
	String url;
	OkHttpClient client;
	/**
	 * When non-null, executeRequest skips the network and parses this object instead.
	 */
	JSONObject testResponseData;

	// Command Test Variables
	int testResultCommandId = getCommandId();
	/**
	 * Guards against delivering the result twice; Fire and handleReauthCommand both check it.
	 */
	boolean isFired;

	// Handle Error
	EventState eventState = EventState.Init;
	RequestErrorType requestErrorType = RequestErrorType.Etc;

	// Interanl Timer
	DelayedCommand timerCommand;
	// Call, JSONCommand Relation Map
	static HashMap<Call, JSONCommand> timerMap = new HashMap<>();
	
	/**
	 * Shared by every client; each callback finds its command by Call in timerMap, so events for
	 * calls that are not registered are ignored.
	 */
	static EventListener eventListener = new EventListener() {
		public void dnsStart(Call call, String domain) {
			JSONCommand jsonCommand = findCallCommand(call);
			if (jsonCommand != null) {
				jsonCommand.setEventState(EventState.DNSStart);
			}
		}

		public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
			JSONCommand jsonCommand = findCallCommand(call);
			if (jsonCommand != null) {
				jsonCommand.setEventState(EventState.DNSEnd);
			}
		}

		public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
			JSONCommand jsonCommand = findCallCommand(call);
			if (jsonCommand != null) {
				jsonCommand.setEventState(EventState.ConnectStart);
			}
		}

		public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
			JSONCommand jsonCommand = findCallCommand(call);
			if (jsonCommand != null) {
				jsonCommand.setEventState(EventState.ConnectFailed);
			}
		}

		// connectionAcquired comes for a new connection, right after connectEnd, and for a reused
		// pooled one, which has no connect events. It unregisters the call, so events that come
		// later for the same call no longer reach the command. It also cancels the internal timer,
		// which ends the DNS-and-connect guard.
		public void connectionAcquired(Call call, Connection connection) {
			JSONCommand jsonCommand = unregisterCallEvent(call);
			if (jsonCommand != null) {
				jsonCommand.setEventState(EventState.ConnectEnd);
				jsonCommand.stopReqTimer(true);
			}
		}

		// A call that ends, or fails before it has a connection, is unregistered too.
		public void callEnd(Call call) {
			unregisterCallEvent(call);
		}

		public void callFailed(Call call, IOException ioe) {
			unregisterCallEvent(call);
		}
	};

	static void registerCallEvent(Call call, JSONCommand jsonCommand) {
		// Locked because OkHttp raises listener events on its own threads while the worker
		// registers calls.
		synchronized (timerMap) {
			timerMap.put(call, jsonCommand);
		}
	}

	static JSONCommand findCallCommand(Call call) {
		synchronized (timerMap) {
			return timerMap.get(call);
		}
	}

	/**
	 * Returns the command only if the call was still registered, so after connectionAcquired,
	 * callEnd or callFailed removes it, later events see null.
	 */
	static JSONCommand unregisterCallEvent(Call call) {
		if (call == null)
			return null;
		synchronized (timerMap) {
			JSONCommand jsonCommand = timerMap.get(call);
			if (jsonCommand != null) {
				timerMap.remove(call);
			}
			return jsonCommand;
		}
	}

	ThreadCommand command;
	Context context;
	/**
	 * When set, a successful JSONObject body is mapped into resultObj by parseResponseData.
	 */
	Class resultClass;
	Object resultObj;
	// Re-dispatches executeRequest onto the main thread
	DelayedCommand delayedCommand;

	/**
	 * Every constructor runs init before choosing the client, because init loads protocolHandler,
	 * which setHeaderAndDefParams needs.
	 */
	public JSONCommand(Context context, String url) {
		init(context, url);
		client = getClient(0);
	}

	/**
	 * A nonzero timeout builds a new, unshared client for this command.
	 */
	public JSONCommand(Context context, String url, long connectionTimeout) {
		init(context, url);
		client = getClient(connectionTimeout);
	}

	public JSONCommand(Context context, String url, Class resultClass) {
		init(context, url);
		client = getClient(0);
		this.resultClass = resultClass;
	}

	/**
	 * Sends the given object as a JSON POST body, with the default parameters placed inside it.
	 */
	public JSONCommand(Context context, String url, JSONObject jsonObject) {
		init(context, url, jsonObject);
		client = getClient(0);
	}

	public static OkHttpClient getClient(long connectionTimeout) {
		return getSecureHttpClient(connectionTimeout);
	}

	public static void setSecureMode(boolean secureMode) {
		isSecure = secureMode;
	}

	/**
	 * For timeout 0 returns the lazily built shared client; otherwise builds a new one with that
	 * connect timeout, e.g. 5000 gives 5 s connect and 20 s read. With Logger.canLog a body-level
	 * logging interceptor is added as a network interceptor; the gzip interceptor and
	 * eventListener are added in all cases.
	 */
	public static OkHttpClient getSecureHttpClient(long connectionTimeout) {
		if (connectionTimeout == 0) {
			if (secureHttpClient == null) {
				if (Logger.canLog) {
					secureHttpClient = new OkHttpClient.Builder()
							.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
							.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
							.addInterceptor(new GZipInterceptor())
							.addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
							.eventListener(eventListener)
							.build();
				} else {
					secureHttpClient = new OkHttpClient.Builder()
							.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
							.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
							.addInterceptor(new GZipInterceptor())
							.eventListener(eventListener)
							.build();
				}
			}
			return secureHttpClient;
		}
		if (Logger.canLog) {
			return new OkHttpClient.Builder()
					.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
					.addInterceptor(new GZipInterceptor())
					.addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
					.eventListener(eventListener)
					.build();
		} else {
			return new OkHttpClient.Builder()
					.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
					.addInterceptor(new GZipInterceptor())
					.eventListener(eventListener)
					.build();
		}
	}

	/**
	 * Synchronized because listener threads write the state while other threads read it.
	 */
	synchronized public EventState getEventState() {
		return eventState;
	}

	synchronized public void setEventState(EventState eventState) {
		this.eventState = eventState;
	}

	public static String getTimeOffset() {
		// Integer division keeps whole hours and truncates toward zero: UTC+5:30 is 19800000 ms,
		// giving "5"; UTC-3:30 gives "-3".
		int timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
		return "" + timeOffset;
	}

	void init(Context c, String url) {
		init(c, url, null);
	}

	void init(Context c, String url, JSONObject body) {
		this.context = c;
		this.url = url;

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, "JSON Request : " + url);
		}

		request = new Request.Builder();
		request.url(url);

		if (protocolHandler == null)
			protocolHandler = AppInstance.getInstance().getProtocolHandler();

		setHeaderAndDefParams(body, request);

	}

	/**
	 * Without a body the handler adds its defaults to this command and the request asks for HTML
	 * or anything; with a body the defaults go into the JSON object, which becomes requestBody,
	 * and JSON is requested. Both ask for a gzip response.
	 */
	protected void setHeaderAndDefParams(JSONObject body, Request.Builder request) {
		if (body == null) {
			protocolHandler.initDefaultJSONCommandParams(this);
			request.addHeader("Accept", "text/html, */*");
			request.addHeader("User-Agent", protocolHandler.getUserAgent());
			request.addHeader("Accept-Encoding", "gzip");

		} else {
			// JSON body request
			protocolHandler.initDefaultJSONCommandParams(body);
			addPostJSONBody(body);
			request.addHeader("Accept", "application/json");
			request.addHeader("Content-type", "application/json");
			request.addHeader("Accept-Encoding", "gzip");
		}

	}

	public String getUrl() {
		return url;
	}



	/**
	 * Creates the form builder on first use; once it exists the worker sends a multipart POST.
	 */
	void initMultipartBodyBuilder() {
		if (bodyBuilder == null) {
			bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		}
	}

	public void addPostBodyVariable(String paramName, String value) {
		initMultipartBodyBuilder();
		// A null value is sent as an empty string, while the log line shows the raw value.
		bodyBuilder.addFormDataPart(paramName, value != null ? value: "");
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, paramName + "=" + value);
		}
	}

	public void addPostJSONBody(JSONObject jsonData) {
		// Replaces any earlier JSON body.
		requestBody = jsonData;
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, jsonData.toString());
		}
	}

	/**
	 * Gzips the UTF-8 text and adds it as a file part; a null value or an IOException adds
	 * nothing.
	 */
	public void addPostBodyGZipVariable(String paramName, String fileName, String value) {
		if (value == null) {
			return;
		}
		byte[] data = null;
		try {
			data = value.getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}

		byte[] bytes = null;
		ByteArrayOutputStream bos = null;
		GZIPOutputStream gos = null;
		try {
			bos = new ByteArrayOutputStream(data.length);
			gos = new GZIPOutputStream(bos);
			gos.write(data);
			// Closing finishes the gzip stream, writing the last deflated data and trailer into
			// bos; reading bos before this would give an incomplete archive.
			gos.close();

			bytes = bos.toByteArray();
			addPostBodyFileVariable(paramName, fileName, bytes);

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			FileUtil.safeCloseOutputStream(gos);
			FileUtil.safeCloseOutputStream(bos);
		}
	}

	/**
	 * A null fileName adds nothing. The media type comes from the lowercased name taken before
	 * encoding, so "Photo.JPG" gives image/jpeg, and the name is then URL-encoded, e.g. "a b.png"
	 * becomes "a+b.png".
	 */
	public void addPostBodyFileVariable(String paramName, String fileName, byte[] data) {
		if (fileName != null) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_COMM, paramName + "=" + fileName + ", Size : " + data.length);
			}
			initMultipartBodyBuilder();

			String fileNameLower = fileName.toLowerCase();
			try {
				fileName = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final RequestBody fileBody;
			if (fileNameLower.endsWith(".png")) {
				fileBody = RequestBody.create(MediaType.parse("image/png"), data);
			} else if (fileNameLower.endsWith(".jpg") || fileNameLower.endsWith(".jpeg")) {
				fileBody = RequestBody.create(MediaType.parse("image/jpeg"), data);
			} else {
				fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
			}
			bodyBuilder.addFormDataPart(paramName, fileName, fileBody);

		}
	}

	public void addBitmapVariable(String paramName, Bitmap bitmap) {
		addBitmapVariable(paramName, bitmap, true);
	}

	public void addBitmapVariable(String paramName, Bitmap bitmap, boolean isJpeg) {
		addBitmapVariable(paramName, bitmap, 85, isJpeg);
	}

	public void addBitmapVariable(String paramName, Bitmap bitmap, int quality) {
		addBitmapVariable(paramName, bitmap, quality, true);
	}

	/**
	 * The short overloads default to JPEG at quality 85; Android ignores quality for PNG. The part
	 * name is fixed as image.jpg or image.png to match the format.
	 */
	public void addBitmapVariable(String paramName, Bitmap bitmap, int quality, boolean isJpeg) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (isJpeg) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		} else {
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
		}
		byte[] imageBytes = bos.toByteArray();

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, paramName + "=" + "Image Width : " + bitmap.getWidth() + ", Height : " + bitmap.getHeight() + ", Quality : " + quality + ", Size : " + StringUtil.getCommaNumber(imageBytes.length));
		}

		initMultipartBodyBuilder();

		String fileName = "image.png";
		if (isJpeg) {
			fileName = "image.jpg";
		}
		final RequestBody fileBody;
		if (isJpeg)
			fileBody = RequestBody.create(MediaType.parse("image/jpeg"), imageBytes);
		else
			fileBody = RequestBody.create(MediaType.parse("image/png"), imageBytes);

		bodyBuilder.addFormDataPart(paramName, fileName, fileBody);
	}


	public String getErrorMsg() {
		return protocolResult.getErrorMsg();
	}

	/**
	 * Returns null when the body is not a JSONObject, such as an array; getArrayBody below casts
	 * without checking.
	 */
	public JSONObject getBody() {
		if (protocolResult.getBodyData() instanceof JSONObject) {
			return (JSONObject) protocolResult.getBodyData();
		} else {
			return null;
		}
	}

	public JSONArray getArrayBody() {
		return (JSONArray) protocolResult.getBodyData();
	}

	public ProtocolResult getProtocolResult() {
		return protocolResult;
	}

	public void replaceProtocolResult(ProtocolResult protocolResult) {
		this.protocolResult = protocolResult;
		// errorCode is copied from the new result so it matches what callers then read.
		this.errorCode = this.protocolResult.getErrorCode();
	}

	public void setTestResultData(JSONObject responseData) {
		testResponseData = responseData;
	}

	/**
	 * Reads the asset in 4096-byte chunks into one string. Text that is not valid JSON stores
	 * null, which clears earlier test data so the network is used; an IOException leaves earlier
	 * test data as it was.
	 */
	public void setTestResult(String testPath) {
		InputStream stream = null;
		JSONObject testResponseData = null;
		try {
			stream = context.getResources().getAssets().open(testPath);
			StringBuffer sb = new StringBuffer();
			byte[] buf = new byte[4096];
			while (true) {
				int nReadSize = stream.read(buf);
				if (nReadSize == -1) {
					break;
				}
				String readString = new String(buf, 0, nReadSize);
				sb.append(readString);
			}
			try {
				testResponseData = new JSONObject(sb.toString());
			} catch (JSONException e) {
			}

			setTestResultData(testResponseData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileUtil.safeCloseInputStream(stream);
	}

	/**
	 * Ignored once fired. After a successful reauth, the session token is added as a form part and
	 * the same command runs again, keeping its place in requestingJSONCommands; otherwise it fires
	 * with its current failed result.
	 */
	public void handleReauthCommand(JSONCommand reauthCommand) {
		if (isFired)
			return;

		if (reauthCommand != null && reauthCommand.isSucceeded()) {
			String sessionToken = protocolHandler.getSessionToken();
			if (sessionToken != null) {
				addPostBodyVariable("sessionToken", sessionToken);
			}
			executeRequest();

		} else {
			Fire();
		}
	}

	public void execute() {
		executeRequest();
	}

	/**
	 * Stops the timer, the worker, the pending main-thread dispatch, a pending test result and the
	 * HTTP call. It does not call Fire, so no completion is delivered.
	 */
	@Override
	public void cancel() {
		stopReqTimer(true);

		if (command != null) {
			command.cancel();
			command = null;
		}
		if (delayedCommand != null) {
			delayedCommand.cancel();
			delayedCommand = null;
		}
		removeCommandMessage(testResultCommandId);
		requestingJSONCommands.remove(this);

		if (call == null)
			return;

		unregisterCallEvent(call);
		call.cancel();
		call = null;

	}

	public void Fire() {
		// Only the first call delivers; later calls from the timer or the worker return here.
		if (isFired)
			return;

		isFired = true;
		super.Fire();
		requestingJSONCommands.remove(this);
	}

	void executeRequest() {
		// Off the main looper the method schedules itself through a 1 ms DelayedCommand and
		// returns, so the list and the test message are handled on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			delayedCommand = new DelayedCommand(1);
			delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					delayedCommand = null;
					executeRequest();
				}
			});
			delayedCommand.execute();
			return;
		}

		// A request sent again after reauth is already in the list.
		if (!requestingJSONCommands.contains(this))
			requestingJSONCommands.add(this);
		if (testResponseData != null) {
			// The test reply is parsed later in handleCommandMessage, about 10 ms after this.
			sendMessage(obtainCommandMessage(testResultCommandId, 0, 0), 10);
			return;
		}

		command = new ThreadCommand() {
			@Override
			public void handleCommand() {
				if (isCancelled())
					return;

				if (Logger.canLog) {
					Logger.writeLog(Logger.TAG_COMM, "JSONCommand : start - " + url);
				}
				// The method is chosen on each run, so a reauth retry rebuilds the request with
				// the parts added since, including the session token.
				if (requestBody != null) {
					request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody.toString()));
				} else if (bodyBuilder != null) {
					request.post(bodyBuilder.build());
				} else {
					request.get();
				}
				call = client.newCall(request.build());

				startReqTimer(call);
				// startReqTimer has already registered this pair; putting it again changes
				// nothing.
				registerCallEvent(call, JSONCommand.this);
				// A cancel that came before call was set found no call to stop.
				if (isCancelled()) {
					stopReqTimer(true);
					unregisterCallEvent(call);
					return;
				}

				String resultStr = null;
				try {
					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "JSONCommand : request start - " + url);
					}
					// The HTTP status is not checked: any response body goes on to JSON parsing.
					Response resposne = call.execute();
					resultStr = resposne.body().string();
					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "Response : " + resultStr);
					}

					if (resultStr == null)
						throw new Exception("no result");

				} catch (Throwable e) {
					String emsg = e.toString();
					// The text test comes first, so "java.net.SocketTimeoutException: timeout"
					// becomes Timeout, and so would any exception whose message mentions a
					// timeout.
					if (emsg.toLowerCase().contains("timeout")) {
						requestErrorType = RequestErrorType.Timeout;
					} else if (e instanceof UnknownHostException) {
						requestErrorType = RequestErrorType.UnknownHost;
					} else {
						requestErrorType = RequestErrorType.Etc;
					}
					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "JSONCommand : error - " + url + " - " + emsg);
					}

					e.printStackTrace();

					// The error result set here is what the completion listener then passes to
					// doFire.
					setErrorResult(ERR_JSON_SERVER_NO_RESPNSE);

					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + e);
					}

					return;
				}

				if (Logger.canLog) {
					Logger.writeLog(Logger.TAG_COMM, "JSONCommand : request end - " + url);
				}

				// A cancel that arrived during the call skips parsing.
				if (isCancelled())
					return;

				// A reply that is not a JSON object, such as an HTML page, becomes PacketError
				// with code 3002, and the raw text is reported to analytics as "comm_error".
				try {
					JSONObject responseData = new JSONObject(resultStr);
					parseResponseData(responseData, false);

				} catch (Throwable t) {
					t.printStackTrace();
					requestErrorType = RequestErrorType.PacketError;
					setErrorResult(ERR_JSON_INVALID_FORMAT);
					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + t);
					}

					Bundle bundle = new Bundle();
					bundle.putString("message", resultStr);
					AnalyticsManager.getInstance().reportEvent("comm_error", bundle);
				}

			}
		};
		// The timer is stopped before firing, so it cannot fire the command a second time after a
		// normal completion.
		command.setOnCommandResult(new Command.OnCommandCompletedListener() {

			@Override
			public void onCommandCompleted(Command cmd) {
				stopReqTimer(true);
				doFire();
			}
		});
		command.setJoinOnCancel(false);
		command.execute();

	}

	public RequestErrorType getRequestErrorType() {
		return requestErrorType;
	}

	public void setRequestErrorType(RequestErrorType requestErrorType) {
		this.requestErrorType = requestErrorType;
	}

	/**
	 * A null result from the handler throws, so callers record 3002. When the code is 0 and
	 * resultClass is set, a JSONObject body that cannot be mapped also throws, while a body of
	 * another type leaves resultObj null without error.
	 */
	protected void parseResponseData(JSONObject jsonObject, boolean isTestResult) throws JSONException {
		protocolResult = protocolHandler.parseProtocol(jsonObject);
		if (protocolResult == null) {
			throw new JSONException("No Result");
		}
		this.errorCode = protocolResult.getErrorCode();
		if (errorCode == 0 && resultClass != null) {
			// Parse Result Object
			Object data = protocolResult.getBodyData();
			if (data instanceof JSONObject) {
				resultObj = JSONUtil.parseDataObject(resultClass, data);
				if (resultObj == null) {
					throw new JSONException("Parse Error!!");
				}
			}
		}
	}

	public Object getResultObj() {
		return resultObj;
	}

	@Override
	protected void handleCommandMessage(Message msg) {
		// Only the test message is handled; parse failures become 3002 before the normal delivery
		// path.
		if (msg.what == testResultCommandId) {
			try {
				parseResponseData(testResponseData, true);

			} catch (JSONException e) {
				e.printStackTrace();
				setErrorResult(ERR_JSON_INVALID_FORMAT);
			}
			doFire();
		}
	}

	/**
	 * When the handler reports pending or reauth, this returns without firing and leaves delivery
	 * to the handler; otherwise the result is fired.
	 */
	protected void doFire() {
		if (protocolHandler.needPending(this))
			return;

		if (protocolHandler.needReauth(this))
			return;

		Fire();
	}

	void setErrorResult(int deviceErrorCode) {
		String errorMsg;
		// The message text comes from the app's resource strings, and any code other than 3002
		// uses the same text as 3001.
		switch (deviceErrorCode) {
			case ERR_JSON_SERVER_NO_RESPNSE:
				errorMsg = AppInstance.getInstance().getAppResString(2);
				break;
			case ERR_JSON_INVALID_FORMAT:
				errorMsg = AppInstance.getInstance().getAppResString(3);
				break;
			default:
				errorMsg = AppInstance.getInstance().getAppResString(2);
				break;
		}
		// The handler builds the result object, while errorCode keeps the device code passed in.
		protocolResult = protocolHandler.getErrorResult(deviceErrorCode, errorMsg);
		errorCode = deviceErrorCode;
	}

	/**
	 * Arms a 15 s guard that covers DNS lookup and connection setup only, because
	 * connectionAcquired stops it. If it runs out, the command fails with
	 * ERR_JSON_SERVER_NO_RESPNSE and state InternalTimeout. The HTTP call itself is not cancelled
	 * and keeps running.
	 */
	synchronized void startReqTimer(Call call) {
		// Cancels any earlier timer so a command has at most one running.
		stopReqTimer(true);
		timerCommand = new DelayedCommand(INTERNAL_TIMEOUT);
		timerCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {

			@Override
			public void onCommandCompleted(Command command) {
				// The timer has already fired, so it only needs to be dropped, not cancelled.
				stopReqTimer(false);
				setErrorResult(ERR_JSON_SERVER_NO_RESPNSE);
				eventState = EventState.InternalTimeout;
				// The worker may still complete later and call doFire again; Fire's isFired check
				// keeps the result from being delivered twice.
				doFire();
			}
		});
		timerCommand.execute();

		// Registering here lets connectionAcquired find the command and stop this timer.
		registerCallEvent(call, this);
	}

	/**
	 * Callers pass false only from the timer's own callback; every other path cancels the pending
	 * timer.
	 */
	synchronized public void stopReqTimer(boolean needCancel) {
		if (timerCommand != null) {
			if (needCancel) {
				timerCommand.cancel();
			}
			timerCommand = null;
		}

	}

}
