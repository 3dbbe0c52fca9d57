/*
 * Runs one HTTP request through OkHttp and reports the outcome as a command completion. execute()
 * starts the request on the main thread, adds the command to a shared static list, and hands the
 * blocking call to a ThreadCommand. That worker sends a GET, or a POST from a raw string or from
 * form fields, and keeps the body in result or streams it to filename. For a string body it then
 * calls parseResponseData. When the worker finishes, Fire() completes the command once and removes
 * it from the list, while cancel() stops whichever stage is pending.
 */
package com.qualavik.appframework.network;

import android.os.Looper;
import android.util.Pair;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.pattern.SimpleCommand;
import com.qualavik.appframework.pattern.ThreadCommand;
import com.qualavik.appframework.util.FileUtil;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp 라이브러리를 사용하여 HTTP Get, Post 요청을 처리하는 Command 클래스
 * Post 파라미터는 Form Data 형식의 Multipart Data로 전송한다.
 * 파일 다운로드 요청은 로컬 파일이름을 설정하면 다운로드할 수 있다.
 *
 */
public class SimpleHttpCommand extends SimpleCommand {
	protected String url;
	
	Call call;
	
	String filename;
	String errorMsg;
	OkHttpClient client;
	
	HashMap<String,String> postParam;
	String postString;
	String postContentType;
	ThreadCommand innerCommand;
	boolean isFired;
	ArrayList<Pair<String,String>> headers;

	String result;
	
	DelayedCommand delayedCommand;
	
	/**
	 * Holds a reference to each command from the moment executeRequest passes the main-thread
	 * check until Fire or cancel removes it.
	 */
	static ArrayList<SimpleHttpCommand> requestingHttpCommands= new ArrayList<SimpleHttpCommand>();
	
	public SimpleHttpCommand(String url)
	{
		this.url = url;
	}
	
	public String getResult()
	{
		return result;
	}
	
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void addHeader(String key, String value)
	{
		if (headers == null) {
			headers = new ArrayList<Pair<String, String>>();
		}
		headers.add(new Pair<String, String>(key, value));
	}

	public void setPostParams(HashMap<String,String> postParam)
	{
		this.postParam = postParam;
	}
	
	public HashMap<String,String> getPostParams()
	{
		return postParam;
	}
	
	public void setPostString(String postString, String contentType)
	{
		this.postString = postString;
		this.postContentType = contentType;
	}
	
	@Override
	public void execute() {
		executeRequest();
	}

