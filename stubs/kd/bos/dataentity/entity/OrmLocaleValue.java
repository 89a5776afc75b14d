// Stand-in for the application platform: the multi-language value a data object holds for a text property
// (name, simplename, description).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
