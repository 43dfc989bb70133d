package me.talratec.video.home;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import app.zalrotor.library_network.BaseResponse;

/**
 * Maps the payload of a {@link BaseResponse} (any JSON value held in obj) to beans via Gson.
 * A missing response, a missing payload or a payload of the wrong shape gives null.
 */
public final class TvResponseParser {

    private static final Gson GSON = new Gson();

    private TvResponseParser() {
    }

    public static <T> List<T> parseList(BaseResponse response, Class<T> clazz) {
        Type type = TypeToken.getParameterized(List.class, clazz).getType();
        return parse(response, type);
    }

    public static <T> T parseObject(BaseResponse response, Class<T> clazz) {
        return parse(response, clazz);
    }

    private static <T> T parse(BaseResponse response, Type type) {
        if (response == null || response.getObj() == null) {
            return null;
        }
        try {
            JsonElement tree = GSON.toJsonTree(response.getObj());
            return GSON.fromJson(tree, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
