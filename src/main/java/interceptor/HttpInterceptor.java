package interceptor;

import com.pelritec.app.api.TokenManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the token that login returned with every request, in the "token" header. A request made
 * while logged out goes without it.
 */
public final class HttpInterceptor implements Interceptor {
    public final int kind;

    public HttpInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = TokenManager.getToken();
        if (!token.isEmpty()) {
            request = request.newBuilder().header("token", token).build();
        }
        return chain.proceed(request);
    }
}
