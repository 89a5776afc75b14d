// Stand-in for the application platform: transaction scopes over the stand-in database. "required" joins the
// thread's open transaction or opens one; "requiresNew" always opens its own (on a connection of its own). The
// scope that opened a transaction commits it at close, or rolls it back when it was marked.
package kd.bos.db.tx;

import kd.bos.db.DBTransactions;

public class TX {

    private TX() {
    }

    public static TXHandle required() {
        return DBTransactions.required();
    }

    public static TXHandle required(String name) {
        return DBTransactions.required();
    }

    public static TXHandle requiresNew() {
        return DBTransactions.requiresNew();
    }

    public static TXHandle requiresNew(String name) {
        return DBTransactions.requiresNew();
    }
}
