package kd.epm.eb.common.enums;

/**
 * The system dimensions of a model: number, short number (the dimension's name in the OLAP cube
 * and in MDX), and the entity that holds its members; the member table follows the platform's
 * convention, "t_" plus the entity.
 */
public enum SysDimensionEnum {

    Entity("Entity", "E", "epm_entitymembertree"),
    Account("Account", "A", "epm_accountmembertree"),
    BudgetPeriod("BudgetPeriod", "BP", "epm_periodmembertree"),
    Version("Version", "V", "epm_versionmembertree"),
    Currency("Currency", "C", "epm_currencymembertree"),
    Metric("Metric", "M", "epm_metricmembertree"),
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree"),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree"),
    DataType("DataType", "DT", "epm_datatypemembertree"),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree"),
    /**
     * The project dimension keeps its members with the user-defined dimensions.
     */
    Project("Project", "P", "epm_userdefinedmembertree");

    private final String number;

    private final String shortNumber;

    private final String memberTreemodel;

    SysDimensionEnum(String number, String shortNumber, String memberTreemodel) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * Derived, not stored. For example, Entity gives t_epm_entitymembertree.
     */
    public String getMemberTreetable() {
        return "t_" + memberTreemodel;
    }

    /**
     * The system dimension with this number, or null for a user-defined dimension.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum value : values()) {
            // An exact, case-sensitive match on the long number. A short number such as "E" finds
            // nothing, and a null number gives null.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
