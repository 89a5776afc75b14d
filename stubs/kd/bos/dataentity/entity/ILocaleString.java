// Stand-in for the application platform: a multi-language text, language code -> text.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public interface ILocaleString extends Map<String, String>, Serializable {

    /**
     * The text in the current request's language, else the first text present.
     */
    String getLocaleValue();
}