	void executeRequest()
	{
		// 메인 UI Thread가 아닌 곳에서 호출되었다면, 1msec 뒤에 다시 실행
		boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
		// Off the main thread, executeRequest re-runs itself after a 1 ms DelayedCommand instead
		// of starting the request; delayedCommand is kept so cancel can stop that wait.
		if (!isMainThread)
		{
			delayedCommand = new DelayedCommand(1);
			delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					delayedCommand = null;
					executeRequest();
				}
			});
			delayedCommand.execute();
			return;
		}

		requestingHttpCommands.add(this);
		client = JSONCommand.getClient(0);
		
		innerCommand = new ThreadCommand() {
			@Override
			public void handleCommand() {
				if (!isCancelled())
				{
					if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "SimpleHttp : "+ url);

					Request.Builder requestBuilder = new Request.Builder()
							.url(url);

					if (headers != null) {
						for (Pair<String, String> header : headers) {
							requestBuilder.addHeader(header.first, header.second);
						}
					}

					// The body is chosen in priority order: a raw postString wins over postParam,
					// and with neither set the request is a GET. For example, setting both a JSON
					// string and form fields sends only the JSON string.
					if (postString != null) {
						// The media type comes from the contentType passed with setPostString, so
						// both are set together.
						requestBuilder.post(RequestBody.create(MediaType.parse(postContentType), postString));
					} else if (postParam != null) {
						MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
						Iterator<String> iter = postParam.keySet().iterator();
						while(iter.hasNext()) {
							String key = iter.next();
							String value = postParam.get(key);

							if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, key + " : " + value);
							builder.addFormDataPart(key, value);
						}
						requestBuilder.post(builder.build());
					} else {
						requestBuilder.get();
					}

					call = client.newCall(requestBuilder.build());
					try {
						Response response = call.execute();
						// An error status, such as 404 or 500, fails the request with its error page unread.
						if (!response.isSuccessful()) {
							response.close();
							throw new Exception("HTTP " + response.code());
						}
						// With a non-empty filename the body goes straight to disk and result
						// stays null, so the log below prints "Response : null" and parsing is
						// skipped.
						if (!StringUtil.isEmpty(filename)) {
							// 응답을 직접 파일로 저장
							if (! FileUtil.saveStreamToFile(response.body().byteStream(), filename))
							{
								throw new Exception("File error");
							}

						} else {
							// 응답을 string으로 저장
							result = response.body().string();
						}

						if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Response : " + result);
						
					} catch(Throwable ex) {
						ex.printStackTrace();
						// 3001 covers transport errors, non-success statuses and a failed file
						// save; the return skips parsing, but the completion listener still fires.
						setErrorResult(3001);
						if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + ex);
						return;
					}
					
					// A second cancel check skips parsing when the command was cancelled while the
					// blocking call ran.
					if (!isCancelled())
					{
						try {
							if (StringUtil.isEmpty(filename)) {
								parseResponseData(result);
							}
						} catch(Throwable ex) {
							ex.printStackTrace();
							// Any exception from the subclass parser becomes error 3002, while
							// result keeps the raw body.
							setErrorResult(3002);
							if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + ex);
						}
					}
				}
			}
		};
		innerCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// innerCommand is cleared before firing so that a later cancel() does not try to
				// cancel a thread command that has already finished.
				innerCommand = null;
				doFire();
			}
		});
		innerCommand.execute();
	}

	/**
	 * 응답 스트링을 처리한다.(Post/Get이라면 이 메소드를 반드시 서브 클래스에서 구현해야 한다)
	 * 파일 다운로드 타입일 경우에는 이 메소드가 호출되지 않는다.(단순 다운로드 후 완료동작을 처리한다)
	 * @param data 응답 스트링
	 * @throws Exception 처리 실패 시
	 */
	protected void parseResponseData(String data) throws Exception {
	}
	
	/**
	 * 요청 처리가 완료되었을 때 Fire()호출
	 */
	void doFire()
	{
		Fire();
	}

	@Override
	public void Fire() {
		// The isFired flag makes completion happen at most once; a second Fire() call returns
		// without notifying listeners again.
		if (isFired) return;
		isFired = true;
		
		super.Fire();
		requestingHttpCommands.remove(this);
	}
	
	@Override
	public void cancel() {
		// cancel aborts the in-flight OkHttp call, the worker command and any pending 1 ms retry,
		// then drops the command from the static list; it does not set isFired.
		if (call != null) {
			call.cancel();
			call = null;
		}
		if (innerCommand != null) {
			innerCommand.cancel();
			innerCommand = null;
		}
		if (delayedCommand != null)
		{
			delayedCommand.cancel();
			delayedCommand = null;
		}
		
		requestingHttpCommands.remove(this);
	}
	
	/**
	 * 에러에 따라 errorCode, errorMsg 설정
	 * @param error 에러 코드 (3001: 요청 실패, 3002: 응답 처리 실패)
	 */
	void setErrorResult(int error)
	{
		// Maps the error code to an app resource message; any code other than 3002 gets the same
		// message as 3001. errorCode is set last, so both fields describe the same failure.
		errorMsg = null;
		switch (error) {
		case 3001:
			errorMsg = AppInstance.getInstance().getAppResString(2);
			break;
		case 3002:
			errorMsg = AppInstance.getInstance().getAppResString(3);
			break;
		default:
			errorMsg = AppInstance.getInstance().getAppResString(2);
			break;
		}
		errorCode = error;
	}
}
