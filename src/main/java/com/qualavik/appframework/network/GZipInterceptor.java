/*
 * OkHttp interceptor that passes each request on. When the reply is marked gzip, it wraps the body
 * in a gunzipping source, so callers read plain bytes.
 */
package com.qualavik.appframework.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

/**
 * Accept-Encoding 을 직접 지정하면 OkHttp 는 gzip 응답을 풀지 않으므로, 여기서 풀어준다.
 */
public class GZipInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());
		ResponseBody body = response.body();
		// The header match ignores case, so "GZIP" is unpacked too; any other encoding, or a reply
		// with no body, passes through as is.
		if (body == null || !"gzip".equalsIgnoreCase(response.header("Content-Encoding")))
			return response;

		// The decoded length is unknown, so both headers that describe the encoded body go.
		return response.newBuilder()
				.removeHeader("Content-Encoding")
				.removeHeader("Content-Length")
				.body(ResponseBody.create(Okio.buffer(new GzipSource(body.source())), body.contentType(), -1))
				.build();
	}
}
