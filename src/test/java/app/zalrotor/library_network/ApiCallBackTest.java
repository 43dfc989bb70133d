/*
 * Runs HTTP calls through HttpHelper against a local test backend under Robolectric and checks
 * what ApiCallBack hands to its callbacks. Each call enqueues a Result, waits until one of its
 * callbacks has run, and then reads what it captured. The first test covers main-thread delivery,
 * per-request Host headers and parsing to null; the second covers HTTP errors and a refused
 * connection. The server starts before each test and is stopped after it unless the test has
 * already stopped it.
 */
package app.zalrotor.library_network;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.zalrotor.library_network.bean.ConfigBean;
import app.zalrotor.library_network.bean.HomeCategoryListBean;
import app.zalrotor.library_network.bean.PlayVodDetailBean;
import me.talratec.video.TvTestHost;
import me.talratec.video.home.TvResponseParser;
import retrofit2.Call;
import stub.backend.TvBackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The real HttpHelper against the backend stand-in: replies as the screens read them, and the
 * error paths they react to.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallBackTest {
    private TvBackendServer server;

    @Before
    public void setUp() {
        server = TvBackendServer.start();
    }

    @After
    public void tearDown() {
        // A test may stop the server itself and null this field, so tearDown skips it then rather
        // than stopping it twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void repliesArriveOnMainThreadWithHostHeadersAndParseOrGiveNull() {
        Host.APP_VERSION = "5.0.1";
        Host.CURRENT_APP_ID = Host.TV_APP_ID;
        Host.UUID = "uuid-one";
        // The Host values are set before the call because the interceptor reads them while the
        // request is being sent.
        Result result = call(HttpHelper.getApiService().getHomeCategoryList());
        // Result records its thread in finish, so this shows the callback executor posts to the
        // main looper.
        assertTrue(result.onMainThread);
        List<HomeCategoryListBean> categories = TvResponseParser.parseList(result.body, HomeCategoryListBean.class);
        assertEquals(3, categories.size());
        assertEquals(Integer.valueOf(1), categories.get(0).getTypeId());
        assertEquals("电视剧", categories.get(0).getTypeName());
        // lastHeader reads a header of the server's most recent request.
        assertEquals("uuid-one", server.lastHeader("uuid"));
        assertEquals("5.0.1", server.lastHeader("version"));
        assertEquals(Host.TV_APP_ID, server.lastHeader("appId"));

        // Host is read per request, not when the service was built.
        Host.UUID = "uuid-two";
        // The base URL is unchanged, so the same cached service is reused; seeing the new uuid
        // below shows headers are added per request, not when the service was built.
        PlayVodDetailBean detail = TvResponseParser.parseObject(
                call(HttpHelper.getApiService().getPlayVodDetail("1001")).body, PlayVodDetailBean.class);
        assertEquals("西游记", detail.getVodName());
        assertEquals(12, detail.getPlayChannels().get(0).getSerial().size());
        assertEquals("uuid-two", server.lastHeader("uuid"));

        // A payload of the wrong shape or none at all parses to null, still through onSuccess.
        server.override("/v1-0/category", 200, "{\"status\":200,\"msg\":\"ok\",\"obj\":\"oops\"}");
        result = call(HttpHelper.getApiService().getHomeCategoryList());
        // The envelope still arrives through onSuccess with status 200; only the parser rejects
        // obj, because a string cannot become a list.
        assertEquals(Integer.valueOf(200), result.body.getStatus());
        assertNull(TvResponseParser.parseList(result.body, HomeCategoryListBean.class));
        server.override("/v1-0/vod/detail", 200, "{\"status\":200,\"msg\":\"ok\",\"obj\":[1,2]}");
        // An array cannot become an object, so parseObject gives null.
        assertNull(TvResponseParser.parseObject(
                call(HttpHelper.getApiService().getPlayVodDetail("1001")).body, PlayVodDetailBean.class));
        server.override("/v1-0/app/config", 200, "{\"status\":200,\"msg\":\"ok\"}");
        // With no obj at all, parse returns null before Gson runs.
        assertNull(TvResponseParser.parseObject(call(HttpHelper.getApiService().getAppConfig()).body, ConfigBean.class));
    }

    @Test
    public void httpErrorsAndNetworkFailuresReachOnFail() {
        // Makes this route answer with status 500 and a body that is not JSON.
        server.override("/v1-0/category/detail", 500, "boom");
        Result result = call(HttpHelper.getApiService().getHomeCategoryDetail(1));
        assertNull(result.body);
        assertEquals(500, result.code);
        // onResponse builds the message as "HTTP 500 " plus the reason, so the code appears in it.
        assertTrue(result.msg, result.msg.contains("500"));

        // An unknown vod is an HTTP error of the stand-in.
        assertEquals(404, call(HttpHelper.getApiService().getPlayVodDetail("9999")).code);

        // The default onFailure names the exception, which TvMainActivity matches in msg.
        server.stop();
        // Nulling the field keeps tearDown from stopping the server again.
        server = null;
        // With nothing listening the call fails before any response, so onFailure reports
        // CODE_NETWORK_ERROR, still on the main thread.
        result = call(HttpHelper.getApiService().getAppConfig());
        assertTrue(result.onMainThread);
        assertNull(result.body);
        // Only the sign is checked; onFailure always passes CODE_NETWORK_ERROR, which is -1.
        assertTrue(result.code < 0);
        assertTrue(result.msg, result.msg.startsWith("ConnectException"));
    }

    /**
     * enqueue returns at once and the callback is posted to the main looper, so the test waits
     * through TvTestHost.idleUntil until the done flag is set.
     */
    private static Result call(Call<BaseResponse> call) {
        Result result = new Result();
        call.enqueue(result);
        TvTestHost.idleUntil(() -> result.done);
        return result;
    }

    private static final class Result extends ApiCallBack<BaseResponse> {
        /**
         * Written by the callback and read by the wait condition; volatile keeps the written
         * values visible wherever that check runs.
         */
        volatile boolean done;
        volatile boolean onMainThread;
        BaseResponse body;
        /**
         * Left at 0 on success; only onFail sets code and msg.
         */
        int code;
        String msg;

        @Override
        public void onSuccess(BaseResponse data) {
            body = data;
            finish();
        }

        @Override
        public void onFail(int code, String msg) {
            this.code = code;
            this.msg = msg;
            finish();
        }

        /**
         * Records the thread before setting done, so once the wait sees done the thread flag is
         * already in place.
         */
        private void finish() {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }
}
