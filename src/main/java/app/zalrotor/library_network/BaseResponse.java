package app.zalrotor.library_network;

/**
 * The reply envelope of every API call: status 200 is success, obj holds the payload.
 */
public class BaseResponse {
    private Integer status;
    private String msg;
    private Object obj;

    public Integer getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getObj() {
        return obj;
    }
}
