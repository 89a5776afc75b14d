// Stand-in for the application platform: the context of the current request (user, language, trace id).
// The user id comes from the system property "kd.user.id" (default 10, the demo model's user row);
// the language from "kd.lang" (default zh_CN).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private final long userId;
    private final Lang lang;
    private final String traceId;

    private RequestContext() {
        this.userId = Long.parseLong(System.getProperty("kd.user.id", "10").trim());
        this.lang = Lang.valueOf(System.getProperty("kd.lang", Lang.zh_CN.name()).trim());
        this.traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
