// Stand-in for the application platform: the languages a user may work in.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /**
     * The language of the current request.
     */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
