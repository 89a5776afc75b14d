// Stand-in for the application platform: the transaction handles TX gives out, over DBStore's thread-bound connections.
package kd.bos.db;

import kd.bos.db.tx.TXHandle;

public final class DBTransactions {

    private DBTransactions() {
    }

    public static TXHandle required() {
        DBStore.Tx outer = DBStore.current();
        if (outer != null) {
            return new Handle(outer, false);
        }
        return new Handle(DBStore.begin(), true);
    }

    public static TXHandle requiresNew() {
        return new Handle(DBStore.begin(), true);
    }

    private static final class Handle implements TXHandle {
        private final DBStore.Tx tx;
        private final boolean owner;
        private boolean closed;

        Handle(DBStore.Tx tx, boolean owner) {
            this.tx = tx;
            this.owner = owner;
        }

        @Override
        public void markRollback() {
            tx.rollbackOnly = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (owner) {
                DBStore.end(tx);
            }
        }
    }
}
