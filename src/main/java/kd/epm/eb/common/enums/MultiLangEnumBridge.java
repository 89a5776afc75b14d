package kd.epm.eb.common.enums;

/**
 * A resource text of an enum constant: the text, its resource key and its application.
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    /**
     * Passes all three values unchanged to the platform's bridge.
     */
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
