package kd.epm.eb.common.utils.pkgversioncheck;

/**
 * Checks the version of the installed package that holds a class.
 */
public class PkgVersionCheckService {

    private static final PkgVersionCheckService INSTANCE = new PkgVersionCheckService();

    private PkgVersionCheckService() {
    }

    public static PkgVersionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the package of the class is at least the version (dotted numbers). When the class
     * is not installed, or its package declares no version, the default answers.
     */
    public boolean checkPkgVersionOverOrDefault(String className, String version, boolean defaultValue) {
        Class<?> type;
        try {
            // Passing false loads the class without running its static initializers; LinkageError
            // covers a class that is found but cannot be linked.
            type = Class.forName(className, false, PkgVersionCheckService.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return defaultValue;
        }
        Package pkg = type.getPackage();
        String installed = pkg == null ? null : pkg.getImplementationVersion();
        if (installed == null || installed.trim().isEmpty()) {
            return defaultValue;
        }
        return compare(installed, version) >= 0;
    }

    private static int compare(String a, String b) {
        // Parts are split on "." or "-", and a missing part counts as 0, so "1.2" equals "1.2.0"
        // and "1.10" is above "1.9".
        String[] pa = a.trim().split("[.\\-]");
        String[] pb = b.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? number(pa[i]) : 0;
            int vb = i < pb.length ? number(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    /**
     * Only the leading digits count: "3rc1" gives 3, and "SNAPSHOT" or "" give 0.
     */
    private static int number(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
    }
}
